/*
 * Session start and end hooks with empty bodies; calling them does nothing.
 */
package selrolor.kultur.thisted;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String key){}
	
	public static void onEndSession(Context context){}
	
}
