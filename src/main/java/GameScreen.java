/*
 * Runs five screens from one switch on the static state: a tile-map platform level (0), two
 * scripted side-scrolling shooter stages (1 and 2), a level select grid (3) and a credits screen
 * (4). enterState must run before a state's frames, because it resets score and timers, creates
 * and resets the GameCore ship slots, loads maps and paints the offscreen buffers buffer1 and
 * buffer2 that later frames copy. update then advances one frame of input and logic, and render
 * draws it. In the shooter states render also moves formations, mines, the boss, the silo and the
 * beams, tests their collisions and adds to score, so both calls are needed every frame. Shooter
 * positions and speeds are 16.16 fixed point, where >> 16 gives pixels. The public static fields,
 * such as score, the level select tables and the display texts, are open to other classes, and the
 * texts are not assigned here.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Values that outlive one screen, such as the level select tables, score, mode and difficulty, are
 * static. The per-play state of a screen is held in instance fields that enterState resets.
 */
public final class GameScreen {

	/**
	 * enterState reads mode == 2 to load the survival map instead of a world map. It reads mode >=
	 * 2 to start the platform level with no bombs and to give a shooter stage a single life.
	 */
	public static int mode = 0;
	/**
	 * Selects the branch taken by enterState, update and render. Values 0 to 4 have branches, and
	 * any other value makes all three do nothing.
	 */
	public static int state;

	/**
	 * None of these texts is assigned in this class. render reads the pause and map key labels,
	 * the best and new best labels, the three world titles and the three stage type labels.
	 */
	public static String[] stageTitles;
	public static String secondRunWinsText;
	public static String pauseKeyLabel;
	public static String mapKeyLabel;
	public static String tieText;
	public static String failedText;
	public static String quickPlayTitle;
	public static String firstRunTitle;
	public static String secondRunTitle;
	public static String timeTrialText;
	public static String shooterScoreText;
	public static String firstRunWinsText;
	public static String survivalText;
	public static String bestScoreLabel;
	public static String newBestLabel;
	public static String magmaWorldTitle;
	public static String waterWorldTitle;
	public static String spaceWorldTitle;
	public static String platformStageLabel;
	public static String shooterStageLabel;
	public static String deepSpaceStageLabel;
	public static String[] endingText;

	/**
	 * worldIndex is the grid row and stageIndex the column of the chosen tile. Both are copied
	 * from the cursor when a tile is started. difficultyLevel runs 0 easy, 1 normal, 2 hard, and
	 * it also scales the shooter energy bar, whose width is energy << difficultyLevel.
	 */
	public static int worldIndex;
	public static int stageIndex;
	public static int difficultyLevel = 1;

	// level select grid (3 worlds x 5 stages)
	public static int[][] tileTypes = {
		{ 1, 0, 0, 0, 2 },
		{ 1, 0, 0, 0, 2 },
		{ 1, 0, 0, 0, 2 }
	};
	/**
	 * tileTypes above holds the stage kind of each tile: 0 for a platform level, 1 for a shooter
	 * stage, 2 for a deep space stage, as the labels in render show. It is also the icon frame. In
	 * tileAvailable, 0 locks a tile and draws a cross. Any non-zero value lets it be chosen, and
	 * 2, 3 and 4 add a coloured backing square. Only the first tile of the first world starts
	 * open.
	 */
	public static int[][] tileAvailable = {
		{ 1, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 }
	};
	/**
	 * tileScores is shown as the best score of the tile under the cursor. diamondCounts is shown
	 * as "n/3", only for columns 1 to 3.
	 */
	public static int[][] tileScores = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 }
	};
	public static int[][] diamondCounts = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 }
	};

	/**
	 * Cursor on the level select grid. update clamps it to the bounds of tileTypes.
	 */
	public int cursorCol = 0;
	public int cursorRow = 0;
	/**
	 * Set when a script step spawns the boss. It is cleared by enterState and again when the boss
	 * wreck has sunk.
	 */
	public static boolean bossAlert;
	/**
	 * Left edge of the level select grid, centring five 32 px columns whose last tile is 26 px
	 * wide (4 * 32 + 26 = 154). On a 176 px screen that is (176 - 154) >> 1 = 11.
	 */
	public static int gridOffsetX;
	/**
	 * Graphics of whichever offscreen buffer enterState is painting at the moment. It first
	 * targets buffer2 and then buffer1.
	 */
	public Graphics canvasGraphics;
	/**
	 * Shared loop counter for enterState and render loops. It is a field rather than a local, so
	 * each loop sets it back to 0 first.
	 */
	public int loopIndex;
	/**
	 * Start colour and per-row colour step of the background gradients. The steps are 16.16
	 * values, so one red step of 0x10000 raises red by 1 per row.
	 */
	public int gradientR;
	public int gradientG;
	public int gradientB;
	public int gradientStepR;
	public int gradientStepG;
	public int gradientStepB;
	public int enemyIndex;
	/**
	 * Shooter ship position, 16.16 fixed point. enterState puts it at the screen centre.
	 */
	public int shipY;
	public long startTime;
	public int shipX;
	/**
	 * X position at which buffer2 is drawn. It moves 1 px left per frame and returns from -64 to
	 * 0, which is exactly one 64 px parallax column, so the image repeats in step.
	 */
	public int scrollOffset = 0;
	public int siloX = 0;
	public boolean levelComplete;
	/**
	 * One projector is shared by every drawModel call. Each call overwrites its centre, scale and
	 * rotation.
	 */
	public static Renderer3D projector = new Renderer3D();
	public int modelAngleY = 0;
	public int modelAngleX = 0;
	public int modelX = 0;
	public int modelY = 0;
	/**
	 * Each row gives screen x, screen y, scale, Y angle and X angle, read from columns 0, 1, 2, 3
	 * and 5. Row 0 adds (screenWidth - 176) >> 1 to stay centred: a 240 px screen gives 90 + 32 =
	 * 122. This initializer reads GameCore.screenWidth, so the screen size must be set before
	 * construction.
	 */
	public int[][] modelTable = { { 90 + (GameCore.screenWidth - 176 >> 1), 43, 2000, 0, 0, 0 }, { 70, 40, 300, 0, 0, 64 },
			{ 30, 90, 600, 0, 0, 96 }, { 80, 100, 800, 0, 0, 250 }, { 100, 120, 300, 0, 0, 70 }, { 120, 160, 400, 0, 0, 300 },
			{ 40, 170, 400, 0, 0, 450 }, { 160, 180, 400, 0, 0, 512 } };
	public static int score;
	/**
	 * Diamonds found in the current platform level. The HUD shows three 7 px segments, so 0 to 3
	 * is the range it draws.
	 */
	public static int stageDiamonds;
	/**
	 * -1 means no tile was chosen last. enterState keeps these only when entering the level select
	 * state, and there the matching tile shows the new best label.
	 */
	public static int selectedRow = -1;
	public static int selectedCol = -1;
	private int blinkTimer;
	public static int firstRunScore;
	public static int secondRunScore;
	public static int finishedRuns;
	/**
	 * Seconds left on the platform level, set to 300 by enterState and decremented once per second
	 * by update. It stops at 0.
	 */
	public static int timeLeft;
	public static long lastTickTime;
	/**
	 * Set and cleared by trigger regions of type 13. While true, render slides the jetpack fuel
	 * panel up.
	 */
	public static boolean jetpackSection;
	/**
	 * Panel lift in pixels, moved 1 px per frame and held between 0 and 19.
	 */
	public int jetpackPanelOffset;
	/**
	 * Health value shown by the darker damage strip. It falls 1 per frame toward the real health,
	 * so recent damage stays visible for a while.
	 */
	public static int trailingHealth;
	private int healthBarX;
	private int healthBarY;
	private int healthBarHeight;
	private int fuelBarX;
	private int fuelBarY;
	private int fuelBarHeight;
	private int healthColor;
	private int damageColor;
	private int fuelColor;
	/**
	 * Set per difficulty by enterState for the platform level: 25, 15 or 8.
	 */
	public static int maxHealth;
	/**
	 * hintTimer counts the 100 frames in which the soft key hints blink. blinkCounter flips
	 * hintVisible every 11 frames.
	 */
	public int hintTimer;
	public int blinkCounter;
	public boolean hintVisible;
	public boolean mapOpen;
	/**
	 * When true, render skips the map overlay for one frame and draws the level instead, then
	 * clears it.
	 */
	public static boolean redrawRequired;
	/**
	 * Zoom level the map overlay was last drawn at. -1 forces the next render to redraw the
	 * overlay.
	 */
	public static int lastMapZoom = -1;

	// map overlay
	public int zoomLevel;
	public int mapCenterX;
	public int mapCenterY;
	public int mapSize;
	public int mapOriginX;
	public int mapOriginY;
	public int cellSize;
	public int cellUnit;

	/**
	 * Eight mines, one per row. The rows are fixed at y = cellUnit * (i + 1) with cellUnit =
	 * screenHeight / 9, so a 208 px screen puts them at 23, 46 up to 184.
	 */
	public int[] mineY;
	public int[] mineX;
	public int[] mineType;
	public int shipVelX;
	public int shipVelY;
	public boolean[] mineDestroyed;
	/**
	 * Counts mines that ram the ship while levelComplete is false.
	 */
	public int kills;
	/**
	 * Frames left before the main gun may fire again. A shot sets it to fireCooldownMax, 6, and
	 * the same update counts it down to 5, so holding fire shoots every sixth frame.
	 */
	public int fireCooldown;
	public int fireCooldownMax;
	public boolean siloFired;
	public boolean siloVisible;
	/**
	 * Effect id for the vertical missile. It is registered only the first time a shooter stage
	 * starts, and the static keeps it for later plays.
	 */
	public static int missileEffectId = -1;

	// formation A (6 ships, sine wave)
	public int[][] enemyGroupA;
	/**
	 * Each ship row uses columns 0 to 4: y offset from groupABaseY, x, x speed, y speed, and alive
	 * (255 alive, 0 dead). The first four are 16.16. The group flag stays true while any ship of
	 * the group lives.
	 */
	public int groupABaseY;
	public boolean groupAActive;

	// formation B (6 ships, sine wave)
	public int[][] enemyGroupB;
	public int groupBBaseY;
	public boolean groupBActive;

	// formation C (6 ships, sine wave)
	public int[][] enemyGroupC;
	public int groupCBaseY;
	public boolean groupCActive;

	/**
	 * Sixteen stars of three values: speed in px per frame, x and y in pixels. Star scrolling uses
	 * only the first eight, the intro scroll uses all sixteen.
	 */
	public int[][] starfield;
	/**
	 * Scratch values of the gradient loops. gradAcc is the 16.16 colour at the current row, dither
	 * holds its low 4 bits, and ditherOff is the 0 or 16 added to the channel.
	 */
	public int gradAccR;
	public int gradAccG;
	public int gradAccB;
	public int ditherR;
	public int ditherG;
	public int ditherB;
	public int ditherOffR;
	public int ditherOffG;
	public int ditherOffB;

	/**
	 * Perspective grid colour per world. enterState picks the magma colour for world 0 and the
	 * water colour otherwise.
	 */
	public static int magmaGridColor = 0x553311;
	public static int waterGridColor = 0x053F79;
	public static int gridColor = magmaGridColor;

	/**
	 * Wave flags. update clears them every shooter frame and sets only those of the current script
	 * step, so each holds only during its step. introScroll and outroScroll are cleared by render
	 * when their scroll ends.
	 */
	public boolean spawnSpinningShips;
	public boolean spawnMines;
	public boolean spawnFormationA;
	public boolean spawnFormationB;
	public boolean spawnFormationC;
	public boolean spawnSilo;
	public boolean spawnMissiles;
	public boolean spawnBoss;
	public boolean spawnCruiser;
	public boolean parallaxScroll;
	public boolean starScroll;
	public boolean introScroll;
	public boolean outroScroll;
	public boolean powerupVisible;
	/**
	 * introOffset and outroOffset count the pixels scrolled so far in the intro and outro
	 * transitions. stageStep is the current script step.
	 */
	public int introOffset;
	public int outroOffset;
	public int stageStep;

	/**
	 * Boss position, speed and steering target, all 16.16. bossPhase cycles 0 to 6 and phaseTimer
	 * counts frames within a phase.
	 */
	public int bossX;
	public int bossY;
	public int bossVelX;
	public int bossVelY;
	public int bossTargetX;
	public int bossTargetY;
	public int bossHealth;
	public int bossPrevHealth;
	public int bossPhase;
	public int phaseTimer;
	/**
	 * Opening of the two boss shell halves in pixels, 0 to 10.
	 */
	public int bossSway;
	/**
	 * True from the first frame spawnBoss is seen until the wreck has sunk off screen. While true,
	 * the boss block keeps running after spawnBoss has been cleared.
	 */
	public boolean bossDefeated;
	public int bossDistX;
	public int bossDistY;

	/**
	 * livesLeft counts 4 down in the shooter. energy is the ship's hit points. energyMax depends
	 * on difficulty and refills energy on respawn and at full power.
	 */
	public int livesLeft;
	public int energy;
	public int energyMax;
	public int invulnTimer;
	public boolean levelExiting;
	/**
	 * Cruiser x kept at twice the drawn position, so it is drawn at cruiserX >> 1 and moves half a
	 * pixel per frame.
	 */
	public int cruiserX;
	public boolean cruiserActive;
	/**
	 * Falling beams after the cruiser: beamsLeft beams fall one at a time, and beamFalling marks
	 * one in flight at beamX, beamY.
	 */
	public boolean beamsActive;
	public boolean beamFalling;
	public int beamX;
	public int beamY;
	public int beamsLeft;
	public int shotTimer;
	/**
	 * Real-time clock of a shooter stage. update moves startTime forward over pauses so that
	 * stageStep counts only play time.
	 */
	public long frameDelta;
	public long lastFrameTime;
	/**
	 * Power level from pickups, 0 to 5. It selects the weapon set, and above 1 and above 4 it adds
	 * the first and second drones.
	 */
	public int powerLevel;
	public int powerupX;
	public int powerupY;
	public int swayX;
	public int swayY;
	/**
	 * Drone orbit angle in table steps of 1024 per turn. It advances rotateStep each frame, 16
	 * here, so one orbit takes 64 frames. The second drone sits at rotateAngle + 512, half a turn
	 * away.
	 */
	public int rotateStep;
	public int rotateAngle;
	public int rotateAngle2;
	public int lastStep;
	public int lastStepTime;
	public int hitCount;

	// perspective grid
	public int gridLine;
	/**
	 * Geometry of the perspective grid. Lines are spaced ringSpacing px at the horizon end and
	 * ringSpacing * ringSkew px at the bottom edge, and horizonY + ringHeight is the top end of
	 * each line.
	 */
	public int ringCount;
	public int ringOffset;
	public int ringOffset2;
	public int ringSpacing;
	public int gridCenterX;
	public int horizonY;
	public int lineTopX;
	public int lineBottomX;
	public int ringSkew;
	public int ringHeight;

	/**
	 * Derives the HUD, map and mine geometry from GameCore.screenWidth and screenHeight, so those
	 * must be set before a GameScreen is built. Screen state values here are defaults that
	 * enterState overwrites.
	 */
	public GameScreen() {
		String[][] forecasts = { { "Bob", "No precipitation." }, { "Dave", "Light winds." }, { "Gary", "Heavy rain." },
				{ "Steve", "Hurricanes." }, { "Charlie", "No precipitation." }, { "Bob 2", "No precipitation." },
				{ "Bob 3", "Tornados." }, { "Bob 4", "Tsunamis." } };
		// Health bar 45 px from the left and 33 px above the bottom. The fuel bar is 80 px from
		// the right edge and 48 px above the bottom.
		healthBarX = 45;
		healthBarY = GameCore.screenHeight - 33;
		healthBarHeight = 7;
		fuelBarX = GameCore.screenWidth - 80;
		fuelBarY = GameCore.screenHeight - 48;
		fuelBarHeight = 7;
		healthColor = 0xFF0000;
		damageColor = 0xAA2222;
		fuelColor = 0x3322BB;
		zoomLevel = 2;
		mapSize = GameCore.screenWidth - 64;
		// Centres the square map horizontally. Vertically it is centred in the height minus 32 px,
		// leaving room for the HUD.
		mapOriginX = GameCore.screenWidth - mapSize >> 1;
		mapOriginY = GameCore.screenHeight - mapSize - 32 >> 1;
		cellSize = mapSize / zoomLevel;
		cellUnit = GameCore.screenHeight / 9;
		mineY = new int[] { cellUnit, cellUnit * 2, cellUnit * 3, cellUnit * 4, cellUnit * 5, cellUnit * 6,
				cellUnit * 7, cellUnit * 8 };
		mineX = new int[8];
		mineType = new int[8];
		shipVelX = 0;
		shipVelY = 0;
		mineDestroyed = new boolean[8];
		fireCooldown = 0;
		fireCooldownMax = 6;
		siloFired = false;
		siloVisible = false;
		enemyGroupA = new int[8][8];
		groupAActive = false;
		enemyGroupB = new int[8][8];
		groupBActive = false;
		enemyGroupC = new int[8][8];
		groupCActive = false;
		starfield = new int[16][3];
		spawnSpinningShips = false;
		spawnMines = false;
		spawnFormationA = false;
		spawnFormationB = false;
		spawnFormationC = false;
		spawnSilo = false;
		spawnMissiles = false;
		spawnBoss = false;
		spawnCruiser = false;
		parallaxScroll = true;
		starScroll = false;
		introScroll = false;
		outroScroll = false;
		powerupVisible = false;
		introOffset = 0;
		outroOffset = 0;
		bossDefeated = false;
		livesLeft = 4;
		energyMax = 100;
		invulnTimer = 0;
		levelExiting = false;
		cruiserActive = false;
		beamsActive = false;
		beamFalling = false;
		shotTimer = 8;
		powerLevel = 0;
		powerupX = 0;
		powerupY = 0;
		swayX = 0;
		swayY = 0;
		rotateStep = 16;
		rotateAngle = 0;
		rotateAngle2 = 512;
		lastStep = 0;
		lastStepTime = 0;
		// enterState sets ringCount to 16 for the shooter stages, so 14 holds only before the
		// first shooter stage.
		ringCount = 14;
		ringOffset = 0;
		ringOffset2 = 0;
		ringSpacing = 16;
		gridCenterX = GameCore.screenWidth >> 1;
		horizonY = 130;
		ringSkew = 3;
		ringHeight = 16;
	}

	/**
	 * Resets score, diamonds and the boss alert, then prepares the new state. The platform branch
	 * returns after setting up, the shooter branch returns early for survival, and the others
	 * break. No old entities or effects are kept unless a branch leaves them.
	 */
	public final void enterState(int newState) {
		// isFireHeld is read as the fire or select key by update. Clearing it keeps a press from
		// the previous screen from acting on the new one.
		GameCore.isFireHeld = false;
		state = newState;
		score = 0;
		stageDiamonds = 0;
		bossAlert = false;

		// keep the last chosen tile only while on the level select screen
		if (state != 3) {
			// Leaving the grid forgets the chosen tile, so a later visit to the grid shows the
			// plain best score label.
			selectedRow = -1;
			selectedCol = -1;
		}

		switch (state) {

		// ---- platform level ----
		case 0:
			// Hints blink for 100 rendered frames at the start of the level.
			hintTimer = 100;

			// reset the visited map
			for (int i = 0; i < GameCore.tileVisited.length; i++) {
				// The inner bound uses the length of row 0, so every row of tileVisited is taken
				// to be as long as the first.
				for (int j = 0; j < GameCore.tileVisited[0].length; j++) {
					GameCore.tileVisited[i][j] = false;
				}
			}

			jetpackSection = false;

			// Sets the enemy and spawn tuning for the platform level. A difficultyLevel outside 0
			// to 2 keeps whatever values the statics already hold.
			switch (difficultyLevel) {
			case 0:
				// easy
				GameCore.burstLimit = 4;
				GameCore.spawnInterval = 120;
				maxHealth = 25;
				Enemy.fireChance = 100;
				Enemy.jumpVelocity = -19;
				Enemy.sightRange = 100;
				break;
			case 1:
				// normal
				GameCore.burstLimit = 5;
				GameCore.spawnInterval = 75;
				maxHealth = 15;
				Enemy.fireChance = 75;
				Enemy.jumpVelocity = -18;
				Enemy.sightRange = GameCore.screenWidth + 20;
				break;
			case 2:
				// hard
				GameCore.burstLimit = 6;
				GameCore.spawnInterval = 50;
				maxHealth = 8;
				Enemy.fireChance = 50;
				Enemy.jumpVelocity = -17;
				Enemy.sightRange = GameCore.screenWidth << 1;
				break;
			default:
				break;
			}

			// Slots are created only once and reset on every entry. Then the fixed slots below are
			// given spawns: 1, 2, 9 and 14 to 20.
			for (int i = 0; i < GameCore.ships.length; i++) {
				if (GameCore.ships[i] == null) {
					GameCore.ships[i] = new Enemy();
				}
				GameCore.ships[i].reset();
			}

			for (int i = 0; i < GameCore.flyers.length; i++) {
				if (GameCore.flyers[i] == null) {
					GameCore.flyers[i] = new Enemy();
				}
				GameCore.flyers[i].reset();
			}

			// slot 0 is the player
			GameCore.playerShip = GameCore.ships[0];

			// Survival mode ignores worldIndex and uses the magma images and gravity with its own
			// map. World 0's background colour is still picked below from worldIndex.
			if (mode == 2) {
				GameCore.backgroundImage = GameCore.magmaParallaxImage;
				GameCore.tileImage = GameCore.magmaTileImage;
				Enemy.gravity = 13;
				// The map is loaded before its attribute file. Every spawn call below follows
				// these loads.
				GameCore.tileSet.loadMap("/survival.ptr_optb");
				GameCore.tileSet.loadAttributes("/survival.ptr_optbx");
				// spawn arguments: type, x, y, flags
				GameCore.ships[14].spawn(3, 1744, 350, 0);
				// Slots 14 and 15 get type 3, slots 1 and 2 get type 1. The world stages below use
				// types 8, 9 and 10 in the same way.
				GameCore.ships[15].spawn(3, 2112, 350, 0);
				GameCore.ships[1].spawn(1, 1632, 254, 0);
				GameCore.ships[2].spawn(1, 2240, 254, 0);
			} else {
				// Each world sets its images and gravity first. World 0 builds the file names from
				// the indices, so stage 2 loads "/e0l2.ptr_optb". Worlds 1 and 2 load files only
				// for stages 1 to 3, and a stage outside that range leaves the previous map in
				// place.
				switch (worldIndex) {
				// magma world
				case 0:
					GameCore.backgroundImage = GameCore.magmaParallaxImage;
					GameCore.tileImage = GameCore.magmaTileImage;
					Enemy.gravity = 13;
					GameCore.tileSet.loadMap("/e" + worldIndex + "l" + stageIndex + ".ptr_optb");
					GameCore.tileSet.loadAttributes("/e" + worldIndex + "l" + stageIndex + ".ptr_optbx");

					switch (stageIndex) {
					case 1:
						GameCore.ships[14].spawn(8, 560, 704, 0);
						GameCore.ships[15].spawn(8, 832, 192, 0);
						GameCore.ships[18].spawn(9, 640, 1344, 0);
						GameCore.ships[19].spawn(9, 1808, 1312, 0);
						GameCore.ships[20].spawn(9, 1104, 192, 0);
						break;
					case 2:
						GameCore.ships[14].spawn(8, 320, 1312, 0);
						GameCore.ships[15].spawn(8, 128, 416, 0);
						GameCore.ships[16].spawn(8, 2912, 1472, 0);
						GameCore.ships[18].spawn(9, 704, 1216, 0);
						GameCore.ships[19].spawn(9, 3184, 1056, 0);
						GameCore.ships[20].spawn(9, 816, 96, 0);
						break;
					case 3:
						GameCore.ships[14].spawn(8, 1984, 704, 0);
						GameCore.ships[15].spawn(8, 3648, 288, 0);
						GameCore.ships[16].spawn(8, 3136, 384, 0);
						GameCore.ships[18].spawn(9, 3392, 352, 0);
						GameCore.ships[19].spawn(9, 2304, 864, 0);
						GameCore.ships[20].spawn(9, 3008, 1216, 0);
						GameCore.ships[9].spawn(10, 3350, 1430, 0);
						break;
					default:
						break;
					}
					break;
				// water world
				case 1:
					GameCore.backgroundImage = GameCore.waterParallaxImage;
					GameCore.tileImage = GameCore.waterTileImage;
					Enemy.gravity = 11;
					switch (stageIndex) {
					case 1:
						GameCore.tileSet.loadMap("/e1l1.ptr_optb");
						GameCore.tileSet.loadAttributes("/e1l1.ptr_optbx");
						GameCore.ships[14].spawn(8, 3168, 224, 0);
						GameCore.ships[15].spawn(8, 3056, 384, 0);
						GameCore.ships[16].spawn(8, 3488, 960, 0);
						GameCore.ships[17].spawn(8, 1536, 1088, 0);
						GameCore.ships[18].spawn(9, 3408, 480, 0);
						GameCore.ships[19].spawn(9, 3648, 1024, 0);
						GameCore.ships[20].spawn(9, 1600, 1216, 0);
						break;
					case 2:
						GameCore.tileSet.loadMap("/e1l2.ptr_optb");
						GameCore.tileSet.loadAttributes("/e1l2.ptr_optbx");
						GameCore.ships[14].spawn(8, 3712, 160, 0);
						GameCore.ships[15].spawn(8, 2080, 1056, 0);
						GameCore.ships[16].spawn(8, 2176, 416, 0);
						GameCore.ships[18].spawn(9, 3648, 768, 0);
						GameCore.ships[19].spawn(9, 2624, 1184, 0);
						GameCore.ships[20].spawn(9, 1408, 480, 0);
						break;
					case 3:
						GameCore.tileSet.loadMap("/e1l3.ptr_optb");
						GameCore.tileSet.loadAttributes("/e1l3.ptr_optbx");
						GameCore.ships[14].spawn(8, 640, 416, 0);
						GameCore.ships[15].spawn(8, 1472, 288, 0);
						GameCore.ships[16].spawn(8, 1696, 992, 0);
						GameCore.ships[17].spawn(8, 1696, 480, 0);
						GameCore.ships[18].spawn(9, 640, 192, 0);
						GameCore.ships[19].spawn(9, 1696, 512, 0);
						GameCore.ships[20].spawn(9, 1280, 1024, 0);
						GameCore.ships[9].spawn(10, 2085, 500, 0);
						break;
					default:
						break;
					}
					break;
				// space world
				case 2:
					GameCore.backgroundImage = GameCore.spaceParallaxImage;
					GameCore.tileImage = GameCore.spaceTileImage;
					Enemy.gravity = 7;
					// Space jumps are 4 stronger, so normal difficulty goes from -18 to -22. The
					// difficulty switch above resets jumpVelocity first, so repeated entries do
					// not add up for levels 0 to 2.
					Enemy.jumpVelocity -= 4;
					switch (stageIndex) {
					case 1:
						GameCore.tileSet.loadMap("/e2l1.ptr_optb");
						GameCore.tileSet.loadAttributes("/e2l1.ptr_optbx");
						GameCore.ships[14].spawn(8, 256, 384, 0);
						GameCore.ships[15].spawn(8, 1792, 576, 0);
						GameCore.ships[16].spawn(8, 2320, 960, 0);
						GameCore.ships[18].spawn(9, 480, 480, 0);
						GameCore.ships[19].spawn(9, 1728, 576, 0);
						GameCore.ships[20].spawn(9, 2464, 1024, 0);
						GameCore.ships[9].spawn(10, 3485, 736, 0);
						break;
					case 2:
						GameCore.tileSet.loadMap("/e2l2.ptr_optb");
						GameCore.tileSet.loadAttributes("/e2l2.ptr_optbx");
						GameCore.ships[14].spawn(8, 3040, 896, 0);
						GameCore.ships[15].spawn(8, 2944, 768, 0);
						GameCore.ships[16].spawn(8, 3008, 608, 0);
						GameCore.ships[17].spawn(8, 960, 864, 0);
						GameCore.ships[18].spawn(9, 2912, 960, 0);
						GameCore.ships[19].spawn(9, 2848, 800, 0);
						GameCore.ships[20].spawn(9, 384, 736, 0);
						GameCore.ships[9].spawn(10, 1632, 704, 0);
						break;
					case 3:
						GameCore.tileSet.loadMap("/e2l3.ptr_optb");
						GameCore.tileSet.loadAttributes("/e2l3.ptr_optbx");
						GameCore.ships[14].spawn(8, 1392, 544, 0);
						GameCore.ships[15].spawn(8, 2432, 480, 0);
						GameCore.ships[16].spawn(8, 2208, 480, 0);
						GameCore.ships[17].spawn(8, 3392, 1472, 0);
						GameCore.ships[18].spawn(9, 2016, 1184, 0);
						GameCore.ships[19].spawn(9, 2464, 736, 0);
						GameCore.ships[20].spawn(9, 3264, 1088, 0);
						GameCore.ships[9].spawn(10, 1088, 351, 0);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}

			// The damage strip starts equal to the player's health, so no trailing part is drawn
			// until the first hit.
			trailingHealth = GameCore.playerShip.health;

			// Survival modes start with no bombs, so the HUD blacks out all three bomb squares.
			if (mode >= 2) {
				Enemy.bombCount = 0;
			} else {
				Enemy.bombCount = 3;
			}

			GameCore.backgroundColor = GameCore.backgroundColors[worldIndex];
			// The 300 second countdown starts now, and update ticks it on whole seconds from this
			// time.
			lastTickTime = System.currentTimeMillis();
			timeLeft = 300;
			return;

		// ---- shooter stages ----
		case 1:
		// Paints buffer2 with the parallax strip and a gradient below it, and buffer1 with a
		// full-height gradient. Then it seeds the stars and resets the ship, mines, weapons and
		// wave flags. States 1 and 2 share this setup and differ only in the script update
		// follows.
		case 2:
			canvasGraphics = GameCore.buffer2.getGraphics();
			// buffer2 is drawn with x from 0 down to -63, so it is painted 64 px wider than the
			// screen.
			canvasGraphics.setClip(0, 0, GameCore.screenWidth + 64, GameCore.screenHeight);
			if (worldIndex == 0) {
				gridColor = magmaGridColor;
				for (int i = 0; i < LevelData.parallaxColumns; i++) {
					canvasGraphics.drawImage(GameCore.magmaParallaxImage, i << 6, 0, Graphics.TOP | Graphics.LEFT);
				}
				gradientR = 0;
				gradientG = 0;
				gradientB = 0;
				// The steps spread each channel over half the screen. On a 208 px screen red steps
				// by 0xE00000 / 104 = 141154, and row 104 reaches 14680016 >> 16 = 223.
				gradientStepR = 0xE00000 / (GameCore.screenHeight >> 1);
				gradientStepG = 0x800000 / (GameCore.screenHeight >> 1);
				gradientStepB = 0x200000 / (GameCore.screenHeight >> 1);
			} else {
				gridColor = waterGridColor;
				for (int i = 0; i < LevelData.parallaxColumns; i++) {
					canvasGraphics.drawImage(GameCore.waterParallaxImage, i << 6, 0, Graphics.TOP | Graphics.LEFT);
				}
				gradientR = 0;
				gradientG = 0;
				gradientB = 0;
				gradientStepR = 0x560000 / (GameCore.screenHeight >> 1);
				gradientStepG = 0x6A0000 / (GameCore.screenHeight >> 1);
				gradientStepB = 0x620000 / (GameCore.screenHeight >> 1);
			}

			// dithered gradient below the parallax strip, 16.16 fixed point
			loopIndex = 0;
			// Runs half the screen height plus 8 rows, drawn from y 127 downward under the
			// parallax strip.
			while (loopIndex < (GameCore.screenHeight >> 1) + 8) {
				gradAccR = gradientStepR * loopIndex;
				gradAccG = gradientStepG * loopIndex;
				gradAccB = gradientStepB * loopIndex;
				// Each channel takes the low 4 bits of its 16.16 accumulator. When that is smaller
				// than randomInt(16), 16 is added to the channel for this whole row, so rows of
				// the gradient step up at random.
				ditherR = gradAccR & 0xF;
				ditherG = gradAccG & 0xF;
				ditherB = gradAccB & 0xF;
				if (ditherR < GameCore.randomInt(16)) {
					ditherOffR = 16;
				} else {
					ditherOffR = 0;
				}
				if (ditherG < GameCore.randomInt(16)) {
					ditherOffG = 16;
				} else {
					ditherOffG = 0;
				}
				if (ditherB < GameCore.randomInt(16)) {
					ditherOffB = 16;
				} else {
					ditherOffB = 0;
				}
				canvasGraphics.setColor(gradientR + (gradAccR >> 16) + ditherOffR,
						gradientG + (gradAccG >> 16) + ditherOffG, gradientB + (gradAccB >> 16) + ditherOffB);
				canvasGraphics.drawLine(0, loopIndex + 127, GameCore.screenWidth + 64, loopIndex + 127);
				loopIndex++;
			}

			loopIndex = 0;
			while (loopIndex < 16) {
				// Each star gets speed randomInt(4) + 2, an x from a random range up to about
				// twice the screen width, and a random y.
				starfield[loopIndex][0] = GameCore.randomInt(4) + 2;
				starfield[loopIndex][1] = GameCore.randomInt(GameCore.screenWidth + GameCore.randomInt(GameCore.screenWidth));
				starfield[loopIndex][2] = GameCore.randomInt(GameCore.screenHeight);
				loopIndex++;
			}

			// buffer1 is filled grey and then overdrawn row by row with a gradient spread over the
			// full height, so each step is a whole-height fraction.
			canvasGraphics = GameCore.buffer1.getGraphics();
			canvasGraphics.setColor(128, 128, 128);
			canvasGraphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			canvasGraphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			if (worldIndex == 0) {
				gradientR = 0;
				gradientG = 0;
				gradientB = 0;
				gradientStepR = 0xEF0000 / GameCore.screenHeight;
				gradientStepG = 0x870000 / GameCore.screenHeight;
				gradientStepB = 0x120000 / GameCore.screenHeight;
			} else {
				gradientR = 0;
				gradientG = 0;
				gradientB = 0;
				gradientStepR = 0x010000 / GameCore.screenHeight;
				gradientStepG = 0x210000 / GameCore.screenHeight;
				gradientStepB = 0x590000 / GameCore.screenHeight;
			}
			loopIndex = 0;
			while (loopIndex < GameCore.screenHeight) {
				gradAccR = gradientStepR * loopIndex;
				gradAccG = gradientStepG * loopIndex;
				gradAccB = gradientStepB * loopIndex;
				ditherR = gradAccR & 0xF;
				ditherG = gradAccG & 0xF;
				ditherB = gradAccB & 0xF;
				if (ditherR < GameCore.randomInt(16)) {
					ditherOffR = 16;
				} else {
					ditherOffR = 0;
				}
				if (ditherG < GameCore.randomInt(16)) {
					ditherOffG = 16;
				} else {
					ditherOffG = 0;
				}
				if (ditherB < GameCore.randomInt(16)) {
					ditherOffB = 16;
				} else {
					ditherOffB = 0;
				}
				canvasGraphics.setColor(gradientR + (gradAccR >> 16) + ditherOffR,
						gradientG + (gradAccG >> 16) + ditherOffG, gradientB + (gradAccB >> 16) + ditherOffB);
				canvasGraphics.drawLine(0, loopIndex, GameCore.screenWidth, loopIndex);
				loopIndex++;
			}

			// ship position in 16.16 fixed point
			shipY = GameCore.screenHeight << 15;
			// Both start at the screen centre, since height << 15 equals (height / 2) << 16.
			shipX = GameCore.screenWidth << 15;
			shipVelX = 0;
			shipVelY = 0;

			// Mines start 0 to 127 px past the right edge but marked destroyed. They first appear
			// when a script step sets spawnMines, which revives destroyed mines.
			mineX[0] = GameCore.screenWidth + GameCore.randomInt(128);
			mineX[1] = GameCore.screenWidth + GameCore.randomInt(128);
			mineX[2] = GameCore.screenWidth + GameCore.randomInt(128);
			mineX[3] = GameCore.screenWidth + GameCore.randomInt(128);
			mineX[4] = GameCore.screenWidth + GameCore.randomInt(128);
			mineX[5] = GameCore.screenWidth + GameCore.randomInt(128);
			mineX[6] = GameCore.screenWidth + GameCore.randomInt(128);
			mineX[7] = GameCore.screenWidth + GameCore.randomInt(128);

			mineType[0] = GameCore.randomInt(3);
			mineType[1] = GameCore.randomInt(3);
			mineType[2] = GameCore.randomInt(3);
			mineType[3] = GameCore.randomInt(3);
			mineType[4] = GameCore.randomInt(3);
			mineType[5] = GameCore.randomInt(3);
			mineType[6] = GameCore.randomInt(3);
			mineType[7] = GameCore.randomInt(3);

			mineDestroyed[0] = true;
			mineDestroyed[1] = true;
			mineDestroyed[2] = true;
			mineDestroyed[3] = true;
			mineDestroyed[4] = true;
			mineDestroyed[5] = true;
			mineDestroyed[6] = true;
			mineDestroyed[7] = true;

			kills = 0;
			powerLevel = 0;
			powerupX = 0;
			powerupY = 0;
			swayX = 0;
			swayY = 0;
			rotateStep = 16;
			rotateAngle = 0;
			rotateAngle2 = 512;
			lastStep = 0;
			lastStepTime = 0;
			ringCount = 16;
			ringOffset = 0;
			ringOffset2 = 0;
			ringSpacing = 16;
			levelComplete = false;
			// Clears effects left from an earlier play. The missile id is registered only when the
			// static is still -1.
			GameCore.effects.clear();
			GameCore.cameraX = 0;
			GameCore.cameraY = 0;
			if (missileEffectId == -1) {
				missileEffectId = GameCore.effects.addImageEffect(27, GameCore.verticalMissileImage);
			}
			scrollOffset = 0;
			// 2 * width + 128 halves to width + 64 px, just off the right edge.
			cruiserX = (GameCore.screenWidth << 1) + 128;

			spawnSpinningShips = false;
			spawnMines = false;
			spawnFormationA = false;
			spawnFormationB = false;
			spawnFormationC = false;
			spawnSilo = false;
			spawnMissiles = false;
			spawnBoss = false;
			parallaxScroll = false;
			starScroll = false;
			// Each stage opens with the intro transition in render. It only lasts while update's
			// script keeps introScroll set.
			introScroll = true;
			introOffset = 0;
			outroOffset = 0;
			livesLeft = 4;
			// With energyMax 100, 50 or 25 and the bar width energy << difficultyLevel, a full bar
			// is 100 px at every difficulty.
			if (difficultyLevel == 0) {
				energyMax = 100;
			}
			if (difficultyLevel == 1) {
				energyMax = 50;
			}
			if (difficultyLevel == 2) {
				energyMax = 25;
			}
			energy = energyMax;
			groupAActive = false;
			groupBActive = false;
			groupCActive = false;
			bossDefeated = false;
			powerupVisible = false;
			siloVisible = false;
			spawnCruiser = false;
			cruiserActive = false;
			siloVisible = false;
			beamFalling = false;
			score = 0;
			levelExiting = false;
			levelComplete = false;
			// All three clocks start together, so stageStep begins at 0 and the first update sees
			// no pause gap.
			startTime = System.currentTimeMillis();
			System.currentTimeMillis();
			frameDelta = 0L;
			lastFrameTime = startTime;

			// survival mode has only one life
			if (mode >= 2) {
				// Survival keeps its single life. The return skips the break, which has the same
				// effect.
				livesLeft = 1;
				return;
			}
			break;

		// ---- level select ----
		case 3:
			// Sets the grid position, then paints buffer1 once with a black sky, random stars and
			// eight still models. render copies this buffer every frame.
			gridOffsetX = GameCore.screenWidth - 154 >> 1;
			modelAngleY = 0;
			modelX = 0;
			modelY = 0;

			// starfield background
			canvasGraphics = GameCore.buffer1.getGraphics();
			canvasGraphics.setColor(0);
			canvasGraphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			canvasGraphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);

			// Draws 5, 10, 10, 15, 20 and 25 stars of sprite frames 0 to 5 at random positions.
			GameCore.starTypeSprites.setFrame(0);
			loopIndex = 0;
			while (loopIndex < 5) {
				GameCore.starTypeSprites.draw(canvasGraphics, GameCore.randomInt(GameCore.screenWidth),
						GameCore.randomInt(GameCore.screenHeight));
				loopIndex++;
			}
			GameCore.starTypeSprites.setFrame(1);
			loopIndex = 0;
			while (loopIndex < 10) {
				GameCore.starTypeSprites.draw(canvasGraphics, GameCore.randomInt(GameCore.screenWidth),
						GameCore.randomInt(GameCore.screenHeight));
				loopIndex++;
			}
			GameCore.starTypeSprites.setFrame(2);
			loopIndex = 0;
			while (loopIndex < 10) {
				GameCore.starTypeSprites.draw(canvasGraphics, GameCore.randomInt(GameCore.screenWidth),
						GameCore.randomInt(GameCore.screenHeight));
				loopIndex++;
			}
			GameCore.starTypeSprites.setFrame(3);
			loopIndex = 0;
			while (loopIndex < 15) {
				GameCore.starTypeSprites.draw(canvasGraphics, GameCore.randomInt(GameCore.screenWidth),
						GameCore.randomInt(GameCore.screenHeight));
				loopIndex++;
			}
			GameCore.starTypeSprites.setFrame(4);
			loopIndex = 0;
			while (loopIndex < 20) {
				GameCore.starTypeSprites.draw(canvasGraphics, GameCore.randomInt(GameCore.screenWidth),
						GameCore.randomInt(GameCore.screenHeight));
				loopIndex++;
			}
			GameCore.starTypeSprites.setFrame(5);
			loopIndex = 0;
			while (loopIndex < 25) {
				GameCore.starTypeSprites.draw(canvasGraphics, GameCore.randomInt(GameCore.screenWidth),
						GameCore.randomInt(GameCore.screenHeight));
				loopIndex++;
			}

			// models drawn into the background
			loopIndex = 0;
			// Each table row is copied into the model fields and drawn once. drawModel colours all
			// of them by the cursor row at this moment.
			while (loopIndex < 8) {
				modelX = modelTable[loopIndex][0];
				modelY = modelTable[loopIndex][1];
				projector.scale = (short) modelTable[loopIndex][2];
				modelAngleY = modelTable[loopIndex][3];
				modelAngleX = modelTable[loopIndex][5];
				// drawModel turns modelAngleY, but the value is not written back to the table
				// here, so these background models keep their table angles.
				drawModel(canvasGraphics);
				loopIndex++;
			}
			break;

		// ---- credits ----
		case 4:
			// Credits show effects over a fixed camera offset of 10, 10.
			GameCore.cameraX = 10;
			GameCore.cameraY = 10;
			break;

		default:
			break;
		}
	}

	// one frame of game logic for the current state
	public final void update() {
		// Each branch reads and clears key flags, so a single key press acts once. The platform
		// and shooter branches also open the pause menu from either left soft key.
		switch (state) {

		// ---- platform level ----
		case 0:
			// A left soft key opens the pause menu with the current canvas state and then switches
			// the canvas to state 2, which leaves this screen. The right soft key toggles the map,
			// and lastMapZoom = -1 makes render draw the overlay afresh.
			if (!GameCore.isAltLeftSoftKeyHeld && !GameCore.isLeftSoftKeyHeld) {
				if (GameCore.isRightSoftKeyHeld) {
					GameCore.isRightSoftKeyHeld = false;
					mapOpen = !mapOpen;
					lastMapZoom = -1;
				}
			} else {
				mapOpen = false;
				GameCore.isAltLeftSoftKeyHeld = false;
				GameCore.isLeftSoftKeyHeld = false;
				GameCore.menuScreen.openPauseMenu(TurricanCanvas.state);
				TurricanCanvas.state = 2;
			}

			// map overlay zoom
			if (mapOpen) {
				// Each frame with up or down held moves the zoom one step within 1 to 24 and
				// recomputes cellSize. While the map is open the branch returns or breaks here, so
				// the timer, ships and camera stand still.
				if (GameCore.isUpHeld) {
					zoomLevel += 1;
					if (zoomLevel > 24) {
						zoomLevel = 24;
					}
					cellSize = mapSize / zoomLevel;
					return;
				}
				if (GameCore.isDownHeld) {
					zoomLevel -= 1;
					if (zoomLevel < 1) {
						zoomLevel = 1;
					}
					cellSize = mapSize / zoomLevel;
					return;
				}
				break;
			}

			// count down the level timer once a second
			if (System.currentTimeMillis() - lastTickTime > 1000L) {
				// lastTickTime is set to now, not advanced by 1000, so the part of a second past
				// the mark is dropped on each tick.
				timeLeft = timeLeft - 1;
				if (timeLeft < 0) {
					timeLeft = 0;
				}
				lastTickTime = System.currentTimeMillis();
			}

			// The two camera values are zeroed each frame before the ships update.
			GameCore.cameraMaxX = 0;
			GameCore.cameraOffsetY = 0;

			GameCore.effects.update();

			GameCore.ships[1].preUpdate();

			// A ship whose update throws is reset so one bad slot does not stop the frame. Slot 0,
			// the player, is never reset this way. Flyer errors below are ignored.
			for (int i = 0; i < GameCore.ships.length; i++) {
				try {
					GameCore.ships[i].update();
				} catch (Exception e) {
					// a failing ship is reset, the player is left alone
					if (i != 0) {
						GameCore.ships[i].reset();
					}
				}
			}

			for (int i = 0; i < GameCore.flyers.length; i++) {
				try {
					GameCore.flyers[i].update();
				} catch (Exception e) {
				}
			}

			// trigger regions the player stands in
			for (int i = 0; i < LevelData.triggerCount; i++) {
				// Each trigger row is x1, y1, x2, y2, type, argument, and all bounds are
				// exclusive. Type 13 with argument 0 or 1 sets the jetpack section, and argument
				// 55 reports the level result to the menu.
				if (GameCore.playerShip.x > LevelData.triggers[i][0] && GameCore.playerShip.x < LevelData.triggers[i][2]
						&& GameCore.playerShip.y > LevelData.triggers[i][1]
						&& GameCore.playerShip.y < LevelData.triggers[i][3]) {
					switch (LevelData.triggers[i][4]) {
					case 13:
						switch (LevelData.triggers[i][5]) {
						case 0:
							jetpackSection = false;
							break;
						case 1:
							jetpackSection = true;
							break;
						case 55:
							GameCore.menuScreen.handleResult();
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				}
			}

			// Camera and enemy spawns follow the ship updates, so they use this frame's positions.
			GameCore.updateCamera();
			GameCore.updateEnemySpawns();
			return;

		// ---- shooter stages ----
		case 1:
		case 2:
			// Same pause handling as the platform level. The right soft key is only cleared,
			// because shooter stages have no map.
			if (!GameCore.isAltLeftSoftKeyHeld && !GameCore.isLeftSoftKeyHeld) {
				if (GameCore.isRightSoftKeyHeld) {
					GameCore.isRightSoftKeyHeld = false;
				}
			} else {
				GameCore.isAltLeftSoftKeyHeld = false;
				GameCore.isLeftSoftKeyHeld = false;
				GameCore.menuScreen.openPauseMenu(TurricanCanvas.state);
				TurricanCanvas.state = 2;
			}

			// a gap of more than a second (pause) does not count as play time
			frameDelta = System.currentTimeMillis() - lastFrameTime;
			// A gap of more than a second between frames is added to startTime, so stageStep does
			// not jump forward after a pause.
			if (frameDelta > 1000L) {
				startTime += frameDelta;
			}
			lastFrameTime = System.currentTimeMillis();
			// One script step lasts 2^14 = 16384 ms. After 40000 ms of play, 40000 >> 14 gives
			// step 2.
			stageStep = (int) (lastFrameTime - startTime >> 14);
			// A new pickup starts off the right edge at a random height on the first frame of each
			// step. From power level 2 on it also needs score to exceed lastStepTime by 1500, and
			// until then lastStep stays unchanged, so the pickup can still appear later in the
			// same step.
			if (stageStep != lastStep && (powerLevel < 2 || score - lastStepTime > 1500)) {
				powerupVisible = true;
				lastStep = stageStep;
				powerupX = GameCore.screenWidth + 32;
				powerupY = GameCore.randomInt(GameCore.screenHeight - 64) + 32;
			}

			// Starting each frame with all flags false makes every flag reflect only the current
			// step. levelExiting is not in this list, so once a step sets it, it stays set.
			spawnSpinningShips = false;
			spawnMines = false;
			spawnFormationA = false;
			spawnFormationB = false;
			spawnFormationC = false;
			spawnSilo = false;
			spawnMissiles = false;
			spawnBoss = false;
			spawnCruiser = false;
			parallaxScroll = false;
			starScroll = false;
			introScroll = false;
			outroScroll = false;

			// wave script per world and time step
			if (state == 1) {
				// State 1 scripts start in the parallax scene and state 2 scripts start with mines
				// and a cruiser. A step past the end of a world's script keeps only the default
				// flags, which for some worlds is just the scrolling scene.
				switch (worldIndex) {
				case 0:
					switch (stageStep) {
					case 0:
						spawnSpinningShips = true;
						starScroll = true;
						break;
					case 1:
						spawnFormationA = true;
						spawnMissiles = true;
						introScroll = true;
						break;
					case 2:
						spawnMines = true;
						spawnFormationB = true;
						spawnSilo = true;
						parallaxScroll = true;
						break;
					case 3:
						spawnFormationB = true;
						spawnFormationC = true;
						spawnSilo = true;
						parallaxScroll = true;
						break;
					case 4:
						// levelExiting makes the ship fly right, and the stage ends once it is
						// past width + 100 px.
						levelExiting = true;
						parallaxScroll = true;
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (stageStep) {
					case 0:
						spawnSpinningShips = true;
						spawnFormationA = true;
						starScroll = true;
						break;
					case 1:
						spawnFormationC = true;
						spawnMissiles = true;
						introScroll = true;
						break;
					case 2:
						spawnMines = true;
						spawnFormationA = true;
						spawnSilo = true;
						parallaxScroll = true;
						break;
					case 3:
						spawnFormationA = true;
						spawnFormationB = true;
						spawnSilo = true;
						parallaxScroll = true;
						break;
					case 4:
						spawnFormationB = true;
						spawnSilo = true;
						spawnCruiser = true;
						parallaxScroll = true;
						break;
					case 5:
						parallaxScroll = true;
						break;
					case 6:
						// The boss is spawned only on this step, but bossDefeated keeps the fight
						// running in render after the step ends.
						spawnBoss = true;
						bossAlert = true;
						parallaxScroll = true;
						break;
					default:
						parallaxScroll = true;
						break;
					}
					break;
				case 2:
					switch (stageStep) {
					case 0:
						spawnSpinningShips = true;
						spawnFormationA = true;
						starScroll = true;
						break;
					case 1:
						spawnMissiles = true;
						starScroll = true;
						break;
					case 2:
						spawnMines = true;
						spawnFormationC = true;
						spawnMissiles = true;
						starScroll = true;
						break;
					case 3:
						spawnFormationA = true;
						spawnFormationB = true;
						spawnMissiles = true;
						starScroll = true;
						break;
					case 4:
						spawnFormationC = true;
						spawnMissiles = true;
						spawnCruiser = true;
						starScroll = true;
						break;
					case 5:
						spawnMines = true;
						starScroll = true;
						break;
					case 6:
						spawnMissiles = true;
						spawnFormationA = true;
						spawnFormationB = true;
						starScroll = true;
						break;
					case 7:
						spawnMissiles = true;
						spawnMines = true;
						spawnFormationC = true;
						starScroll = true;
						break;
					case 8:
						levelExiting = true;
						starScroll = true;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			} else {
				switch (worldIndex) {
				case 0:
					switch (stageStep) {
					case 0:
						spawnMines = true;
						spawnCruiser = true;
						parallaxScroll = true;
						break;
					case 1:
						parallaxScroll = true;
						break;
					case 2:
						spawnMines = true;
						spawnMissiles = true;
						outroScroll = true;
						break;
					case 3:
						spawnSpinningShips = true;
						spawnFormationB = true;
						spawnFormationC = true;
						starScroll = true;
						break;
					case 4:
						spawnFormationA = true;
						spawnFormationB = true;
						starScroll = true;
						break;
					case 5:
						levelExiting = true;
						starScroll = true;
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (stageStep) {
					case 0:
						spawnMines = true;
						parallaxScroll = true;
						break;
					case 1:
						spawnFormationC = true;
						spawnSilo = true;
						parallaxScroll = true;
						break;
					case 2:
						spawnMines = true;
						spawnMissiles = true;
						outroScroll = true;
						break;
					case 3:
						spawnSpinningShips = true;
						spawnFormationA = true;
						spawnFormationB = true;
						starScroll = true;
						break;
					case 4:
						spawnFormationA = true;
						spawnFormationB = true;
						spawnFormationC = true;
						starScroll = true;
						break;
					case 5:
						spawnFormationA = true;
						spawnFormationC = true;
						starScroll = true;
						break;
					case 6:
						spawnFormationA = true;
						spawnFormationC = true;
						starScroll = true;
						break;
					case 7:
						spawnSpinningShips = true;
						spawnFormationB = true;
						starScroll = true;
						break;
					case 8:
						levelExiting = true;
						starScroll = true;
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (stageStep) {
					case 0:
						spawnMines = true;
						starScroll = true;
						break;
					case 1:
						spawnFormationC = true;
						spawnMissiles = true;
						starScroll = true;
						break;
					case 2:
						spawnMines = true;
						spawnMissiles = true;
						starScroll = true;
						break;
					case 3:
						spawnSpinningShips = true;
						spawnFormationA = true;
						spawnFormationB = true;
						starScroll = true;
						break;
					case 4:
						spawnFormationA = true;
						spawnFormationB = true;
						spawnFormationC = true;
						starScroll = true;
						break;
					case 5:
						spawnFormationA = true;
						spawnFormationC = true;
						starScroll = true;
						break;
					case 6:
						spawnFormationA = true;
						spawnCruiser = true;
						starScroll = true;
						break;
					case 7:
						spawnBoss = true;
						bossAlert = true;
						starScroll = true;
						break;
					default:
						starScroll = true;
						break;
					}
					break;
				default:
					break;
				}
			}

			// One direction acts per frame in the order left, right, down, up, so a horizontal key
			// hides a vertical one. Pressing against the current motion first zeroes that speed.
			// Speeds grow 10000 (about 0.15 px) per frame horizontally and 12000 vertically, and
			// left is ignored while exiting.
			if (energy > 0) {
				// steering
				if (GameCore.isLeftHeld && !levelExiting) {
					if (shipVelX > 0) {
						shipVelX = 0;
					}
					shipVelX -= 10000;
				} else if (GameCore.isRightHeld) {
					if (shipVelX < 0) {
						shipVelX = 0;
					}
					shipVelX += 10000;
				} else if (GameCore.isDownHeld) {
					if (shipVelY < 0) {
						shipVelY = 0;
					}
					shipVelY += 12000;
					GameCore.spaceshipSprites.setSequence(2);
				} else if (GameCore.isUpHeld) {
					if (shipVelY > 0) {
						shipVelY = 0;
					}
					shipVelY -= 12000;
					GameCore.spaceshipSprites.setSequence(1);
				}

				// friction when no key is held
				if (!GameCore.isLeftHeld && !GameCore.isRightHeld) {
					// Friction takes 10000 off each frame and snaps to 0 below 15000. From 35000
					// the speed goes to 25000, to 15000, then to 5000, which snaps to 0. A speed
					// of exactly 0 goes through the else branch and stays 0.
					if (shipVelX > 0) {
						shipVelX -= 10000;
						if (shipVelX < 15000) {
							shipVelX = 0;
						}
					} else {
						shipVelX += 10000;
						if (shipVelX > -15000) {
							shipVelX = 0;
						}
					}
				}
				if (!GameCore.isUpHeld && !GameCore.isDownHeld) {
					if (shipVelY > 0) {
						shipVelY -= 10000;
						if (shipVelY < 15000) {
							shipVelY = 0;
						}
					} else {
						shipVelY += 10000;
						if (shipVelY > -15000) {
							shipVelY = 0;
						}
					}
				}

				// weapons depend on the collected power level
				if (GameCore.isFireHeld && fireCooldown == 0) {
					// powerLevel is the collected power level, 0 to 5. Higher levels add a rearward
					// particle and then a spread pair.
					switch (powerLevel) {
					case 0:
						// Main shots start 12 px ahead of the ship and move 0x100000, which is 16
						// px per frame. Rear particles move 0x80000, which is 8 px per frame
						// backward.
						GameCore.effects.spawn(GameCore.laser1FlashId, (shipX >> 16) + 12, shipY >> 16, 0x100000, 0, 24);
						break;
					case 1:
						GameCore.effects.spawn(GameCore.laser1EffectId, (shipX >> 16) + 12, shipY >> 16, 0x100000, 0, 24);
						GameCore.effects.spawn(GameCore.goodParticleId, shipX >> 16, shipY >> 16, -0x80000, 0, 20);
						break;
					case 2:
						GameCore.effects.spawn(GameCore.laser1EffectId, (shipX >> 16) + 12, shipY >> 16, 0x100000, 0, 24);
						GameCore.effects.spawn(GameCore.goodParticleId, shipX >> 16, shipY >> 16, -0x80000, 0, 20);
						break;
					case 3:
						GameCore.effects.spawn(GameCore.laser2EffectId, (shipX >> 16) + 12, shipY >> 16, 0x100000, 0, 24);
						GameCore.effects.spawn(GameCore.goodParticleId, shipX >> 16, shipY >> 16, -0x80000, 0, 20);
						break;
					case 4:
						GameCore.effects.spawn(GameCore.laser2EffectId, (shipX >> 16) + 12, shipY >> 16, 0x100000, 0, 24);
						// From level 4 the rear particles split into a pair moving 2 px per frame
						// up and down.
						GameCore.effects.spawn(GameCore.goodParticleId, shipX >> 16, shipY >> 16, -0x80000, 0x20000, 20);
						GameCore.effects.spawn(GameCore.goodParticleId, shipX >> 16, shipY >> 16, -0x80000, -0x20000, 20);
						break;
					case 5:
						GameCore.effects.spawn(GameCore.laser3EffectId, (shipX >> 16) + 12, shipY >> 16, 0x100000, 0, 24);
						GameCore.effects.spawn(GameCore.goodParticleId, shipX >> 16, shipY >> 16, -0x80000, 0x20000, 20);
						GameCore.effects.spawn(GameCore.goodParticleId, shipX >> 16, shipY >> 16, -0x80000, -0x20000, 20);
						break;
					default:
						break;
					}
					// The drones in render fire when they see fireCooldown at 0, which happens on
					// the frame this countdown reaches 0, one frame before the main gun fires
					// again.
					fireCooldown = fireCooldownMax;
				}
				if (fireCooldown > 0) {
					fireCooldown--;
				}
				// The level sprite sequence is restored whenever neither vertical key is held. The
				// steering chain set sequence 1 or 2 only when up or down acted.
				if (!GameCore.isUpHeld && !GameCore.isDownHeld) {
					GameCore.spaceshipSprites.setSequence(0);
				}
			} else {
				// destroyed ship falls and burns
				shipVelY += 16384;
				switch (GameCore.randomInt(4)) {
				case 1:
					GameCore.effects.spawn(GameCore.smokeId, (shipX >> 16) + (10 - GameCore.randomInt(20)),
							(shipY >> 16) + (10 - GameCore.randomInt(20)), 0, 0, 24);
					break;
				case 2:
					GameCore.effects.spawn(GameCore.explosion32Id, (shipX >> 16) + (10 - GameCore.randomInt(20)),
							(shipY >> 16) + (10 - GameCore.randomInt(20)), 0, 0, 16);
					break;
				case 3:
					GameCore.effects.spawn(GameCore.explosion16Id, (shipX >> 16) + (10 - GameCore.randomInt(20)),
							(shipY >> 16) + (10 - GameCore.randomInt(20)), 0, 0, 12);
					break;
				default:
					break;
				}
				// With no energy the ship gets 16384 (a quarter pixel) more downward speed each
				// frame and smoke or explosions at random. A life is lost only when its y in
				// pixels passes twice the screen width.
				if (shipY >> 16 > GameCore.screenWidth << 1) {
					livesLeft--;
					if (livesLeft > 0) {
						// Respawn at x 40 px (2621440 >> 16) and mid height, with full energy and
						// 64 frames of invulnerability.
						shipX = 2621440;
						shipY = GameCore.screenHeight << 15;
						shipVelX = 0;
						shipVelY = 0;
						energy = energyMax;
						invulnTimer = 64;
					} else {
						// The last life ends the stage through the menu's confirm handler.
						levelComplete = true;
						GameCore.menuScreen.handleConfirm();
					}
				}
			}

			shipX += shipVelX;
			shipY += shipVelY;
			// The x clamp keeps the ship 16 px from both edges. While exiting it is dropped and
			// the ship speeds up 32768 (half a pixel) per frame to the right.
			if (!levelExiting) {
				if (shipX < 0x100000) {
					shipX = 0x100000;
					shipVelX = 0;
				}
				if (shipX > GameCore.screenWidth - 16 << 16) {
					shipX = GameCore.screenWidth - 16 << 16;
					shipVelX = 0;
				}
			} else {
				// fly off to the right to end the stage
				shipVelX += 32768;
				if (shipX >> 16 > GameCore.screenWidth + 100) {
					levelComplete = true;
					GameCore.menuScreen.handleResult();
				}
			}
			// The vertical clamp, 20 px from the top and 16 px from the bottom, applies only while
			// the ship has energy, so a destroyed ship can fall off the screen.
			if (energy > 0) {
				if (shipY > GameCore.screenHeight - 16 << 16) {
					shipY = GameCore.screenHeight - 16 << 16;
					shipVelY = 0;
				}
				if (shipY < 0x140000) {
					shipY = 0x140000;
					shipVelY = 0;
				}
			}

			// Spinning ship models and missiles appear when randomInt(100) exceeds 95. Ships enter
			// at x = screenHeight moving 8 px per frame left, and missiles rise from below the
			// bottom edge.
			if (spawnSpinningShips && GameCore.randomInt(100) > 95) {
				GameCore.effects.spawnParticle(GameCore.shipModelId, GameCore.screenHeight,
						GameCore.randomInt(GameCore.screenHeight), -0x80000, 0, 32, GameCore.randomInt(16), GameCore.randomInt(16),
						GameCore.randomInt(12), GameCore.randomInt(1023), GameCore.randomInt(1023), GameCore.randomInt(1023), 42);
			}
			if (spawnMissiles && GameCore.randomInt(100) > 95) {
				GameCore.effects.spawnFlagged(missileEffectId, GameCore.randomInt(GameCore.screenWidth),
						GameCore.screenHeight + 10, 0, -0x60000, 40, 42);
			}

			// Effects advance after all spawns of this frame. Formations, mines and the boss are
			// moved later by render.
			GameCore.effects.update();
			return;

		// ---- level select ----
		case 3:
			// Clearing each direction flag after use moves the cursor one tile per press. The
			// column is clamped to the current row's length and the row to the number of rows.
			if (GameCore.isLeftHeld) {
				cursorCol = cursorCol - 1;
				if (cursorCol < 0) {
					cursorCol = 0;
				}
				GameCore.isLeftHeld = false;
			} else if (GameCore.isRightHeld) {
				cursorCol = cursorCol + 1;
				if (cursorCol >= tileTypes[cursorRow].length) {
					cursorCol = tileTypes[cursorRow].length - 1;
				}
				GameCore.isRightHeld = false;
			}
			if (GameCore.isUpHeld) {
				cursorRow = cursorRow - 1;
				if (cursorRow < 0) {
					cursorRow = 0;
				}
				GameCore.isUpHeld = false;
			} else if (GameCore.isDownHeld) {
				cursorRow = cursorRow + 1;
				if (cursorRow >= tileTypes.length) {
					cursorRow = tileTypes.length - 1;
				}
				GameCore.isDownHeld = false;
			}

			// soft key sides depend on this setting
			if (GameCore.softKeysSwapped) {
				// With swapped soft keys the left soft key or fire starts the tile, and the right
				// soft key returns to the menu. Going back sets menu page 0, item 2 and canvas
				// state 2.
				if (!GameCore.isLeftSoftKeyHeld && !GameCore.isFireHeld) {
					if (GameCore.isRightSoftKeyHeld) {
						GameCore.isRightSoftKeyHeld = false;
						GameCore.menuScreen.menuState = 0;
						GameCore.menuScreen.menuItem = 2;
						TurricanCanvas.state = 2;
						return;
					}
					break;
				}
				GameCore.isLeftSoftKeyHeld = false;
				GameCore.isFireHeld = false;
				// A locked tile ignores the press, and the key flags have already been cleared.
				if (tileAvailable[cursorRow][cursorCol] != 0) {
					worldIndex = cursorRow;
					stageIndex = cursorCol;
					// Type 0 tiles prepare GameCore.gameScreen on buffer2 before startLevel.
					if (tileTypes[worldIndex][stageIndex] == 0) {
						GameCore.gameScreen.render(GameCore.buffer2.getGraphics());
					}
					GameCore.menuScreen.startLevel();
					return;
				}
				break;
			}

			// Unswapped layout: the left soft key goes back to the menu, and the right soft key or
			// fire starts the tile.
			if (GameCore.isLeftSoftKeyHeld) {
				GameCore.isLeftSoftKeyHeld = false;
				GameCore.menuScreen.menuState = 0;
				GameCore.menuScreen.menuItem = 2;
				TurricanCanvas.state = 2;
				return;
			}
			if (!GameCore.isRightSoftKeyHeld && !GameCore.isFireHeld) {
				break;
			}
			GameCore.isRightSoftKeyHeld = false;
			GameCore.isFireHeld = false;
			if (tileAvailable[cursorRow][cursorCol] != 0) {
				worldIndex = cursorRow;
				stageIndex = cursorCol;
				// state is still 3 here, so this render call runs the level select branch and
				// paints the grid screen into buffer2.
				if (tileTypes[worldIndex][stageIndex] == 0) {
					GameCore.gameScreen.render(GameCore.buffer2.getGraphics());
				}
				GameCore.menuScreen.startLevel();
				return;
			}
			break;

		// ---- credits ----
		case 4:
			// Each credits frame adds three particles: two at random points with speeds from
			// randomInt(8) - 4 px per frame, and one rising from below the screen.
			GameCore.effects.spawn(GameCore.evilParticleAltId, GameCore.randomInt(GameCore.screenWidth),
					GameCore.randomInt(GameCore.screenHeight), GameCore.randomInt(8) - 4 << 16, GameCore.randomInt(8) - 4 << 16, 16);
			GameCore.effects.spawn(GameCore.evilParticleAltId, GameCore.randomInt(GameCore.screenWidth),
					GameCore.randomInt(GameCore.screenHeight), GameCore.randomInt(8) - 4 << 16, GameCore.randomInt(8) - 4 << 16, 16);
			GameCore.effects.spawn(GameCore.evilParticleAltId, GameCore.randomInt(GameCore.screenWidth), GameCore.screenHeight + 32,
					GameCore.randomInt(4) - 2 << 16, -16 + GameCore.randomInt(8) << 16, 32);
			GameCore.effects.update();
			break;

		default:
			break;
		}
	}

	// one frame of drawing for the current state
	public final void render(Graphics g) {
		// Draws one frame for the current state. In states 1 and 2 this method also moves and
		// scores every enemy, mine, boss, silo and beam, so skipping render would stall those.
		switch (state) {

		// ---- platform level ----
		case 0:
			// The full screen clip is set first, because the map overlay and later steps rely on a
			// known clip.
			g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

			// map overlay, redrawn only when the zoom changes
			if (mapOpen && !redrawRequired) {
				// The overlay is drawn once per zoom change and left on screen. lastMapZoom = -1
				// forces a redraw.
				if (lastMapZoom == zoomLevel) {
					// When the zoom has not changed since the last drawn overlay, nothing is drawn
					// and the earlier overlay stays on screen.
					return;
				}

				// zoom slider
				g.setColor(50, 50, 50);
				g.fillRect(mapOriginX - 16, mapOriginY, 8, 30);
				g.setColor(150, 150, 150);
				g.drawRect(mapOriginX - 16, mapOriginY, 8, 30);
				g.setColor(200, 200, 200);
				g.fillRect(mapOriginX - 15, mapOriginY + 1 + (24 - zoomLevel), 7, 6);

				// GameCore.ships[0] is the same object as GameCore.playerShip after enterState(0).
				mapCenterX = GameCore.ships[0].x * 2048 >> 16;
				mapCenterY = GameCore.ships[0].y * 2048 >> 16;

				g.setClip(mapOriginX, mapOriginY, mapSize + 1, mapSize + 1);
				g.setColor(0, 0, 0);
				g.fillRect(mapOriginX, mapOriginY, mapSize, mapSize);

				int cellX = 0;
				int cellY = 0;
				// Walks cellSize + 2 cells around the player and counts screen cells in cellX and
				// cellY. Only columns 1 to 127 and rows 1 to 63 are drawn. The player's cell is
				// red with a yellow inner box, visited cells are green, and solid tiles are dark
				// green except on hard difficulty.
				for (int row = mapCenterY - (cellSize >> 1); row < mapCenterY + (cellSize >> 1) + 2; row++) {
					for (int col = mapCenterX - (cellSize >> 1); col < mapCenterX + (cellSize >> 1) + 2; col++) {
						if (col > 0 && row > 0 && col < 128 && row < 64) {
							if (col == mapCenterX && row == mapCenterY) {
								g.setColor(255, 0, 0);
								g.fillRect(mapOriginX + cellX * zoomLevel, mapOriginY + cellY * zoomLevel, zoomLevel,
										zoomLevel);
								g.setColor(255, 255, 0);
								g.drawRect(mapOriginX + cellX * zoomLevel + 2, mapOriginY + cellY * zoomLevel + 2,
										zoomLevel - 4, zoomLevel - 4);
							} else if (GameCore.tileVisited[col][row]) {
								g.setColor(0, 255, 0);
								g.fillRect(mapOriginX + cellX * zoomLevel, mapOriginY + cellY * zoomLevel, zoomLevel,
										zoomLevel);
							} else if (difficultyLevel != 2 && GameCore.tileSet.solid[GameCore.tileMap[col][row]]) {
								g.setColor(40, 90, 0);
								g.fillRect(mapOriginX + cellX * zoomLevel, mapOriginY + cellY * zoomLevel, zoomLevel,
										zoomLevel);
							}
						}
						cellX++;
					}
					cellX = 0;
					cellY++;
				}

				g.setColor(100, 100, 255);
				g.drawRect(mapOriginX, mapOriginY, mapSize, mapSize);

				// Remembered so later frames skip the overlay until zoom changes or lastMapZoom is
				// reset.
				lastMapZoom = zoomLevel;
				return;
			}
			if (redrawRequired) {
				redrawRequired = false;
			}

			// Draw order is tiles, ships, flyers, effects, then HUD, so the HUD covers everything.
			// The clip is reset before each draw so every one starts from the full screen.
			GameCore.tileSet.draw(g, GameCore.cameraX, GameCore.cameraY);

			for (int i = 0; i < GameCore.ships.length; i++) {
				g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				GameCore.ships[i].draw(g);
			}

			for (int i = 0; i < GameCore.flyers.length; i++) {
				g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				GameCore.flyers[i].draw(g);
			}

			g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			GameCore.effects.draw(g);
			g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

			// slide the side panel in and out
			if (jetpackSection) {
				// Moves the panel up 1 px per frame to 19 while in a jetpack section and down to 0
				// otherwise. The same image is drawn either way, only its height changes.
				jetpackPanelOffset++;
				if (jetpackPanelOffset > 19) {
					jetpackPanelOffset--;
				}
				g.drawImage(GameCore.hudJetpackImage, GameCore.screenWidth,
						GameCore.screenHeight - GameCore.hudImage.getHeight() - jetpackPanelOffset, Graphics.TOP | Graphics.RIGHT);
			} else {
				jetpackPanelOffset--;
				if (jetpackPanelOffset < 0) {
					jetpackPanelOffset++;
				}
				g.drawImage(GameCore.hudJetpackImage, GameCore.screenWidth,
						GameCore.screenHeight - GameCore.hudImage.getHeight() - jetpackPanelOffset, Graphics.TOP | Graphics.RIGHT);
			}
			g.setColor(fuelColor);
			// The fuel bar is right-aligned at fuelBarX + 50, growing leftward with Enemy.fuel,
			// and rides up with the panel.
			g.fillRect(fuelBarX + 50 - Enemy.fuel, fuelBarY + 15 - jetpackPanelOffset, Enemy.fuel, fuelBarHeight);

			g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			g.drawImage(GameCore.hudImage, 0, GameCore.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

			// score and remaining time
			GameCore.drawNumber(g, 44, GameCore.screenHeight - GameCore.hudImage.getHeight() + 15, 7, 12, score);
			// Score is drawn at x 44 and time left at x 3, on the same HUD row.
			GameCore.drawNumber(g, 3, GameCore.screenHeight - GameCore.hudImage.getHeight() + 15, 3, 8, timeLeft);

			g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

			// health bar with a trailing damage part
			g.setColor(healthColor);
			// The red bar is the current health in pixels. The darker part spans from there to
			// trailingHealth, which shrinks 1 px per frame. A health rise resets trailingHealth at
			// once.
			g.fillRect(healthBarX, healthBarY, GameCore.playerShip.health, healthBarHeight);
			if (trailingHealth > GameCore.playerShip.health) {
				trailingHealth--;
				if (trailingHealth < 0) {
					trailingHealth = 0;
				}
				g.setColor(damageColor);
				g.fillRect(healthBarX + GameCore.playerShip.health, healthBarY, trailingHealth - GameCore.playerShip.health,
						healthBarHeight);
			} else if (trailingHealth < GameCore.playerShip.health) {
				trailingHealth = GameCore.playerShip.health;
			}

			// black out used bombs
			if (Enemy.bombCount < 3) {
				g.setColor(0);
				g.fillRect(25, GameCore.screenHeight - 33, 5, 5);
			}
			if (Enemy.bombCount < 2) {
				g.setColor(0);
				g.fillRect(19, GameCore.screenHeight - 33, 5, 5);
			}
			if (Enemy.bombCount < 1) {
				g.setColor(0);
				g.fillRect(13, GameCore.screenHeight - 33, 5, 5);
			}

			// With stageDiamonds 1 the cover starts at x 85 and is 14 px wide, hiding the last two
			// segments.
			g.setColor(0);
			// Three 7 px diamond segments. The black cover shrinks by 7 px per diamond and is 0
			// wide at 3.
			g.fillRect(78 + stageDiamonds * 7, GameCore.screenHeight - 7, 21 - stageDiamonds * 7, 7);

			// blinking soft key hints at the start of the level
			if (hintTimer > 0) {
				// The hint text flips every 11 frames for 100 frames. The return on a visible
				// frame only skips the closing break.
				hintTimer--;
				blinkCounter++;
				if (blinkCounter > 10) {
					blinkCounter = 0;
					hintVisible = !hintVisible;
				}
				if (hintVisible) {
					GameCore.menuScreen.drawShadowedText(g, pauseKeyLabel, 2, GameCore.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT,
							0, 0xFFFFFF);
					GameCore.menuScreen.drawShadowedText(g, mapKeyLabel, GameCore.screenWidth - 2, GameCore.screenHeight - 2,
							Graphics.BOTTOM | Graphics.RIGHT, 0, 0xFFFFFF);
					return;
				}
			}
			break;

		// ---- shooter stages ----
		case 1:
		case 2:
			// background scrolls up into view at the start
			if (introScroll) {
				// The intro runs one pixel per frame until the offset passes twice the screen
				// height. buffer1 rises from the bottom with buffer2 following one screen below
				// it, and then the parallax scene takes over. The silo is held off screen
				// meanwhile.
				if (introOffset > GameCore.screenHeight << 1) {
					introScroll = false;
					parallaxScroll = true;
				} else {
					introOffset++;
					g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					g.drawImage(GameCore.buffer1, 0, GameCore.screenHeight - introOffset, Graphics.TOP | Graphics.LEFT);
					g.drawImage(GameCore.buffer2, scrollOffset, (GameCore.screenHeight << 1) - introOffset,
							Graphics.TOP | Graphics.LEFT);
					// ringOffset2 moves three times as fast as ringOffset, matching ringSkew 3.
					// The wraps of 32 and 96 shift every line by exactly two grid positions at
					// both ends (2 * 16 at the top, 2 * 48 at the bottom), so the grid looks
					// continuous.
					ringOffset2 -= 3;
					ringOffset--;
					scrollOffset--;
					if (scrollOffset <= -64) {
						scrollOffset = 0;
					}
					siloX = GameCore.screenWidth + 40;
					spawnSilo = false;
					siloVisible = false;
					if (ringOffset <= -32) {
						ringOffset += 32;
					}
					if (ringOffset2 <= -96) {
						ringOffset2 += 96;
					}
					drawGridShifted(g, gridColor, (GameCore.screenHeight << 1) - introOffset);
					GameCore.starTypeSprites.setFrame(5);
					loopIndex = 0;
					// During the intro all sixteen stars move left and up at their own speed and
					// are drawn lifted by introOffset. A star past x -8 is respawned right of the
					// screen.
					while (loopIndex < 16) {
						starfield[loopIndex][1] -= starfield[loopIndex][0];
						starfield[loopIndex][2] -= starfield[loopIndex][0];
						GameCore.starTypeSprites.draw(g, starfield[loopIndex][1], starfield[loopIndex][2] - introOffset);
						if (starfield[loopIndex][1] < -8) {
							starfield[loopIndex][0] = GameCore.randomInt(4) + 1;
							starfield[loopIndex][1] = GameCore.screenWidth + GameCore.randomInt(50) + 20;
							starfield[loopIndex][2] = GameCore.randomInt(GameCore.screenHeight) - introOffset;
						}
						loopIndex++;
					}
				}
			}

			// background scrolls down out of view
			if (outroScroll) {
				// The outro is the intro in reverse. buffer2 slides down and buffer1 follows above
				// it, and afterwards the scene switches to stars.
				if (outroOffset > GameCore.screenHeight << 1) {
					outroScroll = false;
					starScroll = true;
				} else {
					outroOffset++;
					g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					g.drawImage(GameCore.buffer2, scrollOffset, outroOffset, Graphics.TOP | Graphics.LEFT);
					g.drawImage(GameCore.buffer1, 0, outroOffset - GameCore.screenHeight, Graphics.TOP | Graphics.LEFT);
					ringOffset2 -= 3;
					ringOffset--;
					scrollOffset--;
					if (scrollOffset <= -64) {
						scrollOffset = 0;
					}
					siloX = GameCore.screenWidth + 40;
					spawnSilo = false;
					siloVisible = false;
					if (ringOffset <= -32) {
						ringOffset += 32;
					}
					if (ringOffset2 <= -96) {
						ringOffset2 += 96;
					}
					drawGridShifted(g, gridColor, outroOffset);
				}
			}

			// parallax background with perspective grid
			if (parallaxScroll) {
				// buffer2 is drawn at scrollOffset, then the grid is drawn over its lower part.
				g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				g.drawImage(GameCore.buffer2, scrollOffset, 0, Graphics.TOP | Graphics.LEFT);
				ringOffset2 -= 3;
				ringOffset--;
				scrollOffset--;
				if (scrollOffset <= -64) {
					scrollOffset = 0;
				}
				if (ringOffset <= -32) {
					ringOffset += 32;
				}
				if (ringOffset2 <= -96) {
					ringOffset2 += 96;
				}
				drawGrid(g, gridColor);
			}

			// black space with stars
			if (starScroll) {
				g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				scrollOffset--;
				if (scrollOffset <= -64) {
					scrollOffset = 0;
				}
				GameCore.starTypeSprites.setFrame(5);
				loopIndex = 0;
				// Black space uses only the first eight stars, moving left at their own speed and
				// respawning past the right edge.
				while (loopIndex < 8) {
					starfield[loopIndex][1] -= starfield[loopIndex][0];
					GameCore.starTypeSprites.draw(g, starfield[loopIndex][1], starfield[loopIndex][2]);
					if (starfield[loopIndex][1] < -8) {
						starfield[loopIndex][0] = GameCore.randomInt(4) + 2;
						starfield[loopIndex][1] = GameCore.screenWidth + GameCore.randomInt(50) + 20;
						starfield[loopIndex][2] = GameCore.randomInt(GameCore.screenHeight);
					}
					loopIndex++;
				}
			}

			// cruiser passing in the background
			if (spawnCruiser || cruiserActive) {
				// cruiserX is drawn halved, so the cruiser crosses the screen at half a pixel per
				// frame. It starts at 2 * width + 128, which is drawn at width + 64, just off
				// screen.
				if (cruiserX >= -128) {
					// cruiserX moves while it is at or above -128, and the cruiser stays active
					// even after spawnCruiser is cleared.
					cruiserX--;
					if (spawnCruiser) {
						cruiserActive = true;
					}
				}
				// The cruiser and its shots fly at y 80, or at y 55 in world 1.
				if (worldIndex != 1) {
					g.drawImage(GameCore.alienCruiserImage, cruiserX >> 1, 80, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(GameCore.alienCruiserImage, cruiserX >> 1, 55, Graphics.TOP | Graphics.LEFT);
				}
				// Once cruiserX is under half the screen width, the cruiser fires a shell every 17
				// frames (timer 16 down to 0, then reload).
				if (cruiserX < GameCore.screenWidth >> 1) {
					// Shots start 24 px into the cruiser and move 1 px per frame right and 12 px
					// per frame up.
					if (shotTimer <= 0) {
						if (worldIndex != 1) {
							GameCore.effects.spawn(GameCore.evilParticleAltId, (cruiserX >> 1) + 24, 80, 0x10000, -0xC0000, 32);
						} else {
							GameCore.effects.spawn(GameCore.evilParticleAltId, (cruiserX >> 1) + 24, 55, 0x10000, -0xC0000, 32);
						}
						shotTimer = 16;
					} else {
						shotTimer--;
					}
				}
				// When the cruiser is near the left edge, 16 beams start falling one after
				// another. beamsActive keeps this from restarting until they are all gone.
				if (cruiserX < 32 && !beamsActive) {
					beamsActive = true;
					beamsLeft = 16;
				}
				// The cruiser returns to its start off the right edge. It stays active only if the
				// current step still calls for a cruiser.
				if (cruiserX < -128) {
					cruiserX = (GameCore.screenWidth << 1) + 128;
					if (!spawnCruiser) {
						cruiserActive = false;
					} else {
						cruiserActive = true;
					}
				}
			}

			// invulnerability after respawn, ship blinks
			if (invulnTimer > 0) {
				invulnTimer--;
				// Energy is held at full for the whole blink, so no damage counts during it.
				energy = energyMax;
			}
			// The ship is drawn only on even timer values, so it blinks while invulnerable and is
			// always drawn once the timer is 0.
			if ((invulnTimer & 1) == 0) {
				GameCore.spaceshipSprites.nextFrame();
				GameCore.spaceshipSprites.draw(g, shipX >> 16, shipY >> 16);
			}

			// first orbiting drone
			if (powerLevel > 1) {
				// The drone offset comes from the sine and cosine tables at rotateAngle, shifted
				// left by 5 and added to the 16.16 ship position. Angles wrap at 1024.
				swayX = Renderer3D.sinTable[rotateAngle] - Renderer3D.cosTable[rotateAngle] << 5;
				swayY = Renderer3D.cosTable[rotateAngle] + Renderer3D.sinTable[rotateAngle] << 5;
				rotateAngle += rotateStep;
				// 1024 steps per turn
				if (rotateAngle > 1023) {
					rotateAngle -= 1024;
				}
				g.drawImage(GameCore.shipDroneImage, shipX + swayX >> 16, shipY + swayY >> 16,
						Graphics.HCENTER | Graphics.VCENTER);
				// Each drone fires a pair of particles at 10 px per frame forward, angled 2 px up
				// and down, on the frame the main gun's cooldown reaches 0.
				if (GameCore.isFireHeld && fireCooldown == 0) {
					GameCore.effects.spawn(GameCore.goodParticleId, shipX + swayX >> 16, shipY + swayY >> 16, 0xA0000,
							0x20000, 24);
					GameCore.effects.spawn(GameCore.goodParticleId, shipX + swayX >> 16, shipY + swayY >> 16, 0xA0000,
							-0x20000, 24);
				}
			}

			// second drone on the opposite side
			if (powerLevel > 4) {
				// Half a turn ahead of the first drone. An angle of 700 gives 1212, wrapped to
				// 188.
				rotateAngle2 = rotateAngle + 512;
				if (rotateAngle2 > 1023) {
					rotateAngle2 -= 1024;
				}
				swayX = Renderer3D.sinTable[rotateAngle2] - Renderer3D.cosTable[rotateAngle2] << 5;
				swayY = Renderer3D.cosTable[rotateAngle2] + Renderer3D.sinTable[rotateAngle2] << 5;
				g.drawImage(GameCore.shipDroneImage, shipX + swayX >> 16, shipY + swayY >> 16,
						Graphics.HCENTER | Graphics.VCENTER);
				if (GameCore.isFireHeld && fireCooldown == 0) {
					GameCore.effects.spawn(GameCore.goodParticleId, shipX + swayX >> 16, shipY + swayY >> 16, 0xA0000,
							0x20000, 24);
					GameCore.effects.spawn(GameCore.goodParticleId, shipX + swayX >> 16, shipY + swayY >> 16, 0xA0000,
							-0x20000, 24);
				}
			}

			// formation A, entries: y offset, x, x speed, y speed, alive
			if (!groupAActive) {
				if (spawnFormationA) {
					// The base y is random. Ships start 32 px apart past the right edge, offset
					// further by the base. With width 176 and base 50, ship 3 starts at 176 + 50 +
					// 96 = 322 px and 48 px below the base.
					groupABaseY = GameCore.randomInt(GameCore.screenHeight - 30);
					enemyIndex = 0;
					while (enemyIndex < 6) {
						enemyGroupA[enemyIndex][0] = enemyIndex << 20;
						enemyGroupA[enemyIndex][1] = GameCore.screenWidth + groupABaseY + (enemyIndex << 5) << 16;
						enemyGroupA[enemyIndex][2] = 0x20000;
						enemyGroupA[enemyIndex][3] = 0x20000;
						enemyGroupA[enemyIndex][4] = 255;
						groupAActive = true;
						enemyIndex++;
					}
				}
			} else {
				// The group is marked inactive first and set active again by any living ship. It
				// stays active until all six are shot, rammed or past x = -32 px, and only then
				// can spawnFormationA start a new wave.
				groupAActive = false;
				enemyIndex = 0;
				while (enemyIndex < 6) {
					// Each frame x drops 2 px. The y speed is pulled 0x4000 (a quarter pixel)
					// toward the base line, so the y offset swings back and forth around
					// groupABaseY.
					enemyGroupA[enemyIndex][1] -= enemyGroupA[enemyIndex][2];
					enemyGroupA[enemyIndex][0] += enemyGroupA[enemyIndex][3];
					if (enemyGroupA[enemyIndex][0] < 0) {
						enemyGroupA[enemyIndex][3] += 0x4000;
					} else {
						enemyGroupA[enemyIndex][3] -= 0x4000;
					}
					// A ship more than 32 px past the left edge counts as dead and no longer keeps
					// the group active.
					if (enemyGroupA[enemyIndex][1] < -0x200000) {
						enemyGroupA[enemyIndex][4] = 0;
					}
					if (!groupAActive && enemyGroupA[enemyIndex][4] > 0) {
						groupAActive = true;
					}
					// Ramming costs the player 1 energy and kills the ship with no score. A
					// non-zero hitTest over a 24 by 16 px box with 42 as the last argument kills
					// it for 127 points.
					if (enemyGroupA[enemyIndex][4] > 0) {
						// collision with the player
						if (shipX >> 16 > (enemyGroupA[enemyIndex][1] >> 16) - 16
								&& shipX >> 16 < (enemyGroupA[enemyIndex][1] >> 16) + 16
								&& shipY >> 16 < (enemyGroupA[enemyIndex][0] >> 16) + groupABaseY + 16
								&& shipY >> 16 > (enemyGroupA[enemyIndex][0] >> 16) + groupABaseY - 16) {
							GameCore.effects.spawn(GameCore.explosion16Id, enemyGroupA[enemyIndex][1] >> 16,
									(enemyGroupA[enemyIndex][0] >> 16) + groupABaseY, 0, 0, 12);
							energy--;
							enemyGroupA[enemyIndex][4] = 0;
						}
						// hit by player shots
						if (GameCore.effects.hitTest(enemyGroupA[enemyIndex][1],
								enemyGroupA[enemyIndex][0] + (groupABaseY << 16), 0x180000, 0x100000, 42) != 0) {
							GameCore.effects.spawn(GameCore.explosion32Id, enemyGroupA[enemyIndex][1] >> 16,
									(enemyGroupA[enemyIndex][0] >> 16) + groupABaseY, 0, 0, 16);
							enemyGroupA[enemyIndex][4] = 0;
							score += 127;
						}
						// The shared sprite advances one frame per drawn ship, so the animation
						// runs faster when more ships are alive.
						GameCore.squadronLargeSprites.nextFrame();
						GameCore.squadronLargeSprites.draw(g, enemyGroupA[enemyIndex][1] >> 16,
								(enemyGroupA[enemyIndex][0] >> 16) + groupABaseY);
					}
					enemyIndex++;
				}
			}

			// formation B
			if (!groupBActive) {
				if (spawnFormationB) {
					groupBBaseY = GameCore.randomInt(GameCore.screenHeight - 30);
					enemyIndex = 0;
					while (enemyIndex < 6) {
						enemyGroupB[enemyIndex][0] = enemyIndex << 20;
						enemyGroupB[enemyIndex][1] = GameCore.screenWidth + groupBBaseY + (enemyIndex << 5) << 16;
						enemyGroupB[enemyIndex][2] = 0x20000;
						enemyGroupB[enemyIndex][3] = 0x20000;
						enemyGroupB[enemyIndex][4] = 255;
						groupBActive = true;
						enemyIndex++;
					}
				}
			} else {
				// Same motion, collisions and 127 point score as formation A, drawn with the
				// medium sprite.
				groupBActive = false;
				enemyIndex = 0;
				while (enemyIndex < 6) {
					enemyGroupB[enemyIndex][1] -= enemyGroupB[enemyIndex][2];
					enemyGroupB[enemyIndex][0] += enemyGroupB[enemyIndex][3];
					if (enemyGroupB[enemyIndex][0] < 0) {
						enemyGroupB[enemyIndex][3] += 0x4000;
					} else {
						enemyGroupB[enemyIndex][3] -= 0x4000;
					}
					if (enemyGroupB[enemyIndex][1] < -0x200000) {
						enemyGroupB[enemyIndex][4] = 0;
					}
					if (!groupBActive && enemyGroupB[enemyIndex][4] > 0) {
						groupBActive = true;
					}
					if (enemyGroupB[enemyIndex][4] > 0) {
						if (shipX >> 16 > (enemyGroupB[enemyIndex][1] >> 16) - 16
								&& shipX >> 16 < (enemyGroupB[enemyIndex][1] >> 16) + 16
								&& shipY >> 16 < (enemyGroupB[enemyIndex][0] >> 16) + groupBBaseY + 16
								&& shipY >> 16 > (enemyGroupB[enemyIndex][0] >> 16) + groupBBaseY - 16) {
							GameCore.effects.spawn(GameCore.explosion16Id, enemyGroupB[enemyIndex][1] >> 16,
									(enemyGroupB[enemyIndex][0] >> 16) + groupBBaseY, 0, 0, 12);
							energy--;
							enemyGroupB[enemyIndex][4] = 0;
						}
						if (GameCore.effects.hitTest(enemyGroupB[enemyIndex][1],
								enemyGroupB[enemyIndex][0] + (groupBBaseY << 16), 0x180000, 0x100000, 42) != 0) {
							GameCore.effects.spawn(GameCore.explosion32Id, enemyGroupB[enemyIndex][1] >> 16,
									(enemyGroupB[enemyIndex][0] >> 16) + groupBBaseY, 0, 0, 16);
							enemyGroupB[enemyIndex][4] = 0;
							score += 127;
						}
						GameCore.squadronMedSprites.nextFrame();
						GameCore.squadronMedSprites.draw(g, enemyGroupB[enemyIndex][1] >> 16,
								(enemyGroupB[enemyIndex][0] >> 16) + groupBBaseY);
					}
					enemyIndex++;
				}
			}

			// formation C, enters from the left
			if (!groupCActive) {
				if (spawnFormationC) {
					groupCBaseY = GameCore.randomInt(GameCore.screenHeight - 30);
					enemyIndex = 0;
					while (enemyIndex < 6) {
						enemyGroupC[enemyIndex][0] = enemyIndex << 20;
						// Starts left of the screen, at -(base / 2) - 32 * index px. The negative
						// speed is subtracted, so the ships move 2 px per frame right. They die
						// past width + 32 px and score 217 when shot.
						enemyGroupC[enemyIndex][1] = -(groupCBaseY >> 1) - (enemyIndex << 5) << 16;
						enemyGroupC[enemyIndex][2] = -0x20000;
						enemyGroupC[enemyIndex][3] = 0x20000;
						enemyGroupC[enemyIndex][4] = 255;
						groupCActive = true;
						enemyIndex++;
					}
				}
			} else {
				groupCActive = false;
				enemyIndex = 0;
				while (enemyIndex < 6) {
					enemyGroupC[enemyIndex][1] -= enemyGroupC[enemyIndex][2];
					enemyGroupC[enemyIndex][0] += enemyGroupC[enemyIndex][3];
					if (enemyGroupC[enemyIndex][0] < 0) {
						enemyGroupC[enemyIndex][3] += 0x4000;
					} else {
						enemyGroupC[enemyIndex][3] -= 0x4000;
					}
					if (enemyGroupC[enemyIndex][1] > GameCore.screenWidth + 32 << 16) {
						enemyGroupC[enemyIndex][4] = 0;
					}
					if (!groupCActive && enemyGroupC[enemyIndex][4] > 0) {
						groupCActive = true;
					}
					if (enemyGroupC[enemyIndex][4] > 0) {
						if (shipX >> 16 > (enemyGroupC[enemyIndex][1] >> 16) - 16
								&& shipX >> 16 < (enemyGroupC[enemyIndex][1] >> 16) + 16
								&& shipY >> 16 < (enemyGroupC[enemyIndex][0] >> 16) + groupCBaseY + 16
								&& shipY >> 16 > (enemyGroupC[enemyIndex][0] >> 16) + groupCBaseY - 16) {
							GameCore.effects.spawn(GameCore.explosion16Id, enemyGroupC[enemyIndex][1] >> 16,
									(enemyGroupC[enemyIndex][0] >> 16) + groupCBaseY, 0, 0, 12);
							energy--;
							enemyGroupC[enemyIndex][4] = 0;
						}
						if (GameCore.effects.hitTest(enemyGroupC[enemyIndex][1],
								enemyGroupC[enemyIndex][0] + (groupCBaseY << 16), 0x180000, 0x100000, 42) != 0) {
							GameCore.effects.spawn(GameCore.explosion32Id, enemyGroupC[enemyIndex][1] >> 16,
									(enemyGroupC[enemyIndex][0] >> 16) + groupCBaseY, 0, 0, 16);
							enemyGroupC[enemyIndex][4] = 0;
							score += 217;
						}
						GameCore.squadronSmallSprites.nextFrame();
						GameCore.squadronSmallSprites.draw(g, enemyGroupC[enemyIndex][1] >> 16,
								(enemyGroupC[enemyIndex][0] >> 16) + groupCBaseY);
					}
					enemyIndex++;
				}
			}

			// mines, one per row
			hitCount = 0;
			enemyIndex = 0;
			while (enemyIndex < 8) {
				if (!mineDestroyed[enemyIndex]) {
					// A mine is shot through a 16 by 16 px hitTest box with 42 as the last
					// argument, and scores 53 whether or not it respawns.
					if (GameCore.effects.hitTest(mineX[enemyIndex] << 16, mineY[enemyIndex] << 16, 0x100000,
							0x100000, 42) != 0) {
						GameCore.effects.spawn(GameCore.explosion32Id, mineX[enemyIndex], mineY[enemyIndex], 0, 0,
								16);
						// While spawnMines holds, a shot mine is replaced at once by a new one off the
						// right edge. Otherwise it stays destroyed.
						if (!spawnMines) {
							mineDestroyed[enemyIndex] = true;
							score += 53;
						} else {
							mineX[enemyIndex] = GameCore.screenWidth + GameCore.randomInt(128);
							mineDestroyed[enemyIndex] = false;
							mineType[enemyIndex] = GameCore.randomInt(3);
							score += 53;
						}
					}
				} else if (spawnMines) {
					// While the step calls for mines, every destroyed mine comes back at once, 0
					// to 127 px past the right edge with a new type.
					mineX[enemyIndex] = GameCore.screenWidth + GameCore.randomInt(128);
					mineDestroyed[enemyIndex] = false;
					mineType[enemyIndex] = GameCore.randomInt(3);
				}

				// collision with the player
				if (Math.abs((shipY >> 16) - mineY[enemyIndex]) < 16 && !mineDestroyed[enemyIndex]
						&& Math.abs((shipX >> 16) - mineX[enemyIndex]) < 16) {
					// A mine within 16 px on both axes costs 5 energy and leaves smoke. The three
					// type cases spawn the same smoke.
					mineDestroyed[enemyIndex] = true;
					energy -= 5;
					if (!levelComplete) {
						kills++;
					}
					switch (mineType[enemyIndex]) {
					case 0:
						GameCore.effects.spawn(GameCore.smokeId, mineX[enemyIndex], mineY[enemyIndex] + 8, 0, 0,
								24);
						break;
					case 1:
						GameCore.effects.spawn(GameCore.smokeId, mineX[enemyIndex], mineY[enemyIndex] + 8, 0, 0,
								24);
						break;
					case 2:
						GameCore.effects.spawn(GameCore.smokeId, mineX[enemyIndex], mineY[enemyIndex] + 8, 0, 0,
								24);
						break;
					default:
						break;
					}
					if (spawnMines) {
						mineX[enemyIndex] = GameCore.screenWidth + GameCore.randomInt(128);
						mineDestroyed[enemyIndex] = false;
						mineType[enemyIndex] = GameCore.randomInt(3);
					} else {
						hitCount++;
					}
				}

				// left the screen
				if (mineX[enemyIndex] < -32) {
					// A mine past x -32 respawns if mines are still wanted. Otherwise it is marked
					// destroyed.
					if (spawnMines) {
						mineX[enemyIndex] = GameCore.screenWidth + GameCore.randomInt(128);
						mineDestroyed[enemyIndex] = false;
						mineType[enemyIndex] = GameCore.randomInt(3);
					} else {
						mineDestroyed[enemyIndex] = true;
						hitCount++;
					}
				}

				// Types 0 and 1 move 2 px per frame and type 2 moves 3 px. The move comes after
				// the collision tests, so this frame's hits use the previous position.
				if (!mineDestroyed[enemyIndex]) {
					switch (mineType[enemyIndex]) {
					case 0:
					case 1:
						mineX[enemyIndex] -= 2;
						GameCore.mineSprites.nextFrame();
						GameCore.mineSprites.draw(g, mineX[enemyIndex], mineY[enemyIndex]);
						break;
					case 2:
						mineX[enemyIndex] -= 3;
						GameCore.mineSprites.nextFrame();
						GameCore.mineSprites.draw(g, mineX[enemyIndex], mineY[enemyIndex]);
						break;
					default:
						break;
					}
				}
				enemyIndex++;
			}

			// boss fight
			if (spawnBoss || bossDefeated) {
				// bossDefeated is true from the first frame spawnBoss is seen until the wreck has
				// sunk. While it is true, this setup block is skipped and the boss keeps its
				// state.
				if (!bossDefeated) {
					// The boss starts 100 px past the right edge, a little above mid height,
					// drifting left, with 60 health. Its target is 60 px from the right edge at
					// mid height.
					bossSway = 0;
					bossX = GameCore.screenWidth + 100 << 16;
					bossY = GameCore.screenHeight - 16 << 15;
					bossVelX = -32768;
					bossVelY = 0;
					bossTargetX = GameCore.screenWidth - 60 << 16;
					bossTargetY = GameCore.screenHeight << 15;
					phaseTimer = 0;
					bossHealth = 60;
					bossPrevHealth = bossHealth;
					if (spawnBoss) {
						bossDefeated = true;
					}
				}
				// Each axis speed changes by 1 px per frame toward the target and is capped at 4
				// px horizontally and 6 px vertically, so the boss overshoots and swings around
				// its target.
				bossX += bossVelX;
				bossY += bossVelY;
				if (bossX < bossTargetX) {
					bossVelX += 0x10000;
				}
				if (bossX > bossTargetX) {
					bossVelX -= 0x10000;
				}
				if (bossY < bossTargetY) {
					bossVelY += 0x10000;
				}
				if (bossY > bossTargetY) {
					bossVelY -= 0x10000;
				}
				if (bossVelY > 0x60000) {
					bossVelY = 0x60000;
				}
				if (bossVelY < -0x60000) {
					bossVelY = -0x60000;
				}
				if (bossVelX > 0x40000) {
					bossVelX = 0x40000;
				}
				if (bossVelX < -0x40000) {
					bossVelX = -0x40000;
				}

				// collision with the player
				bossDistX = Math.abs(bossX - shipX) >> 16;
				bossDistY = Math.abs(bossY - shipY) >> 16;
				// The check is a circle: 3872 lies between 62² = 3844 and 63² = 3969, so any pixel
				// distance of 62 or less costs 1 energy per frame.
				if (bossDistX * bossDistX + bossDistY * bossDistY < 3872) {
					energy--;
					switch (GameCore.randomInt(4)) {
					case 1:
						GameCore.effects.spawn(GameCore.smokeId, (shipX >> 16) + (10 - GameCore.randomInt(20)),
								(shipY >> 16) + (10 - GameCore.randomInt(20)), 0, 0, 24);
						break;
					case 2:
						GameCore.effects.spawn(GameCore.explosion32Id, (shipX >> 16) + (10 - GameCore.randomInt(20)),
								(shipY >> 16) + (10 - GameCore.randomInt(20)), 0, 0, 16);
						break;
					case 3:
						GameCore.effects.spawn(GameCore.explosion16Id, (shipX >> 16) + (10 - GameCore.randomInt(20)),
								(shipY >> 16) + (10 - GameCore.randomInt(20)), 0, 0, 12);
						break;
					default:
						break;
					}
				}

				if (bossHealth > 0) {
					// wait, open, fire, close, chase the player, wait, return
					switch (bossPhase) {
					// Phases 0 and 5 wait 65 frames. Phases 1 and 3 take 21 frames to open and
					// close the shell. Phase 2 lasts 65 frames with the shell open.
					case 0:
						phaseTimer++;
						if (phaseTimer > 64) {
							phaseTimer = 0;
							bossPhase = 1;
						}
						break;
					case 1:
						phaseTimer++;
						bossSway++;
						if (phaseTimer > 20) {
							phaseTimer = 0;
							bossPhase = 2;
						}
						break;
					case 2:
						phaseTimer++;
						// Only in phase 2 can shots lower bossHealth, through a 36 by 20 px box
						// around the boss. The boss fires one evil particle to the left each frame
						// of this phase.
						bossPrevHealth = bossHealth;
						bossHealth -= GameCore.effects.hitTest(bossX - 1179648, bossY - 655360, 2359296, 1310720, 42);
						GameCore.effects.spawnFlagged(GameCore.evilParticleId, bossX >> 16, bossY >> 16,
								-GameCore.randomInt(10) << 16, 6 - GameCore.randomInt(12) << 16, 32, 42);
						if (phaseTimer > 64) {
							phaseTimer = 0;
							bossPhase = 3;
						}
						break;
					case 3:
						phaseTimer++;
						bossSway--;
						if (phaseTimer > 20) {
							phaseTimer = 0;
							bossPhase = 4;
						}
						break;
					case 4:
						// The boss aims at where the ship is at this moment. Phase 5 lets it drift
						// there, and phase 6 sends it back to its home spot.
						bossTargetX = shipX;
						bossTargetY = shipY;
						bossPhase = 5;
						break;
					case 5:
						phaseTimer++;
						if (phaseTimer > 64) {
							phaseTimer = 0;
							bossPhase = 6;
						}
						break;
					case 6:
						bossTargetX = GameCore.screenWidth - 60 << 16;
						bossTargetY = GameCore.screenHeight << 15;
						bossPhase = 0;
						break;
					default:
						break;
					}
				} else {
					// destroyed boss sinks off screen
					bossTargetX = GameCore.screenWidth << 15;
					// The wreck steers to mid width and 100 px below the screen. When it passes
					// that line it scores 1093, ends the fight and starts the stage exit.
					bossTargetY = GameCore.screenHeight + 100 << 16;
					GameCore.effects.spawn(GameCore.smokeId, (bossX >> 16) + (44 - GameCore.randomInt(96)),
							(bossY >> 16) + (44 - GameCore.randomInt(96)), 0, 0, 24);
					GameCore.effects.spawn(GameCore.explosion32Id, (bossX >> 16) + (44 - GameCore.randomInt(96)),
							(bossY >> 16) + (44 - GameCore.randomInt(96)), 0, 0, 16);
					GameCore.effects.spawn(GameCore.explosion16Id, (bossX >> 16) + (44 - GameCore.randomInt(96)),
							(bossY >> 16) + (44 - GameCore.randomInt(96)), 0, 0, 12);
					if (bossY > bossTargetY) {
						score += 1093;
						bossDefeated = false;
						spawnBoss = false;
						bossAlert = false;
						levelExiting = true;
					}
				}
				// Shell halves are drawn 22 + bossSway px above and below the centre, so they open
				// by up to 10 px.
				if (bossSway > 10) {
					bossSway = 10;
				}
				if (bossSway < 0) {
					bossSway = 0;
				}
				// flash red when hit
				if (bossPrevHealth != bossHealth) {
					// On a frame where health fell, a 36 by 21 px red box replaces the inner
					// sprite.
					g.setColor(255, 0, 0);
					g.fillRect((bossX >> 16) - 18, (bossY >> 16) - 10, 36, 21);
				} else {
					GameCore.shooterBossGutsSprites.nextFrame();
					GameCore.shooterBossGutsSprites.draw(g, bossX >> 16, bossY >> 16);
				}
				GameCore.shooterBossShellSprites.setFrame(1);
				GameCore.shooterBossShellSprites.draw(g, bossX >> 16, (bossY >> 16) + bossSway + 22);
				GameCore.shooterBossShellSprites.setFrame(0);
				GameCore.shooterBossShellSprites.draw(g, bossX >> 16, (bossY >> 16) - bossSway - 22);
			}

			// enemy shots hitting the player
			energy -= GameCore.effects.hitTest(shipX - 0x100000, shipY - 0x80000, 0x200000, 0x100000, 93);

			// Effects are drawn after the formations, mines and boss, so shots and explosions
			// appear over them.
			GameCore.effects.draw(g);

			// missile silo
			if (spawnSilo || siloVisible) {
				// The silo keeps moving after its step ends and disappears at its next wrap.
				if (spawnSilo) {
					siloVisible = true;
				}
				// Moves 3 px left per frame. Past -32 it is moved right by screenHeight and
				// rearmed.
				siloX -= 3;
				// siloFired is cleared only when the silo wraps, so the launch below happens once
				// per pass.
				if (siloX <= -32) {
					siloX += GameCore.screenHeight;
					siloFired = false;
					if (!spawnSilo) {
						siloVisible = false;
					}
				}
				g.setColor(64, 64, 64);
				g.fillRect(siloX - 6, GameCore.screenHeight - 28, 12, 30);
				g.setColor(192, 192, 192);
				g.fillRect(siloX, GameCore.screenHeight - 28, 4, 30);
				g.setColor(255, 255, 255);
				g.fillRect(siloX + 2, GameCore.screenHeight - 28, 1, 30);
				g.drawImage(GameCore.missileSiloImage, siloX, GameCore.screenHeight - 28,
						Graphics.HCENTER | Graphics.VCENTER);
				// While the silo is in the rightmost 48 px its frame follows the distance from the
				// edge. With a width of 176 and siloX 140 that is 36 >> 4 = frame 2. Further left
				// it holds frame 3.
				if (siloX > GameCore.screenWidth - 48) {
					// Frame (screenWidth - siloX) >> 4 is 0 to 2 across the last 48 px.
					GameCore.missileSiloSprites.setFrame(GameCore.screenWidth - siloX >> 4);
				} else {
					GameCore.missileSiloSprites.setFrame(3);
					// launch once per pass
					if (!siloFired) {
						// The missile starts at the silo top moving 3 px per frame left and 6 px
						// per frame up. siloFired blocks another launch until the wrap.
						GameCore.effects.spawnFlagged(missileEffectId, siloX, GameCore.screenHeight - 28, -0x30000,
								-0x60000, 32, 42);
						EffectManager.trigger(siloX, GameCore.screenHeight - 38);
						siloFired = true;
					}
				}
				GameCore.missileSiloSprites.draw(g, siloX, GameCore.screenHeight - 36);
			}

			// power-up pickup
			if (powerupVisible) {
				// The pickup shows frame 4 at full power and frame 3 otherwise. It drifts 1 px per
				// frame left and is taken inside an 8 px box around it.
				if (powerLevel == 5) {
					GameCore.powerupSprites.setFrame(4);
				} else {
					GameCore.powerupSprites.setFrame(3);
				}
				GameCore.powerupSprites.draw(g, powerupX, powerupY);
				powerupX--;
				if (shipX >> 16 > powerupX - 8 && shipX >> 16 < powerupX + 8 && shipY >> 16 > powerupY - 8
						&& shipY >> 16 < powerupY + 8) {
					powerupVisible = false;
					powerLevel++;
					// at full power a pickup refills the energy
					if (powerLevel > 5) {
						powerLevel = 5;
						energy = energyMax;
					}
				}
				if (powerupX < -32) {
					powerupVisible = false;
				}
			}

			// falling beams after the cruiser passes
			if (beamsActive) {
				if (beamsLeft > 0) {
					if (beamFalling) {
						// A beam is a 32 by 96 px rounded bar falling 16 px per frame. Touching it
						// costs 1 energy per frame.
						beamY += 16;
						g.setColor(255, 255, 255);
						g.fillRoundRect(beamX, beamY, 32, 96, 32, 32);
						g.setColor(0, 255, 255);
						g.drawRoundRect(beamX, beamY, 32, 96, 32, 32);
						if (shipX >> 16 > beamX && shipX >> 16 < beamX + 32 && shipY >> 16 > beamY
								&& shipY >> 16 < beamY + 96) {
							energy--;
							GameCore.effects.spawn(GameCore.explosion32Id, (shipX >> 16) + (10 - GameCore.randomInt(20)),
									(shipY >> 16) + (10 - GameCore.randomInt(20)), 0, 0, 16);
						}
						if (beamY > GameCore.screenHeight + 96) {
							beamFalling = false;
						}
					} else {
						// A new beam starts at a random x from above the top edge on the frame
						// after the previous one falls off.
						beamsLeft--;
						beamX = GameCore.randomInt(GameCore.screenWidth - 32);
						beamY = -96;
						beamFalling = true;
					}
				} else {
					beamsActive = false;
				}
			}

			// HUD
			int hudX = GameCore.screenWidth - 20 - GameCore.hudImage.getWidth() >> 1;
			// hudX centres the HUD image within the width less 20 px, and the image is drawn 10 px
			// right of that.
			g.drawImage(GameCore.hudImage, hudX + 10, GameCore.screenHeight - 12, Graphics.TOP | Graphics.LEFT);

			// black out lost lives
			g.setColor(0, 0, 0);
			// Life squares sit at hudX + 23, + 29 and + 35. With 2 lives left the first two are
			// blacked out.
			if (livesLeft < 4) {
				g.fillRect(hudX + 23, GameCore.screenHeight - 9, 5, 5);
			}
			if (livesLeft < 3) {
				g.fillRect(hudX + 29, GameCore.screenHeight - 9, 5, 5);
			}
			if (livesLeft < 2) {
				g.fillRect(hudX + 35, GameCore.screenHeight - 9, 5, 5);
			}

			// A black box under the score keeps old digits from showing through.
			g.fillRect(0, 0, 48, 14);
			GameCore.drawNumber(g, -7, 1, 6, 8, score);

			// energy bar
			g.setColor(255, 0, 0);
			// energy << difficultyLevel makes a full bar 100 px at every difficulty: 100 << 0, 50
			// << 1 and 25 << 2.
			g.fillRect(hudX + 55, GameCore.screenHeight - 8, energy << difficultyLevel, 6);
			return;

		// ---- level select ----
		case 3:
			g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);

			// buffer1 holds the stars and still models painted by enterState. Without it the
			// screen stays black.
			if (GameCore.buffer1 != null) {
				g.drawImage(GameCore.buffer1, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			// tile grid
			for (int i = 0; i < tileTypes.length; i++) {
				for (int j = 0; j < tileTypes[worldIndex].length; j++) {
					// Tiles sit on a 32 px pitch, 26 px square, with row 0 at screenHeight - 115.
					// On a 208 px screen that is y 93, 125 and 157. Locked tiles draw a cross
					// frame.
					switch (tileAvailable[i][j]) {
					case 0:
						GameCore.tickCrossSprites.setFrame(2);
						GameCore.tickCrossSprites.draw(g, j * 32 + gridOffsetX + 5,
								GameCore.screenHeight - 115 + 32 * i + 4);
						break;
					case 2:
						g.setColor(0xCB7D43);
						g.fillRect(j * 32 + gridOffsetX, GameCore.screenHeight - 115 + 32 * i - 1, 26, 26);
						break;
					case 3:
						g.setColor(0xDEEDF0);
						g.fillRect(j * 32 + gridOffsetX, GameCore.screenHeight - 115 + 32 * i - 1, 26, 26);
						break;
					case 4:
						g.setColor(0xF6E800);
						g.fillRect(j * 32 + gridOffsetX, GameCore.screenHeight - 115 + 32 * i - 1, 26, 26);
						break;
					default:
						break;
					}

					// The cursor is two nested white outlines around the tile.
					if (i == cursorRow && j == cursorCol) {
						g.setColor(0xFFFFFF);
						g.drawRect(j * 32 + gridOffsetX - 1, GameCore.screenHeight - 115 + 32 * i - 2, 27, 27);
						g.drawRect(j * 32 + gridOffsetX - 2, GameCore.screenHeight - 115 + 32 * i - 3, 29, 29);
					}

					if (tileAvailable[i][j] != 0) {
						GameCore.iconSprites.setFrame(tileTypes[i][j]);
						GameCore.iconSprites.draw(g, j * 32 + gridOffsetX + 1, GameCore.screenHeight - 115 + 32 * i);
					}
				}
			}

			// rotating model of the first entry
			modelX = modelTable[0][0];
			// Model row 0 is redrawn every frame over the background copy in buffer1.
			modelY = modelTable[0][1];
			projector.scale = (short) modelTable[0][2];
			modelAngleY = modelTable[0][3];
			modelAngleX = modelTable[0][5];
			drawModel(g);
			// drawModel advances modelAngleY, so it is written back to keep the model turning
			// between frames. The other table entries are drawn once into buffer1 by enterState and
			// stay still.
			modelTable[0][3] = modelAngleY;

			g.setFont(MenuScreen.proportionalFont);

			// soft key labels
			if (tileAvailable[cursorRow][cursorCol] != 0) {
				// softKeyLabels[1] marks the back key and softKeyLabels[0] the start key. Swapping
				// moves them to the sides update uses, and the start label is hidden on locked
				// tiles.
				if (GameCore.softKeysSwapped) {
					GameCore.menuScreen.drawShadowedText(g, MenuScreen.softKeyLabels[1], GameCore.screenWidth - 2, GameCore.screenHeight - 2,
							Graphics.BOTTOM | Graphics.RIGHT, 0, 0xFFFFFF);
					GameCore.menuScreen.drawShadowedText(g, MenuScreen.softKeyLabels[0], 2, GameCore.screenHeight - 2,
							Graphics.BOTTOM | Graphics.LEFT, 0, 0xFFFFFF);
				} else {
					GameCore.menuScreen.drawShadowedText(g, MenuScreen.softKeyLabels[1], 2, GameCore.screenHeight - 2,
							Graphics.BOTTOM | Graphics.LEFT, 0, 0xFFFFFF);
					GameCore.menuScreen.drawShadowedText(g, MenuScreen.softKeyLabels[0], GameCore.screenWidth - 2, GameCore.screenHeight - 2,
							Graphics.BOTTOM | Graphics.RIGHT, 0, 0xFFFFFF);
				}
			} else if (GameCore.softKeysSwapped) {
				GameCore.menuScreen.drawShadowedText(g, MenuScreen.softKeyLabels[1], GameCore.screenWidth - 2, GameCore.screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT, 0, 0xFFFFFF);
			} else {
				GameCore.menuScreen.drawShadowedText(g, MenuScreen.softKeyLabels[1], 2, GameCore.screenHeight - 2,
						Graphics.BOTTOM | Graphics.LEFT, 0, 0xFFFFFF);
			}

			// the last chosen tile blinks
			if (cursorRow == selectedRow && cursorCol == selectedCol) {
				// blinkTimer runs 0 to 10, and the new best texts show on values 0 to 4.
				blinkTimer++;
				if (blinkTimer > 10) {
					blinkTimer = 0;
				}
				if (blinkTimer < 5) {
					GameCore.menuScreen.drawShadowedText(g, newBestLabel, 2, 2, Graphics.TOP | Graphics.LEFT, 0, 0x44FF00);
					GameCore.menuScreen.drawShadowedText(g, "" + tileScores[cursorRow][cursorCol], 2, 18,
							Graphics.TOP | Graphics.LEFT, 0, 0x44FF00);
				}
			} else {
				GameCore.menuScreen.drawShadowedText(g, bestScoreLabel, 2, 2, Graphics.TOP | Graphics.LEFT, 0, 0x44FF00);
				GameCore.menuScreen.drawShadowedText(g, "" + tileScores[cursorRow][cursorCol], 2, 18,
						Graphics.TOP | Graphics.LEFT, 0, 0x44FF00);
			}

			// Diamond counts are shown only for the middle columns 1 to 3.
			if (cursorCol != 0 && cursorCol != 4) {
				GameCore.diamondSprites.draw(g, GameCore.screenWidth - 2 - 8, 19);
				GameCore.menuScreen.drawShadowedText(g, "" + diamondCounts[cursorRow][cursorCol] + "/3", GameCore.screenWidth - 2, 18,
						Graphics.TOP | Graphics.RIGHT, 0, 0x44FF00);
			}

			switch (cursorRow) {
			case 0:
				GameCore.menuScreen.drawShadowedText(g, magmaWorldTitle, GameCore.screenWidth >> 1, 32, Graphics.TOP | Graphics.HCENTER, 0,
						0x44FF00);
				break;
			case 1:
				GameCore.menuScreen.drawShadowedText(g, waterWorldTitle, GameCore.screenWidth >> 1, 32, Graphics.TOP | Graphics.HCENTER, 0,
						0x44FF00);
				break;
			case 2:
				GameCore.menuScreen.drawShadowedText(g, spaceWorldTitle, GameCore.screenWidth >> 1, 32, Graphics.TOP | Graphics.HCENTER, 0,
						0x44FF00);
				break;
			default:
				break;
			}

			// The stage label follows the tile kind: 0 platform, 1 shooter, 2 deep space.
			switch (tileTypes[cursorRow][cursorCol]) {
			case 0:
				GameCore.menuScreen.drawShadowedText(g, platformStageLabel, GameCore.screenWidth >> 1, 65,
						Graphics.TOP | Graphics.HCENTER, 0, 0x44FF00);
				break;
			case 1:
				GameCore.menuScreen.drawShadowedText(g, shooterStageLabel, GameCore.screenWidth >> 1, 65,
						Graphics.TOP | Graphics.HCENTER, 0, 0x44FF00);
				break;
			case 2:
				GameCore.menuScreen.drawShadowedText(g, deepSpaceStageLabel, GameCore.screenWidth >> 1, 65,
						Graphics.TOP | Graphics.HCENTER, 0, 0x44FF00);
				break;
			default:
				break;
			}
			return;

		// ---- credits ----
		case 4:
			// The magma strip is drawn in 64 px columns across the top, with the effects from
			// update over it.
			g.setColor(0);
			g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);

			for (int i = 0; i < LevelData.parallaxColumns; i++) {
				g.drawImage(GameCore.magmaParallaxImage, i << 6, 0, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			GameCore.effects.draw(g);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the shared mesh at modelX, modelY. It rotates the mesh by modelAngleY and then
	 * modelAngleX, pushes it 500 units into the screen, and then advances modelAngleY by 2, so one
	 * turn takes 512 calls. The face colours follow the cursor row rather than the model.
	 */
	private void drawModel(Graphics g) {
		projector.centerX = modelX;
		projector.centerY = modelY;
		Renderer3D.affineMode = true;
		projector.loadIdentity();
		projector.addAngleY((short) modelAngleY);
		projector.addAngleX((short) modelAngleX);

		modelAngleY += 2;
		if (modelAngleY > 1023) {
			modelAngleY -= 1024;
		}

		projector.translate(0, 0, -500);
		projector.applyRotation();

		switch (cursorRow) {
		case 0:
			projector.draw(GameCore.vertices, GameCore.faces, GameCore.magmaFaceColors, g);
			return;
		case 1:
			projector.draw(GameCore.vertices, GameCore.faces, GameCore.waterFaceColors, g);
			return;
		case 2:
			projector.draw(GameCore.vertices, GameCore.faces, GameCore.spaceFaceColors, g);
			break;
		default:
			break;
		}
	}

	// perspective grid lines from the bottom edge to the horizon
	private void drawGrid(Graphics g, int color) {
		// Draws ringCount lines, from index -ringCount / 2 to ringCount / 2 - 1. With 16 lines,
		// centre 88 and zero offsets, line -8 runs from x -296 at the bottom edge to x -40 at y
		// 146.
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		g.setColor(color);
		gridLine = -(ringCount >> 1);
		while (gridLine < ringCount >> 1) {
			lineTopX = gridCenterX + (ringOffset + gridLine * ringSpacing);
			lineBottomX = gridCenterX + (ringOffset2 + gridLine * ringSpacing * ringSkew);
			g.drawLine(lineBottomX, GameCore.screenHeight, lineTopX, horizonY + ringHeight);
			gridLine++;
		}
	}

	/**
	 * Same lines as drawGrid, moved down by offsetY so the grid scrolls with the intro and outro
	 * images.
	 */
	private void drawGridShifted(Graphics g, int color, int offsetY) {
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		g.setColor(color);
		gridLine = -(ringCount >> 1);
		while (gridLine < ringCount >> 1) {
			lineTopX = gridCenterX + (ringOffset + gridLine * ringSpacing);
			lineBottomX = gridCenterX + (ringOffset2 + gridLine * ringSpacing * ringSkew);
			g.drawLine(lineBottomX, GameCore.screenHeight + offsetY, lineTopX, horizonY + ringHeight + offsetY);
			gridLine++;
		}
	}
}
