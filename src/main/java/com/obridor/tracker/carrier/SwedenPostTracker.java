/*
 * Tracks Sweden Post through the base-class track and maps the first event's status to coarse
 * words. Delivery is taken from the shipment's delivered flag rather than from the event text.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

public final class SwedenPostTracker extends BaseTracker {
	private static SwedenPostTracker INSTANCE = new SwedenPostTracker();	

	public static SwedenPostTracker getInstance() {
		return INSTANCE;
	}

	private SwedenPostTracker() {}
		
	@Override
	public Shipment track(String carrier, String trackingNumber) {
		return super.track(carrier, trackingNumber);
	}  

	@Override
	public String getStatus(String tn) {
		String strStatus = "";
		Shipment shipment = super.track("SWEDENPOST", tn);
		if( shipment.getEvents().length > 0 ) {
			strStatus = shipment.getEvents()[0].getStatus();
			Log.i("status", strStatus);

			// The flag is only consulted when at least one event exists; with no events "" is
			// returned even for a delivered shipment.
			if (shipment.isDelivered() == true)
			{
				strStatus = "delivered";
			}
			else if (strStatus.toLowerCase().indexOf("out for delivery") >= 0)
			{
				strStatus = "out for delivery";
			}
			else if (strStatus.toLowerCase().indexOf("for delivery") >= 0)
			{
				strStatus = "out for delivery";
			}
			else if (strStatus.toLowerCase().indexOf("exception") >= 0)
			{
				strStatus = "exception";
			}
			else if (strStatus.toLowerCase().indexOf("attempted") >= 0)
			{
				strStatus = "exception";
			}
		}
		return strStatus;
	}	
}
