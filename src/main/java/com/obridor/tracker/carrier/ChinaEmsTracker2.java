/*
 * getStatus calls BaseTracker.track with the fixed carrier code "CHINAEMS" and maps the first
 * returned event to a short status word, while track simply defers to the base class. One instance
 * is created at class load and getInstance returns it.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

public final class ChinaEmsTracker2 extends BaseTracker
{
  private static ChinaEmsTracker2 instance = new ChinaEmsTracker2();

  private ChinaEmsTracker2()
  {
  }

  public static ChinaEmsTracker2 getInstance()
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
    Shipment shipment = super.track("CHINAEMS", trackingNumber);
    if (shipment.getEvents().length > 0)
    {
      status = shipment.getEvents()[0].getStatus();
      Log.i("status", status);
      // The shipment's delivered flag takes priority over the event text; after that, the first
      // matching check wins, so any text containing "for delivery" becomes "out for delivery". The
      // result is "" when there are no events.
      if (shipment.isDelivered())
        status = "delivered";
      else if (status.toLowerCase().indexOf("out for delivery") >= 0)
        status = "out for delivery";
      else if (status.toLowerCase().indexOf("for delivery") >= 0)
        status = "out for delivery";
      else if (status.toLowerCase().indexOf("exception") >= 0)
        status = "exception";
      else if (status.toLowerCase().indexOf("attempted") >= 0)
        status = "exception";
    }
    return status;
  }
}
