/*
 * A map overlay that draws a straight red line between two fixed geo points. Each draw converts
 * both points to pixels with the map's current projection, so the line follows panning and
 * zooming.
 */
package com.obridor.tracker.express.activity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public final class RouteOverlay extends Overlay {

	private GeoPoint to;
	private GeoPoint from;
	final PackageRouteMapActivity activity;

	/**
	 * 
	 * @param fromGeoPoint
	 *            from location
	 * @param toGeoPoint
	 *            to location
	 */

	public RouteOverlay(PackageRouteMapActivity activity, GeoPoint fromGeoPoint, GeoPoint toGeoPoint) {
		super();
		this.activity = activity;
		from = fromGeoPoint;
		to = toGeoPoint;
	}

	@Override
	public final boolean onTap(GeoPoint p, MapView mapView) {
		// Returning false leaves the tap unconsumed, so other overlays and the map still receive
		// it.
		return false;
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		// The map calls draw twice per frame, once with shadow true, so the line is drawn only in
		// the non-shadow pass to avoid painting it twice.
		if (shadow == false) {
			Point p1 = new Point();
			projection.toPixels(from, p1);
			Point p2 = new Point();
			projection.toPixels(to, p2);
			// A new Paint is built on every draw: fully opaque red, a 3-pixel antialiased stroke.
			Paint paint = new Paint();
			paint.setARGB(255, 255, 0, 0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setAntiAlias(true);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		}
		// The base draw runs after the line and in both passes.
		super.draw(canvas, mapView, shadow);
	}

}
