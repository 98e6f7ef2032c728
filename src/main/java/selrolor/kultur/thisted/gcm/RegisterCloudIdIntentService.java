/*
 * Registers the device with Google Cloud Messaging on the service's worker thread. It then passes
 * the registration id to the application object. If registration fails, it passes null instead, so
 * the application always hears the outcome.
 */
package selrolor.kultur.thisted.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import selrolor.kultur.thisted.CultureApplication;

public class RegisterCloudIdIntentService extends IntentService {
	
	public RegisterCloudIdIntentService() {
		super("RegisterCloudIdIntentService");
	}
    /**
     * The name argument is ignored, so both constructors give the worker thread the same name.
     */
    public RegisterCloudIdIntentService(String name) {
		super("RegisterCloudIdIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("DEBUG_PUSH", "HANDLEINTENT - THY()");
		String cloudId = null;
		try {
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(RegisterCloudIdIntentService.this);
	        // register blocks on network traffic, which is why it runs inside onHandleIntent
	        // rather than on the main thread.
	        cloudId = gcm.register("YOUR_GCM_SENDER_ID");
            Log.i("CLOUD_ID", "CLOUD_ID:" + cloudId);
            ((CultureApplication) getApplication()).registerCloudId(cloudId);
	    } catch (Exception e) {
	        // Any exception, from registration or from the hand-off above, ends here and reports
	        // null.
	        Log.e("", "", e);
	        ((CultureApplication) getApplication()).registerCloudId(null);
	    }
	}
}
