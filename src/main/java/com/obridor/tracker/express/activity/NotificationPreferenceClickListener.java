/*
 * On any preference click, shows a one-button alert using the PreferenceView as its context, then
 * returns false so the click is not reported as handled and default preference handling still
 * runs.
 */
package com.obridor.tracker.express.activity;

import android.app.AlertDialog;
import android.preference.Preference;

final class NotificationPreferenceClickListener implements Preference.OnPreferenceClickListener {

	final PreferenceView view;

	NotificationPreferenceClickListener(PreferenceView view) {
		this.view = view;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		new AlertDialog.Builder(view).setTitle("Not supported").setMessage("Package Tracker Express does not support notification").setPositiveButton("Ok", null).create().show();
		return false;
	}

}
