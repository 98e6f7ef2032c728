/*
 * Stand-in for Google Maps Android API v1's OverlayItem: a point with a title, a snippet and an
 * optional marker drawable.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	/**
	 * The marker set with setMarker, or null; ItemizedOverlay then uses its default marker.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
