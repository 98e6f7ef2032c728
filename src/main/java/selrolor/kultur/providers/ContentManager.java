/*
 * Builds JSON sync requests, then writes the server's culture data into content-provider tables
 * through a ContentResolver. retrieveCultureData starts a JSONTask with this object as its
 * listener. The task asks getRequestObject for the request body, hands the response to
 * parseResultInBackground, and then calls parseResult with that method's return value.
 * parseResultInBackground splits a GET_ALL response into sections, and each section goes to a
 * static parse method. Those methods either upsert rows one at a time or clear the table and
 * bulk-insert. Sync timestamps and credentials are kept in KeyStore, which both the request and
 * result steps read and write.
 */
package selrolor.kultur.providers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import java.util.Random;

import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ParserError")
public class ContentManager implements JSONCallBackListener {

	/**
	 * Supplies the ContentResolver, KeyStore access, broadcasts and toasts; getContext hands it to
	 * the task.
	 */
	Context mContext;
	
	/**
	 * When false, parseResult never posts a notification, though it still shows the toast.
	 */
	boolean notification;
	
	/**
	 * Leaves getOnlyType at -1, so every section of a GET_ALL response is stored.
	 */
	public ContentManager(Context context, boolean notification)
	{
		mContext = context;
		this.notification = notification;
	}
	
	/**
	 * Either -1, meaning all sections, or one of the GET_ constants below, which picks the only
	 * section parseResultInBackground stores.
	 */
	private int getOnlyType = -1;
	
	/**
	 * When the GET_ALL request was built. It becomes "all_last_updated" only once its response is
	 * parsed.
	 */
	private long requestTime;
	
	/**
	 * getOnly should be one of GET_PLACE_CATEGORIES through GET_ROUTES; any other value besides -1
	 * matches no section, so nothing is stored and no timestamp is saved.
	 */
	public ContentManager(Context context, boolean notification, int getOnly)
	{
		mContext = context;
		this.notification = notification;
		
		getOnlyType = getOnly;
	}
	
	/**
	 * Process ids that getRequestObject and parseResultInBackground switch on. GET_SPOTS,
	 * GET_ARTICLES and GET_ROUTES have no request case of their own and serve only as getOnlyType
	 * filters.
	 */
	public static final int GET_PLACE_CATEGORIES = 1;
	public static final int GET_PLACES = 2;
	public static final int GET_EVENT_CATEGORIES = 3;
	public static final int GET_EVENTS = 4;
	public static final int GET_SPOTS = 5;
	public static final int GET_ARTICLES = 6;
	public static final int GET_ROUTES = 7;
	
	/**
	 * The only id that parseResultInBackground handles; it is also the id retrieveCultureData
	 * uses.
	 */
	public static final int GET_ALL = 999;
	
	/**
	 * Starts a single combined request; the request body is built later, when the task calls
	 * getRequestObject with GET_ALL.
	 */
	public void retrieveCultureData()
	{
		JSONTask getAll = new JSONTask(this, false, GET_ALL);
		getAll.execute();
	}
	
	/**
	 * Returns the body for the given process id, or null when building it throws, for example when
	 * a stored timestamp is not a number and Long.parseLong fails. Ids with no case fall through
	 * to an empty JSONObject.
	 */
	@Override
	public JSONObject getRequestObject(int processId) {
		
		JSONObject request = new JSONObject();
		
		switch(processId)
		{
			case GET_PLACE_CATEGORIES:
				
				try {
					request.put("action", "placeCategories");
					request.put("deviceId", CultureApplication.deviceId);
					return request;
				} catch (Exception e) {
					Log.e("JSON", "ContentManager request", e);
					return null;
				}
				
			case GET_PLACES:
				try {
					// On the first run the key is absent, so the default "-1" parses to -1 and the
					// request goes out without a timestamp, asking for the full set.
					long placesLastUdpated = Long.parseLong(KeyStore.getValue("places_last_udpated","-1",mContext));
					
					if(placesLastUdpated != -1)
					{
						request.put("timestamp_updated_last", placesLastUdpated+"");
					}
					
					// The new time is stored here, while the request is being built, whereas
					// GET_ALL stores its time only after the response is parsed.
					KeyStore.putValue("places_last_udpated", ""+System.currentTimeMillis(), mContext);
					
					
					String username = KeyStore.getValue("culture_username", "",mContext);
					String password = KeyStore.getValue("culture_password", "",mContext);
					
					// Credentials are sent only when both are non-empty; for example, a saved
					// username with an empty password sends neither.
					if(!(username.equals("")||password.equals("")))
					{
						request.put("username", username);
						request.put("password", password);
					}
					
					request.put("action", "places");
					request.put("deviceId", CultureApplication.deviceId);
					
					return request;
				} catch (Exception e) {
					Log.e("JSON", "ContentManager request", e);
					return null;
				}
				
			case GET_EVENT_CATEGORIES:
				
				try {
					request.put("action", "eventCategories");
					request.put("deviceId", CultureApplication.deviceId);
					return request;
				} catch (Exception e) {
					Log.e("JSON", "ContentManager request", e);
					return null;
				}
				
			case GET_EVENTS:
				
				try {
					//retrieving last time events were fetched
					long eventsLastUpdated = Long.parseLong(KeyStore.getValue("events_last_udpated","-1",mContext));

					if(eventsLastUpdated != -1)
					{
						request.put("timestamp_updated_last", eventsLastUpdated+"");
					}
					
					// Same pattern as places: the events timestamp moves to now as soon as the
					// request is built.
					KeyStore.putValue("events_last_udpated", ""+System.currentTimeMillis(), mContext);
					
					//retrieving username and password
					String username = KeyStore.getValue("culture_username", "",mContext);
					String password = KeyStore.getValue("culture_password", "",mContext);
					
					//if they exist, add them to the request
					if(!(username.equals("")||password.equals("")))
					{
						request.put("username", username);
						request.put("password", password);
					}
					
					request.put("action", "events");
					request.put("deviceId", CultureApplication.deviceId);
					
					return request;
				} catch (Exception e) {
					Log.e("JSON", "ContentManager request", e);
					return null;
				}
				
			case GET_ALL:
				
				try {
					request.put("action", "all");
					
					//grabbing unique time stamp for last update
					long allLastUpdated = Long.parseLong(KeyStore.getValue("all_last_updated","-1",mContext));

					// A stored -1, or an absent key, omits the field so the server treats the
					// request as a first sync.
					if(allLastUpdated != -1)
					{
						request.put("timestamp_updated_last", allLastUpdated +"");
					}

					requestTime = System.currentTimeMillis();
					
					//retrieving username and password
					String allUsername = KeyStore.getValue("culture_username", "",mContext);
					String allPassword = KeyStore.getValue("culture_password", "",mContext);
					
					//if they exist, add them to the request
					if(!(allUsername.equals("")||allPassword.equals("")))
					{
						request.put("username", allUsername);
						request.put("password", allPassword);
					}
					
					request.put("deviceId", CultureApplication.deviceId);
					return request;
				} catch (Exception e) {
					Log.e("JSON", "ContentManager request", e);
					return null;
				}
		}
		
		// Reached only for ids without a case, such as GET_SPOTS, and returns an object with no
		// action.
		return request;
	}

	/**
	 * A null resultObject triggers the RESET_ALARM broadcast. Otherwise the status text is shown
	 * as a toast, with a notification first when the conditions allow.
	 */
	@Override
	public void parseResult(JSONObject resultObject, int processId, Object parsedData) {
		if (resultObject == null) {
			
			// Only this broadcast is sent on a null response; nothing is stored and no toast
			// appears.
			Intent inte = new Intent();
			inte.setAction("selrolor.kultur.thisted.RESET_ALARM");
			mContext.sendBroadcast(inte);
			
		} else {
			
			// parsedData is the String that parseResultInBackground returns.
			String status = (String) parsedData;
			
			// All three must hold: this instance was made with notification true, DO_NOT_NOTIFY is
			// "0" or absent (the default is "0"), and the app-wide SHOW_NOTIFICATIONS flag is set.
			if (notification && KeyStore.getValue("DO_NOT_NOTIFY", "0", mContext).equals("0") && CultureApplication.SHOW_NOTIFICATIONS)
				SyncManager.createNotification(mContext);
			
			Toast.makeText(mContext, status, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Degrees to radians; for example, 180 gives π and 90 gives π/2.
	 */
	public static double deg2rad(double deg)
	{
		return deg*Math.PI / 180;
	}
	
	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * Only GET_ALL is handled. Each present section is parsed with clearFirst false, so rows are
	 * upserted or deleted one by one and no table is truncated.
	 */
	@Override
	public Object parseResultInBackground(JSONObject resultObject, int processId) {
		
		ContentResolver resolver = mContext.getContentResolver();
		
		String returnStatus = "Mit Thy opdateret";
		
		switch (processId) {
		
			case GET_ALL:
				
				try {
					JSONObject allEventCategories;
					JSONArray eventCategories;
					// The same test guards every section below: -1 takes them all, and any other
					// value takes only the section whose constant it equals.
					if(getOnlyType==-1||getOnlyType==GET_EVENT_CATEGORIES)
					{
						allEventCategories = resultObject.getJSONObject("eventCategories");
						eventCategories = allEventCategories.getJSONArray("categories");
						parseEventCategories(eventCategories,resolver,false);
					}
					
					JSONObject allPlaceCategories;
					JSONArray placeCategories;
					if(getOnlyType==-1||getOnlyType==GET_PLACE_CATEGORIES)
					{
						allPlaceCategories = resultObject.getJSONObject("placeCategories");
						placeCategories = allPlaceCategories.getJSONArray("categories");
						parsePlaceCategories(placeCategories,resolver,false);
					}
					
					JSONObject allPlaces;
					JSONArray places;
					if(getOnlyType==-1||getOnlyType==GET_PLACES)
					{
						allPlaces = resultObject.getJSONObject("places");
						places = allPlaces.getJSONArray("places");
						parsePlaces(places,resolver,false);
					}
					
					JSONObject allEvents;
					JSONArray events;
					if(getOnlyType==-1||getOnlyType==GET_EVENTS)
					{
						allEvents = resultObject.getJSONObject("events");
						events = allEvents.getJSONArray("events");
						parseEvents(events,resolver,false);
					}
					
					JSONObject allSpots;
					JSONArray spots;
					if(getOnlyType==-1||getOnlyType==GET_SPOTS)
					{
					allSpots = resultObject.getJSONObject("spots");
					spots = allSpots.getJSONArray("spots");
					parseSpots(spots,resolver,false);
					}
					
					JSONObject allArticles;
					JSONArray articles;
					if(getOnlyType==-1||getOnlyType==GET_ARTICLES)
					{
					allArticles = resultObject.getJSONObject("articles");
					articles = allArticles.getJSONArray("articles");
					parseArticles(articles,resolver,false);
					}
					
					JSONObject allRoutes;
					JSONArray routes;
					if(getOnlyType==-1||getOnlyType==GET_ROUTES)
					{
					allRoutes = resultObject.getJSONObject("routes");
					routes = allRoutes.getJSONArray("routes");
					parseRoutes(routes,resolver,false);
					}
					
					// Only a response with every section moves the time that the next request asks
					// from.
					if(getOnlyType==-1)
						KeyStore.putValue("all_last_updated", ""+requestTime, mContext);
					
				} catch (Exception e) {
					// A missing section key throws from getJSONObject or getJSONArray, which skips
					// every later section and the timestamp write. The parse methods catch their
					// own errors and return false, and those results are not checked here.
					Log.e("JSON", "ContentManager result", e);
				}
				
				break;
		
		}
		
		// The same status text is returned for every process id, whether or not parsing succeeded.
		return returnStatus;
	}
	
	/**
	 * Stores routes and their geo points. With clearFirst, both tables are emptied and route rows
	 * are bulk-inserted at the end; otherwise each route is deleted, updated or inserted by id. In
	 * both modes, a route's points are replaced after its row is handled. Returns false on the
	 * first uncaught exception, and rows written before it stay.
	 */
	public static boolean parseRoutes(JSONArray routes, ContentResolver resolver,boolean clearFirst){
		try{
			ContentValues routeValues;
			
			ContentValues[] routeValuesArray = null;
			
			// The array is sized to the input, and every slot is filled because the clearFirst
			// path never skips an entry.
			if(clearFirst)
			{
				
				resolver.delete(RouteModel.CONTENT_URI, null, null);
				resolver.delete(GeoPointModel.CONTENT_URI, null, null);
				
				routeValuesArray = new ContentValues[routes.length()];
			}
			
			int updates;
			int inserts=0;
			int updateSuccesses=0;
			
			Random ran = new Random();
			
			for (int i = 0; i < routes.length(); i++) {
				routeValues = new ContentValues();
				JSONObject routeInfo = routes.getJSONObject(i);
				
				Log.i("", "ROUTE: "+routeInfo.toString());
				
				// optLong gives 0 when a key is missing, so a route with no "timestamp_modified"
				// has modified 0.
				long routeId = routeInfo.optLong("id");
				String route_title = routeInfo.optString("title");
				long modified = routeInfo.optLong("timestamp_modified");
				// The -1 default keeps routes without a delete time, since -1 is below any
				// modified value of 0 or more.
				long deleted = routeInfo.optLong("timestamp_deleted",-1);
				boolean favorite = routeInfo.optBoolean("favorite",false);
				long route_cat_id = routeInfo.optLong("categoryid");
				
				String image_url = routeInfo.optString("image_url");
				String text = routeInfo.optString("text");
				
				routeValues.put(RouteModel.ROUTE_ID,routeId);
				routeValues.put(RouteModel.TITLE,route_title);
				
				routeValues.put("route_image_url",image_url);
				routeValues.put("route_desc",text);
				routeValues.put("route_time_modified",modified);
				routeValues.put(RouteModel.FAVORITED,favorite);
				routeValues.put("route_cat_id",route_cat_id);
				
				// Alpha 216 with random RGB. A fresh colour is drawn on every sync, so an update
				// also replaces the stored colour.
				int random = Color.argb(216,ran.nextInt(256),ran.nextInt(256),ran.nextInt(256));
				routeValues.put("route_random_color", random);
				
				if(clearFirst)
				{
					routeValuesArray[i] = routeValues;
				}
				else
				{
				
					// Deleted wins when it is equal to or later than modified. For example,
					// deleted 1000 and modified 900 removes the row. A missing "timestamp_deleted"
					// gives -1, so the row is kept. The geo points of a removed route go with it.
					if(deleted>=modified)
					{
						resolver.delete(RouteModel.CONTENT_URI, 
								RouteModel.ROUTE_ID +" = ?",  new String[]{routeId+""});
						resolver.delete(GeoPointModel.CONTENT_URI, 
								GeoPointModel.PARENT_ROUTE_ID +" = ?", new String[]{routeId+""});
						
						continue;
					}
				
					// update returns the number of matching rows, and 0 means the route is new, so
					// it is inserted instead.
					updates = resolver.update(RouteModel.CONTENT_URI, routeValues,
						RouteModel.ROUTE_ID +" = ?", new String[]{routeId+""});
					
					
					if(updates == 0)
					{
						inserts++;
						resolver.insert(RouteModel.CONTENT_URI, routeValues);
						
					}
					else
						updateSuccesses++;
				}
					// getJSONArray throws when "route" is missing, which ends the whole method
					// with false.
					JSONArray routeArrays = routeInfo.getJSONArray("route");
					
					// Existing points for this route are removed first, so re-syncing replaces
					// them rather than duplicating them.
					resolver.delete(GeoPointModel.CONTENT_URI, 
							GeoPointModel.PARENT_ROUTE_ID +" = ?", new String[]{routeId+""});
					
					// "route" is an array of point arrays. x numbers the collection and y gives
					// each point's order within it; for example, the second point of the first
					// line is collection 0, enum 1.
					for(int x = 0; x<routeArrays.length();x++)
					{
						JSONArray geoPointArray = routeArrays.getJSONArray(x);
						
						ContentValues[] routePointArray = new ContentValues[geoPointArray.length()];
						
						for(int y = 0; y < geoPointArray.length(); y++)
						{
							ContentValues routePointValues = new ContentValues();
							try{
								JSONObject point = geoPointArray.getJSONObject(y);
							
								// A point without coordinates is stored at -1, -1.
								double latitude = point.optDouble("latitude",-1);
								double longitude = point.optDouble("longitude",-1);
								
								routePointValues.put(GeoPointModel.PARENT_ROUTE_ID,routeId);
								routePointValues.put(GeoPointModel.ENUM,y);
								routePointValues.put(GeoPointModel.ROUTE_COLLECTION,x);
								routePointValues.put(GeoPointModel.LAT,latitude);
								routePointValues.put(GeoPointModel.LON,longitude);
							}
							catch(Exception e)
							{
								// A bad point is logged and its partly filled values are still
								// inserted, so the rest of the route goes on.
								Log.e("", "geoPoints parsing error", e);
							}
							
							routePointArray[y] = routePointValues;
						}
						
						// One bulk insert per collection.
						resolver.bulkInsert(GeoPointModel.CONTENT_URI, routePointArray);
					}
			}
			
			// Route rows go in only after all their points are written.
			if(clearFirst)
				resolver.bulkInsert(RouteModel.CONTENT_URI, routeValuesArray);
			
		}catch(Exception e){
			Log.e("CM", "route parsing", e);
			return false;
		}
		
		return true;
	}
	
/**
 * Stores events. With clearFirst, the table is truncated and every entry is bulk-inserted, deleted
 * ones included; otherwise each event is deleted, updated or inserted by event_event_id.
 */
public static boolean parseEvents(JSONArray events, ContentResolver resolver,boolean clearFirst){
	try{
		
		ContentValues[] eventsArray = null;
		
		if(clearFirst)
		{
			eventsArray = new ContentValues[events.length()];
			
			//truncating the table
			resolver.delete(Events.CONTENT_URI, null, null);
		}
		
		int updates;
		int inserts=0;
		int updateSuccesses=0;
		
		for (int i = 0; i < events.length(); i++) {
			ContentValues eventvalues = new ContentValues();
			JSONObject eventObject = events.getJSONObject(i);

			long event_id = eventObject.optLong("id");
			// An event without "placeid" points at Long.MIN_VALUE, the id of the placeholder row
			// that parsePlaces adds after a full reload.
			long parent_place_id = eventObject.optLong("placeid",Long.MIN_VALUE);
			int starings_int = eventObject.optInt("starred_amount");
			boolean starred = eventObject.optBoolean("favorite");
			String event_type = eventObject.optString("type");
			String title = eventObject.optString("title");
			String text = eventObject.optString("text");
			long cat_id = eventObject.optLong("categoryid");
			long type_id = eventObject.optLong("typeid");
			double price = eventObject.optDouble("price",-1);
			String price_string = eventObject.optString("price_text");
			
			String string_time = eventObject.optString("time");

			long time_created = eventObject.optLong("timestamp_created");
			long time_modified = eventObject.optLong("timestamp_modified");
			// The default here is 0, not -1, so an event missing both timestamps is deleted (0 >=
			// 0), while one with a positive modified time is kept.
			long time_removed = eventObject.optLong("timestamp_deleted");
			long start_time = eventObject.optLong("timestamp_start");
			long end_time = eventObject.optLong("timestamp_end");
			
			String organizer_title = eventObject.optString("organizer");
			long organizer_id = eventObject.optLong("organizerid");

			String share_url = eventObject.optString("share_url");
			
			// Every synced event is written as unread, including on update.
			boolean read_or_unread = false;

			eventvalues.put("event_event_id",event_id);
			eventvalues.put("event_parent_place_id",parent_place_id);
			eventvalues.put("event_starrings",starings_int);
			eventvalues.put("event_starred",starred);
			eventvalues.put("event_type",event_type);
			eventvalues.put("event_title",title);
			eventvalues.put("event_text",text);
			eventvalues.put("event_cat_id",cat_id);
			
			eventvalues.put("event_time_created",time_created);
			eventvalues.put("event_time_modified",time_modified);
			eventvalues.put("event_time_start",start_time);
			eventvalues.put("event_time_end",end_time);
			
			
			eventvalues.put("event_time_string",string_time);
			eventvalues.put("event_price",price);
			eventvalues.put("event_price_text",price_string);
			
			eventvalues.put("event_organizer_id",organizer_id);
			eventvalues.put("event_organizer_title",organizer_title);
			eventvalues.put("event_type_id",type_id);
			
			eventvalues.put("read_or_unread",read_or_unread);
			eventvalues.put("share_url_link",share_url);
			Log.i("EVENTCAT", event_type);
			if(!clearFirst)
			{
			
			// Deleted wins on a tie; for example, deleted 500 and modified 500 removes the event.
			if(time_removed>=time_modified)
			{
				resolver.delete(Events.CONTENT_URI, 
						"event_event_id = ?",  new String[]{event_id+""});
				
				continue;
			}
			
			// Upsert by update first: 0 rows changed means the event is new.
			updates = resolver.update(Events.CONTENT_URI, eventvalues,
					"event_event_id = ?", new String[]{event_id+""});
			
			if(updates == 0)
			{
				inserts++;
				resolver.insert(Events.CONTENT_URI, eventvalues);
			}
			else
				updateSuccesses++;
			}
			else
			{
				eventsArray[i] = eventvalues;
			}
		}
		
		// Only the clearFirst path fills eventsArray, so the bulk insert happens only in that
		// mode.
		if(clearFirst)
			resolver.bulkInsert(Events.CONTENT_URI, eventsArray);
		
	}catch(Exception e){
		Log.e("CM", "events", e);
		return false;
	}
	return true;
}

/**
 * Stores places with ratings and precomputed trigonometry of their coordinates. It upserts or
 * deletes by place_place_id, or, with clearFirst, truncates, bulk-inserts and adds a placeholder
 * row.
 */
public static boolean parsePlaces(JSONArray places,ContentResolver resolver, boolean clearFirst){
	try{
		int updates;
		int inserts=0;
		int updateSuccesses=0;
		
		ContentValues[] placesArray = null;
		
		if(clearFirst)
		{
			placesArray = new ContentValues[places.length()];
			
			//truncating the table
			resolver.delete(Places.CONTENT_URI, null, null);
		}
		
	
		for (int i = 0; i < places.length(); i++) {
			ContentValues placevalues = new ContentValues();
			JSONObject placeObject = places.getJSONObject(i);

			long placeid = placeObject.optLong("id");
			long category_id = placeObject.optLong("categoryid");
			String image_url = placeObject.optString("image_url");
			double latitude = placeObject.optDouble("latitude");
			String link_url = placeObject.optString("link");
			double longitude = placeObject.optDouble("longitude");
			String street = placeObject.optString("street");
			String city = placeObject.optString("city");
			int postcode = placeObject.optInt("postcode");
			
			String tel = placeObject.optString("tel");

			String description = placeObject.optString("text");

			// getLong throws when either timestamp is missing, and that aborts the whole batch
			// with false.
			long timestamp_created = placeObject.getLong("timestamp_created");
			long timestamp_modfified = placeObject.getLong("timestamp_modified");
			long timestamp_removed = placeObject.optLong("timestamp_deleted",-1);
			
			String place_title = placeObject.optString("title");

			boolean alreadyAFavorite = placeObject.optBoolean("favorite");
			
			placevalues.put("place_place_id",placeid);
			placevalues.put("place_cat_id",category_id);
			placevalues.put("place_image_url",image_url);
			placevalues.put("place_latitude",latitude);
			placevalues.put("place_link_url",link_url);
			placevalues.put("place_longitude",longitude);
			placevalues.put("place_street",street);
			placevalues.put("place_city",city);
			placevalues.put("place_postcode",postcode);
			placevalues.put("place_tel",tel);
			placevalues.put("place_text",description);
			placevalues.put("place_time_created",timestamp_created);
			placevalues.put("place_time_modified",timestamp_modfified);
			placevalues.put("place_title",place_title);
			
			placevalues.put("place_favorite",alreadyAFavorite);
			
			// "ratings" must hold at least five integers, one count for each star level from one
			// to five; a shorter array throws.
			JSONArray ratings = placeObject.getJSONArray("ratings");
			
			placevalues.put("place_ratings_one_star", ratings.getInt(0));
			placevalues.put("place_ratings_two_star", ratings.getInt(1));
			placevalues.put("place_ratings_three_star", ratings.getInt(2));
			placevalues.put("place_ratings_four_star", ratings.getInt(3));
			placevalues.put("place_ratings_five_star", ratings.getInt(4));
			
			// Sine and cosine of both coordinates in radians are stored beside them; for example,
			// latitude 90 gives sin 1 and cos 0.
			placevalues.put("place_sin_lat_rad",Math.sin(deg2rad(latitude)));
			placevalues.put("place_sin_lon_rad",Math.sin(deg2rad(longitude)));
			placevalues.put("place_cos_lat_rad",Math.cos(deg2rad(latitude)));
			placevalues.put("place_cos_lon_rad",Math.cos(deg2rad(longitude)));
			
			if(!clearFirst)
			{
				
				// A missing delete time is -1 and keeps the place; deleted 900 and modified 800
				// removes it.
				if(timestamp_removed>=timestamp_modfified)
				{
					resolver.delete(Places.CONTENT_URI, 
							"place_place_id = ?",  new String[]{placeid+""});
					
					continue;
				}
				
				updates = resolver.update(Places.CONTENT_URI, placevalues,
						"place_place_id = ?", new String[]{placeid+""});
				
				if(updates == 0)
				{
					inserts++;
					resolver.insert(Places.CONTENT_URI, placevalues);
				}
				else
					updateSuccesses++;
			}
			else
			{
				placesArray[i] = placevalues;
			}
		}
		
		if(clearFirst)
		{
			// Bulk insert happens after the loop, so a failure partway leaves the table truncated
			// but empty of new rows.
			resolver.bulkInsert(Places.CONTENT_URI, placesArray);

			//adding a placeholder place with id Long.MIN_VALUE
			ContentValues placevalues = new ContentValues();
			// This row carries only the id; it is the target that events without a place refer to.
			placevalues.put("place_place_id",Long.MIN_VALUE);
			resolver.insert(Places.CONTENT_URI, placevalues);
		}
		
	}catch(Exception e){
		Log.e("CM", "places error", e);
		return false;
	}
	return true;
}

/**
 * Stores spots and their user images. Spot rows are upserted or deleted by spot_id, or, with
 * clearFirst, both tables are truncated and spots are bulk-inserted after the loop while each
 * spot's images are bulk-inserted as it is read.
 */
public static boolean parseSpots(JSONArray spots,ContentResolver resolver,boolean clearFirst){
	
	try{
		int updates;
		int inserts=0;
		int updateSuccesses=0;
		int imgInserts=0;
		int imgUpdateSuccesses=0;
		
		ContentValues[] spotValuesArray = null;
		ContentValues[] spotImageArray = null;
		
		if(clearFirst)
		{
			resolver.delete(Spots.CONTENT_URI, null, null);
			resolver.delete(SpotImages.CONTENT_URI, null, null);
			
			spotValuesArray = new ContentValues[spots.length()];
		}
		
			
			
		for (int i = 0; i < spots.length(); i++) {
			ContentValues spotvalues = new ContentValues();
			JSONObject spotData = spots.getJSONObject(i);

			
			long spot_id = spotData.optLong("id");
			String spot_title = spotData.optString("title");
			long modified = spotData.optLong("timestamp_modified");
			// With the -1 default, a spot without a delete time is kept.
			long removed = spotData.optLong("timestamp_deleted",-1);
			
			double latitude = spotData.optDouble("latitude");
			double longitude = spotData.optDouble("longitude");
			
			spotvalues.put("spot_id",spot_id);
			spotvalues.put("spot_title",spot_title);
			spotvalues.put("spot_lat",latitude);
			spotvalues.put("spot_lon",longitude);
			spotvalues.put("spot_modified",modified);
			
			spotvalues.put("spot_sin_lat_rad",Math.sin(deg2rad(latitude)));
			spotvalues.put("spot_sin_lon_rad",Math.sin(deg2rad(longitude)));
			spotvalues.put("spot_cos_lat_rad",Math.cos(deg2rad(latitude)));
			spotvalues.put("spot_cos_lon_rad",Math.cos(deg2rad(longitude)));
			
			if(!clearFirst)
			{
				// continue skips the image loop too, so the SpotImages rows of a deleted spot are
				// not touched here.
				if(removed>=modified)
				{
					resolver.delete(Spots.CONTENT_URI, 
							"spot_id = ?",  new String[]{spot_id+""});
					
					continue;
				}
				
				updates = resolver.update(Spots.CONTENT_URI, spotvalues,
						"spot_id = ?", new String[]{spot_id+""});
				
				if(updates == 0)
				{
					inserts++;
					resolver.insert(Spots.CONTENT_URI, spotvalues);
				}
				else
					updateSuccesses++;
			}
			else
			{
				spotValuesArray[i] = spotvalues;
			}
			
			// Every kept spot needs an "images" array; without it getJSONArray throws and the
			// method returns false.
			JSONArray spotImages = spotData.getJSONArray("images");
			
			// A new array is made for each spot, sized to that spot's images.
			if(clearFirst)
				spotImageArray = new ContentValues[spotImages.length()];
			
			
			for(int j = 0; j< spotImages.length() ; j++)
			{
				ContentValues spotImagevalues = new ContentValues();
				
				JSONObject spotImage = spotImages.getJSONObject(j);
				Log.i("SPOT", spotImage.toString());
				
				long spot_user_image_id = spotImage.optLong("id");
				long spot_image_user_id = spotImage.optLong("userid");
				String spot_image_url = spotImage.optString("url");
				String spot_image_username = spotImage.optString("username");
				long spot_time_created = spotImage.optLong("timestamp_created");
				long updated = spotImage.optLong("timestamp_modfied",0);
				
				String spot_image_title = spotImage.optString("title");
				
				int spot_category = spotImage.optInt("categoryid",-1);
				
				spotImagevalues.put("spot_image_id_number",spot_user_image_id);
				spotImagevalues.put("spot_user_id_for_image",spot_image_user_id);
				spotImagevalues.put("spot_image_parent_id",spot_id);
				spotImagevalues.put("spot_user_name_for_image",spot_image_username);
				spotImagevalues.put("spot_time_created",spot_time_created);
				spotImagevalues.put("spot_time_modified",updated);
				spotImagevalues.put("spot_image_title",spot_image_title);
				spotImagevalues.put("spot_image_url",spot_image_url);
				
				JSONArray ratings = spotImage.getJSONArray("ratings");
				
				spotImagevalues.put("spot_ratings_one_star", ratings.getInt(0));
				spotImagevalues.put("spot_ratings_two_star", ratings.getInt(1));
				spotImagevalues.put("spot_ratings_three_star", ratings.getInt(2));
				spotImagevalues.put("spot_ratings_four_star", ratings.getInt(3));
				spotImagevalues.put("spot_ratings_five_star", ratings.getInt(4));
				
				spotImagevalues.put("spot_image_category",spot_category);
				
				if(clearFirst)
				{
					spotImageArray[j] = spotImagevalues;
				}
				else
				{
				
					// Images have no id match; a row is identified by its parent spot and URL, so
					// the same URL under two spots is stored as two rows.
					updates = resolver.update(SpotImages.CONTENT_URI, spotImagevalues,
						"spot_image_parent_id = ? AND spot_image_url = ?",
						new String[]{spot_id+"",spot_image_url});
				
					if(updates == 0)
					{
						imgInserts++;
						resolver.insert(SpotImages.CONTENT_URI, spotImagevalues);
				
					}
					else
						imgUpdateSuccesses++;
				}
			}
			
			if(clearFirst)
			{
				// Bulk-inserted per spot, before the spot rows themselves go in.
				resolver.bulkInsert(SpotImages.CONTENT_URI, spotImageArray);
			}
			
		}
		
		if(clearFirst)
			resolver.bulkInsert(Spots.CONTENT_URI, spotValuesArray);
		
	}catch(Exception e){
		Log.e("CM", "spots parsing", e);
		return false;
	}
	
	return true;
}

/**
 * Upserts event categories by cat_id. clearFirst only empties the table first, and rows are still
 * written one at a time.
 */
public static boolean parseEventCategories(JSONArray eventCategories, ContentResolver resolver,boolean clearFirst){
	try{
		int updates;
		int inserts=0;
		int updateSuccesses=0;
		
		if(clearFirst)
			resolver.delete(EventCategories.CONTENT_URI, null, null);
		
		
		// One ContentValues is reused, and clear() at the top of each pass keeps the previous
		// category's columns from carrying over.
		ContentValues eCatValues = new ContentValues();
		
		for (int i = 0; i < eventCategories.length(); i++) {
			eCatValues.clear();
			JSONObject eventCatObject = eventCategories.getJSONObject(i);
			Log.i("catObject", eventCatObject.toString());

			// getLong and getString throw on a missing id or title, which stops the remaining
			// categories.
			long event_cat_id = eventCatObject.getLong("id");
			eCatValues.put("cat_id", event_cat_id);
			eCatValues.put("title", eventCatObject.getString("title"));
			// The parent and subscription time are always written as -1, so an update resets any
			// stored value.
			eCatValues.put("eventcat_parent", -1);
			eCatValues.put("subscribed", eventCatObject.optBoolean("subscribed"));
			eCatValues.put("time_subscribed", -1);
			
			Log.i("EVENTCAT", eventCatObject.getString("title"));
			
			updates = resolver.update(EventCategories.CONTENT_URI, eCatValues,
					"cat_id = ?", new String[]{event_cat_id+""});
			
			if(updates == 0)
			{
				inserts++;
				resolver.insert(EventCategories.CONTENT_URI, eCatValues);
			}
			else
				updateSuccesses++;
			
		}
		
	}catch(Exception e){
		Log.e("CM", "event cats", e);
		return false;
	}
	return true;
}



/**
 * Upserts place categories and their optional "children" subcategories into the same table;
 * children carry placecat_parent set to the parent's id.
 */
public static boolean parsePlaceCategories(JSONArray categories, ContentResolver resolver,boolean clearFirst){
	
	try{
		
		int updates;
		int inserts=0;
		int updateSuccesses=0;
		int updatesSub = 0;
		int insertsSub = 0;
		
		if(clearFirst)
			resolver.delete(PlaceCategories.CONTENT_URI, null, null);
		
		
		ContentValues catValues = new ContentValues();

		for (int i = 0; i < categories.length(); i++) {
			catValues.clear();
			JSONObject placeCatObject = categories.getJSONObject(i);

			long place_cat_id = placeCatObject.getLong("id");
			catValues.put("cat_id", place_cat_id);
			// The server's "title" is stored in the "tag" column.
			catValues.put("tag", placeCatObject.getString("title"));

			// Top-level categories are matched by cat_id alone and do not set placecat_parent.
			updates = resolver.update(PlaceCategories.CONTENT_URI, catValues, "cat_id = ?",
					new String[]{place_cat_id+""});
			
			if(updates == 0)
			{
				inserts++;
				resolver.insert(PlaceCategories.CONTENT_URI, catValues);
			}
			else
				updateSuccesses++;
			
			Log.i("JSON", "place parent: "+placeCatObject.getString("title")+" id: "+place_cat_id);
			
			// optJSONArray returns null when "children" is absent, so categories without children
			// skip the inner loop.
			JSONArray potentialSubCategories = placeCatObject.optJSONArray("children");
			
			if(potentialSubCategories!=null)
			{
					
				for (int h = 0; h < potentialSubCategories.length(); h++)
				{
					catValues.clear();
					
					JSONObject placeSubCatObject = potentialSubCategories.getJSONObject(h);
					
					long place_subcat_id = placeSubCatObject.getLong("id");
					
					catValues.put("cat_id", place_subcat_id);
					catValues.put("tag", placeSubCatObject.getString("title"));
					// Children are matched on both ids, so the same child id under two parents
					// gives two rows.
					catValues.put("placecat_parent", place_cat_id);
					
				
					Log.i("JSON", "place child: "+placeSubCatObject.getString("title")+" id: "+place_subcat_id);
					
					updates= resolver.update(PlaceCategories.CONTENT_URI, catValues,
						"cat_id = ? AND placecat_parent = ?", 
						new String[]{place_subcat_id+"",place_cat_id+""});
					
					if(updates == 0)
					{
						insertsSub++;
						resolver.insert(PlaceCategories.CONTENT_URI, catValues);
					}
					else
						updatesSub++;
					
					
				}
			}
		}
	}catch(Exception e){
		Log.e("", "", e);
		return false;
	}
	return true;
}

/**
 * Stores articles by ARTICLE_ID. There is no deletion check, so every entry is kept; with
 * clearFirst the table is truncated and bulk-inserted.
 */
@SuppressLint("ParserError")
public static boolean parseArticles(JSONArray articles, ContentResolver resolver,boolean clearFirst){
	try{
		
		ContentValues articleValues;
		ContentValues[] articleValuesArray = null;
		
		if(clearFirst)
		{
			articleValuesArray = new ContentValues[articles.length()];
			
			//truncating the table
			resolver.delete(ArticleModel.CONTENT_URI, null, null);
		}
		
		int updates;
		int inserts=0;
		int updateSuccesses=0;
		
		for (int i = 0; i < articles.length(); i++) {
			articleValues = new ContentValues();
			JSONObject articleObject = articles.getJSONObject(i);

			long article_id = articleObject.optLong("id");

			String article_title = articleObject.optString("title");
			String article_text = articleObject.optString("text");
			
			String article_summary = articleObject.optString("summary");
			
			articleValues.put(ArticleModel.ARTICLE_ID,article_id);
			articleValues.put(ArticleModel.TITLE,article_title);
			articleValues.put(ArticleModel.TEXT,article_text);
			articleValues.put(ArticleModel.SUMMARY,article_summary);
			
			
			// Update first, and insert only when no row has this article id.
			if(!clearFirst)
			{
				
				updates = resolver.update(ArticleModel.CONTENT_URI, articleValues,
						ArticleModel.ARTICLE_ID +" = ?", new String[]{article_id+""});
				
				if(updates == 0)
				{
					inserts++;
					resolver.insert(ArticleModel.CONTENT_URI, articleValues);
				}
				else
					updateSuccesses++;
			}
			else
			{
				articleValuesArray[i] = articleValues;
			}
		}
		
		// As in the other parsers, the truncated table is refilled only after every article has
		// been read.
		if(clearFirst)
			resolver.bulkInsert(ArticleModel.CONTENT_URI, articleValuesArray);
		
	}catch(Exception e){
		Log.e("CM", "places error", e);
		return false;
	}
	return true;
}

}
