/*
 * Shows a picture handed over in CapturePicActivity.picData, lets the user rotate it and enter a
 * title and, in road-report mode, a category, then submits it. onCreate starts location updates,
 * decodes a downsampled and rotated bitmap into mBitmap, and wires the buttons. The upload button
 * runs a JSONTask with this activity as its JSONCallBackListener: getRequestObject waits for a
 * location fix, reverse-geocodes it and builds the request, and parseResult handles the reply. In
 * road-report mode parseResult opens an email chooser with the picture attached; otherwise it
 * starts UploadPictureTask with the server's upload URL, which posts mBitmap as JPEG, refreshes
 * spots and finishes.
 */
package selrolor.kultur.spotsystem;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selrolor.kultur.thisted.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.providers.ContentManager;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.thisted.R;

import org.json.JSONObject;

public class UploadPictureActivity extends CultureActivity implements JSONCallBackListener{

	/**
	 * Process id given to each JSONTask and matched in getRequestObject's switch.
	 */
	static final int REQUEST_UPDATE = 1;

	JSONTask requestUpload;
	
	Context mContext;
	/**
	 * 0 means the placeholder entry catItems[0] is selected; onCreate sets it to 0 before any
	 * dialog choice.
	 */
	int categoryId = -1;
	String activeTitle = "";
	/**
	 * Switches the whole screen between creating a spot and emailing a road report.
	 */
	boolean reportRoadHole = false;
	CharSequence[] catItems;
	Bitmap mBitmap; 
	
	LocationManager mLocationManager;
	SpotLocationListener locationListener;
	Location requestedLocation;
	List<String> providers;

	
	@SuppressLint("NewApi")
	@SuppressWarnings({ "deprecation" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.upload_pic);

		try{
			mContext = this;
			// In report mode the header is retitled and rethemed, the title field becomes a
			// comment field, and the category picker stays visible.
			reportRoadHole = this.getIntent().getBooleanExtra("reportRoadHole", false);

			if(reportRoadHole){
				TextView title = (TextView)findViewById(R.id.spot_header_text);
				title.setText("Godkend rapport");

				findViewById(R.id.spot_header_container).setBackgroundResource(R.drawable.top_use_commune);
				findViewById(R.id.spot_bottom_container).setBackgroundColor(getResources().getColor(R.drawable.usecommune_theme));

				TextView uploadText = (TextView)findViewById(R.id.spot_upload_text);
				uploadText.setText(R.string.email);
				EditText uploadCommentText = (EditText)findViewById(R.id.spot_upload_title);
				uploadCommentText.setHint(R.string.skriv_kommentar_);
				
			}else{
				//if not reporting a road hole, a spot is created: hide category assignment
				findViewById(R.id.spot_bottom_category_assignment).setVisibility(View.GONE);
			}

			// Runs before decoding so the fix can arrive while the user edits the title.
			manageLocation();
			
			// Copies the shared static buffer, then clears it so the static field no longer keeps
			// the picture alive after this point.
			byte[] picData = new byte[CapturePicActivity.picData.length];
			System.arraycopy(CapturePicActivity.picData, 0, picData, 0, CapturePicActivity.picData.length);
			CapturePicActivity.picData = null;
			
			final ImageView picView = (ImageView)findViewById(R.id.spot_picture_preview);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decode: fills outWidth and outHeight without allocating pixels, for
			// calculateInSampleSize.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(picData, 0, picData.length, options);

			int displayWidth = 0;
			int displayHeight = 0;
			
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2 ){
				Display display = getWindowManager().getDefaultDisplay(); 
				displayWidth = display.getWidth();  // deprecated
				displayHeight = display.getHeight();  // deprecated
			}else{
				Display display = getWindowManager().getDefaultDisplay(); 
				Point size = new Point();
				display.getSize(size);
				displayWidth = size.x;
				displayHeight = size.y;
			}
			
			// Caps the target at 600 px, so large screens do not request a full-size decode.
			if(displayWidth > 600) displayWidth = 600;
			if(displayHeight > 600) displayHeight = 600;
			
			options.inSampleSize = calculateInSampleSize(options, displayWidth, displayHeight);
			options.inJustDecodeBounds = false;
			mBitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length, options);

			
			// Camera shots are turned 90 degrees clockwise and gallery picks 90 degrees
			// counterclockwise before preview.
			if(!this.getIntent().getBooleanExtra("fromGallery", false)){
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			}else{
				Matrix matrix = new Matrix();
				matrix.postRotate(-90);
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			}
			picView.setImageBitmap(mBitmap);
			
			final TextView rotateButton = (TextView)findViewById(R.id.spot_rotate_button);
			rotateButton.setOnClickListener(new View.OnClickListener() {

				// Each press replaces mBitmap with a copy turned another 90 degrees; since the
				// upload and the report attachment read mBitmap, the rotation is what gets sent.
				public void onClick(View v) {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
					picView.setImageBitmap(mBitmap);
				}
			});

	
			View back = findViewById(R.id.spot_back_button);
			back.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Back sets RESULT_OK, while retake below finishes without setting a result,
					// so the caller receives RESULT_CANCELED.
					setResult(RESULT_OK);
					finish();
				}


			});

			View retake = findViewById(R.id.spot_retake);
			retake.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					finish();
				}
			});

			View upload = findViewById(R.id.spot_upload);
			upload.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {


					activeTitle = ((EditText)findViewById(R.id.spot_upload_title)).getText().toString();
					// A spot needs a non-empty title; a report may leave the comment empty but
					// needs a category above 0, since index 0 is the placeholder.
					if(activeTitle.equals("") && !reportRoadHole){
						Toast.makeText(mContext, "Giv dit spot en titel", Toast.LENGTH_SHORT).show();
					}else if(categoryId <= 0 && reportRoadHole){
						Toast.makeText(mContext, "Angiv en kategori", Toast.LENGTH_SHORT).show();
					}else{
						if(reportRoadHole){
							requestUpload = new JSONTask(UploadPictureActivity.this, "Samler rapport", REQUEST_UPDATE);

						}else{
							requestUpload = new JSONTask(UploadPictureActivity.this, "Samler Spot", REQUEST_UPDATE);
						}
						requestUpload.execute();
					}
				}
			});

			View category = findViewById(R.id.spot_category_assign);
			// Index 0 is the placeholder; the chosen index becomes categoryId and is also used as
			// catItems[categoryId] in the report email subject.
			catItems = new CharSequence[]{"Vælg kategori", "Kørebanebelægning vej (belægningsskader o.l.)", "Fortov (skader på fliser m.m.)", "Cykelsti (belægningsskader o.l.)", "Rendestendsbrønd (tilstoppet eller skader på rist)", "Renholdelse på gade og vej", "Skilte og kørebaneafmærkning", "Grøft og rabat", "Park og grønne områder", "Snerydning", "Glafførebekæmpelse", "Gadebelysning", "Hærværk", "Lysregulering", "Busstopsteder (renholdelse og fejl/mangler)", "Kørebaneafmærkning"};
			TextView katText = (TextView)findViewById(R.id.spot_category_text);
			katText.setText("Kategori: " + catItems[0]);
			categoryId = 0;
			category.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("Vælg en kategori");
					builder.setItems(catItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							TextView katText = (TextView)findViewById(R.id.spot_category_text);
							katText.setText("Kategori: " +catItems[item]);
							categoryId = item;
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

		}catch(OutOfMemoryError e){
			// Out-of-memory during decoding or rotating lands here; the buffer is dropped and the
			// activity ends so the user can retake.
			Log.e("Img", "eror", e);
			CapturePicActivity.picData = null;
			System.gc();
			Toast.makeText(mContext, "Kunne ikke håndtere spot, tag igen", Toast.LENGTH_SHORT).show();
			mLocationManager.removeUpdates(locationListener);
			finish();
		}catch(Exception e){
			Log.e("Img", "eror", e);
			CapturePicActivity.picData = null;
			System.gc();
			Toast.makeText(mContext, "Kunne ikke håndtere spot, tag igen", Toast.LENGTH_SHORT).show();
			mLocationManager.removeUpdates(locationListener);
			finish();
		}
	}

	@SuppressLint("ParserError")
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if(width > height){
				// Divides the smaller side by its target and rounds. Example: 2592x1944 with
				// 600x600 gives round(1944/600) = round(3.24) = 3; a 500x400 image stays at 1.
				inSampleSize = Math.round((float)height / (float)reqHeight);
			}else{
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}

	private void manageLocation(){
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		//add location listeners etc.
		locationListener = new SpotLocationListener();

		providers = mLocationManager.getProviders(true);
		for (String provider : providers) {
			// Minimum time and distance of 0 ask each enabled provider for updates as often as
			// available; the listener unregisters itself on the first fix.
			mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}
	}

	public class SpotLocationListener implements LocationListener{

		/**
		 * Written by the location callback and polled by getRequestObject; volatile makes the
		 * writes visible to the polling thread. location is assigned before hasLocation.
		 */
		volatile boolean hasLocation = false;
		volatile Location location = null;
		public void onLocationChanged(Location loc) {
			location = loc;
			hasLocation = true;
			// The first fix from any provider wins and stops all providers.
			mLocationManager.removeUpdates(locationListener);
		}

		public void onProviderDisabled(String provider) {			
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/**
	 * Filled by getRequestObject and reused in the success and failure toasts.
	 */
	String addressTitle = "";
	public JSONObject getRequestObject(int processId) {
		try{
			JSONObject object = new JSONObject();

			switch(processId){


			case(REQUEST_UPDATE):
				long delay = 0; //1 second apart
				long maxDelay = 15*1000; //15 seconds max
				// Polls once a second for a fix; the check allows delay up to 15000, so with no
				// fix it sleeps 16 times, about 16 seconds.
				while(!locationListener.hasLocation && delay <= maxDelay){
					Thread.sleep(1000);
					delay +=1000;
				}


				Location location = locationListener.location;
				// No fix within the wait ends the request with null.
				if(location == null){
					Log.i("SPOT", "Location null");
					return null;
				}
				Log.i("SPOT", "lat : " + location.getLatitude() + "lon : " + location.getLongitude());


				// The base host comes from the kultur.server system property, falling back to a
				// public reverse-geocoding service; results are requested in Danish.
				String url = System.getProperty("kultur.server", "http://maps.googleapis.com") + "/maps/api/geocode/json?latlng=" 
						+ location.getLatitude() + "," + location.getLongitude() + "&sensor=false&language=da";
				JSONObject addressObject = JSONTask.getJSONObject(url);
				// Takes the formatted address of the first result; an empty results array throws
				// and drops to the catch, returning null.
				addressTitle = ((JSONObject)addressObject.getJSONArray("results").get(0)).getString("formatted_address");
				Log.i("SPOT", addressObject.toString());
				
				JSONTask.putStandardValues(object);
				// Sent in both modes; for a plain spot it is 0.
				object.put("categoryid", categoryId);
				object.put("longitude", location.getLongitude());
				object.put("latitude", location.getLatitude());
				object.put("address", addressTitle);
				object.put("title", activeTitle);
				object.put("action", "pictureInfo");

				break;

			}
			Log.i("SPOT", object.toString());
			return object;
		}catch(Exception e){
			Log.i("SPOT", "request error", e);
		}

		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		//remove location listeners
		mLocationManager.removeUpdates(locationListener);
	}


	@Override
	protected void onResume() {
		super.onResume();
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}
	}

	public void parseResult(JSONObject result, int processId,
			Object parsedResult) {
		if(result == null){
			// Covers the no-fix and failed-request cases, since both yield a null result.
			Toast.makeText(mContext, "Kunne ikke samle spot.\n\nKontroller forbindelse til internet og GPS status", Toast.LENGTH_LONG).show();
		}else{
			Log.i("SPOT", result.toString());
			
			if(reportRoadHole){
				ArrayList<Uri> attachments = new ArrayList<Uri>();

				if(mBitmap != null){				
					// Saves the current bitmap to the media store and attaches the returned
					// content URI; the title carries the time in seconds.
					String path = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap,"Mit Thy rapport " + System.currentTimeMillis() / 1000, null);
					Uri pictureUri = Uri.parse(path);
					attachments.add(pictureUri);
				}
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
	    		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
	    		// categoryId is at least 1 here because the upload button rejects 0 in report
	    		// mode.
	    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hul i vej: " + catItems[categoryId]);            
	    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"reports@roadservice.example"});            
	    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" +
	    				"Rapportering af Hul i Vej:\n\nGeo: " + locationListener.location.getLatitude() + "," + locationListener.location.getLongitude()+ "\n\n"
	    				+ activeTitle + "\n\nMed Venlig Hilsen");
	    		emailIntent.setType("text/plain");
	    		startActivity(Intent.createChooser(emailIntent, "Send Email"));
	    		
			}else{

				try{
					// A server "Alert" object is shown as a toast and stops the upload.
					JSONObject alert = result.optJSONObject("Alert");
					if(alert != null){
						String msg = alert.getString("message");
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
						return;
					}
				}catch(Exception e){
					Log.e("SPOT", "upload error123", e);
				}
	
				try{
					//try to get upload URL
					String uploadUrl = result.getString("upload_url").replaceAll("\\\\", "");
					UploadPictureTask uploadTask = new UploadPictureTask(uploadUrl);
					uploadTask.execute();
				}catch(Exception e){
					Log.e("SPOT", "upload error", e);
					Toast.makeText(mContext, "Kunne ikke uploade Spot omkring " + addressTitle+ ".\n\nKontroller internet forbindelse.", Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	public Object parseResultInBackground(JSONObject result, int processId) {
		// No background parsing is done; all handling happens in parseResult.
		return null;
	}

	public Context getContext() {
		return this;
	}
	
	public class UploadPictureTask extends AsyncTask<Void,Void,String>{
		Dialog dialog;
		String url;
		
		public UploadPictureTask(String uploadURL){
			this.url = uploadURL;
			Log.i("SPOT", "uploading to: " + url);
		}
		
		@Override
		protected void onPreExecute() {
			// Indeterminate progress dialog, dismissed in onPostExecute.
			dialog = ProgressDialog.show(mContext, "", "Uploader Spot", true);
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();			
			// JPEG at quality 75 of the current, possibly rotated, bitmap.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			
			return JSONTask.uploadPicture(url, baos.toByteArray());
		}
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Only a body that trims to "200" counts as success; both branches finish with
			// RESULT_OK.
			if(result != null && result.trim().equals("200")){
				Toast.makeText(mContext, "Spot uploadet! Kan snart findes omkring: " + addressTitle + "\n\nOpdaterer...", Toast.LENGTH_LONG).show();

				// Triggers a spot refresh so the new spot can show up once the server lists it.
				ContentManager cm = new ContentManager(mContext, false, ContentManager.GET_SPOTS);
				cm.retrieveCultureData();
				setResult(RESULT_OK);
				finish();
			}else{
				Toast.makeText(mContext, "Kunne ikke uploade Spot omkring " + addressTitle+ ".\n\nKontroller internet forbindelse.", Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	@Override
	public void onStart()
	{
		// Ties an analytics session to the visible lifetime: started in onStart and ended in
		// onStop.
		super.onStart();
		//	Flurry log Start session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		//	Flurry log end session
		FlurryAgent.onEndSession(this);
	}
}
