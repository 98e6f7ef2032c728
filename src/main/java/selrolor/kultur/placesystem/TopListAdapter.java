package selrolor.kultur.placesystem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import selrolor.kultur.thisted.R;

public class TopListAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<NearbyPlaceItem> placeItems;
	
	
	/**
	 * Builds a ranking from the array, whose first element is the user's place when there is a
	 * location fix.
	 */
	public TopListAdapter(Context context, NearbyPlaceItem[] placeItemsArray) {
		mContext = context;
		placeItems = new ArrayList<NearbyPlaceItem>(Arrays.asList(placeItemsArray));
		
		// Discard the first element (User place)
		if(placeItems.size() > 0 && placeItems.get(0).isMe)
			placeItems.remove(0);
		// Discard places without any ratings
		for(int i=placeItems.size()-1; i>=0; i--){
			NearbyPlaceItem item = placeItems.get(i);
			// Dropping unrated places keeps totalRatings above zero for the division in
			// getAvrFromRatings.
			if(item.totalRatings==0)
				placeItems.remove(i);
		}
		
		// Sort the rest as an expression of their scoring ratings (highest to lowest)
		Collections.sort(placeItems, new NearbyPlaceItem.ScoreComparator());
	}
	

	@Override
	public int getCount() {
		return placeItems.size();
	}

	@Override
	public Object getItem(int position) {		
		return placeItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return placeItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Create a new view (as usual)
		View view;
		TopViewHolder holder;
		
		NearbyPlaceItem item = (NearbyPlaceItem) getItem(position);
		
		// If the view is not recycled
		if(convertView==null){
			// New rows cache their child views in a holder stored as the tag, so recycled rows
			// skip findViewById.
			view = View.inflate(mContext, R.layout.score_place_item_row, null);		
		
			holder = new TopViewHolder();
			holder.title = (TextView) view.findViewById(R.id.place_title);
			holder.star1 = (ImageView) view.findViewById(R.id.place_star1);
			holder.star2 = (ImageView) view.findViewById(R.id.place_star2);
			holder.star3 = (ImageView) view.findViewById(R.id.place_star3);
			holder.star4 = (ImageView) view.findViewById(R.id.place_star4);
			holder.star5 = (ImageView) view.findViewById(R.id.place_star5);
			holder.votes = (TextView) view.findViewById(R.id.place_vote_count);
			holder.number = (TextView) view.findViewById(R.id.place_enum);
			
			view.setTag(holder);
		}
		
		// View is recycled
		else{
			view = convertView;
			holder = (TopViewHolder) convertView.getTag();
		}
		
		// Check if the view has real data
		if(item!=null){
					
			// Set the enumeration of the list
			holder.number.setText(""+ (position + 1));
			
			//------------------------------
			// Set the scores for this row
			//------------------------------
			// Convert the number of ratings (0-5) to an average point total 
			double avrScore = getAvrFromRatings(item);
			
			// Later checks overwrite earlier ones on the same star. For example, 3.6 gives three
			// whole stars and a half fourth. The fifth star only turns whole at 4.8. Stars 2 to 5
			// start empty, since a recycled row still shows the stars of the place it held.
			holder.star1.setImageResource(R.drawable.star_whole);
			holder.star2.setImageResource(R.drawable.star_empty);
			holder.star3.setImageResource(R.drawable.star_empty);
			holder.star4.setImageResource(R.drawable.star_empty);
			holder.star5.setImageResource(R.drawable.star_empty);
			if(avrScore>=1.5)
				holder.star2.setImageResource(R.drawable.star_half);
			if(avrScore>=2)
				holder.star2.setImageResource(R.drawable.star_whole);
				
			if(avrScore>=2.5)
				holder.star3.setImageResource(R.drawable.star_half);
			if(avrScore>=3)
				holder.star3.setImageResource(R.drawable.star_whole);
			
			if(avrScore>=3.5)
				holder.star4.setImageResource(R.drawable.star_half);
			if(avrScore>=4)
				holder.star4.setImageResource(R.drawable.star_whole);
			
			if(avrScore>=4.5)
				holder.star5.setImageResource(R.drawable.star_half);
			if(avrScore>=4.8)
				holder.star5.setImageResource(R.drawable.star_whole);
					
			holder.title.setText(item.title);
			if(item.totalRatings==1)
				holder.votes.setText("(" + item.totalRatings + " stemme)");
			else
				holder.votes.setText("(" + item.totalRatings + " stemmer)");
		}
		
		// Base view
		return view;
	}
	
	/**
	 * ratings[i] counts votes of i+1 points. For example, ratings {0,1,0,2,1} with 4 total gives
	 * (2+8+5)/4 = 3.75.
	 */
	private double getAvrFromRatings(NearbyPlaceItem item){
		
		// Find the total number of points (ratings multiplied with their equivalent in points)
		int sumOfRatings = (item.ratings[0] * 1) +  (item.ratings[1] * 2) + (item.ratings[2] * 3) + (item.ratings[3] * 4) + (item.ratings[4] * 5);
		
		return 1d * sumOfRatings / item.totalRatings;
	}
	
	private class TopViewHolder{
		TextView title;
		TextView votes;
		TextView number;
		
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
	}
}
