/*
 * Reports a normalized status for a tracking number through one shared instance. getStatus picks
 * one of two lookups by the number's length, then folds known phrases into "delivered", "out for
 * delivery" or "exception". track only defers to BaseTracker.
 */
package com.obridor.tracker.carrier;

import com.obridor.tracker.model.Shipment;

/**
 * DHL's tracker. Its status check picks a lookup path by the length of the tracking number.
 */
public final class DhlTracker
  extends BaseTracker
{
  /**
   * Created when the class loads; the constructor is private, so getInstance always returns this
   * one object.
   */
  private static DhlTracker instance = new DhlTracker();
  
  private DhlTracker() {}
  
  public static DhlTracker getInstance()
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
    // Numbers under 15 characters go through trackFromWeb and use the first event's status. Longer
    // ones use the generic page scrape. An empty event list leaves status as "".
    if (trackingNumber.length() < 15)
    {
      Shipment shipment = trackFromWeb(trackingNumber);
      if (shipment.getEvents().length > 0) {
        // Reads index 0 only; the length check above keeps an empty array from throwing
        // ArrayIndexOutOfBoundsException.
        status = shipment.getEvents()[0].getStatus();
      }
    }
    else
    {
      status = BaseTracker.scrapeWebTracking(trackingNumber);
    }
    // Only the first matching phrase applies. Any text matching none of them is returned as is.
    if (status.toLowerCase().indexOf("delivered") >= 0) {
      // For example, "Shipment Delivered" lower-cases to text containing "delivered" and stops
      // here, before any later phrase is tried.
      status = "delivered";
    } else if (status.toLowerCase().indexOf("final delivery confirmed") >= 0) {
      status = "delivered";
    } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("with delivery courier") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("exception") >= 0) {
      status = "exception";
    } else if (status.toLowerCase().indexOf("delivery attempted") >= 0) {
      status = "exception";
    } else if (status.toLowerCase().indexOf("refused") >= 0) {
      status = "exception";
    }
    return status;
  }
}
