package com.obridor.tracker.express.activity;

import android.content.DialogInterface;

final class RefreshClickListener implements DialogInterface.OnClickListener {

	final PackageTrackerExpress activity;

	RefreshClickListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		// Runs for whichever item is chosen.
		activity.resetAndExit();
	}

}
