/*
 * Stand-in for Google Maps Android API v1's MapActivity: the Activity a MapView must live in.
 * Here it is a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
