/*
 * Builds the inner content of a map marker's info window: the marker snippet carries a route id,
 * which is looked up in the route provider and shown as a color swatch and a title.
 */
package selrolor.kultur.routes;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import selrolor.kultur.providers.RouteModel;
import selrolor.kultur.thisted.R;

public class RouteInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	LayoutInflater inflater;
	Context context;
	public RouteInfoWindowAdapter(Context c) {
		context = c;
		inflater = LayoutInflater.from(context);
	}

	
	
	
	/**
	 * Expects a numeric snippet; a non-numeric one makes Long.parseLong throw
	 * NumberFormatException.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		
		// The marker snippet holds the route id
		long routeId = Long.parseLong(marker.getSnippet());
		RouteAdapter.Route route = getRoute(routeId);
		View v = inflater.inflate(R.layout.infowindow_bubble, null);
		
		View color = v.findViewById(R.id.route_color);
		TextView title = (TextView) v.findViewById(R.id.route_title);
		color.setBackgroundColor(route.color);
		title.setText(route.title);
		
		return v;
	}
	
	

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the map's default window frame, so the map asks getInfoContents for
		// the inner view instead.
		return null;
	}
	
	/**
	 * Returns null when no route row matches. Otherwise the Route carries id, title, color and
	 * favorited (true only for a stored 1), with points and distances left at their defaults.
	 */
	private RouteAdapter.Route getRoute(long routeId) {
		Cursor routeCursor = context.getContentResolver().query(RouteModel.CONTENT_URI, null, RouteModel.ROUTE_ID+" = "+routeId, null, null);
		if (!routeCursor.moveToFirst()) {
			routeCursor.close();
			return null;
		}
		int idIndex = routeCursor.getColumnIndex(RouteModel.ROUTE_ID);
		int titleIndex = routeCursor.getColumnIndex(RouteModel.TITLE);
		int favoriteIndex = routeCursor.getColumnIndex(RouteModel.FAVORITED);
		int colorIndex = routeCursor.getColumnIndex("route_random_color");
		
		
		RouteAdapter.Route r = new RouteAdapter.Route();
		r.id = routeCursor.getLong(idIndex);
		r.title = routeCursor.getString(titleIndex);
		r.favorited = routeCursor.getInt(favoriteIndex)==1;
		r.color = routeCursor.getInt(colorIndex);
		routeCursor.close();

		return r;
	}
}
