/*
 * Stand-in for Google Maps Android API v1's MapView: a plain ViewGroup that keeps a centre and a
 * zoom level (see Projection), paints a solid background instead of map tiles (another colour in
 * satellite mode; nothing is fetched), draws its overlays, gives every touch to the overlays and
 * then turns a touch released without dragging into onTap, pans on drag, zooms with drawn +/-
 * buttons when built-in zoom controls are on, and lays out children with MapView.LayoutParams at
 * their projected point.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int MAP_COLOR = Color.rgb(229, 227, 223);
	private static final int SATELLITE_COLOR = Color.rgb(46, 62, 48);

	volatile double centerLat;
	volatile double centerLon;
	private volatile int zoom = MIN_ZOOM;
	private boolean satellite;
	private boolean builtInZoomControls;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Lays a child out relative to its projected point; alignment says which part of the child
	 * sits on the point.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		final GeoPoint point;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return new Projection(centerLat, centerLon, zoom, getWidth(), getHeight());
	}

	public int getZoomLevel() {
		return zoom;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
		invalidate();
	}

	void moveTo(double lat, double lon, int zoomLevel) {
		centerLat = lat;
		centerLon = lon;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = getProjection();
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				x = p.x - (horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0);
				y = p.y - (vertical == Gravity.CENTER_VERTICAL ? h / 2 : vertical == Gravity.BOTTOM ? h : 0);
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	/**
	 * Background, then the overlays in list order (each drawn once, with shadow false), then the
	 * child views, then the zoom buttons.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
		if (builtInZoomControls) {
			drawZoomButton(canvas, zoomButton(true), "+");
			drawZoomButton(canvas, zoomButton(false), "\u2212");
		}
	}

	private Rect zoomButton(boolean in) {
		float density = getResources().getDisplayMetrics().density;
		int size = (int) (40 * density);
		int margin = (int) (8 * density);
		int right = getWidth() - margin - (in ? 0 : size);
		return new Rect(right - size, getHeight() - margin - size, right, getHeight() - margin);
	}

	private void drawZoomButton(Canvas canvas, Rect r, String label) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(220, 255, 255, 255));
		canvas.drawRect(r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		canvas.drawRect(r, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r.height() * 0.6f);
		canvas.drawText(label, r.exactCenterX(), r.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
	}

	/**
	 * Every event goes to the overlays first (top one first); one returning true consumes it.
	 * Otherwise a drag pans the map, and a release without dragging either presses a zoom button
	 * or is given to the overlays' onTap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).onTouchEvent(event, this))
				return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				dragging = true;
			if (dragging) {
				double size = Projection.worldSize(zoom);
				moveTo(Projection.lat(Projection.y(centerLat, size) + lastY - y, size),
						Projection.lon(Projection.x(centerLon, size) + lastX - x, size), zoom);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging)
				tap((int) x, (int) y);
			break;
		}
		return true;
	}

	private void tap(int x, int y) {
		if (builtInZoomControls && zoomButton(true).contains(x, y)) {
			controller.setZoom(zoom + 1);
			return;
		}
		if (builtInZoomControls && zoomButton(false).contains(x, y)) {
			controller.setZoom(zoom - 1);
			return;
		}
		GeoPoint point = getProjection().fromPixels(x, y);
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).onTap(point, this))
				return;
		}
	}
}
