/*
 * Tests the events calendar: the week strip and tabs, the rest-of-today tab under a zone whose
 * date differs from UTC's, and the top list narrowed by category, price, range and search. Events
 * at exact times are added to the test server before the front page opens. laterToday and
 * zoneOnAnotherDay first wait out a nearby midnight so those events keep today's date for the
 * test's length. The static helpers are shared by the package's other calendar tests.
 */
package selrolor.kultur.eventsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/** Two minutes from now, today: close to midnight it first waits for the next day. Call it before the server starts. */
	static long laterToday() {
		// Next midnight is tomorrow at 00:00:00.000 in the default zone; left is the time until
		// then.
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long left = midnight.getTimeInMillis() - System.currentTimeMillis();
		// Within five minutes of midnight it sleeps past it by one second, so the returned time,
		// at most three minutes ahead, falls on the test's date; at 23:57:30, left is 150 s, the
		// sleep 151 s, and the result about 00:02.
		if (left < 5 * 60000) {
			try {
				Thread.sleep(left + 1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Rounds down to the whole minute and adds two minutes: at 10:41:37 it returns 10:43:00,
		// shown as kl. 10:43.
		return System.currentTimeMillis() / 60000 * 60000 + 120000;
	}

	/** A zone whose date is not UTC's for at least ten minutes: UTC-12 in the UTC morning, UTC+14 later; close to UTC midnight it first waits for it. */
	static TimeZone zoneOnAnotherDay() throws InterruptedException {
		// Epoch time modulo one day is the UTC time of day, so this is the time left until UTC
		// midnight.
		long left = 86400000L - System.currentTimeMillis() % 86400000L;
		if (left < 10 * 60000) {
			Thread.sleep(left + 1000);
		}
		// Before 11:00 UTC it picks Etc/GMT+12, which is UTC-12 and still on the previous date
		// until 12:00 UTC; from 11:00 it picks Kiritimati at UTC+14, already on the next date
		// since 10:00 UTC.
		return TimeZone.getTimeZone(System.currentTimeMillis() % 86400000L < 11 * 3600000L ? "Etc/GMT+12" : "Pacific/Kiritimati");
	}

	static AppDriver start(String tile) {
		return start(new AppDriver().frontPage(), tile);
	}

	/**
	 * Opens the events section and the tile, then presses the positive button of the help dialog
	 * the calendar first shows, so callers get the calendar with no dialog.
	 */
	static AppDriver start(AppDriver app, String tile) {
		app.clickText("ARRANGEMENTER");
		app.clickText(tile);
		app.dialogButton(DialogInterface.BUTTON_POSITIVE); // the calendar's help
		return app;
	}

	static String rowText(AppDriver app, int position, String id) {
		ListView list = (ListView) app.view("cal_week_event_list");
		// getChildAt counts only rows on screen, so the adapter position is shifted by the first
		// visible position; a scrolled-out row gives null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		TextView t = (TextView) row.findViewById(app.id(id));
		// A text that is not visible counts as empty, which is how a row shows no time of its own.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	@Test
	public void weekTodayAndTopTabsListTheirEvents() {
		// Taken before the driver and its server are made, since laterToday may sleep across
		// midnight.
		long at = laterToday();
		AppDriver app = new AppDriver();
		// Both morning events share one start time; the third event should appear only after the
		// week switcher moves on.
		app.server.addEventAt(901, 210, "Morgenmøde A", at);
		app.server.addEventAt(902, 210, "Morgenmøde B", at);
		app.server.addEvent(903, 210, "Netværk om en uge", 7);
		app.frontPage();
		app.clickText("ARRANGEMENTER");
		app.clickText("Erhverv");
		assertTrue(app.top() instanceof EventsActivity);
		// The first visit shows the help; dismissing it with the negative button is what keeps it
		// away on the later visit checked at the end.
		assertTrue(app.text(), app.text().startsWith("Ved at bruge sorteringsknappen"));
		app.dialogButton(DialogInterface.BUTTON_NEGATIVE); // "Vis ikke igen"

		// the week strip, and this week's events of the tile's category with time, price and category
		List<String> week = app.texts();
		// Index 3 of the screen texts is the week strip's label.
		assertTrue(week.toString(), week.get(3).startsWith("UGE "));
		// Only the two events at laterToday's time are in this week's list.
		assertEquals(2, ((ListView) app.view("cal_week_event_list")).getCount());
		String time = new SimpleDateFormat("HH:mm").format(new Date(at));
		// Both rows show the same start time, formatted in the default zone.
		assertEquals(Collections.nCopies(2, "kl. " + time), List.of(rowText(app, 0, "event_time_text"), rowText(app, 1, "event_time_text")));
		assertEquals("Gratis", rowText(app, 0, "event_price_text"));
		assertEquals("Erhverv", rowText(app, 0, "event_cat_text"));
		// Switcher item 1 lists the week-ahead event and not today's.
		app.select("cal_week_switcher", 1);
		assertTrue(titles(app).contains("Netværk om en uge"));
		assertFalse(titles(app).contains("Morgenmøde A"));

		// the rest of today: the first event of each start time shows the time
		app.click("cal_panel_upcoming");
		assertEquals(2, ((ListView) app.view("cal_week_event_list")).getCount());
		assertEquals("Morgenmøde A", rowText(app, 0, "event_title"));
		// The upcoming tab writes the time with a dot, 10:43 as 10.43; the second row has the same
		// time and so shows none.
		assertEquals(time.replace(':', '.'), rowText(app, 0, "upcoming_event_time"));
		assertEquals("", rowText(app, 1, "upcoming_event_time"));

		// a row opens the event
		app.item("cal_week_event_list", 1);
		assertTrue(app.top() instanceof EventInfoActivity);
		assertTrue(app.texts().contains("Morgenmøde B"));
		app.back();
		// Two backs leave the event and then the calendar, so clicking the tile again shows
		// whether the help is still due.
		app.back();
		app.clickText("Erhverv");
		assertNull("the help comes no more", app.dialog());
	}

	@Test
	public void todayTabListsTheRestOfTheLocalDayWhereItIsAnotherDayInUtc() throws InterruptedException {
		// The default zone is swapped and restored in finally, since later tests in the same JVM
		// read it.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(zoneOnAnotherDay());
		try {
			// laterToday runs after the zone is set, so its midnight wait uses the new zone's day.
			long at = laterToday();
			AppDriver app = new AppDriver();
			app.server.addEventAt(901, 210, "Morgenmøde", at);
			// Today's event must be listed and tomorrow's not, although the UTC date is another
			// day, so the tab's today is the local day.
			app.server.addEvent(902, 210, "Netværk i morgen", 1);
			start(app.frontPage(), "Erhverv");
			app.click("cal_panel_upcoming");
			assertEquals(List.of("Morgenmøde"), titles(app));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void topTabRanksByListsAndTheSortPanelNarrowsIt() {
		AppDriver app = start("Alle");
		app.click("cal_panel_top");
		List<String> top = app.texts();
		// Each rank sits just before its title and the number of lists two texts after it: jazz
		// ranks 1 with 6, the guided tour 2 with 3.
		int jazz = top.indexOf("Jazz på havnen");
		assertEquals(List.of("1", "Jazz på havnen"), top.subList(jazz - 1, jazz + 1));
		assertEquals("6", top.get(jazz + 2));
		int tur = top.indexOf("Guidet tur i Nationalpark Thy");
		assertEquals(List.of("2", "Guidet tur i Nationalpark Thy"), top.subList(tur - 1, tur + 1));
		assertEquals("3", top.get(tur + 2));

		app.click("cal_settings_button");
		// With category Teater only the revue remains.
		select(app, "events_spinner_cat", "Teater");
		assertEquals(List.of("Thy-revyen"), titles(app));

		select(app, "events_spinner_cat", "Alle kategorier");
		// A 100 kr cap drops the revue and keeps the guided tour, and the price spinner's selected
		// view reads Max 100 kr.
		numberDialog(app, "events_sorting_price", 100);
		assertEquals("Max 100 kr", ((TextView) ((Spinner) app.view("events_spinner_price")).getSelectedView().findViewById(app.id("spinner_title"))).getText().toString());
		assertFalse(titles(app).contains("Thy-revyen"));
		assertTrue(titles(app).contains("Guidet tur i Nationalpark Thy"));

		// A range of 1 on top of the cap leaves two events, in this order.
		numberDialog(app, "events_sorting_range", 1);
		assertEquals(List.of("Jazz på havnen", "Torvedag på Store Torv"), titles(app));

		// Typing a search hides the category row and finds the revue that the price cap had
		// excluded, so the search is not narrowed by the panel's filters.
		app.type("events_search_field", "Revy");
		assertEquals(View.GONE, app.view("events_sorting_cats").getVisibility());
		assertEquals(List.of("Thy-revyen"), titles(app));
	}

	static void select(AppDriver app, String spinner, String label) {
		Spinner s = (Spinner) app.view(spinner);
		// Matches each item's toString against the label and selects the first hit; a label not
		// found fails with the label as message.
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(label)) {
				app.select(spinner, i);
				return;
			}
		}
		throw new AssertionError(label);
	}

	/** Opens a sort row's dialog, unticks "all", types the value into the picker and presses Ok. */
	static void numberDialog(AppDriver app, String row, int value) {
		// Clicking checkbox_all once relies on it starting ticked, as the doc says, before the
		// typed value is confirmed.
		app.click(row);
		app.click("checkbox_all");
		app.type("timepicker_input", "" + value);
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	static List<String> titles(AppDriver app) {
		ListView list = (ListView) app.view("cal_week_event_list");
		List<String> out = new java.util.ArrayList<String>();
		// Walks only rows on screen and skips those without a shown event_title, such as day
		// headers, so it lists visible event titles top to bottom.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(app.id("event_title"));
			if (t != null && t.isShown()) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}
}
