package selrolor.kultur.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;

/** The rate-the-app prompt after more than 420 seconds in the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

	/**
	 * Seven minutes on the info screen, then back to the front page. CultureActivity counts a screen's
	 * time from its resume by the wall clock (System.currentTimeMillis), which Robolectric does not
	 * drive: the screen's start is moved 421 s back instead, as if the user had stayed that long.
	 */
	private static void sevenMinutesOnInfo(AppDriver app) {
		app.click("fp_info_button");
		assertNull(app.dialog());
		CultureActivity.timeStart -= 421000;
		app.back();
	}

	@Test
	public void promptOpensOnTheNextScreenAndYesOpensTheStore() {
		AppDriver app = new AppDriver().frontPage();
		sevenMinutesOnInfo(app);
		assertTrue(app.top() instanceof FrontPageActivity);
		assertNotNull(app.dialog());
		assertTrue(app.texts().contains("Bed\u00f8m Mit Thy"));
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent store = app.toAndroid.get(app.toAndroid.size() - 1);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=selrolor.kultur.thisted", store.getDataString());
		sevenMinutesOnInfo(app);
		assertNull(app.dialog());
	}

	@Test
	public void laterStartsTheCountAgain() {
		AppDriver app = new AppDriver().frontPage();
		sevenMinutesOnInfo(app);
		app.dialogButton(DialogInterface.BUTTON_NEUTRAL);
		app.click("fp_info_button");
		assertNull(app.dialog());
		app.back();
		assertNull(app.dialog());
		sevenMinutesOnInfo(app);
		assertNotNull(app.dialog());
	}

	@Test
	public void noStopsItForGoodAlsoAfterTheAppIsStartedAgain() {
		AppDriver app = new AppDriver().frontPage();
		sevenMinutesOnInfo(app);
		app.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		sevenMinutesOnInfo(app);
		assertNull(app.dialog());
		app.back(); // leaves the app

		app = new AppDriver(); // a new process
		app.launch();
		assertTrue(app.top() instanceof FrontPageActivity);
		assertNull(app.dialog());
		sevenMinutesOnInfo(app);
		assertNull(app.dialog());
	}
}
