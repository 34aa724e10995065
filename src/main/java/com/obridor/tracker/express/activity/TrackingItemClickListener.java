/*
 * When a list row is clicked, the Parcel at that position in the activity's packages list is
 * fetched and tracked by its carrier and tracking number.
 */
package com.obridor.tracker.express.activity;

import android.view.View;
import android.widget.AdapterView;

import com.obridor.tracker.model.Parcel;

final class TrackingItemClickListener implements AdapterView.OnItemClickListener {

	final PackageTrackerExpress activity;

	TrackingItemClickListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		PackageTrackerExpress.pendingTab = 1;
		// The position indexes packages directly, so that list has to be in the same order as the
		// rows shown.
		Parcel parcel = (Parcel) activity.packages.get(position);
		activity.trackPackage(parcel.getCarrier(), parcel.getTrackingNumber());
	}

}
