/*
 * Whichever button is pressed, this dialog button handler asks the activity to show its managed
 * dialog with id 5.
 */
package com.obridor.tracker.express.activity;

import android.content.DialogInterface;

final class ShowDialogClickListener implements DialogInterface.OnClickListener {

	final PackageTrackerExpress activity;

	ShowDialogClickListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showDialog(5);
	}

}
