/*
 * Dialog button handler that sends the user to the scanner's market page. On a device with nothing
 * to open market: links, it returns without error.
 */
package com.obridor.tracker.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the market page of the barcode scanner app that the scan intent asks for.
 */
final class InstallScannerListener implements DialogInterface.OnClickListener {
	/**
	 * Used as the context that starts the view intent.
	 */
	private final Activity activity;

	InstallScannerListener(Activity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no app on the device handles market: links
		}
	}
}
