/*
 * Holds a stage's tile rules and draws what is in view. Tile values are read into the shared
 * GameCore.tileMap by loadMap, and loadAttributes reads the start point and triggers and then
 * spawns the player there. The blocked and solid tables come from the three bounds given to the
 * constructor, and Enemy uses blocked for collision. draw paints the background colour, the
 * parallax strip and the visible tiles every frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map of a platform stage: loads it into GameCore.tileMap, says which tile values block
 * and which show on the map overlay, and draws the part in view.
 *
 * Tile kinds by value: 0 is empty and drawn as nothing; below the first bound (1..17) open
 * scenery, neither blocked nor solid; from the first bound (18..35) ground, walls and ledges,
 * blocked and solid; from the second (36..51) back walls, solid on the overlay but walked past;
 * from the third (52 up) foreground scenery, neither.
 *
 * File formats, both plain big-endian data: a .ptr_optb map is one byte a tile, row by row from
 * the top, each row from the left, mapWidth by mapHeight. A .ptr_optbx holds the player's start
 * x and y as shorts, the number of triggers as a short, then each trigger as six shorts {x1, y1,
 * x2, y2, type, arg} in world pixels.
 */
public final class LevelData {
	/**
	 * Each trigger row is {x1, y1, x2, y2, type, arg}, exactly as read.
	 */
	public static int[][] triggers = new int[32][6];
	public static int triggerCount;
	/**
	 * 64 px parallax columns that cover a buffer of screenWidth + 64.
	 */
	public static int parallaxColumns = (GameCore.screenWidth + 64 + 63) >> 6;
	public boolean[] blocked = new boolean[256];
	public boolean[] solid = new boolean[256];
	private int mapWidth;
	private int mapHeight;
	private int viewWidth;
	private int viewHeight;
	private int tileWidth;
	private int tileHeight;

	public LevelData(int mapWidth, int mapHeight, int viewWidth, int viewHeight, int tileWidth, int tileHeight,
			int groundStart, int backWallStart, int sceneryStart) {
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		// blocked covers groundStart up to backWallStart, and solid covers groundStart up to
		// sceneryStart. With 18, 36 and 52 as the bounds, value 20 is both and 40 is only solid.
		for (int v = 0; v < 256; v++) {
			blocked[v] = v >= groundStart && v < backWallStart;
			solid[v] = v >= groundStart && v < sceneryStart;
		}
	}

	public final void loadMap(String path) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			for (int row = 0; row < mapHeight; row++) {
				for (int col = 0; col < mapWidth; col++) {
					// File bytes run row by row, but the map is indexed [col][row]; unsigned bytes
					// give 0 to 255, which fits the 256-entry tables.
					GameCore.tileMap[col][row] = in.readUnsignedByte();
				}
			}
			in.close();
		} catch (Exception e) {
		}
	}

	public final void loadAttributes(String path) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			int startX = in.readShort();
			int startY = in.readShort();
			triggerCount = in.readShort();
			for (int i = 0; i < triggerCount; i++) {
				for (int j = 0; j < 6; j++) {
					triggers[i][j] = in.readShort();
				}
			}
			in.close();
			// The player is spawned only after every trigger has been read, so any read failure
			// skips the spawn.
			GameCore.ships[0].spawn(0, startX, startY, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * The world's colour, its parallax strip at a quarter of the camera's speed, then the tiles in
	 * view.
	 */
	public final void draw(Graphics g, int cameraX, int cameraY) {
		g.setColor(GameCore.backgroundColor);
		g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		if (GameCore.backgroundImage != null) {
			int stripWidth = GameCore.backgroundImage.getWidth();
			// The strip scrolls at a quarter of the camera's speed, wrapped by its width. For
			// example, cameraX 400 with a 128 px strip starts at -100 and draws at -100, 28 and
			// 156.
			for (int px = -((cameraX >> 2) % stripWidth); px < GameCore.screenWidth; px += stripWidth) {
				g.drawImage(GameCore.backgroundImage, px, GameCore.screenHeight - GameCore.backgroundImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// Tile v is found at column v % columns and row v / columns of the tile sheet.
		int columns = GameCore.tileImage.getWidth() / tileWidth;
		// One extra column and row beyond the view covers tiles that are partly visible, and the
		// loops stop at the map's edges.
		for (int col = cameraX / tileWidth; col <= cameraX / tileWidth + viewWidth && col < mapWidth; col++) {
			for (int row = cameraY / tileHeight; row <= cameraY / tileHeight + viewHeight && row < mapHeight; row++) {
				int v = GameCore.tileMap[col][row];
				if (v != 0) {
					g.drawRegion(GameCore.tileImage, (v % columns) * tileWidth, (v / columns) * tileHeight, tileWidth,
							tileHeight, 0, col * tileWidth - cameraX, row * tileHeight - cameraY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
