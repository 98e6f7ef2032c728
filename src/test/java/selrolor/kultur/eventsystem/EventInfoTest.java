/*
 * Checks the event details screen: the texts it shows for the jazz concert, the place page it
 * opens, and the intents its buttons hand to Android. It then follows the star button through
 * login to the user's list. Intents are read from the driver's toAndroid record through last,
 * newest last.
 */
package selrolor.kultur.eventsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.placesystem.PlaceInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class EventInfoTest {

	static Intent last(AppDriver app) {
		return app.toAndroid.get(app.toAndroid.size() - 1);
	}

	@Test
	public void detailsShowTheEventAndHandItsActionsToAndroid() {
		AppDriver app = CalendarTest.start("Koncert");
		app.item("cal_week_event_list", 0);
		assertTrue(app.top() instanceof EventInfoActivity);
		// The expected start is 19:30 today in the default zone, both for the shown date and for
		// the calendar intent's begin time.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 19);
		start.set(Calendar.MINUTE, 30);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		List<String> texts = app.texts();
		for (String t : new String[] { "Koncert", "Jazz på havnen", "Sommerjazz med lokale bands på kajen.", "kl. 19:30", "Gratis",
				new SimpleDateFormat("E dd MMM").format(start.getTime()), "Thisted Lystbådehavn\nHavnen 1, 7700 Thisted",
				"Arrangør: Thisted Jazzklub", "Tilføj til min liste" }) {
			assertTrue(t + " in " + texts, texts.contains(t));
		}

		// The place button opens the place page inside the app rather than sending an intent, so
		// it adds nothing to toAndroid.
		app.click("event_place_button");
		assertTrue(app.top() instanceof PlaceInfoActivity);
		assertTrue(app.texts().contains("Thisted Lystbådehavn"));
		app.back();

		app.click("event_directions_button");
		// The directions intent carries the place's coordinates as destination.
		assertEquals("http://maps.google.com/maps?daddr=56.9535,8.699", last(app).getDataString());
		app.click("event_ticket_button");
		assertEquals(Intent.ACTION_VIEW, last(app).getAction());
		assertEquals(app.server.baseUrl() + "/events/101", last(app).getDataString());
		app.click("event_calendar_button");
		assertEquals(Intent.ACTION_INSERT, last(app).getAction());
		assertEquals("Jazz på havnen", last(app).getStringExtra(CalendarContract.Events.TITLE));
		assertEquals(start.getTimeInMillis(), last(app).getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		app.click("event_share_button");
		// The share button's intent holds the send intent in EXTRA_INTENT, with the title and
		// event link as text.
		Intent share = last(app).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Jazz på havnen\n" + app.server.baseUrl() + "/events/101", share.getStringExtra(Intent.EXTRA_TEXT));
		// Directions, ticket, calendar and share: one intent each.
		assertEquals(4, app.toAndroid.size());
	}

	@Test
	public void starWhenLoggedOutLogsInFirstThenPutsTheEventOnMyList() {
		AppDriver app = CalendarTest.start("Ud i naturen");
		app.click("cal_panel_top");
		app.item("cal_week_event_list", 0);
		// Logged out, the star opens a dialog whose positive button leads to login; after login
		// the details screen is back on top, so the star is pressed again.
		app.click("event_star_event_button");
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.top() instanceof LoginFacebookActivity);
		app.login("demo", "demo1234");
		assertTrue(app.top() instanceof EventInfoActivity);
		app.click("event_star_event_button");
		// The button now offers removal, so the event is on the list.
		assertTrue(app.texts().contains("Fjern fra min liste"));
		app.back();
		app.click("cal_panel_mylist");
		assertTrue(app.texts().contains("Guidet tur i Nationalpark Thy"));
	}
}
