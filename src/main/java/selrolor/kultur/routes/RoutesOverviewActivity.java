/*
 * Shows every route, or only those in the category from the "filterCat" extra, as coloured
 * polylines on a map and as a list, with buttons to switch between the two views. addRoutes fills
 * the routes list with id, title, favourite flag and colour, and addRoutesToMap then redraws the
 * map and fills in each route's points, which the nearest-route search and the marker code use.
 * Tapping near a line or picking a list row sets selectedRoute, redraws so the other routes are
 * dimmed, and places a marker with an info window at the route's first point. Tapping that info
 * window opens RouteInfoActivity with the route id and that first point's coordinates.
 */
package selrolor.kultur.routes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import selrolor.kultur.providers.GeoPointModel;
import selrolor.kultur.providers.RouteModel;
import selrolor.kultur.thisted.R;

public class RoutesOverviewActivity extends FragmentActivity {

    /**
     * Which view is showing; setupViewState applies it to the list, the map and the two buttons.
     */
    private enum ViewState {
        MAP,
        LIST
    }

    // Fallback geo point
    public static double fallbackGeoLat = 56.96145, fallbackGeoLng = 8.702337;
    FragmentManager fragmentManager;
    SupportMapFragment map;
    GoogleMap googleMap;
    /**
     * Kept so listeners can build Intents, since inside an anonymous listener this is the listener
     * itself.
     */
    Context mContext = this;

    /**
     * Filled by addRoutes; each route's points are set only when addRouteToMap finds geo points
     * for it.
     */
    ArrayList<RouteAdapter.Route> routes;
    long filterCatId;
    ListView listView;
    RouteAdapter routeAdapter;
    /**
     * Route picked by a map tap or a list row; addRouteToMap uses it to pick each route's line
     * colour.
     */
    RouteAdapter.Route selectedRoute = null;
    /**
     * Marker of the current selection, removed before another one is placed.
     */
    Marker routeMarker;
    ViewState viewState = ViewState.MAP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.route_map);

        setupBackButton();

        fragmentManager = getSupportFragmentManager();

        map = ((SupportMapFragment) fragmentManager
                .findFragmentById(R.id.route_map));

        listView = (ListView) findViewById(R.id.route_list);

        // Google map
        googleMap = map.getMap();
        googleMap.setMyLocationEnabled(true);

        // Data
        filterCatId = getIntent().getLongExtra("filterCat", -1);

        // Must come before addRoutesToMap, which draws and fills points for the routes it loads.
        addRoutes(filterCatId);

        addRoutesToMap();

        // Move camera to Thisted, certain zoom and tilt
        CameraUpdate center = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(fallbackGeoLat, fallbackGeoLng), 9, 0f, 0f));

        map.getMap().animateCamera(center);

        // Sets how marker info windows are drawn; the marker's snippet holds the route id.
        googleMap.setInfoWindowAdapter(new RouteInfoWindowAdapter(this));

        map.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng clickPoint) {

                // Null when no route point lies within 30 dp on screen of the tap.
                selectedRoute = getNearestRoute(clickPoint);

                if (routeMarker != null) {
                    routeMarker.remove();
                }

                if (selectedRoute != null){
                    // Make all routes transparent
                    addRoutesToMap();

                    routeMarker = googleMap.addMarker(new MarkerOptions()
                            .position(selectedRoute.points.get(0).get(0))
                            .title(selectedRoute.title)
                            .snippet(selectedRoute.id+""));

                    routeMarker.showInfoWindow();

                    CameraUpdate center = CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(
                                    selectedRoute.points.get(0).get(0),
                                    googleMap.getCameraPosition().zoom,
                                    0f,
                                    0f));

                    // Keeps the current zoom and only moves the centre to the route's first point.
                    googleMap.animateCamera(center);
                } else {
                    // Nothing selected: every route in its full colour again
                    addRoutesToMap();
                }
            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The snippet was set from route.id, so it parses back to the id of the tapped
                // route.
                long routeId = Long.parseLong(marker.getSnippet());

                Intent i = new Intent(mContext, RouteInfoActivity.class);
                i.putExtra("routeId", routeId);
                // The coordinates come from selectedRoute, the route that was selected when this
                // marker was shown.
                i.putExtra("lat", selectedRoute.points.get(0).get(0).latitude);
                i.putExtra("lng", selectedRoute.points.get(0).get(0).longitude);

                startActivity(i);
            }
        });

        // Route list
        routeAdapter = new RouteAdapter(this, filterCatId);
        listView.setAdapter(routeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (routeMarker != null) {
                    routeMarker.remove();
                }

                // The list's row id is matched against route.id and gives null when no loaded
                // route has it. A route without geo points has nothing to show on the map.
                selectedRoute = getRouteWithId(id);

                if (selectedRoute != null && selectedRoute.points.size() > 0){

                    // Make all routes transparent
                    addRoutesToMap();

                    // A row picked in list view switches back to the map so the selection can be
                    // seen.
                    viewState = ViewState.MAP;

                    setupViewState();

                    routeMarker = googleMap.addMarker(new MarkerOptions()
                            .position(selectedRoute.points.get(0).get(0))
                            .title(selectedRoute.title)
                            .snippet(selectedRoute.id+""));

                    routeMarker.showInfoWindow();

                    CameraUpdate center = CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(
                                    selectedRoute.points.get(0).get(0),
                                    googleMap.getCameraPosition().zoom,
                                    0f,
                                    0f));

                    googleMap.animateCamera(center);
                }
            }
        });

        setupViewState();
    }

    /**
     * Linear search over the loaded routes; returns null when no route has the given id.
     */
    public RouteAdapter.Route getRouteWithId(long id) {
        for (RouteAdapter.Route route : routes) {
            if (route.id == id) {
                return route;
            }
        }
        return null;
    }

    private void setupViewState() {
        // The listeners are set again on each call; each only sets viewState and calls this method
        // again to apply it.
        findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewState = ViewState.MAP;
                setupViewState();
            }
        });

        findViewById(R.id.list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewState = ViewState.LIST;
                setupViewState();
            }
        });

        // Map view hides the list and gives the map button the pressed background; list view below
        // does the reverse.
        if (viewState == ViewState.MAP) {
            listView.setVisibility(View.GONE);
            map.setUserVisibleHint(true);

            findViewById(R.id.map_button).setBackgroundResource(R.drawable.grey_pressed);
            findViewById(R.id.list_button).setBackgroundResource(R.drawable.bg_clickable_grey);
        }

        if (viewState == ViewState.LIST) {
            map.setUserVisibleHint(false);
            listView.setVisibility(View.VISIBLE);

            findViewById(R.id.map_button).setBackgroundResource(R.drawable.bg_clickable_grey);
            findViewById(R.id.list_button).setBackgroundResource(R.drawable.grey_pressed);
        }
    }

    /**
     * Finds the nearest point by ground distance, then accepts its route only if that point is
     * also close on screen. Example: with density 2.0 the limit is 60 px, so a tap 40 px right and
     * 30 px below the point (50 px) selects the route, while one at 80 px returns null.
     */
    protected RouteAdapter.Route getNearestRoute(LatLng clickPoint) {

        RouteAdapter.Route nearestRoute = null;
        Point nearestPoint = null;

        double nearestDistance = Double.MAX_VALUE;


        float results[] = new float[1];

        Point clickPointPoint = googleMap.getProjection().toScreenLocation(clickPoint);

        for (RouteAdapter.Route route : routes) {
            for (ArrayList<LatLng> collectionPoints : route.points) {
                for (LatLng routePoint : collectionPoints) {

                    // Location.distanceBetween puts the distance in metres into results[0]; a
                    // strictly smaller value is needed to replace the current best, so on a tie
                    // the point found first is kept.
                    Location.distanceBetween(
                            routePoint.latitude,
                            routePoint.longitude,
                            clickPoint.latitude,
                            clickPoint.longitude,
                            results);

                    if (results[0] < nearestDistance) {
                        nearestDistance = results[0];
                        nearestRoute = route;
                        // Only the best point is projected to screen pixels, for the tap-radius
                        // check after the loop.
                        nearestPoint = googleMap.getProjection().toScreenLocation(routePoint);
                    }
                }
            }
        }

        // No route points on the map
        if (nearestPoint == null) {
            return null;
        }

        double distance = Math.sqrt(
                Math.pow(clickPointPoint.x-nearestPoint.x, 2)+
                Math.pow(clickPointPoint.y-nearestPoint.y, 2));

        double maxDistance = 30;

        // The 30 is in density-independent pixels and is scaled to physical pixels, so the tap
        // radius looks the same on every screen density.
        if (distance > maxDistance*getResources().getDisplayMetrics().density) {
            nearestRoute = null;
        }

        return nearestRoute;
    }

    private void addRoutesToMap() {

        // Removes all lines and markers, so each call redraws every route from scratch in colours
        // that match the current selection.
        googleMap.clear();

        for (RouteAdapter.Route route : routes) {
            addRouteToMap(route);
        }
    }

    private void addRouteToMap(RouteAdapter.Route route) {

        Cursor routeGeoPointsCursor = getContentResolver().query(
                GeoPointModel.CONTENT_URI,
                null,
                GeoPointModel.PARENT_ROUTE_ID + " = ?",
                new String[] { route.id + "" },
                GeoPointModel.ROUTE_COLLECTION + ", " + GeoPointModel.ENUM);


        if (!routeGeoPointsCursor.moveToFirst()) {
            routeGeoPointsCursor.close();
        } else {
            int latIndex = routeGeoPointsCursor.getColumnIndex(GeoPointModel.LAT);
            int lonIndex = routeGeoPointsCursor.getColumnIndex(GeoPointModel.LON);
            int routeCollectionIndex = routeGeoPointsCursor.getColumnIndex(GeoPointModel.ROUTE_COLLECTION);

            PolylineOptions polyLineOptions = new PolylineOptions();
            ArrayList<LatLng> collectionGeoPoints = new ArrayList<>();

            // Each redraw builds the route's point lists again, one inner list per collection, in
            // the same order as its polylines.
            route.points = new ArrayList<>();

            long activeCollection = routeGeoPointsCursor.getLong(routeCollectionIndex);

            double latSum = 0, lonSum = 0;
            int pointCount = routeGeoPointsCursor.getCount();

            int routeColor;

            do {
                double geoLat = routeGeoPointsCursor.getDouble(latIndex);
                double geoLon = routeGeoPointsCursor.getDouble(lonIndex);

                // While some other route is selected this route's line gets alpha 45 of 255, e.g.
                // colour 0xFF00AA00 becomes 0x2D00AA00; the selected route and, with nothing
                // selected, every route keep route.color.
                if (selectedRoute != null && selectedRoute.id != route.id) {
                    routeColor = Color.argb(
                            45,
                            Color.red(route.color),
                            Color.green(route.color),
                            Color.blue(route.color));
                }
                else {
                    // The do-while body runs at least once, so routeColor always has a value when
                    // the last polyline uses it after the loop.
                    routeColor = route.color;
                }


                latSum += geoLat;
                lonSum += geoLon;

                int collection = routeGeoPointsCursor.getInt(routeCollectionIndex);

                // Same collection
                if (activeCollection == collection) {
                    collectionGeoPoints.add(new LatLng(geoLat, geoLon));
                }
                // Ny collection
                else {
                    // A change of collection value closes the current list: it is drawn as one
                    // line and stored in route.points, then the current point starts the next
                    // list.
                    polyLineOptions.addAll(collectionGeoPoints);
                    polyLineOptions.color(routeColor);
                    polyLineOptions.width(10f);

                    // Add to route adapter
                    route.points.add(collectionGeoPoints);

                    map.getMap().addPolyline(polyLineOptions);

                    polyLineOptions = new PolylineOptions();
                    collectionGeoPoints = new ArrayList<>();
                    collectionGeoPoints.add(new LatLng(geoLat, geoLon));

                    activeCollection = collection;
                }

            } while (routeGeoPointsCursor.moveToNext());

            // add the last collection
            route.points.add(collectionGeoPoints);
            polyLineOptions.addAll(collectionGeoPoints);
            polyLineOptions.color(routeColor);
            polyLineOptions.width(10f);

            googleMap.addPolyline(polyLineOptions);

            routeGeoPointsCursor.close();
        }
    }

    private void addRoutes(long catId) {

        routes = new ArrayList<>();

        String where;

        where = catId == -1 ? null : "route_cat_id = " + catId;

        Cursor routeCursor = getContentResolver().query(
                RouteModel.CONTENT_URI,
                null,
                where,
                null,
                null);


        if (!routeCursor.moveToFirst()) {
            routeCursor.close();
        } else {
            int idIndex = routeCursor.getColumnIndex(RouteModel.ROUTE_ID);
            int titleIndex = routeCursor.getColumnIndex(RouteModel.TITLE);
            int favIndex = routeCursor.getColumnIndex(RouteModel.FAVORITED);
            // The colour column is read by its literal name, and its int value is used as an ARGB
            // colour for the lines.
            int colorIndex = routeCursor.getColumnIndex("route_random_color");

            do {
                RouteAdapter.Route route = new RouteAdapter.Route();

                route.id = routeCursor.getLong(idIndex);
                route.title = routeCursor.getString(titleIndex);
                // Only a stored value of 1 counts as favourited; any other value reads as false.
                route.favorited = routeCursor.getInt(favIndex) == 1;
                route.color = routeCursor.getInt(colorIndex);

                routes.add(route);

            } while (routeCursor.moveToNext());

            routeCursor.close();
        }
    }

    /**
     * Reads the title of the first row matching routeId into the headline view.
     */
    private void setupHeadline(long routeId) {
        TextView title = (TextView) findViewById(R.id.route_headline);

        Cursor routeCursor = getContentResolver().query(
                RouteModel.CONTENT_URI,
                null,
                RouteModel.ROUTE_ID + " = " + routeId,
                null,
                null);

        routeCursor.moveToFirst();

        // Headline
        title.setText(routeCursor.getString(routeCursor.getColumnIndex(RouteModel.TITLE)));

        routeCursor.close();
    }

    private void setupBackButton() {
        View backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
