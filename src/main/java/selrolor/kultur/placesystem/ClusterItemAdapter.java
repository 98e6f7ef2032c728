/*
 * Shows the places gathered in one cluster as list rows, with each row numbered from one and
 * showing its title and a favorite icon. getView reuses recycled rows through a ViewHolder kept in
 * the view's tag.
 */
package selrolor.kultur.placesystem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import selrolor.kultur.thisted.R;

public class ClusterItemAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<NearbyPlaceItem> places;
	
	public ClusterItemAdapter(Context context, ArrayList<NearbyPlaceItem> clusteredPlaces){
		mContext = context;
		places = clusteredPlaces;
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
		// The row id is the place's own id, so rows stay tied to places as long as the list is not
		// changed.
		return places.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final NearbyPlaceItem item = (NearbyPlaceItem) getItem(position);
		ViewHolder holder;
		
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.cluster_list_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.place_title);
			holder.favIcon = (ImageView) convertView.findViewById(R.id.place_favorite);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(item != null){
			// The number is position plus one, so the first row reads "1. " followed by the title.
			holder.title.setText( (position+1) + ". " + item.title);
			if(item.favorite){
				holder.favIcon.setVisibility(View.VISIBLE);
			}else{
				// GONE is set for non-favorites on every call because a recycled row may still
				// show the icon of an earlier favorite.
				holder.favIcon.setVisibility(View.GONE);
			}
		}
						
		return convertView;
	}

	static class ViewHolder{
		TextView title;
		ImageView favIcon;
	}
	
}
