/*
 * Takes ParcelforceTracker's status lookup unchanged. For track, it only overwrites the returned
 * shipment's carrier with the one passed in.
 */
package com.obridor.tracker.carrier;

import com.obridor.tracker.model.Shipment;

/**
 * Royal Mail parcels are tracked through Parcelforce; the result keeps the carrier it was asked for.
 */
public final class RoyalMailTracker extends ParcelforceTracker
{
	private static RoyalMailTracker instance = new RoyalMailTracker();
	
	public static RoyalMailTracker getInstance()
	{
		return instance;
	}

	@Override
	public final Shipment track(String carrier, String trackingNo)
	{
		Shipment shipment = super.track(carrier, trackingNo);
		
		// This runs after super.track returns, so whatever carrier the parent stored is always
		// replaced.
		shipment.setCarrier(carrier);
		
		return shipment;
	}

	@Override
	public final String getStatus(String trackingNo)
	{
		return super.getStatus(trackingNo);
	}	
}
