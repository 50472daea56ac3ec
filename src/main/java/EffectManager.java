/*
 * Keeps a fixed pool of short-lived screen effects, each an instance of a registered type. A type
 * is registered once through one of the add methods. Each add method fills the per-type arrays at
 * index typeCount, and register then hands that index out as the id. spawn variants claim a free
 * slot, and each frame update moves, ages and ends instances. draw renders each live instance
 * according to its type's kind. hitTest is how actors take damage: it ends every overlapping shot
 * from the opposing side and returns how many there were.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every short-lived thing on screen: shots, particles, explosions, smoke, missiles and the small
 * rotating ship. A type is registered once and its index is the id; spawn starts an instance of
 * it in screen pixels. Positions and velocities are 16.16 fixed point inside.
 *
 * Flag bits of a type: 1 drawn; 2 moves by its velocity each frame; 4 lobbed: pulled down 1 px a
 * frame each frame, and always the enemy's whatever its tag; 8 can hit (hitTest counts it and
 * ends it); 16 ends once it leaves the screen; 512 loops its sprite sequence instead of playing
 * it once over its life; 1024 hits with the box given at registration rather than its art's
 * size. An instance spawned with tag 42 is the enemy's; any other is the player's unless bit 4
 * says otherwise.
 */
public final class EffectManager {
	/**
	 * The kind picks which per-type arrays draw reads: the sprite and sequence, the image, the
	 * model's vertices, faces and colours, or the beam parameters.
	 */
	private static final int KIND_SPRITE = 0;
	private static final int KIND_IMAGE = 1;
	private static final int KIND_MODEL = 2;
	private static final int KIND_BEAM = 3;
	/**
	 * At most 32 types can be registered, because register writes at typeCount with no bound
	 * check.
	 */
	private static final int MAX_TYPES = 32;
	/**
	 * The pool holds 128 instances; a spawn with every slot live draws nothing and reports
	 * nothing.
	 */
	private static final int MAX_EFFECTS = 128;
	private static final int ENEMY_TAG = 42;

	/**
	 * This is the next type index and also the count of ids handed out so far, so valid ids are 0
	 * to typeCount - 1.
	 */
	private int typeCount;
	private int[] typeKind = new int[MAX_TYPES];
	private int[] typeFlags = new int[MAX_TYPES];
	private AnimatedSprite[] typeSprite = new AnimatedSprite[MAX_TYPES];
	private int[] typeSequence = new int[MAX_TYPES];
	private Image[] typeImage = new Image[MAX_TYPES];
	private short[][][] typeVertices = new short[MAX_TYPES][][];
	private short[][][] typeFaces = new short[MAX_TYPES][][];
	private int[][] typeColors = new int[MAX_TYPES][];
	// {direction, width, length, r1, g1, b1, r2, g2, b2, steps} of a beam type
	private int[][] typeBeam = new int[MAX_TYPES][];
	/**
	 * These give the hit box in pixels; hitTest centres it on the instance's position.
	 */
	private int[] typeWidth = new int[MAX_TYPES];
	private int[] typeHeight = new int[MAX_TYPES];

	/**
	 * The arrays from here down are parallel and indexed by pool slot; id holds the slot's type
	 * index.
	 */
	private int[] id = new int[MAX_EFFECTS];
	private int[] x = new int[MAX_EFFECTS];
	private int[] y = new int[MAX_EFFECTS];
	private int[] vx = new int[MAX_EFFECTS];
	private int[] vy = new int[MAX_EFFECTS];
	/**
	 * age counts updates since spawn, and update ends the instance once age reaches life; a
	 * non-looping sprite also maps age/life onto its frames.
	 */
	private int[] age = new int[MAX_EFFECTS];
	private int[] life = new int[MAX_EFFECTS];
	/**
	 * The owner tag is 42 for the enemy and any other value for the player; hitTest reads it, with
	 * bit 4 of the type overriding it.
	 */
	private int[] tag = new int[MAX_EFFECTS];
	// {spinX, spinY, spinZ, angleX, angleY, angleZ} of a model instance
	private int[][] spin = new int[MAX_EFFECTS][6];
	private boolean[] alive = new boolean[MAX_EFFECTS];
	/**
	 * One projector is shared by every model instance, and draw resets its centre and rotation
	 * before each one.
	 */
	private Renderer3D projector = new Renderer3D();

	/**
	 * The caller must already have stored its kind-specific data at typeCount; the returned id is
	 * the pre-increment index.
	 */
	private int register(int kind, int flags, int width, int height) {
		typeKind[typeCount] = kind;
		typeFlags[typeCount] = flags;
		typeWidth[typeCount] = width;
		typeHeight[typeCount] = height;
		return typeCount++;
	}

	/**
	 * The same size serves as the box width and height, because the box flag is left to the
	 * caller's flags.
	 */
	public final int addSpriteEffect(int flags, AnimatedSprite sprite, int sequence, int size) {
		return addSpriteEffectAt(flags, sprite, sequence, size, size, size);
	}

	/**
	 * Without bit 1024 the explicit width and height are discarded for size. For example, size 16
	 * with width 8 and height 30 gives a 16 by 16 box unless bit 1024 is set.
	 */
	public final int addSpriteEffectAt(int flags, AnimatedSprite sprite, int sequence, int size, int width, int height) {
		typeSprite[typeCount] = sprite;
		typeSequence[typeCount] = sequence;
		if ((flags & 1024) == 0) {
			width = size;
			height = size;
		}
		return register(KIND_SPRITE, flags, width, height);
	}

	/**
	 * The box is the image's own size.
	 */
	public final int addImageEffect(int flags, Image image) {
		return addImageEffectAt(flags, image, image.getWidth(), image.getHeight());
	}

	public final int addImageEffectAt(int flags, Image image, int width, int height) {
		typeImage[typeCount] = image;
		if ((flags & 1024) == 0) {
			width = image.getWidth();
			height = image.getHeight();
		}
		return register(KIND_IMAGE, flags, width, height);
	}

	public final int addModelEffect(int flags, short[][] vertices, short[][] faces, int[] colors) {
		typeVertices[typeCount] = vertices;
		typeFaces[typeCount] = faces;
		typeColors[typeCount] = colors;
		// Every model type gets a fixed 24 by 24 px hit box, whatever its vertices span.
		return register(KIND_MODEL, flags, 24, 24);
	}

	public final int addBeamEffect(int flags, int direction, int width, int length, int r1, int g1, int b1, int r2,
			int g2, int b2, int steps) {
		typeBeam[typeCount] = new int[] { direction, width, length, r1, g1, b1, r2, g2, b2, steps };
		// Even directions (0, 2 and 4) lie horizontally, so the box is length wide and width tall.
		// Odd ones are upright, so direction 1 with width 4 and length 40 gives a 4 by 40 box.
		if ((direction & 1) == 0) {
			return register(KIND_BEAM, flags, length, width);
		}
		return register(KIND_BEAM, flags, width, length);
	}

	/**
	 * Tag 0 makes the instance the player's, unless its type has bit 4.
	 */
	public final void spawn(int effectId, int px, int py, int velX, int velY, int frames) {
		spawnFlagged(effectId, px, py, velX, velY, frames, 0);
	}

	public final void spawnFlagged(int effectId, int px, int py, int velX, int velY, int frames, int owner) {
		spawnParticle(effectId, px, py, velX, velY, frames, 0, 0, 0, 0, 0, 0, owner);
	}

	/**
	 * px and py are whole screen pixels and are shifted into 16.16 here. The velocities are
	 * already 16.16, so 0x20000 moves 2 px a frame. Spins are added to the angles each update, on
	 * a 0 to 1023 turn.
	 */
	public final void spawnParticle(int effectId, int px, int py, int velX, int velY, int frames, int spinX,
			int spinY, int spinZ, int angleX, int angleY, int angleZ, int owner) {
		// An id that was never registered is ignored, so an unset id field spawns nothing.
		if (effectId < 0 || effectId >= typeCount) {
			return;
		}
		// The first dead slot is reused, and the search stops there.
		for (int i = 0; i < MAX_EFFECTS; i++) {
			if (!alive[i]) {
				alive[i] = true;
				id[i] = effectId;
				// The 16.16 shift keeps only positions within about ±32767 px.
				x[i] = px << 16;
				y[i] = py << 16;
				vx[i] = velX;
				vy[i] = velY;
				age[i] = 0;
				life[i] = frames;
				tag[i] = owner;
				spin[i][0] = spinX;
				spin[i][1] = spinY;
				spin[i][2] = spinZ;
				spin[i][3] = angleX;
				spin[i][4] = angleY;
				spin[i][5] = angleZ;
				return;
			}
		}
	}

	/**
	 * The puff under a missile leaving the silo.
	 */
	public static void trigger(int px, int py) {
		// It starts 2 px a frame upward for 16 frames; it only actually moves if the smoke type
		// has flag bit 2.
		GameCore.effects.spawn(GameCore.smokeId, px, py, 0, -0x20000, 16);
	}

	public final void update() {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			if (!alive[i]) {
				continue;
			}
			int flags = typeFlags[id[i]];
			// Position advances before the gravity step, so a lobbed shot's new speed shows on the
			// next frame.
			if ((flags & 2) != 0) {
				x[i] += vx[i];
				y[i] += vy[i];
			}
			if ((flags & 4) != 0) {
				// This adds one pixel a frame of downward speed. A shot spawned with vy -0x40000
				// rises 4, 3, 2 and 1 px, pauses, then falls faster each frame.
				vy[i] += 0x10000;
			}
			// Angles run 0..1023 for one turn.
			spin[i][3] = (spin[i][3] + spin[i][0]) & 1023;
			spin[i][4] = (spin[i][4] + spin[i][1]) & 1023;
			spin[i][5] = (spin[i][5] + spin[i][2]) & 1023;
			// age is raised before the test, so life 16 gives 16 updates; life 0 or less ends on
			// the first update.
			if (++age[i] >= life[i]) {
				alive[i] = false;
			} else if ((flags & 16) != 0 && ((x[i] >> 16) < -32 || (x[i] >> 16) > GameCore.screenWidth + 32
					|| (y[i] >> 16) < -32 || (y[i] >> 16) > GameCore.screenHeight + 32)) {
				alive[i] = false;
			}
		}
	}

	/**
	 * Counts the live effects of the other side that can hit and overlap the box (16.16, top left
	 * and size), and ends them. Tag 42 asks for the enemy, so it is hit by the player's effects;
	 * any other tag asks for the player and is hit by the enemy's.
	 */
	public final int hitTest(int boxX, int boxY, int boxWidth, int boxHeight, int owner) {
		// Effect positions are screen pixels, so callers must pass the box in screen 16.16, with
		// the camera subtracted.
		int hits = 0;
		for (int i = 0; i < MAX_EFFECTS; i++) {
			if (!alive[i] || (typeFlags[id[i]] & 8) == 0) {
				continue;
			}
			// Bit 4 makes a shot the enemy's even when it was spawned with a player tag.
			boolean enemyOwned = tag[i] == ENEMY_TAG || (typeFlags[id[i]] & 4) != 0;
			// A same-side effect is skipped. A box asked for with tag 42 ignores enemy shots, and
			// a box asked for with tag 93 ignores the player's.
			if (enemyOwned == (owner == ENEMY_TAG)) {
				continue;
			}
			// Shifting by 15 gives half the size in 16.16, so the box is centred: a width of 24
			// puts left 12 px before x.
			int left = x[i] - (typeWidth[id[i]] << 15);
			int top = y[i] - (typeHeight[id[i]] << 15);
			// The tests are strict, so boxes that only share an edge do not count.
			if (left < boxX + boxWidth && left + (typeWidth[id[i]] << 16) > boxX && top < boxY + boxHeight
					&& top + (typeHeight[id[i]] << 16) > boxY) {
				// An overlapping shot is ended at once, so it counts for only the first box it
				// overlaps within a frame.
				alive[i] = false;
				hits++;
			}
		}
		return hits;
	}

	/**
	 * Only the instances are cleared; registered types and their ids stay valid.
	 */
	public final void clear() {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			alive[i] = false;
		}
	}

	public final void draw(Graphics g) {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			// A type without bit 1 is never drawn, but update still moves it and hitTest still
			// counts it.
			if (!alive[i] || (typeFlags[id[i]] & 1) == 0) {
				continue;
			}
			int type = id[i];
			int px = x[i] >> 16;
			int py = y[i] >> 16;
			switch (typeKind[type]) {
			case KIND_SPRITE:
				AnimatedSprite sprite = typeSprite[type];
				// The sprite object is shared by every instance of the type, so the sequence and
				// frame are set again for each draw.
				sprite.setSequence(typeSequence[type]);
				// With no frame table, the sprite is drawn on whatever frame it already holds.
				if (sprite.frameTable != null) {
					int frames = sprite.frameTable[typeSequence[type]].length;
					if ((typeFlags[type] & 512) != 0) {
						// Looping: with 4 frames, age 6 shows frame 2.
						sprite.setFrame(age[i] % frames);
					} else {
						// Played once over the life: with 4 frames and life 16, age 9 gives 36/16
						// = frame 2, and ages 0 to 15 cover frames 0 to 3.
						sprite.setFrame(age[i] * frames / life[i]);
					}
				}
				sprite.draw(g, px, py);
				break;
			case KIND_IMAGE:
				// Images are centred on the effect's point.
				g.drawImage(typeImage[type], px, py, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case KIND_MODEL:
				// The projector is centred on the effect each time, reset to identity, given the
				// instance's Z angle directly, and then has Y and X added before applyRotation.
				Renderer3D.affineMode = true;
				projector.scale = 3000;
				projector.centerX = px;
				projector.centerY = py;
				projector.loadIdentity();
				projector.angleZ = spin[i][5];
				projector.addAngleY((short) spin[i][4]);
				projector.addAngleX((short) spin[i][3]);
				projector.applyRotation();
				projector.draw(typeVertices[type], typeFaces[type], typeColors[type], g);
				break;
			case KIND_BEAM:
				drawBeam(g, typeBeam[type], px, py);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A colour ramp of steps bands from the first colour to the second, laid from the point to the
	 * right (direction 0), down (1), left (2), up (3), or centred on it across (4).
	 */
	private void drawBeam(Graphics g, int[] beam, int px, int py) {
		// Band s is coloured s/steps of the way between the two colours, so the last band stops
		// short of the second colour. For example, red from 0 to 255 over 4 steps gives 0, 63, 127
		// and 191. With steps 0, nothing is drawn.
		int steps = beam[9];
		for (int s = 0; s < steps; s++) {
			g.setColor(beam[3] + (beam[6] - beam[3]) * s / steps, beam[4] + (beam[7] - beam[4]) * s / steps,
					beam[5] + (beam[8] - beam[5]) * s / steps);
			// Integer band edges tile the length with no gaps: length 10 over 3 steps gives 0 to
			// 3, 3 to 6 and 6 to 10.
			int from = beam[2] * s / steps;
			int to = beam[2] * (s + 1) / steps;
			switch (beam[0]) {
			case 0:
				// The beam's width is centred across the point, using half of beam[1].
				g.fillRect(px + from, py - (beam[1] >> 1), to - from, beam[1]);
				break;
			case 1:
				g.fillRect(px - (beam[1] >> 1), py + from, beam[1], to - from);
				break;
			case 2:
				// Leftward bands span px - to to px - from, so the first colour stays next to the
				// point.
				g.fillRect(px - to, py - (beam[1] >> 1), to - from, beam[1]);
				break;
			case 3:
				g.fillRect(px - (beam[1] >> 1), py - to, beam[1], to - from);
				break;
			default:
				// Any direction of 4 or more is horizontal and centred: it starts half the length
				// left of the point.
				g.fillRect(px - (beam[2] >> 1) + from, py - (beam[1] >> 1), to - from, beam[1]);
				break;
			}
		}
	}
}
