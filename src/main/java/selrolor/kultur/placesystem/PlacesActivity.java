/*
 * Shows places from the Places provider either as clustered markers on a map or as one of two
 * lists, filtered by category, subcategory, favorites or title text. constructNearbyPlaces queries
 * the provider into nearbyPlaces, sorted by distance from the user's fix. clusterPlaces groups
 * that array by pixel distance at the current zoom into clusteredPlaces and builds the overlay,
 * which ClusterTask installs and can open at one marker. Filter changes run a SearchTask, which
 * rebuilds nearbyPlaces and then starts a ClusterTask. Pinned flags on the shared nearbyPlaces
 * items, changed by menu actions and overlay callbacks, keep places out of groups. clusterPlaces
 * and constructNearbyPlaces are synchronized on the activity, and a pending startingPoint is
 * consumed once.
 */
package selrolor.kultur.placesystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import selrolor.kultur.providers.PlaceCategories;
import selrolor.kultur.providers.Places;
import selrolor.kultur.thisted.R;

/**
 * Implements the overlay's ClusterMarker callbacks, so taps on markers can change pins in
 * nearbyPlaces and start a new clustering pass.
 */
public class PlacesActivity extends MapActivity implements PlacesItemizedOverlay.ClusterMarker {
	
	/**
	 * Both are set in onCreate to 5 density-independent pixels, e.g. 7 px at density 1.5 after the
	 * int cast of 7.5. They are static, so every reader sees the value from the most recently
	 * created instance.
	 */
	public static int sidePadding = 0;
	public static int endsPadding = 0;
	
	// map center used when no location is known
	public static double fallbackGeoLat = 56.961450;
	public static double fallbackGeoLng = 8.702337;
	/**
	 * Request code for PlaceInfoActivity launches; onActivityResult acts only on results that
	 * carry it.
	 */
	private static final int PLACE_INFO_INTENT = 2231;
	
	private long timeStart;
	CultureMapView mapView;
	MapController mController;
	PlacesItemizedOverlay placesOverlay;
	/**
	 * The list the overlay is built from, in the same order as the overlay's items; each
	 * clusterPlaces run replaces it.
	 */
	ArrayList<NearbyPlaceItem> clusteredPlaces;
	/**
	 * Every row from the last query, plus the own-location item in slot 0 when a fix exists.
	 * Pinned flags live on these items and are carried across rebuilds by id.
	 */
	NearbyPlaceItem[] nearbyPlaces;
	ListView mapList;
	RelativeLayout mapPopup;

	/**
	 * Which panel is on screen; SearchTask reads viewState to decide which list adapter to
	 * rebuild.
	 */
	private static final int STATE_MAP = 1;
	private static final int STATE_NEARBY = 2;
	private static final int STATE_TOP = 3;
	
	private int activeState = STATE_MAP;
	Spinner catSubSpinner;
	
	/**
	 * A value of -1 in either category field means no filter. filterCategories, taken from the
	 * launching intent, overrides both when it parses as an id list.
	 */
	boolean onlyFavs = false;
	long filterCategory = -1;
	long filterSubCategory = -1;
	String filterCategories;

	/**
	 * Hands the activity itself out as the context the overlay interface asks for.
	 */
	@Override
	public Context getContext(){
		return this;
	}

	/**
	 * Chooses among the last known fixes of the enabled providers and never returns null. With no
	 * fix at all, it returns a location at the fallback coordinates.
	 */
	public static Location getBestLastKnown(Context context){
		LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = mLocationManager.getProviders(true);

		long minTime = Long.MAX_VALUE;
		float bestAccuracy = Float.MAX_VALUE;
		Location bestResult = null;
		long bestTime = 0;

		for (String provider: providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l != null) {
				float acc = l.getAccuracy();
				long time = l.getTime();

				// bestAccuracy keeps its starting value, so each fix whose time exceeds the kept
				// one replaces it through the second branch, and the newest fix is returned. Fixes
				// timed 100 and then 250 keep the one at 250.
				if(time > minTime && acc < bestAccuracy) {
					bestResult = l;
					bestAccuracy = acc;
					bestTime = time;
				} else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime){
					bestResult = l;
					bestTime = time;
				}
			}
		}

		if (bestResult==null){
			Location l = new Location("");
			l.setLatitude(fallbackGeoLat);
			l.setLongitude(fallbackGeoLng);
			bestResult = l;
		}

		return bestResult;
	}


	/**
	 * Acts only when PlaceInfoActivity returns SHOW_PLACE_RESULT: it switches back to the map
	 * panel and pins the returned place. Setting startingPoint lets onResume, which the platform
	 * runs after this callback, pan to that place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

		if(requestCode == PLACE_INFO_INTENT && resultCode == PlaceInfoActivity.SHOW_PLACE_RESULT){

			viewState = STATE_MAP;
			mapView.setVisibility(View.VISIBLE);
			mapList.setVisibility(View.GONE);

			RelativeLayout mapButton = (RelativeLayout) findViewById(R.id.places_panel_map);
			RelativeLayout nearbyButton = (RelativeLayout) findViewById(R.id.places_panel_nearby);
			RelativeLayout topButton = (RelativeLayout) findViewById(R.id.places_panel_top_places);

			mapButton.setBackgroundResource(R.drawable.grey_selection);
			nearbyButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			topButton.setBackgroundResource(R.drawable.bg_clickable_grey);

			// If the returned id is not in nearbyPlaces, nothing is pinned and startingPoint keeps
			// its earlier value.
			long id = data.getLongExtra("place_id", -1);
			for (int i=0;i<nearbyPlaces.length;i++){
				if (nearbyPlaces[i].id==id){
					nearbyPlaces[i].pinned = true;
					startingPoint = nearbyPlaces[i].id;
					break;
				}
			}

		}
	}

	// ********************************
	// ***** SETUP AND LIFECYCLE ******
	// ********************************

	static int displayWidth = 0;
	static int displayHeight = 0;
	static float densityMultiplier = 0;

	/**
	 * Wires views, location, intent filters and every click handler. Marker drawing needs the
	 * static NearbyPlaceItem bitmaps and paint set here, and onResume, which runs after this, does
	 * the first clustering.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// This flag is static, so it is reset here to stop a fix from an earlier instance from
		// counting; manageLocation sets it again if a provider has a fix.
		receivedLocationData = false;

		super.setContentView(R.layout.places);

		mapList = (ListView) findViewById(R.id.places_listview);
		mapPopup = (RelativeLayout) getLayoutInflater().inflate(R.layout.places_map_popup, mapView, false);

		// Display.getSize exists only from API 13; older versions read getWidth and getHeight
		// instead.
		if (Build.VERSION.SDK_INT < 13) {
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

		densityMultiplier = getContext().getResources().getDisplayMetrics().density;
		sidePadding = (int)(5*densityMultiplier);
		endsPadding = (int)(5*densityMultiplier);

		NearbyPlaceItem.defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_green);
		NearbyPlaceItem.favoriteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_heart_red);
		NearbyPlaceItem.myselfBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_circle_center);
		NearbyPlaceItem.clusterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_dark);
		
		NearbyPlaceItem.mPaint = new Paint();
		NearbyPlaceItem.mPaint.setAntiAlias(true);

		mapView = (CultureMapView) findViewById( R.id.places_mapview );
		mapView.setBuiltInZoomControls( true );
		mController = mapView.getController();
		mController.setZoom( 14 ); 

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new CultureLocationListener();
		// manageLocation registers for updates and may set myGeoPoint. The next lines then replace
		// that value with getBestLastKnown's choice.
		manageLocation();

		// Coordinates are stored in microdegrees, so 56.961450 becomes 56961450.
		Location lastKnown = getBestLastKnown(this);
		if (lastKnown!=null)
			myGeoPoint = new GeoPoint( (int) (lastKnown.getLatitude() * 1E6), (int) (lastKnown.getLongitude() * 1E6));
		else
			myGeoPoint = new GeoPoint( (int) (fallbackGeoLat * 1E6), (int) (fallbackGeoLng * 1E6));

		Intent data = getIntent();
		filterCategory = data.getLongExtra("filterCat", -1);
		filterSubCategory = data.getLongExtra("filterSubCat", -1);
		filterCategories = data.getStringExtra("filterCats");
		
		// When only a subcategory is passed, its parent is looked up so the category spinner and
		// the subcategory spinner can both be preselected.
		if (filterSubCategory!=-1 && filterCategory==-1){
			filterCategory = PlaceCategoryManager.getParentOfCategory(filterSubCategory, this);
		}

		Log.i("sorting","cat: " + filterCategory + " subcat: " + filterSubCategory);
		
		// get starting point if any
		startingPoint = data.getLongExtra("startingPoint", -1);
		Log.i("PLACES","starting point: " + startingPoint);
		
		// Without a place to open, the map starts centered on the fallback coordinates at zoom 10
		// instead of 14.
		if (startingPoint==-1){
			GeoPoint mapCenterPoint = new GeoPoint( (int) (fallbackGeoLat * 1E6), (int) (fallbackGeoLng * 1E6));
			mController.setZoom(10);
			mController.animateTo(mapCenterPoint);
		}

		// noZoomAction starts true, so the first zoom callback only resets the flag. Each later
		// zoom re-clusters, because the pixel distances between markers change with the zoom
		// level.
		mapView.setOnZoomListener(new CultureMapView.OnZoomListener() {
			public void onZoom(int zoomLevel) {
				if (noZoomAction==false)
					new ClusterTask().execute();
				else noZoomAction = false;
			}
		});

		ImageView myLocationButton = (ImageView) findViewById(R.id.places_mylocation_button);
		myLocationButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Until a fix has been received, myGeoPoint may hold only the fallback point, so
				// the button does nothing.
				if (receivedLocationData)
					mController.animateTo(myGeoPoint);
			}
		});

		ImageView settingsButton = (ImageView) findViewById(R.id.places_settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Toggles the sorting panel; onKeyDown also closes it on back and resets the same
				// background.
				if (sortVisible){
					sortVisible = false;
					v.setBackgroundResource(R.drawable.bg_clickable_grey);
					findViewById(R.id.places_sorting_container).setVisibility(View.GONE);
				} else {
					sortVisible = true;
					v.setBackgroundResource(R.drawable.grey_selection);
					findViewById(R.id.places_sorting_container).setVisibility(View.VISIBLE);
				}
			}
		});

		ImageView backButton = (ImageView) findViewById(R.id.places_back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});

		// The selected tab gets grey_selection and the others get bg_clickable_grey;
		// onActivityResult repeats the map case.
		final RelativeLayout mapButton = (RelativeLayout) findViewById(R.id.places_panel_map);
		final RelativeLayout nearbyButton = (RelativeLayout) findViewById(R.id.places_panel_nearby);
		final RelativeLayout topButton = (RelativeLayout) findViewById(R.id.places_panel_top_places);

		mapButton.setBackgroundResource(R.drawable.grey_selection);
		mapButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				viewState = STATE_MAP;
				mapView.setVisibility(View.VISIBLE);
				mapList.setVisibility(View.GONE);

				mapButton.setBackgroundResource(R.drawable.grey_selection);
				nearbyButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			}
		});

		nearbyButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				viewState = STATE_NEARBY;

				nearbyButton.setBackgroundResource(R.drawable.grey_selection);
				mapButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);

				mapView.setVisibility(View.GONE);
				mapList.setVisibility(View.VISIBLE);

				// The adapter is built from nearbyPlaces at tap time. Later searches replace it
				// through SearchTask while viewState is STATE_NEARBY.
				NearbyAdapter listAdapter = new NearbyAdapter(PlacesActivity.this, nearbyPlaces, true);
				mapList.setAdapter(listAdapter);
				mapList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					// The row id that the adapter reports is passed on as place_id, and the result
					// comes back to onActivityResult under PLACE_INFO_INTENT.
					public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

						Intent placeInfoIntent = new Intent(PlacesActivity.this, PlaceInfoActivity.class);
						placeInfoIntent.putExtra("place_id", id);
						startActivityForResult(placeInfoIntent, PLACE_INFO_INTENT);

					}
				});
			}
		});

		topButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				viewState = STATE_TOP;

				nearbyButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				mapButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.grey_selection);

				mapView.setVisibility(View.GONE);
				mapList.setVisibility(View.VISIBLE);

				// Same flow as the nearby panel, with TopListAdapter over the same nearbyPlaces
				// array.
				TopListAdapter listAdapter = new TopListAdapter(PlacesActivity.this, nearbyPlaces);
				mapList.setAdapter(listAdapter);
				mapList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
						Intent placeInfoIntent = new Intent(PlacesActivity.this, PlaceInfoActivity.class);
						placeInfoIntent.putExtra("place_id", id);
						startActivityForResult(placeInfoIntent, PLACE_INFO_INTENT);
					}
				});

			}
		});

		constructSorting();
	}

	List<String> providers;
	LocationManager mLocationManager;
	GeoPoint myGeoPoint;
	CultureLocationListener mLocationListener;

	/**
	 * Subscribes mLocationListener to every enabled provider with no minimum time or distance. It
	 * then seeds myGeoPoint with the newest last known fix, using the same selection as
	 * getBestLastKnown.
	 */
	private void manageLocation(){

		providers = mLocationManager.getProviders(true);

		for (String provider: providers)
			mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);


		long minTime = Long.MAX_VALUE;
		float bestAccuracy = Float.MAX_VALUE;
		Location bestResult = null;
		long bestTime = 0;

		for (String provider: providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l != null) {
				float acc = l.getAccuracy();
				long time = l.getTime();

				if(time > minTime && acc < bestAccuracy) {
					bestResult = l;
					bestAccuracy = acc;
					bestTime = time;
				} else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime){
					bestResult = l;
					bestTime = time;
				}
			}
		}

		// Only a real fix sets receivedLocationData. The fallback point is written only if no fix
		// was seen before, so a known position is not replaced.
		if (bestResult!=null){
			myGeoPoint = new GeoPoint( (int) (bestResult.getLatitude() * 1E6), (int) (bestResult.getLongitude() * 1E6));
			receivedLocationData = true;
		} else if (!receivedLocationData){

			myGeoPoint = new GeoPoint( (int) (fallbackGeoLat * 1E6), (int) (fallbackGeoLng * 1E6));
		}
	}


	/**
	 * Decides whether slot 0 of nearbyPlaces holds the own-location item, which clusterPlaces and
	 * the sort both rely on.
	 */
	static boolean receivedLocationData = false;

	// ********************************
	// **********DEFINE STATE**********
	// ********************************
	int viewState = STATE_MAP;

	/**
	 * Holds the label and category id for the subcategory spinner; toString returns the label.
	 */
	public static class PlaceCatItem {
		public String label;
		public long catId;
		public PlaceCatItem(String label, long id){
			this.label = label;
			this.catId = id;
		}
		@Override
		public String toString(){
			return label;
		}
	}

	// sort menu
	private class CatItem{
		String label;
		long catId;
		public CatItem (String label, long id){
			this.label = label;
			this.catId = id;
		}
		@Override
		public String toString(){
			return label;
		}
	} 

	boolean sortVisible = false;

	boolean noZoomAction = true;
	/**
	 * These hold the last handled positions of the category and favorite spinners. A selection
	 * event at the same position is ignored, so programmatic setSelection calls do not start a
	 * second search.
	 */
	int spinnerCatHack = -1;
	int spinnerFavHack = -1;
	/**
	 * Text of the last completed search, or null in filter mode; onResume rebuilds with it.
	 */
	String searchFilter = null;

	/**
	 * Builds the category spinner from top-level categories, the favorite spinner and the search
	 * field. Each change updates the filter fields and starts a SearchTask.
	 */
	private void constructSorting() {
		
		// plumbing for category spinner
		Cursor catsCursor = getContentResolver().query(PlaceCategories.CONTENT_URI, new String[] { "cat_id", "tag", "placecat_parent" }, "placecat_parent IS NULL OR placecat_parent = -1", null, null);

		// One extra slot holds the entry with id -1 at index 0, so cursor rows fill indexes 1 to
		// count; 4 top-level rows give an array of 5.
		final CatItem [] catArray = new CatItem[catsCursor.getCount()+1];
		int sortPos = 0;
		catArray[0] = new CatItem("Alle",-1);

		if (catsCursor.moveToFirst()) {

			int index = 1;
			do {

				long catInt = catsCursor.getLong(0);
				// sortPos ends at the row that matches filterCategory, or stays 0 when none does,
				// so the spinner opens on the intent's filter.
				if (filterCategory == catInt)
					sortPos = index;

				catArray[index] = new CatItem(catsCursor.getString(1), catsCursor.getLong(0));
				index++;

			} while (catsCursor.moveToNext());
		}

		catsCursor.close();

		Spinner catSpinner = (Spinner) findViewById(R.id.places_spinner_cat);
		catSubSpinner = (Spinner) findViewById(R.id.places_spinner_sub_cat);
		Spinner favSpinner = (Spinner) findViewById(R.id.places_spinner_fav);
		final ViewGroup catSortContainer = (ViewGroup) findViewById(R.id.places_sorting_cats);
		final ViewGroup favSortContainer = (ViewGroup) findViewById(R.id.places_sorting_favs);
		EditText searchBar = (EditText) findViewById(R.id.places_search_field);

		// setup category spinner
		ArrayAdapter<CatItem> catAdapter = new ArrayAdapter<CatItem>(this, R.layout.spinner_row, R.id.spinner_title, catArray);
		catAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		catSpinner.setAdapter(catAdapter);
		catSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// The first selection callback after setAdapter is skipped, so building the spinner
			// does not start a search.
			boolean init = true;

			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

				if (init){
					init = false;
					return;
				}

				// Choosing a new category clears the subcategory and rebuilds the subcategory
				// spinner before searching.
				if (position != spinnerCatHack){
					spinnerCatHack = position;
					filterCategory = catArray[position].catId;
					filterSubCategory = -1;
					setupSubCats();

					new SearchTask(null, viewState).execute();
				}


			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// Storing the preselected position here makes a callback at that position a no-op.
		spinnerCatHack = sortPos;
		catSpinner.setSelection(spinnerCatHack, false);


		// fave spinner
		ArrayAdapter<String> favAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row, R.id.spinner_title, new String[] { "Alle", "Favoritter" });
		favAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		favSpinner.setAdapter(favAdapter);
		favSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			boolean init = true;

			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

				if (init){
					init = false;
					return;
				}

				// Position 0 shows all places; position 1 shows only rows with place_favorite = 1.
				if (position != spinnerFavHack){

					spinnerFavHack = position;

					// do action
					switch(position) {
					case(0):
						onlyFavs = false;
						new SearchTask(null, viewState).execute();
						break;
					case(1):
						onlyFavs = true;
						new SearchTask(null, viewState).execute();
						break;
					}
				}


			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});


		searchBar.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { 

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

				// Clearing the text resets both spinners to their first entry. The position fields
				// are set to 0 first, so the selection callbacks see an unchanged position and
				// skip, and only the search below runs.
				if(s.toString().length() == 0) {

					spinnerFavHack = 0;
					spinnerCatHack = 0;

					Spinner catSpinner = (Spinner) findViewById(R.id.places_spinner_cat);
					catSpinner.setSelection(0, false);

					Spinner favSpinner = (Spinner) findViewById(R.id.places_spinner_fav);
					favSpinner.setSelection(0, false);

					new SearchTask(null, viewState).execute();
					catSortContainer.setVisibility(View.VISIBLE);
					favSortContainer.setVisibility(View.VISIBLE);

				} else {

					favSortContainer.setVisibility(View.GONE);
					catSortContainer.setVisibility(View.GONE);

					// Text search ignores the category and favorite filters. SearchTask with
					// non-null text also passes -1 and false for them.
					filterCategory = -1;
					onlyFavs = false;

					new SearchTask(s.toString().trim(), viewState).execute();

				}

			}
		});

		setupSubCats();
	}


	/**
	 * Hides the subcategory row when no category is chosen. Otherwise it fills catSubSpinner with
	 * that category's children, led by an entry with id -1 meaning all of them. A new listener is
	 * set on each call, so its init flag starts fresh.
	 */
	protected void setupSubCats() {
		if (filterCategory==-1)
			findViewById(R.id.places_sorting_sub_cats).setVisibility(View.GONE);
		else {
			findViewById(R.id.places_sorting_sub_cats).setVisibility(View.VISIBLE);

			Cursor catsCursor = getContentResolver().query(PlaceCategories.CONTENT_URI, new String[] { "cat_id", "tag", "placecat_parent" }, "placecat_parent = ?", new String[] { filterCategory + "" }, null);

			final PlaceCatItem [] catArray = new PlaceCatItem[catsCursor.getCount()+1];
			int sortPos = 0;
			catArray[0] = new PlaceCatItem("Alle underkategorier",-1);

			if (catsCursor.moveToFirst()) {

				int index = 1;
				do {
					long catInt = catsCursor.getLong(0);
					if (filterSubCategory == catInt)
						sortPos = index;

					catArray[index] = new PlaceCatItem(catsCursor.getString(1), catsCursor.getLong(0));
					index++;

				} while (catsCursor.moveToNext());
			}

			catsCursor.close();

			// The adapter gets a copy of the array, while the listener keeps reading catArray;
			// both hold the same item objects.
			PlaceCategoryAdapter catAdapter = new PlaceCategoryAdapter(this, catArray.clone(), false);
			catSubSpinner.setAdapter(catAdapter);
			catSubSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				boolean init = true;

				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

					if (init){
						init = false;
						return;
					}

					// Same skip rule as the top-level spinner, tracked by spinnerSubCatHack.
					if (position != spinnerSubCatHack){
						spinnerSubCatHack = position;
						filterSubCategory = catArray[position].catId;
						new SearchTask(null, viewState).execute();
					}


				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			spinnerSubCatHack = sortPos;
			catSubSpinner.setSelection(spinnerSubCatHack, false);
		}
	}

	int spinnerSubCatHack = -1;

	// ********************************
	// ********NEARBY PLACES***********
	// ********************************
	int pinnedCount = 0;

	/**
	 * Runs clusterPlaces off the main thread, then installs the new overlay on it. When given a
	 * target id, it opens that marker by tapping its overlay item.
	 */
	public class ClusterTask extends AsyncTask<Void, Void, Void> {

		/**
		 * -999 means no target.
		 */
		long panId = -999;
		
		public ClusterTask(){
			
		}
		
		public ClusterTask(long panToId){
			panId = panToId;
		}
		
		protected Void doInBackground(Void... params) {

			clusterPlaces();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			synchronized(PlacesActivity.this){
				List<Overlay> mapOverlays = mapView.getOverlays();
				mapOverlays.clear();
				// When clusterPlaces found nothing, placesOverlay is null and the map is left
				// without overlays.
				if(placesOverlay != null && !mapOverlays.contains(placesOverlay))
					mapOverlays.add(placesOverlay);
				mapView.invalidate();
				
				Log.i("PLACES","clustered - id: " + panId + ", starting point: " + startingPoint);
				
				// A pending startingPoint wins over the constructor id and is cleared, so it opens
				// only once.
				if (startingPoint!=-1){
					panId = startingPoint;
					startingPoint = -1;
				}
				
				if (panId==-999)
					return;
				
				// The count includes the own-location item, which is pinned.
				pinnedCount = 0;
				
				for(int i=0; i < clusteredPlaces.size(); i++) {
					if (clusteredPlaces.get(i).pinned){
						pinnedCount ++;
					}
				}
				
				// Only pinned places stand alone in clusteredPlaces, so a target inside a group is
				// not found and no marker opens. markAsPinnedAndPan and onActivityResult pin the
				// target first, which keeps it out of groups.
				for(int i=0; i < clusteredPlaces.size(); i++) {
					if (clusteredPlaces.get(i).id==panId){
						placesOverlay.onTap(i);
						return;
					}
				}
			}
		}

	}

	/**
	 * Groups places greedily: each remaining place, in nearbyPlaces order, seeds a group and takes
	 * every later place within 210 screen pixels at the current projection. It is synchronized
	 * with constructNearbyPlaces on the activity, so nearbyPlaces is never read while being
	 * replaced.
	 */
	public synchronized void clusterPlaces(){
		
		{
			
			pinnedCount = 0;
			
			ArrayList<NearbyPlaceItem> markers = new ArrayList<NearbyPlaceItem>(Arrays.asList(nearbyPlaces));
			clusteredPlaces = new ArrayList<NearbyPlaceItem>();
			
			// add own location
			if (receivedLocationData)
				clusteredPlaces.add(markers.remove(0));
			
			// Iterating from the end lets remove(i) run without shifting indexes still to be
			// visited. Pinned places, like the own-location item taken out just before, are shown
			// on their own.
			for(int i=markers.size()-1; i >=0; i--) {
				if (markers.get(i).pinned){
					pinnedCount ++;
					NearbyPlaceItem marker = markers.remove(i);
					clusteredPlaces.add(marker);
				}
			}
	
			Projection projection = mapView.getProjection();
	
			while(markers.size() > 0) {
	
				// nearbyPlaces is sorted by distance when a fix exists, so the nearest places
				// become seeds first.
				NearbyPlaceItem marker = markers.remove(0);
				marker.clusteredPlaces = new ArrayList<NearbyPlaceItem>();
				Point markerPoint = projection.toPixels(marker.geoPoint, null);
	
				int targetCount = markers.size();
	
				// Runs backward for the same index reason as above.
				for(int i = targetCount-1; i >= 0; i--) {
					NearbyPlaceItem place = markers.get(i);
					Point placePoint = projection.toPixels(place.geoPoint, null);
	
					int pixels = PointCluster.pixelDistance(placePoint, markerPoint);
	
					// Distance is measured in screen pixels, so zooming in splits groups and
					// zooming out merges them.
					if(pixels <= 210) {
						marker.clusteredPlaces.add(markers.remove(i));
					}
				}
	
				if(marker.clusteredPlaces.size() > 0) {
	
					// A group's position is the mean of its members. A seed at lat 56.0 with
					// members at 56.2 and 56.4 gives 168.6 / 3 = 56.2.
					double lats = marker.lat;
					double lons = marker.lon;
	
					for(int i=0; i < marker.clusteredPlaces.size(); i++) {
						lats += marker.clusteredPlaces.get(i).lat;
						lons += marker.clusteredPlaces.get(i).lon;
					}
	
					// The group item has id -1 and a title with the member count; three places
					// give "3 steder: ".
					NearbyPlaceItem clusterItem = new NearbyPlaceItem(
							(1 + marker.clusteredPlaces.size()) + " steder: ", 
							-1,
							false,
							lats/(marker.clusteredPlaces.size()+1),
							lons/(marker.clusteredPlaces.size()+1),
							0, false, false);
					
					clusterItem.clusteredPlaces.addAll(marker.clusteredPlaces);

					// The seed gets a fresh empty list before joining the group, so members do not
					// carry nested group lists.
					marker.clusteredPlaces = new ArrayList<NearbyPlaceItem>();
					clusterItem.clusteredPlaces.add(marker);
					clusteredPlaces.add(clusterItem);
	
				} else {
					clusteredPlaces.add(marker);
				}
			}

			// If nothing was collected, there is no overlay and the map shows no markers.
			// Overlay item i corresponds to clusteredPlaces.get(i), which ClusterTask depends on
			// when it calls onTap(i).
			if (clusteredPlaces.size()>0){
				placesOverlay = new PlacesItemizedOverlay(clusteredPlaces.get(0).getMarker(0), this, mapView, mapPopup);
				for (NearbyPlaceItem place : clusteredPlaces)
				{
					placesOverlay.addOverlay(place);
				}
			} else
				placesOverlay = null;
		}
	}
	
	/**
	 * Builds the overlay from the current clusteredPlaces and installs it on the map straight
	 * away, without a new clustering pass.
	 */
	private void setPlacesOverlay() {
		if (clusteredPlaces.size()>0){
			placesOverlay = new PlacesItemizedOverlay(clusteredPlaces.get(0).getMarker(0), this, mapView, mapPopup);
			for (NearbyPlaceItem place : clusteredPlaces)
			{
				placesOverlay.addOverlay(place);
			}
		}

		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		mapOverlays.add(placesOverlay);
		mapView.invalidate();

	}

	// variable placed in activity level
	long startingPoint = -1;
	
	/**
	 * Rebuilds nearbyPlaces in the background, using either the current filter fields or a title
	 * text, and prepares the list adapter for the panel named at construction. On the main thread,
	 * it then applies that adapter and starts a ClusterTask.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void> {

		String filterString;
		NearbyAdapter nearbyAdapter;
		TopListAdapter topAdapter;
		/**
		 * Fixed at creation, so the adapter matches the panel that was showing when the search
		 * began.
		 */
		final int searchType;

		public SearchTask(String newFilter, int searchType){
			filterString = newFilter;
			this.searchType = searchType;
		}

		protected Void doInBackground(Void... params) {
			
			// Null text means filter mode. Text mode ignores category, subcategory and favorites.
			if (filterString==null)
				constructNearbyPlaces(filterCategory, filterSubCategory, filterString, onlyFavs);
			else constructNearbyPlaces(-1, -1, filterString, false);

			// In the map state no adapter is built; only the markers are refreshed.
			if(searchType == STATE_NEARBY)
				nearbyAdapter = new NearbyAdapter(PlacesActivity.this, nearbyPlaces, true);

			if(searchType == STATE_TOP)
				topAdapter = new TopListAdapter(PlacesActivity.this, nearbyPlaces);

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			synchronized(this){
				// Stored so onResume repeats the same query.
				searchFilter = filterString;

				if(searchType == STATE_NEARBY)
					mapList.setAdapter(nearbyAdapter);
	
				if(searchType == STATE_TOP)
					mapList.setAdapter(topAdapter);
	
				// The new ClusterTask redraws the markers from the rebuilt array.
				new ClusterTask().execute();
			}
		}

	}



	/**
	 * Rebuilds nearbyPlaces from the provider. When a location fix exists, the result is sorted by
	 * distance, with "Du er her" at distance 0 in slot 0; otherwise it is sorted by title.
	 * clusterPlaces, the menu action and the location listener look for the own-location item in
	 * slot 0.
	 */
	private synchronized void constructNearbyPlaces(long filterCategory, long filterSubCategory, String filterString, boolean favsOnly) {
		boolean showHidden;

		// While a starting point is pending, rows with negative place ids are not excluded, so
		// such a place can still be opened directly.
		if (startingPoint != -1){
			showHidden = true;
		}
		else
			showHidden = false;

		String notHiddenSort = "place_place_id >= 0";
		ArrayList<Long> pins = new ArrayList<Long>();

		// Pins are carried over by id from the previous array. The pending starting point is
		// pinned too, so it stands alone on the map.
		if (nearbyPlaces != null){
			for (int i=0;i<nearbyPlaces.length;i++){
				if (nearbyPlaces[i].pinned) pins.add(nearbyPlaces[i].id);
			}
			if (startingPoint != -1)
				pins.add(startingPoint);
		}
		
		Log.i("","filterCat: " + filterCategory + " subcat: " + filterSubCategory);

		String stringSort = null;
		// sqlEscapeString quotes the whole pattern, so "museum" becomes place_title like
		// '%museum%'.
		if (filterString!=null)
			stringSort = "place_title like " + DatabaseUtils.sqlEscapeString("%" + filterString + "%");

		String catSort = null;
		String categoryList = null;
		// A parsed filterCategories list overrides category and subcategory. A list that fails to
		// parse gives null, and the spinner filters apply instead.
		if (filterCategories!=null && filterCategories.length()!=0)
			categoryList = categoryIdList(filterCategories);
		if (categoryList!=null)
			catSort = "place_cat_id in " + categoryList;
		else if (filterCategory!=-1){
			// With no subcategory, the whole group returned by PlaceCategoryManager is used;
			// otherwise only the one id is.
			if (filterSubCategory==-1)
				catSort = "place_cat_id in " + PlaceCategoryManager.getSubCatsGroupString(this, filterCategory);
			else catSort = "place_cat_id = " + filterSubCategory;
		}

		String favSort = null;
		if (favsOnly)
			favSort = "place_favorite = 1";

		// The where clause requires coordinates and excludes hidden rows unless showHidden is set.
		// It then adds either the title condition alone or the category and favorite conditions.
		Cursor nearbyPlacesCursor = getContentResolver().query(
				Places.CONTENT_URI,
				new String[]{
						"place_place_id",
						"place_title",
						"place_latitude",
						"place_longitude",
						"place_ratings_one_star", 
						"place_ratings_two_star",
						"place_ratings_three_star",
						"place_ratings_four_star",
						"place_ratings_five_star",
						"place_cat_id",
						"place_favorite"
				},
				"place_latitude NOT NULL AND place_longitude NOT NULL"
				+ (showHidden?"":(" AND " + notHiddenSort))
				+ (stringSort!=null?(" AND " + stringSort):
					((catSort!=null?(" AND " + catSort):"") + (favSort!=null?(" AND " + favSort):""))				
					)				    
				, new String[]{}, null);

		Log.i("PLACES","cursor retrieved");

		int num = nearbyPlacesCursor.getCount();
		// Filled and sorted here, and only then set on the activity: the main thread's loops
		// never see an array that a SearchTask is still filling.
		NearbyPlaceItem[] nearbyPlaces = new NearbyPlaceItem[num+(receivedLocationData?1:0)];

		// Converts microdegrees back to degrees for the distance calculation.
		Location myLocation = new Location("");
		myLocation.setLatitude(myGeoPoint.getLatitudeE6() / 1E6);
		myLocation.setLongitude(myGeoPoint.getLongitudeE6() / 1E6);


		if (receivedLocationData){
			// The own-location item has distance 0 and zero ratings, and is pinned so
			// clusterPlaces keeps it apart.
			nearbyPlaces[0] = new NearbyPlaceItem("Du er her", -1, false, myGeoPoint.getLatitudeE6() / 1E6, myGeoPoint.getLongitudeE6() / 1E6, 0, true, false);
			nearbyPlaces[0].setRatings(new int[5]);
			nearbyPlaces[0].pinned = true;
		}

		if (nearbyPlacesCursor.moveToFirst()) {

			int iD = 0;
			int title = 1;
			int lat = 2;
			int lng = 3;
			int ratingone = 4;
			int ratingtwo = 5;
			int ratingthree = 6;
			int ratingfour = 7;
			int ratingfive = 8;
			// Column 9, place_cat_id, is selected but not read in this loop.
			int placeFavAtt = 10;

			int index = 0;
			// Place rows start at index 1 when slot 0 is reserved for the own location.
			if (receivedLocationData){
				index = 1;
			}

			do{

				// Coordinates are read as strings and parsed. A non-numeric value throws
				// NumberFormatException and ends the rebuild.
				double latitude = Double.parseDouble(nearbyPlacesCursor.getString(lat));
				double longitude = Double.parseDouble(nearbyPlacesCursor.getString(lng));

				Location nearbyLoc = new Location("");
				nearbyLoc.setLatitude(latitude);
				nearbyLoc.setLongitude(longitude);

				// distanceTo returns meters, which are truncated to int for sorting and display.
				double distance = myLocation.distanceTo(nearbyLoc);
				boolean fave = false;

				if (!nearbyPlacesCursor.isNull(placeFavAtt)){
					if (nearbyPlacesCursor.getInt(placeFavAtt)==1)
						fave = true;
				}

				long id = nearbyPlacesCursor.getLong(iD);
				NearbyPlaceItem newPlace = new NearbyPlaceItem(nearbyPlacesCursor.getString(title), 
						id, 
						fave,
						latitude,
						longitude,
						(int)distance, false, false);
				newPlace.setRatings(
						new int[]{
								nearbyPlacesCursor.getInt(ratingone), 
								nearbyPlacesCursor.getInt(ratingtwo),
								nearbyPlacesCursor.getInt(ratingthree),
								nearbyPlacesCursor.getInt(ratingfour),
								nearbyPlacesCursor.getInt(ratingfive)});

				if(pins.contains(id))
					newPlace.pinned = true;

				nearbyPlaces[index] = newPlace;
				index++;

			} while (nearbyPlacesCursor.moveToNext());
		}

		nearbyPlacesCursor.close();

		// Arrays.sort on objects is stable, so the own-location item at distance 0 stays ahead of
		// any place also at distance 0. The subtraction orders by meters: 120 - 450 = -330 puts
		// the place at 120 m first. Without a fix, titles are ordered by String.compareTo, which
		// is case-sensitive.
		Arrays.sort(nearbyPlaces, new Comparator<NearbyPlaceItem>() {
			public int compare(NearbyPlaceItem arg0, NearbyPlaceItem arg1) {

				//comparing distance - closest first
				if (receivedLocationData)
					return arg0.distance-arg1.distance;
				else
					return arg0.title.compareTo(arg1.title);
			}
		});
		this.nearbyPlaces = nearbyPlaces;

	}

	/**
	 * Turns an id list into an SQL IN group: " (3, 7,12) " gives "(3,7,12)", an empty string or
	 * "()" gives "()", and any non-numeric entry such as "3,x" gives null. Parsing each entry as a
	 * long means only numbers reach the query text.
	 */
	private static String categoryIdList(String categories) {
		String list = categories.trim();
		if (list.startsWith("(") && list.endsWith(")"))
			list = list.substring(1, list.length() - 1);
		StringBuilder ids = new StringBuilder("(");
		if (list.trim().length() != 0) {
			String[] parts = list.split(",");
			for (int i = 0; i < parts.length; i++) {
				try {
					long id = Long.parseLong(parts[i].trim());
					if (i > 0)
						ids.append(',');
					ids.append(id);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		ids.append(')');
		return ids.toString();
	}

	/**
	 * Keeps myGeoPoint current while it is registered, from onResume to onPause.
	 */
	private class CultureLocationListener implements LocationListener {

		/**
		 * Only moves the point, and the own-location item if slot 0 holds one. The map shows the
		 * new position at the next clustering, and receivedLocationData is not changed here.
		 */
		public void onLocationChanged(Location argLocation) {
			myGeoPoint = new GeoPoint((int) (argLocation.getLatitude() * 1E6), (int) (argLocation.getLongitude() * 1E6));
			if (nearbyPlaces != null && nearbyPlaces.length > 0 && nearbyPlaces[0]!=null && nearbyPlaces[0].isMe)
				nearbyPlaces[0].geoPoint = myGeoPoint;
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

	/**
	 * No route is drawn on this map, which MapActivity requires every subclass to declare.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Called through ClusterMarker. Clearing the pin lets the place join a group, but only at the
	 * next clustering, which this method does not start.
	 */
	@Override
	public void unMarkAsPinned(long id) {
		for (int i=0;i<nearbyPlaces.length;i++){
			if (nearbyPlaces[i].id==id){
				nearbyPlaces[i].pinned = false;
				break;
			}
		}


	}

	/**
	 * Pins the place and starts a ClusterTask aimed at it, so once clustering finishes its marker
	 * is tapped and opened.
	 */
	@Override
	public void markAsPinnedAndPan(long id) {
		for (int i=0;i<nearbyPlaces.length;i++){
			if (nearbyPlaces[i].id==id){
				nearbyPlaces[i].pinned = true;
				new ClusterTask(nearbyPlaces[i].id).execute();
				break;
			}
		}
	}

	/**
	 * Re-registers the updates removed in onPause. It then rebuilds nearbyPlaces synchronously on
	 * the main thread with the saved filters before clustering, and a pending startingPoint is
	 * pinned and panned to.
	 */
	@Override
	protected void onResume(){
		super.onResume();

		for (String provider: providers)
			mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);

		
		constructNearbyPlaces(filterCategory, filterSubCategory, searchFilter, onlyFavs);
		
		if (startingPoint!=-1){
			markAsPinnedAndPan(startingPoint);
			// Cleared only after constructNearbyPlaces has used it for showHidden and pinning;
			// markAsPinnedAndPan has already passed the id to its ClusterTask.
			startingPoint = -1;
		}
		else
			new ClusterTask().execute();

		CultureActivity.startTimerInActivity(this);
	}

	/**
	 * Stops updates, so the listener runs only while the activity is in the foreground.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		mLocationManager.removeUpdates(mLocationListener);
		CultureActivity.pauseTimerInActivity(this);
	}

	/**
	 * Pins the place without re-clustering; the change shows at the next clustering pass.
	 */
	@Override
	public void markAsPinned(long id) {
		for (int i=0;i<nearbyPlaces.length;i++){
			if (nearbyPlaces[i].id==id){
				nearbyPlaces[i].pinned = true;
				break;
			}
		}
	}

	private static final String GOOGLE_MAP_API_KEY_DEBUG = "YOUR_GOOGLE_MAPS_API_KEY";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.places_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.places_menu_satellite:
			// Toggles satellite imagery, then passes the item on to the default handling.
			if (mapView.isSatellite()){
				mapView.setSatellite(false);
			}
			else{
				mapView.setSatellite(true);
			}
			return super.onOptionsItemSelected(item);
		case R.id.places_menu_unpin:

			// Clears all pins, then pins the own-location item in slot 0 again, if there is one, so
			// it stays outside clusters.
			for (int i=0;i<nearbyPlaces.length;i++){
				nearbyPlaces[i].pinned = false;
			}

			if (nearbyPlaces.length > 0 && nearbyPlaces[0].isMe)
				nearbyPlaces[0].pinned = true;
			new ClusterTask().execute();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pins every member of the given group that is found by id in nearbyPlaces, then hides the
	 * popup and re-clusters. The members then appear as separate markers.
	 */
	@Override
	public void unPinList(ArrayList<NearbyPlaceItem> clusterList) {
		for (int i=0;i<clusterList.size();i++){
			for (int j=0;j<nearbyPlaces.length;j++){
				if (clusterList.get(i).id == nearbyPlaces[j].id)
					nearbyPlaces[j].pinned = true;
			}
		}
		mapPopup.setVisibility(View.GONE);

		new ClusterTask().execute();

	}

	/**
	 * The session started here is ended in onStop, so the two calls stay paired.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first closes the sorting panel and resets the settings button, as its click handler
		// does; otherwise the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && sortVisible){
			sortVisible = false;
			ImageView settingsButton = (ImageView) findViewById(R.id.places_settings_button);
			settingsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			findViewById(R.id.places_sorting_container).setVisibility(View.GONE);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public static class ViewHolder{
		public TextView distance;
		public TextView title;
		public TextView cutoff;
		public View headerRoot;
		public View itemRoot;
	}

}
