/*
 * Tests the front page's rope of today's coming events: a pager counted in fp_on_rope_count that
 * the eye icon shows and hides, pages that open an event, and the rope image opening the calendar
 * on today's events. With the events table emptied, the rope has a single page giving notice.
 */
package selrolor.kultur.eventsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;
import selrolor.kultur.frontpage.FrontPageActivity;
import selrolor.kultur.providers.Events;

@RunWith(RobolectricTestRunner.class)
public class RopeTest {

	@Test
	public void eyeOpensTodaysComingEventsWhosePagesAndImageOpenTheEventAndTheCalendar() {
		// The event is added for later today before the front page loads, so it becomes one of the
		// rope's pages.
		long at = CalendarTest.laterToday();
		AppDriver app = new AppDriver();
		app.server.addEventAt(901, 210, "Morgenmøde på falderebet", at);
		app.frontPage();
		ViewPager pager = (ViewPager) app.view("news_pager");
		int pages = pager.getAdapter().getCount();
		assertTrue(pages >= 1);
		assertEquals("(" + pages + ")", ((TextView) app.view("fp_on_rope_count")).getText().toString());
		// Closed, the pager has no height; the eye opens it and tints the icon with a colour
		// filter, and a second click hides it and clears the filter.
		assertEquals(0, pager.getHeight());

		app.click("fp_eye_icon");
		assertTrue(pager.getHeight() > 0);
		assertNotNull(((ImageView) app.view("fp_eye_icon")).getColorFilter());
		app.clickText("Morgenmøde på falderebet");
		assertTrue(app.top() instanceof EventInfoActivity);
		assertTrue(app.texts().contains("Morgenmøde på falderebet"));
		app.back();

		app.click("fp_eye_icon");
		assertEquals(View.GONE, pager.getVisibility());
		assertNull(((ImageView) app.view("fp_eye_icon")).getColorFilter());

		app.click("fp_rope_activation_image");
		assertTrue(app.top() instanceof EventsActivity);
		app.dialogButton(DialogInterface.BUTTON_POSITIVE); // the calendar's help
		// Opened from the rope, the calendar hides its week switcher and lists today's event, and
		// back returns to the front page.
		assertEquals(View.GONE, app.view("cal_week_switcher").getVisibility());
		assertTrue(CalendarTest.titles(app).contains("Morgenmøde på falderebet"));
		app.back();
		assertTrue(app.top() instanceof FrontPageActivity);
	}

	@Test
	public void withNoEventsLeftTodayTheRopeHasOnePageThatSaysSo() {
		AppDriver app = new AppDriver().frontPage();
		// Deletes every row of the events provider, then launches again so the rope is built from
		// the empty table.
		app.top().getContentResolver().delete(Events.CONTENT_URI, null, null);
		app.launch();
		assertEquals(1, ((ViewPager) app.view("news_pager")).getAdapter().getCount());
		assertEquals("Dagens program indeholder ikke flere events.\n", ((TextView) app.view("upcoming_top_line")).getText().toString());
	}
}
