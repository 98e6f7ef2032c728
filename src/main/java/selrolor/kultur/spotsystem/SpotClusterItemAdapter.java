/*
 * Fills a list with the places grouped into one map cluster, one row per SpotPlaceItem in the list
 * it was given. Rows reuse inflated views through a ViewHolder kept in the view tag. Each row's
 * item id is the place's own id.
 */
package selrolor.kultur.spotsystem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import selrolor.kultur.thisted.R;

public class SpotClusterItemAdapter extends BaseAdapter {

		Context mContext;
		ArrayList<SpotPlaceItem> places;
		public SpotClusterItemAdapter(Context context,
				ArrayList<SpotPlaceItem> clusteredPlaces) {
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
			return places.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SpotPlaceItem item = (SpotPlaceItem) getItem(position);

			ViewHolder holder;

			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.cluster_list_row, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.place_title);			
				holder.favIcon = (ImageView) convertView.findViewById(R.id.place_favorite);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item != null) {


				// Rows are numbered from 1, so the third place reads "3. " plus its title. The
				// favourite icon is always hidden.
				holder.title.setText((position+1) + ". "+item.title);

				holder.favIcon.setVisibility(ImageView.GONE);
			}
			return convertView;
		}

		static class ViewHolder {
			TextView title;

			ImageView favIcon;

		}

	}
