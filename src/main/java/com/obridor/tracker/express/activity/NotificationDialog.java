/*
 * A dialog that lists the pending tracking updates held in TrackingPingService's static
 * pendingUpdates map and opens tracking results for them. showNotifications fills a given dialog:
 * the window icon, title, an optional next-check note, and a list whose item clicks go to
 * NotificationItemClickListener. requestTracking shows a progress dialog and runs a
 * TrackShipmentTask on a new thread with a NotificationResultHandler built on this dialog.
 * onTrackingResult closes that progress dialog and opens PopupTrackingInfoActivity, so the
 * progressDialog field links a request to its result.
 */
package com.obridor.tracker.express.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.obridor.tracker.data.NotificationInfoAdapter;
import com.obridor.tracker.handler.NotificationResultHandler;
import com.obridor.tracker.model.NamedValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.service.TrackShipmentTask;
import com.obridor.tracker.service.TrackingPingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class NotificationDialog extends Dialog {

	private Context context;
	private ProgressDialog progressDialog;

	public NotificationDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Show notification dialog
	 * 
	 * @param dialog
	 *            notification dialog
	 */

	public final void showNotifications(final NotificationDialog dialog) {
		final Window window = dialog.getWindow();
		// The left-icon feature has to be requested before setContentView or the window throws;
		// the icon drawable itself can only be set after the content is in place.
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.notification_dialog);
		dialog.setTitle("Notifications");
		// When nextCheckTime is empty, the layout's note text is left as it is; otherwise the time
		// is appended after it.
		if (TrackingPingService.nextCheckTime.length() > 0) {
			TextView noteText = (TextView) findViewById(R.id.notificationNoteText);
			noteText.setText(noteText.getText() + " Next status check time will be " + TrackingPingService.nextCheckTime);
		}
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.messaging);

		List<NamedValue> data = new ArrayList<NamedValue>();

		// Each key becomes an entry name that NotificationItemClickListener later splits on "::", and
		// the value must be a String or the cast fails.
		Set<String> keys = TrackingPingService.pendingUpdates.keySet();
		Iterator<String> keyIterator = keys.iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			data.add(new NamedValue(key, (String) TrackingPingService.pendingUpdates.get(key)));
		}
		ListView notificationList = (ListView) dialog.findViewById(R.id.notificationListView);
		notificationList.setAdapter(new NotificationInfoAdapter(context, data));
		notificationList.setOnItemClickListener(new NotificationItemClickListener(this, data));
	}

	public final void onTrackingResult(Object result, int what) {
		// Only result code 1 is handled; any other code returns without touching the progress
		// dialog or starting an activity.
		if (what == 1) {
			// stop progress bar
			if (progressDialog != null) {
				// A failing dismiss is only logged, so the result screen still opens.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.i("stop progress bar", String.valueOf(e.getMessage()));
				}
			}
			// update UI
			PopupTrackingInfoActivity.trackingInfo = (Shipment) result;
			// The shipment reaches PopupTrackingInfoActivity through a static field set just
			// before the start, not through Intent extras, and the result has to be a Shipment or
			// the cast throws.
			context.startActivity(new Intent(context, PopupTrackingInfoActivity.class));
		}
	}

	/**
	 * Runs a tracking request for a package on a background thread; the result
	 * comes back through the handler
	 * 
	 * @param carrier
	 *            carrier name
	 * @param trackingNumber
	 *            tracking number
	 */

	public final void requestTracking(String carrier, String trackingNumber) {
		// The last two arguments make the progress dialog indeterminate and cancelable; it is
		// stored in the field so that onTrackingResult can dismiss it.
		progressDialog = ProgressDialog.show(getContext(), "Tracking Package", "The request is being processed", true, true);
		NotificationResultHandler handler = new NotificationResultHandler(this);
		TrackShipmentTask task = new TrackShipmentTask(carrier, trackingNumber, handler);
		Thread thread = new Thread(task);
		thread.start();
	}

}
