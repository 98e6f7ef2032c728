/*
 * Tests the alarm-driven daily sync and push messages against the replacement server: new server
 * events are stored, a notification counts the new invitations, and after each sync exactly one
 * alarm must be set for the stored sync time. notifications collects the titles of active
 * notifications, and assertArmedAtSyncTime checks the scheduled alarm. The tests also cover a
 * stopped server, no network, error responses, unticked notifications and push switched off from
 * the profile.
 */
package selrolor.kultur.thisted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrolor.kultur.thisted.FirstRunDownloadTest.count;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.service.notification.StatusBarNotification;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;
import selrolor.kultur.articlesystem.NewsActivity;
import selrolor.kultur.frontpage.FrontPageActivity;
import selrolor.kultur.inviationsystem.InvitationsActivity;
import selrolor.kultur.providers.Events;
import selrolor.kultur.providers.KeyStore;
import stubs.server.ReplacementServer;

/** The daily background sync that the alarm runs, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class SyncPushTest {

	/**
	 * The receive action followed by the message text, in the form the driver's broadcast accepts.
	 */
	static final String PUSH = "com.google.android.c2dm.intent.RECEIVE?message=Nyt fra kommunen";

	@Test
	public void alarmSyncBringsTheServersNewEventsNotifiesAndArmsAgain() throws Exception {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		// the invitations seen so far
		app.click("btn_invites");
		app.back();
		app.server.addEvent(901, 260, "Vinterkoncert", 2);
		app.server.addEvent(902, 290, "Vintervandring", 4);

		app.alarm();
		assertEquals(1, count(Events.CONTENT_URI, "event_event_id = ? AND event_title = ?", "901", "Vinterkoncert"));
		assertEquals(1, count(Events.CONTENT_URI, "event_event_id = ? AND event_title = ?", "902", "Vintervandring"));
		assertEquals("Mit Thy opdateret", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("2 nye invitationer fra Mit Thy"), notifications());
		assertArmedAtSyncTime(app);

		// Tapping the notification leaves the front page as the only screen.
		app.notification();
		assertTrue(app.top() instanceof FrontPageActivity);
		assertEquals(1, app.stack.size());
	}

	@Test
	public void syncPostsNothingWhenTheServerIsDownOrNotificationsAreUntickedAndStaysArmed() throws Exception {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		app.server.stop();
		ReplacementServer again = null;
		try {
			// With the server down, no notification appears, but the alarm must still be set
			// again.
			app.alarm();
			assertEquals(List.of(), notifications());
			assertArmedAtSyncTime(app);

			again = ReplacementServer.start(app.server.port());
			again.addEvent(901, 260, "Vinterkoncert", 2);
			app.click("btn_profile");
			// Unticking notifications lets the sync store event 901 but post nothing.
			app.click("sync_set_notification_box");
			app.alarm();
			assertEquals(1, count(Events.CONTENT_URI, "event_event_id = ?", "901"));
			assertEquals(List.of(), notifications());
			assertArmedAtSyncTime(app);
		} finally {
			if (again != null) {
				again.stop();
			}
		}
	}

	@Test
	public void aSyncWithoutNetworkLeavesWhatChangedMeanwhileToTheNextOne() throws Exception {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		app.server.addEvent(901, 260, "Vinterkoncert", 2);
		ConnectivityManager cm = (ConnectivityManager) app.top().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network is kept so that it can be restored after the offline alarm.
		NetworkInfo network = cm.getActiveNetworkInfo();
		ShadowConnectivityManager device = shadowOf(cm);
		device.setActiveNetworkInfo(null);
		app.alarm();
		// Offline, the alarm fetches nothing; with the network restored, the next alarm brings 901
		// in.
		assertEquals(0, count(Events.CONTENT_URI, "event_event_id = ?", "901"));
		device.setActiveNetworkInfo(network);
		app.alarm();
		assertEquals(1, count(Events.CONTENT_URI, "event_event_id = ?", "901"));
	}

	@Test
	public void syncsStillReachTheServerAfterItAnsweredWithErrors() throws Exception {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		app.server.stop();
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), app.server.port()), 0);
		// Every path answers 503 with a five-byte body, and the declared length 5 matches the 5
		// bytes of "Fejl!".
		failing.createContext("/", ex -> {
			ex.sendResponseHeaders(503, 5);
			ex.getResponseBody().write("Fejl!".getBytes());
			ex.close();
		});
		failing.start();
		ReplacementServer again = null;
		try {
			// Two syncs in a row meet the error responses before the real server returns on the
			// same port.
			app.alarm();
			app.alarm();
			failing.stop(0);
			again = ReplacementServer.start(app.server.port());
			again.addEvent(901, 260, "Vinterkoncert", 2);
			app.alarm();
			assertEquals(1, count(Events.CONTENT_URI, "event_event_id = ?", "901"));
		} finally {
			// Stopping again in finally frees the port if anything above fails before the first
			// stop.
			failing.stop(0);
			if (again != null) {
				again.stop();
			}
		}
	}

	@Test
	public void pushMessageNotifiesAndOpensTheNewsUnlessPushIsOff() throws Exception {
		AppDriver app = new AppDriver().loggedIn("demo", "demo1234");
		// the id that GCM handed out is stored
		assertEquals(GoogleCloudMessaging.getInstance(app.top()).register("YOUR_GCM_SENDER_ID"), KeyStore.getValue("CLOUD_ID", null, app.top()));

		app.broadcast(PUSH);
		assertEquals(List.of("Ny meddelse i Mit Thy"), notifications());
		app.notification();
		assertTrue(app.top() instanceof NewsActivity);
		assertTrue(app.text(), app.texts().contains("Ny cykelsti mellem Thisted og Nors"));

		app.back();
		app.click("btn_profile");
		assertTrue(app.top() instanceof InvitationsActivity);
		// After push is switched off, the same broadcast posts no notification.
		app.click("push_on_off");
		assertTrue(app.text(), app.texts().contains("Push er nu slået fra"));
		app.broadcast(PUSH);
		assertEquals(List.of(), notifications());
	}

	private static List<String> notifications() {
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> titles = new ArrayList<String>();
		// Only notifications still showing are listed, titles in the order the manager returns
		// them.
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			titles.add(n.getNotification().extras.getString(Notification.EXTRA_TITLE));
		}
		return titles;
	}

	/** The alarm is set for the stored sync time (16:MM:01), the next one to come. */
	private static void assertArmedAtSyncTime(AppDriver app) {
		AlarmManager am = (AlarmManager) app.top().getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm may be scheduled, so each sync replaces the previous alarm instead of
		// adding one.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		long at = shadowOf(am).peekNextScheduledAlarm().triggerAtTime;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(at);
		assertEquals(16, c.get(Calendar.HOUR_OF_DAY));
		// The minute is stored as text under sync_minute and parsed before comparing.
		assertEquals(Integer.parseInt(KeyStore.getValue("sync_minute", "", app.top())), c.get(Calendar.MINUTE));
		assertEquals(1, c.get(Calendar.SECOND));
		// The alarm lies ahead but within a day and a minute from now, so it is the next
		// occurrence of the sync time.
		assertTrue(at > System.currentTimeMillis() && at < System.currentTimeMillis() + 24 * 3600 * 1000L + 60000);
	}
}
