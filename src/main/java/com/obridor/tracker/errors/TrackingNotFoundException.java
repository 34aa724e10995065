package com.obridor.tracker.errors;

/**
 * The message includes the tracking number, and ParcelforceTracker stores it as the shipment's
 * error message.
 */
public final class TrackingNotFoundException extends Exception {
    public TrackingNotFoundException(String number) {
        super("No tracking information available for tracking # : " + number);
    }
}
