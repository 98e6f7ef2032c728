/*
 * Activity that downloads all app content in one JSON POST and hands each section to
 * ContentManager while showing progress. Retrieval starts at once when the launching intent
 * carries justFetch; otherwise it waits for a button. Continue opens the login activity and
 * fetches only when that returns RESULT_OK, while cancel fetches without logging in.
 * FirstContentTask does the request and parsing off the main thread and posts step text and byte
 * progress back to the UI. On success it schedules the next sync and finishes with RESULT_OK; on
 * failure it shows both buttons again so the user can retry.
 */
package selrolor.kultur.thisted;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.providers.ContentManager;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.thisted.gcm.RegisterCloudIdIntentService;
import selrolor.kultur.ui.LoadBar;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ParserError", "ParserError" })
public class GetContentActivity extends CultureActivity
{
		
	public static final int GET_ALL = 999;
	public static final int GET_PLACE_CATEGORIES = 1;
	public static final int GET_PLACES = 2;
	public static final int GET_EVENT_CATEGORIES = 3;
	public static final int GET_EVENTS = 4;
	public static final int GET_SPOTS = 5;
	

	Context mContext;
	TextView progressText;
	TextView headline;
	LoadBar loader;
	
	
	Button continueButton, cancelButton;
	ContentResolver resolver;
	
	private int activityState = STATE_PROFILE;
	private static final int STATE_PROFILE = 11;
	
	private static final int STATE_CONTENT = 22;
	private static final int STATE_DONE = 33;
	
	// Written by postRequest on the background thread and read by the progress runnable on the UI
	// thread. The total is the response Content-Length, which HttpURLConnection reports as -1 when
	// the server sends none.
	long totalResponseLength;
	long progressLength;
	
	private  HttpClient hClient;
	private  HttpPost hPost;
	private JSONObject reqAction;
	// Request code that lets onActivityResult recognise the result of the login activity.
	private int LOGIN_INTENT =1233221;
	// The endpoint comes from the kultur.server system property when it is set, else from a
	// built-in base, with the JSON plugin path appended.
	String urlString = System.getProperty("kultur.server", "https://webservice.appvaerk.example") + "/plugins/mitthy/json";
	
	// Hides both buttons so no second fetch is started from them while one runs, then shows the
	// loader. A new FirstContentTask is created on each attempt because an AsyncTask instance can
	// execute only once.
	public void setupContentRetrieval(){
		
		continueButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		
		loader.setVisibility(View.VISIBLE);
		progressText.setText("Opretter forbindelse (1 / 8)");
		
		FirstContentTask fetchAll = new FirstContentTask();
		fetchAll.execute();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	
		// Any other request code, or a login that does not return RESULT_OK, leaves the screen
		// unchanged.
		if(requestCode==LOGIN_INTENT && resultCode==RESULT_OK){	
			setupContentRetrieval();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		
		setContentView(R.layout.get_content_dialog);
		
		resolver = getContentResolver();
		progressText = (TextView)findViewById(R.id.cdialog_progress_text);
		headline = (TextView)findViewById(R.id.cdialog_headline);
		loader = (LoadBar)findViewById(R.id.cdialog_loader);
		
		continueButton = (Button)findViewById(R.id.cdialog_continue_button);
		cancelButton = (Button)findViewById(R.id.cdialog_cancel_button);
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent login = new Intent(GetContentActivity.this, LoginFacebookActivity.class);
		    	startActivityForResult(login, LOGIN_INTENT);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setupContentRetrieval();
			}
		});
		
		// Without this extra, nothing is fetched until one of the buttons is pressed.
		boolean justFetch = getIntent().getBooleanExtra("justFetch", false);
		if(justFetch){
			headline.setText("Synkroniserer Mit Thy");
			setupContentRetrieval();
		}
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	// Sends the request as a UTF-8 JSON body and returns the parsed reply. It returns null when
	// the status is not 200 or anything throws, including unparsable JSON, and the caller treats
	// null as failure. Because the method is synchronized on the activity, overlapping calls run
	// one at a time.
	private synchronized JSONObject postRequest(JSONObject request) {
        JSONObject response = null;
        HttpURLConnection httpConn = null;
  
        try {
              URL url = null;
              
              try {
                    url = new URL(urlString);
              } 
              catch (MalformedURLException e) {
                    Log.e("", "", e);
              }
  
              httpConn = (HttpURLConnection) url.openConnection();
  
              String data = request.toString();
  
              httpConn.setRequestMethod("POST");
              httpConn.setRequestProperty("Content-Type", "application/json");
              httpConn.setRequestProperty("Accept", "application/json");
              httpConn.setUseCaches(false);
              httpConn.setDoInput(true);
              httpConn.setDoOutput(true);
              
              // The body has to be written before getResponseCode, because that call completes the
              // request.
              DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
              wr.write(data.getBytes("UTF-8"));
              wr.flush();
              wr.close();
  
              int status = httpConn.getResponseCode();
  
              if (status == HttpURLConnection.HTTP_OK) 
              {
            	  totalResponseLength = httpConn.getContentLength();
            	  progressLength = 0;
            	  
            	  final Runnable updater = new Runnable() {
						public void run() {
							loader.setProgress(progressLength, totalResponseLength);
						}
					};
            	  
            	  InputStream inputStream = httpConn.getInputStream();
            	  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            	  
            	  // Update the progress bar on every 300th byte read
            	  int c,u =0;
            	  // Reads one byte at a time. Because u is post-incremented from 0, an update is
            	  // posted at bytes 1, 301, 601 and so on, rather than once per byte.
            	  while ((c = inputStream.read()) != -1) { 
            		  buffer.write(c);
            	    ++progressLength;
            	    if (u++ % 300 == 0) {
            	      runOnUiThread(updater);
            	    }
            	  }
            	  
                  // Decoded only after the whole body is buffered, so multi-byte UTF-8 characters
                  // are never split across reads.
                  String responseString = new String(buffer.toByteArray(), "UTF-8");
  
                  response = new JSONObject(responseString);
              }
        } catch (Exception e) {
              Log.e("JsonTask", "Http fejl", e);
              e.printStackTrace();
        } finally {
              if (httpConn != null) httpConn.disconnect();
        }
  
        return response;
  }
	
	// Called from doInBackground before the content request is built; it only starts the
	// registration service.
	public void tryCloudId(){
		Intent cloudIntent=new Intent(this, RegisterCloudIdIntentService.class);
		startService(cloudIntent);
	}
	// The String progress values are step messages for progressText, and the Boolean result
	// chooses between the success path and the retry path in onPostExecute.
	public class FirstContentTask extends AsyncTask<Void, String, Boolean>
	{
		Object data;
		
		@Override
		protected void onProgressUpdate(String... values)
		{
			// Each value overwrites the last, so only the final one stays visible.
			for(String s : values) progressText.setText(s);
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try 
			{
				
				tryCloudId();
				
				JSONObject request = new JSONObject();
				request.put("action", "all");		
				
				/**
				 * ALLE STEDER SKAL HENTES - OPDATÉR TIME STAMP
				 */
				
				long requestTime = System.currentTimeMillis();
				
				String username = KeyStore.getValue("culture_username", "", mContext);
				String password = KeyStore.getValue("culture_password", "", mContext);
				
				// Credentials are sent only when both stored values are non-empty; otherwise the
				// request carries only action and deviceId.
				if(!username.equals("") && !password.equals("")){
					request.put("username", username);
					request.put("password", password);
				}
											
				

				request.put("deviceId", CultureApplication.deviceId);
				publishProgress("Henter Data (2 / 8)");
				
				// A null reply ends the task as a failure before any section reaches
				// ContentManager.
				JSONObject resultObject = postRequest(request);
				if (resultObject == null)
				{
					Log.i("JSON", "NULL RESULT");
					return false;
				}
				
				// EVENT CATEGORIES
				{
					// Every section must be present. getJSONObject and getJSONArray throw
					// JSONException on a missing key, and the catch below turns that into failure
					// after earlier sections have already been handed to ContentManager.
					publishProgress("Sætter Kategorier (3 / 8)");
					JSONObject allEventCategories = resultObject.getJSONObject("eventCategories");
					JSONArray kategories = allEventCategories.getJSONArray("categories");
					ContentManager.parseEventCategories(kategories, resolver, true);
				}
				
				// PLACE CATEGORIES
				{
					JSONObject allPlaceCategories = resultObject.getJSONObject("placeCategories");
					JSONArray kategories = allPlaceCategories.getJSONArray("categories");
					ContentManager.parsePlaceCategories(kategories, resolver, true);
				}
				
				// PLACES
				{
					publishProgress("Sætter Steder  (4 / 8)");
					JSONObject allPlaces = resultObject.getJSONObject("places");
					JSONArray steder = allPlaces.getJSONArray("places");
					ContentManager.parsePlaces(steder, resolver, true);	
				}
				
				// EVENTS
				{
					publishProgress("Sætter Events (5 / 8)");
					JSONObject allEvents = resultObject.getJSONObject("events");
					JSONArray begivenheder = allEvents.getJSONArray("events");		
					ContentManager.parseEvents(begivenheder, resolver, true);
				}
				
				// SPOTS
				{
					publishProgress("Sætter Spots (6 / 8)");
					JSONObject allSpots = resultObject.getJSONObject("spots");
					JSONArray spots = allSpots.getJSONArray("spots");
					ContentManager.parseSpots(spots, resolver, true);
				}
				
				// ARTICLES
				{
					publishProgress("Sætter Artikelsider (7 / 8)");
					JSONObject allArticles = resultObject.getJSONObject("articles");
					JSONArray articles = allArticles.getJSONArray("articles");
					ContentManager.parseArticles(articles, resolver, true);
				}
				
				// ROUTES
				{
					publishProgress("Sætter Ruter (8 / 8)");
					JSONObject allRoutes = resultObject.getJSONObject("routes");
					JSONArray routes = allRoutes.getJSONArray("routes");
					ContentManager.parseRoutes(routes, resolver, true);
				}
				
				// Stores the time captured before the request was sent. It is written only after
				// all seven sections have parsed, so a failed run never updates it.
				KeyStore.putValue("all_last_updated", requestTime + "", mContext);
				publishProgress("Alt hentet");
			} 
			catch (Exception e)
			{
				Log.e("CM", "error", e);
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// On success, key "0" is set to "1" and the daily sync time is set to hour 16 with a
			// random minute from 0 to 59, e.g. 16:37. The next update is then scheduled before the
			// activity returns RESULT_OK.
			if(result){
				
				Random ran=new Random();
				Toast.makeText(mContext, "Indhold hentet, velkommen til Mit Thy", Toast.LENGTH_SHORT).show();
				KeyStore.putValue("0", "1", mContext);
				KeyStore.putValue("sync_hour", "16", mContext);
				KeyStore.putValue("sync_minute", ran.nextInt(60) + "", mContext);
				SyncManager.setupNextUpdate(mContext);
				setResult(RESULT_OK);
				finish();
			}else {
				Toast.makeText(mContext, "Indehold kunne ikke hentes - kontroller netværksforbindelse", Toast.LENGTH_SHORT).show();
				// The buttons come back so the user can log in or retry anonymously;
				// setAnimation(null) clears any animation set on the loader.
				loader.setVisibility(View.VISIBLE);
				loader.setAnimation(null);
				progressText.setText("Kunne ikke hente data");
				continueButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back always finishes with RESULT_CANCELED and consumes the key, even while a fetch is
	    // running.
	    switch (keyCode) {
	      case KeyEvent.KEYCODE_BACK:
	    	 setResult(RESULT_CANCELED);
	         finish();
	         return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	  }
	
	// Returns the registration id cached under CLOUD_ID when present; otherwise it registers with
	// Google Cloud Messaging, caches the new id and returns it. register makes a network call, so
	// this must run off the main thread. On any failure it logs and returns null without caching,
	// so a later call tries again.
	public static String getCloudId(Context ctx){
		String cloudId;
		if((cloudId=KeyStore.getValue("CLOUD_ID", null, ctx))!=null){
			return cloudId;
		}
		try {
			  GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
			  String regid = gcm.register("YOUR_GCM_SENDER_ID");
			  Log.i("CLOUD_ID","CLOUD_ID registered");
			  KeyStore.putValue("CLOUD_ID", regid, ctx);
			  return regid;
			} catch (Exception ex) {
				Log.e("","",ex);
			}
		return null;
	}
	
}
