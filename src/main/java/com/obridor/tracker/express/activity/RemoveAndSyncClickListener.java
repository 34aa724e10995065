/*
 * Confirms a remove-and-sync. It deletes the parcel's row, refreshes the list, and then passes the
 * same parcel to deleteFromSyncSite.
 */
package com.obridor.tracker.express.activity;

import android.content.DialogInterface;

import com.obridor.tracker.model.Parcel;

final class RemoveAndSyncClickListener implements DialogInterface.OnClickListener {

	/**
	 * Captured at construction. onClick reads its id for the delete and later hands the object
	 * itself to the sync call.
	 */
	private final Parcel parcel;
	final PackageTrackerExpress activity;

	RemoveAndSyncClickListener(PackageTrackerExpress activity, Parcel parcel) {
		this.activity = activity;
		this.parcel = parcel;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The row is found by the parcel's id.
		activity.database.deleteTracking(parcel.getId());
		activity.refreshList();
		// Runs after the row is gone, using the parcel object held since construction.
		activity.deleteFromSyncSite(parcel);
	}

}
