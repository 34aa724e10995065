/*
 * Starts an external barcode scanner app and reads back what it returns. startScan sends the scan
 * intent with a fixed request code, and parseScanResult, called from the activity's
 * onActivityResult, recognises only results carrying that same code, so both must keep the same
 * number.
 */
package com.obridor.tracker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Performs barcode scan operations.
 */
public final class BarcodeScanner {
    
	/**
	 * Parses the result delivered to {@code onActivityResult}; returns {@code null}
	 * when the request code does not belong to a scan.
	 */
	public static ScanResult parseScanResult(int requestCode, int resultCode, Intent intent) {
	    ScanResult scanResult = null;
	    if (requestCode == 195543262) {
	      // Any result code other than OK, such as a cancelled scan, still yields a ScanResult,
	      // but with null contents.
	      if (resultCode == Activity.RESULT_OK) {
	        String contents = intent.getStringExtra("SCAN_RESULT");
	        String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
	        scanResult = new ScanResult(contents, formatName);
	      } else {
	        // Handle cancel
	    	scanResult = new ScanResult(null, null);
	      }
	    }
	    return scanResult;
	}
	
	public static void startScan(Activity activity, String title, String message, String accept, String cancel) {
	    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
		    activity.startActivityForResult(intent, 	195543262);
		} catch (ActivityNotFoundException anfe) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(accept, new InstallScannerListener(activity));
			builder.setNegativeButton(cancel, new EmptyClickListener());
			builder.show();
		}
	}
}
