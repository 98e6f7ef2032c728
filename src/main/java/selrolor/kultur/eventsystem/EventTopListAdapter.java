/*
 * Shows upcoming events that have at least one starring, ranked by starring count, as a
 * CursorAdapter over the PlaceEvents provider. The adapter starts with no cursor. loadCursor runs
 * the filtered query and keeps the result in the cursor field, and setLoadedCursor must be called
 * afterwards to hand it to the adapter. Each row shows rank, title, vote count and a date line
 * built in setData. The static helpers build an SQL expression for the cosine of a place's angular
 * distance from a point and turn such a cosine into kilometres.
 */
package selrolor.kultur.eventsystem;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.providers.PlaceEvents;
import selrolor.kultur.thisted.R;

public class EventTopListAdapter extends CursorAdapter{

	Context mContext;
	Cursor cursor;
	Location lastKnown;
	/**
	 * Positions of the columns in datacols in loadCursor; these must change together with that
	 * array.
	 */
	int idIndex = 0, 
			titleIndex = 1,
			startIndex = 2,
			endIndex = 3,
			eventIdIndex = 4,
			catIndex = 5,
			priceIndex = 6,
			timeIndex = 7,
			priceTextIndex = 8,
			starredIndex = 9,
			starAmountIndex = 10,
			latIndex = 11,
			lonIndex = 12;

	public EventTopListAdapter(Context context) {
		// A null cursor leaves the adapter empty until setLoadedCursor runs.
		super(context, null);
		mContext = context;
		lastKnown = PlacesActivity.getBestLastKnown(mContext);
	}
	
	public void setLoadedCursor (){
        // changeCursor closes the cursor it replaces; called before any loadCursor, it installs
        // null.
        this.changeCursor(cursor);
	}
	
	/**
	 * Uses the same filters as EventMyListAdapter, where a non-null filterString turns off the
	 * others. It also requires event_starrings > 0 and sorts by starrings descending. It returns
	 * true in every case and does not attach the result.
	 */
	public boolean loadCursor(String filterString, String age, long mainCategory, long subCategory, int distance, int price){
		//To load cursor
		
		LogAllEventForTesting(mainCategory);

		String catSorting = null, ageSorting = null, rangeSorting = null, priceSorting = null;
		
		if (filterString == null){
			
			if (subCategory != -1)
				catSorting = "event_cat_id = "+subCategory; 
			else if (mainCategory != -1)
				catSorting = "event_cat_id in "+EventsActivity.getSubCatsGroupString(mContext, mainCategory);

			if (distance!= -1)
				rangeSorting = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(),lastKnown.getLongitude())+" >= "+
						EventsActivity.getDistanceVariable(distance);			

			if (price != -1)
				priceSorting = "event_price <= "+price;
			
			if (age != null)
				ageSorting = "event_type like ?";
		}

		String[] datacols = new String[]{
				"_id", 
				"event_title",
				"event_time_start",
				"event_time_end",
				"event_event_id",
				"event_cat_id",
				"event_price",
				"event_time_string",
				"event_price_text",
				"event_starred",
				"event_starrings",
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				"event_type"
		};
		
		
		String sort = "event_starrings DESC";
		
		Time time = new Time();
		time.setToNow();
		int julianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
		time.setJulianDay(julianDay);
		
		// Today's local midnight, so events from earlier today are included.
		long now = time.toMillis(false);
		
		String restrictions = "event_time_start>= "+now;
		String restrictionStars = " AND event_starrings > 0 ";
		if (filterString != null && !filterString.equals("")){
			cursor = mContext.getContentResolver().query(PlaceEvents.CONTENT_URI, datacols, 
					restrictions+restrictionStars+" AND event_title like ?", new String[]{"%"+filterString+"%"}, sort);

		}
		else{
			String[] selectionArgs = ageSorting == null ? null : new String[]{"%"+age+"%"};
			cursor = mContext.getContentResolver().query(PlaceEvents.CONTENT_URI, datacols, 
					restrictions+restrictionStars+
					(catSorting == null?"":" AND ("+catSorting+")")+
					(ageSorting == null?"":" AND ("+ageSorting+")")+
					(rangeSorting == null?"":" AND ("+rangeSorting+")")+
					(priceSorting == null?"":" AND ("+priceSorting+")"), selectionArgs, sort);
		}
		
		return true;
	}
	
	/**
	 * Runs an extra query on every load and logs the title and start date of each upcoming event
	 * whose event_cat_id equals mainCategory exactly, then closes that cursor.
	 */
	private void LogAllEventForTesting(long mainCategory){
		Time time = new Time();
		
		time.setToNow();
		
		int julianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
		time.setJulianDay(julianDay);
		
		long now = time.toMillis(false);
		
		String restrictions = "event_time_start>= "+now;
		
		String catMainSelect = "event_cat_id = ?";
		String ordering = "event_time_start ASC";
		
		Cursor checkingCursor = mContext.getContentResolver().query(PlaceEvents.CONTENT_URI,null,restrictions+" AND "+catMainSelect,new String[]{mainCategory+""}, ordering); 
			
		if (checkingCursor.moveToFirst()){
			int labelIndex = checkingCursor.getColumnIndex("event_title");
			int timeIndex = checkingCursor.getColumnIndex("event_time_start");
			do{
				Log.i("EVENTDEBUG", "'"+checkingCursor.getString(labelIndex)+"': "+ DateFormat.format("dd. MM yyyy", new Date(checkingCursor.getLong(timeIndex))));
			}while (checkingCursor.moveToNext());
		}
		checkingCursor.close();

	}

	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		setData(view, cursor);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View v = LayoutInflater.from(context).inflate(R.layout.score_event_item_row, parent, false);
		// The new row is filled at once from the cursor's current position.
		setData(v,cursor);
		
		return v;
	}
	
	private void setData (View v,Cursor cursor){
		
		String title = cursor.getString(titleIndex);
		long start = cursor.getLong(startIndex);
		double lat = cursor.getDouble(latIndex);
		double lon = cursor.getDouble(lonIndex);
		String timeString = cursor.getString(timeIndex);


		boolean validStartTime = false;
		
		Time 		time = new Time();
		time.set(start);
		
		// Rounds start down to midnight of its own local day, for the comparison below.
		int julianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
		time.setJulianDay(julianDay);
		
		// a start exactly at midnight means no clock time was given
		if (start != time.toMillis(false))
			validStartTime = true;
		
		
		String date = "";
		// Three date formats: with no clock time and no time text, only weekday, day and month;
		// with no clock time but a time text, ", " and that text are added; with a real clock
		// time, ", kl. " and HH:mm are added, so a 19:30 start ends in "kl. 19:30". Names follow
		// the default locale.
		if (!validStartTime && (timeString == null || timeString.equals(""))){
			SimpleDateFormat fmt = new SimpleDateFormat("E dd MMM");
			Date eventDate = new Date();
			eventDate.setTime(start);
			date = fmt.format(eventDate);
		}
		else if (!validStartTime){
			SimpleDateFormat fmt = new SimpleDateFormat("E dd MMM, ");
			Date eventDate = new Date();
			eventDate.setTime(start);
			date = fmt.format(eventDate) + timeString;
		}
		else{
			SimpleDateFormat fmt = new SimpleDateFormat("E dd MMM");
			SimpleDateFormat timfmt = new SimpleDateFormat("HH:mm");
			Date eventDate = new Date();
			eventDate.setTime(start);
			date = fmt.format(eventDate)+", kl. "+timfmt.format(eventDate);
		}
		
		
		Location poi = new Location("");
		poi.setLatitude(lat);
		poi.setLongitude(lon);

		int votes = cursor.getInt(starAmountIndex);
		
		
		
		poi.distanceTo(lastKnown);
		
		TextView titleView = (TextView)v.findViewById(R.id.event_title);
		TextView enumView = (TextView)v.findViewById(R.id.event_enum);
		TextView voteView = (TextView)v.findViewById(R.id.event_mylist_count);
		TextView timeView = (TextView)v.findViewById(R.id.event_time);
		
		// Rank is the cursor position plus one; with the starrings-descending order, the most
		// starred event shows 1.
		if (enumView != null) enumView.setText(""+(cursor.getPosition()+1));
		if (titleView != null) titleView.setText(title);
		if (voteView != null) voteView.setText(""+votes);

		timeView.setText(date);
	}
	
	/**
	 * Builds an SQL expression for the cosine of the angular distance between
	 * the given point and a place; see convertPartialDistanceToKm.
	 */
	public static String buildDistanceQuery (double latitude, double longitude){
		
		// Spherical law of cosines with cos(lon1-lon2) expanded into cos*cos + sin*sin, so only
		// the precomputed per-place sine and cosine columns are needed; equal points give 1 and
		// opposite points give -1.
		double coslatRad = Math.cos(deg2rad(latitude));
		double sinlatRad = Math.sin(deg2rad(latitude)); 
		double coslonRad = Math.cos(deg2rad(longitude));
		double sinlonRad = Math.sin(deg2rad(longitude));
		
		return "(" +	coslatRad+"*"+
						"place_cos_lat_rad*(" +
								"place_cos_lon_rad*"+
								coslonRad+"+" +
								"place_sin_lon_rad*"+
								sinlonRad+")+" +
						sinlatRad+"*" +
						"place_sin_lat_rad"+
						")";
		
	}
	
	public static double convertPartialDistanceToKm (double result){
		
		// 6371 is the mean Earth radius in km. A result of 1 gives 0 km and cos(0.01) gives about
		// 63.7 km, while values outside -1..1 make acos return NaN.
		return Math.acos(result)*6371;
	}
	
	
	/**
	 * converts decimal degrees to radians             
	 */
	public static double deg2rad(double deg) {
	  // For example, 180 gives π and 90 gives π/2.
	  return deg * Math.PI / 180.0;
	}

}
