/*
 * Map overlay that holds nearby-place items and draws each one. A single place is drawn as a
 * centred bitmap, and a cluster as a green box showing its member count. Items enter through
 * addOverlay, whose populate call makes the base class rebuild its items from size and createItem.
 * A tap stores the item in selectedItem and fills one shared popup view. For a cluster the popup
 * shows a clickable member list; for a single place it shows a detail link and a pin toggle. Pin
 * changes and the Context come through the ClusterMarker callback, and any touch event hides the
 * popup again.
 */
package selrolor.kultur.placesystem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import selrolor.kultur.thisted.R;

public class PlacesItemizedOverlay extends ItemizedOverlay<NearbyPlaceItem> {

	private static final String TAG = "PlacesItemizedOverlay";

	private Context mContext;
	/**
	 * Backing list read by size and createItem; after any change populate must run so the base
	 * class sees it.
	 */
	private ArrayList<NearbyPlaceItem> mOverlays = new ArrayList<NearbyPlaceItem>();
		
	/**
	 * One popup view reused for every tap; showPopup detaches it and re-adds it with new layout
	 * params each time.
	 */
	private RelativeLayout mapPopup;
	private MapView mapView;
	/**
	 * Holds the default marker until a tap, then the tapped place's marker, whose height lifts the
	 * popup anchor above the place.
	 */
	private Drawable marker;
	private Animation fadeInAnim;
	NearbyPlaceItem selectedItem;
		
	/**
	 * Pin changes and the Context go through this callback; the four-argument constructor
	 * dereferences it at once, so it must not be null there.
	 */
	ClusterMarker clusterMarker = null;
	
	/**
	 * Only the marker is set here; the context, map view, popup and callback stay null, and
	 * showPopup needs all of them.
	 */
	public PlacesItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}
	public PlacesItemizedOverlay(Drawable defaultMarker, ClusterMarker clusterMarker, MapView mapView, RelativeLayout mapPopup) {
		// boundCenter centres the default marker on its GeoPoint, where draw centres each icon.
		super(boundCenter(defaultMarker));
		marker = defaultMarker;
		this.clusterMarker = clusterMarker;
		this.mContext = clusterMarker.getContext();
		this.mapView = mapView;
		this.mapPopup = mapPopup;	
		
		fadeInAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		
		// Lets the base class read the still empty item list through size and createItem before
		// any item is added.
		populate();
	}

	public void addOverlay(NearbyPlaceItem overlay) {
		// Each item's own marker is centred, as its icon is drawn, before it is stored.
		overlay.setMarker(boundCenter(overlay.getMarker(0)));
		mOverlays.add(overlay);
		// Without populate a newly added item is neither drawn nor tappable, since the base class
		// caches items from size and createItem.
		populate();
	}

	@Override
	protected NearbyPlaceItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		selectedItem = getItem(index);		
		showPopup(selectedItem);
		
		// Returning false reports the tap as not handled by this overlay.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView){
		// Runs for every touch event, including drags, so any touch on the map clears the
		// selection and hides the popup; returning false leaves the event to the map.
		selectedItem = null;
		mapPopup.setVisibility(View.GONE);
		
		return false;
	}
	
	private void showPopup(final NearbyPlaceItem place){
		Log.i("PLACES", "create popup for: " + place.id);
		
		// The tapped place's own marker replaces the stored one; its height sets how far above the
		// place the popup is anchored.
		marker = place.getMarker(0);		
		Projection projection = mapView.getProjection();		
		GeoPoint point = place.getPoint();
		
		// Detaching first lets addView below re-add the same view with fresh layout params; it
		// stays hidden until the pan animation ends.
		mapView.removeView(mapPopup);
		mapPopup.setVisibility(View.GONE);
				
		// Set title
		TextView title = (TextView) mapPopup.findViewById(R.id.place_title);
		title.setText(place.title);
		
		
		final ImageView pinnerView = (ImageView) mapPopup.findViewById(R.id.place_pinner);
		
		final ListView clusterItemList =  (ListView) mapPopup.findViewById(R.id.place_list);
		
		// Display the whole list (if more than 1 place in the place)
		if(place.clusteredPlaces.size()>0){
			clusterItemList.setVisibility(View.VISIBLE);
			ClusterItemAdapter clusterAdapter = new ClusterItemAdapter(mContext, place.clusteredPlaces);
			clusterItemList.setAdapter(clusterAdapter);
			
			clusterItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,int pos, long id) {					
					// The list's row id is passed on as a place id, so ClusterItemAdapter's
					// getItemId decides which place gets pinned and panned to.
					clusterMarker.markAsPinnedAndPan(id);
				}
			});
			
			// Set the pin as all
			pinnerView.setImageResource(R.drawable.unpin_all_icon);
			pinnerView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {							
					// The all-icon button unpins every member of this cluster at once through the
					// callback.
					clusterMarker.unPinList(place.clusteredPlaces);
				}
			});
			
			// Clears a detail listener left by an earlier single-place popup, since the popup view
			// is shared.
			mapPopup.setOnClickListener(null);
		}
		// Display place info
		else{
			clusterItemList.setVisibility(View.GONE);
			
			View.OnClickListener listener = new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					// Opens the detail screen for this place id, then pins the place through the
					// callback.
					Intent intent = new Intent(mContext, PlaceInfoActivity.class);
					intent.putExtra("place_id", place.id);							
					mContext.startActivity(intent);
					
					clusterMarker.markAsPinned(place.id);
				}
			};			
			mapPopup.setOnClickListener(listener);
			
			// Set pin
			if(place.pinned)
				pinnerView.setImageResource(R.drawable.pin_icon);
			else
				pinnerView.setImageResource(R.drawable.unpinned_icon);
			pinnerView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {							
					// The branch follows place.pinned as it is at click time; invalidate makes the
					// map redraw its overlays afterwards.
					if(place.pinned){
						pinnerView.setImageResource(R.drawable.unpinned_icon);
						clusterMarker.unMarkAsPinned(place.id);
						mapView.invalidate();
						
						Toast.makeText(mContext, "Afhæftet", Toast.LENGTH_SHORT).show();
					}
					else{
						pinnerView.setImageResource(R.drawable.pin_icon);
						clusterMarker.markAsPinned(place.id);
						mapView.invalidate();
						
						Toast.makeText(mContext, "Fasthæftet", Toast.LENGTH_SHORT).show();
					}
				}
			});					
		}
		
		//------------------------
		// Place popup on map
		//------------------------
		
		Point p = new Point();
		// The anchor is the place's pixel position moved up by the marker height and turned back
		// into a GeoPoint. A place at pixel (200, 400) with a 48-px marker anchors at (200, 352).
		projection.toPixels(point, p);
		p.offset(0, -marker.getIntrinsicHeight());
		
		GeoPoint bPlace = projection.fromPixels(p.x, p.y);

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// The popup is 80% of the screen width, 576 px on a 720-px screen, and wraps its content
		// in height; its bottom centre sits on the anchor.
		MapView.LayoutParams params = new MapView.LayoutParams( (int) (width*0.8), MapView.LayoutParams.WRAP_CONTENT, bPlace, MapView.LayoutParams.BOTTOM_CENTER);		
		
		mapPopup.setLayoutParams(params);
		mapView.addView(mapPopup);
		
		
		// Measure layout
		mapView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		//------------------------
		//show popup and pan to position
		//------------------------
		final Runnable animRun = new Runnable() {
			@Override
			public void run() {
				mapPopup.setVisibility(View.VISIBLE);
				Log.i("PLACES", "show popup for: " + place.id);
			}
		};
		Projection proj = mapView.getProjection();
		Point projPoint = new Point();
		proj.toPixels(point, projPoint);
		// The pan target lies height/6 pixels above the place, so the place ends that far below
		// the screen centre, about 213 px on a 1280-px tall screen.
		projPoint.offset(0, -(height/6));
		GeoPoint target = proj.fromPixels(projPoint.x, projPoint.y);
		// animRun makes the popup visible only once the pan animation has finished.
		mapView.getController().animateTo(target, animRun);			
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The map draws each overlay twice, first for the shadows, which places have none of.
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point p = new Point();
		
		// mPaint is a static shared with NearbyPlaceItem, so its style, text size and colour are
		// reset on every draw before use.
		NearbyPlaceItem.mPaint.setStyle(Paint.Style.FILL);
		NearbyPlaceItem.mPaint.setTextSize(25*PlacesActivity.densityMultiplier);

		for (int i = 0; i < size(); i++) {
			NearbyPlaceItem place = getItem(i);

			// One Point is reused for every item; toPixels overwrites it each pass.
			projection.toPixels(place.geoPoint, p);

			if(!place.isCluster()){
				NearbyPlaceItem.mPaint.setColor(Color.parseColor("#FFFFFFFF"));
				
				// Bitmap is centred on the place's pixel position, as its marker's bounds are.
				canvas.drawBitmap(place.getBitmap(), p.x - (place.getBitmap().getWidth()/2), p.y - (place.getBitmap().getHeight()/2), NearbyPlaceItem.mPaint);
			}
			else{
				
				// Draw a translucent background rectangle behind the cluster count
				NearbyPlaceItem.mPaint.setColor(Color.parseColor("#9970ab38"));
				
				projection.toPixels(place.geoPoint, p);	
				float tLength = NearbyPlaceItem.mPaint.measureText(""+place.clusteredPlaces.size());				
				// The box is the text width plus sidePadding per side and the text size plus
				// endsPadding per end, centred on the place. For count 12 at 28 px wide, size 25
				// and paddings of 5, it is about 38 by 35 px.
				Rect r = new Rect( (int) (p.x-(tLength/2))-PlacesActivity.sidePadding, (int)(p.y-NearbyPlaceItem.mPaint.getTextSize()/2)-PlacesActivity.endsPadding, 
						(int) (p.x+(tLength/2))+PlacesActivity.sidePadding,(int) (p.y+NearbyPlaceItem.mPaint.getTextSize()/2)+PlacesActivity.endsPadding);
				
				
				canvas.drawRect(r, NearbyPlaceItem.mPaint);
				
				// Set white color
				NearbyPlaceItem.mPaint.setColor(Color.parseColor("#FFFFFFFF"));
								
				Rect bounds = new Rect();
				NearbyPlaceItem.mPaint.getTextBounds(""+place.clusteredPlaces.size(), 0, (""+place.clusteredPlaces.size()).length(), bounds);
				// The glyph height comes from the text bounds; putting the baseline at p.y plus
				// half of it and starting tLength/2 left centres the count in the box.
				int tHeight = bounds.bottom - bounds.top;
				
				canvas.drawText(""+place.clusteredPlaces.size(), p.x - (tLength/2), p.y + (tHeight/2), NearbyPlaceItem.mPaint);
			}
		}
	}
		
	/**
	 * Callbacks the overlay needs to pin, unpin and pan to places and to get a Context; this class
	 * never changes pin state itself.
	 */
	interface ClusterMarker{		
		public void markAsPinned(final long placeId);
		public void markAsPinnedAndPan(final long placeId);
		public void unMarkAsPinned(final long placeId);
		public void unPinList(ArrayList<NearbyPlaceItem> clusteredItems);
		public Context getContext();
	}
}
