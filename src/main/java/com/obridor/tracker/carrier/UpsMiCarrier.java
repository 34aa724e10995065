/*
 * Tracks UPS Mail Innovations shipments through BaseTracker under the UPS_MI code and relabels the
 * result with the full carrier name. getStatus reuses track and maps the first event's description
 * to a status word, returning empty when there are no events or anything fails.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

public final class UpsMiCarrier extends BaseTracker {

  private UpsMiCarrier() {
  }

  private static UpsMiCarrier INSTANCE = new UpsMiCarrier();

  public static UpsMiCarrier getInstance() {
    return INSTANCE;
  }

  @Override
  public final Shipment track(String carrier, String trackingNumber) {
    // The carrier argument is ignored; BaseTracker is always asked for UPS_MI.
    Shipment shipment = super.track("UPS_MI", trackingNumber);
    shipment.setCarrier("UPS Mail Innovations");
    return shipment;
  }

  @Override
  public final String getStatus(String trackingNumber) {
    Shipment shipment = track("UPS_MI", trackingNumber);
    String status = "";
    try {
      if (shipment == null || shipment.getEvents() == null || shipment.getEvents().length <= 0) {
        status = "";
      } else {
        status = shipment.getEvents()[0].getStatus();
        Log.i("ptp", status);
        // First match wins, so Delivery attempt maps to exception while any text containing
        // delivered maps to delivered; other text passes through unchanged.
        if (status.toLowerCase().indexOf("delivered") >= 0) {
          status = "delivered";
        } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
          status = "out for delivery";
        } else if (status.toLowerCase().indexOf("exception") >= 0) {
          status = "exception";
        } else if (status.toLowerCase().indexOf("delivery attempt") >= 0) {
          status = "exception";
        }
      }
    } catch (Exception e) {
      status = "";
    }
    return status;
  }
}
