package selrolor.kultur.spotsystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SpotsScratch3Test {
	long t0 = System.currentTimeMillis();
	void t(String s) { System.out.println("TIME " + s + " " + (System.currentTimeMillis() - t0)); t0 = System.currentTimeMillis(); }
	@Test
	public void run() throws Exception {
		t("start");
		AppDriver app = new AppDriver();
		t("driver");
		app.launch();
		t("launch");
		app.click("cdialog_cancel_button");
		t("cancel");
		app.clickText("THY LIV");
		t("thyliv");
		app.clickText("Vores Thy");
		t("vores");
		app.dialogButton(-1);
		t("ok");
		app.click("spot_back_button");
		t("back");
		app.clickText("Vores Thy");
		t("vores");
	}
}
