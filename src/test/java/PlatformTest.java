/*
 * Tests the platform stages in two ways. End-to-end tests drive the running MIDlet with keys and
 * waits through the campaign, quick play, survival and difficulty. Frozen tests stop the loop with
 * freeze, build terrain with testGround and step the classes by hand with frames. The frozen field
 * records the state that freeze returned, and backToMenu uses it after every test to clear held
 * input and force the menu back. That leaves the shared MIDlet on the main menu's first entry for
 * the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlatformTest extends MidletHarness {
	/**
	 * Minus one means the loop was not frozen; otherwise it is the state freeze returned.
	 */
	private int frozen = -1;

	@After
	public void backToMenu() throws Exception {
		// Frozen tests set these held flags directly rather than through keys, so no key release
		// will ever clear them.
		if (frozen != -1) {
			GameCore.isUpHeld = false;
			GameCore.isRightHeld = false;
			GameScreen.jetpackSection = false;
			GameCore.isFireHeld = false;
			menu().menuState = 0;
			TurricanCanvas.state = 2;
			frozen = -1;
		}
		// A test that ends on the level select needs one SOFT_RIGHT before the main menu can be
		// reached.
		if (TurricanCanvas.state == 6 && GameScreen.state == 3) {
			key(SOFT_RIGHT);
		}
		waitFor(() -> TurricanCanvas.state == 2, 5000);
		toMainMenu();
	}

	@Test
	public void campaignStagePlaysToItsEndTriggerAndUnlocksTheNext() throws Exception {
		// Locking the next stage first lets the assertion at the end prove that finishing the
		// stage unlocked it.
		GameScreen.tileAvailable[0][2] = 0;
		startFromLevelSelect(0, 1);
		Enemy player = GameCore.playerShip;
		int x = player.x;
		hold(RIGHT, 500);
		assertTrue(player.x > x);
		// Tiles are 32 px, so x 100 maps to column 3; the row is taken 16 px above the player's y.
		assertTrue(GameCore.tileVisited[player.x >> 5][(player.y - 16) >> 5]);
		canvas.keyPressed(FIRE);
		// Waits for any tag-42 effect on screen, which shows the fire key produced a shot.
		waitFor(() -> GameCore.effects.hitTest(0, 0, GameCore.screenWidth << 16, GameCore.screenHeight << 16, 42) > 0, 2000);
		canvas.keyReleased(FIRE);
		// The diamond count set here is expected in diamondCounts once the stage is finished.
		GameScreen.stageDiamonds = 2;
		player.x = 3940;
		hold(RIGHT, 600);
		waitFor(() -> TurricanCanvas.state == 6 && GameScreen.state == 3, 8000);
		assertEquals(1, GameScreen.tileAvailable[0][2]);
		// The finished stage's tile becomes 2 plus the difficulty, so at difficulty 1 it reads 3.
		assertEquals(2 + GameScreen.difficultyLevel, GameScreen.tileAvailable[0][1]);
		assertEquals(2, GameScreen.diamondCounts[0][1]);
	}

	@Test
	public void quickPlayStartsAStageAndALossReturnsToTheFirstEntry() throws Exception {
		toMainMenu();
		key(SOFT_LEFT);
		waitFor(() -> TurricanCanvas.state == 6, 5000);
		assertEquals(0, GameScreen.mode);
		// Quick play may start a platform stage (state 0) or a stage driven by energy and lives,
		// so the loss is forced the way that kind counts it.
		if (GameScreen.state == 0) {
			GameCore.playerShip.health = 0;
		} else {
			GameCore.gameScreen.livesLeft = 1;
			GameCore.gameScreen.energy = 0;
		}
		waitFor(() -> TurricanCanvas.state == 2 && menu().inputActive, 10000);
		assertEquals(0, menu().menuState);
		assertEquals(1, menu().menuItem);
	}

	@Test
	public void healthAtZeroEndsTheRunBackToLevelSelect() throws Exception {
		startFromLevelSelect(0, 2);
		GameCore.playerShip.health = 0;
		waitFor(() -> TurricanCanvas.state == 6 && GameScreen.state == 3, 8000);
		// The tile stays at the 1 set by startFromLevelSelect and is not raised to 2 plus the
		// difficulty, so a lost run records no completion.
		assertEquals(1, GameScreen.tileAvailable[0][2]);
	}

	@Test
	public void survivalChallengeRunsTwiceThenShowsTheResult() throws Exception {
		toMainMenu();
		// Two DOWN presses from entry 1 reach entry 3, which the final check expects the cursor to
		// return to.
		key(DOWN);
		key(DOWN);
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		assertEquals(101, menu().menuState);
		assertEquals(GameScreen.firstRunTitle, GameCore.textResult[0]);
		for (int run = 0; run < 2; run++) {
			key(SOFT_LEFT);
			waitFor(() -> TurricanCanvas.state == 6 && GameScreen.state == 0, 5000);
			// Each run must start with no bombs and ships[1] as type 1 before health zero ends it.
			assertEquals(0, Enemy.bombCount);
			assertEquals(1, GameCore.ships[1].type);
			GameCore.playerShip.health = 0;
			waitFor(() -> TurricanCanvas.state == 2 && menu().inputActive, 5000);
		}
		assertEquals(102, menu().menuState);
		assertTrue(GameCore.textResult.length >= 5);
		key(SOFT_LEFT);
		assertEquals(0, menu().menuState);
		assertEquals(3, menu().menuItem);
	}

	@Test
	public void hardDifficultyGivesLessHealthFasterWavesAndSharperEnemies() throws Exception {
		int difficulty = GameScreen.difficultyLevel;
		GameScreen.difficultyLevel = 2;
		startFromLevelSelect(0, 1);
		assertEquals(8, GameCore.playerShip.health);
		assertEquals(50, GameCore.spawnInterval);
		assertEquals(6, GameCore.burstLimit);
		assertEquals(50, Enemy.fireChance);
		assertEquals(-17, Enemy.jumpVelocity);
		assertEquals(GameCore.screenWidth << 1, Enemy.sightRange);
		GameScreen.difficultyLevel = difficulty;
		key(SOFT_LEFT);
		key(DOWN);
		key(DOWN);
		key(SOFT_LEFT);
	}

	@Test
	public void everyMapLoadsWithStartTriggersAndOpenSpawnPoints() throws Exception {
		frozen = freeze();
		// Nine campaign maps followed by survival; only the campaign ones must have an end
		// trigger, hence m < 9.
		String[] maps = { "e0l1", "e0l2", "e0l3", "e1l1", "e1l2", "e1l3", "e2l1", "e2l2", "e2l3", "survival" };
		for (int m = 0; m < maps.length; m++) {
			GameCore.tileSet.loadMap("/" + maps[m] + ".ptr_optb");
			GameCore.tileSet.loadAttributes("/" + maps[m] + ".ptr_optbx");
			Enemy player = GameCore.ships[0];
			assertEquals(0, player.type);
			// The player stands exactly on the floor: the pixel at its y is free and the one below
			// is blocked.
			assertFalse(maps[m], isBlocked(player.x, player.y));
			assertTrue(maps[m], isBlocked(player.x, player.y + 1));
			boolean end = false;
			boolean jetpack = false;
			for (int i = 0; i < LevelData.triggerCount; i++) {
				// Trigger columns 4 and 5 are compared as the pairs (13, 55) and (13, 1). The (13,
				// 1) pair is the one triggerBoxesHaveExclusiveBounds shows switching the jetpack
				// on.
				end |= LevelData.triggers[i][4] == 13 && LevelData.triggers[i][5] == 55;
				jetpack |= LevelData.triggers[i][4] == 13 && LevelData.triggers[i][5] == 1;
			}
			assertEquals(maps[m], m < 9, end);
			assertTrue(maps[m], jetpack);
		}
		// After the loop the survival map is loaded, so this checks column 60 and row 4 of that
		// map.
		assertFalse(isBlocked(1936, 128));
	}

	private static boolean isBlocked(int x, int y) {
		// World pixels become 32-px tile indexes, and the tile id indexes the blocked table.
		return GameCore.tileSet.blocked[GameCore.tileMap[x >> 5][y >> 5]];
	}

	@Test
	public void tileKindsSetBlockedAndSolid() {
		// The assertions show 18, 36 and 52 as boundaries: ids below 18 are neither blocked nor
		// solid, 18 to 35 are both, 36 to 51 are solid only, and 52 is neither.
		LevelData data = new LevelData(128, 64, 7, 7, 32, 32, 18, 36, 52);
		assertFalse(data.blocked[0] || data.solid[0] || data.blocked[17] || data.solid[17]);
		assertTrue(data.blocked[18] && data.solid[18] && data.blocked[35] && data.solid[35]);
		assertTrue(!data.blocked[36] && data.solid[36] && !data.blocked[51] && data.solid[51]);
		assertFalse(data.blocked[52] || data.solid[52]);
	}

	/**
	 * An empty map with a floor at row 10 (top y 320) and a wall at column 8, the player standing
	 * at x 100.
	 */
	private void testGround() throws Exception {
		// Freezing first keeps the game loop from running while the shared statics are rebuilt.
		frozen = freeze();
		GameScreen.mode = 0;
		GameScreen.worldIndex = 0;
		GameScreen.stageIndex = 1;
		GameCore.gameScreen.enterState(0);
		for (int c = 0; c < 128; c++) {
			for (int r = 0; r < 64; r++) {
				// Tile 18 is blocked and solid. Row 10 starts at y 320, so a player at y 319
				// stands on it, and column 8 forms a wall from x 256 to 287.
				GameCore.tileMap[c][r] = r >= 10 || c == 8 ? 18 : 0;
			}
		}
		for (int i = 0; i < GameCore.ships.length; i++) {
			GameCore.ships[i].reset();
		}
		for (int i = 0; i < GameCore.flyers.length; i++) {
			GameCore.flyers[i].reset();
		}
		// No map triggers and no leftover effects, so only what a test spawns can act.
		LevelData.triggerCount = 0;
		GameCore.effects.clear();
		GameScreen.maxHealth = 15;
		// Fixed gravity and jump values keep the jump results independent of the chosen
		// difficulty.
		Enemy.gravity = 13;
		Enemy.jumpVelocity = -18;
		GameCore.playerShip.spawn(0, 100, 319, 0);
	}

	private static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Only ships[1] gets preUpdate, and other enemies are not updated here, so tests that
			// need an enemy to act call its update themselves.
			GameCore.ships[1].preUpdate();
			GameCore.effects.update();
			GameCore.playerShip.update();
		}
	}

	@Test
	public void jumpRisesAndFallsBackUnderGravityAndTheJetpackBurnsFuel() throws Exception {
		testGround();
		Enemy player = GameCore.playerShip;
		// Two settle frames come first, then UP is held for exactly one frame to start a single
		// jump.
		frames(2);
		GameCore.isUpHeld = true;
		frames(1);
		GameCore.isUpHeld = false;
		int top = player.y;
		for (int i = 0; i < 40; i++) {
			frames(1);
			top = Math.min(top, player.y);
		}
		assertEquals(319, player.y);
		// The apex must lie between 64 and 140 px above the floor, and after 40 frames the player
		// must have landed back on it at y 319.
		assertTrue(top < 319 - 64 && top > 319 - 140);
		GameScreen.jetpackSection = true;
		GameCore.isUpHeld = true;
		frames(20);
		assertTrue(player.y < 319 - 40);
		assertEquals(40, Enemy.fuel);
	}

	@Test
	public void standingUnderSpaceGravityJumpsOnEveryFrame() throws Exception {
		testGround();
		Enemy player = GameCore.playerShip;
		Enemy.gravity = 7;
		// Each pass respawns on the floor and waits one to four frames first, so the jump is tried
		// at several frame phases under the lower gravity.
		for (int i = 1; i <= 4; i++) {
			player.spawn(0, 100, 319, 0);
			frames(i);
			GameCore.isUpHeld = true;
			frames(1);
			GameCore.isUpHeld = false;
			assertTrue(player.y < 319);
		}
	}

	@Test
	public void standingShotsKillAWalkerOnTheSameFloor() throws Exception {
		testGround();
		Enemy walker = GameCore.ships[1];
		// The walker starts 70 px to the right of the player on the same floor; frames does not
		// update it, so the loop does.
		walker.spawn(1, 170, 319, 1);
		GameCore.isFireHeld = true;
		for (int i = 0; i < 20 && walker.type != -1; i++) {
			frames(1);
			walker.update();
		}
		assertEquals(-1, walker.type);
	}

	@Test
	public void walkingStopsAtABlockedTile() throws Exception {
		testGround();
		Enemy player = GameCore.playerShip;
		GameCore.isRightHeld = true;
		frames(60);
		// The wall's left edge is at x 256, so x + 8 must stop 1 to 3 px short of it, which puts x
		// between 245 and 247.
		assertTrue(player.x + 8 < 8 * 32);
		assertTrue(player.x + 8 >= 8 * 32 - 3);
	}

	@Test
	public void shotDroneDropsADiamondThatThePlayerPicksUp() throws Exception {
		testGround();
		GameScreen.stageDiamonds = 0;
		Enemy drone = GameCore.ships[18];
		drone.spawn(9, 110, 300, 0);
		// Effects take screen coordinates, hence world position minus camera.
		GameCore.effects.spawn(GameCore.laser1FlashId, 110 - GameCore.cameraX, 290 - GameCore.cameraY, 0, 0, 10);
		drone.update();
		GameCore.effects.spawn(GameCore.laser1FlashId, 110 - GameCore.cameraX, 290 - GameCore.cameraY, 0, 0, 10);
		drone.update();
		// The drone survives both hits as type 9, and only over later updates does it clear to -1
		// and raise the diamond count.
		assertEquals(9, drone.type);
		for (int i = 0; i < 20 && drone.type != -1; i++) {
			drone.update();
		}
		assertEquals(-1, drone.type);
		assertEquals(1, GameScreen.stageDiamonds);
	}

	@Test
	public void enemyShotsWoundAndZeroHealthEndsTheRun() throws Exception {
		testGround();
		Enemy player = GameCore.playerShip;
		// Flag 42 makes the particle the kind that hurts the player, as noSideHitsItself shows.
		// The laser flash at the same spot must not also count, so health drops from 15 to exactly
		// 14.
		GameCore.effects.spawnFlagged(GameCore.evilParticleId, 100 - GameCore.cameraX, 300 - GameCore.cameraY, 0, 0, 10, 42);
		GameCore.effects.spawn(GameCore.laser1FlashId, 100 - GameCore.cameraX, 300 - GameCore.cameraY, 0, 0, 10);
		frames(1);
		assertEquals(14, player.health);
		player.health = 1;
		GameCore.effects.spawnFlagged(GameCore.evilParticleId, 100 - GameCore.cameraX, 300 - GameCore.cameraY, 0, 0, 10, 42);
		frames(1);
		assertEquals(-1, player.type);
		assertEquals(5, TurricanCanvas.state);
	}

	@Test
	public void wavesFillOnlyFreeSlotsAndBurstsBringTheBigEnemy() throws Exception {
		testGround();
		for (int r = 0; r < 10; r++) {
			// Clearing the wall above the floor in column 8 leaves the flyers an open path.
			GameCore.tileMap[8][r] = 0;
		}
		GameScreen.jetpackSection = true;
		GameCore.cameraMaxX = 0;
		// An interval of zero spawns on every call, and a burst limit of 1 brings the big enemy on
		// the second call.
		GameCore.spawnInterval = 0;
		GameCore.burstLimit = 1;
		GameCore.burstCounter = 0;
		// Occupying flyers[1] first shows that a wave fills only free slots, leaving this type 4
		// in place.
		GameCore.flyers[1].spawn(4, 600, 200, 0);
		GameCore.updateEnemySpawns();
		// the wave's farthest slot is still there after its first update
		for (int i = 0; i < 3; i++) {
			GameCore.flyers[i].update();
		}
		assertEquals(2, GameCore.flyers[0].type);
		assertEquals(4, GameCore.flyers[1].type);
		assertEquals(2, GameCore.flyers[2].type);
		assertEquals(-1, GameCore.ships[7].type);
		GameCore.updateEnemySpawns();
		assertEquals(7, GameCore.ships[7].type);
		// a living boss holds the camera, and that pauses the waves
		GameCore.ships[7].reset();
		GameCore.ships[9].spawn(10, 200, 319, 0);
		GameCore.cameraMaxX = 0;
		GameCore.ships[9].update();
		// Updating the type 10 enemy sets cameraMaxX, which two further spawn calls must respect
		// by leaving ships[7] free.
		assertTrue(GameCore.cameraMaxX != 0);
		GameCore.updateEnemySpawns();
		GameCore.updateEnemySpawns();
		assertEquals(-1, GameCore.ships[7].type);
	}

	@Test
	public void triggerBoxesHaveExclusiveBounds() throws Exception {
		testGround();
		GameScreen.state = 0;
		GameScreen.jetpackSection = false;
		// The box spans x 100 to 200 and y 0 to 400. A player at x 100 is outside it and one at x
		// 101 is inside, so the bounds are exclusive.
		LevelData.triggers[0] = new int[] { 100, 0, 200, 400, 13, 1 };
		LevelData.triggerCount = 1;
		GameCore.gameScreen.update();
		assertFalse(GameScreen.jetpackSection);
		GameCore.playerShip.x = 101;
		GameCore.gameScreen.update();
		assertTrue(GameScreen.jetpackSection);
	}
}
