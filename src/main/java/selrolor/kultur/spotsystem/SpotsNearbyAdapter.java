/*
 * Turns an array of places into a flat ListView list, with header rows inserted at distance
 * cutoffs. The constructor walks the array in order and adds a header whenever a place reaches the
 * current cutoff, but only once location data has arrived. Without it, a single no-location header
 * comes first, followed by the places with no distance headers. getView inflates one row layout
 * for both kinds, shows either its header part or its item part, and queries the image provider
 * for each place's image count.
 */
package selrolor.kultur.spotsystem;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import selrolor.kultur.providers.SpotImages;
import selrolor.kultur.thisted.R;

public class SpotsNearbyAdapter extends BaseAdapter {
	ArrayList<Object> places = new ArrayList<Object>();
	Context mContext;
	LayoutInflater inflater;
	ContentResolver mResolver;
	boolean excludeSelf = false;
	
	/**
	 * Ascending distance steps in metres; a place past the last step gets an "over 50 kilometres"
	 * header.
	 */
	int[] cutoffs = new int[] {50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 10000, 15000, 20000, 30000 ,35000, 50000};
	
	public SpotsNearbyAdapter(Context context, SpotPlaceItem[] placesArray) {
		this(context, placesArray, false);
	}

	public SpotsNearbyAdapter(Context context, SpotPlaceItem[] placesArray, boolean excludeSelf) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(mContext);
		this.mResolver = mContext.getContentResolver();
		this.excludeSelf = excludeSelf;
		
		int cutOffIndex = 0;
		int start = 0;
		
		// With excludeSelf set and a location known, the first entry of the array is skipped.
		if (excludeSelf && SpotActivity.receivedLocationData) {
			start++;
		}
		
		int cutoff = cutoffs[cutOffIndex];
		// An array with no place from index start on gives an empty list, without even the no-location header.
		if (placesArray.length <= start) {
			return;
		}
		
		if (!SpotActivity.receivedLocationData) {
			places.add(new HeaderItem(context.getResources().getString(R.string.no_location), 0));
		}
		
		// The places are ordered by distance; a header is inserted whenever
		// a place lies beyond the current distance cutoff
		while (start < placesArray.length && placesArray[start].distance > cutoff) {
			cutOffIndex++;
			if (cutOffIndex > cutoffs.length -1) {
				cutoff = Integer.MAX_VALUE;
				break;
			}
			cutoff = cutoffs[cutOffIndex];
		}
		
		if (SpotActivity.receivedLocationData) {
			// Steps of 1000 or more are shown in whole kilometres, e.g. 2000 becomes "2
			// kilometer".
			if (cutoff == Integer.MAX_VALUE) {
				places.add(new HeaderItem(("Mere end " + (cutoffs[cutoffs.length - 1]/1000) +
						 " kilometer v\u00e6k"), start));
			} else if (cutoff >= 1000) {
				places.add(new HeaderItem(("Indenfor " + (cutoff/1000) + " kilometer"), start));
			} else {
				places.add(new HeaderItem(("Indenfor " + (cutoff)+ " meter"), start));
			}
		}

		// A place at or beyond the current cutoff raises it to the first step not below its
		// distance and gets a new header before it, e.g. at cutoff 300 a place at 450 m moves it
		// to 500. Places below the cutoff join the current group.
		while (start < placesArray.length) {
			if (placesArray[start].distance >= cutoff) {
				while (placesArray[start].distance > cutoff) {
					cutOffIndex++;
					if (cutOffIndex > cutoffs.length -1) {
						cutoff = Integer.MAX_VALUE;
						break;
					}
					cutoff = cutoffs[cutOffIndex];
				}
				
				if (SpotActivity.receivedLocationData) {
					if (cutoff == Integer.MAX_VALUE) {
						places.add(new HeaderItem(("Mere end " + (cutoffs[cutoffs.length - 1]/1000) +
								 " kilometer v\u00e6k"), start));
					} else if (cutoff >= 1000) {
						places.add(new HeaderItem(("Indenfor " + (cutoff/1000) + " kilometer"), start));
					} else {
						places.add(new HeaderItem(("Indenfor " + (cutoff)+" meter"), start));
					}
				}
				
				places.add(placesArray[start]);
			} else {
				places.add(placesArray[start]);
			}
			start++;
		}
	}
	
	/**
	 * Views kept in each row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView title;
		TextView childCount;
		TextView cutoff;
		
		View headerRoot;
		View itemRoot;
	}
	
	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	/**
	 * Headers report -1 and places report their spot id; anything else gets -2.
	 */
	@Override
	public long getItemId(int position) {
		if (places.get(position) instanceof HeaderItem) {
			return -1;
		} else if (places.get(position) instanceof SpotPlaceItem) {
			return ((SpotPlaceItem) places.get(position)).id;
		} else {
			return -2;
		}
		
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object item = getItem(position);
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spot_item_row, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.spot_title);
			holder.childCount = (TextView) convertView.findViewById(R.id.spot_childs_count);
			holder.cutoff = (TextView) convertView.findViewById(R.id.spot_cutoff);
			holder.headerRoot = convertView.findViewById(R.id.header_root);
			holder.itemRoot = convertView.findViewById(R.id.item_root);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			
			
		}
		
		if (item != null) {
			if (item instanceof SpotPlaceItem) {
				// Both parts are set every time because a recycled row may last have shown the
				// other kind.
				holder.headerRoot.setVisibility(View.GONE);
				holder.itemRoot.setVisibility(View.VISIBLE);
				
				SpotPlaceItem nItem = (SpotPlaceItem)item;
				holder.title.setText(nItem.title);
				
				// Runs one provider query per place row on every getView call, counting the image
				// rows whose parent id equals the spot's id.
				Cursor imgCursor = mResolver.query(SpotImages.CONTENT_URI, new String[] {"spot_image_parent_id"},
						"spot_image_parent_id = ?", new String[] {""+nItem.id}, null);
				
				int count = imgCursor.getCount();
				imgCursor.close();
				
				holder.childCount.setText(""+count);
				
				
			} else {
				holder.headerRoot.setVisibility(View.VISIBLE);
				holder.itemRoot.setVisibility(View.GONE);
				
				HeaderItem hItem = (HeaderItem)item;
				holder.cutoff.setText(hItem.headerText);
			}
		}
		
		return convertView;
	}
	
	private class HeaderItem {
		String headerText;
		/**
		 * Index in the places array of the place that follows this header.
		 */
		int position;
		
		HeaderItem(String headline, int position) {
			this.headerText = headline;
			this.position = position;
		}
	}
}
