/*
 * Holds the activity and parcel given at construction. onClick acts on them whichever button
 * invoked it, because which is never checked.
 */
package com.obridor.tracker.express.activity;

import android.content.DialogInterface;

import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.util.TrackingUtils;

/**
 * On confirmation, deletes the parcel's database row, shows a toast, and refreshes the list.
 */
final class DeleteTrackingClickListener implements DialogInterface.OnClickListener {

	private final Parcel parcel;
	final PackageTrackerExpress activity;

	DeleteTrackingClickListener(PackageTrackerExpress activity, Parcel parcel) {
		this.activity = activity;
		this.parcel = parcel;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The row is found by the parcel's id.
		activity.database.deleteTracking(parcel.getId());
		// The toast is shown even when deleteTracking found no row, because its result is not
		// checked.
		TrackingUtils.showRemoveConfirmToast(activity);
		// The refresh comes after the delete, so the removed row is no longer listed.
		activity.refreshList();
	}

}
