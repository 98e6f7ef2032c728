/*
 * Draws spots and clusters on a Google map and shows a popup for the tapped item. Items live in a
 * list that addOverlay appends to and populate() re-reads through createItem and size. A tap calls
 * showPopup, which fills the one shared popup layout either for a cluster (a list of its places
 * and an eye button opening them all) or for a single spot (a pin toggle and a click that opens
 * its info). It then anchors the popup above the marker and pans the map, making the popup visible
 * only when the pan ends. onTouchEvent clears the selection and hides the popup on every touch
 * event. Pin changes, the context and the category all go through the SpotClusterMarker passed in.
 */
package selrolor.kultur.spotsystem;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import selrolor.kultur.providers.SpotImages;
import selrolor.kultur.thisted.R;

/**
 * Points on the map, both clusters and single spots.
 * 
 */
public class SpotsItemizedOverlay extends ItemizedOverlay<SpotPlaceItem> {
	private static final String TAG = "SpotsItemizedOverlay";
	private ArrayList<SpotPlaceItem> mOverlays = new ArrayList<SpotPlaceItem>();
	private Context mContext;
	private MapView mapView;
	private RelativeLayout mapPopup;
	private Animation fadeInAnim;
	/**
	 * Set by onTap and cleared again by onTouchEvent.
	 */
	SpotPlaceItem selectedItem;
	SpotClusterMarker clusterMarker = null;
	/**
	 * Holds the default marker at first; showPopup replaces it with the tapped item's marker,
	 * whose height sets how far above the point the popup sits.
	 */
	private Drawable marker;

	/**
	 * Only the default marker is set here; the map, popup and cluster-marker fields keep their
	 * defaults.
	 */
	public SpotsItemizedOverlay(Drawable marker) {
		super(marker);
	}

	public SpotsItemizedOverlay(Drawable marker, SpotClusterMarker map,
			MapView mapView, RelativeLayout popup) {
		// The default marker is centred on the item's point, where draw centres each bitmap.
		super(boundCenter(marker));
		this.marker = marker;
		this.clusterMarker = map;
		// The context comes from the cluster marker, so it must be non-null.
		this.mContext = map.getContext();
		this.mapView = mapView;
		this.mapPopup = popup;
		fadeInAnim = AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_in);

		// Builds the overlay's item state while the list is still empty, before any item is added.
		populate();
	}

	public void addOverlay(SpotPlaceItem overlay) {
		// Each item's own marker is centred the same way, and populate() runs again so the new
		// item is picked up.
		overlay.setMarker(boundCenter(overlay.getMarker(0)));
		mOverlays.add(overlay);

		populate();
	}

	/**
	 * populate() calls this for each index from 0 to size() - 1.
	 */
	protected SpotPlaceItem createItem(int i) {
		return (mOverlays.get(i));
	}

	public int size() {
		return (mOverlays.size());
	}

	protected boolean onTap(int index) {
		selectedItem = getItem(index);

		showPopup(selectedItem);

		// Reports the tap as not handled by this overlay.
		return (false);
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		selectedItem = null;
		mapPopup.setVisibility(View.GONE);

		// Leaves the event to the map so panning and further tap handling still happen.
		return (false);
	}

	/**
	 * Shows the popup above the provided SpotPlaceItem and pans the map to it
	 * 
	 * @param place
	 *            SpotPlaceItem to show the popup for
	 */
	private void showPopup(final SpotPlaceItem place) {
		Log.i("PLACES", "create popup for: " + place.id);
		marker = place.getMarker(0);
		Projection proj = mapView.getProjection();
		GeoPoint placePoint = place.getPoint();
		// The same popup view is reused for every tap; it is detached here because addView below
		// would fail on a view that still has a parent.
		mapView.removeView(mapPopup);
		mapPopup.setVisibility(View.GONE);

		TextView title = (TextView) mapPopup.findViewById(R.id.spot_title);

		ImageView pinnerView = (ImageView) mapPopup
				.findViewById(R.id.spot_pinner);

		// The pin button is hidden for the item marked isMe.
		if (place.isMe) {
			pinnerView.setVisibility(View.GONE);
		} else {
			pinnerView.setVisibility(View.VISIBLE);
		}

		final ListView clusterItemList = (ListView) mapPopup
				.findViewById(R.id.spot_list);
		if (place.clusteredPlaces.size() > 0) {
			clusterItemList.setVisibility(View.VISIBLE);
			SpotClusterItemAdapter adapter = new SpotClusterItemAdapter(
					mContext, place.clusteredPlaces);
			clusterItemList.setAdapter(adapter);
			clusterItemList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							// The id the cluster adapter reports for the clicked row is handed on
							// to pin that place and pan to it.
							clusterMarker.markAsPinnedAndPan(id);
						}
					});

			pinnerView.setImageResource(R.drawable.white_eye);
			pinnerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent viewAllIntent = new Intent(mContext,
							SpotInfoActivity.class);

					// Ids are gathered when the eye button is clicked, from the place captured
					// when the popup was built.
					long[] spotsIds = new long[place.clusteredPlaces.size()];
					for (int i = 0; i < place.clusteredPlaces.size(); i++) {
						spotsIds[i] = place.clusteredPlaces.get(i).id;
					}
					viewAllIntent.putExtra("spotIds", spotsIds);
					viewAllIntent
							.putExtra("categoryId", clusterMarker.getCategory());

					mContext.startActivity(viewAllIntent);
				}
			});

			long[] spotsIds = new long[place.clusteredPlaces.size()];
			for (int i = 0; i < place.clusteredPlaces.size(); i++) {
				spotsIds[i] = place.clusteredPlaces.get(i).id;
			}
			// The count comes from getSpotCount over every place in the cluster.
			title.setText(getSpotCount(spotsIds) + " spots - "
					+ place.title + " steder:");
			// Clears any click listener a previous single-spot popup left on the shared view.
			mapPopup.setOnClickListener(null);
		} else {
			clusterItemList.setVisibility(View.GONE);

			View.OnClickListener popupListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, SpotInfoActivity.class);
					intent.putExtra("spotIds", new long[] { place.id });
					intent.putExtra("categoryId", clusterMarker.getCategory());

					mContext.startActivity(intent);
					clusterMarker.markAsPinned(place.id);
				}
			};
			title.setText(getSpotCount(new long[] { place.id }) +" spots - " + place.title);
			mapPopup.setOnClickListener(popupListener);

			// The icon shows the pinned state at the time the popup opens.
			if (place.pinned) {
				pinnerView.setImageResource(R.drawable.pin_icon);
			} else {
				pinnerView.setImageResource(R.drawable.unpinned_icon);
			}

			pinnerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle reads place.pinned at click time, so it depends on clusterMarker
					// updating that flag; invalidate makes the map redraw with the new state.
					if (place.pinned) {
						pinnerView.setImageResource(R.drawable.unpinned_icon);
						clusterMarker.unMarkAsPinned(place.id);

						mapView.invalidate();
					} else {
						pinnerView.setImageResource(R.drawable.pin_icon);
						clusterMarker.markAsPinned(place.id);

						mapView.invalidate();
					}
				}
			});
		}

		Point p = new Point();
		proj.toPixels(placePoint, p);

		// Moves the anchor up by the marker's height, e.g. a point at pixel (200, 300) with a 40
		// px marker gives (200, 260), where the popup's bottom centre is placed.
		p.offset(0, -marker.getIntrinsicHeight());
		GeoPoint popupPoint = proj.fromPixels(p.x, p.y);

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		int w = metrics.widthPixels;
		int h = metrics.heightPixels;

		// The popup is 80% of the screen width, e.g. 384 px on a 480 px wide screen.
		MapView.LayoutParams params = new MapView.LayoutParams(
				(int) (w * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT, popupPoint,
				MapView.LayoutParams.BOTTOM_CENTER);

		mapPopup.setLayoutParams(params);
		mapView.addView(mapPopup);

		mapView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// Runs when animateTo finishes, so the popup hidden earlier appears only after the pan.
		Runnable animRun = new Runnable() {
			@Override
			public void run() {
				mapPopup.setVisibility(View.VISIBLE);
				Log.i("PLACES", "show popup for: " + place.id);
			}
		};

		Projection panProj = mapView.getProjection();
		Point panPixels = new Point();
		panProj.toPixels(placePoint, panPixels);

		// Centring the map on a point a sixth of the screen height above the place leaves the
		// place that far below centre, e.g. 133 px on an 800 px screen, so there is room for the
		// popup above it.
		panPixels.offset(0, -(h / 6));
		GeoPoint panPoint = panProj.fromPixels(panPixels.x, panPixels.y);

		mapView.getController().animateTo(panPoint, animRun);
	}


	/**
	 * Counts SpotImages rows whose parent id is in the given ids. It builds an SQL list, e.g. {4,
	 * 7} gives "(4, 7, ", and the replace turns the last comma into ")". It needs at least one id,
	 * which both callers always pass.
	 */
	private int getSpotCount(long[] spotsIds) {
		StringBuilder spotsString = new StringBuilder("(");
		for (int i = 0; i < spotsIds.length; i++) {
			spotsString.append(spotsIds[i] + ", ");
		}

		spotsString.replace(spotsString.length() - 2,
				spotsString.length() - 1, ")");
		
		Cursor spotCursor = mContext.getContentResolver().query(
				SpotImages.CONTENT_URI, new String[] { "spot_image_parent_id" },
				("spot_image_parent_id in " +spotsString.toString()), null, null);
		
		int count = spotCursor.getCount();
		spotCursor.close();
		
		return count;
	}

	/**
	 * Draws every item on the map: single spots as their bitmap, clusters as
	 * a box with the number of clustered places
	 * 
	 * @param canvas
	 *            the canvas to draw on
	 * @param mapView
	 *            the map to draw it on
	 * @param shadow
	 * 			  if there is a shadow
	 */
	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView,
			boolean shadow) {
		// The map draws each overlay twice, first for the shadows, which spots have none of.
		if (shadow)
			return;
		Projection proj = mapView.getProjection();
		Point p = new Point();
		// The paint is the static one shared with SpotPlaceItem, so style and text size are reset
		// on each draw; the size scales with density, e.g. 25 × 1.5 = 37.5.
		SpotPlaceItem.mPaint.setStyle(Paint.Style.FILL);
		SpotPlaceItem.mPaint.setTextSize(25f * SpotActivity.densityMultiplier);
		// Items are drawn in index order, so later items cover earlier ones.
		for (int index = 0; index < size(); index++) {
			SpotPlaceItem item = getItem(index);
			proj.toPixels(item.geoPoint, p);
			if (!item.isCluster()) {
				SpotPlaceItem.mPaint.setColor(Color.parseColor("#FFFFFFFF"));
				// Bitmaps are centred on the point, as the markers are.
				canvas.drawBitmap(item.getBitmap(),
						p.x - item.getBitmap().getWidth() / 2, p.y
								- item.getBitmap().getHeight() / 2,
						SpotPlaceItem.mPaint);
			} else {
				SpotPlaceItem.mPaint.setColor(Color.parseColor("#999e76b4"));
				proj.toPixels(item.geoPoint, p);
				float tLength = SpotPlaceItem.mPaint.measureText(""
						+ item.clusteredPlaces.size());
				// The box is centred on the point: the text width plus sidePadding on each side,
				// and the text size plus endsPadding above and below, e.g. a width of 30 at x =
				// 100 with padding 5 spans 80 to 120.
				Rect r = new Rect(
						(int) (p.x - (tLength / 2)) - SpotActivity.sidePadding,
						(int) (p.y - (SpotPlaceItem.mPaint.getTextSize() / 2))
								- SpotActivity.endsPadding, (int) (p.x + (tLength / 2))
								+ SpotActivity.sidePadding,
						(int) (p.y + (SpotPlaceItem.mPaint.getTextSize() / 2))
								+ SpotActivity.endsPadding);
				canvas.drawRect(r, SpotPlaceItem.mPaint);

				SpotPlaceItem.mPaint.setColor(Color.parseColor("#FFFFFFFF"));
				Rect bounds = new Rect();
				SpotPlaceItem.mPaint.getTextBounds("" + item.clusteredPlaces.size(),
						0, ("" + item.clusteredPlaces.size()).length(), bounds);
				// The baseline goes half the measured glyph height below the point, so the digits
				// sit vertically centred in the box.
				int tHeight = bounds.bottom - bounds.top;
				canvas.drawText("" + item.clusteredPlaces.size(), 
						p.x - (tLength / 2), p.y + (tHeight / 2), SpotPlaceItem.mPaint);
			}
		}
	}

	/**
	 * Callbacks the overlay uses to reach its owner for the context, the category and pin changes.
	 */
	interface SpotClusterMarker {
		Context getContext();

		void unMarkAsPinned(long id);

		void markAsPinned(long id);

		void markAsPinnedAndPan(long id);

		void unPinList(ArrayList<SpotPlaceItem> list);

		int getCategory();
	}
}
