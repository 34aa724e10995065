/*
 * Builds and shows a three-button rating prompt whose listeners write to the same preferences
 * editor.
 */
package com.obridor.tracker.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Create a dialog requesting to rate an application.
 */
public final class RateAppDialog {
	
	/**
	 * Yes sets dontshowagain and opens the store page, Later resets date_firstlaunch to now, and
	 * No sets dontshowagain; nothing is written until a button is tapped.
	 */
	public static void showRatePrompt(Context context, SharedPreferences.Editor editor) {
		new AlertDialog.Builder(context).setTitle("Rate the app")
		.setMessage("If you enjoy using the application, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!\n")
		.setPositiveButton("Yes", new OpenMarketListener(editor, context))
		.setNeutralButton("Later", new LaterClickListener(editor))
		.setNegativeButton("No, thanks", new NoThanksClickListener(editor))
		.create().show();
	}
}
