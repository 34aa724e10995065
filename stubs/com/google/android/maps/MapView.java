// Stand-in for the maps SDK's map view (a map renderer is not rebuilt here): it draws its overlays
// over a blank background, projecting points around its centre with the usual Mercator scale of
// 256 pixels for the world at zoom 0, and passes a tap to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	int zoom = 1;
	GeoPoint center = new GeoPoint(0, 0);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double scale = 256 * Math.pow(2, zoom);
			out.x = (int) Math.round(getWidth() / 2.0 + (worldX(in) - worldX(center)) * scale);
			out.y = (int) Math.round(getHeight() / 2.0 + (worldY(in) - worldY(center)) * scale);
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(230, 230, 220));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		double scale = 256 * Math.pow(2, zoom);
		double x = worldX(center) + (event.getX() - getWidth() / 2.0) / scale;
		double y = worldY(center) + (event.getY() - getHeight() / 2.0) / scale;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		GeoPoint tapped = new GeoPoint((int) (lat * 1E6), (int) ((x * 360 - 180) * 1E6));
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(tapped, this)) {
				return true;
			}
		}
		return true;
	}
}
