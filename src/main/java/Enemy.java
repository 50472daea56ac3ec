/*
 * Runs one actor per object on world-pixel coordinates, with the player kept in the same class as
 * the enemies and items. Each frame, preUpdate advances the shared timers and sprite sheets,
 * update moves each actor by its type, and draw renders it. Actors talk to EffectManager in screen
 * coordinates (world minus camera): enemy shots carry tag 42, and damage is read back through
 * hitTest. The player's fuel, weapon, bombs, hurt and fire timers are static, so they are shared
 * by all instances and reset when type 0 spawns.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One actor of a platform stage. Type 0 is the player; 1, 3 and 7 walk, 2, 4 and 5 hover, 8 is a
 * power-up block, 9 a drone carrying a diamond and 10 the stage boss; -1 is a free slot. x and y
 * are the world pixel under the actor's feet. Vertical speed is kept in eighths of a pixel per
 * frame, so gravity and jumpVelocity are in those units.
 */
public final class Enemy {
	public static int gravity;
	public static int jumpVelocity;
	public static int sightRange;
	public static int fireChance;
	public static int bombCount;
	public static int fuel;
	/**
	 * 0 to 3: which of the four laser effects the player fires.
	 */
	public static int weaponLevel;
	/**
	 * The hurt timer gives frames of grace after contact damage. preUpdate counts it down; while
	 * it is nonzero, contact does not hurt and the player blinks.
	 */
	private static int hurtTimer;
	/**
	 * Counts down the frames until the player may fire again; a shot sets it to 6.
	 */
	private static int fireTimer;
	/**
	 * Animation ticks for blinking and frame choice in draw.
	 */
	private static int frame;
	/**
	 * Per type: box width, box height, the draw offset from the feet, health and score.
	 */
	private static final int[][] TYPES = { { 20, 40, 0, 0, 0 }, { 24, 20, 0, 2, 100 }, { 24, 20, -11, 1, 150 },
			{ 22, 16, 0, 3, 120 }, { 16, 15, 0, 1, 80 }, { 14, 18, -9, 1, 80 }, { 0, 0, 0, 0, 0 },
			{ 24, 20, 0, 6, 300 }, { 22, 17, -8, 3, 50 }, { 23, 21, -10, 2, 250 }, { 64, 60, 0, 40, 5000 } };

	public int x;
	public int y;
	public int direction;
	public int type = -1;
	public int health;
	/**
	 * Vertical speed in eighths of a pixel; fall adds velocityY >> 3 to y, so a negative value
	 * rises.
	 */
	private int velocityY;
	/**
	 * Frames since spawn; the boss volley uses it every 40 frames, and the jetpack burns fuel on
	 * even frames.
	 */
	private int timer;
	/**
	 * Power-up kind 0 to 4, picked when a block opens; collect and draw use it.
	 */
	private int kind;
	private boolean opened;
	private boolean onGround;
	private boolean moving;

	public final void reset() {
		type = -1;
	}

	/**
	 * Health comes from column 3 of TYPES. The player instead gets maxHealth and resets the shared
	 * statics.
	 */
	public final void spawn(int newType, int newX, int newY, int newDirection) {
		type = newType;
		x = newX;
		y = newY;
		direction = newDirection;
		health = TYPES[type][3];
		velocityY = 0;
		timer = 0;
		opened = false;
		onGround = false;
		if (type == 0) {
			health = GameScreen.maxHealth;
			fuel = 50;
			weaponLevel = 0;
			hurtTimer = 0;
			// The camera places the player 32 px from the left and 5/8 of the way down. With a
			// screen height of 208, cameraY = y - 104 - 26, so the feet draw at 130.
			GameCore.cameraX = Math.max(0, x - 32);
			GameCore.cameraY = Math.max(0, y - (GameCore.screenHeight >> 1) - (GameCore.screenHeight >> 3));
		}
	}

	/**
	 * Once a frame for all actors: the timers and the shared animation sheets.
	 */
	public final void preUpdate() {
		frame++;
		if (hurtTimer > 0) {
			hurtTimer--;
		}
		if (fireTimer > 0) {
			fireTimer--;
		}
		// These sheets are shared, so every actor drawn from one animates in step.
		GameCore.turricanSprites.nextFrame();
		GameCore.sphereSprites.nextFrame();
		GameCore.badguy1Sprites.nextFrame();
		GameCore.badguy2Sprites.nextFrame();
		GameCore.badguy5Sprites.nextFrame();
	}

	public final void update() {
		if (type == -1) {
			return;
		}
		// timer counts up even for the player.
		timer++;
		Enemy player = GameCore.playerShip;
		// The player takes its own path and skips despawning, chasing, the tag 42 hit test and
		// contact damage.
		if (type == 0) {
			updatePlayer();
			return;
		}
		// dx is positive when the player is to the right, in world pixels.
		int dx = player.x - x;
		// Actors the player has left far behind, or that fell out of the map, free their slot; a wave
		// spawns up to screenWidth + 192 px away.
		if (type < 8 && (Math.abs(dx) > GameCore.screenWidth * 3 || y > GameCore.mapHeight << 5)) {
			type = -1;
			return;
		}
		// Sight is horizontal only; height does not matter.
		boolean inSight = Math.abs(dx) < sightRange;
		switch (type) {
		case 1:
		case 3:
		case 7:
			if (inSight) {
				// Direction 1 faces left and 0 faces right, matching the mirrored draw.
				direction = dx < 0 ? 1 : 0;
				// A walker stopped by a wall while standing jumps to try to clear it.
				if (!walk(direction == 0 ? 2 : -2) && onGround) {
					velocityY = jumpVelocity << 3;
				}
			}
			fall();
			break;
		case 2:
		case 4:
		case 5:
			if (inSight) {
				direction = dx < 0 ? 1 : 0;
				x += direction == 0 ? 2 : -2;
				// Hoverers close in on a point 20 px above the player's feet, 1 px a frame
				// vertically and 2 px horizontally.
				if (player.y - 20 > y) {
					y++;
				} else if (player.y - 20 < y) {
					y--;
				}
			}
			break;
		case 8:
		case 9:
			// A block always falls; a drone only falls once it has released its diamond.
			if (type == 8 || opened) {
				fall();
			}
			// Opened items neither fire nor take hits; a touch from the player collects them.
			if (opened) {
				if (touches(player)) {
					collect();
				}
				return;
			}
			// Unopened blocks and drones go on to the hit test, so shots can open them.
			break;
		case 10:
			fall();
			// While the player is short of the boss, the camera stops with the boss at its right
			// edge, which also holds back the waves.
			if (dx < 0 && -dx < GameCore.screenWidth) {
				GameCore.cameraMaxX = Math.max(1, x + 48 - GameCore.screenWidth);
			}
			if (inSight) {
				direction = dx < 0 ? 1 : 0;
				walk(direction == 0 ? 1 : -1);
			}
			// Every 40 frames within a screen width, three enemy shots fly at 4 px a frame toward
			// the player. They spread at -1, 0 and +1 px a frame vertically and last 60 frames.
			if (timer % 40 == 0 && Math.abs(dx) < GameCore.screenWidth) {
				for (int i = -1; i <= 1; i++) {
					GameCore.effects.spawnFlagged(GameCore.evilParticleId, x - GameCore.cameraX, y - 30 - GameCore.cameraY,
							dx < 0 ? -0x40000 : 0x40000, i << 16, 60, 42);
				}
			}
			break;
		default:
			break;
		}
		// Only types 1 to 7 fire at random, from mid-body height, on frames where
		// randomInt(fireChance) gives 0.
		if (type <= 7 && inSight && GameCore.randomInt(fireChance) == 0) {
			GameCore.effects.spawnFlagged(GameCore.evilParticleId, x - GameCore.cameraX,
					y - (TYPES[type][1] >> 1) - GameCore.cameraY, dx < 0 ? -0x40000 : 0x40000, 0, 48, 42);
		}
		// Shift binds looser than minus, so the whole world-to-screen difference is converted to
		// 16.16. The box is centred on x and rises the type's height above the feet.
		int hits = GameCore.effects.hitTest(x - (TYPES[type][0] >> 1) - GameCore.cameraX << 16,
				y - TYPES[type][1] - GameCore.cameraY << 16, TYPES[type][0] << 16, TYPES[type][1] << 16, 42);
		if (hits > 0) {
			// Each overlapping shot removes one point: a type 3 with health 3 hit by two shots in
			// one frame is left with 1.
			health -= hits;
			if (health <= 0) {
				kill();
				return;
			}
		}
		if (type <= 7 || type == 10) {
			// Contact costs one point and starts 25 frames of grace shared by every enemy;
			// touching the boss also pushes the player 50 px to its left.
			if (touches(player) && hurtTimer == 0) {
				player.health--;
				hurtTimer = 25;
				if (type == 10) {
					player.x = x - 50;
				}
			}
		}
	}

	private void updatePlayer() {
		moving = false;
		if (GameCore.isLeftHeld) {
			direction = 1;
			// Left wins when both directions are held; moving stays false when a wall stops the
			// step.
			moving = walk(-3);
		} else if (GameCore.isRightHeld) {
			direction = 0;
			moving = walk(3);
		}
		// Jetpack thrust sets the speed to -40 eighths before fall adds gravity. Fuel drops on
		// even frames, so 50 fuel gives about 100 frames of thrust.
		if (GameScreen.jetpackSection && GameCore.isUpHeld && fuel > 0) {
			velocityY = -40;
			if ((timer & 1) == 0) {
				fuel--;
			}
		} else if (GameCore.isUpHeld && onGround) {
			velocityY = jumpVelocity << 3;
		} else if (GameCore.isDownHeld && onGround && !isBlocked(x, y + 33)) {
			// down drops through a ledge with open space below it
			y += 2;
		}
		fall();
		// Shots start 16 px ahead and 18 px above the feet, at 16 px a frame (0x100000) for 24
		// frames.
		if (GameCore.isFireHeld && fireTimer == 0) {
			int shotId = GameCore.laser1FlashId;
			if (weaponLevel == 1) {
				shotId = GameCore.laser1EffectId;
			} else if (weaponLevel == 2) {
				shotId = GameCore.laser2EffectId;
			} else if (weaponLevel == 3) {
				shotId = GameCore.laser3EffectId;
			}
			GameCore.effects.spawn(shotId, x - GameCore.cameraX + (direction == 0 ? 16 : -16), y - 18 - GameCore.cameraY,
					direction == 0 ? 0x100000 : -0x100000, 0, 24);
			fireTimer = 6;
		}
		// * fires a bomb, which destroys every enemy on screen
		if (GameCore.isStarHeld) {
			// The flag is cleared on reading, so one press fires one bomb.
			GameCore.isStarHeld = false;
			if (bombCount > 0) {
				bombCount--;
				bomb(GameCore.ships);
				bomb(GameCore.flyers);
			}
		}
		// The body centre, 16 px above the feet, marks its 32 px tile as visited.
		int col = x >> 5;
		int row = (y - 16) >> 5;
		if (col >= 0 && row >= 0 && col < GameCore.mapWidth && row < GameCore.mapHeight) {
			GameCore.tileVisited[col][row] = true;
		}
		// Tag 93 is simply not 42, so enemy shots count. The 20 by 40 box matches the player box
		// in touches.
		health -= GameCore.effects.hitTest(x - 10 - GameCore.cameraX << 16, y - 40 - GameCore.cameraY << 16, 20 << 16,
				40 << 16, 93);
		// Death and falling below the map both end the player's slot.
		if (health <= 0 || y > GameCore.mapHeight << 5) {
			health = 0;
			type = -1;
			GameCore.menuScreen.handleConfirm();
		}
	}

	/**
	 * Only types 1 to 7 whose point lies strictly inside the current screen are killed; blocks,
	 * drones and the boss survive.
	 */
	private static void bomb(Enemy[] actors) {
		for (int i = 0; i < actors.length; i++) {
			Enemy e = actors[i];
			if (e.type > 0 && e.type <= 7 && Math.abs(e.x - GameCore.cameraX - (GameCore.screenWidth >> 1)) < GameCore.screenWidth >> 1
					&& Math.abs(e.y - GameCore.cameraY - (GameCore.screenHeight >> 1)) < GameCore.screenHeight >> 1) {
				e.kill();
			}
		}
	}

	/**
	 * Blocks and drones are not freed here and score nothing yet; they stay as a collectable, and
	 * collect pays their score.
	 */
	private void kill() {
		if (type == 8 || type == 9) {
			// a block opens on its power-up, a drone lets its diamond fall
			opened = true;
			kind = GameCore.randomInt(5);
			GameCore.effects.spawn(GameCore.explosion16Id, x - GameCore.cameraX, y - 8 - GameCore.cameraY, 0, 0, 12);
			return;
		}
		// The boss gets the larger explosion, centred on the middle of the body.
		GameCore.effects.spawn(type == 10 ? GameCore.explosion32LargeId : GameCore.explosion32Id, x - GameCore.cameraX,
				y - (TYPES[type][1] >> 1) - GameCore.cameraY, 0, 0, 16);
		GameScreen.score += TYPES[type][4];
		type = -1;
	}

	/**
	 * A diamond raises the stage's count; a power-up gives its kind, in the order the information
	 * page shows them: weapon level, health, fuel, bomb, time.
	 */
	private void collect() {
		// Collecting pays the type's score: 50 for a block and 250 for a drone's diamond.
		GameScreen.score += TYPES[type][4];
		if (type == 9) {
			// The stage's diamonds stop counting at 3.
			if (GameScreen.stageDiamonds < 3) {
				GameScreen.stageDiamonds++;
			}
		} else {
			switch (kind) {
			case 0:
				if (weaponLevel < 3) {
					weaponLevel++;
				}
				break;
			case 1:
				GameCore.playerShip.health = GameScreen.maxHealth;
				break;
			case 2:
				fuel = 50;
				break;
			case 3:
				if (bombCount < 3) {
					bombCount++;
				}
				break;
			default:
				GameScreen.timeLeft += 60;
				break;
			}
		}
		type = -1;
	}

	private boolean touches(Enemy other) {
		// The actor's box is centred on x and rises from the feet; the player's box is always 20
		// by 40 px.
		return GameCore.boxesOverlap(x - (TYPES[type][0] >> 1), x + (TYPES[type][0] >> 1), y - TYPES[type][1], y,
				other.x - 10, other.x + 10, other.y - 40, other.y);
	}

	/**
	 * Moves by dx unless a blocked tile stands at knee height there; false when stopped.
	 */
	private boolean walk(int dx) {
		// The probe sits 8 px beyond the step in its direction and 8 px above the feet.
		if (isBlocked(x + dx + (dx > 0 ? 8 : -8), y - 8)) {
			return false;
		}
		x += dx;
		return true;
	}

	/**
	 * Gravity: rising passes through blocked tiles, falling lands on the first blocked tile whose
	 * top the feet reach, and standing on one stays on it.
	 */
	private void fall() {
		velocityY += gravity;
		// Capped at 96 eighths, which is 12 px a frame, less than a 32 px tile, so a fall never
		// skips a row.
		if (velocityY > 96) {
			velocityY = 96;
		}
		int dy = velocityY >> 3;
		onGround = false;
		// Landing is only tested when the move crosses into a new tile row, probing the pixel
		// under the new feet. For example, y 95 with dy 5 probes 101 in row 3; if that tile is
		// blocked, y becomes 95 again on its top.
		if (dy >= 0 && (y + dy + 1) >> 5 != y >> 5 && isBlocked(x, y + dy + 1)) {
			y = (((y + dy + 1) >> 5) << 5) - 1;
			velocityY = 0;
			onGround = true;
			return;
		}
		y += dy;
	}

	/**
	 * Columns outside the map count as walls, while points above or below the map count as open.
	 */
	private static boolean isBlocked(int px, int py) {
		int col = px >> 5;
		int row = py >> 5;
		if (col < 0 || col >= GameCore.mapWidth) {
			return true;
		}
		if (py < 0 || row >= GameCore.mapHeight) {
			return false;
		}
		return GameCore.tileSet.blocked[GameCore.tileMap[col][row]];
	}

	public final void draw(Graphics g) {
		if (type == -1) {
			return;
		}
		int sx = x - GameCore.cameraX;
		int sy = y - GameCore.cameraY + TYPES[type][2];
		// Anything more than 80 px off screen is skipped.
		if (sx < -80 || sx > GameCore.screenWidth + 80 || sy < -80 || sy > GameCore.screenHeight + 80) {
			return;
		}
		switch (type) {
		case 0:
			// blinks while hurt
			if ((hurtTimer & 2) != 0) {
				return;
			}
			if (GameCore.isDownHeld && onGround) {
				GameCore.sphereSprites.draw(g, sx, sy);
			} else if (GameScreen.jetpackSection && velocityY < 0) {
				// The jetpack spin shows frames 0 to 7, each for two ticks.
				GameCore.rotationSprites.setFrame((frame >> 1) & 7);
				GameCore.rotationSprites.draw(g, sx, sy);
			} else {
				GameCore.turricanSprites.setMirrored(direction == 1);
				// Sequence 3 is walking, 0 standing, 1 rising and 2 falling.
				GameCore.turricanSprites.setSequence(onGround ? (moving ? 3 : 0) : (velocityY < 0 ? 1 : 2));
				GameCore.turricanSprites.draw(g, sx, sy);
			}
			break;
		case 1:
		case 7:
			GameCore.badguy1Sprites.setMirrored(direction == 1);
			GameCore.badguy1Sprites.setSequence(type == 7 ? 1 : 0);
			GameCore.badguy1Sprites.draw(g, sx, sy);
			break;
		case 2:
			GameCore.badguy2Sprites.setMirrored(direction == 1);
			GameCore.badguy2Sprites.draw(g, sx, sy);
			break;
		case 3:
			GameCore.badguy3Sprites.setMirrored(direction == 1);
			GameCore.badguy3Sprites.draw(g, sx, sy);
			break;
		case 4:
			// Four frames, each held for four ticks.
			GameCore.badguy4Sprites.setFrame((frame >> 2) & 3);
			GameCore.badguy4Sprites.draw(g, sx, sy);
			break;
		case 5:
			GameCore.badguy5Sprites.draw(g, sx, sy);
			break;
		case 8:
			if (opened) {
				GameCore.powerupSprites.setFrame(kind);
				GameCore.powerupSprites.draw(g, sx, sy + 2);
			} else {
				GameCore.powerupBlockSprites.draw(g, sx, sy);
			}
			break;
		case 9:
			if (opened) {
				GameCore.diamondSprites.draw(g, sx, sy + 10);
			} else {
				GameCore.powerupDroneSprites.draw(g, sx, sy);
			}
			break;
		case 10:
			// The boss body is drawn bottom-centred 20 px up, and a second part 36 px to the right
			// flips every 8 ticks.
			g.drawImage(GameCore.boss1Image, sx, sy - 20, Graphics.BOTTOM | Graphics.HCENTER);
			GameCore.boss1Sprites.setFrame((frame >> 3) & 1);
			GameCore.boss1Sprites.draw(g, sx + 36, sy);
			break;
		default:
			break;
		}
	}
}
