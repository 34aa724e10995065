/*
 * Listener that sets the dontshowagain preference to true and closes the dialog.
 */
package com.obridor.tracker.util;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class NoThanksClickListener implements DialogInterface.OnClickListener {
	private final SharedPreferences.Editor editor;
	
	NoThanksClickListener(SharedPreferences.Editor editor) {
		this.editor = editor;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// With a null editor nothing is stored, but the dialog is still dismissed.
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		dialog.dismiss();
	}
}
