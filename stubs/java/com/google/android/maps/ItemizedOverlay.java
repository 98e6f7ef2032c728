/*
 * Stand-in for Google Maps Android API v1's ItemizedOverlay: an Overlay over a list of
 * OverlayItems that the subclass supplies through size() and createItem(int), cached by
 * populate(). A tap hits the item whose marker, centred on the item's point, contains it.
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the drawable's bottom centre sits on (0, 0).
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	/**
	 * Sets the bounds so the drawable's centre sits on (0, 0).
	 */
	protected static Drawable boundCenter(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads size() and createItem(i) for every item and caches the items for getItem.
	 */
	protected final void populate() {
		int n = size();
		ArrayList<Item> list = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Finds the item whose marker, centred on the item's projected point, contains the tap (the
	 * one with the nearest centre if several do) and calls onTap(index) for it.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point point = new Point();
		int hit = -1;
		long hitDistance = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			Drawable marker = item.getMarker(0);
			if (marker == null)
				marker = defaultMarker;
			int w = marker.getIntrinsicWidth();
			int h = marker.getIntrinsicHeight();
			// A bitmap is drawn at its own pixel size, which the intrinsic size of a drawable made
			// without Resources is not.
			if (marker instanceof BitmapDrawable && ((BitmapDrawable) marker).getBitmap() != null) {
				w = ((BitmapDrawable) marker).getBitmap().getWidth();
				h = ((BitmapDrawable) marker).getBitmap().getHeight();
			}
			projection.toPixels(item.getPoint(), point);
			long dx = tap.x - point.x;
			long dy = tap.y - point.y;
			if (Math.abs(dx) * 2 <= w && Math.abs(dy) * 2 <= h && dx * dx + dy * dy < hitDistance) {
				hit = i;
				hitDistance = dx * dx + dy * dy;
			}
		}
		return hit >= 0 && onTap(hit);
	}
}
