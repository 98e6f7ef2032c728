/*
 * Covers the first-run download that GetContentActivity shows above the front page, the upgrade of
 * a database left by the first schema version, and the full resync started from the profile
 * screen. Progress is watched through the dialog's text and loader views, and results are checked
 * by counting provider rows with count, which SyncPushTest also imports. The KeyStore key "0"
 * reads "0" after a failed download and "1" after a successful one; the upgrade test stores "1" to
 * stand for a finished first run, and a later launch after a completed download goes straight to
 * the front page.
 */
package selrolor.kultur.thisted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;
import selrolor.kultur.frontpage.FrontPageActivity;
import selrolor.kultur.frontpage.SplashActivity;
import selrolor.kultur.inviationsystem.InvitationsActivity;
import selrolor.kultur.providers.ArticleModel;
import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.Events;
import selrolor.kultur.providers.GeoPointModel;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.providers.PlaceEvents;
import selrolor.kultur.providers.Places;
import selrolor.kultur.providers.RouteModel;
import selrolor.kultur.providers.ThistedContentProvider;
import stubs.server.ReplacementServer;

/** The first-run download (with and without login, and when the server cannot be reached) and the resync. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunDownloadTest {

	@Test
	public void withoutLoginDownloadsEverythingStepByStepAndTheNextStartSkipsIt() throws Exception {
		AppDriver app = new AppDriver();
		app.launch();
		// the launcher's front page, under the first-run screen
		assertTrue(app.top() instanceof GetContentActivity);
		// The bottom of the stack is the launcher's front page.
		assertTrue(app.stack.get(0).controller.get() instanceof FrontPageActivity);
		final List<String> steps = new ArrayList<String>();
		((TextView) app.view("cdialog_progress_text")).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { steps.add(s.toString()); }
		});
		View loader = app.view("cdialog_loader");
		// Tapping this button starts the download, and the recorded steps follow it.
		app.click("cdialog_cancel_button");

		assertEquals(Arrays.asList("Opretter forbindelse (1 / 8)", "Henter Data (2 / 8)", "Sætter Kategorier (3 / 8)", "Sætter Steder  (4 / 8)",
				"Sætter Events (5 / 8)", "Sætter Spots (6 / 8)", "Sætter Artikelsider (7 / 8)", "Sætter Ruter (8 / 8)", "Alt hentet"), steps);
		// The loader's private progress field is read by reflection; above 0.99 means full while
		// allowing for floating-point rounding.
		java.lang.reflect.Field progress = loader.getClass().getDeclaredField("progress");
		progress.setAccessible(true);
		assertTrue("loader filled: " + progress.get(loader), (Double) progress.get(loader) > 0.99);
		assertEquals("Indhold hentet, velkommen til Mit Thy", ShadowToast.getTextOfLatestToast());

		// the front page again, its tiles counting what came down: 34 places,
		// of the 16 events those still to come, 5 spot pictures, 3 routes; the 17 articles are stored
		assertTrue(app.top() instanceof FrontPageActivity);
		// Only one screen remains, so the first-run screen has finished.
		assertEquals(1, app.stack.size());
		assertTrue(app.texts().containsAll(List.of("STEDER", "ARRANGEMENTER", "THY LIV", "MIN KOMMUNE", "BRUG KOMMUNEN")));
		assertEquals(16, count(Events.CONTENT_URI, null));
		// Two tiles are labelled "Alle": the first counts places, the other only events that start
		// after now; if 10 of the 16 events lay ahead, the expected tile would be "Alle=10".
		String upcoming = "Alle=" + count(Events.CONTENT_URI, "event_time_start > ?", "" + System.currentTimeMillis());
		List<String> tiles = tiles(app.top().getWindow().getDecorView());
		assertEquals("Alle=34", tiles.get(0));
		assertTrue(tiles.toString(), tiles.contains(upcoming) && tiles.contains("Vores Thy=5") && tiles.contains("Ruter=3"));
		assertEquals(17, count(ArticleModel.CONTENT_URI, null));

		// the next start goes straight to the front page
		app.launch();
		assertTrue(app.top() instanceof FrontPageActivity);
		// The second launch pushes a new front page, giving two screens.
		assertEquals(2, app.stack.size());
	}

	@Test
	public void afterLoginTheDownloadCarriesTheUsersFavouritesAndSubscriptions() {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		assertTrue(app.top() instanceof FrontPageActivity);
		assertEquals(1, app.stack.size());
		// demo's favourite places 7 and 10 and subscribed categories 260 and 290, as the server has them for demo
		assertEquals(2, count(Places.CONTENT_URI, "place_favorite = ? AND place_place_id IN (?, ?)", "1", "7", "10"));
		assertEquals(2, count(Places.CONTENT_URI, "place_favorite = ?", "1"));
		assertEquals(2, count(EventCategories.CONTENT_URI, "subscribed = ? AND cat_id IN (?, ?)", "1", "260", "290"));
		assertEquals(2, count(EventCategories.CONTENT_URI, "subscribed = ?", "1"));
	}

	@Test
	public void unreachableServerOffersBothButtonsAgainAndALaterTrySucceeds() {
		AppDriver app = new AppDriver();
		app.launch();
		// The server is stopped before the download is started.
		app.server.stop();
		ReplacementServer again = null;
		try {
			app.click("cdialog_cancel_button");
			assertTrue(app.top() instanceof GetContentActivity);
			assertTrue(app.text(), app.texts().contains("Kunne ikke hente data"));
			assertEquals(View.VISIBLE, app.view("cdialog_cancel_button").getVisibility());
			assertEquals(View.VISIBLE, app.view("cdialog_continue_button").getVisibility());
			assertEquals("Indehold kunne ikke hentes - kontroller netværksforbindelse", ShadowToast.getTextOfLatestToast());
			// The default argument "0" would also be returned if nothing were stored, so this
			// allows for a missing flag as well.
			assertEquals("0", KeyStore.getValue("0", "0", app.top()));

			// Restarting on the same port lets the app reach the server at the address it already
			// uses.
			again = ReplacementServer.start(app.server.port());
			app.click("cdialog_cancel_button");
			assertTrue(app.top() instanceof FrontPageActivity);
			assertEquals(1, app.stack.size());
			assertEquals("1", KeyStore.getValue("0", "0", app.top()));
		} finally {
			// Stopping in finally frees the port even if an assertion above fails.
			if (again != null) {
				again.stop();
			}
		}
	}

	@Test
	public void anInstallOfTheFirstVersionIsUpgradedAndFetchesItsContentAnew() {
		// the first version's database after its download: no share links, routes or subscription times yet
		SQLiteDatabase db = new ThistedContentProvider.DatabaseHelper(AppDriver.app()).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE name = ?", new String[] { "place_events_view" });
		c.moveToFirst();
		// The stored view definition is edited to leave out the column, so the view can be
		// recreated after the column is dropped; the view must be dropped before the column for
		// the ALTER to run.
		String view = c.getString(0).replace(" events_table.share_url_link,", "");
		c.close();
		for (String sql : new String[] { "DROP VIEW place_events_view", "ALTER TABLE events_table DROP COLUMN share_url_link", view,
				"ALTER TABLE event_categories DROP COLUMN time_subscribed", "DROP TABLE " + RouteModel.TABLE_NAME, "DROP TABLE " + GeoPointModel.TABLE_NAME }) {
			db.execSQL(sql);
		}
		// Marking the first run as done means the content fetched below comes from the upgrade,
		// not from the first-run screen.
		ContentValues firstRunDone = new ContentValues();
		firstRunDone.put(KeyStore.KEY, "0");
		firstRunDone.put(KeyStore.OBJECT, "1");
		db.insert("keystore_table", null, firstRunDone);
		// A lower stored version makes SQLiteOpenHelper run its upgrade the next time the app
		// opens the database.
		db.setVersion(1);
		db.close();

		AppDriver app = new AppDriver();
		app.launch();
		assertTrue(app.top() instanceof FrontPageActivity);
		assertEquals(1, app.stack.size());
		assertEquals("Indhold hentet, velkommen til Mit Thy", ShadowToast.getTextOfLatestToast());
		assertEquals(16, count(Events.CONTENT_URI, "share_url_link LIKE ?", app.server.baseUrl() + "/events/%"));
		// Every row of the place-events view must carry a share link.
		assertEquals(count(PlaceEvents.CONTENT_URI, null), count(PlaceEvents.CONTENT_URI, "share_url_link LIKE ?", app.server.baseUrl() + "/events/%"));
		assertEquals(3, count(RouteModel.CONTENT_URI, null));
	}

	@Test
	public void backOnTheFirstRunScreenClosesTheApp() {
		AppDriver app = new AppDriver();
		app.launch();
		app.back();
		// the front page has ended with it (a splash still fading out ends by itself)
		for (AppDriver.Screen screen : app.stack) {
			assertTrue(screen.controller.get() instanceof SplashActivity);
		}
	}

	@Test
	public void resyncFromTheProfileReplacesTheStoredContent() {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		app.click("btn_profile");
		assertTrue(app.top() instanceof InvitationsActivity);
		// an event that the server no longer has, and one that it got since
		ContentValues gone = new ContentValues();
		gone.put("event_event_id", 999);
		gone.put("event_title", "Aflyst");
		// This event exists only locally, so the resync must remove it.
		app.top().getContentResolver().insert(Events.CONTENT_URI, gone);
		app.server.addEvent(901, 260, "Vinterkoncert", 2);

		app.click("sync_resync_all");
		assertTrue(app.top() instanceof InvitationsActivity);
		assertEquals("Alt hentet", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(Events.CONTENT_URI, "event_event_id = ?", "999"));
		assertEquals(1, count(Events.CONTENT_URI, "event_event_id = ? AND event_title = ?", "901", "Vinterkoncert"));
		// The 16 downloaded events plus 901 make 17.
		assertEquals(17, count(Events.CONTENT_URI, null));
	}

	/**
	 * A null where counts every row; the cursor is closed before returning, and extra arguments
	 * fill the where's placeholders in order.
	 */
	static int count(Uri uri, String where, String... args) {
		Cursor c = AppDriver.app().getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** "label=count" of each front-page tile, in view order. */
	private static List<String> tiles(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// findViewById searches v and all its descendants, so the check that label is a direct
		// child counts each tile once, at its own level, instead of once for every ancestor.
		TextView label = (TextView) v.findViewById(R.id.textView1), count = (TextView) v.findViewById(R.id.textViewCount);
		if (label != null && count != null && label.getParent() == v) {
			out.add(label.getText() + "=" + count.getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
