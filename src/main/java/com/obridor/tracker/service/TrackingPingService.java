/*
 * Background service that polls each undelivered parcel's carrier, stores changed statuses, and on
 * relevant changes posts one status-bar notification, sends a broadcast and optionally sends an
 * email. onStart sets the next wake-up alarm for the refresh broadcast and starts a worker thread
 * with a PackageStatusUpdateTask for this service. updatePackageStatus runs refreshTask under the
 * service's lock. The static pendingUpdates, nextCheckTime and paused are shared with
 * RefreshPackagesTask. If notifications are off or paused is set, onStart cancels the alarm
 * instead, so polling stops until the service is started again.
 */
package com.obridor.tracker.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.obridor.tracker.carrier.CarrierRegistry;
import com.obridor.tracker.data.TrackingDatabase;
import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.express.activity.R;
import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Settings;
import com.obridor.tracker.util.TrackingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackingPingService extends Service 
{
	/**
	 * The connectivity manager and database are set in onCreate, and refreshTask reads both, so a
	 * check must not run before onCreate.
	 */
	ConnectivityManager connectivityManager;
	TrackingDatabase database;
	Notification notification;

    /** Pending update posted to the notification bar */
    public static final Map pendingUpdates = new LinkedHashMap();
    /**
     * This holds the "hh:mma" time of the next expected check, written at the end of each cycle.
     * It stays empty until the first cycle finishes.
     */
    public static String nextCheckTime = "";
    /**
     * Set when a cycle finds no undelivered parcels. While it is true, onStart cancels the alarm
     * instead of rescheduling. Being static, it outlives one service instance within the process.
     */
    public static boolean paused = false;

    /** The title to use for the text box of the notification */
    private final String notificationTitle = "Package status updated";

    private AlarmManager alarmManager;
    private PendingIntent refreshIntent;
    /**
     * One full check cycle: wait for a network, poll each parcel, save changes, then notify.
     */
    private Runnable refreshTask = new Runnable()
    {
        public void run() 
        {
        	try
        	{
        		Thread.sleep(10000L);
        		// wait up to about ten more seconds for a network connection
        		int retries = 0;
        		// After the fixed ten seconds, a disconnected network is retried up to ten times.
        		// On the eleventh failed check, retries reaches 11 and the loop breaks anyway. The
        		// worst case is therefore about 21 seconds, after which the check runs even when
        		// offline.
        		while (true)
        		{
        			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        			if (networkInfo != null)
        			{
        				Log.i("connection type", networkInfo.getTypeName());
        			}
        			if (networkInfo == null || !networkInfo.isConnected())
        			{
        				Thread.sleep(1000L);
        				retries++;
        				if (retries <= 10)
        				{
        					continue;
        				}
        			}
        			Log.i("network", "network connection is available : " + TrackingUtils.isOnline());
        			break;
        		}
        	}
        	catch (InterruptedException ie)
        	{
        		// An interrupt cuts the wait short, but the check still runs.
        		Log.i("thread", String.valueOf(ie.getMessage()));
        	}
        	
        	List packages = database.getUndelivered();
        	Log.d("pack # ", String.valueOf(packages.size()));
        	if (packages.size() == 0)
        	{
        		Log.i("status check", "-> paused");
        		// paused is recomputed every cycle, so it clears as soon as any parcel is
        		// undelivered again.
        		paused = true;
        	}
        	else
        	{
        		paused = false;
        	}
        	
        	boolean changed = false;
        	for (int i = 0; i < packages.size(); i++) 
        	{
        		// The setting is read once per parcel, so a change made mid-loop applies to the
        		// remaining parcels.
        		int notificationMode = Settings.getInstance(TrackingPingService.this).getPackEventType();
            	String status = CarrierRegistry.getCarrier(((Parcel)packages.get(i)).getCarrier()).getStatus(((Parcel)packages.get(i)).getTrackingNumber());
            	if (status != null && status.length() > 0)
            	{
            		// For carriers other than Russian Post, a status that differs from the stored
            		// one is replaced by the first event's status from a full track. For example,
            		// stored "In transit", getStatus "Out for delivery" and first event "Out For
            		// Delivery" lead to an update to "Out For Delivery".
            		if (!((Parcel)packages.get(i)).getCarrier().equalsIgnoreCase("RUSSIANPOST") 
            				&& !status.equalsIgnoreCase(((Parcel)packages.get(i)).getStatus()))
            		{
            			status = lookupStatus((Parcel)packages.get(i), status);
            		}
            		Log.i("ptp ++ ", "[" + status + "  : old status - " + ((Parcel)packages.get(i)).getStatus() + "]");
            		if (!status.equalsIgnoreCase(((Parcel)packages.get(i)).getStatus())) 
            		{
            			Parcel p = ((Parcel)packages.get(i));
            			p.setStatus(status);
            			// The new status is saved even when mode 1 suppresses the notification, so
            			// the same change is not reported on a later cycle.
            			database.updateStatus(p);
            			// mode 1 notifies only for delivery related or exception states
            			if (notificationMode == 1)
            			{
            				// These are whole-string matches ignoring case. For example,
            				// "Delivered - left at door" does not qualify.
            				if ("delivered".equalsIgnoreCase(status) || "exception".equalsIgnoreCase(status)
            						|| "ready for delivery".equalsIgnoreCase(status) || "out for delivery".equalsIgnoreCase(status))
            				{
            					addPendingUpdate((Parcel)packages.get(i), status);
            					changed = true;
            				}
            			}
            			else
            			{
            				addPendingUpdate((Parcel)packages.get(i), status);
            				changed = true;
            			}
            		}
            	}
        	}// for loop
        	
        	if (changed)
        	{
        		// The count covers every entry in pendingUpdates. This service only adds entries,
        		// so the count can include changes from earlier cycles.
        		String details = String.valueOf(pendingUpdates.size()) + " package(s) with new tracking status";
        		NotificationManager notificationManager = (NotificationManager)TrackingPingService.this.getSystemService(Context.NOTIFICATION_SERVICE);
        		Context appContext = TrackingPingService.this.getApplicationContext();
        		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, 
        				new Intent(TrackingPingService.this, PackageTrackerExpress.class), 0);
        		long now = System.currentTimeMillis();
        		notification = new Notification.Builder(appContext).setSmallIcon(R.drawable.pk)
        				.setTicker("Package status updated").setWhen(now).setContentTitle("Package status updated")
        				.setContentText(details).setContentIntent(contentIntent).build();
        		// These public fields are written after build(), overriding or extending what the
        		// builder set.
        		notification.contentIntent = contentIntent;
        		notification.when = System.currentTimeMillis();
        		notification.sound = Settings.getInstance(TrackingPingService.this).getNotificationSound();
        		if (Settings.getInstance(TrackingPingService.this).isNotificationByVibrate())
        		{
        			// The pattern waits 300 ms, then vibrates for 500 ms, repeated three times.
        			notification.vibrate = new long[] {300L, 500L, 300L, 500L, 300L, 500L};
        		}
        		if (Settings.getInstance(TrackingPingService.this).isNotificationByLed())
        		{
        			notification.ledARGB = Settings.getInstance(TrackingPingService.this).getLedColor();
        			// The LED blinks 500 ms on and 500 ms off in the colour from settings.
        			notification.ledOffMS = 500;
        			notification.ledOnMS = 500;
        			notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        		}
        		else
        		{
        			notification.ledOffMS = 0;
        			notification.ledOnMS = 0;
        		}
        		// The fixed id 1 makes each new notification replace the previous one instead of
        		// stacking.
        		notificationManager.notify(1, notification);
        		
        		// Receivers registered for this action get the current time in epoch milliseconds
        		// and the same summary text.
        		Intent eventIntent = new Intent("New_Package_Event_Found");
        		eventIntent.putExtra("date", new Date().getTime());
        		eventIntent.putExtra("details", details);
        		TrackingPingService.this.sendBroadcast(eventIntent);
        		
        		if (Settings.getInstance(TrackingPingService.this).isNotificationByEmail())
        		{
        			String defaultEmail = Settings.getInstance(TrackingPingService.this).getDefaultEmail();
        			if (defaultEmail != null && defaultEmail.length() > 0 && TrackingUtils.isValidEmail(defaultEmail))
        			{
        				// The whole map is emailed, including entries left from earlier cycles.
        				TrackingUtils.sendNotificationEmail(defaultEmail, pendingUpdates);
        			}
        		}
        	}
        	
        	SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
        	// This is computed at the end of the cycle, while onStart set the alarm before the
        	// cycle began. The displayed time can therefore trail the real alarm by the length of
        	// the check.
        	nextCheckTime = sdf.format(new Date(System.currentTimeMillis() + 
        			(Settings.getInstance(TrackingPingService.this).getPackRefreshFrequency() * 60 * 1000)));
        }
    };
    
    /**
     * The key is "memo ::number::carrier", or "number::carrier" when there is no memo, or empty
     * when both are missing. An equal key overwrites the earlier entry, and the map keeps insertion
     * order.
     */
    static void addPendingUpdate(Parcel packInfo, String status) 
    {
		StringBuffer sb = new StringBuffer();
		if (packInfo.getMemo() != null && packInfo.getMemo().length() > 0)
		{
			 sb.append(packInfo.getMemo()).append(" ::" + packInfo.getTrackingNumber()).append("::").append(packInfo.getCarrier());
		}
		else if (packInfo.getTrackingNumber() != null && packInfo.getTrackingNumber().length() > 0)
		{
			sb.append(packInfo.getTrackingNumber()).append("::").append(packInfo.getCarrier());
		}
		
		String carrierDetail = lookupStatusDetail(packInfo, status);
        pendingUpdates.put(sb.toString(), carrierDetail);
    }
    
    /**
     * Builds "date time  status - location" from the first event, e.g. "2024-05-01 10:00  In
     * transit - Denver". Returns status unchanged when there are no events, the text is empty, or anything
     * throws.
     */
    private static String lookupStatusDetail(Parcel packInfo, String status)
    {
    	try 
    	{
	    	Shipment shipment = CarrierRegistry.getCarrier(packInfo.getCarrier()).track(packInfo.getCarrier(), packInfo.getTrackingNumber());
	    	if (shipment.getEvents().length > 0)
			{
	    		StringBuffer buf = new StringBuffer();
	    		TrackingInfo  trkinfo = shipment.getEvents()[0];
	    		if (trkinfo.getDate().length() > 0)
	    		{
	    			buf.append(trkinfo.getDate());
	    		}
	    		if (trkinfo.getTime().length() > 0)
	    		{
	    			buf.append(" ").append(trkinfo.getTime());
	    		}
	    		if (buf.length() > 0)
	    		{
	    			buf.append("  ");
	    		}
	    		
	    		if (trkinfo.getStatus().length() > 0)
	    		{
	    			buf.append(trkinfo.getStatus());
	    		}
	    		if (trkinfo.getLocation().length() > 0)
	    		{
	    			buf.append(" - ").append(trkinfo.getLocation());
	    		}
	    		
	    		if (buf.length() > 0)
    			{
    				return buf.toString().trim();
    			}
	    		return status;
			}
    	} 
    	catch (Exception exp)
    	{}
    	return status;
    }
    
    /**
     * Runs one status check of every undelivered parcel; PackageStatusUpdateTask calls it while
     * holding a wake lock.
     */
    final synchronized void updatePackageStatus()
    {
    	// The method is synchronized on the service, so overlapping worker threads run cycles one
    	// after another rather than at once.
    	refreshTask.run();
    }

    /**
     * Returns the first event's status from a full track. It falls back to the given status only
     * when there are no events or the lookup throws, so an empty event status is returned as is.
     */
    static String lookupStatus(Parcel packInfo, String status)
    {
    	try 
    	{
	    	Shipment shipment = CarrierRegistry.getCarrier(packInfo.getCarrier()).track(packInfo.getCarrier(), packInfo.getTrackingNumber());
	    	if (shipment.getEvents().length > 0)
			{
	    		return shipment.getEvents()[0].getStatus();
			}
    	} 
    	catch (Exception exp)
    	{}
    	return status;
    }

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so it offers no binding interface.
		return null;
	}

	@Override
	public void onCreate() 
	{
		database = new TrackingDatabase(this);
		// The database stays open for the service's lifetime and is closed in onDestroy.
		database.open();

		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	Intent i = new Intent("com.obridor.ACTION_REFRESH_PACKAGE_ALARM");
    	// The alarm fires a broadcast with this action rather than starting the service directly.
    	refreshIntent = PendingIntent.getBroadcast(this, 0, i, 0);
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    }

	@Override
	public void onDestroy() 
	{
		database.close();
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
        if (Settings.getInstance(this).isNotificationEnabled() && !paused)
        {
        	// The alarm is set before the check runs, so the interval counts from the start of
        	// this check. For example, a frequency of 30 schedules the wake-up 1,800,000 ms of
        	// elapsed time later.
        	long nextCheck = SystemClock.elapsedRealtime()+Settings.getInstance(this).getPackRefreshFrequency() * 60 * 1000;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextCheck, refreshIntent);

            // The check runs on a new thread so that onStart returns without waiting on network
            // calls.
            Thread thread = new Thread(null, new PackageStatusUpdateTask(this), "refresh_package");
            thread.start();
        }
        else
        {
        	// Only the alarm is cancelled; a check already running on its thread continues.
        	alarmManager.cancel(refreshIntent);
        }
	}
}
