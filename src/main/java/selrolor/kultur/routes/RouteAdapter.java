/*
 * Lists the routes of one category, or every route when the category id is -1, as rows of title
 * and color. The rows are read from the route content provider and sorted by title. The
 * constructor loads all rows at once through addRoutes. getView and getHeaderView recycle row and
 * header layouts through holders stored in each view's tag. Headers group rows by each route's
 * closestCutoff, a meter bucket taken from cutoffMeters; findMinimumDistanceAndTotalDistance
 * measures a route's geo points against myLocation, and findCutoff maps a distance onto that
 * bucket table.
 */
package selrolor.kultur.routes;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import selrolor.kultur.providers.GeoPointModel;
import selrolor.kultur.providers.RouteModel;
import selrolor.kultur.thisted.R;

public class RouteAdapter extends BaseAdapter {

	/**
	 * Row data for one route; its fields are package-visible and set directly by the loaders, and
	 * closestCutoff doubles as the header id and header label.
	 */
	static public class Route {
		long id;
		String title;
		int color;
		ArrayList<ArrayList<LatLng>> points = new ArrayList<ArrayList<LatLng>>();
		long closestCutoff;
		double shortestDistance;
		double totalDistance;
		boolean favorited;
	}

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Reference point for distance measurement; findMinimumDistanceAndTotalDistance reads its
	 * latitude and longitude, so it must be set before that call.
	 */
	Location myLocation;
	ArrayList<Route> routes;

	// Distance buckets in meters used to group routes by how close they are
	final static int[] cutoffMeters={50,100,200,300,400,500,600,700,800,900,1000,2000,3000,4000,5000,6000,7000,
		8000,9000,10000,11000,12000,13000,14000,15000,20000,25000,30000,40000,50000,60000,70000,80000,90000,100000,
		150000,200000,250000,300000,350000,400000,450000,500000,600000,700000,800000,900000,10000000,20000000,
		30000000,40000000,50000000};
	
	/**
	 * Keeps the color swatch and title of a row layout so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public final RelativeLayout rootView;
		public final View routeColor;
		public final TextView routeTitle;

		private ViewHolder(RelativeLayout rootView, View routeColor, TextView routeTitle) {
			this.rootView = rootView;
			this.routeColor = routeColor;
			this.routeTitle = routeTitle;
		}

		public static ViewHolder create(RelativeLayout rootView) {
			View routeColor = rootView.findViewById(R.id.route_color);
			TextView routeTitle = (TextView) rootView.findViewById(R.id.route_title);
			return new ViewHolder(rootView, routeColor, routeTitle);
		}
	}
	
	/**
	 * Same recycling holder for the header layout, caching only its text view.
	 */
	private static class HeaderViewHolder {

		public final RelativeLayout rootView;
		public final TextView headerText;
		
		private HeaderViewHolder(RelativeLayout rootView, TextView headerText){
			this.rootView = rootView;
			this.headerText = headerText;
		}
		
		public static HeaderViewHolder create(RelativeLayout rootView) {
			TextView headerText= (TextView) rootView.findViewById(R.id.header_text);
			return new HeaderViewHolder(rootView, headerText);
		}
		
	}

	/**
	 * Routes load synchronously here, so catId must be assigned before addRoutes runs; it is the
	 * field declared just below the constructor.
	 */
	public RouteAdapter(Context c,long categoryId) {
		super();
		inflater = LayoutInflater.from(c);
		mContext = c;
		catId = categoryId;
		routes = new ArrayList<RouteAdapter.Route>();
		addRoutes();
	}
	long catId;
	
	private void addRoutes() {
		
		String searchTerm;
		// -1 means no category filter: a null selection makes the query return every route row.
		if (catId == -1) {
			searchTerm = null;
		}
		else
			searchTerm = "route_cat_id = " + catId;
		
		
		Cursor routeCursor = mContext.getContentResolver().query(RouteModel.CONTENT_URI, null, searchTerm, null, null);
		// An empty result closes the cursor and leaves routes empty, so getCount returns 0.
		if (!routeCursor.moveToFirst()) {
			routeCursor.close();
			return;
		}
		int idIndex = routeCursor.getColumnIndex(RouteModel.ROUTE_ID);
		int titleIndex = routeCursor.getColumnIndex(RouteModel.TITLE);
		// Column indexes are looked up once and reused for every row of the do/while loop.
		int colorIndex = routeCursor.getColumnIndex("route_random_color");

		do {
			Route r = new Route();
			r.id = routeCursor.getLong(idIndex);
			r.title = routeCursor.getString(titleIndex);
			r.color = routeCursor.getInt(colorIndex);
			routes.add(r);
		}
		while (routeCursor.moveToNext());
		
		
		routeCursor.close();
		// Sorting by title fixes the row order, so header ids follow title order, not distance.
		Collections.sort(routes, new RouteCompare());
	}

	/**
	 * Orders routes with the case-sensitive String.compareTo on titles, which requires every title
	 * to be non-null.
	 */
	class RouteCompare implements Comparator<Route>{

		@Override
		public int compare(Route lhs, Route rhs) {
			return lhs.title.compareTo(rhs.title);
		}
		
	}
	
	// Returns { distance from myLocation to the closest point, total length of all route segments }
	public double[] findMinimumDistanceAndTotalDistance(long routeId) {
		// mins[0] starts at Double.MAX_VALUE so the first point always lowers it; a route with no
		// points returns it unchanged, together with a total of 0.
		double[] mins = new double[2];
		mins[0] = Double.MAX_VALUE;
		mins[1] = 0;
		Cursor cur = mContext.getContentResolver().query(GeoPointModel.CONTENT_URI, null, GeoPointModel.PARENT_ROUTE_ID + " = ?", new String[] { routeId + "" }, null);
		if (!cur.moveToFirst()) {
			cur.close();
			return mins;
		}
		float[] distanceResult = new float[1];

		int lonIndex = cur.getColumnIndex(GeoPointModel.LON);
		int latIndex = cur.getColumnIndex(GeoPointModel.LAT);
		int routeCollectionIndex = cur.getColumnIndex(GeoPointModel.ROUTE_COLLECTION);
		// Points arrive tagged with a route collection value; the first row's value seeds the
		// change detection below.
		long lastRouteCollectionInt = cur.getLong(routeCollectionIndex);

		ArrayList<LatLng> points = new ArrayList<LatLng>();

		do {
			double lat, lng;
			lat = cur.getDouble(latIndex);
			lng = cur.getDouble(lonIndex);
			Location.distanceBetween(lat, lng, myLocation.getLatitude(), myLocation.getLongitude(), distanceResult);

			if (mins[0] > distanceResult[0]) {
				mins[0] = distanceResult[0];
			}
			int routeCollection = cur.getInt(routeCollectionIndex);
			// A new collection value closes the previous segment: its length is added to the total
			// and a fresh list starts with the current point, so no distance is counted across
			// segments. For collections 1,1,2 with points A,B,C, the total is |AB| + 0.
			if (lastRouteCollectionInt != routeCollection) {
				mins[1] += getDistanceInList(points);
				points = new ArrayList<LatLng>();
				points.add(new LatLng(lat, lng));
				lastRouteCollectionInt = routeCollection;
			} else {
				points.add(new LatLng(lat, lng));
			}

		} while (cur.moveToNext());
		// Adds the length of the last segment, which the loop itself never closes.
		mins[1] += getDistanceInList(points);
		cur.close();
		return mins;
	}

	/**
	 * Sums the distances between consecutive points, so A,B,C gives |AB| + |BC|; a list with fewer
	 * than two points contributes 0.
	 */
	private double getDistanceInList(ArrayList<LatLng> points) {
		double total = 0;
		if (points.size() < 2)
			return total;
		float[] temp = new float[1];

		for (int i = 1; i < points.size(); i++) {
			Location.distanceBetween(points.get(i - 1).latitude, points.get(i - 1).longitude, points.get(i).latitude, points.get(i).longitude, temp);
			total += temp[0];
		}
		return total;
	}

	// Smallest cutoff that is not below the given distance
	private long findCutoff(double shortestDistance) {
		long min = cutoffMeters[0];
		

		// min runs one entry ahead of i. For 120 m, the checks against 50 and 100 fail, min
		// becomes 200, and 200 is returned at i=2. 30 m returns 50, and anything above the last
		// entry returns the last entry.
		for (int i = 0; i < cutoffMeters.length; i++) {
			if (shortestDistance <= cutoffMeters[i]) {
				return min;
			}
			if (i+1 > cutoffMeters.length-1) {
				min = cutoffMeters[cutoffMeters.length-1];
			}
			else {
				min = cutoffMeters[i+1];
			}
		}
		return cutoffMeters[cutoffMeters.length-1];
	}
	
	@Override
	public int getCount() {
		return routes.size();
	}

	@Override
	public Route getItem(int position) {
		return routes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return routes.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView needs a freshly inflated row; otherwise the holder stored in its tag
		// is reused.
		if (convertView == null) {
			RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.listitem_route, parent, false);
			holder = ViewHolder.create(rootView);
			rootView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Route r = getItem(position);
		holder.routeTitle.setText(r.title);
		holder.routeColor.setBackgroundColor(r.color);
		return holder.rootView;
	}
	
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.listeitem_route_header, parent, false);
			holder = HeaderViewHolder.create(rootView);
			rootView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		Route r = getItem(position);
		
		// The cutoff splits into whole kilometres and remaining meters, with the int cast binding
		// before %. 300 gives 0 km, so the header shows meters; 2000 gives 2 and shows kilometres.
		int kms = (int) Math.floor(r.closestCutoff/1000d);
		int ms =  (int)r.closestCutoff%1000;
		if (kms == 0) {
			holder.headerText.setText("Indenfor "+ ms+" m");			
		} else {
			holder.headerText.setText("Indenfor "+kms+ " km ");			
		}
		return holder.rootView;
	}

	/**
	 * The header id is the cutoff bucket, so rows with the same closestCutoff share one header
	 * value.
	 */
	public long getHeaderId(int position) {
		return routes.get(position).closestCutoff;
	}
}
