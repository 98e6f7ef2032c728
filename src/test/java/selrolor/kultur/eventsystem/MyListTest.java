/*
 * Tests the calendar's Min liste tab for logged-in users: starred events grouped under day
 * headers, removal from the details page, search on the list, and a price filter on the week tab.
 * myList logs in at first start and opens the tab; the starting lists come from the test server,
 * one starred event for demo and two for anna.
 */
package selrolor.kultur.eventsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MyListTest {

	/** Logs in at the first start, then opens the calendar's Min liste. */
	static AppDriver myList(String user, String password) {
		AppDriver app = new AppDriver().loggedIn(user, password);
		app.clickText("ARRANGEMENTER");
		app.clickText("Alle");
		app.dialogButton(DialogInterface.BUTTON_POSITIVE); // the calendar's help
		app.click("cal_panel_mylist");
		return app;
	}

	@Test
	public void myListShowsStarredEventsAndDropsOneRemovedOnItsPage() {
		AppDriver app = myList("demo", "demo1234");
		List<String> texts = app.texts();
		assertEquals(List.of("Jazz på havnen"), CalendarTest.titles(app));
		assertTrue(texts.indexOf("I dag") < texts.indexOf("Jazz på havnen"));

		// the header row opens nothing
		app.item("cal_week_event_list", 0);
		assertTrue(app.top() instanceof EventsActivity);

		// Position 1 is the jazz row after the header; unstarring there and going back must
		// refresh the list at once.
		app.item("cal_week_event_list", 1);
		app.click("event_star_event_button");
		assertTrue(app.texts().contains("Tilføj til min liste"));
		app.back();
		assertEquals(List.of(), CalendarTest.titles(app));
		assertTrue(app.texts().contains("Ingen arrangementer fundet"));

		// the server was told: one list less
		app.click("cal_panel_top");
		List<String> top = app.texts();
		// The jazz event's list count, two texts after its title, went from 6 to 5.
		assertEquals("5", top.get(top.indexOf("Jazz på havnen") + 2));

		// an event at midnight, put on the list, opens tomorrow's group
		app.server.addEventAt(904, 260, "Midnatskoncert", LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		// The broadcast runs the app's sync, which fetches the midnight event; its index in titles
		// is used as the row position, which holds while the top list has no header rows and all
		// rows are on screen.
		app.broadcast("selrolor.kultur.thisted.TRIGGER_ALARM");
		app.click("cal_panel_top");
		app.item("cal_week_event_list", CalendarTest.titles(app).indexOf("Midnatskoncert"));
		app.click("event_star_event_button");
		app.back();
		app.click("cal_panel_mylist");
		List<String> mine = app.texts();
		assertNotEquals("I dag", mine.get(mine.indexOf("Midnatskoncert") - 2));
	}

	@Test
	public void searchNarrowsMyListAtOnceAndARemovalDropsTheRowOfTheNarrowedList() {
		AppDriver app = myList("anna", "anna1234");
		assertEquals(List.of("Jazz på havnen", "Guidet tur i Nationalpark Thy"), CalendarTest.titles(app));
		// The search narrows at once and stays set while the event page is opened and closed.
		app.type("events_search_field", "Guidet");
		assertEquals(List.of("Guidet tur i Nationalpark Thy"), CalendarTest.titles(app));
		// Position 1 is the first event row, after the header.
		app.item("cal_week_event_list", 1);
		app.click("event_star_event_button");
		app.back();
		assertEquals(List.of(), CalendarTest.titles(app));
		// A single text watcher means returning from the event page added no second one.
		assertEquals("one search per change", 1, shadowOf((EditText) app.view("events_search_field")).getWatchers().size());
		app.type("events_search_field", "");
		// Clearing the search shows the remaining starred event.
		assertEquals(List.of("Jazz på havnen"), CalendarTest.titles(app));
	}

	@Test
	public void aFilterNarrowsTheWeekTabAlsoWhenAnEarlierCalendarEndedOnTop() {
		// The first calendar ends on the top tab; a second one, opened from another tile, must
		// still filter its week tab.
		AppDriver app = CalendarTest.start("Alle");
		app.click("cal_panel_top");
		app.back();
		app.clickText("Koncert");
		app.click("cal_settings_button");
		// A 10 kr cap and the back key close the sort panel, leaving only the free jazz concert
		// with its week-tab time and without the top tab's list count.
		CalendarTest.numberDialog(app, "events_sorting_price", 10);
		app.key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, app.view("events_sorting_container").getVisibility());
		assertEquals(List.of("Jazz på havnen"), CalendarTest.titles(app));
		assertTrue(app.texts().contains("kl. 19:30"));
		assertFalse(app.texts().contains("på lister"));
	}
}
