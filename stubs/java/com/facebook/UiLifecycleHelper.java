// Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x: only the members
// that LoginFacebookActivity calls.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps an active session and, while the activity is resumed, tells the callback of its
 * state changes.
 */
public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(activity));
	}

	public void onResume() {
		if (callback != null)
			Session.addActiveCallback(callback);
	}

	/**
	 * The stand-in signs in without an activity of its own, so no result comes back here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
		if (callback != null)
			Session.removeActiveCallback(callback);
	}

	public void onDestroy() {
	}

	/**
	 * The session lives in the process, so there is nothing to save.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}
}
