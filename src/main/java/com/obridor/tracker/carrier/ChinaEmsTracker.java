/*
 * Gives one shared tracker whose track call is passed straight to BaseTracker, and whose getStatus
 * reduces the first tracking event to one of a few short status words.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

public final class ChinaEmsTracker extends BaseTracker {

    private static ChinaEmsTracker instance = new ChinaEmsTracker();

    /**
     * Private constructor
     */
    private ChinaEmsTracker() {

    }

    /**
     * Get instance
     * 
     * @return ChinaEmsTracker
     */
    public static ChinaEmsTracker getInstance() {
        return instance;
    }

    /**
     * Delegates to the super class's track method
     * 
     * @param carrier
     * @param trackingNumber
     * @return shipment tracking object
     */
    @Override
    public final Shipment track(String carrier, String trackingNumber) {
        return super.track(carrier, trackingNumber);
    }

    @Override
    public final String getStatus(String trackingNumber) {
        String status = "";
        Shipment shipment = super.track("CHINAEMS", trackingNumber);
        // With no events the empty string is returned; otherwise the first event's text is the
        // starting value and is replaced only when a rule below matches, else returned as it is.
        if (shipment.getEvents().length > 0) {
            status = shipment.getEvents()[0].getStatus();
            Log.i("status", status);
            // The shipment's delivered flag wins over any text; any text containing "for
            // delivery", such as "arrived for delivery", also maps to "out for delivery".
            if (shipment.isDelivered()) {
                status = "delivered";
            } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
                status = "out for delivery";
            } else if (status.toLowerCase().indexOf("for delivery") >= 0) {
                status = "out for delivery";
            } else if (status.toLowerCase().indexOf("exception") >= 0) {
                status = "exception";
            } else if (status.toLowerCase().indexOf("attempted") >= 0) {
                status = "exception";
            }
        }
        return status;
    }

}
