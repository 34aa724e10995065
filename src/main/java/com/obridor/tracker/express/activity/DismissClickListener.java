/*
 * Dismisses the dialog given at construction when the bound view is clicked; unlike cancel,
 * dismiss does not invoke the dialog's cancel listener.
 */
package com.obridor.tracker.express.activity;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {

	private final Dialog dialog;
	final PackageTrackerExpress activity;

	DismissClickListener(PackageTrackerExpress activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}

}
