/*
 * Holds the login state and device details in static fields shared across the app. onCreate fills
 * deviceId and appVersion, so code reading them must run after the Application is created.
 * isLoggedIn reads the static credentials, and clearUserData empties them both in memory and in
 * KeyStore.
 */
package selrolor.kultur.thisted;

import selrolor.kultur.providers.CultureKeys;
import selrolor.kultur.providers.KeyStore;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class CultureApplication extends Application {

	private static final String TAG = "Culture";

	/**
	 * Empty strings mean logged out, and isLoggedIn treats null the same way.
	 */
	public static String username = "";
	public static String password = "";
	public static String sessionKey = "";
	public static String facebookAccessToken;
	public static String deviceId;
	public static String appVersion;
	public static long timeElapsed = 0;
	public static boolean SHOW_NOTIFICATIONS = true;

	@Override
	public void onCreate() {
		super.onCreate();
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// An unknown package leaves the version empty instead of null.
			appVersion = "";
		}
	}

	public static boolean isLoggedIn() {
		// A session key alone is enough, but a username without a password is not.
		return (sessionKey != null && !"".equals(sessionKey))
				|| (username != null && !"".equals(username) && password != null && !"".equals(password));
	}

	public static void clearUserData(Context context) {
		username = "";
		password = "";
		sessionKey = "";
		facebookAccessToken = null;
		for (String key : new String[] { CultureKeys.USERNAME, CultureKeys.PASSWORD, CultureKeys.SESSION_KEY,
				CultureKeys.USER_ID, CultureKeys.FACEBOOK_ACCESS_TOKEN, CultureKeys.FACEBOOK_USER_ID }) {
			// Each key gets an empty string written over it rather than being removed.
			KeyStore.putValue(key, "", context);
		}
	}

	public static int getScreenWidth(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	public static void LogVerbose(String format, Object... args) {
		// Uses String.format rules, so each placeholder needs a matching argument.
		Log.v(TAG, String.format(format, args));
	}

	public static void LogWarn(String format, Object... args) {
		Log.w(TAG, String.format(format, args));
	}

	public void registerCloudId(String cloudId) {
		if (cloudId != null) {
			KeyStore.putValue(CultureKeys.CLOUD_ID, cloudId, this);
		}
	}
}
