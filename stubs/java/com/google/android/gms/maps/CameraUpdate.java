/*
 * Stand-in for Google Maps Android API v2's CameraUpdate: a camera move for
 * GoogleMap.animateCamera, made by CameraUpdateFactory. Here it holds the target CameraPosition.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
