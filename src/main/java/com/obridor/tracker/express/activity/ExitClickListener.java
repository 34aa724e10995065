/*
 * Dialog handler that ends the app through the activity's resetAndExit. It keeps no state beyond
 * the activity reference.
 */
package com.obridor.tracker.express.activity;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {

	final PackageTrackerExpress activity;

	ExitClickListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		// Runs for whichever item is chosen.
		activity.resetAndExit();
	}

}
