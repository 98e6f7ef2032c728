/*
 * Stand-in for Google Maps Android API v2's Polyline: a line on a GoogleMap, made by
 * GoogleMap.addPolyline from a copy of a PolylineOptions' points, colour and width.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

	private final List<LatLng> points;
	private final int color;
	private final float width;

	protected Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.getPoints());
		color = options.getColor();
		width = options.getWidth();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
