/*
 * Cancels the dialog given at construction when the bound view is clicked; cancel rather than
 * dismiss also fires any cancel listener set on the dialog.
 */
package com.obridor.tracker.express.activity;

import android.app.Dialog;
import android.view.View;

public final class CancelClickListener implements View.OnClickListener {

	final PackageTrackerExpress activity;
	private Dialog dialog;

	public CancelClickListener(PackageTrackerExpress activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.cancel();
	}

}
