/*
 * Stand-in for Google Maps Android API v2's SupportMapFragment: a support-library Fragment whose
 * view is the map. getMap() works as soon as the fragment is attached to its activity (for a
 * fragment declared in a layout, right after setContentView).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public GoogleMap getMap() {
		if (map == null && getActivity() != null)
			map = new GoogleMap(getActivity());
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().view;
	}
}
