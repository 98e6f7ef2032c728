/*
 * Drives the commune screen's news and jobs tiles through AppDriver against the test server's
 * items. It checks the listed rows, the article a news row opens, the browser intent a job row
 * sends, and the empty texts shown once the server is stopped. Each test starts from communeInfo
 * on a fresh driver, and expected dates come from day, so they follow the day the test runs.
 */
package selrolor.kultur.articlesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;

/** News and jobs, fetched from the server. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	/**
	 * Shared entry point: a new front page, then the commune section, so the returned driver is on
	 * that section's screen and ready for a tile click.
	 */
	static AppDriver communeInfo() {
		AppDriver app = new AppDriver().frontPage();
		app.clickText("MIN KOMMUNE");
		return app;
	}

	/** The server dates news and jobs by whole days from today, at the time of day it gives them. */
	private static String day(int days, String pattern) {
		// Moves today by whole days in the default zone and formats with the given pattern in the
		// default locale, which must match the app's formatting; with days = -3 on a Friday, the
		// date is the Tuesday before.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	@Test
	public void newsTileListsTitlesAndDatesAndRowOpensItsArticle() {
		AppDriver app = communeInfo();
		app.clickText("Meddelelser");
		assertTrue(app.top() instanceof NewsActivity);
		// Indices 2 to 5 skip the first two texts on screen and pair each title with its date,
		// yesterday's item before the one from three days back.
		assertEquals(Arrays.asList("Ny cykelsti mellem Thisted og Nors", day(-1, "E, dd MMM yyyy"), "Vejarbejde p\u00e5 Storegade",
				day(-3, "E, dd MMM yyyy")), app.texts().subList(2, 6));
		// The news screen's list answers to the id jobs_listview; position 1 is its second row,
		// the road-works item.
		app.item("jobs_listview", 1);
		assertTrue(app.top() instanceof ArticleActivity);
		assertTrue(app.texts().contains("Vejarbejde p\u00e5 Storegade"));
		// The body is read from the last data loaded into the WebView: the date, two line breaks,
		// then the text, so any change to that markup breaks the equality below.
		String body = shadowOf((WebView) app.view("article_text")).getLastLoadData().data;
		assertEquals(day(-3, "E, dd MMM yyyy") + "<br/><br/>Storegade er delvist sp\u00e6rret i tre uger p\u00e5 grund af ny bel\u00e6gning.", body);
	}

	@Test
	public void jobsTileListsJobsAndRowHandsItsAddressToAndroid() {
		AppDriver app = communeInfo();
		app.clickText("Ledige stillinger");
		assertTrue(app.top() instanceof JobsActivity);
		// Index 2 to 6 is the first job row: title, employer, description, a deadline 14 days
		// ahead in a different pattern from the news dates, and the place.
		assertEquals(Arrays.asList("P\u00e6dagog til b\u00f8rnehaven Solsikken", "Thisted Kommune",
				"Vi s\u00f8ger en p\u00e6dagog p\u00e5 32-37 timer om ugen fra 1. n\u00e6ste m\u00e5ned.", day(14, "dd. MMM yyyy"), "7700 Thisted"),
				app.texts().subList(2, 7));
		app.item("jobs_listview", 2);
		// The driver records intents handed to Android in toAndroid, newest last, so this is the
		// one sent by the row at position 2.
		Intent browser = app.toAndroid.get(app.toAndroid.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://job.thisted.example/3", browser.getDataString());

		// a device with no browser: the tap does nothing
		shadowOf(AppDriver.app()).checkActivities(true);
		app.item("jobs_listview", 0);
		assertTrue(app.top() instanceof JobsActivity);
	}

	@Test
	public void withoutServerNewsAndJobsShowTheirEmptyText() {
		AppDriver app = communeInfo();
		// Stopping the server before either tile opens makes both fetches fail; the loader wheel
		// must then be gone and each list shows its own empty text.
		app.stop();
		app.clickText("Meddelelser");
		assertEquals(View.GONE, app.view("jobs_loader_wheel").getVisibility());
		assertTrue(app.texts().contains("Ingen nyheder fundet"));
		app.back();
		app.clickText("Ledige stillinger");
		assertTrue(app.texts().contains("Ingen ledige stillinger fundet"));
	}
}
