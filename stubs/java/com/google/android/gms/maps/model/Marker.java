/*
 * Stand-in for Google Maps Android API v2's Marker: a marker on a GoogleMap, made by
 * GoogleMap.addMarker from a MarkerOptions. The map that made it supplies remove() and
 * showInfoWindow().
 */
package com.google.android.gms.maps.model;

public abstract class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;

	protected Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Takes the marker (and its info window) off the map; does nothing if it is already gone.
	 */
	public abstract void remove();

	public abstract void showInfoWindow();
}
