/*
 * Holds one place for the map and the lists: its title, id, coordinates, distance in meters,
 * favorite and pin flags, and optional star ratings. It is also an OverlayItem, built from the
 * same coordinates in microdegrees. The comparators sort by rising distance or by falling score.
 * calcScore turns five rating counts into a smoothed mean star value. getBitmap picks among static
 * bitmaps shared by all items, and an id of -1 marks a cluster.
 */
package selrolor.kultur.placesystem;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Comparator;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

public class NearbyPlaceItem extends OverlayItem{
	public String title;
	public long id;
	public double lat;
	public double lon;
	public int distance;
	public boolean favorite = false;
	public ArrayList<NearbyPlaceItem> clusteredPlaces = new ArrayList<NearbyPlaceItem>();
	public boolean isMe = false;
	public boolean pinned;
	public GeoPoint geoPoint;
	public int[] ratings = null;
	/**
	 * The score stays -1 until setRatings runs. With non-negative counts, calcScore always returns
	 * a value from 1 to 5.
	 */
	public double score = -1;
	int totalRatings = 0;
	
	static int SORT_FACTOR = 1;
	
	static Bitmap defaultBitmap;
	static Bitmap clusterBitmap;
	static Bitmap favoriteBitmap;
	static Bitmap myselfBitmap;
	
	final static int SORT_DISTANCE = 1;
	final static int SORT_SCORE = 2;
	
	//Prior for ratings, increase to make score more robust
	static int[] defaultPrior = {2,2,2,2,2};
	
	//Sort on distance
	static class DistanceComparator implements Comparator<NearbyPlaceItem>{
		public int compare(NearbyPlaceItem item1, NearbyPlaceItem item2) {
			// The result is negative when item1 is nearer, so a sort puts the nearest place first.
			return item1.distance - item2.distance;
		}
	}
	
	//Sort on score
	static class ScoreComparator implements Comparator<NearbyPlaceItem>{
		public int compare(NearbyPlaceItem item1, NearbyPlaceItem item2) {
			// The arguments are swapped so that higher scores sort first.
			return Double.compare(item2.score, item1.score);
		}
	}

	public static Paint mPaint;
	
	public NearbyPlaceItem(String title, 
						   long id, 
						   boolean fav, 
						   double lat, 
						   double lon, 
						   int distance,
						   boolean isMe,
						   boolean pinned) {
		// Degrees are scaled by 1e6 and truncated toward zero, so a latitude of 57.0 becomes
		// 57000000.
		super(new GeoPoint((int) (lat * 1e6),(int) (lon * 1e6)), title, "");
		this.title = title;
		this.id = id;
		this.distance = distance;
		this.lat = lat;
		this.lon = lon;
		this.favorite = fav;
		this.pinned = pinned;
		this.geoPoint = new GeoPoint((int) (lat * 1e6),(int) (lon * 1e6));
		this.isMe = isMe;		
	}
	
	public void setRatings(int[] ratings){
		this.ratings = ratings;
		score = calcScore(ratings);
		// Exactly five counts are read, one for each star from one to five. A shorter array throws
		// an ArrayIndexOutOfBoundsException.
		totalRatings = ratings[0]+ratings[1]+ratings[2]+ratings[3]+ratings[4];
	}
	
	public void unPin(){
		pinned = false;
	}
	
	public void pin(){
		pinned = true;
	}
	
	public Drawable getMarker(int stateBitset) {
		// This always returns the default bitmap, whatever the state bits or the kind of item.
		return new BitmapDrawable(defaultBitmap);
	}
	
	public Bitmap getBitmap() {
		// The checks run in order: self first, then cluster (id -1), then favorite, then default.
		// A favorite cluster therefore gets the cluster bitmap.
		return isMe ? myselfBitmap : id == -1 ? clusterBitmap : favorite ? favoriteBitmap : defaultBitmap;
	}
	
	public void setMarker(Drawable marker){
		//do nothing
	}
	
	public boolean isCluster(){
		return id == -1 && !isMe;
	}

	/**
	 * The prior of 2 per star is added to each count. With no ratings the sum is 10 and the
	 * weighted sum is 30, which gives 3.0. With eight five-star ratings the counts become
	 * 2,2,2,2,10, so the result is 70/18, about 3.89.
	 */
	public static double calcScore(int[] ratings){
	    ArrayList<Integer> posterior = new ArrayList<Integer>();
	    
		posterior.add(defaultPrior[0]+ratings[0]);
		posterior.add(defaultPrior[1]+ratings[1]);
		posterior.add(defaultPrior[2]+ratings[2]);
		posterior.add(defaultPrior[3]+ratings[3]);
		posterior.add(defaultPrior[4]+ratings[4]);
		

		SumAccumulator accumulator = new SumAccumulator();
		CollectionUtils.forAllDo(posterior, accumulator);
		double sum = accumulator.getSum();
		
		// Each count is weighted by its star value, which makes newSum/sum the mean star.
		posterior.set(0, posterior.get(0)*1);
		posterior.set(1, posterior.get(1)*2);
		posterior.set(2, posterior.get(2)*3);
		posterior.set(3, posterior.get(3)*4);
		posterior.set(4, posterior.get(4)*5);
		
		// The accumulator is reused, so it must be reset, or the second sum would include the
		// first.
		accumulator.reset();
		CollectionUtils.forAllDo(posterior, accumulator);
		double newSum = accumulator.getSum();
		
		return newSum/sum;
	}
	
	private static class SumAccumulator implements Closure {

	    private int sum;

	    @Override
	    public void execute(Object o) {
	        this.sum += ((Integer)o).intValue();
	    }

	    public int getSum() { return this.sum; }
	    
	    public void reset() { this.sum = 0; }
	}
}
