/*
 * Singleton tracker that hands fetching straight to BaseTracker and reduces the first returned
 * event's status text to a short label, always querying under the carrier code "ARAMEX".
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

public final class AramexTracker extends BaseTracker
{
	private static AramexTracker instance = new AramexTracker();
	
	private AramexTracker()
	{
		
	}
	
	public static AramexTracker getInstance()
	{
		return instance;
	}

	@Override
	public final Shipment track(String carrier, String trackingNo)
	{
		return super.track(carrier, trackingNo);
	}

	@Override
	public final String getStatus(String trackingNo)
	{
		String status = "";
		
		Shipment result = super.track("ARAMEX", trackingNo);
		
		// No events leaves the status as an empty string.
		if(result.getEvents().length > 0)
		{
			status = result.getEvents()[0].getStatus();
			
			Log.i("status", status);
			
			// Checks run in order and the first substring match wins; text matching none of them
			// is returned as the raw event status.
			if(status.toLowerCase().indexOf("delivered")>=0)
			{
				status = "delivered";
			}
			else if(status.toLowerCase().indexOf("out for delivery")>=0)
			{
				status = "out for delivery";				
			}
			else if(status.toLowerCase().indexOf("exception")>=0)
			{
				status = "exception";				
			}
			else if(status.toLowerCase().indexOf("attempted")>=0)
			{
				status = "exception";				
			}
			else
			{
				//all other statuses no change
			}
		}
		
		return status;
	}
	
}
