/*
 * Stand-in for Google Maps Android API v2's GoogleMap: the camera, polylines, markers, info window
 * and listeners of one map, shown by its MapSurface. Camera moves happen at once (no animation).
 * There is no my-location layer.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface InfoWindowAdapter {
		/**
		 * The whole info window, or null for the default frame around getInfoContents.
		 */
		View getInfoWindow(Marker marker);

		/**
		 * The inside of the default frame, or null for the marker's title.
		 */
		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	static final float MIN_ZOOM = 2;
	static final float MAX_ZOOM = 21;

	final MapSurface view;
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	final List<Polyline> polylines = new ArrayList<Polyline>();
	final List<Marker> markers = new ArrayList<Marker>();
	InfoWindowAdapter infoWindowAdapter;
	OnMapClickListener onMapClickListener;
	OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap(Context context) {
		view = new MapSurface(context, this);
	}

	/**
	 * Accepted and ignored: the stand-in shows no location.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void animateCamera(CameraUpdate update) {
		setCamera(update.position);
	}

	void setCamera(CameraPosition position) {
		camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)),
				position.tilt, position.bearing);
		view.requestLayout();
		view.invalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return view.projection();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options) {
			@Override
			public void remove() {
				markers.remove(this);
				if (view.infoMarker == this)
					view.hideInfoWindow();
				view.invalidate();
			}

			@Override
			public void showInfoWindow() {
				if (markers.contains(this))
					view.showInfoWindow(this);
			}
		};
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options) {
		};
		polylines.add(polyline);
		view.invalidate();
		return polyline;
	}

	/**
	 * Removes every polyline and marker, and the info window.
	 */
	public void clear() {
		polylines.clear();
		markers.clear();
		view.hideInfoWindow();
		view.invalidate();
	}
}
