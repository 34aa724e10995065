/*
 * Turns a tapped notification row into a tracking request. It reads the row's NamedValue name,
 * splits it into memo, number and carrier, and stores the memo as the popup header. It then asks
 * the owning NotificationDialog to track.
 */
package com.obridor.tracker.express.activity;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.obridor.tracker.model.NamedValue;

import java.util.List;

final class NotificationItemClickListener implements AdapterView.OnItemClickListener {

	/**
	 * Must list the rows in the same order as the adapter, because position indexes it directly.
	 */
	private final List items;
	final NotificationDialog dialog;

	NotificationItemClickListener(NotificationDialog dialog, List items) {
		this.dialog = dialog;
		this.items = items;
	}

	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		// The name holds "tracking::carrier" or "memo::tracking::carrier".
		String item = ((NamedValue) items.get(position)).getName();
		// split takes a regular expression; "::" has no special characters, so it splits
		// literally.
		String[] parts = item.split("::");
		String memo = "";
		String trackingNumber = "";
		String carrier = "";
		// Example: " Gift :: ABC123 :: UPS " gives memo "Gift", tracking "ABC123", carrier "UPS".
		// Any other part count leaves all three empty, and the request still runs.
		if (parts.length == 2) {
			trackingNumber = parts[0].trim();
			carrier = parts[1].trim();
			memo = "";
		} else if (parts.length == 3) {
			memo = parts[0].trim();
			trackingNumber = parts[1].trim();
			carrier = parts[2].trim();
		}
		Log.i("ptp", "# " + trackingNumber);
		Log.i("ptp", "carrier " + carrier);
		Log.i("ptp", "memo " + memo);

		// Set before the request so the popup header shows the memo; it is empty for two-part
		// names.
		PopupTrackingInfoActivity.headerText = memo;
		dialog.requestTracking(carrier, trackingNumber);
	}

}
