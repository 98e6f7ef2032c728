/*
 * Stand-in for Google Maps Android API v1's Projection: converts between GeoPoints and MapView
 * pixels with the Web Mercator projection, the whole world being 256 * 2^zoom pixels wide. It is
 * a snapshot of the map's centre, zoom and size when MapView.getProjection() was called, so it
 * can be used off the UI thread and before layout.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final double worldSize;
	private final double left;
	private final double top;

	Projection(double centerLat, double centerLon, int zoom, int width, int height) {
		worldSize = worldSize(zoom);
		left = x(centerLon, worldSize) - width / 2.0;
		top = y(centerLat, worldSize) - height / 2.0;
	}

	/**
	 * Fills out, or a new Point when out is null, with the point's pixel position on the map.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = (int) Math.round(x(in.getLongitudeE6() / 1E6, worldSize) - left);
		out.y = (int) Math.round(y(in.getLatitudeE6() / 1E6, worldSize) - top);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint((int) Math.round(lat(top + y, worldSize) * 1E6), (int) Math.round(lon(left + x, worldSize) * 1E6));
	}

	static double worldSize(int zoom) {
		return Math.scalb(256.0, zoom);
	}

	static double x(double lon, double worldSize) {
		return (lon + 180) / 360 * worldSize;
	}

	static double y(double lat, double worldSize) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	static double lon(double x, double worldSize) {
		return x / worldSize * 360 - 180;
	}

	static double lat(double y, double worldSize) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
	}
}
