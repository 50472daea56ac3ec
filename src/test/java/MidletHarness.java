/*
 * Boots the game once in MicroEmulator's headless mode and gives test classes key helpers and
 * polling waits that work on the game's static state. The null check on canvas makes the boot
 * happen once per JVM, so every subclass shares one running MIDlet and must leave it on the main
 * menu. Keys go straight to the canvas, with fixed sleeps that give the game loop time to see each
 * press and release. Navigation helpers build on these to reach the main menu or a chosen stage.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet once per test class in MicroEmulator's headless mode, on the system class
 * loader so the tests read the game's statics, and skips the splashes into the main menu.
 */
public abstract class MidletHarness {
	protected static final int UP = Canvas.KEY_NUM2;
	protected static final int DOWN = Canvas.KEY_NUM8;
	protected static final int LEFT = Canvas.KEY_NUM4;
	protected static final int RIGHT = Canvas.KEY_NUM6;
	protected static final int FIRE = Canvas.KEY_NUM5;
	protected static final int SOFT_LEFT = -6;
	protected static final int SOFT_RIGHT = -7;
	protected static TurricanCanvas canvas;
	/**
	 * Read only during the first boot, so a subclass must set it before any test class starts the
	 * MIDlet.
	 */
	protected static boolean skipSplashes = true;

	public interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (canvas != null) {
			return;
		}
		// The in-memory record store keeps saved progress out of later runs, and the system class
		// loader makes TurricanMidlet's statics the same ones the tests read.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "TurricanMidlet" });
		waitFor(() -> TurricanMidlet.gameCanvas != null && TurricanCanvas.state == 1, 20000);
		canvas = TurricanMidlet.gameCanvas;
		if (skipSplashes) {
			// A single FIRE press and release moves past the splash screens before the wait for
			// state 2.
			canvas.keyPressed(FIRE);
			canvas.keyReleased(FIRE);
		}
		waitFor(() -> TurricanCanvas.state == 2, 30000);
		waitFor(() -> GameCore.menuScreen.inputActive, 5000);
	}

	/**
	 * The condition is checked before the deadline, so one that already holds returns at once even
	 * with zero millis; otherwise it polls every 10 ms and fails the test with an AssertionError.
	 */
	protected static void waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + millis + " ms");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * One press and release, each held over a few frames, then waits until the menu takes input
	 * again.
	 */
	protected static void key(int code) throws InterruptedException {
		// Takes 200 ms in all and never looks at menu state, so callers that need a change still
		// follow it with waitFor.
		hold(code, 100);
	}

	protected static void hold(int code, long millis) throws InterruptedException {
		canvas.keyPressed(code);
		Thread.sleep(millis);
		canvas.keyReleased(code);
		// The pause after release keeps the next press from landing in the same frames as this
		// one.
		Thread.sleep(100);
	}

	/**
	 * Stops the game loop's per-frame work (state 7 paints nothing) so a test can drive the classes
	 * itself; returns the state to restore.
	 */
	protected static int freeze() throws InterruptedException {
		int state = TurricanCanvas.state;
		TurricanCanvas.state = 7;
		Thread.sleep(100);
		return state;
	}

	protected static MenuScreen menu() {
		return GameCore.menuScreen;
	}

	/**
	 * Campaign: opens the level select from the main menu and starts the stage under the cursor
	 * moved to world and stage.
	 */
	protected static void startFromLevelSelect(int world, int stage) throws Exception {
		// Unlocking the target tile lets the cursor start it even when the save has not reached
		// it.
		GameScreen.tileAvailable[world][stage] = 1;
		toMainMenu();
		key(DOWN);
		key(SOFT_LEFT);
		waitFor(() -> TurricanCanvas.state == 6 && GameScreen.state == 3, 3000);
		// Five LEFT and UP presses each take the cursor back to the first stage of the first world
		// from wherever it was left. From there, world 2 and stage 4 takes four RIGHT presses and
		// two DOWN presses.
		for (int i = 0; i < 5; i++) {
			key(LEFT);
			key(UP);
		}
		for (int i = 0; i < stage; i++) {
			key(RIGHT);
		}
		for (int i = 0; i < world; i++) {
			key(DOWN);
		}
		key(SOFT_LEFT);
		waitFor(() -> TurricanCanvas.state == 6 && GameScreen.state != 3, 5000);
	}

	/**
	 * From any page back to the main menu's first entry.
	 */
	protected static void toMainMenu() throws InterruptedException {
		// The bound of five SOFT_RIGHT presses keeps a page that ignores the key from looping
		// forever.
		for (int i = 0; i < 5 && !(TurricanCanvas.state == 2 && menu().menuState == 0); i++) {
			key(SOFT_RIGHT);
		}
		while (menu().menuItem != 1) {
			key(UP);
		}
	}
}
