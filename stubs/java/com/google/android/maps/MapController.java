/*
 * Stand-in for Google Maps Android API v1's MapController: moves a MapView's centre and sets its
 * zoom. Moves happen at once (no animation).
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, mapView.getZoomLevel());
	}

	/**
	 * Moves the map, then runs the runnable on the UI thread.
	 */
	public void animateTo(GeoPoint point, Runnable runnable) {
		animateTo(point);
		mapView.handler.post(runnable);
	}

	/**
	 * Sets the zoom level, kept within 1..21, and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.centerLat, mapView.centerLon, zoomLevel);
		return mapView.getZoomLevel();
	}
}
