/*
 * Exercises the info screen opened from the front-page button: three tabbed pages in a ViewPager,
 * a contact page whose buttons hand view intents to Android, and a feedback page that mails
 * through a chooser. assertPage checks the pager position together with the arrow under each tab,
 * and sentMail unwraps the last chooser handed out.
 */
package selrolor.kultur.thisted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;

/** The front page's info button: about, contact and feedback pages. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	private static AppDriver info() {
		AppDriver app = new AppDriver().frontPage();
		app.click("fp_info_button");
		return app;
	}

	/** The page shown and which tab's arrow marks it. */
	private static void assertPage(AppDriver app, int page) {
		assertEquals(page, ((ViewPager) app.view("info_pager")).getCurrentItem());
		// Arrows info_arrow1 to info_arrow3 belong to pages 0 to 2; only the arrow of the current
		// page is visible and the others are invisible rather than gone.
		for (int i = 0; i < 3; i++) {
			assertEquals(i == page ? View.VISIBLE : View.INVISIBLE, app.view("info_arrow" + (i + 1)).getVisibility());
		}
	}

	private static Intent sentMail(AppDriver app) {
		// The newest intent is taken, since earlier steps may already have handed some out.
		Intent chooser = app.toAndroid.get(app.toAndroid.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	@Test
	public void pagesByTabAboutContactButtonsAndFeedbackSent() {
		AppDriver app = info();
		assertTrue(app.top() instanceof InfoSpectacularActivity);
		assertPage(app, 0);
		assertTrue(app.text().contains("Applikationen er udviklet for Eksempelby af Example Apps."));

		app.click("category2");
		assertPage(app, 1);
		// Each button adds one intent, and the list is compared in click order.
		for (String button : new String[] { "place_info_call_button", "place_info_email_button", "place_info_website_button",
				"place_info_directions_button" }) {
			app.click(button);
		}
		List<String> handed = new ArrayList<String>();
		for (Intent intent : app.toAndroid) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			handed.add(intent.getDataString());
		}
		// The directions link writes its coordinates with six decimals, so 55 becomes 55.000000.
		assertEquals(Arrays.asList("tel:+4587654321", "mailto:info@exampleapps.example", "http://exampleapps.example",
				"http://maps.google.com/maps?daddr=55.000000,12.000000"), handed);

		app.click("category3");
		assertPage(app, 2);
		app.type("feedback_field", "Flere cykelruter, tak");
		app.click("send_feedback_button");
		Intent mail = sentMail(app);
		assertEquals(Arrays.asList("forslag@exampleapps.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("[Mit Thy] Forslag til forbedringer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Flere cykelruter, tak", mail.getStringExtra(Intent.EXTRA_TEXT));

		app.click("category1");
		assertPage(app, 0);
	}

	@Test
	public void feedbackReasonPicksRecipientAndEmptyMessageIsNotSent() {
		AppDriver app = info();
		app.click("category3");
		// A message of spaces only counts as empty.
		app.type("feedback_field", "   ");
		app.click("send_feedback_button");
		assertEquals("Skriv venligst din besked f\u00f8rst", ShadowToast.getTextOfLatestToast());
		assertTrue(app.toAndroid.isEmpty());

		app.click("feedback_chooser");
		// Choosing the second reason changes both the label and the recipient and subject of the
		// mail.
		app.dialogItem(1);
		assertEquals("Fejl og problemer", ((android.widget.TextView) app.view("feedback_chooser")).getText().toString());
		app.type("feedback_field", "Kortet viser ikke min position");
		app.click("send_feedback_button");
		Intent mail = sentMail(app);
		assertEquals(Arrays.asList("info@exampleapps.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("[Mit Thy] Fejl og problemer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
