package selrolor.kultur.thisted.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cloud messages (com.google.android.c2dm.intent.RECEIVE) and hands each one, with its
 * extras, to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Intent service = new Intent(context, GcmIntentService.class);
			service.putExtras(intent);
			context.startService(service);
		}
	}
}
