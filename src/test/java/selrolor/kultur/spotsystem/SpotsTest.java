package selrolor.kultur.spotsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.LocationManager;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;
import selrolor.kultur.providers.Spots;

/** Spots (SpotActivity) from the front page: the list, the map, the help. */
@RunWith(RobolectricTestRunner.class)
public class SpotsTest {

	static AppDriver voresThy() {
		AppDriver app = new AppDriver().frontPage();
		app.clickText("THY LIV");
		app.clickText("Vores Thy");
		return app;
	}

	static String joined(AppDriver app) {
		return String.join("|", app.texts());
	}

	@Test
	public void voresThyListsAllSpotsByDistanceAfterAOneTimeHelp() {
		AppDriver app = voresThy();
		assertTrue(app.text(), app.text().startsWith("Her kan du se alle brugeres steder"));
		app.dialogButton(DialogInterface.BUTTON_NEGATIVE); // "Vis ikke igen"
		assertTrue(app.top() instanceof SpotActivity);
		assertTrue(joined(app), joined(app).contains("VORES THY|Indenfor 400 meter|Thisted Havn|1|billeder|Indenfor 15 kilometer|Vandet Sø|1|billeder"
				+ "|Indenfor 20 kilometer|Solnedgang ved Klitmøller|2|billeder|Hanstholm Fyr|1|billeder"));

		app.click("spot_panel_info");
		assertTrue(app.top() instanceof SpotHelpActivity);
		assertTrue(app.text().contains("Kan også gøres ved at lave langt klik på et billede fra et spot"));
		app.click("info_back_button");
		app.click("spot_back_button");
		app.clickText("Vores Thy");
		assertTrue(app.top() instanceof SpotActivity);
		assertNull("the help comes no more", app.dialog());
		// the closed screen no longer watches the spots
		assertEquals(1, shadowOf(AppDriver.app().getContentResolver()).getContentObservers(Spots.CONTENT_URI).size());
	}

	@Test
	public void aFixWithNoLastKnownOneMovesNoSpot() {
		AppDriver app = new AppDriver().frontPage();
		app.clickText("THY LIV");
		// no last-known fix when the spots open: the GPS reports now, and next a second later
		app.fix(56.9600, 8.7000);
		LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			shadowOf(lm).setLastKnownLocation(provider, null);
		}
		app.clickText("Vores Thy");
		SpotActivity spots = (SpotActivity) app.top();
		app.fix(56.9600, 8.7000);
		app.settle();
		for (SpotPlaceItem spot : spots.spotPlaces) {
			assertEquals(spot.title, (int) (spot.lat * 1E6), spot.geoPoint.getLatitudeE6());
		}
	}

	@Test
	public void mapClustersNearSpotsAndItsPopupsOpenTheirImages() throws Exception {
		AppDriver app = voresThy();
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		app.click("spot_panel_map");
		SpotActivity spots = (SpotActivity) app.top();
		// the map reports its zoom level half a second after its first frame, then hides any popup and clusters anew:
		// the user taps after that
		app.frame();
		Thread.sleep(1000);
		app.settle();
		SpotPlaceItem cluster = null;
		for (SpotPlaceItem item : spots.clusteredPlaces) {
			if (item.isCluster()) {
				cluster = item;
			}
		}
		Point at = spots.mapView.getProjection().toPixels(cluster.geoPoint, null);
		app.tapAt("spot_mapview", at.x, at.y);
		assertTrue(app.texts().containsAll(Arrays.asList("4 spots - 3 steder:", "1. Solnedgang ved Klitmøller", "2. Vandet Sø", "3. Thisted Havn")));

		app.click("spot_pinner"); // the eye: all the cluster's images
		assertTrue(app.top() instanceof SpotInfoActivity);
		assertEquals(4, ((ListView) app.view("spot_listview")).getAdapter().getCount());
		assertTrue(app.text(), app.text().contains("Morgen på havnen"));
		app.back();

		app.item("spot_list", 0); // a member: pinned out of the cluster, the map pans to it and shows its own popup
		assertTrue(joined(app), joined(app).contains("2 spots - Solnedgang ved Klitmøller"));
		app.clickText("2 spots - Solnedgang ved Klitmøller");
		assertTrue(app.top() instanceof SpotInfoActivity);
		assertEquals(2, ((ListView) app.view("spot_listview")).getAdapter().getCount());
		assertTrue(app.text().contains("Bølger ved revet"));
	}
}
