/*
 * Tests the logged-in profile area: invitations drawn from subscribed categories and favourite
 * places, with the front page's badge and tile count of new items. It also covers subscriptions
 * sent and fetched back, favourite places by distance, the sync alarm and stored switches, and
 * changing user or logging out. Each test starts from loggedIn with a user the test server knows,
 * and stored settings are read through KeyStore.
 */
package selrolor.kultur.inviationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;
import selrolor.kultur.eventsystem.EventInfoActivity;
import selrolor.kultur.frontpage.FrontPageActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.placesystem.PlaceInfoActivity;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.thisted.R;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** The front page's new-invites badge, or "" when it is hidden. */
	static String badge(AppDriver app) {
		// A hidden badge reads as an empty string, so no new invites compares equal to "".
		TextView badge = (TextView) app.view("badge_invites_count");
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/** The count on the Min Profil tile. */
	static String tileCount(AppDriver app) {
		List<String> texts = app.texts();
		// The count is the text just before the tile's label; with nothing new that text is
		// another label, as the Vores Thy check shows.
		return texts.get(texts.indexOf("Min Profil") - 1);
	}

	static boolean subscribed(AppDriver app, String category) {
		ViewGroup subs = (ViewGroup) app.view("subs_item_subs");
		for (int i = 0; i < subs.getChildCount(); i++) {
			View row = subs.getChildAt(i);
			// Finds the row by title and reads which drawable the radio image was made from;
			// radio_on means subscribed, and an unknown category fails the test.
			if (((TextView) row.findViewById(R.id.subs_title)).getText().toString().equals(category)) {
				ImageView radio = (ImageView) row.findViewById(R.id.subs_check_image);
				return shadowOf(radio.getDrawable()).getCreatedFromResId() == R.drawable.radio_on;
			}
		}
		throw new AssertionError(category);
	}

	@Test
	public void invitesListSubscribedAndFavouritePlaceEventsAndTheFrontPageCountsWhatIsNew() {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		// Four new invites before any are viewed.
		assertEquals("4", badge(app));
		app.click("btn_invites");
		List<String> texts = app.texts();
		for (String t : new String[] { "Jazz på havnen", "Guidet tur i Nationalpark Thy", "Rock i Klubben", "Surfkursus i Klitmøller" }) {
			assertTrue(t + " in " + texts, texts.contains(t));
		}
		// The revue is left out; its category Teater is not subscribed for demo, as the next test
		// checks.
		assertFalse(texts.contains("Thy-revyen"));
		assertTrue(texts.indexOf("I dag") < texts.indexOf("Jazz på havnen"));
		app.item("invitations_listview", 1);
		assertTrue(app.top() instanceof EventInfoActivity);
		assertTrue(app.texts().contains("Jazz på havnen"));
		app.back();
		app.back();
		// Viewing the invites clears the badge once back on the front page.
		assertEquals("", badge(app));
		LocationManager gps = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
		// No location listeners remain once the invitations screen is left.
		assertEquals("the screen left wants no more fixes", List.of(), shadowOf(gps).getLocationUpdateListeners());
		app.clickText("THY LIV");
		assertEquals("Vores Thy", tileCount(app));

		// a new concert reaches the app with the daily sync; at midnight, it opens tomorrow's group
		app.server.addEventAt(903, 260, "Nytårskoncert", LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		// The broadcast runs the sync; opening and closing the info screen brings the front page
		// back so its tile shows +1.
		app.broadcast("selrolor.kultur.thisted.TRIGGER_ALARM");
		app.click("fp_info_button");
		app.back();
		assertEquals("+1", tileCount(app));
		app.click("btn_invites");
		texts = app.texts();
		assertEquals(1, Collections.frequency(texts, "I dag"));
		assertNotEquals("I dag", texts.get(texts.indexOf("Nytårskoncert") - 2));
	}

	@Test
	public void subscriptionsAreSentAndComeBackWithTheNextDownload() {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		app.click("btn_profile");
		app.click("invitations_panel_abonnementer");
		assertTrue(subscribed(app, "Koncert"));
		assertFalse(subscribed(app, "Teater"));
		// Tapping a row toggles its subscription: Teater on, Koncert off.
		app.clickText("Teater");
		app.clickText("Koncert");
		assertTrue(subscribed(app, "Teater"));

		app.click("invitations_panel_notifications");
		// Resyncing fetches everything again, and the changed subscriptions come back: invites now
		// include the revue and Rock i Klubben drops out.
		app.click("sync_resync_all");
		assertEquals("Alt hentet", ShadowToast.getTextOfLatestToast());
		app.click("invitations_panel_abonnementer");
		assertTrue(subscribed(app, "Teater"));
		assertFalse(subscribed(app, "Koncert"));
		app.click("invitations_panel_invites");
		List<String> texts = app.texts();
		assertTrue(texts.contains("Thy-revyen"));
		assertFalse(texts.contains("Rock i Klubben"));
	}

	@Test
	public void favouritesTabListsFavouritePlacesNearestFirstAndOpensThem() {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		app.clickText("THY LIV");
		app.clickText("Min Profil");
		app.click("invitations_panel_favs");
		List<String> texts = app.texts();
		// Places come under distance bands, each band header followed by the place and its
		// distance, nearest first.
		int first = texts.indexOf("Indenfor 100 meter");
		assertEquals(List.of("Indenfor 100 meter", "Museet for Thy", "55 m", "Indenfor 300 meter", "Kino1-2-3 Thisted", "240 m"),
				texts.subList(first, first + 6));
		// Position 1 is the museum, after the first band header.
		app.item("invitations_listview", 1);
		assertTrue(app.top() instanceof PlaceInfoActivity);
		assertTrue(app.texts().contains("Museet for Thy"));
	}

	@Test
	public void settingsArmTheSyncAlarmAndStoreTheSwitches() {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		app.click("btn_profile");
		AlarmManager alarms = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);

		app.click("sync_set_time");
		((TimePickerDialog) app.dialog()).updateTime(7, 30);
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("07:30", ((TextView) app.view("sync_set_time")).getText().toString());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

		// A long click turns the sync off and cancels the alarm.
		app.longClick("sync_set_time");
		assertEquals("Ingen opdateringer", ((TextView) app.view("sync_set_time")).getText().toString());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		app.click("push_on_off");
		assertEquals("Push er nu slået fra", ((TextView) app.view("push_on_off")).getText().toString());
		// Push off is stored as nope under push_active; turning it on again removes the key, read
		// back as null.
		assertEquals("nope", KeyStore.getValue("push_active", null, app.top()));
		app.click("push_on_off");
		assertNull(KeyStore.getValue("push_active", null, app.top()));

		app.click("sync_set_notification_box");
		// The notification box stores 1 under DO_NOT_NOTIFY, whose default read here is 0.
		assertEquals("1", KeyStore.getValue("DO_NOT_NOTIFY", "0", app.top()));
	}

	@Test
	public void changeUserFetchesAgainAndLogOutClearsTheUser() {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		app.click("btn_profile");
		// Changing user clears the stored username before the login screen shows; logging in as
		// anna returns to the invitations screen after a full fetch, with anna's invites instead
		// of demo's.
		app.click("sync_set_profile");
		assertTrue(app.top() instanceof LoginFacebookActivity);
		assertEquals("", KeyStore.getValue("culture_username", "", app.top()));
		app.login("anna", "anna1234");
		assertTrue(app.top() instanceof InvitationsActivity);
		assertEquals("Alt hentet", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("Brugernavn: anna"));
		app.click("invitations_panel_invites");
		assertTrue(app.texts().contains("Foredrag: Thys natur"));
		assertFalse(app.texts().contains("Rock i Klubben"));

		app.click("invitations_panel_notifications");
		// Logging out returns to the front page with no stored user and a closed Facebook session,
		// so the next fetch has no user and Min liste is empty.
		app.click("sync_logout");
		assertTrue(app.top() instanceof FrontPageActivity);
		assertEquals("", KeyStore.getValue("culture_username", "", app.top()));
		assertTrue(com.facebook.Session.getActiveSession().isClosed());
		// fetched again without a user: no starred events
		app.clickText("ARRANGEMENTER");
		app.clickText("Alle");
		app.dialogButton(DialogInterface.BUTTON_POSITIVE); // the calendar's help
		app.click("cal_panel_mylist");
		assertTrue(app.texts().contains("Ingen arrangementer fundet"));
	}
}
