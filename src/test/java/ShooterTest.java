/*
 * Covers the shooter stage and the last boss end to end through the running MIDlet, and checks
 * EffectManager and Renderer3D standalone. The standalone tests register plain box effect types
 * and probe a 2 by 2 px box around a point. Across them, tag 42 hits unflagged particles, tag 93
 * hits flagged and lobbed ones, and explosions answer to neither.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShooterTest extends MidletHarness {

	@Test
	public void shooterStageFiresScoresLosesALifeAndFliesOff() throws Exception {
		startFromLevelSelect(0, 0);
		GameScreen game = GameCore.gameScreen;
		assertEquals(1, GameScreen.state);
		canvas.keyPressed(FIRE);
		waitFor(() -> GameCore.effects.hitTest(0, 0, GameCore.screenWidth << 16, GameCore.screenHeight << 16, 42) > 0, 2000);
		// a mine straight ahead is shot and scores
		game.mineX[0] = (game.shipX >> 16) + 60;
		game.mineY[0] = game.shipY >> 16;
		game.mineDestroyed[0] = false;
		waitFor(() -> GameScreen.score >= 53, 3000);
		canvas.keyReleased(FIRE);
		game.energy = 0;
		// Zeroing energy must cost exactly one life, dropping livesLeft to 3.
		waitFor(() -> game.livesLeft == 3, 5000);
		// Moving startTime back by four 16384-unit steps lets the stage's clock reach the fly-off
		// sooner.
		game.startTime -= 4 * 16384;
		waitFor(() -> TurricanCanvas.state == 6 && GameScreen.state == 3, 10000);
		assertEquals(1, GameScreen.tileAvailable[0][1]);
		key(SOFT_RIGHT);
	}

	@Test
	public void lastBossOpensTheEndScreenWithFireworks() throws Exception {
		startFromLevelSelect(2, 4);
		GameScreen game = GameCore.gameScreen;
		assertEquals(2, GameScreen.state);
		game.startTime -= 7 * 16384;
		waitFor(() -> game.bossDefeated, 3000);
		game.bossHealth = 0;
		waitFor(() -> TurricanCanvas.state == 2 && menu().menuState == 204, 15000);
		assertEquals(4, GameScreen.state);
		// The fireworks show up as tag 93 effects anywhere on screen.
		waitFor(() -> GameCore.effects.hitTest(0, 0, GameCore.screenWidth << 16, GameCore.screenHeight << 16, 93) > 0, 2000);
		// the magma parallax is drawn on screen behind the fireworks
		int running = freeze();
		Image screen = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
		game.render(screen.getGraphics());
		TurricanCanvas.state = running;
		int[] row = new int[GameCore.screenWidth];
		screen.getRGB(row, 0, row.length, 0, 0, row.length, 1);
		int magma = 0;
		for (int i = 0; i < row.length; i++) {
			// The alpha byte is masked off, so only the RGB of each pixel in the top row is
			// compared.
			magma += (row[i] & 0xFFFFFF) == 0x964614 ? 1 : 0;
		}
		assertTrue(magma > row.length / 2);
		key(SOFT_LEFT);
		assertEquals(0, menu().menuState);
		// Leaving the end screen returns the cursor to main menu entry 2.
		assertEquals(2, menu().menuItem);
	}

	/** A 10 x 10 box effect of the given flags, which draws and holds no art. */
	private static int boxType(EffectManager effects, int flags) {
		// In the tests, flags 27 give a plain particle, 31 a lobbed one that falls, and 3 an
		// explosion.
		return effects.addBeamEffect(flags, 4, 10, 10, 0, 0, 0, 255, 255, 255, 2);
	}

	private static int hits(EffectManager effects, int x, int y, int tag) {
		// Shift binds looser than minus, so this is (x - 1) << 16; for x 50 the box spans 49 to 51
		// px in 16.16 units.
		return effects.hitTest(x - 1 << 16, y - 1 << 16, 2 << 16, 2 << 16, tag);
	}

	@Test
	public void aHitCountsOnceAndEndsTheShot() {
		EffectManager effects = new EffectManager();
		int shot = boxType(effects, 27);
		effects.spawn(shot, 50, 50, 0, 0, 10);
		effects.spawn(shot, 52, 50, 0, 0, 10);
		// Both 10 by 10 shots overlap the box, so the first query counts two, and the second finds
		// none because each hit ends its shot.
		assertEquals(2, hits(effects, 50, 50, 42));
		assertEquals(0, hits(effects, 50, 50, 42));
	}

	@Test
	public void noSideHitsItself() {
		EffectManager effects = new EffectManager();
		int particle = boxType(effects, 27);
		int lobbed = boxType(effects, 31);
		int explosion = boxType(effects, 3);
		effects.spawn(particle, 50, 50, 0, 0, 10);
		assertEquals(0, hits(effects, 50, 50, 93));
		assertEquals(1, hits(effects, 50, 50, 42));
		effects.spawnFlagged(particle, 50, 50, 0, 0, 10, 42);
		effects.spawn(lobbed, 50, 50, 0, 0, 10);
		assertEquals(0, hits(effects, 50, 50, 42));
		assertEquals(2, hits(effects, 50, 50, 93));
		effects.spawn(explosion, 50, 50, 0, 0, 10);
		assertEquals(0, hits(effects, 50, 50, 42) + hits(effects, 50, 50, 93));
	}

	@Test
	public void effectsMoveFallWhenLobbedAndEndWithTheirLife() {
		EffectManager effects = new EffectManager();
		int lobbed = boxType(effects, 31);
		effects.spawn(lobbed, 50, 100, 0x10000, -0x40000, 3);
		effects.update();
		effects.update();
		// two frames: x + 2, y - 4 - 3
		assertEquals(1, hits(effects, 52, 93, 93));
		effects.spawn(lobbed, 50, 100, 0, -0x40000, 3);
		for (int i = 0; i < 3; i++) {
			effects.update();
		}
		// A life of 3 ends the effect after three updates.
		assertEquals(0, effects.hitTest(0, 0, 200 << 16, 200 << 16, 93));
		effects.spawn(lobbed, 50, 100, 0, -0x40000, 100);
		for (int i = 0; i < 16; i++) {
			effects.update();
		}
		// rose by 10, then fell back to 56 below the start
		assertEquals(1, hits(effects, 50, 156, 93));
	}

	@Test
	public void modelAnglesTurnOnAFullCircleOfTheTable() {
		Renderer3D model = new Renderer3D();
		model.addAngleX((short) -1);
		model.addAngleY((short) 1023);
		// From a starting angle of 0, angles wrap on a 1024-step circle: -1 becomes 1023, and 1023
		// + 1 becomes 0.
		assertEquals(1023, model.angleX);
		model.addAngleY((short) 1);
		assertEquals(0, model.angleY);
	}
}
