/*
 * Checks the spot image screen reached two ways: a row of the spot list opens that spot's images
 * with title, user name and stars, and the top panel ranks every image by its votes. Both tests
 * start at SpotsTest.voresThy and dismiss its help with the positive button.
 */
package selrolor.kultur.spotsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;
import selrolor.kultur.providers.SpotImages;
import selrolor.kultur.thisted.R;

/** A spot's images (SpotInfoActivity), from the spot list and from the top list. */
@RunWith(RobolectricTestRunner.class)
public class SpotInfoTest {

	@Test
	public void spotRowShowsItsImageFromTheServerWithTitleUserAndStarsAndReportsItByMail() {
		AppDriver app = SpotsTest.voresThy();
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		app.item("spot_listview", 1); // Thisted Havn
		assertTrue(app.top() instanceof SpotInfoActivity);
		assertTrue(app.text(), app.text().contains("SPOT ON\nMorgen på havnen\ndemo\nKommentarer"));
		ImageView image = (ImageView) app.view("spot_image");
		// the image loader fetches on its own threads
		for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
			app.settle();
		}
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		// With star 1 whole and star 5 empty, the rating drawn lies below five stars.
		assertEquals(R.drawable.star_whole, shadowOf(((ImageView) app.view("spotimage_star1_image")).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.star_empty, shadowOf(((ImageView) app.view("spotimage_star5_image")).getDrawable()).getCreatedFromResId());

		// A long click opens the report dialog, and its positive button hands a mailto intent to
		// Android.
		app.longClick("spot_image");
		assertTrue(app.text().startsWith("Rapporter spot"));
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent mail = app.toAndroid.get(app.toAndroid.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:kontakt@eksempelby.example", mail.getDataString());
		assertEquals("Rapporter spot", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text starts with the image number, then the title, then a link on the next
		// line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Billede nr. 3: Morgen på havnen\nhttp"));
	}

	@Test
	public void topListRanksAllImagesAndARowOpensItsSpot() {
		AppDriver app = SpotsTest.voresThy();
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// a one-star vote for "Morgen på havnen" (image 3) has come in: below three stars, the lowest
		ContentValues vote = new ContentValues();
		vote.put(SpotImages.RATINGS_1STAR, 1);
		// The vote is written straight into the image provider, so the top list reads it from
		// there.
		AppDriver.app().getContentResolver().update(SpotImages.CONTENT_URI, vote, SpotImages.IMAGE_ID + " = ?", new String[] { "3" });
		app.click("spot_panel_top");
		assertTrue(app.top() instanceof SpotInfoActivity);
		// Ranks come with their vote counts: 7 votes first, 5 second.
		assertTrue(app.text(), app.text().contains("TOP SPOTS\n1\n(7 stemmer)\n2\n(5 stemmer)\n3\n"));
		ListView list = (ListView) app.view("spot_listview");
		// Five images appear in the top list.
		assertEquals(5, list.getAdapter().getCount());
		// the list reuses the best image's row for the lowest one: it shows that one's stars
		View reused = list.getAdapter().getView(4, list.getAdapter().getView(0, null, list), list);
		View own = list.getAdapter().getView(4, null, list);
		for (int star : new int[] { R.id.place_star2, R.id.place_star3, R.id.place_star4, R.id.place_star5 }) {
			assertEquals(shadowOf(((ImageView) own.findViewById(star)).getDrawable()).getCreatedFromResId(),
					shadowOf(((ImageView) reused.findViewById(star)).getDrawable()).getCreatedFromResId());
		}
		// Row 0 opens that image's spot, which has two images.
		app.item("spot_listview", 0); // image 1, of Solnedgang ved Klitmøller
		assertTrue(app.text().contains("SPOT ON\nBølger ved revet\ndemo"));
		assertEquals(2, ((ListView) app.view("spot_listview")).getAdapter().getCount());
	}
}
