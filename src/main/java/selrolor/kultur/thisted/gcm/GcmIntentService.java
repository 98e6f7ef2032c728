package selrolor.kultur.thisted.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import selrolor.kultur.frontpage.FrontPageActivity;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.thisted.R;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {

    /**
     * The name argument is ignored, so both constructors give the worker thread the same name.
     */
    public GcmIntentService(String name) {
		super("GcmIntentServiceThisted");
	}
    /**
     * The system creates the service through this no-argument constructor.
     */
    public GcmIntentService() {
    	super("GcmIntentServiceThisted");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras is dropped without any notification.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types that
             * are not recognized are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Send errors and deleted-message reports also raise the same user notification,
                // not only real messages.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.i("", "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification("Received: " + extras.toString());
                Log.i("", "Received: " + extras.toString());
            }
        }
    }
    
    
    // Posts a notification that opens the news on the front page,
    // unless push has been switched off.
    private void sendNotification(String msg) {
    	// Push counts as on only while no "push_active" value is stored; any stored value switches
    	// notifications off.
    	boolean pushOn = KeyStore.getValue("push_active", null, this) == null;
    	if(pushOn) {
	        NotificationManager mNotificationManager = (NotificationManager)
	                this.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Tapping opens the front page with "toNews" set, so it shows the news.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	                new Intent(this, FrontPageActivity.class).putExtra("toNews", true), 0);
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.mitthy_icon)
	        .setContentTitle("Ny meddelse i Mit Thy")
	        .setAutoCancel(true);
	
	        mBuilder.setContentIntent(contentIntent);
	        // The notification id is always 0, so each new notification replaces the previous one
	        // and at most one is shown.
	        mNotificationManager.notify(0, mBuilder.getNotification());
    	}
    }
}
