package com.obridor.tracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.obridor.tracker.data.TrackingDatabase;
import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class SyncAndStatusTest extends AppTestCase {

	@Test
	public void syncPullReadsEntriesNamesCarriersAndSkipsBrokenOnes() throws Exception {
		serverAccount("pull@tracker.example", "pw", "PULL-KEY");
		Files.createDirectories(SERVER_DATA.resolve("sync"));
		Files.write(SERVER_DATA.resolve("sync/pull@tracker.example.txt"), Arrays.asList(
				"ab12@#@ups_mi@#@Books", "X9@#@dhl_de", "lonely", "Q1@#@unknown@#@"));
		final Object[] result = new Object[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				result[0] = m.obj;
			}
		};
		new FetchSyncTask(handler, "pull@tracker.example", "PULL-KEY").run();
		shadowOf(Looper.getMainLooper()).idle();
		List parcels = (List) result[0];
		assertEquals(3, parcels.size());
		Parcel p = (Parcel) parcels.get(0);
		assertEquals("UPS Mail Innovations", p.getCarrier());
		assertEquals("AB12", p.getTrackingNumber());
		assertEquals("Books", p.getMemo());
		assertEquals("DHL DE/GERMANY", ((Parcel) parcels.get(1)).getCarrier());
		assertEquals("", ((Parcel) parcels.get(1)).getMemo());
		assertEquals("UPS", ((Parcel) parcels.get(2)).getCarrier());
		new FetchSyncTask(handler, "pull@tracker.example", "WRONG").run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((List) result[0]).isEmpty());
	}

	/**
	 * In notification mode 1 every change is stored, but only delivery and exception states are
	 * announced; the notification follows the vibrate and LED settings.
	 */
	@Test
	public void statusCheckStoresEveryChangeAndAnnouncesByMode() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("packEventTypeKey", "1").putBoolean("notificationByVibrateKey", true)
				.putString("ledColorKey", "00FF00").commit();
		String event = "{\"delivered\":\"false\",\"activityList\":{\"PackageActivity\":{\"date\":\"2026-12-15\","
				+ "\"time\":\"10:00\",\"location\":\"Bern, BE\",\"description\":\"%s\"}},\"extraInfoList\":\"\"}";
		serverShipment("swisspost", "RR000000005CH", String.format(event, "Arrived at sorting centre"));
		serverShipment("swisspost", "RR000000006CH", String.format(event, "Out for delivery"));
		serverShipment("swisspost", "RR000000007CH", String.format(event, "In transit"));
		TrackingDatabase db = new TrackingDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.insertTracking(new Parcel("SwissPost", "RR000000005CH", "", 0, false, "In transit"));
		db.insertTracking(new Parcel("SwissPost", "RR000000006CH", "", 0, false, "In transit"));
		db.insertTracking(new Parcel("SwissPost", "RR000000007CH", "", 0, false, "In transit"));
		Robolectric.buildService(TrackingPingService.class).create().get().updatePackageStatus();
		List undelivered = db.getUndelivered();
		db.close();
		assertEquals("Arrived at sorting centre", ((Parcel) undelivered.get(0)).getStatus());
		assertEquals("Out for delivery", ((Parcel) undelivered.get(1)).getStatus());
		assertEquals("In transit", ((Parcel) undelivered.get(2)).getStatus());
		assertEquals(1, TrackingPingService.pendingUpdates.size());
		assertEquals("2026-12-15 10:00  Out for delivery - Bern, BE",
				TrackingPingService.pendingUpdates.get("RR000000006CH::SwissPost"));
		assertFalse(TrackingPingService.paused);
		Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals(6, n.vibrate.length);
		assertEquals(Color.GREEN, n.ledARGB);
		assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
	}
}
