/*
 * Drives the main menu through simulated key presses on the running MIDlet and checks menu states,
 * item indices and saved settings. Tests that call code directly first use freeze to take over the
 * canvas state and restore it at the end. The covered paths are wrapping, options, information and
 * about pages, the hidden page reached by ten star keys, pause and level select, record round
 * trips, text wrapping and the music start rules.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends MidletHarness {

	@Test
	public void startSkipsSplashesIntoMainMenu() {
		// The default harness run skips the splashes.
		assertTrue(canvas.skipRequested);
		assertTrue(GameCore.loadStep > 100);
		assertNotNull(GameCore.splashTHQ2Image);
		assertEquals(2, TurricanCanvas.state);
		assertEquals(0, menu().menuState);
		assertEquals("Exit", MenuScreen.menuLabels[0][7][0]);
		// the last of the 87 language strings lands where step 98 reads it
		assertEquals("Controls", MenuScreen.controlsText[0]);
	}

	@Test
	public void mainMenuWrapsAndSoftKeysSelectAndGoBack() throws Exception {
		toMainMenu();
		// Moving up from the top wraps to entry 7, and moving down from there goes to 1.
		key(UP);
		assertEquals(7, menu().menuItem);
		key(DOWN);
		assertEquals(1, menu().menuItem);
		key(DOWN);
		key(DOWN);
		assertEquals(3, menu().menuItem);
		key(SOFT_LEFT);
		assertEquals(6, menu().menuState);
		// Backing out of a page returns to the main menu on the entry that opened it.
		key(SOFT_RIGHT);
		assertEquals(0, menu().menuState);
		assertEquals(3, menu().menuItem);
	}

	@Test
	public void optionsToggleMusicCycleDifficultyAndSave() throws Exception {
		toMainMenu();
		openMainItem(4);
		assertEquals(2, menu().menuState);
		// The test waits for any pending music start to finish before toggling.
		waitFor(() -> GameCore.musicStartDelay == 0, 3000);
		boolean music = GameCore.isMusicEnabled;
		key(SOFT_LEFT);
		assertEquals(!music, GameCore.isMusicEnabled);
		key(DOWN);
		int difficulty = GameScreen.difficultyLevel;
		key(SOFT_LEFT);
		// Difficulty cycles through 0, 1 and 2.
		assertEquals((difficulty + 1) % 3, GameScreen.difficultyLevel);
		key(SOFT_RIGHT);
		assertEquals(0, menu().menuState);
		assertEquals(4, menu().menuItem);
		// a restart reads the same settings back from the store
		int state = freeze();
		GameCore.isMusicEnabled = music;
		GameScreen.difficultyLevel = difficulty;
		menu().loadAllRecords();
		assertEquals(!music, GameCore.isMusicEnabled);
		assertEquals((difficulty + 1) % 3, GameScreen.difficultyLevel);
		TurricanCanvas.state = state;
	}

	@Test
	public void informationListsScrollAndIconsShow() throws Exception {
		toMainMenu();
		openMainItem(5);
		key(DOWN);
		key(SOFT_LEFT);
		assertEquals(100, menu().menuState);
		// The controls page wraps into more than 8 lines, so it has room to scroll; menuItem then
		// serves as the scroll top.
		assertArrayEquals(MenuScreen.controlsText, GameCore.textResult);
		assertTrue(GameCore.textResult.length > 8);
		hold(DOWN, 1500);
		assertTrue(menu().menuItem > 0);
		int top = menu().menuItem;
		hold(UP, 600);
		assertTrue(menu().menuItem < top);
		// Leaving returns to the information list on entry 2; selecting entry 9 stays on the list.
		key(SOFT_RIGHT);
		assertEquals(5, menu().menuState);
		assertEquals(2, menu().menuItem);
		for (int i = 2; i < 9; i++) {
			key(DOWN);
		}
		key(SOFT_LEFT);
		assertEquals(5, menu().menuState);
		assertEquals(9, menu().menuItem);
	}

	@Test
	public void aboutTextScrollsByItself() throws Exception {
		toMainMenu();
		openMainItem(6);
		assertEquals(3, menu().menuState);
		int y = menu().scrollY;
		// The about page scrolls with no key pressed, so 300 ms of waiting must move it.
		Thread.sleep(300);
		assertNotEquals(y, menu().scrollY);
		key(SOFT_RIGHT);
		assertEquals(0, menu().menuState);
		assertEquals(6, menu().menuItem);
	}

	@Test
	public void tenStarsOpenTheHiddenPage() throws Exception {
		toMainMenu();
		for (int i = 0; i < 10; i++) {
			// Key code 42 is the star key in MIDP.
			key(42);
		}
		assertEquals(7, menu().menuState);
		key(SOFT_RIGHT);
		assertEquals(0, menu().menuState);
	}

	@Test
	public void pausePageResumesTheStage() throws Exception {
		toMainMenu();
		for (int i = 0; i < 10; i++) {
			key(42);
		}
		// Selecting on the hidden page starts a stage, and a select during play opens the pause
		// menu, state 4.
		key(SOFT_LEFT);
		waitFor(() -> TurricanCanvas.state == 6, 5000);
		assertEquals(0, GameScreen.state);
		key(SOFT_LEFT);
		assertEquals(2, TurricanCanvas.state);
		assertEquals(4, menu().menuState);
		// options from here keep the difficulty locked
		key(DOWN);
		key(SOFT_LEFT);
		assertEquals(2, menu().menuState);
		int difficulty = GameScreen.difficultyLevel;
		key(DOWN);
		assertEquals(1, menu().menuItem);
		key(SOFT_RIGHT);
		assertEquals(4, menu().menuState);
		key(UP);
		key(SOFT_LEFT);
		assertEquals(6, TurricanCanvas.state);
		assertEquals(difficulty, GameScreen.difficultyLevel);
		key(SOFT_LEFT);
		key(DOWN);
		key(DOWN);
		// The third entry of the pause menu leaves for the main menu.
		key(SOFT_LEFT);
		assertEquals(0, menu().menuState);
	}

	@Test
	public void levelSelectShowsGridAndGoesBackToItsEntry() throws Exception {
		toMainMenu();
		openMainItem(2);
		waitFor(() -> TurricanCanvas.state == 6, 3000);
		assertEquals(3, GameScreen.state);
		// The model's angle changes when the cursor moves, which shows the grid is live.
		int angle = GameCore.gameScreen.modelTable[0][3];
		key(RIGHT);
		assertEquals(1, GameCore.gameScreen.cursorCol);
		assertNotEquals(angle, GameCore.gameScreen.modelTable[0][3]);
		key(SOFT_RIGHT);
		assertEquals(2, TurricanCanvas.state);
		assertEquals(0, menu().menuState);
		assertEquals(2, menu().menuItem);
	}

	@Test
	public void recordStoreRoundTripsBothSlots() throws Exception {
		int state = freeze();
		GameScreen.tileScores[1][2] = 300;
		GameScreen.tileAvailable[2][4] = 4;
		GameScreen.diamondCounts[0][3] = -1;
		GameCore.isAmbientOn = false;
		TurricanCanvas.languageIndex = 3;
		// saveRecord is private, so reflection saves slot 0 and slot 1 before the fields are
		// cleared and reloaded.
		java.lang.reflect.Method save = MenuScreen.class.getDeclaredMethod("saveRecord", int.class);
		save.setAccessible(true);
		save.invoke(menu(), 0);
		save.invoke(menu(), 1);
		GameScreen.tileScores[1][2] = 0;
		GameScreen.tileAvailable[2][4] = 0;
		GameScreen.diamondCounts[0][3] = 0;
		GameCore.isAmbientOn = true;
		TurricanCanvas.languageIndex = 0;
		menu().loadAllRecords();
		assertEquals(300, GameScreen.tileScores[1][2]);
		assertEquals(4, GameScreen.tileAvailable[2][4]);
		assertEquals(-1, GameScreen.diamondCounts[0][3]);
		assertFalse(GameCore.isAmbientOn);
		assertEquals(3, TurricanCanvas.languageIndex);
		TurricanCanvas.languageIndex = 0;
		GameCore.isAmbientOn = true;
		TurricanCanvas.state = state;
	}

	@Test
	public void wrapTextBreaksAtSpacesAndCarets() throws Exception {
		int state = freeze();
		// A caret breaks the line and a double caret leaves an empty line. Text that fits exactly
		// stays on one line, and a word with no space is cut at the width.
		menu().wrapText("one two^^three", 1000, MenuScreen.boldFont);
		assertArrayEquals(new String[] { "one two", "", "three" }, GameCore.textResult);
		int width = MenuScreen.boldFont.stringWidth("aaaa bbbb");
		menu().wrapText("aaaa bbbb cccc", width, MenuScreen.boldFont);
		assertArrayEquals(new String[] { "aaaa bbbb", "cccc" }, GameCore.textResult);
		menu().wrapText("abcdefghij", MenuScreen.boldFont.stringWidth("abcd"), MenuScreen.boldFont);
		assertEquals("abcd", GameCore.textResult[0]);
		TurricanCanvas.state = state;
	}

	@Test
	public void playMusicRecordsFirstThenStarts() throws Exception {
		int state = freeze();
		GameCore.musicStartDelay = 1;
		GameCore.isMusicEnabled = true;
		GameCore.currentMusicTrack = 0;
		GameCore.isMusicPlaying = true;
		// With the delay at 1, the first call only clears it. The next call switches tracks and
		// stops play, and the third starts it. -1 keeps the current track, and with music disabled
		// play stops while the track stays.
		GameCore.playMusic(1);
		assertEquals(0, GameCore.musicStartDelay);
		assertEquals(0, GameCore.currentMusicTrack);
		GameCore.playMusic(1);
		assertFalse(GameCore.isMusicPlaying);
		assertEquals(1, GameCore.currentMusicTrack);
		GameCore.playMusic(1);
		assertTrue(GameCore.isMusicPlaying);
		GameCore.playMusic(1);
		assertTrue(GameCore.isMusicPlaying);
		GameCore.isMusicPlaying = false;
		GameCore.playMusic(-1);
		assertEquals(1, GameCore.currentMusicTrack);
		GameCore.isMusicEnabled = false;
		GameCore.isMusicPlaying = true;
		GameCore.playMusic(0);
		assertFalse(GameCore.isMusicPlaying);
		assertEquals(1, GameCore.currentMusicTrack);
		GameCore.isMusicEnabled = true;
		TurricanCanvas.state = state;
	}

	/**
	 * The test steps down until the wanted entry is selected, then selects it.
	 */
	private static void openMainItem(int item) throws InterruptedException {
		while (menu().menuItem != item) {
			key(DOWN);
		}
		key(SOFT_LEFT);
	}
}
