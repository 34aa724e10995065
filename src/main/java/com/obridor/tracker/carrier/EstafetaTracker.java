/*
 * Derives an Estafeta status from the events of a shipment fetched through BaseTracker.track under
 * the fixed code "ESTAFETA", instead of reading a page itself. track passes through with the
 * caller's carrier, and getStatus maps the status of the first event to a few fixed words. One
 * instance is shared through getInstance.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

public final class EstafetaTracker
  extends BaseTracker
{
  private static EstafetaTracker instance = new EstafetaTracker();
  
  private EstafetaTracker() {}
  
  public static EstafetaTracker getInstance()
  {
    return instance;
  }
  
  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    return super.track(carrier, trackingNumber);
  }
  
  @Override
  public final String getStatus(String trackingNumber)
  {
    String status = "";
    
    Shipment shipment = super.track("ESTAFETA", trackingNumber);
    
    // With no events the status stays "", and no mapping runs.
    if (shipment.getEvents().length > 0)
    {
      status = shipment.getEvents()[0].getStatus();
      Log.i("status", status);
      // Ordered substring checks: any text containing "for delivery" becomes "out for delivery",
      // and "attempted" maps to "exception".
      if (status.toLowerCase().indexOf("delivered") >= 0) {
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
