/*
 * Listener for a dialog's Later button that records the current time in the shared preferences
 * editor it is given.
 */
package com.obridor.tracker.util;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

final class LaterClickListener implements DialogInterface.OnClickListener {
	private final SharedPreferences.Editor editor;
	
	LaterClickListener(SharedPreferences.Editor editor) {
		this.editor = editor;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		Long date = Long.valueOf(System.currentTimeMillis());
		Log.i("APP_RATE", new Date(date.longValue()).toLocaleString());
		// Overwrites date_firstlaunch with now and commits before dismissing.
		editor.putLong("date_firstlaunch", date.longValue());
		editor.commit();					
		dialog.dismiss();
	}
}
