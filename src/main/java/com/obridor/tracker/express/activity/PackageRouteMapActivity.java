/*
 * Plots the shipment held in PackageTrackerExpress.trackInfo on a Google map. onCreate finds the
 * destination detail and gathers distinct event locations with their labels into two parallel
 * lists. It geocodes the destination for a home marker while the shipment is undelivered. It then
 * geocodes the list pairwise, adding a marker per located address and a RouteOverlay line between
 * each located pair. The map is finally centered on the mean of the located route points.
 */
package com.obridor.tracker.express.activity;

import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.obridor.tracker.model.Shipment;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * show the package route on a map
 */
public class PackageRouteMapActivity extends MapActivity {
	private MapView mapView = null;
	/**
	 * Geocoder query strings in display order; entry i pairs with entry i of addressLabels.
	 */
	private LinkedList addresses = new LinkedList();
	private LinkedList addressLabels = new LinkedList();
	/**
	 * Holds raw event locations already added, so a place repeated across events is plotted once.
	 * It compares the text before the "/" prefix is cut or PQ is rewritten.
	 */
	private Set visitedAddresses;
	private String destinationAddress = null;

	private int zoomLevel = 5;

	protected boolean isRouteDisplayed() {
		return false;
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_map);
		Shipment trackInfo = PackageTrackerExpress.trackInfo;
		// When several details match, the last one wins.
		for (int i = 0; i < trackInfo.getDetails().length; i++) {
			if ("Ship to".equalsIgnoreCase(trackInfo.getDetails()[i].getKey())
					|| "Destination".equalsIgnoreCase(trackInfo.getDetails()[i].getKey())) {
				destinationAddress = trackInfo.getDetails()[i].getValue();
			}
		}

		mapView = (MapView) findViewById(R.id.route_map);
		mapView.getController().setZoom(zoomLevel);
		mapView.setBuiltInZoomControls(true);
		visitedAddresses = new HashSet();
		addresses.clear();
		addressLabels.clear();
		// Events are walked from the last index to the first, so addresses receives them in
		// reverse array order.
		for (int i = trackInfo.getEvents().length - 1; i >= 0; i--) {
			if(trackInfo.getEvents()[i].getLocation() == null)
				continue;
			if(trackInfo.getEvents()[i].getLocation().trim().length()<=0)
				continue;
			// Only locations with a comma after the first character are mapped, e.g. "Ottawa, ON"
			// but not "Ottawa".
			if(trackInfo.getEvents()[i].getLocation().indexOf(",")>0){
				if(!visitedAddresses.contains(trackInfo.getEvents()[i].getLocation())){
					visitedAddresses.add(trackInfo.getEvents()[i].getLocation());
					String tempLoc = trackInfo.getEvents()[i].getLocation();
					// Text up to the first "/" is dropped, e.g. "ABC/Montreal, PQ" becomes
					// "Montreal, PQ". The ", PQ" suffix is then rewritten to ", QC".
					int ind = trackInfo.getEvents()[i].getLocation().indexOf("/");
					if(ind>0 && tempLoc.length()>ind+1){
						tempLoc = tempLoc.substring(ind+1);
					}
					if(tempLoc.endsWith(", PQ")){
						addresses.add(tempLoc.replace(", PQ", ", QC"));
					}else{
						addresses.add(tempLoc);
					}
					
					addressLabels.add(trackInfo.getEvents()[i].getDate()+" "
							+ trackInfo.getEvents()[i].getTime()
							+ "\n" + trackInfo.getEvents()[i].getStatus()
							+ "\n" + trackInfo.getEvents()[i]
									.getLocation());
				}
			}
		}
		Geocoder gc = new Geocoder(this, Locale.US);
		List<Address> results;
		// number of located addresses, used to average the map center
		int count = 0;
		long avgLat = 0, avgLong = 0;
		GeoPoint gp = null, nextGp = null;
		// The destination gets a home marker only while the shipment is undelivered and its text
		// has a comma. It is not counted in the map-center average.
		if (destinationAddress != null && destinationAddress.indexOf(",")>0 && !trackInfo.isDelivered()) {
			// A geocoder IOException leaves the destination marker out, but the route is still
			// drawn.
			try {
				results = gc.getFromLocationName(destinationAddress, 1);
				if (results.size() > 0) {
					Address ad = results.get(0);
					double tempLatitude = ad.getLatitude();
					double tempLongitude = ad.getLongitude();
					// Coordinates are converted to microdegrees for GeoPoint, e.g. latitude 45.5
					// becomes 45500000.
					gp = new GeoPoint((int) (tempLatitude * 1E6),
							(int) (tempLongitude * 1E6));
					Drawable marker = getResources().getDrawable(R.drawable.home);
					marker.setBounds(0, 0, marker.getIntrinsicWidth(),
							marker.getIntrinsicHeight());
					mapView.getOverlays().add(
							new PackageMarkerOverlay(this, marker, gp,
									destinationAddress));
				}
			} catch (IOException e) {
			}
		}

		Log.i("address list size", addresses.size() + "");

		for (int i = 0; i < addresses.size(); i++) {
			// a line joins only the two points found in this step
			gp = null;
			nextGp = null;
			try {
				results = gc.getFromLocationName((String) addresses.get(i), 1);
				if (results.size() > 0) {
					Address ad = results.get(0);
					double tempLatitude = ad.getLatitude();
					double tempLongitude = ad.getLongitude();
					gp = new GeoPoint((int) (tempLatitude * 1E6),
							(int) (tempLongitude * 1E6));
					avgLat += (int) (tempLatitude * 1E6);
					avgLong += (int) (tempLongitude * 1E6);
					count++;
					Drawable marker = null;
					// The last address gets home when delivered or box otherwise, the first gets
					// marker_start, and the rest get marker. With a single address it is both
					// first and last, so it gets home or box.
					if (i == addresses.size() - 1) {
						if (trackInfo.isDelivered()) {
							marker = getResources().getDrawable(R.drawable.home);
							
						} else {
							marker = getResources().getDrawable(R.drawable.box);
						}
					} else {
						if (i == 0) {
							marker = getResources().getDrawable(
									R.drawable.marker_start);
						} else {
							marker = getResources().getDrawable(R.drawable.marker);
						}
					}
					marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
							.getIntrinsicHeight());
					mapView.getOverlays().add(
							new PackageMarkerOverlay(this, marker, gp,
									(String) addressLabels.get(i)));
				} else {
					Log.i("address can not be located", (String) addresses
							.get(i));
				}
				// The next address is geocoded here too, so each step draws a line between address
				// i and i+1 only when both were found.
				if (i + 1 < addresses.size()) {
					/* Gets second point */
					results = gc.getFromLocationName((String) addresses
							.get(i + 1), 1);
					if (results.size() > 0) {
						Address ad = results.get(0);
						double tempLatitude = ad.getLatitude();
						double tempLongitude = ad.getLongitude();
						nextGp = new GeoPoint((int) (tempLatitude * 1E6),
								(int) (tempLongitude * 1E6));
						avgLat += (int) (tempLatitude * 1E6);
						avgLong += (int) (tempLongitude * 1E6);
						count++;
						Drawable marker = getResources().getDrawable(R.drawable.marker);
						marker.setBounds(0, 0, marker.getIntrinsicWidth(),
								marker.getIntrinsicHeight());
						mapView.getOverlays().add(
								new PackageMarkerOverlay(this, marker, nextGp,
										(String) addressLabels.get(i + 1)));
					}
				} else {
					Log
							.i("address can not be located", (String) addresses
									.get(i));
				}
				if (gp != null && nextGp != null) {
					RouteOverlay r1 = new RouteOverlay(this, gp, nextGp);
					mapView.getOverlays().add(r1);
				}
			} catch (IOException e) {
				Log.i("", String.valueOf(e.getMessage()));
			}
		}
		if (count != 0) {
			// The center is the integer mean of the summed microdegrees, e.g. 45000000 and
			// 46000000 give 45500000. With nothing located, the map keeps its default center.
			gp = new GeoPoint((int) (avgLat / count), (int) (avgLong / count));

			mapView.getController().setCenter(gp);
		}
	}
}
