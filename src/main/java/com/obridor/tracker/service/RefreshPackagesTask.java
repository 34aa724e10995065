/*
 * Performs a status refresh on behalf of the activity. It asks each undelivered parcel's carrier
 * for a status, saves any change to the activity's database, and records each change in
 * TrackingPingService.pendingUpdates. It optionally emails those changes, updates the shared
 * nextCheckTime, and finally posts "true" to the Handler. Unlike the service's loop, it applies no
 * notification-mode filter, never shows a notification, and stores the carrier status without
 * replacing it by an event status.
 */
package com.obridor.tracker.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obridor.tracker.carrier.CarrierRegistry;
import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Settings;
import com.obridor.tracker.util.TrackingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class RefreshPackagesTask
  implements Runnable
{
  private Handler handler;
  private PackageTrackerExpress activity;
  
  public RefreshPackagesTask(PackageTrackerExpress activity, Handler handler)
  {
    this.handler = handler;
    this.activity = activity;
  }
  
  /**
   * Same as the service's version: the first event as "date time  status - location", or
   * status on no events or failure.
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
  
  public final void run()
  {
    List packages = activity.getDatabase().getUndelivered();
	Log.d("[pack #]", String.valueOf(packages.size()));
    
    // This empties the map shared with TrackingPingService, so the email below lists only the
    // parcels changed in this run.
    TrackingPingService.pendingUpdates.clear();
	boolean changed = false;
    for (int i = 0; i < packages.size(); i++) 
	{
		try 
		{
    		Log.d(i + " ==> " + ((Parcel)packages.get(i)).getTrackingNumber(),  ((Parcel)packages.get(i)).getCarrier());
        	String status = CarrierRegistry.getCarrier(((Parcel)packages.get(i)).getCarrier()).getStatus(((Parcel)packages.get(i)).getTrackingNumber());
        	Log.d(i + " ==> status" , status);
        	// A null or empty status, or one equal to the stored status ignoring case, leaves the
        	// parcel untouched and adds no pending update.
        	if (status != null && status.length() > 0 && !status.equalsIgnoreCase(((Parcel) packages.get(i)).getStatus()))
        	{
        		Parcel p = ((Parcel)packages.get(i));
        		p.setStatus(status);
        		activity.getDatabase().updateStatus(p);
        		changed = true;
        		
        		// packInfo is the same Parcel as p, so it already carries the new status.
        		Parcel packInfo = ((Parcel)packages.get(i));
				StringBuffer sb = new StringBuffer();
				if (packInfo.getMemo() != null && packInfo.getMemo().length() > 0)
				{
					 // The key is built the same way as in TrackingPingService.addPendingUpdate.
					 // For example, memo "Gift", number "1Z9" and carrier "UPS" give "Gift
					 // ::1Z9::UPS".
					 sb.append(packInfo.getMemo()).append(" ::" + packInfo.getTrackingNumber()).append("::").append(packInfo.getCarrier());
				}
				else if (packInfo.getTrackingNumber() != null && packInfo.getTrackingNumber().length() > 0)
				{
					sb.append(packInfo.getTrackingNumber()).append("::").append(packInfo.getCarrier());
				}
				
				// This is a second carrier request, a full track, made only for parcels whose
				// status changed.
				String carrierDetail = lookupStatusDetail(packInfo, status);
		        TrackingPingService.pendingUpdates.put(sb.toString(), carrierDetail);
        	}
			
		} 
		catch (Exception e) {
			// A failure on one parcel is logged and the loop continues with the next one. The
			// inner try stops the logging call itself from ending the loop.
			try {
		    	Log.e("error", e.getMessage());
			}catch (Exception ignored) {}
		}
	}// for loop
    
    // An email is sent only if at least one status changed in this run and email notification is
    // on, with a non-empty address that passes isValidEmail.
    if (changed && Settings.getInstance(activity).isNotificationByEmail())
	{
		String defaultEmail = Settings.getInstance(activity).getDefaultEmail();
		if (defaultEmail != null && defaultEmail.length() > 0 && TrackingUtils.isValidEmail(defaultEmail))
		{
			TrackingUtils.sendNotificationEmail(defaultEmail, TrackingPingService.pendingUpdates);
		}
	}
    
	// hh is the 12-hour clock and a is the AM/PM marker. For example, a 30-minute frequency at
	// 2:15 PM gives "02:45PM".
	SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
	TrackingPingService.nextCheckTime = sdf.format(new Date(System.currentTimeMillis() + 
			(Settings.getInstance(activity).getPackRefreshFrequency() * 60 * 1000)));
    
	Message message = Message.obtain();
    // "true" is posted after every run, whether or not anything changed.
    message.obj = "true";
    this.handler.sendMessage(message);
  }
}
