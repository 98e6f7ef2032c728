package selrolor.kultur.spotsystem;

import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SpotsScratch2Test {
	long t0 = System.currentTimeMillis();
	void t(String s) { System.out.println("TIME " + s + " " + (System.currentTimeMillis() - t0)); t0 = System.currentTimeMillis(); }
	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver();
		app.launch();
		app.click("cdialog_cancel_button");
		t("launch");
		app.clickText("BRUG KOMMUNEN");
		app.clickText("Rapporter hul i vej");
		t("capture");
		app.click("spot_capture_image_button");
		t("upload screen");
		app.type("spot_upload_title", "Stort hul");
		app.click("spot_upload");
		t("upload1");
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		app.click("spot_category_assign");
		AlertDialog d = (AlertDialog) app.dialog();
		d.getListView().performItemClick(d.getListView(), 2, 2);
		app.settle();
		app.show();
		app.fix(56.96, 8.70);
		t("cat");
		app.click("spot_upload");
		t("upload2");
		app.show();
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		System.out.println("ANDROID " + app.toAndroid);
		for (android.content.Intent i : app.toAndroid) { System.out.println("EXTRAS " + i.getExtras()); android.content.Intent in = i.getParcelableExtra(android.content.Intent.EXTRA_INTENT); if (in != null) System.out.println("INNER " + in + " " + in.getExtras() + " " + in.getStringExtra(android.content.Intent.EXTRA_TEXT)+ " " + in.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM)); }
	}
}
