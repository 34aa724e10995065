/*
 * Opens the app's market listing when the dialog button is clicked. If no activity can handle the
 * market: link, the exception is caught and nothing happens.
 */
package com.obridor.tracker.express.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The About dialog's Upgrade button: opens the same market page as the menu's Upgrade to Pro.
 */
final class UpgradeListener implements DialogInterface.OnClickListener {

	final PackageTrackerExpress activity;

	UpgradeListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			// Started from the activity itself, so the intent needs no new-task flag.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obridor.tracker.activity")));
		} catch (ActivityNotFoundException e) {
			// no app on the device handles market: links
		}
	}

}
