/*
 * Builds the invitations list: events that start today or later and belong to a subscribed
 * category or a favourite place, read from the PlaceEvents provider in start-time order and
 * interleaved with Danish group headers. The constructor first fixes local time boundaries in
 * cutoffs (tomorrow, next week, next month, then the following months), and only then builds the
 * list, because the grouping walks those boundaries. The list holds HeaderItem and EventItem
 * objects side by side, and getView tells them apart by type and draws one row layout in header or
 * event mode. removeAndRedraw repeats the query with the stored filter, distance and price and
 * notifies the view.
 */
package selrolor.kultur.inviationsystem;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import selrolor.kultur.eventsystem.EventTopListAdapter;
import selrolor.kultur.eventsystem.EventWeekAdapter;
import selrolor.kultur.eventsystem.EventsActivity;
import selrolor.kultur.eventsystem.WeekAdapter;
import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.PlaceEvents;
import selrolor.kultur.thisted.DateView;
import selrolor.kultur.thisted.R;
import selrolor.kultur.thisted.VerticalTextView;

public class InvitationsAdapter extends BaseAdapter {
	/**
	 * Rows in display order: each HeaderItem is followed by the EventItems of its group; the whole
	 * list is replaced on every rebuild.
	 */
	ArrayList<Object> events = new ArrayList();
	Context mContext;
	LayoutInflater inflater;
	Location lastKnown;
	/**
	 * Ascending local boundaries in millis, filled once by constructCutoffTimes: start of
	 * tomorrow, start of next week, first of next month, then the last millisecond of next month
	 * and of each of the eleven months after it. An event belongs to the group of the first
	 * boundary above its start.
	 */
	ArrayList<Long> cutoffs;
	/**
	 * These last query arguments are kept so removeAndRedraw can run the same query again.
	 */
	String filterString;
	int range;
    String provider;
    int price;
	
	
	private class HeaderItem {
		String headerText;
		
		HeaderItem(String headline) {
			headerText = headline;
		}
	}
	
	/**
	 * One event row copied out of the cursor so the cursor can be closed; tableId is the provider
	 * row _id and is what getItemId reports.
	 */
	private class EventItem {
		String title;
		long eventId, tableId;
		long start;
		String timeString;
		int price;
		String priceText;
        boolean unread;
        String category;
	}
	
	/**
	 * Order matters: lastKnown must be set before constructMixedList builds a distance query, and
	 * cutoffs must exist before its grouping loop reads them.
	 */
	public InvitationsAdapter(Context context, String filter, int distance, int price) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        lastKnown = PlacesActivity.getBestLastKnown(context);
        constructCutoffTimes();
        constructMixedList(filter, distance, price);
    }
	
	private void constructMixedList(String filter, int range, int price) {
		/**
		 * The events are grouped under headers:
		 * today, this week, this month,
		 * then one header per following month.
		 */

        filterString = filter;
        this.range = range;
        this.price = price;
		
		events = new ArrayList();
		Time today = new Time();
		today.setToNow();
		// Converting now to a Julian day and back drops the time of day, so todayMillis is local
		// midnight and events that began earlier today still pass the start filter.
		int julianDay = Time.getJulianDay(today.toMillis(false), today.gmtoff);
		today.setJulianDay(julianDay);
		long todayMillis = today.toMillis(false);

        String distanceQuery = null;
        String priceQuery = null;

        // Distance and price limits apply only when filter is null, and -1 means no limit for
        // either. A text search ignores them, and so does an empty filter string, which also adds
        // no title condition.
        if (filter == null) {
            if (range != -1) {
                distanceQuery = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude())
                        + " >= " + EventsActivity.getDistanceVariable(range);
            }
            if (price != -1) {
                priceQuery = "event_price <= " + price;
            }
        }

        // getSubscriptions yields a SQL list such as (3, 7), so this keeps events from subscribed
        // categories or favourite places that start at or after today's midnight.
        String subQuery = "(event_cat_id in "+ getSubscriptions(mContext) +" OR place_favorite = 1) AND event_time_start >= " + todayMillis;
		Cursor eventsCursor;

        String[] projection = new String[]{ "_id", "event_event_id", "event_time_start", "event_time_string", "event_title", 
                "event_price", "event_price_text", "event_starred", "event_starrings", "event_cat_id", "place_latitude", "place_longitude",
                "place_sin_lat_rad", "place_sin_lon_rad", "place_cos_lat_rad", "place_cos_lon_rad", "place_favorite", "read_or_unread"};

        if (filter != null && !filter.equals("")) {
            // The search term is a bound argument wrapped in % so it matches anywhere in the
            // title. Both queries sort by start time, which the grouping below relies on.
            eventsCursor = mContext.getContentResolver().query(PlaceEvents.CONTENT_URI, projection, subQuery+" AND event_title like ?", new String[]{"%"+filter+"%"}, "event_time_start");
        } else {
            eventsCursor = mContext.getContentResolver().query(PlaceEvents.CONTENT_URI, projection, subQuery+(distanceQuery == null ? "" : " AND ("+distanceQuery+")")+(priceQuery == null ? "" : " AND ("+priceQuery+")"), null, "event_time_start");
        }
        // The array is sized by getCount, so index never runs past its end.
        EventItem[] myEvents = new EventItem[eventsCursor.getCount()];
		
		if (eventsCursor.moveToFirst()) {
			int index = 0;
			do {
                EventItem newItem = new EventItem();
                newItem.tableId = eventsCursor.getLong(0);

                newItem.eventId = eventsCursor.getLong(1);
                newItem.start = eventsCursor.getLong(2);
                newItem.timeString = eventsCursor.getString(3);
                newItem.title = eventsCursor.getString(4);
                newItem.price = eventsCursor.getInt(5);
                newItem.priceText = eventsCursor.getString(6);
                newItem.category = EventsActivity.getEventCategory(mContext, eventsCursor.getLong(9));
                // A read_or_unread value of 0 marks the event as unread.
                newItem.unread = (eventsCursor.getInt(17) == 0);
                
                myEvents[index] = newItem;
                index++;
			} while (eventsCursor.moveToNext());
            eventsCursor.close();
			// moveToFirst succeeded, so myEvents[0] exists. Advance through the cutoffs until the
			// first one above the first event's start; an event at a cutoff, such as midnight,
			// belongs to the next group. Running off the end sets Long.MAX_VALUE, meaning beyond
			// every cutoff.
			int counter = 0, stringCase = 0;
			long millis = cutoffs.get(stringCase);
			
			while (myEvents[counter].start >= millis) {
				stringCase += 1;
				if (stringCase > cutoffs.size()-1) {
					millis = Long.MAX_VALUE;
					break;
				}
				millis = cutoffs.get(stringCase);
			}
			
			// Header for the first group. Past every boundary, that is after the twelfth month, it
			// reads 'Efter denne måned'. Otherwise index 0, 1 and 2 mean today, this week and this
			// month, and any later index is named after the month its boundary falls in. Example:
			// a first event in the middle of next month is at or past cutoffs[2] but below
			// cutoffs[3], so stringCase is 3 and the Long overload of getMonthString gives the
			// full name of next month.
			if (millis == Long.MAX_VALUE) {
				events.add(new HeaderItem("Efter denne måned"));
			} else {
			
				switch (stringCase) {
				case 0:
					events.add(new HeaderItem("I dag"));
					break;
				case 1:
					events.add(new HeaderItem("I denne uge"));
					break;
				case 2:
					events.add(new HeaderItem("I denne måned"));
					break;
				default:
					events.add(new HeaderItem(getMonthString(cutoffs.get(stringCase))));
					break;
				}
			}
            
            // counter carries on from the loop above. Because events are in start order, an event
            // below the current boundary joins the open group; otherwise the boundary advances and
            // a new header goes in before the event. Boundaries that hold no events get no header.
            for (; counter < myEvents.length; counter++) {
            	
            	if (myEvents[counter].start < millis) {
            		events.add(myEvents[counter]);
            	} else {

	            	while (myEvents[counter].start >= millis) {
	    				stringCase += 1;
	    				if (stringCase > cutoffs.size()-1) {
	    					millis = Long.MAX_VALUE;
	    					break;
	    				}
	    				millis = cutoffs.get(stringCase);
	    			}
	            	if (millis == Long.MAX_VALUE) {
	    				// Past the last boundary this branch labels the group 'I fremtiden'.
	    				events.add(new HeaderItem("I fremtiden"));
	    			} else {
	            	
		            	switch (stringCase) {
						case 0:
							events.add(new HeaderItem("I dag"));
							break;
						case 1:
							events.add(new HeaderItem("I denne uge"));
							break;
						case 2:
							events.add(new HeaderItem("I denne måned"));
							break;
						default:
							// cutoffs.get(...) - 1 is a primitive long, so it boxes to the Long
							// overload and gives the full month name. The boundary is a month's
							// last millisecond, so one millisecond less stays in the same month.
							events.add(new HeaderItem(getMonthString(cutoffs.get(stringCase)-1)));
							break;
						}
	    			}
            		events.add(myEvents[counter]);
            		
            		
            	}
            }
		} else {
            eventsCursor.close();
        }
	}
    /**
     * Reads every category with subscribed = 1 and formats the ids as a SQL list: ids 3 and 7 give
     * Arrays.toString "[3, 7]", which becomes "(3, 7)". With none subscribed it returns "()". The
     * cursor is closed on both paths.
     */
    public static String getSubscriptions(Context context) {
        /* returns the subscribed category ids */
        Cursor eventCats = context.getContentResolver().query(EventCategories.CONTENT_URI,
                new String[]{"cat_id", "eventcat_parent", "subscribed"},
                "subscribed = ?", new String[]{"1"}, null);
        String catString = "()";

        if (eventCats.moveToFirst()) {
            int[] subCats = new int[eventCats.getCount()];
            int index = 0;
            do {
                subCats[index] = eventCats.getInt(0);
                index++;
            } while (eventCats.moveToNext());
            eventCats.close();
            catString = Arrays.toString(subCats);
            catString = catString.replace("[", "(");
            catString = catString.replace("]", ")");
        } else {
            eventCats.close();
        }
        return catString;
    }
	
	/**
	 * Returns the full Danish month name for the local month of a timestamp. Because the parameter
	 * is a Long, callers passing a long or Long reach this overload rather than the int one below.
	 */
	private String getMonthString(Long timeMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMillis);
		switch (cal.get(Calendar.MONTH)) {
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
		}
		return null;
	}

    /**
     * The rebuild reuses the stored query arguments, while cutoffs and lastKnown keep the values
     * set at construction.
     */
    public void removeAndRedraw() {
        constructMixedList(filterString, range, price);
        notifyDataSetChanged();
    }

	private void constructCutoffTimes() {
		/*
		 *  Currently we need (in milliseconds):
		 *  todayMillisCutoff
		 *  thisWeekMillisCutoff and next monday
		 *  thisMonthMillisCutoff and next first day
		 *  + x months relative to time now.
		 */
		
		cutoffs = new ArrayList();

        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // Julian day of now, using the calendar's zone offset plus DST offset in seconds. julian+1
        // is tomorrow, and its local midnight becomes the first boundary.
        int julian = Time.getJulianDay(cal.getTimeInMillis(), (cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET))/1000);

        cal.clear();
        Time current = new Time();
		current.setJulianDay(julian+1);
		cal.setTimeInMillis(current.toMillis(false));
        cutoffs.add(cal.getTimeInMillis());
        current.set(cal.getTimeInMillis());
		// Next week's boundary: add a week minus 1 ms to tomorrow's midnight and take that
		// instant's Monday-based week. Clearing the calendar and setting only week and year gives
		// the start of that week. Example: if today is Wednesday the 10th, tomorrow is Thursday
		// the 11th, and a week minus 1 ms later is late Wednesday the 17th, whose week starts
		// Monday the 15th. If today is Sunday, this equals the first boundary.
		cal.setTimeInMillis(cal.getTimeInMillis()-1+DateUtils.WEEK_IN_MILLIS);
		cal.setFirstDayOfWeek(Calendar.MONDAY);
        int nextWeekNumber = cal.get(Calendar.WEEK_OF_YEAR);
        int nextWeekYear = WeekAdapter.weekYear(cal);
        cal.clear();

        cal.set(Calendar.WEEK_OF_YEAR, nextWeekNumber);
        cal.set(Calendar.YEAR, nextWeekYear);
		
		cutoffs.add(cal.getTimeInMillis());
        cal.clear();
		
		// A cleared calendar with only month and year set resolves to the first of that month at
		// 00:00. When the month wraps, the year rises: in December (11), month becomes 0 and the
		// result is 1 January of the next year.
		month += 1;
		month = month % 12;
		cal.set(Calendar.MONTH, month);
		if (month == 0) year += 1;
		cal.set(Calendar.YEAR, year);
		cutoffs.add(cal.getTimeInMillis());
		cal.clear();

		// Adds twelve more boundaries, each one millisecond before the first of the following
		// month, so each marks a month's last instant; with the three above, cutoffs holds 15
		// entries.
		for (int i = 0; i < 12; i++) {
			cal.clear();
			month += 1;
			month = month % 12;
			cal.set(Calendar.MONTH, month);
			if (month == 0) year += 1;
			cal.set(Calendar.YEAR, year);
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
		// Headers report -1 and events report their provider _id; this list holds only these two
		// kinds.
		if (events.get(position) instanceof HeaderItem) {
			return -1;
		} else if (events.get(position) instanceof EventItem) {
			return ((EventItem) events.get(position)).tableId;
		}
		return -2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object rowItem = getItem(position);
		ViewHolder holder = null;
		// One layout serves both kinds of row. A recycled view may have shown either kind, so each
		// branch below sets the visibility of both sections.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.invitation_item_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.event_title);
			holder.cutoff = (TextView) convertView.findViewById(R.id.time_cutoff);
			holder.date = (DateView) convertView.findViewById(R.id.event_dateview);
			holder.price = (TextView) convertView.findViewById(R.id.event_price_text);
			holder.category = (TextView) convertView.findViewById(R.id.event_cat_text);
			holder.time = (TextView) convertView.findViewById(R.id.event_time_text);
			holder.month = (VerticalTextView) convertView.findViewById(R.id.event_rotated_month);
            holder.headerRoot = convertView.findViewById(R.id.header_root);
            holder.itemRoot = convertView.findViewById(R.id.item_root);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (rowItem != null) {
			if (rowItem instanceof EventItem) {
				holder.headerRoot.setVisibility(View.GONE);
				holder.itemRoot.setVisibility(View.VISIBLE);
				EventItem nItem = (EventItem) rowItem;
				holder.title.setText(nItem.title);
                boolean unread = nItem.unread;

				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setTimeInMillis(nItem.start);
				
				// cal.get returns an int, so this call picks the abbreviated-month overload.
				holder.month.setText(getMonthString(cal.get(Calendar.MONTH)));
				holder.date.setText(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK));
				// A price above 0 shows as 'N kr', for example 150 becomes "150 kr". A price of -1
				// shows the price text, or '?' when that text is null or empty. A price of 0 or
				// any other value shows 'Gratis'.
				if (nItem.price > 0) {
					holder.price.setText(nItem.price+" kr");
				} else if (nItem.price == -1) {
					String priceString = nItem.priceText;
					if (priceString != null && !priceString.equals("")) {
						holder.price.setText(priceString);
					} else {
						holder.price.setText("?");
					}
				} else {
					holder.price.setText("Gratis");
				}
				String timeString = EventWeekAdapter.getTimeString(nItem.start, nItem.timeString);
				holder.time.setText(timeString);
				holder.category.setText(nItem.category);

			} else {
                holder.headerRoot.setVisibility(View.VISIBLE);
                holder.itemRoot.setVisibility(View.GONE);
				HeaderItem hItem = (HeaderItem) rowItem;
				holder.cutoff.setText(hItem.headerText);
			}
		}
		return convertView;
	}
	
	/**
	 * Three-letter month label for a Calendar.MONTH value from 0 to 11; any other value gives an
	 * empty string.
	 */
	private CharSequence getMonthString(int monthEnum) {
		switch (monthEnum) {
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
		}
		return "";
	}
	
	/**
	 * Cached views of one row, stored as the row's tag so findViewById runs only when a row is
	 * first inflated.
	 */
	private class ViewHolder {
		TextView title;
		DateView date;
		TextView price;
		TextView category;
		TextView cutoff;
		TextView time;
		VerticalTextView month;
        View headerRoot;
        View itemRoot;
	}
	
}
