/*
 * Lets the user take a photo with the device camera or pick one from the gallery, then hands the
 * image bytes to UploadPictureActivity. onResume opens the camera and wires the buttons through
 * setupCameraAndPreview, and onPause releases the camera. Both the capture callback and the
 * gallery result end in startUpload. startUpload stores the bytes in the static picData and starts
 * the upload screen for a result. A successful upload result closes this screen. The
 * reportRoadHole extra changes the header text and colours and is passed on to the upload screen.
 */
package selrolor.kultur.spotsystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import selrolor.kultur.thisted.FlurryAgent;

import java.io.ByteArrayOutputStream;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.thisted.R;

@SuppressLint({ "ParserError", "ParserError", "ParserError", "ParserError" })
public class CapturePicActivity extends CultureActivity {
	// Request code for the upload screen; only a RESULT_OK answer to it finishes this activity.
	final static int UPLOAD_INTENT = 111;
	
	Context mContext;
	CameraPreview mPreview;
	Camera mCamera;
	// Request code for the image chooser started by the choose button.
	protected static final int SELECT_PICTURE = 312541;
	// Current flash mode, first read from the camera parameters and then cycled by the flash
	// button.
	String blitzMode;
	Bitmap mBitmap;
	// Carries the image bytes to UploadPictureActivity through a static field instead of an intent
	// extra; each startUpload overwrites it.
	public static byte[] picData;
	
	boolean reportRoadHole = false;
	// Set just before each startUpload call and sent with it as the "fromGallery" extra.
	boolean fromGallery = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.capture_pic);
		mContext = this;
		
		// When true, the header is retitled and recoloured here, and startUpload forwards the same
		// flag.
		reportRoadHole = this.getIntent().getBooleanExtra("reportRoadHole", false);
		if(reportRoadHole) {
			((TextView) findViewById(R.id.spot_header_text)).setText("Fang hul i vej");
			findViewById(R.id.spot_header_container).setBackgroundResource(R.drawable.top_use_commune);
			findViewById(R.id.spot_bottom_container).setBackgroundColor(this.getResources().getColor(R.drawable.usecommune_theme));
		}


	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == UPLOAD_INTENT && resultCode == RESULT_OK) {
			finish();
		}
		else if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
			
			// Gallery path: resolves the content Uri to a file path, decodes it, re-encodes it as
			// PNG and uploads those bytes.
			Uri selectedImageUri = data.getData();


			try {
				String selectedImagePath = getPath(selectedImageUri);
				setupCameraAndPreview();
				Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
				
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				
				byte[] byteArray = stream.toByteArray();
				
				fromGallery = true;
				startUpload(byteArray);
			} catch(OutOfMemoryError ex) {
				Toast.makeText(this, "Kunne ikke håndtere billede, prøv igen", Toast.LENGTH_SHORT).show();
			} catch(Exception e) {
				Log.e("", "", e);
				 Toast.makeText(this, "Kunne ikke håndtere billede, prøv igen.", Toast.LENGTH_SHORT).show();
			}
			
			
		}
	}

	// Opens the camera and rebuilds the preview and button listeners. It runs on every onResume,
	// because onPause releases the camera; a camera still held (a gallery pick opens one before
	// onResume) is released first. If no camera opens, none of the listeners are set here.
	private void setupCameraAndPreview() {
		System.gc();
		if (mCamera != null)
			mCamera.release();
		mCamera = getCameraInstance();
		if(mCamera == null) {
			Log.i("", "no camera avaliable");
			Toast.makeText(mContext, "Kamera ikke tilgængeligt", Toast.LENGTH_SHORT).show();
		}
		else {

			// Turns the preview 90 degrees to match a portrait screen.
			mCamera.setDisplayOrientation(90);

				final Camera.Parameters params  = mCamera.getParameters();

				// getFlashMode returns null when the camera has no flash; in that case the button
				// is hidden.
				blitzMode = params.getFlashMode();
				
				final TextView blitzButton = (TextView) findViewById(R.id.spot_flash_button);
				if (blitzMode == null)
					blitzButton.setVisibility(View.GONE);
				else
					blitzButton.setText("Blitz:\n"+blitzMode);
				blitzButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cycles on → auto → off → on. Any other mode, such as torch or red-eye,
						// goes to off. The change is applied to the params snapshot captured in
						// this setup.
						if(blitzMode.equals(Camera.Parameters.FLASH_MODE_ON))
							blitzMode = Camera.Parameters.FLASH_MODE_AUTO;
						else if(blitzMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
							blitzMode = Camera.Parameters.FLASH_MODE_OFF;
						}
						else if(blitzMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
							blitzMode = Camera.Parameters.FLASH_MODE_ON;
						}
						else
							blitzMode = Camera.Parameters.FLASH_MODE_OFF;
						params.setFlashMode(blitzMode);
						if(mCamera != null)
							mCamera.setParameters(params);
						
						blitzButton.setText("Blitz:\n"+blitzMode);


					}
				});
				// Create our Preview view and put it in the preview frame.
				FrameLayout preview = (FrameLayout) findViewById(R.id.spot_camera_preview);
				// Clears any earlier preview, since this runs again on every resume and would
				// otherwise stack previews.
				preview.removeAllViews();
				mPreview = new CameraPreview(this, mCamera);
				preview.addView(mPreview);

				// Add a listener to the Capture button
				View captureButton = findViewById(R.id.spot_capture_image_button);
				captureButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// get an image from the camera
								if(mCamera == null) {
									// Reopens the camera if it is gone. takePicture's third
									// callback receives the JPEG bytes, so mPicture gets JPEG
									// data.
									setupCameraAndPreview();
								}
								if(mCamera != null)
									mCamera.takePicture(null, null, mPicture);
							}
						}
						);

				View chooseButton = findViewById(R.id.spot_choose_image_button);
				chooseButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
		                        intent.setType("image/*");
		                        intent.setAction(Intent.ACTION_GET_CONTENT);
		                        // Lets the user choose any image type; the choice comes back to
		                        // onActivityResult under SELECT_PICTURE.
		                        startActivityForResult(Intent.createChooser(intent,
		                                "Select Picture"), SELECT_PICTURE);
							}
						}
						);
		}
	}
	
	// Queries the MediaStore DATA column for the Uri and returns that column's value in the first
	// row.
	public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
}

	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	// Opens the default camera. Any exception yields null, which setupCameraAndPreview reports
	// with a toast.
	public static Camera getCameraInstance()
	{
		Camera c = null;

		try
		{
			c = Camera.open(); // attempt to get a Camera instance
		}
		catch (Exception e)
		{
			//       Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}




	// Sends the camera's JPEG bytes straight to upload, marked as not from the gallery.
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
			fromGallery = false;
			startUpload(data);
		
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null)
			mCamera.release();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setupCameraAndPreview();
	}
	
	private void startUpload(byte[] data) {
		Intent uploadPicIntent = new Intent(mContext, UploadPictureActivity.class);
		// The upload screen reads the bytes from this static field, so it must be set before the
		// activity starts.
		CapturePicActivity.picData = data;
		uploadPicIntent.putExtra("reportRoadHole", this.getIntent().getBooleanExtra("reportRoadHole", false));
		uploadPicIntent.putExtra("fromGallery", fromGallery);
		startActivityForResult(uploadPicIntent, UPLOAD_INTENT);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // The session begun here is closed in onStop.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}


    	
    	
  
}
