/*
 * Handles the refresh alarm broadcast by deciding whether background tracking should go on. It
 * reads the undelivered parcels from the database and the notification setting. It then either
 * cancels alarms tied to a service PendingIntent for TrackingPingService, or starts that service
 * for another check.
 */
package com.obridor.tracker.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obridor.tracker.data.TrackingDatabase;
import com.obridor.tracker.util.Settings;

import java.util.List;

public class PackageEventAlarmReceiver extends BroadcastReceiver 
{
	@Override 
	public void onReceive(Context context, Intent intent) 
	{
		// This intent is built only to match existing alarms: AlarmManager.cancel removes alarms
		// whose PendingIntent equals this one.
		PendingIntent sender = PendingIntent.getService(context, 0, 
				new Intent(context, TrackingPingService.class), 0);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		TrackingDatabase trackingDatabase = new TrackingDatabase(context);
		// The database is opened only to read the undelivered list, and it is closed before the
		// decision is made.
		trackingDatabase.open();
		
		List packages = trackingDatabase.getUndelivered();
		trackingDatabase.close();
		Log.d("ptp", "Existing pack # " + String.valueOf(packages.size()));
		boolean en = Settings.getInstance(context).isNotificationEnabled();
		// An empty list takes priority over the notification setting: with no undelivered parcels,
		// the alarm is cancelled whatever the setting says.
		if (packages.size( ) == 0)
		{
			Log.d("ptp", "cancel service - size 0");
			am.cancel(sender);
		}
		else  if (!en)
		{
			Log.d("ptp", "disabled notification");
			am.cancel(sender);
		}
		else 
		{
			Intent refreshPackageIntent = new Intent(context, TrackingPingService.class);			
			Log.d("ptp", "start service");
			context.startService(refreshPackageIntent);
		}
	}
}
