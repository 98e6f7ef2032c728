/*
 * Backs a week list of events with a cursor from the events provider, limited to starts within a
 * given week and to either a title search or the category, age, distance and price filters.
 * Querying and showing are split: loadCursor runs the query and keeps the result in a field, and
 * setLoadedCursor must be called afterwards to hand it to the adapter. Each row is filled by
 * setData from fixed column positions. The static getTimeString chooses between a clock time and
 * the event's own time text.
 */
package selrolor.kultur.eventsystem;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.PlaceEvents;
import selrolor.kultur.thisted.DateView;
import selrolor.kultur.thisted.R;

public class EventWeekAdapter extends CursorAdapter {

	Context mContext;
	Location lastKnown;
	Cursor cursor;
	/**
	 * Positions into the projection built in loadCursor, so reordering its columns means updating
	 * these; for example read_or_unread is the seventeenth entry, index 16.
	 */
	int titleIndex = 1, idIndex = 0, startIndex = 2, endIndex = 3,
			eventIdIndex = 4, catIndex = 5, priceIndex = 6, timeIndex = 7,
			priceTextIndex = 8, unreadIndex = 16;
	String provider;

	public EventWeekAdapter(Context context) {
		super(context, null);

		mContext = context;
		lastKnown = PlacesActivity.getBestLastKnown(mContext);
	}

	public void loadCursor(String filterString, long topCat, long subCat,
			String ageSort, int maxRange, final int price, long weekStart,
			long weekEnd) {

		String selection = null;
		String sortOrder = null;
		String catSort = null;
		String distanceSort = null;
		String priceSort = null;
		String typeSort = null;

		// Any non-null filterString, even an empty one, leaves every other filter unset, while -1
		// and null mark unused filters.
		if (filterString == null) {
			if (subCat != -1l)
				catSort = "event_cat_id = " + subCat;
			else if (topCat != -1l)
				catSort = "event_cat_id in "
						+ EventsActivity.getSubCatsGroupString(mContext, topCat);

			// Build range/distance sort
			if (maxRange != -1)
				distanceSort = EventTopListAdapter.buildDistanceQuery(lastKnown.getLatitude(), lastKnown.getLongitude())
						+ " >= " + EventsActivity.getDistanceVariable(maxRange);

			if (price != -1)
				priceSort = "event_price <= " + price;

			if (ageSort != null)
				typeSort = "event_type like '%" + ageSort.replace("'", "''") + "%'";
		}

		String[] projection = new String[] { "_id",
				"event_title",
				"event_time_start",
				"event_time_end",
				"event_event_id",
				"event_cat_id",
				"event_price",
				"event_time_string",
				"event_price_text",
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				"event_type",
				"read_or_unread" };

		String startColumn = "event_time_start";

		sortOrder = startColumn;
		// Both week bounds are inclusive.
		selection = startColumn + ">= " + weekStart + " AND " + startColumn + " <= " + weekEnd;

		// A non-empty search adds only a title match, with single quotes doubled; otherwise each
		// active filter is ANDed on inside parentheses.
		if (filterString != null && !filterString.equals(""))
			selection = selection
					+ " AND "
					+ "event_title"
					+ " like '%"
					+ filterString.replace("'", "''") + "%'";

		else {
			selection += catSort == null ? "" : " AND (" + catSort + ")";
			selection += typeSort == null ? "" : " AND (" + typeSort + ")";
			selection += distanceSort == null ? "" : " AND ("+distanceSort + ")";
			selection += priceSort == null ? "" : " AND (" + priceSort + ")";
		}

		// The result is only stored here, and nothing is shown until setLoadedCursor runs.
		cursor = mContext.getContentResolver().query(PlaceEvents.CONTENT_URI,
				projection, selection, null, sortOrder);
	}

	public void setLoadedCursor() {

		// changeCursor closes the cursor the adapter held before, so the newly loaded one takes
		// over its place and lifetime.
		changeCursor(cursor);
	}

	/**
	 * Returns the parent's child category ids as an SQL list, e.g. ids 3 and 7 give (3, 7), or
	 * null when the parent has none.
	 */
	private String getAllSubsFromParentCat(int parentCatInt) {

		Cursor catCursor = mContext.getContentResolver().query(
				EventCategories.CONTENT_URI,
				new String[] { "cat_id",
						"eventcat_parent" },
				"eventcat_parent = ?",
				new String[] { "" + parentCatInt }, null);

		String catInSelection = null;

		if (catCursor.moveToFirst()) {

			int[] cats = new int[catCursor.getCount()];
			int i = 0;

			do {

				cats[i] = catCursor.getInt(0);
				i++;

			} while (catCursor.moveToNext());

			catCursor.close();

			catInSelection = Arrays.toString(cats).replace("[", "(")
					.replace("]", ")");
		}

		return catInSelection;

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.event_week_item, parent, false);

		setData(view, cursor);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		setData(view, cursor);

	}

	private void setData(View view, Cursor cursor) {

		boolean unread = false;

		// A value of 0 in read_or_unread marks the row as unread, which selects the unread title
		// colour.
		if (cursor.getInt(unreadIndex) == 0)
			unread = true;

		String title = cursor.getString(titleIndex);
		long start = cursor.getLong(startIndex);
		String time = getTimeString(start, cursor.getString(timeIndex));
		int price = cursor.getInt(priceIndex);
		int catId = cursor.getInt(catIndex);

		// Monday is set as the first weekday. The DateView receives the day of month and the
		// Calendar weekday constant, where Sunday is 1.
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTimeInMillis(start);

		TextView titleView = (TextView) view.findViewById(R.id.event_title);
		DateView dateView = (DateView) view.findViewById(R.id.event_dateview);
		TextView timeView = (TextView) view.findViewById(R.id.event_time_text);
		TextView priceView = (TextView) view.findViewById(R.id.event_price_text);
		TextView catView = (TextView) view.findViewById(R.id.event_cat_text);

		if (dateView != null)
			dateView.setText(calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.DAY_OF_WEEK));

		if (titleView != null)
			titleView.setText(title);

		if (unread) {
			titleView.setTextColor(mContext.getResources().getColor(
					R.drawable.invitation_unread_text_color));
		} else {
			titleView.setTextColor(mContext.getResources().getColor(
					R.drawable.invitation_read_text_color));
		}

		if (timeView != null)
			timeView.setText(time);

		// Positive prices show as kroner, -1 falls back to the free-text price or ?, and any other
		// value reads Gratis.
		if (priceView != null) {

			if (price > 0)
				priceView.setText(price + " kr");
			else if (price == -1) {

				String priceString = cursor.getString(priceTextIndex);

				if (priceString != null && !priceString.equals(""))
					priceView.setText(priceString);

				else
					priceView.setText("?");

			} else
				priceView.setText("Gratis");
		}

		if (catView != null)
			catView.setText(EventsActivity.getEventCategory(mContext, catId));

	}

	/**
	 * Moves a copy of the start time to local midnight of the same day. A start of exactly
	 * midnight is treated as having no set time and returns customString, or empty text when that
	 * is null or empty. Any other start returns kl. plus a 24-hour time, so 19:30 becomes kl.
	 * 19:30.
	 */
	public static String getTimeString(long start, String customString) {

        Time time = new Time();
        time.set(start);

        int startJulianTime = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        time.setJulianDay(startJulianTime);

        boolean showTimes = false;

        String timeString = null;

        if (start != time.toMillis(false)) {
            showTimes = true;
        } else {
            timeString = customString;
        }

        if (!showTimes && (timeString == null || timeString.equals("")))
            timeString = "";
        else if (showTimes) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            Date date = new Date();
            date.setTime(start);
            timeString = "kl. " + format.format(date);
        }
        return timeString;
    }
}
