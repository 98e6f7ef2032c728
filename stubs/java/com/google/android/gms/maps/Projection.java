/*
 * Stand-in for Google Maps Android API v2's Projection: converts between LatLngs and pixels on
 * the map view with the Web Mercator projection, the whole world being 256 dp * 2^zoom wide. It is
 * a snapshot of the camera and the view's size when GoogleMap.getProjection() was called.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

	private final double worldSize;
	private final double left;
	private final double top;

	Projection(LatLng target, float zoom, int width, int height, float density) {
		worldSize = 256 * density * Math.pow(2, zoom);
		left = (target.longitude + 180) / 360 * worldSize - width / 2.0;
		top = y(target.latitude) - height / 2.0;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((location.longitude + 180) / 360 * worldSize - left),
				(int) Math.round(y(location.latitude) - top));
	}

	LatLng fromScreenLocation(double x, double y) {
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (top + y) / worldSize))));
		return new LatLng(lat, (left + x) / worldSize * 360 - 180);
	}

	private double y(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
