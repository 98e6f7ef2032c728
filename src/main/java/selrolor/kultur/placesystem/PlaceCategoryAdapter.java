/*
 * Feeds an array of place categories to a spinner. The closed view shows only the label. Each
 * drop-down row also shows how many events start or end from today on, counted by querying the
 * Events provider every time the row is drawn. With parentItems set, catId -1 counts all such
 * events, and any other id counts events in its direct subcategories from EventCategories. Without
 * parentItems, only events with that exact category are counted.
 */
package selrolor.kultur.placesystem;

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

import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.Events;
import selrolor.kultur.thisted.R;

public class PlaceCategoryAdapter extends BaseAdapter {

	ContentResolver resolver;
	PlacesActivity.PlaceCatItem[] catItems;
	Context mContext;
	LayoutInflater inflater ;
	
	boolean parentItems;
	
	public PlaceCategoryAdapter(Context context, PlacesActivity.PlaceCatItem[] catItems, boolean parentItems){
		this.parentItems = parentItems;
		mContext = context;
		this.catItems = catItems;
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
		return catItems[position].catId;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		Object item = getItem(position);
		PlacesActivity.ViewHolder holder;
		
		if(convertView == null){
			convertView =  inflater.inflate(R.layout.spinner_dropdown, parent, false);
			holder = new PlacesActivity.ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.spinner_title);
			// The distance field of the shared holder is reused to show the event count.
			holder.distance = (TextView)convertView.findViewById(R.id.spinner_item_count);
			
			convertView.setTag(holder);
		}else{
			holder = (PlacesActivity.ViewHolder) convertView.getTag();
		}

		holder.title.setText(((PlacesActivity.PlaceCatItem)item).label);
		
		Time now = new Time();
		now.setToNow();
        long millisSinceEpoch = System.currentTimeMillis();
        
        // Converting to a Julian day and back moves now to the start of the current local day.
        // Events that end later today are therefore counted even if they started earlier.
        int day = Time.getJulianDay(millisSinceEpoch, now.gmtoff);
        now.setJulianDay(day);
        
        if(parentItems){
        	int[] categoryIds;
        	if(((PlacesActivity.PlaceCatItem)item).catId==-1){
        		Cursor cursor= 
        				resolver.query(Events.CONTENT_URI,
        									  new String[] {
 											"_id",
 											"event_cat_id", 
 											"event_time_start",
 											"event_time_end"
        			}, 
        			"(event_time_start >= " + now.toMillis(false) + " OR event_time_end >= " + now.toMillis(false) + ")", 
        			null, null);
        		
        		// Only the row count is needed, so the cursor is closed right away.
        		int count = cursor.getCount();
        		cursor.close();
        		holder.distance.setText("(" + count + ")");
        	}else{
        		// The parent id is passed as a selection argument and compared as text against
        		// eventcat_parent.
        		Cursor cursor = resolver.query(EventCategories.CONTENT_URI, null, "eventcat_parent = ?", new String[] {((PlacesActivity.PlaceCatItem) item).catId + ""}, null);
        		if(cursor.moveToFirst())
        		{
        			// The array is sized to the number of rows and filled from the cat_id column.
        			int[] subCats = new int[cursor.getCount()];
        			int index = 0;
        			do{
        				subCats[index] = cursor.getInt(cursor.getColumnIndex("cat_id"));
        				index++;
        			}while(cursor.moveToNext());
        			categoryIds = subCats;
        		}else{
        			categoryIds = new int[0];
        		}
        		cursor.close();
        		
            	// Arrays.toString output is turned into an SQL list, so the ids 3 and 7 become
            	// "(3, 7)".
            	String inClause = Arrays.toString(categoryIds).replace("[", "(").replace("]", ")");
            	Cursor cursor2 = 
    					resolver.query(Events.CONTENT_URI,
    							  new String[] {
    							 "_id",
    							 "event_cat_id", 
    							 "event_time_start",
    							 "event_time_end"
    						}, 
    			"(event_time_start >= " + now.toMillis(false) + " OR event_time_end >= " + now.toMillis(false) + ") AND " + 
    			"event_cat_id in " + 
    			inClause
    			, null, null);
            	
            	int count = cursor2.getCount();
            	cursor2.close();
            	holder.distance.setText("(" + count + ")");
        	}
        	
        }else{
        	// Without parentItems, the category id must match exactly and is passed as a selection
        	// argument.
        	Cursor cursor = 
					resolver.query(Events.CONTENT_URI,
							  new String[] {
							 "_id",
							 "event_cat_id", 
							 "event_time_start",
							 "event_time_end"
						}, 
						"(event_time_start >= " + now.toMillis(false) + " OR event_time_end >= " + now.toMillis(false) + ") AND " + 
						"event_cat_id = ?",
						 new String[] {
						 ((PlacesActivity.PlaceCatItem)item).catId + ""
						}, 
						null);
			
			int count = cursor.getCount();
			cursor.close();
			holder.distance.setText("(" + count + ")");
        }
					
        return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		PlacesActivity.ViewHolder holder;
		
		if(convertView == null){
			// The closed spinner uses a layout with only a title, so no query runs here.
			convertView =  inflater.inflate(R.layout.spinner_row, parent, false);
			holder = new PlacesActivity.ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.spinner_title);
			
			convertView.setTag(holder);
		}else{
			holder = (PlacesActivity.ViewHolder) convertView.getTag();
		}

		holder.title.setText(((PlacesActivity.PlaceCatItem)item).label);
				
		return convertView;
	}

}
