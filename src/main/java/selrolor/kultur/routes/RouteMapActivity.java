/*
 * Draws one route's geo points as polylines on a map and centres the camera on the average of
 * those points, with the route's title as the headline. The route id comes from the "route" intent
 * extra and has to be stored before the headline and point queries run, because both read it.
 * Points come back sorted by collection, then by ENUM, so each run of one collection value becomes
 * its own polyline. Separately, onResume and onPause add the seconds spent on this screen to the
 * shared counter CultureApplication.timeElapsed and store it in this activity's preferences.
 */
package selrolor.kultur.routes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import selrolor.kultur.providers.GeoPointModel;
import selrolor.kultur.providers.RouteModel;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.R;

public class RouteMapActivity extends FragmentActivity {

    FragmentManager fragmentManager;
    SupportMapFragment map;
    /**
     * Id of the shown route, -1 when the intent has no "route" extra; both queries filter on it.
     */
    long routeId;
    /**
     * Wall-clock milliseconds at the last onResume, the start of the interval onPause adds up.
     */
    private long timeStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.route_map);
        setupBackButton();
        fragmentManager = getSupportFragmentManager();
        map = ((SupportMapFragment) fragmentManager
                .findFragmentById(R.id.route_map));

        map.getMap().setMyLocationEnabled(true);

        // Data
        routeId = getIntent().getLongExtra("route", -1);

        // Must run after routeId is read, because the headline query uses it.
        setupHeadline();

        // Sorting by collection and then by ENUM puts each collection's points next to each other
        // in drawing order, which the split below depends on.
        Cursor routeGeoPointsCursor = getContentResolver().query(
                GeoPointModel.CONTENT_URI,
                null,
                GeoPointModel.PARENT_ROUTE_ID + " = ?",
                new String[] { routeId + "" },
                GeoPointModel.ROUTE_COLLECTION + ", " + GeoPointModel.ENUM);


        if (!routeGeoPointsCursor.moveToFirst()) {
            routeGeoPointsCursor.close();
        } else {
            int latIndex = routeGeoPointsCursor.getColumnIndex(GeoPointModel.LAT);
            int lonIndex = routeGeoPointsCursor.getColumnIndex(GeoPointModel.LON);
            int routeCollectionIndex = routeGeoPointsCursor.getColumnIndex(GeoPointModel.ROUTE_COLLECTION);

            PolylineOptions polyLineOptions = new PolylineOptions();
            ArrayList<LatLng> collectionGeoPoints = new ArrayList<>();

            // The first row's collection opens the first polyline; later rows are compared against
            // it.
            long activeCollection = routeGeoPointsCursor.getLong(routeCollectionIndex);

            double latSum = 0, lonSum = 0;
            int pointCount = routeGeoPointsCursor.getCount();

            do {
                double geoLat = routeGeoPointsCursor.getDouble(latIndex);
                double geoLon = routeGeoPointsCursor.getDouble(lonIndex);

                // The sums take in every point of every collection, so the camera centre below is
                // the mean of all the route's points.
                latSum += geoLat;
                lonSum += geoLon;

                int collection = routeGeoPointsCursor.getInt(routeCollectionIndex);

                // Same collection
                if (activeCollection == collection) {
                    collectionGeoPoints.add(new LatLng(geoLat, geoLon));
                }
                // Ny collection
                else {
                    // A new collection value closes the current one: its points are drawn as one
                    // polyline before the list is reset. Example: collections 1, 1, 2 give a
                    // two-point line here and a one-point line after the loop.
                    polyLineOptions.addAll(collectionGeoPoints);
                    polyLineOptions.color(getResources().getColor(R.drawable.green_places_semi_trans));
                    polyLineOptions.width(10f);

                    map.getMap().addPolyline(polyLineOptions);

                    polyLineOptions = new PolylineOptions();
                    collectionGeoPoints = new ArrayList<>();
                    // The point that started the new collection is its first point, so it goes
                    // into the fresh list rather than being dropped.
                    collectionGeoPoints.add(new LatLng(geoLat, geoLon));

                    activeCollection = collection;
                }

            } while (routeGeoPointsCursor.moveToNext());

            // add the last collection
            polyLineOptions.addAll(collectionGeoPoints);
            // The last collection is never closed inside the loop, so it is drawn here.
            polyLineOptions.color(getResources().getColor(R.drawable.green_places_semi_trans));
            polyLineOptions.width(10f);

            map.getMap().addPolyline(polyLineOptions);

            routeGeoPointsCursor.close();

            // Move to location
            CameraUpdate center = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(new LatLng(latSum/pointCount, lonSum/pointCount), 9, 0f, 0f));

            // Centre is the mean, e.g. points (56.0, 8.0) and (57.0, 9.0) give (56.5, 8.5), at
            // zoom 9 with no tilt or bearing.
            map.getMap().animateCamera(center);
        }
    }

    private void setupHeadline() {
        TextView title = (TextView) findViewById(R.id.route_headline);

        Cursor routeCursor = getContentResolver().query(
                RouteModel.CONTENT_URI,
                null,
                RouteModel.ROUTE_ID + " = " + routeId,
                null,
                null);

        // The title is read from the first row matching routeId.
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

    /** Time counting **/

    @Override
    protected void onResume() {
        super.onResume();

        // Find time spent
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        // -1 marks a counter not yet loaded this process, so the stored total is read only once
        // and is not added twice.
        if (CultureApplication.timeElapsed == -1) {
            CultureApplication.timeElapsed = sharedPref.getLong("time_elapsed", 0);
        }

        timeStart = System.currentTimeMillis();

    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Whole seconds since onResume are added, e.g. resumed at 10000 ms and paused at 75500 ms
        // adds 65500 / 1000 = 65; integer division drops the leftover 500 ms.
        CultureApplication.timeElapsed += (System.currentTimeMillis() - timeStart) / 1000;
        editor.putLong("time_elapsed", CultureApplication.timeElapsed);

        // apply() writes the preference in the background, so the in-memory counter is already up
        // to date when this returns.
        editor.apply();
    }
}
