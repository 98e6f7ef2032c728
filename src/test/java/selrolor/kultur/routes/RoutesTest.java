/*
 * Checks the routes overview reached from a Ruter row, whose routes are drawn as polylines on a
 * Google map. open clicks the given row, lines reads the map's drawn polylines by reflection, and
 * route finds a route by title. The tests follow selecting a route by tapping near it or from the
 * list, the info window that opens its details, a route with no stored points, and a tap far from
 * every route.
 */
package selrolor.kultur.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;
import selrolor.kultur.providers.GeoPointModel;

/** Job 4: the routes of a Ruter row as lines on the map, their selection, info window and list. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	static RoutesOverviewActivity open(AppDriver app, String row, int nth) {
		app.frontPage();
		app.clickText("STEDER");
		app.clickText("Ruter");
		// nth chooses which of several texts equal to row is clicked, as Alle is clicked with 1.
		app.clickText(row, nth);
		return (RoutesOverviewActivity) app.top();
	}

	/** The lines the map draws. */
	@SuppressWarnings("unchecked")
	static List<Polyline> lines(RoutesOverviewActivity routes) throws Exception {
		// Reads GoogleMap's private polylines field, the lines added to the map.
		Field f = GoogleMap.class.getDeclaredField("polylines");
		f.setAccessible(true);
		return (List<Polyline>) f.get(routes.googleMap);
	}

	static RouteAdapter.Route route(RoutesOverviewActivity routes, String title) {
		for (RouteAdapter.Route r : routes.routes) {
			if (r.title.equals(title)) {
				return r;
			}
		}
		// An unknown title fails with the title as message.
		throw new AssertionError(title);
	}

	@Test
	public void cycleRoutesDrawnTapSelectsOneWhoseWindowOpensItsInfoAndListSelectsOnMap() throws Exception {
		AppDriver app = new AppDriver();
		RoutesOverviewActivity routes = open(app, "Cykelruter", 0);
		assertEquals(2, lines(routes).size());
		for (Polyline line : lines(routes)) {
			// While nothing is selected, every line is drawn with alpha 216.
			assertEquals(216, Color.alpha(line.getColor()));
		}

		RouteAdapter.Route coast = route(routes, "Kystruten Hanstholm – Klitmøller");
		// Taps 5 pixels off the second point of the route's first collection, close enough to
		// select it.
		Point near = routes.googleMap.getProjection().toScreenLocation(coast.points.get(0).get(1));
		app.tapAt("route_map", near.x + 5, near.y + 5);
		assertTrue(app.texts().contains(coast.title));
		for (Polyline line : lines(routes)) {
			boolean selected = line.getPoints().equals(coast.points.get(0));
			// The selected line keeps alpha 216 and every other line drops to 45.
			assertEquals(selected ? 216 : 45, Color.alpha(line.getColor()));
		}
		LatLng start = coast.points.get(0).get(0);
		// Selecting the route moves the camera to its first point at zoom 9.
		assertEquals(start.latitude, routes.googleMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(9, routes.googleMap.getCameraPosition().zoom, 0);

		app.clickText(coast.title);
		assertTrue(app.top() instanceof RouteInfoActivity);
		assertTrue(app.texts().contains(coast.title));
		assertTrue(app.texts().contains("Cykelsti langs kysten med udsigt over havet."));
		app.click("place_info_directions_button");
		// Directions go to the route's first point, as latitude,longitude.
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=" + start.latitude + "," + start.longitude), app.toAndroid.get(0).getData());
		app.back();

		app.click("list_button");
		assertEquals(View.VISIBLE, app.view("route_list").getVisibility());
		List<String> texts = app.texts();
		// The Thisted route is listed before the last text showing the coast route's title.
		assertTrue(texts.indexOf("Cykelrute Thisted – Vorupør") < texts.lastIndexOf(coast.title));
		app.item("route_list", 0);
		// Picking a list row hides the list and selects that route, and its title replaces the
		// coast route's in the window.
		assertEquals(View.GONE, app.view("route_list").getVisibility());
		assertEquals("Cykelrute Thisted – Vorupør", routes.selectedRoute.title);
		assertTrue(app.texts().contains("Cykelrute Thisted – Vorupør"));
		assertFalse(app.texts().toString(), app.texts().contains(coast.title));
	}

	@Test
	public void aListedRouteWithoutGeoPointsLeavesTheListShown() {
		AppDriver app = new AppDriver().frontPage();
		// Deletes the stored points of route 2 before the routes screen is opened.
		app.top().getContentResolver().delete(GeoPointModel.CONTENT_URI, GeoPointModel.PARENT_ROUTE_ID + " = ?", new String[] { "2" });
		app.clickText("STEDER");
		app.clickText("Ruter");
		app.clickText("Cykelruter", 0);
		app.click("list_button");
		app.item("route_list", 0); // Cykelrute Thisted – Vorupør
		assertTrue(app.top() instanceof RoutesOverviewActivity);
		// Selecting a route without points keeps the overview on top with the list still shown.
		assertEquals(View.VISIBLE, app.view("route_list").getVisibility());
	}

	@Test
	public void allRoutesRowDrawsEachCollectionAndATapFarFromRoutesSelectsNone() throws Exception {
		AppDriver app = new AppDriver();
		RoutesOverviewActivity routes = open(app, "Alle", 1);
		assertEquals(3, routes.routes.size());
		// Margueritruten has two collections, one line each
		assertEquals(4, lines(routes).size());
		View map = app.view("route_map");
		// Tapping 5 pixels from the bottom-left corner, far from any line, selects no route and
		// shows no title.
		app.tapAt("route_map", 5, map.getHeight() - 5);
		assertNull(routes.selectedRoute);
		for (RouteAdapter.Route r : routes.routes) {
			assertFalse(app.texts().contains(r.title));
		}
	}
}
