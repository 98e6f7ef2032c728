/*
 * Backs an event category spinner built from an array of EventsActivity.CatItem. The closed
 * spinner shows only the label. Each dropdown row also queries the Events and EventCategories
 * providers to show how many events start or end at or after the start of today. parentItems
 * decides how a catId is resolved. In parent mode, -1 means all events, or events whose type
 * matches ageId, and any other id counts events in its child categories. Otherwise an id counts
 * events in that category itself, and -1 again means all events.
 */
package selrolor.kultur.eventsystem;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;

import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.Events;
import selrolor.kultur.thisted.R;

public class EventCategoryAdapter extends BaseAdapter {

	Context mContext;
	EventsActivity.CatItem[] catItems;
	LayoutInflater inflater;
	ContentResolver resolver;
	/**
	 * True when the items are top-level categories whose counts come from their subcategories.
	 */
	boolean parentItems;

	public EventCategoryAdapter(Context context, EventsActivity.CatItem[] items,
			boolean parentCats) {

		parentItems = parentCats;
		mContext = context;
		catItems = items;
		inflater = LayoutInflater.from(mContext);
		resolver = context.getContentResolver();
	}

	@Override
	public int getCount() {
		return catItems.length;
	}

	@Override
	public Object getItem(int position) {
		return catItems[position];
	}

	@Override
	public long getItemId(int position) {
		// The category id doubles as the item id, so the -1 "all" entries share it.
		return catItems[position].catId;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		EventsActivity.CatItem item = (EventsActivity.CatItem) getItem(position);
		// Reuses PlacesActivity.ViewHolder; its distance field holds the count text here.
		PlacesActivity.ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spinner_dropdown, parent,
					false);
			holder = new PlacesActivity.ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.spinner_title);
			holder.distance = (TextView) convertView
					.findViewById(R.id.spinner_item_count);
			convertView.setTag(holder);
		} else {
			holder = (PlacesActivity.ViewHolder) convertView.getTag();
		}

		holder.title.setText(item.label);
		
		// Start of the current day, used to count only upcoming or ongoing events
		Time now = new Time();
		now.setToNow();
		// Julian day of the current time with the local offset applied; setJulianDay then moves
		// now to local midnight of that day, so at 15:00 now.toMillis gives 00:00 of the same day.
		int day = Time.getJulianDay(System.currentTimeMillis(), now.gmtoff);
		now.setJulianDay(day);
		
		int[] subCats;
		
		if(parentItems){
			if(item.catId == -1 && item.ageId == null){
				Cursor cursor = resolver.query(Events.CONTENT_URI, new String[]{"_id", "event_cat_id", "event_time_start", "event_time_end"}, 
						"(event_time_start >= " + now.toMillis(false) + " OR event_time_end >= " + now.toMillis(false)+")", null, null);
				// The count is the number of cursor rows; each cursor is closed right after
				// counting, and counts are recomputed every time a dropdown row is bound.
				int count = cursor.getCount();
				cursor.close();
				holder.distance.setText("("+count+")");	
			} else if(item.catId == -1 && item.ageId != null){
				// ageId is bound as an argument and matched as a substring of event_type through
				// LIKE with % on both sides.
				Cursor cursor = resolver.query(Events.CONTENT_URI, new String[]{"_id", "event_type", "event_time_start", "event_time_end"}, 
						"(event_time_start >= " + now.toMillis(false) + " OR event_time_end >= " + now.toMillis(false)+") AND event_type like ?", new String[]{"%"+item.ageId+"%"}, null);
				int count = cursor.getCount();
				cursor.close();
				holder.distance.setText("("+count+")");
			}else{
				// Finds the child categories by their parent id; the parent's own id is not added
				// to the set counted.
				Cursor cursor = resolver.query(EventCategories.CONTENT_URI, null, "eventcat_parent = ?", new String[]{""+item.catId}, null);
				// Stays empty when the category has no children.
				subCats = new int[0];
				if(cursor.moveToFirst()){
					subCats = new int[cursor.getCount()];
					int i = 0;
					do{
						subCats[i] = cursor.getInt(cursor.getColumnIndex("cat_id"));
						i++;
					}while(cursor.moveToNext());
				}
				cursor.close();
				
				// "[1, 2]" -> "(1, 2)" for the SQL IN clause
				String catIn = Arrays.toString(subCats).replace("[", "(").replace("]", ")");
				// Counts current events whose category is one of the collected child ids, e.g.
				// children 4 and 7 give "event_cat_id in (4, 7)".
				Cursor countCursor = resolver.query(Events.CONTENT_URI, new String[]{"_id", "event_cat_id", "event_time_start", "event_time_end"}, "(event_time_start >= " + now.toMillis(false) + " OR event_time_end >= " + now.toMillis(false)+") AND event_cat_id in "+catIn, null, null);
				int count = countCursor.getCount();
				countCursor.close();
				holder.distance.setText("("+count+")");
			}
		}else{
			if(item.catId != -1){
				// Looks up the category by its own id, so subCats holds that id when the category
				// row exists.
				Cursor cursor = resolver.query(EventCategories.CONTENT_URI, null, "cat_id = ?", new String[]{""+item.catId}, null);
				subCats = new int[0];
				if(cursor.moveToFirst()){
					subCats = new int[cursor.getCount()];
					int i = 0;
					do{
						subCats[i] = cursor.getInt(cursor.getColumnIndex("cat_id"));
						i++;
					}while(cursor.moveToNext());
				}
				cursor.close();
				
				// "[1, 2]" -> "(1, 2)" for the SQL IN clause
				String catIn = Arrays.toString(subCats).replace("[", "(").replace("]", ")");
				Cursor countCursor = resolver.query(Events.CONTENT_URI, new String[]{"_id", "event_cat_id", "event_time_start", "event_time_end"}, "(event_time_start >= " + now.toMillis(false) + " OR event_time_end >= " + now.toMillis(false)+") AND event_cat_id in "+catIn, null, null);
				int count = countCursor.getCount();
				countCursor.close();
				holder.distance.setText("("+count+")");
			}else{
				// The -1 entry counts every current event regardless of category.
				Cursor cursor = resolver.query(Events.CONTENT_URI, new String[]{"_id", "event_cat_id", "event_time_start", "event_time_end"}, 
						"(event_time_start >= " + now.toMillis(false) + " OR event_time_end >= " + now.toMillis(false)+")", null, null);
				int count = cursor.getCount();
				cursor.close();
				holder.distance.setText("("+count+")");
			}
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventsActivity.CatItem item = (EventsActivity.CatItem) getItem(position);
		PlacesActivity.ViewHolder holder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.spinner_row_events, parent, false); 
			holder = new PlacesActivity.ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.spinner_title);
			convertView.setTag(holder);
		} else {
			holder = (PlacesActivity.ViewHolder) convertView.getTag();
		}
		holder.title.setText(item.label);

		return convertView;
	}
}
