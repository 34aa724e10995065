/*
 * Worldnet tracker that relies on BaseTracker for full tracking and builds its status from the
 * first event returned by track under the WORLDNET code.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

public final class WorldnetCarrier extends BaseTracker {
  private WorldnetCarrier() {
  }

  private static WorldnetCarrier INSTANCE = new WorldnetCarrier();

  public static WorldnetCarrier getInstance() {
    return INSTANCE;
  }

  @Override
  public final Shipment track(String carrier, String trackingNumber) {
    return super.track(carrier, trackingNumber);
  }

  @Override
  public final String getStatus(String trackingNumber) {
    String status = "";
    Shipment shipment = track("WORLDNET", trackingNumber);
    // Expects track to return a shipment with a non-null events array; an empty array leaves the
    // status empty.
    if (shipment.getEvents().length > 0) {
      status = shipment.getEvents()[0].getStatus();
      Log.i("status", status);
      // First match wins: attempted on its own maps to exception, and other text passes through
      // unchanged.
      if (status.toLowerCase().indexOf("delivered") >= 0) {
        status = "delivered";
      } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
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
