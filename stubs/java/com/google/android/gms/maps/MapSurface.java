/*
 * Stand-in for the map view inside Google Maps Android API v2's SupportMapFragment: a plain
 * ViewGroup that paints a solid background instead of map tiles (nothing is fetched), draws the
 * GoogleMap's polylines and markers (a plain red pin), shows the info window as a child view above
 * its marker, pans on drag, zooms with drawn +/- buttons, and turns a touch released without
 * dragging into a marker's info window or onMapClick.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

class MapSurface extends ViewGroup {

	private static final int MAP_COLOR = Color.rgb(229, 227, 223);
	private static final int MARKER_COLOR = Color.rgb(234, 67, 53);

	private final GoogleMap map;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Marker infoMarker;
	private View infoWindow;

	private float downX, downY, lastX, lastY;
	private boolean dragging;

	MapSurface(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		density = context.getResources().getDisplayMetrics().density;
	}

	Projection projection() {
		return new Projection(map.camera.target, map.camera.zoom, getWidth(), getHeight(), density);
	}

	void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
		View window = adapter == null ? null : adapter.getInfoWindow(marker);
		if (window == null) {
			View contents = adapter == null ? null : adapter.getInfoContents(marker);
			if (contents == null) {
				TextView title = new TextView(getContext());
				title.setText(marker.getTitle());
				title.setTextColor(Color.BLACK);
				contents = title;
			}
			GradientDrawable frame = new GradientDrawable();
			frame.setColor(Color.WHITE);
			frame.setStroke(Math.max(1, (int) density), Color.GRAY);
			frame.setCornerRadius(4 * density);
			FrameLayout framed = new FrameLayout(getContext());
			framed.setBackground(frame);
			int padding = (int) (8 * density);
			framed.setPadding(padding, padding, padding, padding);
			framed.addView(contents, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			window = framed;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.onInfoWindowClickListener != null)
					map.onInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		infoMarker = marker;
		infoWindow = window;
		// The info window here is a live child view, so views inside it receive their own touches;
		// in the real API an info window is drawn as a still image, and only a click on the whole
		// window reaches OnInfoWindowClickListener.
		addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void hideInfoWindow() {
		if (infoWindow != null)
			removeView(infoWindow);
		infoWindow = null;
		infoMarker = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * The info window's bottom centre sits on top of its marker's pin.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (infoWindow == null)
			return;
		Point p = projection().toScreenLocation(infoMarker.getPosition());
		int w = infoWindow.getMeasuredWidth();
		int h = infoWindow.getMeasuredHeight();
		int x = p.x - w / 2;
		int y = p.y - (int) (36 * density) - h;
		infoWindow.layout(x, y, x + w, y + h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(MAP_COLOR);
		Projection projection = projection();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		for (Polyline line : map.polylines) {
			Path path = new Path();
			for (LatLng point : line.getPoints()) {
				Point p = projection.toScreenLocation(point);
				if (path.isEmpty())
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
			}
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		for (Marker marker : map.markers) {
			Point p = projection.toScreenLocation(marker.getPosition());
			Path pin = new Path();
			pin.addCircle(p.x, p.y - 26 * density, 10 * density, Path.Direction.CW);
			pin.moveTo(p.x - 8.5f * density, p.y - 21 * density);
			pin.lineTo(p.x + 8.5f * density, p.y - 21 * density);
			pin.lineTo(p.x, p.y);
			pin.close();
			paint.setColor(MARKER_COLOR);
			canvas.drawPath(pin, paint);
			paint.setColor(Color.rgb(140, 20, 14));
			canvas.drawCircle(p.x, p.y - 26 * density, 3.5f * density, paint);
		}
		super.dispatchDraw(canvas);
		drawZoomButton(canvas, zoomButton(true), "+");
		drawZoomButton(canvas, zoomButton(false), "\u2212");
	}

	private Rect zoomButton(boolean in) {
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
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
				CameraPosition camera = map.camera;
				LatLng target = projection().fromScreenLocation(getWidth() / 2.0 + lastX - x, getHeight() / 2.0 + lastY - y);
				map.setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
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

	/**
	 * A zoom button zooms by one level; a tap on a marker's pin (the topmost one) opens its info
	 * window; any other tap closes the info window and goes to onMapClick.
	 */
	private void tap(int x, int y) {
		CameraPosition camera = map.camera;
		if (zoomButton(true).contains(x, y) || zoomButton(false).contains(x, y)) {
			float zoom = camera.zoom + (zoomButton(true).contains(x, y) ? 1 : -1);
			map.setCamera(new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing));
			return;
		}
		Projection projection = projection();
		List<Marker> markers = new ArrayList<Marker>(map.markers);
		for (int i = markers.size() - 1; i >= 0; i--) {
			Point p = projection.toScreenLocation(markers.get(i).getPosition());
			if (Math.abs(x - p.x) <= 10 * density && y <= p.y && y >= p.y - 36 * density) {
				// A tap on a marker only opens its info window here, while the real map's default
				// marker click also moves the camera to the marker.
				markers.get(i).showInfoWindow();
				return;
			}
		}
		hideInfoWindow();
		if (map.onMapClickListener != null)
			map.onMapClickListener.onMapClick(projection.fromScreenLocation(x, y));
	}
}
