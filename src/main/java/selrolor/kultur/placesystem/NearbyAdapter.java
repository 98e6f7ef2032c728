/*
 * Turns an array of places sorted by distance into a flat list for a ListView. The list puts a
 * HeaderItem row before the first place and again each time the distance passes the next cutoff
 * mark. The constructor builds the whole list once. getView then shows either a header or a place
 * in one row layout by toggling its header part and its item part. The static flag
 * PlacesActivity.receivedLocationData decides whether distance headers and distances are shown, or
 * whether a single no-location header is added instead.
 */
package selrolor.kultur.placesystem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import selrolor.kultur.thisted.R;

public class NearbyAdapter extends BaseAdapter {
	
	ArrayList<Object> places = new ArrayList<Object>();
	
	boolean excludeSelf = false;
	
	//Cut off marks for nearby view
	int[] cutoffs = {50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 10000, 15000, 20000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 70000, 80000, 90000, 100000}; 
	
	Context mContext;
			
	public NearbyAdapter(Context context, NearbyPlaceItem[] placesArray){
		this(context, placesArray, false);
	}
	
	/**
	 * cutoffs are in meters and ascending, and the current cutoff only moves forward. placesArray
	 * must therefore be sorted by rising distance, or places land under the wrong header. With
	 * excludeSelf the first entry is skipped when it is the user's own location.
	 */
	public NearbyAdapter(Context context, NearbyPlaceItem[] placesArray, boolean excludeSelf) {
		mContext = context;
		this.excludeSelf = excludeSelf;
		int i = 0;
		
		if(excludeSelf && placesArray.length > 0 && placesArray[0].isMe){
			i = 1;
		}
		
		int cutoffIndex = 0;
		// The cutoff starts at the first mark, 50 m. The loop below moves it up to the band that
		// holds the first place.
		int cutoff = cutoffs[cutoffIndex];
		// An array with no place from index i on yields an empty list with no headers.
		if(placesArray.length > i)
		{
			//Has location data?
			if(!PlacesActivity.receivedLocationData){
				places.add(new HeaderItem(mContext.getResources().getString(R.string.no_location),0));
			}
			
			//set the current cutoff category
			while(placesArray[i].distance > cutoff)
			{
				// For example, a first place at 250 m moves the cutoff through 50, 100, 200 and
				// 300 and stops there, which gives the header "Indenfor 300 meter". Past the last
				// mark, 100000, the break keeps the index from reading past the array and sets the
				// cutoff to Integer.MAX_VALUE.
				cutoffIndex++;
				if(cutoffIndex > cutoffs.length-1){
					cutoff = Integer.MAX_VALUE;
					break;
				}
				cutoff = cutoffs[cutoffIndex];
			}
			// Marks of 1000 and up are shown in whole kilometers, so 2000 reads "Indenfor 2
			// kilometer". The header's position is the index of the first place under it.
			if(PlacesActivity.receivedLocationData){
				if(cutoff == Integer.MAX_VALUE){
					// The last mark divided by 1000 gives 100, so the text reads "Mere end 100
					// kilometer væk".
					places.add(new HeaderItem("Mere end " + cutoffs[cutoffs.length-1]/1000 + " kilometer væk",i));
				}else{
					if(cutoff >= 1000){
						places.add(new HeaderItem("Indenfor " + cutoff/1000 + " kilometer",i));
					}else{
						places.add(new HeaderItem("Indenfor " + cutoff + " meter",i));
					}
				}
			}
			
				// i still points at the first place. Its distance is now within the cutoff, so the
				// place is added with no second header.
				for(; i<placesArray.length; i++){

				//if it passes a cutoff category, jump to next, and add header text
				if(placesArray[i].distance > cutoff)
				{
					//set the current cutoff category
					while(placesArray[i].distance > cutoff){
						// A place can skip several marks at once. Only one header is added, for
						// the band it lands in, so bands with no places get no header.
						cutoffIndex++;
						if(cutoffIndex > cutoffs.length-1){
							cutoff = Integer.MAX_VALUE;
							break;
						}
						cutoff = cutoffs[cutoffIndex];
					}
					if(PlacesActivity.receivedLocationData){
						if(cutoff == Integer.MAX_VALUE){
							places.add(new HeaderItem("Mere end " + cutoffs[cutoffs.length-1]/1000 + " kilometer væk",i));
						}else{
							if(cutoff >= 1000){
								places.add(new HeaderItem("Indenfor " + cutoff/1000 + " kilometer",i));
							}else{
								places.add(new HeaderItem("Indenfor " + cutoff + " meter",i));
							}
						}
					}
					places.add(placesArray[i]);
				}else{
					places.add(placesArray[i]);
				}
			}
		}		
	}
	
	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Headers report -1, and anything of neither type reports -2. A cluster place, whose id is
		// -1, shares its id with headers.
		if(places.get(position) instanceof HeaderItem){
			return -1;
		}
		if(places.get(position) instanceof NearbyPlaceItem){
			return ((NearbyPlaceItem)places.get(position)).id;
		}
		return -2;
	}

	//Using the viewHolder pattern for smooth loading
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object item = getItem(position);
		PlacesActivity.ViewHolder holder;
		
		if(convertView == null){
			
			convertView = View.inflate(mContext, R.layout.nearby_item_row, null);
			holder = new PlacesActivity.ViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.nearby_title);
			holder.distance = (TextView) convertView.findViewById(R.id.nearby_distance);
			holder.cutoff = (TextView) convertView.findViewById(R.id.nearby_cutoff);
			holder.headerRoot = convertView.findViewById(R.id.header_root);
			holder.itemRoot = convertView.findViewById(R.id.item_root);
			
			convertView.setTag(holder);
		}else{
			holder = (PlacesActivity.ViewHolder) convertView.getTag();
		}
		if(item != null){
			if(item instanceof NearbyPlaceItem){
				// Both parts are set on every call because a recycled row may last have shown the
				// other kind of item.
				holder.headerRoot.setVisibility(View.GONE);
				holder.itemRoot.setVisibility(View.VISIBLE);
				
				NearbyPlaceItem nItem = (NearbyPlaceItem) item;
				holder.title.setText(nItem.title);
				// The distance is split into whole kilometers and the meters left over. For
				// example, 2345 gives kms 2 and ms 345, shown as "2 km 345 m". Below 1000 only the
				// meters show, such as "345 m".
				int kms = (int) Math.floor(nItem.distance/1000.0);
				int ms = nItem.distance%1000;
				if(!PlacesActivity.receivedLocationData){
					holder.distance.setText("");
				}else{
					if(kms == 0){
						holder.distance.setText(ms + " m");
					}else{
						holder.distance.setText(kms + " km " + ms + " m");
					}
				}
			}else{
				holder.headerRoot.setVisibility(View.VISIBLE);
				holder.itemRoot.setVisibility(View.GONE);
				HeaderItem hItem = (HeaderItem) item;
				holder.cutoff.setText(hItem.headerText);
			}
		}
						
		return convertView;
	}

	/**
	 * position holds the index in the source array of the first place under the header. The
	 * no-location header uses 0.
	 */
	private class HeaderItem{
		String headerText;
		int position;
		HeaderItem(String headline, int position){
			headerText = headline;
			this.position = position;
		}
	}

}
