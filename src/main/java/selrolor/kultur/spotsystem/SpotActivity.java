/*
 * Shows spots from the Spots content provider on a Google map and in a list, filtered by the
 * intent extras "onlyYou" and "categoryId". constructSpots reads the spots into spotPlaces, sorted
 * by distance from the current or fallback position, with an own-location item at index 0 when a
 * fix was found at start. clusterSpots, run off the UI thread by ClusterTask, groups spotPlaces
 * into clusteredPlaces by on-screen distance and builds the overlay, which
 * ClusterTask.onPostExecute then installs on the map. Pinned flags on spotPlaces keep items out of
 * clusters and carry over when spotPlaces is rebuilt; the overlay changes them through the
 * SpotClusterMarker callbacks. A content observer rebuilds spotPlaces when spots change, and
 * location updates move the own-location item.
 */
package selrolor.kultur.spotsystem;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selrolor.kultur.thisted.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.placesystem.CultureMapView;
import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.placesystem.PointCluster;
import selrolor.kultur.providers.CultureKeys;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.providers.SpotImages;
import selrolor.kultur.providers.Spots;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.GetContentActivity;
import selrolor.kultur.thisted.R;

/**
 * Each SpotClusterMarker callback finds spots in spotPlaces by id, so the overlay's items and this
 * array must share ids.
 */
public class SpotActivity extends MapActivity implements SpotsItemizedOverlay.SpotClusterMarker {

	/**
	 * viewState holds one of these two values; the map and list buttons set it.
	 */
	private static final int STATE_MAP = 1;
	private static final int STATE_LIST = 2;
	
	private static final String GOOGLE_MAP_API_KEY_DEBUG = "YOUR_GOOGLE_MAPS_API_KEY";
	
	CultureMapView mapView;
	MapController mController;
	GeoPoint myGeoPoint;
	LocationManager mLocationManager;
	SpotLocationListener mLocationListener;
	ListView mapList;
	ContentResolver resolver;
	boolean onlyFavs = false;
	int filterCategory = -1;
	int viewState = STATE_MAP;
	/**
	 * Static, so it outlives this instance. onCreate resets it before manageLocation, and only a
	 * last-known fix found there sets it to true. constructSpots and clusterSpots both use it to
	 * know whether spotPlaces[0] is the own-location item.
	 */
	static boolean receivedLocationData;
	/**
	 * -1 means there is no spot to open. When it is set, onResume pins and pans to it, and
	 * ClusterTask prefers it over its own pan id; both reset it to -1 afterwards.
	 */
	long startingPoint = -1;
	boolean noZoomAction = true;
	
	/**
	 * Filled from the screen size in onCreate; static, so every instance shares the values.
	 */
	static int displayWidth = 0;
	static int displayHeight = 0;
	static float densityMultiplier = 0;
	public static int sidePadding = 0;
	public static int endsPadding = 0;

	public static double fallbackGeoLat = PlacesActivity.fallbackGeoLat;
	public static double fallbackGeoLng = PlacesActivity.fallbackGeoLng;

	RelativeLayout mapPopup;
	List<String> providers;

	Context mContext;

	/**
	 * Sorted result of constructSpots. It is replaced as a whole on each rebuild; the pinned flags
	 * on its items are what clusterSpots reads.
	 */
	SpotPlaceItem[] spotPlaces;
	/**
	 * Output of the last clusterSpots run, in the order the overlay received its items;
	 * ClusterTask looks up overlay indexes in it.
	 */
	ArrayList<SpotPlaceItem> clusteredPlaces;

	/**
	 * -1 means no category filter. Any other value is matched against spot_image_category and also
	 * selects the header text.
	 */
	int categoryId = -1;

	MyContentObserver contentObserver = new MyContentObserver();
	SpotsItemizedOverlay spotsOverlay;

	/**
	 * When true, only spots that have at least one image stored under the saved user id are built.
	 */
	boolean onlyYou;

	/**
	 * Reads the extras and shows the one-time help dialogs, then sets up shared drawing state, the
	 * map and location. After that it builds spotPlaces, wires the buttons and opens in the list
	 * state. The first clustering happens in onResume, not here.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receivedLocationData = false;

		super.setContentView(R.layout.spot);
		mContext = this;

		resolver = getContentResolver();
		// Observes only the Spots URI itself, since notifyForDescendants is false. onDestroy
		// unregisters it.
		resolver.registerContentObserver(Spots.CONTENT_URI, false, contentObserver);

		// A help dialog is shown while its KeyStore value is "0", which is also the default when
		// the key is missing.
		onlyYou = getIntent().getBooleanExtra("onlyYou", false);

		TextView headLine = (TextView) findViewById(R.id.spot_header_text);
		categoryId = getIntent().getIntExtra("categoryId", -1);
		if (onlyYou) {
			headLine.setText("MIT THY");
			if (KeyStore.getValue(CultureKeys.HELP_MY_SPOTS, "0", this).equals("0"))
				CultureKeys.helpMySpots(this).show();
		} else if (categoryId == -1) {
			headLine.setText("VORES THY");
			if (KeyStore.getValue(CultureKeys.HELP_ALL_SPOTS, "0", this).equals("0"))
				CultureKeys.helpAllSpots(this).show();
		}

		// Runs after the if/else above, so for categories 2, 3 and 4 this header replaces the one
		// set for onlyYou.
		switch (categoryId) {
		case 2:
			headLine.setText("SPOT PÅ FREMTIDEN");
			if (KeyStore.getValue("HELP_FUTURE_SPOTS", "0", this).equals("0")) {
				CultureKeys.helpFutureSpots(this).show();
			}
			break;
		case 3:
			headLine.setText("SPOT PÅ Thy");
			if (KeyStore.getValue("HELP_Thy_SPOTS", "0", this).equals("0")) {
				CultureKeys.helpThySpots(this).show();
			}
			break;
		case 4:
			headLine.setText("SPOT PÅ FRITID");
			if (KeyStore.getValue("HELP_FRI_SPOTS", "0", this).equals("0")) {
				CultureKeys.helpFritidSpots(this).show();
			}
			break;
		}

		mapList = (ListView) findViewById(R.id.spot_listview);
		mapList.setEmptyView(findViewById(R.id.spot_empty_text));
		mapPopup = (RelativeLayout) getLayoutInflater().inflate(R.layout.spots_map_popup, mapView, false);

		// Display.getSize exists from HONEYCOMB_MR2 onward; older devices use the getWidth and
		// getHeight calls. The NewApi suppression covers this branch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = getWindowManager().getDefaultDisplay();
			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
			displayHeight = size.y;
		}

		densityMultiplier = getResources().getDisplayMetrics().density;
		// Five density-independent pixels, truncated: at density 1.5 this gives (int) 7.5 = 7
		// pixels.
		sidePadding = (int) (5 * densityMultiplier);
		endsPadding = (int) (5 * densityMultiplier);
		// These static bitmaps and the paint are shared by every SpotPlaceItem, so they must be
		// set before constructSpots creates any item.
		SpotPlaceItem.defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_red);
		SpotPlaceItem.myselfBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_circle_center);
		SpotPlaceItem.mPaint=new Paint();
		SpotPlaceItem.mPaint.setAntiAlias(true);

		mapView = (CultureMapView) findViewById(R.id.spot_mapview);
		mapView.setBuiltInZoomControls(true);
		mController = mapView.getController();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new SpotLocationListener();
		mController.setZoom(14);

		// Must run before constructSpots, which reads myGeoPoint; because onCreate reset the flag,
		// manageLocation always leaves a point here, a fix or the fallback.
		manageLocation();
		constructSpots();

		// Degrees become integer microdegrees, e.g. 56.5 * 1E6 = 56500000. The map centers on the
		// fallback point even when a fix was found.
		GeoPoint mapCenterPoint = new GeoPoint((int) (fallbackGeoLat * 1E6), (int) (fallbackGeoLng * 1E6));

		mController.setZoom(10);

		mController.animateTo(mapCenterPoint);

		// Pixel distances between spots change with zoom, so each zoom hides the popup and
		// reclusters.
		mapView.setOnZoomListener(new CultureMapView.OnZoomListener() {
			@Override
			public void onZoom(int zoomLevel) {
				mapPopup.setVisibility(View.GONE);
				new ClusterTask().execute();
			}
		});

		final ImageView myLocationButton = (ImageView) findViewById(R.id.spot_mylocation_button);
		myLocationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener updates myGeoPoint even without a start-up fix, but the button only
				// moves the map when one was found.
				if (receivedLocationData) {
					mController.animateTo(myGeoPoint);
				}
			}
		});

		ImageView backButton = (ImageView) findViewById(R.id.spot_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final RelativeLayout mapButton = (RelativeLayout) findViewById(R.id.spot_panel_map);
		final RelativeLayout listButton = (RelativeLayout) findViewById(R.id.spot_panel_list);
		final RelativeLayout topButton = (RelativeLayout) findViewById(R.id.spot_panel_top);

		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewState = STATE_MAP;
				myLocationButton.setVisibility(View.VISIBLE);
				mapList.setVisibility(View.GONE);
				findViewById(R.id.spot_empty_text).setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				mapButton.setBackgroundResource(R.drawable.grey_selection);
				listButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			}
		});

		listButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewState = STATE_LIST;
				myLocationButton.setVisibility(View.INVISIBLE);
				mapList.setVisibility(View.VISIBLE);
				mapView.setVisibility(View.GONE);
				mapButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				listButton.setBackgroundResource(R.drawable.grey_selection);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				// The adapter is built from spotPlaces as it stands at the click, so a later
				// rebuild shows up only after the next list click.
				SpotsNearbyAdapter spotsAdapter = new SpotsNearbyAdapter(mContext, spotPlaces, true);
				mapList.setAdapter(spotsAdapter);
				mapList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int pos,
							long id) {
						Intent viewSpot = new Intent(SpotActivity.this, SpotInfoActivity.class);
						// The row id the adapter reports is sent as a one-element spotIds array.
						viewSpot.putExtra("spotIds", new long[]{id});
						startActivity(viewSpot);
					}
				});
			}
		});

		topButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent spotTopIntent = new Intent(v.getContext(), SpotInfoActivity.class);
				spotTopIntent.putExtra("topList", true);
				startActivity(spotTopIntent);
			}
		});

		RelativeLayout uploadButton = (RelativeLayout) findViewById(R.id.spot_panel_upload);
		uploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A successful login returns with request code 132, which onActivityResult
				// handles.
				if (!CultureApplication.isLoggedIn()) {
					Dialog d = (new AlertDialog.Builder(mContext)
					.setTitle("Du skal være logget ind for at uploade spots")
					.setMessage("For at bedømme og uploade spots skal der oprettes en simpel profil.")
					.setPositiveButton("Login/Opret bruger", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent loginIntent = new Intent(mContext, LoginFacebookActivity.class);
							startActivityForResult(loginIntent, 132);
						}
					})
					.setNegativeButton("Annuller", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// User clicked Cancel.
							dialog.dismiss();
						}
					})

					.create());
					d.show();
				} else {
					Intent getPictureIntent = new Intent(v.getContext(), CapturePicActivity.class);
					startActivity(getPictureIntent);
				}
			}
		});

		RelativeLayout infoButton = (RelativeLayout) findViewById(R.id.spot_panel_info);
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent helpIntent = new Intent(v.getContext(), SpotHelpActivity.class);
				startActivity(helpIntent);
			}
		});

		// Runs the list listener, so the screen opens in STATE_LIST using the spotPlaces built
		// above.
		listButton.performClick();
	}

	/**
	 * Two-step chain: a login result (132) starts a content fetch (42132), and once that fetch
	 * succeeds this activity restarts itself with the same intent, with CLEAR_TOP, and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 42132 && resultCode == RESULT_OK) {
			Intent myIntent = getIntent();
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			finish();
		}
		
		if (requestCode == 132 && resultCode == RESULT_OK) {
			Intent getEverythingAnew = new Intent(this, GetContentActivity.class);
			getEverythingAnew.putExtra("justFetch", true);
			startActivityForResult(getEverythingAnew, 42132);
		}
	}

	/**
	 * Asks every enabled provider for updates with no minimum time or distance, then seeds
	 * myGeoPoint from the last-known fixes.
	 */
	private void manageLocation() {
		providers = mLocationManager.getProviders(true);
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0L, 0f, mLocationListener);
		}
		long minTime = Long.MAX_VALUE;
		float bestAccuracy = Float.MAX_VALUE;
		Location bestResult = null;
		long bestTime = 0L;
		// With minTime at Long.MAX_VALUE, each fix goes through the second branch, so the newest
		// last-known fix wins: fixes at times 1000 and 2000 give the one at 2000.
		for (String provider:providers) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < minTime &&
						bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		if (bestResult != null)
		{
			myGeoPoint = new GeoPoint(
					(int)(bestResult.getLatitude() * 1E6),
					(int)(bestResult.getLongitude() * 1E6));
			receivedLocationData = true;
		} else if (!receivedLocationData) {
			myGeoPoint = new GeoPoint(
					(int) (fallbackGeoLat * 1E6),
					(int) (fallbackGeoLng * 1E6));
		}
	}

	int pinnedCount = 0;

	/**
	 * Runs on the ClusterTask background thread. It locks the activity so onPostExecute cannot
	 * read clusteredPlaces or spotsOverlay while they are being rebuilt. It reads spotPlaces and
	 * the map's projection, so its result depends on the current zoom and center.
	 */
	public synchronized void clusterSpots() {
		pinnedCount = 0;

		// Works on a copy so the removals below leave spotPlaces intact.
		ArrayList<SpotPlaceItem> markers = new ArrayList<SpotPlaceItem>(Arrays.asList(spotPlaces));
		clusteredPlaces = new ArrayList<SpotPlaceItem>();
		if (receivedLocationData) {
			// The own-location item sits at index 0 whenever the flag is set, so it always stays
			// outside any cluster.
			clusteredPlaces.add(markers.remove(0));
		}

		int i;

		// Walks backwards so each removal shifts only indexes already visited. Pinned spots skip
		// clustering and appear on their own.
		for (i = markers.size() - 1; i >= 0 ; --i) {
			if (markers.get(i).pinned) {
				++pinnedCount;
				SpotPlaceItem marker = markers.remove(i);
				clusteredPlaces.add(marker);
			}
		}

		Projection projection = mapView.getProjection();

		// Merge markers lying within 210 pixels of each other into one cluster item
		while (markers.size() > 0) {
			// Greedy: each pass takes the first remaining marker as seed and measures only against
			// it. Two spots 200 px from the seed on opposite sides, 400 px apart, still join the
			// same cluster.
			SpotPlaceItem marker = markers.remove(0);
			marker.clusteredPlaces = new ArrayList<SpotPlaceItem>();
			Point markerPoint = projection.toPixels(marker.geoPoint, null);
			for (i = markers.size() - 1; i >= 0; --i) {
				SpotPlaceItem place = markers.get(i);
				Point placePoint = projection.toPixels(place.geoPoint, null);
				int pixels = PointCluster.pixelDistance(placePoint, markerPoint);

				if (pixels <= 210) {
					marker.clusteredPlaces.add(markers.remove(i));
				}
			}
			// The cluster is titled with its member count, gets id -1 and sits at the mean
			// position. A seed at latitude 56.0 with members at 56.3 and 56.6 gives (56.0 + 56.3 +
			// 56.6) / 3 = 56.3 and the title "3".
			if(marker.clusteredPlaces.size() > 0) {
				double lats = marker.lat;
				double lons = marker.lon;

				for (i = 0 ; i < marker.clusteredPlaces.size();++i) {
					lats += marker.clusteredPlaces.get(i).lat;
					lons += marker.clusteredPlaces.get(i).lon;
				}

				SpotPlaceItem clusterItem = new SpotPlaceItem(
						""+(marker.clusteredPlaces.size()+1), -1, 
						lats/(marker.clusteredPlaces.size()+1), 
						lons/(marker.clusteredPlaces.size()+1), 0, false, false);

				clusterItem.clusteredPlaces.addAll(marker.clusteredPlaces);
				// The seed gets an empty list again and goes last into the cluster's list, so no
				// member carries a nested list.
				marker.clusteredPlaces = new ArrayList<SpotPlaceItem>();
				clusterItem.clusteredPlaces.add(marker);
				clusteredPlaces.add(clusterItem);
			} else {
				clusteredPlaces.add(marker);
			}
		}

		// The overlay takes its default marker from the first item. With no items, the map gets no
		// overlay.
		if (clusteredPlaces.size() > 0) {
			spotsOverlay = new SpotsItemizedOverlay(
					clusteredPlaces.get(0).getMarker(0), this, mapView, mapPopup);
			for (SpotPlaceItem place : clusteredPlaces) {
				spotsOverlay.addOverlay(place); 
			}
		} else {
			spotsOverlay = null;
		}
	}

	/**
	 * Synchronized with clusterSpots, since both read or replace spotPlaces.
	 */
	private synchronized void constructSpots() {
		ArrayList<Long> pins = new ArrayList<Long>();

		// Pin state is carried over by id: the ids of pinned old items, plus startingPoint, are
		// pinned again on the new items.
		if (spotPlaces != null) {
			for (int i = 0; i < spotPlaces.length;++i) {
				if (spotPlaces[i].pinned) {
					pins.add(spotPlaces[i].id);
				}		
			}

			if (startingPoint != -1) {
				pins.add(startingPoint);
			}
		}

		// The column order here fixes the index constants below (id 0, title 1, lat 2, lon 3).
		Cursor spotCursor = resolver.query(Spots.CONTENT_URI,
				new String[] { "spot_id", "spot_title", "spot_lat", "spot_lon" },
				"spot_lat NOT NULL AND spot_lon NOT NULL", new String[] {},
				null);

		ArrayList<SpotPlaceItem> tempSpots = new ArrayList<SpotPlaceItem>();

		Log.i("SPOTS", "cursor retrieved");

		Location myLocation = new Location("");

		// myLocation comes from myGeoPoint, so without a fix the distances are measured from the
		// fallback point; the sort then uses titles instead.
		myLocation.setLatitude(myGeoPoint.getLatitudeE6() / 1E6);
		myLocation.setLongitude(myGeoPoint.getLongitudeE6() / 1E6);


		if (receivedLocationData) {
			// The own-location item has distance 0 and is pinned, which keeps it first after
			// sorting and outside clusters.
			tempSpots.add(new SpotPlaceItem("Du er her", -1, 
					myGeoPoint.getLatitudeE6() / 1E6
					, myGeoPoint.getLongitudeE6() / 1E6, 0, true, false));
			tempSpots.get(0).pinned = true;
		}
		if (spotCursor.moveToFirst()) {
			int idIndex = 0;
			int titleIndex = 1;
			int latitudeIndex = 2;
			int longitudeIndex = 3;
			String yourUserId = KeyStore.getValue("culture_user_id", "", mContext);
			do {
				// Coordinates are stored as strings. The query drops only NULL values, so any
				// other text that is not a number makes parseDouble throw.
				double lat = Double.parseDouble(spotCursor.getString(latitudeIndex));
				double lon = Double.parseDouble(spotCursor.getString(longitudeIndex));
				Location location = new Location("");
				location.setLatitude(lat);
				location.setLongitude(lon);
				double distance = myLocation.distanceTo(location);	
				long id = spotCursor.getLong(idIndex);
								
				if (onlyYou) {
					Cursor personalChildCountCursor = resolver.query(SpotImages.CONTENT_URI,
							new String[] { "spot_image_parent_id", "spot_user_id_for_image" },
							"spot_image_parent_id = ? AND spot_user_id_for_image = ?",
							new String[] {"" + id, yourUserId},
							null);
					int count = personalChildCountCursor.getCount();
					personalChildCountCursor.close();
					if (count == 0) {
						// In a do-while, continue jumps to the moveToNext condition, so a skipped
						// spot does not end the loop.
						continue;
					}
				}
				
				// Applies together with the onlyYou filter; a spot must pass both. Each check
				// costs one query per spot.
				if (categoryId != -1) {
					Cursor categoryChildCountCursor = resolver.query(SpotImages.CONTENT_URI,
							new String[] { "spot_image_parent_id", "spot_user_id_for_image" },
							"spot_image_parent_id = ? AND spot_image_category = ?",
							new String[] {"" + id, "" + categoryId},
							null);
					int count = categoryChildCountCursor.getCount();
					categoryChildCountCursor.close();
					if (count == 0) {
						continue;
					}
				}

				// The distance in meters is truncated: 1234.9 becomes 1234.
				SpotPlaceItem newPlace = new SpotPlaceItem(spotCursor.getString(titleIndex),
						id, 
						lat,
						lon, 
						(int)distance,
						false, false);

				if (pins.contains(id)) {
					newPlace.pinned = true;
				}

				tempSpots.add(newPlace);
			} while (spotCursor.moveToNext());
		}
		spotCursor.close();
		// Nothing here reclusters. The map keeps its old clusters until the next ClusterTask run
		// from a zoom, onResume or a pin change.
		spotPlaces = new SpotPlaceItem[tempSpots.size()];
		tempSpots.toArray(spotPlaces);

		// Arrays.sort on objects is stable, so the own-location item, added first with distance 0,
		// stays at index 0 even if a spot is also 0 m away.
		Arrays.sort(spotPlaces, new Comparator<SpotPlaceItem>() {

			@Override
			public int compare(SpotPlaceItem a, SpotPlaceItem b) {
				if (receivedLocationData) {
					return a.distance - b.distance;
				} else {
					return a.title.compareTo(b.title);
				}
			}
		});
	}

	/**
	 * A pan id of -999 means no spot is opened after clustering; the one-argument constructor
	 * names a spot id to open.
	 */
	public class ClusterTask extends AsyncTask<Void, Void, Void> {
		long panId = -999;

		public ClusterTask() {
		}

		public ClusterTask(long panToId) {
			panId = panToId;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			clusterSpots();
			return null;
		}

		@Override
		protected void onPostExecute(Void voidResult) {
			// onPostExecute runs on the UI thread and takes the same lock as clusterSpots, then
			// replaces every map overlay. With no items, the map is left without any overlay.
			synchronized(SpotActivity.this) {
				List<Overlay> mapOverlays = mapView.getOverlays();
				mapOverlays.clear();
				if (spotsOverlay != null) {
					mapOverlays.add(spotsOverlay);
				}
				mapView.invalidate();

				Log.i("PLACES", "clustered - id: " + panId);

				// A pending startingPoint takes precedence over the id passed to the constructor
				// and is cleared here.
				if (startingPoint != -1) {
					panId = startingPoint;
					startingPoint = -1;
				}

				if (panId != -999) {
					pinnedCount = 0;
					int i;
					for (i = 0; i < clusteredPlaces.size(); ++i) {
						if (clusteredPlaces.get(i).pinned) {
							++pinnedCount;
						}
					}

					// Matches by id against the just-built items and taps the first match by its
					// overlay index. Pinned spots are never merged, so a spot pinned by
					// markAsPinnedAndPan is found here under its own id.
					for (i = 0; i < clusteredPlaces.size(); ++i) {
						if (clusteredPlaces.get(i).id == panId) {
							spotsOverlay.onTap(i);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * The null handler means there is no Handler to post onChange to. deliverSelfNotifications
	 * returning true lets changes made by this app trigger a rebuild as well.
	 */
	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			super(null);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i("OBSERVER", "change: " + selfChange);
			// Only rebuilds spotPlaces; the overlay keeps the old clustering.
			constructSpots();
		}
	}

	private class SpotLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location argLocation) {
				// Only the coordinates of item 0, the own-location item that exists only with a fix
				// at start, move. Order and distances stay until the next constructSpots.
				myGeoPoint = new GeoPoint(
						(int)(argLocation.getLatitude() * 1E6),
						(int)(argLocation.getLongitude() * 1E6));
				if (receivedLocationData && spotPlaces.length > 0 && spotPlaces[0] != null) {
					spotPlaces[0].geoPoint = myGeoPoint;
				}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume, which registers the listener again.
		mLocationManager.removeUpdates(mLocationListener);
		CultureActivity.pauseTimerInActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reuses the provider list taken in onCreate rather than querying the enabled providers
		// again.
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0L, 0f, mLocationListener);
		}

		// Rebuilds first, so the pin or the clustering that follows works on fresh data. Each
		// branch starts exactly one ClusterTask.
		constructSpots();
		if (startingPoint != -1) {
			markAsPinnedAndPan(startingPoint);
			startingPoint = -1;
		} else {
			new ClusterTask().execute();
		}
		CultureActivity.startTimerInActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resolver.unregisterContentObserver(contentObserver);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Clears the flag on the first spot with this id only, and does not recluster.
	 */
	@Override
	public void unMarkAsPinned(long id) {
		for (int i = 0; i < spotPlaces.length; ++i) {
			if (spotPlaces[i].id == id) {
				spotPlaces[i].pinned = false;
				break;
			}
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Pins the first spot with this id and reclusters with that id, so onPostExecute taps it once
	 * it shows as a single item. If no spot has the id, nothing happens.
	 */
	@Override
	public void markAsPinnedAndPan(long id) {
		for (int i = 0; i < spotPlaces.length; ++i) {
			if (spotPlaces[i].id == id) {
				spotPlaces[i].pinned = true;
				new ClusterTask(spotPlaces[i].id).execute();
				break;
			}
		}
	}

	/**
	 * Like markAsPinnedAndPan but without reclustering; the pin shows at the next ClusterTask run.
	 */
	@Override
	public void markAsPinned(long id) {
		for (int i = 0; i < spotPlaces.length; ++i) {
			if (spotPlaces[i].id == id) {
				spotPlaces[i].pinned = true;
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.places_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.places_menu_unpin:
			// Index 0 is pinned again, which keeps the own-location item outside clusters; without
			// a fix, this instead leaves the first spot by title pinned.
			for (int i = 0; i < spotPlaces.length; ++i) {
				spotPlaces[i].pinned = false;
			}
			if (spotPlaces.length > 0) {
				spotPlaces[0].pinned = true;
			}
			new ClusterTask().execute();
			return true;
		// The satellite toggle breaks out to the superclass call instead of returning true.
		case R.id.places_menu_satellite:
			if (mapView.isSatellite()) {
				mapView.setSatellite(false);
			} else {
				mapView.setSatellite(true);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets pinned to true on every spot whose id matches an item of clusterList, then hides the
	 * popup and reclusters, so those spots appear individually. The cost is clusterList.size()
	 * times spotPlaces.length comparisons.
	 */
	@Override
	public void unPinList(ArrayList<SpotPlaceItem> clusterList) {
		for (int i = 0; i < clusterList.size(); ++i) {
			for (int j = 0; j < spotPlaces.length; ++j) {
				if (clusterList.get(i).id == spotPlaces[j].id) {
					spotPlaces[j].pinned = true;
				}
			}
		}
		mapPopup.setVisibility(View.GONE);
		new ClusterTask().execute();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Opened here and closed in onStop, so each analytics session spans one visible period.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Gives the overlay the category filter, -1 when none.
	 */
	@Override
	public int getCategory() {
		return categoryId;
	}
}
