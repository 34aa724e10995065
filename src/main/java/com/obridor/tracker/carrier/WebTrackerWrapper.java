package com.obridor.tracker.carrier;

import com.obridor.tracker.model.Shipment;

public final class WebTrackerWrapper extends ParcelforceTracker
{
	private static WebTrackerWrapper instance2 = new WebTrackerWrapper();
	
	public static WebTrackerWrapper getInstance2()
	{
		return instance2;
	}

	@Override
	public final Shipment track(String carrier, String trackingNo)
	{
		Shipment shipment = super.track(carrier, trackingNo);
		
		shipment.setTrackingNumber(carrier);
		
		return shipment;
	}

	@Override
	public final String getStatus(String trackingNo)
	{
		return super.getStatus(trackingNo);
	}	
}
