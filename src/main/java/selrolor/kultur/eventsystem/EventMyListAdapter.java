/*
 * Builds a sectioned list of starred events that start today or later, read from the PlaceEvents
 * provider, and feeds it to a list view. The constructor computes a fixed set of cutoff times
 * once. constructMixedList then queries events in start order and walks them against those
 * cutoffs, inserting a HeaderItem whenever an event passes into a later bucket. The resulting
 * events list mixes HeaderItem and EventItem objects and is the one state that getCount, getItem,
 * getItemId and getView read. removeAndRedraw rebuilds it with the stored filters.
 */
package selrolor.kultur.eventsystem;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.providers.PlaceEvents;
import selrolor.kultur.thisted.DateView;
import selrolor.kultur.thisted.R;
import selrolor.kultur.thisted.VerticalTextView;

public class EventMyListAdapter extends BaseAdapter{

	/**
	 * Holds HeaderItem and EventItem objects in display order; each rebuild replaces it with a new
	 * list.
	 */
	ArrayList<Object> events = new ArrayList<Object>();
	LayoutInflater inflater;
	/**
	 * Filter values saved by constructMixedList so removeAndRedraw can repeat the same query; -1
	 * means no filter for cat, subCat, range and price.
	 */
	int range;
	long cat,subCat;
	/**
	 * Bucket boundaries in epoch milliseconds, built once in the constructor and not recomputed on
	 * rebuild.
	 */
	ArrayList<Long> cutoffs;
	Context mContext;
	String filterString;
	/**
	 * Location read once at construction; the distance filter uses its coordinates.
	 */
	Location lastKnown;
	int price;
	String age;
	
	
	public EventMyListAdapter(Context context,String filterString, long mainCategory, long subCategory, String type, int distance, int price){
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.lastKnown = PlacesActivity.getBestLastKnown(mContext);
		
		// Cutoffs must exist before the list is built, since the bucketing reads them.
		this.constructCutoffTimes();
		this.constructMixedList(filterString, mainCategory, subCategory, type, distance, price);
	}

	private void constructMixedList(String filterString,long mainCategory, long subCategory, String type, int distance, int price) {
		this.filterString = filterString;
		this.cat = mainCategory;
		this.subCat = subCategory;
		this.range = distance;
		this.price = price;
		this.age = type;
		events = new ArrayList<Object>();
		String catSorting = null, ageSorting = null, rangeSorting = null, priceSorting = null;
		
		Time time = new Time();
		time.setToNow();
		// Rounds the current time down to midnight of today in local time, so events from earlier
		// today still pass the event_time_start test.
		int julianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
		time.setJulianDay(julianDay);
		
		long now = time.toMillis(false);
		
		
		// A non-null filterString, even an empty one, turns off the category, distance, price and
		// type filters; an empty one also adds no title match, which leaves only the starred and
		// date test.
		if (filterString == null){
			

			if (subCat != -1)
				catSorting = "event_cat_id = "+subCat; 
			else if (mainCategory != -1)
				catSorting = "event_cat_id in "+EventsActivity.getSubCatsGroupString(mContext, cat);

			// The distance expression is the cosine of the angular distance, which grows as places
			// get nearer, so >= keeps places at or above the threshold.
			if (distance!= -1)
				rangeSorting = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(),lastKnown.getLongitude())+" >= "+
						EventsActivity.getDistanceVariable(distance);			

			if (price != -1)
				priceSorting = "event_price <= "+price;
			
			if (type != null)
				ageSorting = "event_type like ?";
		}
		
		// Every query keeps only starred events from today's midnight on, ordered by start time;
		// that ascending order is what lets the header walk below move its cutoff only forward.
		String sorting = "event_starred = 1 AND "+
				"event_time_start >= "+now;
		String[] datacols =    {
				"_id", 
				"event_event_id",
				"event_time_start",
				"event_time_string",
				"event_title",
				"event_price",
				"event_price_text",
				"event_starred",
				"event_starrings",
				"event_cat_id",
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				"event_type"
		};

		
		Cursor cursor;
		if (filterString != null && !filterString.equals(""))
			cursor = mContext.getContentResolver().query(PlaceEvents.CONTENT_URI, datacols, 
					sorting+" AND event_title like ?", new String[]{"%"+filterString+"%"}, "event_time_start");
		else {
			// Only the type filter uses a placeholder, so selection arguments exist only when it
			// is set.
			String[] selectionArgs = ageSorting == null ? null : new String[]{"%"+type+"%"};
			cursor = mContext.getContentResolver().query(PlaceEvents.CONTENT_URI, datacols, 
					sorting+
					(catSorting == null?"":" AND ("+catSorting+")")+
					(ageSorting == null?"":" AND ("+ageSorting+")")+
					(rangeSorting == null?"":" AND ("+rangeSorting+")")+
					(priceSorting == null?"":" AND ("+priceSorting+")"), selectionArgs, "event_time_start");
		}
		
		// The array matches the row count, and once moveToFirst succeeds the do-while fills every
		// slot.
		EventItem[] eventItems = new EventItem[cursor.getCount()];
		
		if (cursor.moveToFirst()){
			int arrCount = 0;
			do{
				EventItem item = new EventItem();
				item.tableId = cursor.getLong(0);
				item.eventId = cursor.getLong(1);
				item.start = cursor.getLong(2);
				item.timeString = cursor.getString(3);
				item.title = cursor.getString(4);
				item.price = cursor.getInt(5);
				item.priceText = cursor.getString(6);
				item.category = EventsActivity.getEventCategory(mContext, cursor.getLong(9));
				eventItems[arrCount] = item;
				arrCount++;
			}while (cursor.moveToNext());
		}
		else{
			// With no rows the list stays empty with no header, and the return keeps eventItems[0]
			// below from being read on an empty array.
			cursor.close();
			return;
		}
		
		cursor.close();
		
		int i = 0;
		
		int cutoffIndex = 0;
		// The cutoffs are treated as ascending bucket ends. A start equal to a cutoff, such as
		// tomorrow's midnight, belongs to the next bucket.
		long cutoff = cutoffs.get(cutoffIndex);
		
		/* add the header that fits */
		
		while (eventItems[i].start >= cutoff){
			// Moves past every cutoff the first event has already reached; an event past all
			// fifteen cutoffs gets the open-ended header.
			cutoffIndex ++;
			if (cutoffIndex > cutoffs.size()-1){
				cutoff = Long.MAX_VALUE;
				break;
			}
			cutoff = cutoffs.get(cutoffIndex);
		}
		
		if (cutoff == Long.MAX_VALUE){
			events.add(new HeaderItem("I fremtiden"));
		}
		else{
			switch(cutoffIndex){
			case 0:
				events.add(new HeaderItem("I dag"));
				break;
			case 1:
				events.add(new HeaderItem("I denne uge"));
				break;
			case 2:
				events.add(new HeaderItem("I denne m\u00e5ned"));
				break;
			default:
				// From index 3 on, each cutoff is the last millisecond of a month, so the cutoff's
				// own month names the bucket. If the current month is November, cutoffs[2] is the
				// first of December and cutoffs[3] is the last millisecond of December, so a
				// December event stops at index 3 and gets "December".
				String month = getMonthString(cutoffs.get(cutoffIndex));
				events.add(new HeaderItem(month));
			}
		}
		
		// i is still 0, so the first event takes the else branch and lands right under the header
		// just added; each later event adds a header only when it reaches the current cutoff.
		while (i < eventItems.length){
			if (eventItems[i].start >= cutoff){
				// Several cutoffs can be passed at once, so buckets with no events get no header.
				while (eventItems[i].start >= cutoff){
					cutoffIndex ++;
					if (cutoffIndex > cutoffs.size()-1){
						cutoff = Long.MAX_VALUE;
						break;
					}
					cutoff = cutoffs.get(cutoffIndex);
				}
				
				if (cutoff == Long.MAX_VALUE)
					events.add(new HeaderItem("Efter denne m\u00e5ned"));
				else {
					switch(cutoffIndex){
					case 0:
						events.add(new HeaderItem("I dag"));
						break;
					case 1:
						events.add(new HeaderItem("I denne uge"));
						break;
					case 2:
						events.add(new HeaderItem("I denne m\u00e5ned"));
						break;
					default:
						// Subtracting 1 keeps the same month, since the cutoff is already a
						// month's last millisecond; the long result still selects the full-name
						// overload of getMonthString.
						String month = getMonthString(cutoffs.get(cutoffIndex)-1);
						events.add(new HeaderItem(month));
					}
				}

								
				events.add(eventItems[i]);
			}
			else
				events.add(eventItems[i]);
			i++;
		}
		
		
		
	}
	/**
	 * Returns the full Danish month name for the local-time month of an epoch-millisecond value;
	 * the Long parameter is what separates this overload from the abbreviated one, so Long or long
	 * arguments come here and int arguments go there.
	 */
	private String getMonthString(Long time) {
			
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		
		switch (cal.get(Calendar.MONTH)){
		case 0:
			return "Januar";
		case 1:
			return "Februar";
		case 2:
			return "Marts";
		case 3:
			return "April";
		case 4:
			return "Maj";
		case 5:
			return "Juni";
		case 6:
			return "Juli";
		case 7:
			return "August";
		case 8:
			return "September";
		case 9:
			return "Oktober";
		case 10:
			return "November";
		case 11:
			return "December";
		// Reached only for values outside 0 to 11.
		default:
			return null;
		}
	}
	
	/**
	 * Rebuilds from the saved filters and current provider data, then tells the list view to
	 * redraw; cutoffs and lastKnown stay as they were at construction.
	 */
	public void removeAndRedraw(){
		constructMixedList(filterString, cat, subCat, age, range, price);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Fills cutoffs with fifteen local-time values: tomorrow's midnight, the Monday after today,
	 * the first of next month, and the last millisecond of each of the twelve months after that.
	 */
	private void constructCutoffTimes() {
		
		cutoffs = new ArrayList<Long>();
		
		Calendar cal = Calendar.getInstance();
		int theMonth = cal.get(Calendar.MONTH);
		int theYear = cal.get(Calendar.YEAR);
		
		// getJulianDay takes the offset in seconds, while ZONE_OFFSET and DST_OFFSET are in
		// milliseconds.
		int julianDay = Time.getJulianDay(cal.getTimeInMillis(), (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000);
		cal.clear();
		
		Time time = new Time();
		time.setJulianDay(julianDay + 1);
		
		//add tomorrow
		cal.setTimeInMillis(time.toMillis(false));
		cutoffs.add(cal.getTimeInMillis());

		//add end of the week
		time.set(cal.getTimeInMillis());

		// 1000*60*60*24*7 is 604,800,000 ms, seven days, which still fits in an int; the minus 1
		// keeps the moment inside the seventh day instead of on the next midnight.
		cal.setTimeInMillis(cal.getTimeInMillis()-1+(1000*60*60*24*7));
		
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		int nextWeekNumber =cal.get(Calendar.WEEK_OF_YEAR);
		int year = WeekAdapter.weekYear(cal);
		// After clear, the date is resolved from week and year alone, which gives the first day of
		// that week, set to Monday above. If today is a Wednesday, tomorrow plus seven days minus
		// 1 ms falls late next Wednesday, and the cutoff becomes next week's Monday.
		cal.clear();
		cal.set(Calendar.WEEK_OF_YEAR, nextWeekNumber);
		cal.set(Calendar.YEAR, year);
		
		cutoffs.add(cal.getTimeInMillis());
		cal.clear();
		// Cleared fields default to day 1 at 00:00, so this gives the start of next month; going
		// from December (11) wraps to January (0) and adds one to the year.
		theMonth = (theMonth+1)%12;
		cal.set(Calendar.MONTH, theMonth);
		if (theMonth == 0) theYear++;
		cal.set(Calendar.YEAR, theYear);

		cutoffs.add(cal.getTimeInMillis());
		cal.clear();
		
		//add the last moment of each of the following twelve months
		for (int i=0;i<12;i++){
			cal.clear();
			theMonth = (theMonth+1)%12;
			cal.set(Calendar.MONTH, theMonth);
			if (theMonth == 0) theYear++;
			cal.set(Calendar.YEAR, theYear);
			// One millisecond before the start of month theMonth is the last moment of the month
			// before it, so the first pass gives the end of next month.
			cutoffs.add(cal.getTimeInMillis()-1);
		}
		
		
	}
	
	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Headers report -1 and any other object -2, so only events carry their provider _id.
		return events.get(position) instanceof HeaderItem ? -1 : 
			(events.get(position) instanceof EventItem ? ((EventItem) events.get(position)).tableId : -2);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Object obj = getItem(position);
		ViewHolder holder;
		
		// One layout serves both headers and events; a recycled row may have shown the other kind,
		// so each branch below sets the visibility of both roots.
		if (convertView == null){
			convertView = View.inflate(mContext, R.layout.mylist_item_row, null);
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.event_title);
			holder.cutoff = (TextView)convertView.findViewById(R.id.time_cutoff);
			holder.date = (DateView)convertView.findViewById(R.id.event_dateview);
			holder.price = (TextView)convertView.findViewById(R.id.event_price_text);
			holder.category = (TextView)convertView.findViewById(R.id.event_cat_text);
			holder.time = (TextView)convertView.findViewById(R.id.event_time_text);
			holder.month = (VerticalTextView)convertView.findViewById(R.id.event_rotated_month);
			holder.headerRoot = convertView.findViewById(R.id.header_root);
			holder.itemRoot = convertView.findViewById(R.id.item_root);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		if (obj != null){
			if (obj instanceof EventItem){
				holder.headerRoot.setVisibility(View.GONE);
				holder.itemRoot.setVisibility(View.VISIBLE);
				EventItem item = (EventItem) obj;
				holder.title.setText(item.title);
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setTimeInMillis(item.start);
				// cal.get returns an int, which selects the three-letter overload of
				// getMonthString.
				holder.month.setText(getMonthString(cal.get(Calendar.MONTH)));
				holder.date.setText(cal.get(Calendar.DATE),cal.get(Calendar.DAY_OF_WEEK));
				// A positive price shows in kroner; -1 falls back to the provider's price text, or
				// "?" when that is null or empty; any other value, 0 included, shows "Gratis".
				if (item.price > 0)
					holder.price.setText(""+item.price+" kr");
				else if (item.price == -1){
					String priceString = item.priceText;
					if (priceString == null || priceString.equals(""))
						holder.price.setText("?");
					else
						holder.price.setText(priceString);
				}
				else
					holder.price.setText("Gratis");
					
				String timeString = EventWeekAdapter.getTimeString(item.start, item.timeString);
				
				holder.time.setText(timeString);
				
				holder.category.setText(item.category);
	
			}else{
				holder.headerRoot.setVisibility(View.VISIBLE);
				holder.itemRoot.setVisibility(View.GONE);
				HeaderItem item = (HeaderItem) obj;
				holder.cutoff.setText(item.headerText);
			}
		}

		
		return convertView;
	}
	private CharSequence getMonthString(int monthEnum) {

		switch (monthEnum){
		case 0:
			return "JAN";
		case 1:
			return "FEB";
		case 2:
			return "MAR";
		case 3:
			return "APR";
		case 4:
			return "MAJ";
		case 5:
			return "JUN";
		case 6:
			return "JUL";
		case 7:
			return "AUG";
		case 8:
			return "SEP";
		case 9:
			return "OKT";
		case 10:
			return "NOV";
		case 11:
			return "DEC";
		default:
			return "";
		}
	}

	
	/**
	 * Row values copied out of the cursor so it can be closed right after reading.
	 */
	private class EventItem{
		String title;
		long start, eventId, tableId;
		String timeString;
		String category;
		int price;
		String priceText;
	}
	
	private class HeaderItem{
		String headerText;
		HeaderItem(String headline){
			headerText = headline;
		}
	}
	
	
	/**
	 * Child views cached as the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder{
		TextView title,cutoff,price,category,time;
		VerticalTextView month;
		DateView date;
		View headerRoot,itemRoot;
	}
	
}
