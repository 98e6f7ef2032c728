package selrolor.kultur.spotsystem;

import static org.robolectric.Shadows.shadowOf;
import android.graphics.Point;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SpotsScratch4Test {
	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver();
		app.launch();
		app.click("cdialog_cancel_button");
		app.clickText("THY LIV");
		app.clickText("Vores Thy");
		app.dialogButton(-1);
		app.click("spot_panel_map");
		app.frame();
		Thread.sleep(700);
		app.settle();
		SpotActivity sa = (SpotActivity) app.top();
		for (SpotPlaceItem p : sa.clusteredPlaces) {
			Point pt = sa.mapView.getProjection().toPixels(p.geoPoint, null);
			System.out.println("ITEM " + p.title + " id " + p.id + " cl " + p.clusteredPlaces.size() + " at " + pt + " size " + sa.mapView.getWidth() + "x" + sa.mapView.getHeight());
		}
		SpotPlaceItem cluster = null, single = null;
		for (SpotPlaceItem p : sa.clusteredPlaces) { if (p.isCluster()) cluster = p; else if (!p.isMe) single = p; }
		Point pt = sa.mapView.getProjection().toPixels(cluster.geoPoint, null);
		app.tapAt("spot_mapview", pt.x, pt.y);
		app.show();
		System.out.println("popup vis " + (sa.mapPopup.getVisibility() == 0));
		app.click("spot_pinner");
		app.show();
		System.out.println("INTENT extras " + app.top().getIntent().getExtras() + " " + java.util.Arrays.toString(app.top().getIntent().getLongArrayExtra("spotIds")));
		app.back();
		app.show();
		sa = (SpotActivity) app.top();
		for (SpotPlaceItem p : sa.clusteredPlaces) {
			Point pp = sa.mapView.getProjection().toPixels(p.geoPoint, null);
			System.out.println("ITEM2 " + p.title + " id " + p.id + " cl " + p.clusteredPlaces.size() + " pinned " + p.pinned + " at " + pp + " zoom " + sa.mapView.getZoomLevel());
		}
		for (SpotPlaceItem p : sa.spotPlaces) System.out.println("SP " + p.title + " " + p.distance + " pinned " + p.pinned);
		for (SpotPlaceItem p : sa.clusteredPlaces) { if (p.isCluster()) cluster = p; else if (!p.isMe) single = p; }
		pt = sa.mapView.getProjection().toPixels(single.geoPoint, null);
		app.tapAt("spot_mapview", pt.x, pt.y);
		app.show();
		System.out.println("popup vis " + (sa.mapPopup.getVisibility() == 0));
		sa.mapPopup.performClick(); app.settle();
		app.show();
		app.back();
		app.click("spot_panel_info");
		app.show();
		app.click("info_back_button");
		app.click("spot_panel_upload");
		app.show();
	}
}
