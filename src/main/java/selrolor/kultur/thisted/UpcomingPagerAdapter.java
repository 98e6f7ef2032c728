/*
 * Builds the pages for a ViewPager showing the events that start between now and the start of
 * tomorrow. The constructor runs all the queries once and turns each event row into a header line
 * and a title. Paging then only reads that stored list. When no event qualifies, one placeholder
 * page with tableId -1 takes the list's place and isEmpty is set. Tapping a page opens the event
 * details screen, or shows a short message for the placeholder.
 */
package selrolor.kultur.thisted;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import selrolor.kultur.eventsystem.EventInfoActivity;
import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.Events;

public class UpcomingPagerAdapter extends PagerAdapter {

	Context mContext;
	
	ArrayList<UpcomingItem> items = new ArrayList<UpcomingItem>();

	public boolean isEmpty = false;
	
	/**
	 * Reports the flag set at the end of the constructor, not the list size, because the list
	 * always holds at least the placeholder.
	 */
	public boolean isEmpty() { return isEmpty; }
	
	public UpcomingPagerAdapter(Context context) {

		mContext = context;

		// Find out the date
		Time now = new Time();
		now.setToNow();
		// This is the local Julian day of the current moment; adding one and calling setJulianDay
		// gives the start of tomorrow.
		int mDay = Time.getJulianDay(System.currentTimeMillis(), now.gmtoff);
		
		// Set to tomorrow
		Time tomorrow = new Time();
		mDay = mDay + 1;
		// setJulianDay moves the time to 00:00 of that day, so the upper bound is tomorrow's
		// midnight; the bound is inclusive, so an untimed event stored at exactly that midnight is
		// also listed.
		tomorrow.setJulianDay(mDay);
		
		// Get the events from now until the start of tomorrow
		Cursor upcomingEventsCursor = mContext.getContentResolver().query(Events.CONTENT_URI, new String[] {"event_title", "event_time_start", "event_time_string", "event_cat_id", "event_event_id", "_id"}, "event_time_start >= " + now.toMillis(false) + " AND event_time_start <= " + tomorrow.toMillis(false), null, "event_time_start");
		
		items = new ArrayList<UpcomingItem>();
		
		if(upcomingEventsCursor.moveToFirst()) {
		
			long timeInMillis = 0;
			
			do {
				
				// Each row runs its own category lookup query.
				String catTitle = getCategoryString(upcomingEventsCursor.getLong(3));
		    	
	    		UpcomingItem item = new UpcomingItem();

				timeInMillis = upcomingEventsCursor.getLong(1);

				// An event without a set time starts exactly at midnight
				Time dayStart = new Time();
				dayStart.set(timeInMillis);
				
		        // Reduces the start to local midnight of its own day; a start equal to that
		        // midnight counts as having no clock time, so an event really set for 00:00 is
		        // shown as untimed too.
		        int mDay2 = Time.getJulianDay(dayStart.toMillis(false), dayStart.gmtoff);
		        dayStart.setJulianDay(mDay2);        
		        
				boolean hasSetTime = false;
				String timeText = null;
				
				if(timeInMillis != dayStart.toMillis(false)) {
					hasSetTime = true;
				} else {			
					timeText = upcomingEventsCursor.getString(2);
				}

				String display = "";
				
				// Three header forms: "date | category" when there is neither a clock time nor a
				// time text, "date, time text | category" when only the text exists, and "date,
				// kl. HH:mm | category" for a set time.
				if(hasSetTime == false && (timeText == null || timeText.equals("")) ) {
					SimpleDateFormat mySDF = new SimpleDateFormat("E dd MMM");
					Date myDate = new Date();
					myDate.setTime(timeInMillis);
					display = mySDF.format(myDate) + " | " + catTitle;
				} else if(hasSetTime == false) {
					SimpleDateFormat mySDF = new SimpleDateFormat("E dd MMM, ");
					Date myDate = new Date();
					myDate.setTime(timeInMillis);
					display = mySDF.format(myDate) + upcomingEventsCursor.getString(2) + " | " + catTitle;
				} else {
					SimpleDateFormat mySDF = new SimpleDateFormat("E dd MMM");
					SimpleDateFormat timeSDF = new SimpleDateFormat("HH:mm");

					Date myDate = new Date();
					myDate.setTime(timeInMillis);
					
					display = mySDF.format(myDate) + ", kl. " + timeSDF.format(myDate) + " | " + catTitle;
				}
				
				item.topLine = display;
	    		item.eventTitle = upcomingEventsCursor.getString(0);
		        // The row _id is what a tap hands to the details screen.
		        item.tableId = upcomingEventsCursor.getLong(5);
	    		
		        items.add(item);
		        
			} while(upcomingEventsCursor.moveToNext() == true);

		}
			
		upcomingEventsCursor.close();

		// The placeholder keeps getCount at one or more, and its tableId of -1 is the marker
		// onClick checks for.
		if(items.size() == 0) {
    		UpcomingItem item = new UpcomingItem();
    		item.topLine = "Dagens program indeholder ikke flere events.\n";
    		item.eventTitle = "Se med igen i morgen\u2026";
	        item.tableId = -1;
	        
	        items.add(item);
	        
	        isEmpty = true;
		} else {
			isEmpty = false;
		}

	}

    private class UpcomingItem {
    	
    	boolean isEmpty = false;
    	
    	String topLine;
    	String eventTitle;
        long tableId;
    	
    }

	/**
	 * Gets a category title based on the cat ID.
	 */
	private String getCategoryString(long catId) {

		// The cat_id is passed as a bound argument; the cursor is closed on both paths, and an
		// unknown id falls back to the string resource.
		Cursor eventCatCursor = mContext.getContentResolver().query(EventCategories.CONTENT_URI, new String[] {"cat_id", "title"}, "cat_id = ?", new String[] {catId + ""}, null);
		
		if(eventCatCursor.moveToFirst() == true) {
			
			String title = eventCatCursor.getString(1);
	
			eventCatCursor.close();
			return title;
	
		} else {
			eventCatCursor.close();
			
			return mContext.getString(R.string.ukategoriseret);
		}
		
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key for each page is the inflated view itself, which instantiateItem returns.
		return view == ((View) object);
	}

	@Override
	public Object instantiateItem(View collection, final int position) {

		View view = View.inflate(mContext, R.layout.upcoming_item, null);

		TextView topLine = (TextView)view.findViewById(R.id.upcoming_top_line);
		topLine.setText(items.get(position).topLine);

		TextView title = (TextView)view.findViewById(R.id.upcoming_title);
		title.setText(items.get(position).eventTitle);
		
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The placeholder has no event to open, so it only shows a toast.
				if(items.get(position).tableId == -1) {
					Toast.makeText(mContext, "Ikke flere events p\u00e5 falderebet", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent eventInfoIntent = new Intent(mContext, EventInfoActivity.class);
    			eventInfoIntent.putExtra("tableId", items.get(position).tableId);
				mContext.startActivity(eventInfoIntent);

			}
		});
		
		((ViewPager) collection).addView(view, 0);
        ((ViewPager) collection).setBackgroundColor(Color.parseColor("#00000000"));

		// The returned view is the same one added to the pager, so isViewFromObject and
		// destroyItem can match it.
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public void finishUpdate(View container) {}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, which is why restoreState ignores its input.
		return null;
	}

	@Override
	public void startUpdate(View container) {}
	
}
