/*
 * Map overlay item for a spot, a cluster of spots, or the user's own position. The constructor
 * converts latitude and longitude in degrees to a GeoPoint in whole microdegrees. An id of -1
 * marks a cluster unless the item is the user. Two comparators order items by ascending distance
 * or descending score.
 */
package selrolor.kultur.spotsystem;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Comparator;

public class SpotPlaceItem extends OverlayItem {
	String title;
	long id;
	int distance; 
	double lat;
	double lon;
	/**
	 * Stays at -1.0 until a score is assigned.
	 */
	double score = -1.0;

	boolean pinned;

	GeoPoint geoPoint;
	public static Paint mPaint;

	int[] ratings = null;

	static Bitmap favoriteBitmap;
	static Bitmap defaultBitmap;
	static Bitmap clusterBitmap;
	static Bitmap myselfBitmap;

	
	static final int SORT_DISTANCE = 1;
	static final int SORT_SCORE = 2;

	static int SORT_FACTOR = SORT_DISTANCE;

	public ArrayList<SpotPlaceItem> clusteredPlaces = new ArrayList<SpotPlaceItem>();

	boolean isMe = false;
	
	public SpotPlaceItem(String title, long id, double lat, double lon, int distance, boolean isMe,
			boolean pinned) {
		// Degrees × 1E6, truncated by the int cast: 56.9523 becomes 56952300.
		super(
				new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)),
				title, "");

		this.title = title;
		this.id = id;
		this.distance = distance;
		this.lat = lat;
		this.lon = lon;
		this.pinned = pinned;
		this.geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));


		this.isMe = isMe;
	}

	public void unPin() {
		pinned = false;
	}

	public void pin() {
		pinned = true;
	}

	@Override
	public Drawable getMarker(int stateBitset) {

			return new BitmapDrawable(defaultBitmap);

	}
	
	/**
	 * The user's marker takes precedence, so an isMe item with id -1 still gets myselfBitmap.
	 */
	public Bitmap getBitmap() {
		if (isMe)
			return myselfBitmap;
		else if (id == -1)
			return clusterBitmap;
		return defaultBitmap;
	}

	@Override
	public void setMarker(Drawable marker) {
	}

	public boolean isCluster() {
		return id == -1 && !isMe;
	}

	/**
	 * Ascending distance: 120 sorts before 450.
	 */
	static class DistanceComparator implements Comparator<SpotPlaceItem> {
		@Override
		public int compare(SpotPlaceItem one, SpotPlaceItem other) {
			return one.distance - other.distance;
		}
	};
	
	/**
	 * The arguments are swapped, so higher scores come first.
	 */
	static class ScoreComparator implements Comparator<SpotPlaceItem> {
		@Override
		public int compare(SpotPlaceItem one, SpotPlaceItem other) {
			return Double.compare(other.score, one.score);
		}
	};
	
	
	
}
