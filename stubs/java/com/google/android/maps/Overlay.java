/*
 * Stand-in for Google Maps Android API v1's Overlay: something MapView draws above the map and
 * hands touches and taps to. The base draws nothing and handles nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Gets every touch event on the map before the map itself; returning true consumes it.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Called for a tap (a touch released without dragging) at point p; returning true stops the
	 * tap from reaching the overlays below.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
