package com.obridor.tracker.express.activity;

import android.content.DialogInterface;

import com.obridor.tracker.model.Parcel;

final class RemoveTrackingClickListener implements DialogInterface.OnClickListener {

	private final Parcel carrier;
	final PackageTrackerExpress activity;

	RemoveTrackingClickListener(PackageTrackerExpress activity, Parcel carrier) {
		this.activity = activity;
		this.carrier = carrier;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The row is found by the parcel's timestamp.
		activity.database.deleteTracking(carrier.getTimestamp());
		activity.refreshList();
		// Runs after the row is gone, using the parcel object held since construction.
		activity.deleteFromSyncSite(carrier);
	}

}
