/*
 * Shows one place from the Places content provider, found by the "place_id" extra, and lets the
 * user mark it as a favorite or rate it through JSONTask server requests. onCreate reads the row
 * into fields, fills the views and sets up the listeners. A heart or star click starts a JSONTask
 * tagged with FAV_PROCESS or RATE_PROCESS, and getRequestObject and parseResult switch on that
 * tag. getRequestObject builds the request from placeId, favorite and currentRating. parseResult
 * writes the returned place back into the provider row and updates the heart. setupPictureGetter
 * has to run before an image is displayed, and ratings has to be loaded before setupRating reads
 * it.
 */
package selrolor.kultur.placesystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selrolor.kultur.thisted.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.providers.Places;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceInfoActivity extends CultureActivity implements JSONCallBackListener {

	/**
	 * Request code used with startActivityForResult when the user picks login from the favorite
	 * dialog. It has the same value as FAV_PROCESS, but the two are used in separate places and
	 * never compared.
	 */
	static final int LOGIN_INTENT = 1;
	/**
	 * Process ids passed to JSONTask; getRequestObject and parseResult switch on them to tell a
	 * favorite toggle from a rating.
	 */
	static final int FAV_PROCESS = 1;
	static final int RATE_PROCESS = 2;
	/**
	 * -1 means no id was given; onCreate closes the screen in that case, so later code can rely on
	 * a real id.
	 */
	long placeId = -1;
	String title=null,body=null,imgUrl=null,city=null,
			link=null, street=null, phone=null;
	/**
	 * Stays -1 until the row is read; a stored value of 0 hides the city line.
	 */
	int postCode=-1;
	double lat=-1,lon=-1;
	boolean favorite = false;
	String username="",password="";
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * currentRating holds the last star the user picked (1 to 5); RATE_PROCESS sends it and the
	 * rating toast shows it. ratings holds the five star counts from the row, one star first.
	 */
	int currentRating=-1, ratings[];
	/**
	 * Result code handed back to the caller when the map button is pressed and the screen was not
	 * opened externally.
	 */
	public final static int SHOW_PLACE_RESULT = 9911;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.place_item_info);
        setupPictureGetter();
		
        ImageView backButton = (ImageView) findViewById(R.id.places_back_button);
        
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        Intent data = getIntent();
        // A missing extra yields -1, which ends the activity without touching the provider.
        placeId = data.getLongExtra("place_id", -1);
        if(placeId==-1) 
        	finish();
        else {
        	// Selects by place_place_id, with the id passed as a string argument, so at most the
        	// first matching row is used below.
        	Cursor placeCursor = getContentResolver().query(Places.CONTENT_URI, 
    				new String[] {
        				"place_place_id",
        				"place_title",
    					"place_text",
    					"place_image_url",
    					"place_latitude",
    					"place_longitude",
    					"place_city",
    					"place_link_url",
    					"place_postcode",
    					"place_favorite",
    					"place_street",
    					"place_tel",
    					
    					"place_ratings_one_star",
    					"place_ratings_two_star",
    					"place_ratings_three_star",
    					"place_ratings_four_star",
    					"place_ratings_five_star"
    					},
    				"place_place_id = ? ", 
    				new String[] {placeId+""}, 
    				null);
			
			// Column positions are looked up by name, so the code does not depend on the order of
			// the projection array above.
			final int 
				titleIndex = placeCursor.getColumnIndex("place_title"),
				textIndex = placeCursor.getColumnIndex("place_text"),
				imageIndex = placeCursor.getColumnIndex("place_image_url"),
				latitudeIndex = placeCursor.getColumnIndex("place_latitude"),
				longitudeIndex = placeCursor.getColumnIndex("place_longitude"),
				cityIndex = placeCursor.getColumnIndex("place_city"),
				linkIndex = placeCursor.getColumnIndex("place_link_url"),
				postcodeIndex = placeCursor.getColumnIndex("place_postcode"),
				favoriteIndex = placeCursor.getColumnIndex("place_favorite"),
				streetIndex = placeCursor.getColumnIndex("place_street"),
				telIndex = placeCursor.getColumnIndex("place_tel"),
				
				starIndex1 = placeCursor.getColumnIndex("place_ratings_one_star"),
				starIndex2 = placeCursor.getColumnIndex("place_ratings_two_star"),
				starIndex3 = placeCursor.getColumnIndex("place_ratings_three_star"),
				starIndex4 = placeCursor.getColumnIndex("place_ratings_four_star"),
				starIndex5 = placeCursor.getColumnIndex("place_ratings_five_star");
			if (placeCursor.moveToFirst()) {
				
				// Counts are ordered from one star to five stars.
				ratings  = new int[] {
						placeCursor.getInt(starIndex1),
						placeCursor.getInt(starIndex2),
						placeCursor.getInt(starIndex3),
						placeCursor.getInt(starIndex4),
						placeCursor.getInt(starIndex5)
				};
				title = placeCursor.getString(titleIndex);
				imgUrl = placeCursor.getString(imageIndex);
				body = placeCursor.getString(textIndex);
				lat = placeCursor.getDouble(latitudeIndex);
				lon = placeCursor.getDouble(longitudeIndex);
				city = placeCursor.getString(cityIndex);
				street = placeCursor.getString(streetIndex);
				phone = placeCursor.getString(telIndex);
				link = placeCursor.getString(linkIndex);
				postCode = placeCursor.getInt(postcodeIndex);
				// The provider stores the favorite flag as an int; any non-zero value counts as a
				// favorite.
				favorite = placeCursor.getInt(favoriteIndex)!=0;
			} else {
				// No row for this id: as with a missing id, the screen closes.
				placeCursor.close();
				finish();
				return;
			}
			
			placeCursor.close();
			
			// Runs only after ratings has been filled from the cursor, because the star score is
			// computed from those counts.
			setupRating();
			TextView headLine = (TextView)findViewById(R.id.place_desc_text_headline);
			
			TextView topTitle = (TextView)findViewById(R.id.place_header_text);
			TextView bodyView = (TextView)findViewById(R.id.place_desc_text_body);
			ImageView placeImg = (ImageView) findViewById(R.id.place_head_image);
			// With no image URL a bundled placeholder is shown; otherwise the image loader fetches
			// the picture into the view, using the memory and disc caches set up in
			// setupPictureGetter.
			if(imgUrl == null || imgUrl.equals("")) {
				placeImg.setImageResource(R.drawable.place_default);
				placeImg.setVisibility(View.VISIBLE);
			}
			else {
				
				imageLoader.displayImage(imgUrl, placeImg, options);
			}
				
			ImageView heartView = (ImageView)findViewById(R.id.place_favorite_heart);
			if(favorite)
				heartView.setImageResource(R.drawable.heart_red_medium);
			else
				heartView.setImageResource(R.drawable.heart_dark);
			
			topTitle.setText(title);
			
			headLine.setText(title);
			bodyView.setText(Html.fromHtml(body));
		
			
			findViewById(R.id.favorite_place_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A guest gets a dialog whose positive button opens LoginFacebookActivity. A
					// logged-in user sends the toggle request at once.
					if(!CultureApplication.isLoggedIn()) {
						Dialog d = new AlertDialog.Builder(PlaceInfoActivity.this)
								.setTitle("Du skal være logget ind for at tilføje en favorit")
								.setMessage("For at tilføje  steder som favoritter, bedømme dem og uploade/rate spots skal du "
										+ "oprette din profil.")
								.setPositiveButton("Login/Opret bruger", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						                 
						            	Intent loginIntent = new Intent(PlaceInfoActivity.this, LoginFacebookActivity.class);
						                startActivityForResult(loginIntent, LOGIN_INTENT);
						            }
						        }).setNegativeButton("Annuller", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						                dialog.dismiss();
						            }
						        }).create();
						d.show();
					}
					else {
						JSONTask favTask ;
						// Only the status text depends on the current state. The toggled value
						// itself is computed in getRequestObject as !favorite, and the field
						// changes only after the server confirms.
						if(favorite) {
							favTask = new JSONTask(PlaceInfoActivity.this, "Fjerner "+title+" som favorit for "+CultureApplication.username, FAV_PROCESS);
						}
						else {
							favTask = new JSONTask(PlaceInfoActivity.this, "Sætter "+title+" som favorit for "+CultureApplication.username, FAV_PROCESS);
						}
						favTask.execute();
					}
				}
			});
			
			TextView infoHeadline = (TextView)findViewById(R.id.place_info_place_title);
			infoHeadline.setText(title);
			TextView infostreet = (TextView)findViewById(R.id.place_info_place_street);
			infostreet.setText(street);
			TextView cityInfo = (TextView)findViewById(R.id.place_info_place_city);
			// A postcode of 0 makes the city line INVISIBLE, so it keeps its space. Empty phone
			// and link lines below use GONE and are removed from the layout.
			if(postCode==0)
				cityInfo.setVisibility(View.INVISIBLE);
			else
				cityInfo.setText(postCode+" "+city);
			TextView phoneInfo = (TextView)findViewById(R.id.place_info_place_phone);
			if(phone==null || phone.length()==0)
				phoneInfo.setVisibility(View.GONE);
			else
				phoneInfo.setText("Tlf. "+phone);
			
			TextView linkInfo = (TextView)findViewById(R.id.place_info_place_link);
			if(link==null || link.length()==0) {
				linkInfo.setVisibility(View.GONE);
			}
			else {
				linkInfo.setText(link);
				// Linkify.ALL makes web addresses, email addresses, phone numbers and map
				// addresses in the text clickable.
				Linkify.addLinks(linkInfo, Linkify.ALL);
			}
				
			
			final View 
				placesDescButton = findViewById(R.id.places_info_desc),
				placesInfoButton = findViewById(R.id.places_info_info);
			
			
			// The description tab starts out drawn as selected. Each tab's listener shows its own
			// container, hides the other one and swaps the two tab backgrounds.
			placesDescButton.setBackgroundResource(R.drawable.grey_selection);
			placesDescButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					placesDescButton.setBackgroundResource(R.drawable.grey_selection);
					findViewById(R.id.place_desc_container).setVisibility(View.VISIBLE);
					findViewById(R.id.place_info_container).setVisibility(View.GONE);
					
					
					placesInfoButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				}
			});

			placesInfoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					placesInfoButton.setBackgroundResource(R.drawable.grey_selection);
					findViewById(R.id.place_info_container).setVisibility(View.VISIBLE);
					findViewById(R.id.place_desc_container).setVisibility(View.GONE);
					
					placesDescButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				}
			});
			
			View callButton = findViewById(R.id.place_info_call_button);
			// The call listener is attached only when a phone number exists. Otherwise the button
			// has no listener and its label is greyed out. ACTION_VIEW with a tel: URI opens the
			// dialer with the number filled in but does not place the call.
			if(phone!=null && !phone.equals(""))
				callButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_VIEW);
						callIntent.setData(Uri.parse("tel:"+phone));
						startActivity(callIntent);
					}
				});
			else {
				TextView callText = (TextView)findViewById(R.id.place_info_call_text);
				callText.setTextColor(Color.parseColor("#ACACAC"));
			}
				
			
			View streetviewButton = findViewById(R.id.place_info_streetview_button);
			streetviewButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent streetView = new Intent(android.content.Intent.ACTION_VIEW, 
			                Uri.parse("google.streetview:cbll="+lat+","+lon+"&cbp=1,99.56,,1,-5.27&mz=21"));
			        
					// If no installed activity resolves the street view URI, a toast is shown
					// instead, because startActivity would throw ActivityNotFoundException.
					if(getPackageManager().queryIntentActivities(streetView, -1).size()==0)
			        	Toast.makeText(PlaceInfoActivity.this, "Kan ikke håndtere StreetView, installer Streetview fra Google Play", Toast.LENGTH_SHORT).show();
			        else
			        	startActivity(streetView);
				}
			});
			
			View destinationButton = findViewById(R.id.place_info_directions_button);
			destinationButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the stored coordinates directly.
					String url = "http://maps.google.com/maps?daddr=" + lat + "," + lon; 
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					        Uri.parse(url)); 
					startActivity(intent) ;
				}
			});
			
			View showmapButton = findViewById(R.id.place_info_showmap_button);
			showmapButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// For example, if the screen was opened with external=false, the caller gets
					// SHOW_PLACE_RESULT with place_id and this screen finishes. With
					// external=true, a new PlacesActivity starts with startingPoint set to the id,
					// and this screen stays on the back stack.
					boolean external = getIntent().getBooleanExtra("external", false);
					if(!external) {
						Intent data = new Intent();
			    		data.putExtra("place_id",  placeId);
			    		setResult(SHOW_PLACE_RESULT, data);
			    		finish();
					}
					else {
						Intent mapIntent = new Intent(PlaceInfoActivity.this, PlacesActivity.class);
						mapIntent.putExtra("startingPoint", placeId);
						startActivity(mapIntent);
					}
				}
			});
        }
    }
	
	/**
	 * Sets up the shared ImageLoader instance on every onCreate. Pictures are cached in memory and
	 * on disc. The disc cache sits in the app's own UniversalImageLoader/Cache directory, with
	 * file names made from hash codes and up to 10 loader threads.
	 */
	private void setupPictureGetter() {
		
		imageLoader = ImageLoader.getInstance();
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "UniversalImageLoader/Cache");

		options = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.threadPoolSize(10)
			.discCacheFileCount(200)
			.memoryCache(new WeakMemoryCache())
			.discCache(new UnlimitedDiscCache(cacheDir))
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.build();

		imageLoader.init(config);
	}
	
	/**
	 * Star 1 is always whole. Each later star turns half above its index minus one and whole above
	 * its index minus one half. For example, a score of 3.2 gives stars 1 to 3 whole, star 4 half,
	 * and star 5 left with its layout image. Each star click passes its own number to setRating.
	 */
	private void setupRating() {
		
		double rating = NearbyPlaceItem.calcScore(ratings);
		ImageView star1 =  (ImageView) findViewById(R.id.place_star1);
		ImageView star2 =  (ImageView) findViewById(R.id.place_star2);
		ImageView star3 =  (ImageView) findViewById(R.id.place_star3);
		ImageView star4 =  (ImageView) findViewById(R.id.place_star4);
		ImageView star5 =  (ImageView) findViewById(R.id.place_star5);
		
		star1.setImageResource(R.drawable.star_whole);
		if(rating>1)
			star2.setImageResource(R.drawable.star_half);
		if(rating>1.5)
			star2.setImageResource(R.drawable.star_whole);
		if(rating>2)
			star3.setImageResource(R.drawable.star_half);
		if(rating>2.5)
			star3.setImageResource(R.drawable.star_whole);
		if(rating>3)
			star4.setImageResource(R.drawable.star_half);
		if(rating>3.5)
			star4.setImageResource(R.drawable.star_whole);
		if(rating>4)
			star5.setImageResource(R.drawable.star_half);
		if(rating>4.5)
			star5.setImageResource(R.drawable.star_whole);
		
		star1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRating(1);
			}
		});
		
		star2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRating(2);
			}
		});
		
		star3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRating(3);
			}
		});
		
		star4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRating(4);
			}
		});
		
		star5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRating(5);
			}
		});
	}
	
	/**
	 * Stores the chosen number of stars at once, but a request is sent only if the user confirms
	 * with the positive button. Cancelling leaves currentRating set, and the next star click
	 * overwrites it.
	 */
	public void setRating(int stars) {
		currentRating = stars;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	dialog.dismiss();
		        	JSONTask ratingTask = new JSONTask(PlaceInfoActivity.this, "Sender bedømmelse", RATE_PROCESS);
					ratingTask.execute();
					
		        	break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked		           
		        	dialog.dismiss();
		        	break;
		        }
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Bedøm dette sted til "+stars+" stjerner")
			.setPositiveButton("Ja", dialogClickListener)
			.setNegativeButton("Nej", dialogClickListener);
		// Replaces the message set above with the singular wording, so 1 gives "stjerne" and any
		// other count gives "stjerner".
		if(stars==1)
			builder.setMessage("Bedøm dette sted til "+stars+" stjerne");
		builder.show();
	}
	
	
	@Override
	public JSONObject getRequestObject(int processId) {
		JSONObject data = null;
		switch(processId) {
		case FAV_PROCESS:
			try {
				data = new JSONObject();
				JSONTask.putStandardValues(data);
				data.put("action", "placeFavorite");
				data.put("id", placeId);
				// Asks for the opposite of the current state. For example, favorite=false sends
				// favorite=true.
				data.put("favorite", !favorite);
			}catch (Exception e) { Log.e("JSON", "Login request", e); data = null; }
			
			
			break;
			
		case RATE_PROCESS:
			try {
				data = new JSONObject();
				JSONTask.putStandardValues(data);
				data.put("action", "placeRate");
				data.put("id", placeId);
				// Sends the value chosen in setRating; it stays -1 if no star was picked.
				data.put("rating", currentRating);
				break;
			}catch (Exception e) { Log.e("JSON", "Login request", e); data = null; }
		}
		
		return data;
	}

	@Override
	public void parseResult(JSONObject result, int processId,
			Object parsedResult) {
		if(result == null) {
			Toast.makeText(getApplicationContext(), "Der kunne ikke oprettes forbindelse", Toast.LENGTH_LONG).show();
		}
		else {
		
			Log.i("JSON", result.toString());
		
			switch(processId) {
		    
			// The local placeId is read from the reply and hides the field. The row updated is the
			// one whose place_place_id matches the id the server returned.
			case FAV_PROCESS:
				try {
					
					JSONObject placeObject = result;
					int 
						placeId = placeObject.optInt("id"),
						catId = placeObject.optInt("categoryid");
					String 
						imageUrl = placeObject.optString("image_url"),
						latitude = placeObject.optString("latitude"),
						link = placeObject.optString("link"),
						longitude = placeObject.optString("longitude"),
						street = placeObject.optString("street"),
						city = placeObject.optString("city");
					int postcode = placeObject.optInt("postcode");
					String				
						tel = placeObject.optString("tel"),
						text = placeObject.optString("text");
					// These use getLong, not opt, so a reply without either timestamp throws. The
					// catch below then shows the failure toast, and nothing is written.
					long 
						created = placeObject.getLong("timestamp_created"),
						modified= placeObject.getLong("timestamp_modified");
					String title = placeObject.optString("title");
					boolean   
						favorite = placeObject.optBoolean("favorite");
					ContentValues placeValues = new ContentValues();
					placeValues.put("place_cat_id", catId);
					placeValues.put("place_image_url", imageUrl);
					// Coordinates are stored as the strings the reply holds; onCreate later reads
					// them back with getDouble.
					placeValues.put("place_latitude", latitude);
					placeValues.put("place_link_url", link);
					placeValues.put("place_longitude", longitude);
					placeValues.put("place_place_id", placeId);
					placeValues.put("place_street",  street);
					placeValues.put("place_city", city);
					placeValues.put("place_postcode", postcode);
					placeValues.put("place_tel", tel);
					placeValues.put("place_text", text);
					placeValues.put("place_time_created", created);
					placeValues.put("place_time_modified", modified);
					placeValues.put("place_title", title);
					placeValues.put("place_favorite", favorite);
					
					// The reply must hold at least five star counts, one star first, matching the
					// order of the ratings field; a shorter array throws and is caught below.
					JSONArray ratings = placeObject.getJSONArray("ratings");
					placeValues.put("place_ratings_one_star", ratings.getInt(0));
					placeValues.put("place_ratings_two_star", ratings.getInt(1));
					placeValues.put("place_ratings_three_star", ratings.getInt(2));
					placeValues.put("place_ratings_four_star", ratings.getInt(3));
					placeValues.put("place_ratings_five_star", ratings.getInt(4));
					
					int updates = getContentResolver().update(Places.CONTENT_URI, placeValues, 
							"place_place_id = ?", 
							new String[] {""+placeId});
									
					// If no row matched, the throw sends control to the catch, which shows the
					// failure toast, so the heart and the field are left unchanged.
					if(updates==0) {
						throw new Exception("Kunne ikke opdatere stedet");
					}
					
					ImageView heartView = (ImageView)findViewById(R.id.place_favorite_heart);
					// The field is updated only here, after a successful write, so the next click
					// toggles from the state the server confirmed.
					this.favorite = favorite;
					if(favorite) {
						Toast.makeText(this, result.getString("title")+" er nu tilføjet som favorit.\n\nStedets arrangementer kommer "
								+ "nu med i dine invitation under MIN PROFIL.", Toast.LENGTH_LONG).show();
						heartView.setImageResource(R.drawable.heart_red_medium);
					}				
					else {
						Toast.makeText(this, result.getString("title")+" er ikke længere favorit.\n\nStedets arrangementer kommer kun "
								+ "i invitationer under MIN PROFIL, hvis de har rigtig underkategori.", Toast.LENGTH_LONG).show();
						heartView.setImageResource(R.drawable.heart_dark);
					}
				}
				catch (Exception e) {
					Log.e("JSON", "Favoriting", e);
					Toast.makeText(this, "Kunne ikke ændre favorit-status", Toast.LENGTH_SHORT).show();
				}
				break;
				
			// Writes the place data returned after a rating to the provider row, the same way as
			// the favorite branch.
			case RATE_PROCESS:
				try {
					
					JSONObject placeObject = result;
					int 
						placeId = placeObject.optInt("id"),
						catId = placeObject.optInt("categoryid");
					String 
						imageUrl = placeObject.optString("image_url"),
						latitude = placeObject.optString("latitude"),
						link = placeObject.optString("link"),
						longitude = placeObject.optString("longitude"),
						street = placeObject.optString("street"),
						city = placeObject.optString("city");
					int postcode = placeObject.optInt("postcode");
					String				
						tel = placeObject.optString("tel"),
						text = placeObject.optString("text");
					long 
						created = placeObject.getLong("timestamp_created"),
						modified= placeObject.getLong("timestamp_modified");
					String title = placeObject.optString("title");
					boolean   
						favorite = placeObject.optBoolean("favorite");
					ContentValues placeValues = new ContentValues();
					placeValues.put("place_cat_id", catId);
					placeValues.put("place_image_url", imageUrl);
					placeValues.put("place_latitude", latitude);
					placeValues.put("place_link_url", link);
					placeValues.put("place_longitude", longitude);
					placeValues.put("place_place_id", placeId);
					placeValues.put("place_street",  street);
					placeValues.put("place_city", city);
					placeValues.put("place_postcode", postcode);
					placeValues.put("place_tel", tel);
					placeValues.put("place_text", text);
					placeValues.put("place_time_created", created);
					placeValues.put("place_time_modified", modified);
					placeValues.put("place_title", title);
					placeValues.put("place_favorite", favorite);
					
					JSONArray ratings = placeObject.getJSONArray("ratings");
					placeValues.put("place_ratings_one_star", ratings.getInt(0));
					placeValues.put("place_ratings_two_star", ratings.getInt(1));
					placeValues.put("place_ratings_three_star", ratings.getInt(2));
					placeValues.put("place_ratings_four_star", ratings.getInt(3));
					placeValues.put("place_ratings_five_star", ratings.getInt(4));
					
					int updates = getContentResolver().update(Places.CONTENT_URI, placeValues, 
							"place_place_id = ?", 
							new String[] {""+placeId});
									
					if(updates==0) {
						throw new Exception("Kunne ikke opdatere stedet");
					}
									
					// The toast shows the star count the user sent (currentRating), not a score
					// computed from the returned counts.
					Toast.makeText(this, result.getString("title")+" har fået en "+currentRating+" stjernet bedømmelse", Toast.LENGTH_SHORT).show();
					
				}
				catch(Exception e) {
					Log.e("JSON", "Favoriting", e);
					Toast.makeText(this, "Kunne ikke bedømme sted", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public Object parseResultInBackground(JSONObject result, int processId) {
		return null;
	}

	@Override
	public void onStart() 
	{
	   super.onStart();
	   // The analytics session is opened here and closed in onStop, so it covers the time the
	   // screen is visible.
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() 
	{
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
}
