/*
 * Shows one route's title, HTML description and header image, looked up by the route id passed in
 * the launching intent. Two tabs switch between a description container and an info container.
 * setupPictureGetter must run before the route is loaded, because it assigns the image loader and
 * display options that the header image uses. A directions button opens a maps URL built from the
 * lat and lng extras, and onStart and onStop open and close an analytics session.
 */
package selrolor.kultur.routes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import selrolor.kultur.providers.RouteModel;
import selrolor.kultur.thisted.R;

import org.json.JSONObject;

public class RouteInfoActivity extends CultureActivity{

	/**
	 * Defaults used until onCreate reads the intent; a routeId of -1 marks a missing id.
	 */
	long routeId=-1;
	String title=null;
	String body=null;
	String imgUrl=null;
	double lat=-1;
	double lon=-1;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		
		super.setContentView(R.layout.route_item_info);
		
		setupPictureGetter();
		
		ImageView backButton = (ImageView) findViewById(R.id.places_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
				
			}
		});
		
		
		
		Intent i = getIntent();
		
		// Without a routeId extra the activity finishes, and none of the view setup in the else
		// branch runs.
		routeId = i.getLongExtra("routeId", -1);
		if (routeId==-1)
			finish();
		else {
			// Coordinates fall back to 0 when the extras are absent; only the directions link
			// reads them.
			lat = i.getDoubleExtra("lat", 0);
			lon = i.getDoubleExtra("lng", 0);
			Cursor cur = getContentResolver().query(RouteModel.CONTENT_URI, new String[]{
					RouteModel.ROUTE_ID,
					RouteModel.TITLE,
					"route_desc",
					"route_image_url",
			}, RouteModel.ROUTE_ID+" = ? ", new String[]{routeId+""}, null);
			
			// Columns are read by their position in the projection above: 1 is the title, 2 is
			// route_desc and 3 is route_image_url. With no matching row, title, body and imgUrl
			// stay null.
			if (cur.moveToFirst()) {
				title = cur.getString(1);
				imgUrl = cur.getString(3);
				body = cur.getString(2);
			}
			cur.close();
			
			TextView headLine,headerText,bodyText;
			ImageView headImage = (ImageView) findViewById(R.id.place_head_image);
			headerText=(TextView) findViewById(R.id.place_header_text);
			headLine=(TextView) findViewById(R.id.place_desc_text_headline);
			bodyText=(TextView) findViewById(R.id.place_desc_text_body);

			// A null or empty URL shows the bundled default picture; otherwise the loader fetches
			// the image asynchronously with the caching options.
			if (imgUrl == null || imgUrl.equals(""))
			{
				headImage.setImageResource(R.drawable.place_default);
				headImage.setVisibility(View.VISIBLE);
			}
			else
			{
				imageLoader.displayImage(imgUrl, headImage,options);
			}
			
			headerText.setText(title);
			headLine.setText(title);
			bodyText.setText(Html.fromHtml(body));

			TextView infoHeadline = (TextView) findViewById(R.id.place_info_place_title);
			infoHeadline.setText(title);
			
			
			final View placesDescButton = findViewById(R.id.places_info_desc);
			final View placesInfoButton = findViewById(R.id.places_info_info);
			// The description tab starts selected; each tab listener highlights its own button,
			// greys the other and shows only its own container.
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
			
			View destinationButton = findViewById(R.id.place_info_directions_button);
			destinationButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// daddr sets the destination, so lat 56.9 and lon 8.7 give a URL ending in
					// daddr=56.9,8.7.
					String uri = "http://maps.google.com/maps?daddr="+ lat + ","+lon; 

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);

					
				}
			});
			
			

			
		}
		
		
	}
	
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Configures the ImageLoader singleton with memory caching and disk caching under the app's
	 * own cache directory; it must run before any displayImage call.
	 */
	private void setupPictureGetter()
	{
		// Get singleton instance of ImageLoader
				imageLoader = ImageLoader.getInstance();

				// Create directory for cache images
				File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "UniversalImageLoader/Cache");

				options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
				
				// Create configuration for ImageLoader
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(10)
				.discCacheFileCount(200)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir)) // You can pass your own disc cache implementation
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.build();

				// Initialize ImageLoader with configuration
				imageLoader.init(config);
	}
	
	/**
	 * Always returns null, whatever JSON or request type it is given.
	 */
	public Object parseResultInBackground(JSONObject instance, int requestType) {
		return null;
	}

	public Context getContext() {
		return this;
	}
	

	@Override
	public void onStart()
	{
		super.onStart();
		// The session started here is ended in onStop, so it spans the activity's visible
		// lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	  public void onStop()
	  {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	  }
	
}
