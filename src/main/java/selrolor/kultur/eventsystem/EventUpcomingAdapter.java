/*
 * Loads events that start between the current moment and the next local midnight into an in-memory
 * list, and shows them as list rows. The constructor does all the work once. It builds a SQL
 * selection from either a title search or the category, age, distance and price filters, then
 * queries the events provider ordered by start time. Each row becomes an UpcomingItem with a
 * display price and a flag that marks the first row of each start time, and rows starting exactly
 * at the query moment are moved to the end. getView only reads that list, so refreshing needs a
 * new adapter.
 */
package selrolor.kultur.eventsystem;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.location.Location;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.providers.PlaceEvents;
import selrolor.kultur.thisted.R;

public class EventUpcomingAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Filled once in the constructor in start-time order, apart from the rotated rows at its tail;
	 * getCount, getItem and getItemId index straight into it.
	 */
	ArrayList<UpcomingItem> items = new ArrayList<UpcomingItem>();
	Location lastKnown;

	int greyColor;
	/**
	 * Holds the moment the query was built, and both the rotation step and getView compare start
	 * times against this fixed value, so the rows it labels stay matched as the clock moves on.
	 */
	Time todayTime;

	public EventUpcomingAdapter(Context context, String filterString,
			long topCat, long subCat, String age, int maxRange,
			final int price) {

		mContext = context;
		inflater = LayoutInflater.from(mContext);
		lastKnown = PlacesActivity.getBestLastKnown(context);

		// The lower bound is now and the upper bound is the start of the next local Julian day,
		// because setJulianDay moves the Time to that day's midnight; at 21:15 the window runs
		// from 21:15 to the coming 00:00.
		todayTime = new Time();
		todayTime.setToNow();
		int today = Time.getJulianDay(System.currentTimeMillis(),
				todayTime.gmtoff);

		Time tomorrow = new Time();
		today++;
		tomorrow.setJulianDay(today);

		String timeSort = "event_time_start >= " + todayTime.toMillis(false)
				+ " AND " + "event_time_start <= " + tomorrow.toMillis(false);
		String catSort = null;
		String distanceSort = null;
		String priceSort = null;
		String ageSort = null;

		// Any non-null filterString suppresses every other filter, even an empty one, in which
		// case the query falls back to the time window alone.
		if (filterString == null) {
			// -1 marks an unset filter; a subcategory wins over its top category, which expands to
			// an id list for an IN clause.
			if (subCat != -1l)
				catSort = "event_cat_id = "
						+ subCat;
			else if (topCat != -1l)
				catSort = "event_cat_id in "
						+ EventsActivity.getSubCatsGroupString(mContext, topCat);

			// Build distance sort
			if (maxRange != -1) {

				// Uses the last known position, so a range filter needs one to be available.
				distanceSort = EventTopListAdapter.buildDistanceQuery(
						lastKnown.getLatitude(), lastKnown.getLongitude())
						+ " >= "
						+ EventsActivity.getDistanceVariable(maxRange);
			}

			if (price != -1)
				priceSort = "event_price"
						+ " <= " + price;

			// Single quotes are doubled so the value stays one SQL literal, e.g. kid's becomes
			// kid''s inside the '%...%' pattern.
			if (age != null)
				ageSort = "event_type"
						+ " like '%" + age.replace("'", "''") + "%'";
		}

		String[] projection = new String[] {
				"_id",
				"event_event_id",
				"event_time_start",
				"event_time_string",
				"event_title",
				"event_text",
				"event_price",
				"event_price_text",
				"event_starred",
				"event_starrings",
				"event_cat_id",
				"place_title",
				"place_latitude",
				"place_longitude",
				"place_sin_lat_rad",
				"place_sin_lon_rad",
				"place_cos_lat_rad",
				"place_cos_lon_rad",
				"event_type" };
		String orderBy = "event_time_start";

		Cursor eventsCursor = null;

		if (filterString != null && !filterString.equals("")) {

			String selection = timeSort
					+ " AND "
					+ "event_title"
					+ " like '%" + filterString.replace("'", "''") + "%'";

			eventsCursor = mContext.getContentResolver().query(
					PlaceEvents.CONTENT_URI, projection, selection, null,
					orderBy);

		} else {

			// Each active filter is wrapped in parentheses and ANDed onto the time window, so an
			// IN list or distance expression cannot bind with neighbouring terms.
			String selection = timeSort
					+ (catSort == null ? "" : " AND (" + catSort + ")")
					+ (ageSort == null ? "" : " AND (" + ageSort + ")")
					+ (distanceSort == null ? "" : " AND (" + distanceSort + ")")
					+ (priceSort == null ? "" : " AND (" + priceSort + ")");

			eventsCursor = mContext.getContentResolver().query(
					PlaceEvents.CONTENT_URI, projection, selection, null,
					orderBy);
		}

		if (eventsCursor.moveToFirst()) {

			int idIndex = eventsCursor
					.getColumnIndex("_id");
			int titleIndex = eventsCursor
					.getColumnIndex("event_title");
			int textIndex = eventsCursor
					.getColumnIndex("event_text");
			int startIndex = eventsCursor
					.getColumnIndex("event_time_start");
			int priceIndex = eventsCursor
					.getColumnIndex("event_price");
			int priceTextIndex = eventsCursor
					.getColumnIndex("event_price_text");
			int placeIndex = eventsCursor
					.getColumnIndex("place_title");

			// Starts below any real start time, so the first row always shows its time.
			long indexTime = 0;

			do {

				UpcomingItem item = new UpcomingItem();

				item.title = eventsCursor.getString(titleIndex);
				item.text = eventsCursor.getString(textIndex);
				item.id = eventsCursor.getLong(idIndex);

				int itemPrice = eventsCursor.getInt(priceIndex);

				// Price 0, or any negative other than -1, reads Gratis; -1 means the price is held
				// as free text, with ? shown when that text is empty.
				if (itemPrice > 0)
					item.price = itemPrice + " kr";
				else if (itemPrice == -1) {

					String itemPriceString = eventsCursor
							.getString(priceTextIndex);

					if (itemPriceString != null && !itemPriceString.equals(""))
						item.price = itemPriceString;
					else
						item.price = "?";
				} else
					item.price = "Gratis";

				long eventTime = eventsCursor.getLong(startIndex);

				item.startTime = eventTime;

				// Rows arrive sorted by start, so only the first row of each distinct start time
				// gets showTime; starts of 18:00, 18:00, 20:00 give true, false, true.
				if (eventTime > indexTime) {

					indexTime = eventTime;
					item.showTime = true;

				} else if (indexTime == eventTime)
					item.showTime = false;

				item.place = eventsCursor.getString(placeIndex);

				items.add(item);

			} while (eventsCursor.moveToNext());
		}

		eventsCursor.close();

		// Move leading entries that start at the current time to the end of the list
		for (int i = 0; i <= items.size() - 1; i++) {

			if (items.get(0).startTime == todayTime.toMillis(false)) {

				UpcomingItem item = items.remove(0);
				items.add(item);
			} else {

				break;
			}
		}

		// Applied as a tint to each visible time arrow.
		greyColor = mContext.getResources().getColor(
				R.drawable.grey_selection);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UpcomingItem item = (UpcomingItem) getItem(position);
		ViewHolder holder;

		// The holder stored in a recycled row's tag is reused, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.event_upcoming_item, parent,
					false);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.event_title);
			holder.text = (TextView) convertView.findViewById(R.id.event_text);
			holder.place = (TextView) convertView.findViewById(R.id.event_place);
			holder.time = (TextView) convertView
					.findViewById(R.id.upcoming_event_time);
			holder.price = (TextView) convertView
					.findViewById(R.id.event_price_text);
			holder.timeArrow = (ImageView) convertView
					.findViewById(R.id.upcoming_event_timearrow);

			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		if (item != null) {

			holder.title.setText(item.title);
			holder.text.setText(item.text);
			holder.price.setText(item.price);
			holder.place.setText(item.place);

			// Rows without showTime hide the arrow and clear the time, since a recycled view may
			// still hold a previous row's values.
			if (item.showTime) {

				holder.timeArrow.setVisibility(View.VISIBLE);
				holder.timeArrow.setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);

				// An event starting exactly at the query moment is labelled Andre instead of a
				// clock time; the others show hours and minutes, like 19.30.
				if (item.startTime == todayTime.toMillis(false)) {

					holder.time.setText("Andre");
				} else {

					SimpleDateFormat format = new SimpleDateFormat("HH.mm");
					Date date = new Date();
					date.setTime(item.startTime);
					holder.time.setText(format.format(date));
				}

			} else {

				holder.timeArrow.setVisibility(View.GONE);
				holder.time.setText("");
			}

		}

		return convertView;
	}

	/**
	 * Caches the child views of one inflated row.
	 */
	private class ViewHolder {
		TextView title, price;
		TextView text;
		TextView place;
		TextView time;
		ImageView timeArrow;
	}

	/**
	 * One display row built from a cursor row, with the price already formatted as text.
	 */
	private class UpcomingItem {

		long id;
		String title;
		String text;
		String place;
		boolean showTime = false;
		String price;
		long startTime;

	}
}
