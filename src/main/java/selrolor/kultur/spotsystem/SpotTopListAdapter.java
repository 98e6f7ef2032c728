/*
 * Builds a list of spot images, best-scored first, and shows each one as a row with its rank, a
 * star rating, a vote count and a thumbnail. The constructor does all the loading. It configures
 * the shared ImageLoader and reads every row of the SpotImages provider into a SpotImageObject.
 * Each score comes from NearbyPlaceItem.calcScore over the five star counts, and the list is then
 * sorted. getView only renders the already sorted list.
 */
package selrolor.kultur.spotsystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import selrolor.kultur.placesystem.NearbyPlaceItem;
import selrolor.kultur.providers.SpotImages;
import selrolor.kultur.thisted.R;

@SuppressLint({ "ParserError", "ParserError" })
public class SpotTopListAdapter extends BaseAdapter {
	ArrayList<SpotImageObject> spotImageItems = new ArrayList<SpotTopListAdapter.SpotImageObject>();
	Context mContext;
	
	ImageLoader imageLoader;
	DisplayImageOptions options;

	public SpotTopListAdapter(Context context, int category, boolean onlyYou) {
		mContext = context;
		
		imageLoader = ImageLoader.getInstance();
		
		// Disc cache folder under the app's own cache directory.
		File cacheDir = StorageUtils.getOwnCacheDirectory(mContext.getApplicationContext(), "UniversalImageLoader/Cache");
		
		// Display options that store downloaded images on disc, so rows can reload them without
		// fetching again.
		options = new DisplayImageOptions.Builder().cacheOnDisc().build();
	    
	    // Create global configuration and initialize ImageLoader with this config
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext.getApplicationContext())
	            .threadPoolSize(10)
	            .discCacheFileCount(200)
	            .memoryCache(new FIFOLimitedMemoryCache(2 * 1024 * 1024))
	            .discCache(new UnlimitedDiscCache(cacheDir))
	            .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
	            .build();
	   
	    // Initialises the singleton with 10 threads, a FIFO memory cache of 2 × 1024 × 1024 =
	    // 2,097,152 bytes, an unlimited disc cache in cacheDir and hash-code file names.
	    imageLoader.init(config);
		
		Cursor spotCursor = mContext.getContentResolver().query(
				SpotImages.CONTENT_URI, null, null,
				null, null);
		
		// No rows: a toast is shown and the list stays empty, so getCount returns 0.
		if(!spotCursor.moveToFirst()) {
			Toast.makeText(context, "Ingen billeder - fejl", Toast.LENGTH_SHORT).show();
			spotCursor.close();
		}
		else {
			// Column indexes are looked up once, before the loop; getColumnIndex gives -1 for a
			// missing column.
			int idIndex = spotCursor.getColumnIndex("spot_image_parent_id");
			int imageIdIndex = spotCursor.getColumnIndex("spot_image_id_number");
			int userIdIndex = spotCursor.getColumnIndex("spot_user_id_for_image");
			int userNameIndex = spotCursor.getColumnIndex("spot_user_name_for_image");
			int urlIndex = spotCursor.getColumnIndex("spot_image_url");
			int stars1Index = spotCursor.getColumnIndex("spot_ratings_one_star");
			int stars2Index = spotCursor.getColumnIndex("spot_ratings_two_star");
			int stars3Index = spotCursor.getColumnIndex("spot_ratings_three_star");
			int stars4Index = spotCursor.getColumnIndex("spot_ratings_four_star");
			int stars5Index = spotCursor.getColumnIndex("spot_ratings_five_star");
			
			do {
				SpotImageObject imgObject = new SpotImageObject();
			
				imgObject.id = spotCursor.getLong(idIndex);
				imgObject.userId = spotCursor.getLong(userIdIndex);
				imgObject.userName = spotCursor.getString(userNameIndex);
				imgObject.url = spotCursor.getString(urlIndex);
				imgObject.imageId = spotCursor.getLong(imageIdIndex);
				// Star counts are passed in order, from one star to five stars.
				imgObject.score = NearbyPlaceItem.calcScore(new int[]{spotCursor.getInt(stars1Index),
						spotCursor.getInt(stars2Index),
						spotCursor.getInt(stars3Index),
						spotCursor.getInt(stars4Index),
						spotCursor.getInt(stars5Index)
				});
				// Total number of votes. For example, counts 1, 0, 2, 3, 4 give 10.
				imgObject.ratings = spotCursor.getInt(stars1Index)+spotCursor.getInt(stars2Index)+spotCursor.getInt(stars3Index)+spotCursor.getInt(stars4Index)+spotCursor.getInt(stars5Index);
				spotImageItems.add(imgObject);
			} while(spotCursor.moveToNext());
			spotCursor.close();
			// Sorts by descending score. Collections.sort is stable, so images with equal scores
			// keep their provider order.
			Collections.sort(spotImageItems, new Comparator<SpotImageObject>() {
				@Override
				public int compare(SpotImageObject one, SpotImageObject other) {
					return Double.compare(other.score, one.score);
				}
			});
		}
	}

	@Override
	public int getCount() {
		return spotImageItems.size();
	}

	@Override
	public Object getItem(int position) {
		return spotImageItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the image's own id rather than its parent spot id.
		return spotImageItems.get(position).imageId;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpotImageObject item = (SpotImageObject) getItem(position);

		TopViewHolder holder;

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.score_spot_item_row, null);

			holder = new TopViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.place_image);
			holder.star1 = (ImageView) convertView.findViewById(R.id.place_star1);
			holder.star2 = (ImageView) convertView.findViewById(R.id.place_star2);
			holder.star3 = (ImageView) convertView.findViewById(R.id.place_star3);
			holder.star4 = (ImageView) convertView.findViewById(R.id.place_star4);
			holder.star5 = (ImageView) convertView.findViewById(R.id.place_star5);

			holder.votes = (TextView) convertView.findViewById(R.id.place_vote_count);

			holder.number = (TextView) convertView.findViewById(R.id.place_enum);
			convertView.setTag(holder);
		} else {
			holder = (TopViewHolder) convertView.getTag();
		}

		if (item != null) {

			// The rank follows the sorted order, so the top-scored image shows "1".
			holder.number.setText(""+(position+1));
			
			// The first star is always whole and the others start empty, as a reused row still shows
			// its last image's stars. Star n+1 shows half above score n and whole above n + 0.5. For
			// example, a score of 3.2 gives three whole stars and a half fourth.
			holder.star1.setImageResource(R.drawable.star_whole);
			holder.star2.setImageResource(R.drawable.star_empty);
			holder.star3.setImageResource(R.drawable.star_empty);
			holder.star4.setImageResource(R.drawable.star_empty);
			holder.star5.setImageResource(R.drawable.star_empty);
					// The thresholds are strict: a score of exactly 1.0 leaves star two empty. A
					// score of 4.5 gives four whole stars and a half fifth, while 4.6 gives five
					// whole stars.
					if (item.score > 1.0)
						holder.star2.setImageResource(R.drawable.star_half);
					if (item.score > 1.5)
						holder.star2.setImageResource(R.drawable.star_whole);
					if (item.score > 2)
						holder.star3.setImageResource(R.drawable.star_half);
					if (item.score > 2.5)
						holder.star3.setImageResource(R.drawable.star_whole);
					if (item.score > 3)
						holder.star4.setImageResource(R.drawable.star_half);
					if (item.score > 3.5)
						holder.star4.setImageResource(R.drawable.star_whole);
					if (item.score > 4)
						holder.star5.setImageResource(R.drawable.star_half);
					if (item.score > 4.5)
						holder.star5.setImageResource(R.drawable.star_whole);
					
					// Clears the recycled row's old picture so it is not shown while the new URL
					// loads.
					holder.img.setImageBitmap(null);
					imageLoader.displayImage(item.url, holder.img, options);
					// Shows the vote total, for example "(10 stemmer)".
					holder.votes.setText("("+item.ratings+" stemmer)");
					
		}
		return convertView;
	}
	// One provider row. id is the parent spot's id, imageId is the image's own id, and ratings is
	// the vote total.
	private class SpotImageObject {
		String userName;
		long id;
		long userId;
		String url;
		long imageId;
		double score;
		int ratings;
		
	}


	// Caches a row's child views in its tag so reused rows skip findViewById.
	private class TopViewHolder {

		TextView votes;
		ImageView img;
		TextView number;
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
	}
}
