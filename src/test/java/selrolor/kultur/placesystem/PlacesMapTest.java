/*
 * Checks the places map. open reaches the map through a tile, shown reads the markers from the
 * map's first overlay, and placeCount counts places across markers, so tests can prove every
 * stored place is drawn exactly once however the markers are clustered. The tests cover clusters
 * before and after zooming, a marker's popup with its list rows and pinning, the options menu's
 * unpin and satellite entries, the my-location button, and a map opened before any location fix is
 * known.
 */
package selrolor.kultur.placesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.location.LocationManager;
import android.view.View;
import com.google.android.maps.GeoPoint;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;
import selrolor.kultur.providers.Places;

/** Job 1: the places map, its markers, clusters, popup, pins, menu and my-location button. */
@RunWith(RobolectricTestRunner.class)
public class PlacesMapTest {

	static PlacesActivity open(AppDriver app, String tile) {
		app.frontPage();
		app.clickText("STEDER");
		app.clickText(tile);
		return (PlacesActivity) app.top();
	}

	/** The markers the map draws: the overlay's items. */
	static List<NearbyPlaceItem> shown(PlacesActivity places) {
		// The overlay at index 0 is taken to be the places overlay.
		PlacesItemizedOverlay overlay = (PlacesItemizedOverlay) places.mapView.getOverlays().get(0);
		List<NearbyPlaceItem> items = new ArrayList<NearbyPlaceItem>();
		for (int i = 0; i < overlay.size(); i++) {
			items.add(overlay.getItem(i));
		}
		return items;
	}

	static NearbyPlaceItem firstCluster(PlacesActivity places) {
		for (NearbyPlaceItem item : shown(places)) {
			if (item.isCluster()) {
				return item;
			}
		}
		throw new AssertionError("no cluster on the map");
	}

	/**
	 * Passing null to toPixels makes the projection return a new Point.
	 */
	static Point pixels(PlacesActivity places, GeoPoint point) {
		return places.mapView.getProjection().toPixels(point, null);
	}

	/**
	 * Taps the map view at the marker's current screen position.
	 */
	static void tap(AppDriver app, PlacesActivity places, NearbyPlaceItem marker) {
		Point p = pixels(places, marker.getPoint());
		app.tapAt("places_mapview", p.x, p.y);
	}

	/**
	 * A cluster counts its members, the user's own marker counts 0 and any other marker 1; the
	 * user, a cluster of 3 and two single places give 0+3+1+1=5.
	 */
	static int placeCount(List<NearbyPlaceItem> markers) {
		int n = 0;
		for (NearbyPlaceItem m : markers) {
			n += m.isCluster() ? m.clusteredPlaces.size() : m.isMe ? 0 : 1;
		}
		return n;
	}

	@Test
	public void allTileShowsMeAndEveryPlaceOnceInCountedClustersRegatheredAfterZoom() throws Exception {
		AppDriver app = new AppDriver();
		PlacesActivity places = open(app, "Alle");
		// Counts provider rows with a place id of 0 or more, the number of places the map should
		// hold.
		Cursor c = places.getContentResolver().query(Places.CONTENT_URI, null, "place_place_id >= ?", new String[] { "0" }, null);
		int stored = c.getCount();
		c.close();

		List<NearbyPlaceItem> markers = shown(places);
		assertEquals("Du er her", markers.get(0).title);
		assertSame(NearbyPlaceItem.myselfBitmap, markers.get(0).getBitmap());
		// The own marker sits at AppDriver.LAT, compared in microdegrees truncated to an int as
		// GeoPoint stores them.
		assertEquals((int) (AppDriver.LAT * 1E6), markers.get(0).getPoint().getLatitudeE6());
		assertEquals(stored, placeCount(markers));
		NearbyPlaceItem cluster = firstCluster(places);
		// A cluster's title is its size followed by " steder: ".
		assertEquals(cluster.clusteredPlaces.size() + " steder: ", cluster.title);
		assertTrue(cluster.clusteredPlaces.size() > 1);

		// the map's "+" button; the map re-gathers half a second after the zoom is drawn
		View map = places.mapView;
		float dp = map.getResources().getDisplayMetrics().density;
		// Taps 28 dp in from the map's bottom-right corner, converted to pixels by the display
		// density.
		app.tapAt("places_mapview", map.getWidth() - (int) (28 * dp), map.getHeight() - (int) (28 * dp));
		// Polls up to 50 times 100 ms until the marker count changes.
		for (int i = 0; i < 50 && shown(places).size() == markers.size(); i++) {
			Thread.sleep(100);
			app.settle();
		}
		assertEquals(11, places.mapView.getZoomLevel());
		// After zooming in there are more markers, but still every place exactly once.
		assertTrue(shown(places).size() > markers.size());
		assertEquals(stored, placeCount(shown(places)));
	}

	@Test
	public void markerTapOpensPopupAfterPanAndClusterRowPinsAndOpensItsPlace() {
		AppDriver app = new AppDriver();
		PlacesActivity places = open(app, "Alle");
		NearbyPlaceItem cluster = firstCluster(places);
		tap(app, places, cluster);
		assertEquals(View.VISIBLE, places.mapPopup.getVisibility());
		String text = app.text();
		// The cluster title is trimmed because it ends in ": ", and rows are numbered from 1, so
		// member index 1 shows as "2.".
		assertTrue(text, text.contains(cluster.title.trim()));
		NearbyPlaceItem member = cluster.clusteredPlaces.get(1);
		assertTrue(text, text.contains("2. " + member.title));

		// the row pins that place: it stands alone, the map pans to it and its popup opens
		app.item("place_list", 1);
		NearbyPlaceItem alone = null;
		for (NearbyPlaceItem m : shown(places)) {
			if (m.id == member.id) {
				alone = m;
			}
		}
		assertNotNull(alone);
		assertTrue(alone.pinned);
		// The pinned place is centred horizontally, within one pixel.
		assertEquals(places.mapView.getWidth() / 2, pixels(places, alone.getPoint()).x, 1);
		assertEquals(View.VISIBLE, places.mapPopup.getVisibility());
		assertEquals(View.GONE, app.view("place_list").getVisibility());

		// The pinner toggles: first press unpins, second pins again, each with its own toast.
		app.click("place_pinner");
		assertEquals("Afhæftet", ShadowToast.getTextOfLatestToast());
		assertFalse(alone.pinned);
		app.click("place_pinner");
		assertEquals("Fasthæftet", ShadowToast.getTextOfLatestToast());

		app.clickText(member.title);
		assertTrue(app.top() instanceof PlaceInfoActivity);
		assertEquals(member.id, app.top().getIntent().getLongExtra("place_id", -1));
		assertTrue(app.text().contains(member.title));
	}

	@Test
	public void menuUnpinRegathersPinnedPlaceAndSatelliteTogglesAndMyLocationPansToFix() {
		AppDriver app = new AppDriver();
		PlacesActivity places = open(app, "Alle");
		int gathered = shown(places).size();
		tap(app, places, firstCluster(places));
		app.item("place_list", 0);
		// Pinning a cluster's first row adds one marker beside the regathered ones.
		assertEquals(gathered + 1, shown(places).size());

		app.menu("places_menu_unpin");
		// Unpinning restores the earlier marker count, and the user's own marker stays first and
		// still pinned.
		assertEquals(gathered, shown(places).size());
		assertEquals("Du er her", shown(places).get(0).title);
		assertTrue(shown(places).get(0).pinned);

		app.menu("places_menu_satellite");
		assertTrue(places.mapView.isSatellite());
		app.menu("places_menu_satellite");
		assertFalse(places.mapView.isSatellite());

		Point me = pixels(places, shown(places).get(0).getPoint());
		// Before the button the own marker is more than 5 pixels from centre, so the later
		// centring is a real move.
		assertTrue(Math.abs(me.x - places.mapView.getWidth() / 2) > 5);
		app.click("places_mylocation_button");
		me = pixels(places, shown(places).get(0).getPoint());
		assertEquals(places.mapView.getWidth() / 2, me.x, 1);
		assertEquals(places.mapView.getHeight() / 2, me.y, 1);
	}

	@Test
	public void withoutAFixAtStartALaterFixMovesNoPlaceUnpinPinsNoneAndTheListsKeepTheFirstPlace() throws Exception {
		AppDriver app = new AppDriver().frontPage();
		app.clickText("STEDER");
		// the device knows no fix when the map opens; its GPS reports one a moment later
		app.fix(AppDriver.LAT, AppDriver.LON);
		LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setLastKnownLocation(provider, null);
		}
		app.clickText("Alle");
		PlacesActivity places = (PlacesActivity) app.top();
		assertFalse(PlacesActivity.receivedLocationData);
		// Passing time lets the later fix arrive.
		app.passTime(1500);
		NearbyPlaceItem first = places.nearbyPlaces[0];
		assertFalse(first.isMe);
		// The first item is a place, not the user, and its GeoPoint still matches its own
		// latitude, so the fix moved no place.
		assertEquals((int) (first.lat * 1e6), first.geoPoint.getLatitudeE6());

		app.menu("places_menu_unpin");
		for (NearbyPlaceItem place : places.nearbyPlaces) {
			assertFalse(place.title, place.pinned);
		}
		app.click("places_panel_nearby");
		// The nearby list starts with that same object, and the top list holds it.
		assertEquals(first, PlacesListsTest.listed(app).get(0));
		app.click("places_panel_top_places");
		assertTrue(PlacesListsTest.listed(app).contains(first));

		// and with no place found
		app.click("places_panel_map");
		app.click("places_settings_button");
		app.type("places_search_field", "ingen sådan");
		// A search with no match leaves nearbyPlaces empty; unpinning and the top list must then
		// handle the empty array.
		assertEquals(0, places.nearbyPlaces.length);
		app.menu("places_menu_unpin");
		app.click("places_panel_top_places");
		assertEquals(0, PlacesListsTest.listed(app).size());
	}
}
