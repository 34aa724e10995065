package com.obridor.tracker.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

final class OpenMarketListener implements DialogInterface.OnClickListener {
	private final SharedPreferences.Editor editor;
	private final Context context;
	
	OpenMarketListener(SharedPreferences.Editor editor, Context context) {
		this.editor = editor;
		this.context = context;
	}
	
	/**
	 * The flag is committed before the store is opened, so the prompt stays off even if no app
	 * opens the store.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		// A market: link only opens if an app on the device handles it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obridor.tracker.express.activity"));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no app on the device handles market: links
		}
		dialog.dismiss();
	}
}
