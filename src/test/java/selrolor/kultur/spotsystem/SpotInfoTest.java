package selrolor.kultur.spotsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;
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
		assertEquals(R.drawable.star_whole, shadowOf(((ImageView) app.view("spotimage_star1_image")).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.star_empty, shadowOf(((ImageView) app.view("spotimage_star5_image")).getDrawable()).getCreatedFromResId());

		app.longClick("spot_image");
		assertTrue(app.text().startsWith("Rapporter spot"));
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent mail = app.toAndroid.get(app.toAndroid.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:kontakt@eksempelby.example", mail.getDataString());
		assertEquals("Rapporter spot", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Billede nr. 3: Morgen på havnen\nhttp"));
	}

	@Test
	public void topListRanksAllImagesAndARowOpensItsSpot() {
		AppDriver app = SpotsTest.voresThy();
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		app.click("spot_panel_top");
		assertTrue(app.top() instanceof SpotInfoActivity);
		assertTrue(app.text(), app.text().contains("TOP SPOTS\n1\n(7 stemmer)\n2\n(5 stemmer)\n3\n"));
		assertEquals(5, ((ListView) app.view("spot_listview")).getAdapter().getCount());
		app.item("spot_listview", 0); // image 1, of Solnedgang ved Klitmøller
		assertTrue(app.text().contains("SPOT ON\nBølger ved revet\ndemo"));
		assertEquals(2, ((ListView) app.view("spot_listview")).getAdapter().getCount());
	}
}
