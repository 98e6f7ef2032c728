/*
 * Lists favourite places that have coordinates, sorted by distance from the best last known
 * location and grouped under distance headers such as 'Indenfor 200 meter'. The constructor runs
 * constructNearbyPlaces, which fills the sorted nearbyPlaces array, and then composeData, which
 * walks that array against the cutoffs table to build the mixed HeaderItem and NearbyPlaceItem
 * rows that getView draws. When InvitationsActivity.receivedLocationData is false, places sort by
 * title, a no-location header takes the place of the distance headers, and distances show blank.
 */
package selrolor.kultur.inviationsystem;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import selrolor.kultur.placesystem.NearbyPlaceItem;
import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.providers.Places;
import selrolor.kultur.thisted.R;

public class InvitationsFavAdapter extends BaseAdapter {
	/**
	 * Rows in display order: HeaderItems interleaved with NearbyPlaceItems.
	 */
	ArrayList<Object> places;
	Context mContext;
	NearbyPlaceItem[] nearbyPlaces;
	/**
	 * Ascending distance limits in meters. A place goes under the first limit at or above its
	 * distance, and limits of 1000 or more are shown in whole kilometers.
	 */
	int[] cutoffs = { 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 10000, 15000, 20000, 30000, 35000, 50000 };
	
	private class HeaderItem {
		String headerText;
		/**
		 * Index in nearbyPlaces of the first place under this header.
		 */
		int position;
		
		HeaderItem(String headline, int position) {
			headerText = headline;
			this.position = position;
		}
	}

	boolean excludeSelf = false;
	
	
	public InvitationsFavAdapter(Context context) {
        mContext = context;
        constructNearbyPlaces();
        composeData();
    }

	
	/**
	 * Reads nearbyPlaces, so it must run after constructNearbyPlaces. An empty array leaves places
	 * empty, without even the no-location header.
	 */
	public void composeData() {
		/**
		 * The places are sorted by distance and grouped
		 * under a header for each distance cutoff, e.g.
		 * Within x meters
		 * ...
		 * Within x km
		 * etc..
		 */
		
		places = new ArrayList();
		
		int counter = 0, stringCase = 0;
		int cutoff = cutoffs[stringCase];

		if (nearbyPlaces.length != 0) {
			if (!InvitationsActivity.receivedLocationData) {
                String header = mContext.getResources().getString(R.string.no_location);
				places.add(new HeaderItem(header, 0));
			}
			// The limit only moves upward. Example: a first place at 150 m skips 50 and 100 and
			// stops at 200, giving 'Indenfor 200 meter'. At 2500 m it stops at 3000, shown as
			// 'Indenfor 3 kilometer'. Beyond 50000 m the limit becomes Integer.MAX_VALUE and the
			// header reads 'Mere end 50 kilometer væk'.
			while (nearbyPlaces[counter].distance > cutoff) {
				stringCase += 1;
				if (stringCase > cutoffs.length-1) {
					cutoff = Integer.MAX_VALUE;
					break;
				}
				cutoff = cutoffs[stringCase];
			}
			
			if (InvitationsActivity.receivedLocationData) {
				if (cutoff == Integer.MAX_VALUE) {
					places.add(new HeaderItem("Mere end "+cutoffs[cutoffs.length-1]/1000+" kilometer væk", counter));
				} else if (cutoff >= 1000) {
					places.add(new HeaderItem("Indenfor "+cutoff/1000+" kilometer", counter));
				} else {
					places.add(new HeaderItem("Indenfor "+cutoff+" meter", counter));
				}
			}
			
            // A place within the open limit joins that group; otherwise the limit advances and a
            // new header goes in before the place. Limits with no places get no header.
            for (; counter < nearbyPlaces.length; counter++) {
            	
            	if (nearbyPlaces[counter].distance <= cutoff) {
            		places.add(nearbyPlaces[counter]);
            	} else {
	            	while (nearbyPlaces[counter].distance > cutoff) {
	    				stringCase += 1;
	    				if (stringCase > cutoffs.length-1) {
	    					cutoff = Integer.MAX_VALUE;
	    					break;
	    				}
	    				cutoff = cutoffs[stringCase];
	    			}
	    			
	    			if (InvitationsActivity.receivedLocationData) {
		    			if (cutoff == Integer.MAX_VALUE) {
		    				places.add(new HeaderItem("Mere end "+cutoffs[cutoffs.length-1]/1000+" kilometer væk", counter));
		    			} else if (cutoff >= 1000) {
		    				places.add(new HeaderItem("Indenfor "+cutoff/1000+" kilometer", counter));
		    			} else {
		    				places.add(new HeaderItem("Indenfor "+cutoff+" meter", counter));
		    			}
	    			}
	            	places.add(nearbyPlaces[counter]);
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
		// Headers report -1 and places report their place id.
		if (places.get(position) instanceof HeaderItem) {
			return -1;
		} else if (places.get(position) instanceof NearbyPlaceItem) {
			return ((NearbyPlaceItem) places.get(position)).id;
		}
		return -2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object rowItem = getItem(position);
		PlacesActivity.ViewHolder holder = null;
		// Row views are cached in the tag. Each branch sets both sections' visibility because a
		// recycled row may have shown the other kind.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.inv_fav_item_row, null);
			holder = new PlacesActivity.ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.nearby_title);
			holder.distance = (TextView) convertView.findViewById(R.id.nearby_distance);
			holder.cutoff = (TextView) convertView.findViewById(R.id.nearby_cutoff);
            holder.headerRoot = convertView.findViewById(R.id.header_root);
            holder.itemRoot = convertView.findViewById(R.id.item_root);
			convertView.setTag(holder);
		} else {
			holder = (PlacesActivity.ViewHolder) convertView.getTag();
		}

		if (rowItem != null) {
			if (rowItem instanceof NearbyPlaceItem) {
                holder.headerRoot.setVisibility(View.GONE);
                holder.itemRoot.setVisibility(View.VISIBLE);
				NearbyPlaceItem nItem = (NearbyPlaceItem) rowItem;
				holder.title.setText(nItem.title);

				// Splits the whole-meter distance: 1234 becomes '1 km 234 m' and 850 becomes '850
				// m'.
				int kilometers = (int) Math.floor((double) nItem.distance/1000);
				int meters = nItem.distance%1000;
				
				if (!InvitationsActivity.receivedLocationData) {
					holder.distance.setText("");
				} else if (kilometers == 0) {
					holder.distance.setText(meters+" m");
				} else {
				holder.distance.setText(kilometers+" km "+meters+" m");
				}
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
	 * Queries favourite places with non-null coordinates, measures each from the last known
	 * location and sorts them. The coordinates are read as text and parsed to doubles.
	 */
	public synchronized void constructNearbyPlaces() {
		
		Cursor placesCursor;
        placesCursor = mContext.getContentResolver().query(Places.CONTENT_URI,
                                                 new String[]{"place_place_id", "place_title", "place_latitude", "place_longitude", "place_ratings_one_star", "place_ratings_two_star", "place_ratings_three_star", "place_ratings_four_star", "place_ratings_five_star", "place_cat_id", "place_favorite"},
                                                 "place_latitude NOT NULL AND place_longitude NOT NULL AND place_favorite = 1",
                                                 null,
                                                 null);
		Log.i("PLACES", "cursor retrieved");
		nearbyPlaces = new NearbyPlaceItem[placesCursor.getCount()];
	    Location lastKnown = PlacesActivity.getBestLastKnown(mContext);
		if (placesCursor.moveToFirst()) {
			int index = 0;
			do {
				double placeLat = Double.parseDouble(placesCursor.getString(2));
				double placeLon = Double.parseDouble(placesCursor.getString(3));
				
				Location placeLocation = new Location("");
				placeLocation.setLatitude(placeLat);
				placeLocation.setLongitude(placeLon);
				
				// distanceTo returns meters as a float; the int cast below truncates to whole
				// meters, so 123.9 becomes 123.
				double distance = lastKnown.distanceTo(placeLocation);
				
				boolean fav = false;
				
				if (!placesCursor.isNull(10)) {
					if (placesCursor.getInt(10) == 1) {
						fav = true;
					} else {
						fav = false;
					}
				}
				
				long id = placesCursor.getLong(0);
				
				NearbyPlaceItem newPlace = new NearbyPlaceItem(placesCursor.getString(1), 
															   id, 
														       fav, 
														       placeLat, 
														       placeLon, 
														       (int) distance, 
														       false,
														       false);
	
				nearbyPlaces[index] = newPlace;
				index++;
			} while (placesCursor.moveToNext());

		}
        placesCursor.close();
		Arrays.sort(nearbyPlaces, new Comparator<NearbyPlaceItem>() {
            public int compare(NearbyPlaceItem arg0, NearbyPlaceItem arg1) {
            	// The static flag is read at each comparison. With location data, places sort
            	// nearest first by integer difference; without it, they sort alphabetically by
            	// title.
            	return (InvitationsActivity.receivedLocationData ? arg0.distance - arg1.distance : arg0.title.compareTo(arg1.title));
            }
        });
	}
	
}
