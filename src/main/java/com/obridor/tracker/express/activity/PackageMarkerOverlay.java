/*
 * A map overlay with one marker at a given point, whose snippet holds the name and whose title is
 * empty. Tapping the marker shows the name in a short toast.
 */
package com.obridor.tracker.express.activity;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

final class PackageMarkerOverlay extends ItemizedOverlay {

	private Drawable marker = null;

	private OverlayItem item = null;

	final PackageRouteMapActivity activity;

	/**
	 * place a marker for a specified location
	 * 
	 * @param marker
	 *            marker Drawable
	 * @param location
	 *            location of the marker
	 * @param name
	 *            name of the marker
	 */

	public PackageMarkerOverlay(PackageRouteMapActivity activity, Drawable marker, GeoPoint location, String name) {
		super(marker);
		this.activity = activity;
		this.marker = marker;
		item = new OverlayItem(location, "", name);
		// populate() reads size() and createItem(), so it has to run after item is assigned or it
		// would capture null.
		populate();
	}

	@Override
	protected final OverlayItem createItem(int index) {
		return item;
	}

	@Override
	public final int size() {
		// Fixed at one, so createItem is only asked for index 0 and always returns the single
		// item.
		return 1;
	}

	@Override
	protected final boolean onTap(int index) {
		Toast.makeText(activity, item.getSnippet(), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Shadow is always passed as false, so the marker never gets a shadow pass;
		// boundCenterBottom sets the drawable's bounds so its bottom-centre sits on the point on
		// later draws.
		super.draw(canvas, mapView, false);
		boundCenterBottom(marker);
	}

}
