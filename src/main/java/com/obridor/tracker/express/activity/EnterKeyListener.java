/*
 * Returns true only for the key-down event of the D-pad center key, marking it handled; every
 * other key, and the center key's up event, returns false and passes on.
 */
package com.obridor.tracker.express.activity;

import android.view.KeyEvent;
import android.view.View;

/**
 * Consumes presses of the D-pad center key
 */

final class EnterKeyListener implements View.OnKeyListener {

	final PackageTrackerExpress activity;

	EnterKeyListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			return true;
		}
		return false;
	}

}
