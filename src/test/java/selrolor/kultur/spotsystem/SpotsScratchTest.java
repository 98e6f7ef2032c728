package selrolor.kultur.spotsystem;

import static org.robolectric.Shadows.shadowOf;
import android.hardware.Camera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import selrolor.kultur.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SpotsScratchTest {
	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver();
		app.launch();
		app.click("cdialog_cancel_button");
		app.clickText("THY LIV");
		app.clickText("Mit Thy", 1);
		app.show();
		if (app.dialog() != null) { app.dialogButton(-1); app.show(); }
		app.click("spot_panel_upload");
		app.show();
		app.dialogButton(-1);
		app.show();
		app.type("login_username_field", "demo");
		app.type("login_password_field", "demo1234");
		app.click("btn_login");
		app.show();
		if (app.dialog() != null) { app.dialogButton(-1); app.show(); }
		app.click("spot_panel_upload");
		app.show();
		CapturePicActivity c = (CapturePicActivity) app.top();
		System.out.println("camera previewing " + shadowOf(c.mCamera).isPreviewing() + " preview children " + ((android.view.ViewGroup) app.view("spot_camera_preview")).getChildCount());
		app.click("spot_flash_button");
		app.show();
		app.click("spot_capture_image_button");
		app.show();
		app.type("spot_upload_title", "Min have");
		android.location.LocationManager lm = (android.location.LocationManager) AppDriver.app().getSystemService("location");
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(56.96); fix.setLongitude(8.70); fix.setAccuracy(5); fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		app.click("spot_upload");
		app.show();
		app.clickText("Liste");
		app.show();
	}
}
