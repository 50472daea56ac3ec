/*
 * Starts the MIDlet once with the splash screens left on, then checks the splash hand-off and the
 * quit flow. Quitting must ask first, accept a no that returns to Exit, then save both record
 * stores and shut the canvas down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest extends MidletHarness {
	@BeforeClass
	public static void startMidlet() throws Exception {
		// This must be set before the shared start, because the harness reads it when the MIDlet
		// launches.
		skipSplashes = false;
		MidletHarness.startMidlet();
	}

	@Test
	public void bothSplashesShowBeforeTheMenu() {
		// the first splash image is dropped when the second one takes over
		assertNull(GameCore.splashTHQImage);
		assertFalse(canvas.skipRequested);
		assertEquals(2, TurricanCanvas.state);
	}

	@Test
	public void exitAsksThenSavesBothStoresAndEnds() throws Exception {
		waitFor(() -> menu().inputActive, 2000);
		// UP from the first entry wraps to Exit.
		key(UP);
		key(SOFT_LEFT);
		assertEquals(200, menu().menuState);
		assertTrue(MenuScreen.quitQuestion.startsWith(GameCore.textResult[0]));
		// Declining returns to the main menu with Exit still selected.
		key(SOFT_RIGHT);
		assertEquals(0, menu().menuState);
		assertEquals(7, menu().menuItem);
		key(SOFT_LEFT);
		// The second select answers yes to the question.
		key(SOFT_LEFT);
		waitFor(() -> TurricanMidlet.gameCanvas == null, 5000);
		assertTrue(!TurricanCanvas.running);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList("TurricanRMS0", "TurricanRMS1")));
	}
}
