/*
 * Whichever item was clicked, this dialog click handler switches the activity's tab host to the
 * index held in the static currentTab field.
 */
package com.obridor.tracker.express.activity;

import android.content.DialogInterface;

final class TabSwitchClickListener implements DialogInterface.OnClickListener {

	final PackageTrackerExpress activity;

	TabSwitchClickListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		activity.tabHost.setCurrentTab(PackageTrackerExpress.currentTab);
	}

}
