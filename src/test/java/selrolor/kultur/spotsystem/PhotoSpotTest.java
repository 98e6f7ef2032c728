/*
 * Drives the photo-spot screens end to end through AppDriver under Robolectric, from the spot list
 * through login, capture or gallery pick, rotation, titling and upload, then checks the stored
 * spot and image through the content providers. The road-hole report, reached through roadHole,
 * uses the same capture and upload screens but ends in a mail intent instead of an upload. Every
 * test builds its own AppDriver. Location fixes are fed with fix before the screen that reads them
 * is opened, so the stored spot or mailed report carries that position.
 */
package selrolor.kultur.spotsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.providers.Events;
import selrolor.kultur.providers.SpotImages;
import selrolor.kultur.providers.Spots;

/** A photo spot (CapturePicActivity, UploadPictureActivity) and the road-hole report. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSpotTest {

	/** The road-hole report from the front page's "Brug kommunen" section: its capture screen. */
	static AppDriver roadHole() {
		AppDriver app = new AppDriver().frontPage();
		// The section must be opened first, since its list holds the report entry that the next
		// tap needs.
		app.clickText("BRUG KOMMUNEN");
		app.clickText("Rapporter hul i vej");
		return app;
	}

	@Test
	public void photoSpotIsUploadedWhereTheUserIsAndShowsAmongTheirOwn() throws Exception {
		AppDriver app = new AppDriver().frontPage();
		app.clickText("THY LIV");
		// The extra argument selects one of several views that carry this label.
		app.clickText("Mit Thy", 1);
		assertTrue(app.text().startsWith("Upload dine yndlingssteder til Mit Thy"));
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Before login the list holds nothing, so the empty-list text is shown.
		assertTrue(app.text(), app.texts().contains("Ingen spots fundet"));
		app.click("spot_panel_upload");
		// Uploading requires a login, and this dialog's positive button leads to the login screen.
		assertTrue(app.text().startsWith("Du skal være logget ind for at uploade spots"));
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.top() instanceof LoginFacebookActivity);
		app.login("demo", "demo1234");
		// the content is fetched anew and Mit Thy starts again, with its help (until declined) and the user's own spots only
		assertTrue(app.top() instanceof SpotActivity);
		assertTrue(app.text().startsWith("Upload dine yndlingssteder til Mit Thy"));
		app.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		String own = String.join("|", app.texts());
		// Joining every text with "|" checks the order as well as the content: each distance band
		// comes before its spots, each spot is followed by its picture count, and the map entry
		// comes last.
		assertTrue(own, own.contains("MIT THY|Indenfor 400 meter|Thisted Havn|1|billeder|Indenfor 20 kilometer|Solnedgang ved Klitmøller|2|billeder|Kort"));

		// the user is elsewhere: the upload screen gets the GPS's next fix
		app.fix(56.9600, 8.7000);
		app.click("spot_panel_upload");
		CapturePicActivity capture = (CapturePicActivity) app.top();
		ViewGroup preview = (ViewGroup) app.view("spot_camera_preview");
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
		// The capture screen opens the camera itself and must set its display orientation to 90
		// degrees.
		assertEquals(90, shadowOf(capture.mCamera).getDisplayOrientation());
		assertTrue(app.text().startsWith("Blitz:\nauto\nTAG ET BILLEDE"));
		// Two taps from auto end on "on", so the flash button steps through modes with "on" two
		// steps after auto.
		app.click("spot_flash_button");
		app.click("spot_flash_button");
		assertTrue(app.text().startsWith("Blitz:\non"));
		// The label and the camera parameter must agree.
		assertEquals("on", capture.mCamera.getParameters().getFlashMode());

		app.click("spot_capture_image_button");
		UploadPictureActivity upload = (UploadPictureActivity) app.top();
		assertTrue(app.text().contains("UPLOAD SPOT"));
		// the camera's picture is turned upright, and each tap on "Rotér" turns it a quarter on
		assertEquals(30, upload.mBitmap.getWidth());
		assertEquals(40, upload.mBitmap.getHeight());
		// A quarter turn swaps the sides, so 30 by 40 becomes 40 by 30 and the width is now 40.
		app.click("spot_rotate_button");
		assertEquals(40, upload.mBitmap.getWidth());

		// Without a title the upload is refused with a toast and the same screen stays on top.
		app.click("spot_upload");
		assertEquals("Giv dit spot en titel", ShadowToast.getTextOfLatestToast());
		assertTrue(app.top() == upload);

		app.type("spot_upload_title", "Min have");
		// Added on the server just before the upload, so the final check can tell which fetch
		// brought it in.
		app.server.addEvent(901, 260, "Vinterkoncert", 2);
		app.click("spot_upload");
		// The expected toast embeds the address the upload screen resolved, so this passes only if
		// an address was found; the next line also rules out an empty one.
		assertTrue(ShadowToast.showedToast("Spot uploadet! Kan snart findes omkring: " + upload.addressTitle + "\n\nOpdaterer..."));
		assertFalse(upload.addressTitle.isEmpty());
		assertTrue(app.top() instanceof SpotActivity);
		app.click("spot_panel_list");
		assertTrue(app.text(), app.text().contains("Min have\n1\nbilleder"));

		// The image row must record the logged-in user, id 1 on the test server.
		Cursor c = AppDriver.app().getContentResolver().query(SpotImages.CONTENT_URI, new String[] { "spot_user_id_for_image" },
				"spot_image_title = ?", new String[] { "Min have" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getLong(0));
		c.close();
		c = AppDriver.app().getContentResolver().query(Spots.CONTENT_URI, new String[] { Spots.LATITUDE }, Spots.TITLE + " = ?", new String[] { "Min have" }, null);
		assertTrue(c.moveToFirst());
		// The stored latitude is the one from the fix given before capture, within 1e-6.
		assertEquals(56.96, c.getDouble(0), 1e-6);
		c.close();
		// the spots fetched after the upload leave the rest that changed to the daily sync
		app.alarm();
		c = AppDriver.app().getContentResolver().query(Events.CONTENT_URI, null, "event_event_id = ?", new String[] { "901" }, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void galleryPictureGoesToTheUploadScreenAndTheCameraTakesTheNextOne() throws Exception {
		AppDriver app = roadHole();
		app.click("spot_choose_image_button");
		// The last intent handed to Android is a chooser, and the actual gallery request is
		// wrapped inside it.
		Intent chooser = app.toAndroid.get(app.toAndroid.size() - 1);
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// a picture from an app whose provider answers no query
		app.resultFromAndroid(CapturePicActivity.SELECT_PICTURE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://selrolor.example.files/document/7")));
		// The unreadable result leaves the capture screen in place and shows an error toast
		// instead.
		assertEquals("Kunne ikke håndtere billede, prøv igen.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.top() instanceof CapturePicActivity);
		app.click("spot_choose_image_button");
		app.pickFromGallery();
		assertTrue(app.top() instanceof UploadPictureActivity);
		UploadPictureActivity upload = (UploadPictureActivity) app.top();
		// The upload screen is told that its picture came from the gallery.
		assertTrue(upload.getIntent().getBooleanExtra("fromGallery", false));
		assertEquals(30, upload.mBitmap.getWidth());
		assertEquals(40, upload.mBitmap.getHeight());
		// After a gallery pick, retaking and capturing must still reach the upload screen through
		// the camera.
		app.click("spot_retake");
		app.click("spot_capture_image_button");
		assertTrue(app.top() instanceof UploadPictureActivity);
	}

	@Test
	public void captureWaitsWhileAnotherAppHoldsTheCamera() {
		AppDriver app = roadHole();
		app.click("spot_capture_image_button");
		// Holding the camera here makes the capture after the retake fail, so the capture screen
		// stays on top.
		Camera other = Camera.open();
		app.click("spot_retake");
		app.click("spot_capture_image_button");
		assertTrue(app.top() instanceof CapturePicActivity);
		// Once the camera is released, the next tap on capture gets through.
		other.release();
		app.click("spot_capture_image_button");
		assertTrue(app.top() instanceof UploadPictureActivity);
	}

	@Test
	public void uploadScreenWithoutItsPictureClosesAndLeavesTheGps() {
		AppDriver app = new AppDriver().frontPage();
		// With no picture data the upload screen finishes during onCreate.
		CapturePicActivity.picData = null;
		// as Android does with a screen that finishes in onCreate: destroyed at once
		UploadPictureActivity upload = Robolectric.buildActivity(UploadPictureActivity.class).create().destroy().get();
		assertTrue(upload.isFinishing());
		// A fix that arrives after destroy must not reach the destroyed screen's listener, which
		// shows that the screen stopped listening to the GPS.
		app.fix(56.9600, 8.7000);
		app.settle();
		assertFalse(upload.locationListener.hasLocation);
	}

	@Test
	public void roadHoleReportNeedsACategoryAndIsMailedWithPicturePositionAndComment() {
		AppDriver app = roadHole();
		assertTrue(app.top() instanceof CapturePicActivity);
		assertTrue(app.text().contains("Fang hul i vej"));
		// This fix becomes the report's position: 56.9600 and 8.7000 print as "56.96" and "8.7",
		// as the mail text checks below.
		app.fix(56.9600, 8.7000);
		app.click("spot_capture_image_button");
		assertTrue(app.text(), app.text().contains("Godkend rapport\nKategori: Vælg kategori\nTAG IGEN\nSEND E-MAIL"));

		app.type("spot_upload_title", "Dybt hul ved kantstenen");
		// Mailing is refused until a category is chosen, and no intent leaves the app.
		app.click("spot_upload");
		assertEquals("Angiv en kategori", ShadowToast.getTextOfLatestToast());
		assertTrue(app.toAndroid.isEmpty());

		app.click("spot_category_assign");
		AlertDialog categories = (AlertDialog) app.dialog();
		// Position 2 with id 2 picks the third entry of the category list.
		categories.getListView().performItemClick(null, 2, 2);
		// settle runs the dialog's click handling before the label is read.
		app.settle();
		assertTrue(app.text().contains("Kategori: Fortov (skader på fliser m.m.)"));

		app.click("spot_upload");
		// Exactly one intent is handed out: a chooser that wraps the mail.
		assertEquals(1, app.toAndroid.size());
		Intent mail = app.toAndroid.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("reports@roadservice.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hul i vej: Fortov (skader på fliser m.m.)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Geo: 56.96,8.7") && text.contains("Dybt hul ved kantstenen"));
		// The single stream is the picture taken for the report.
		assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}
}
