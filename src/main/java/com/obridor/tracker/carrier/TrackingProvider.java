/*
 * Contract each carrier tracker implements: a short status string, or the full Shipment.
 */
package com.obridor.tracker.carrier;

import com.obridor.tracker.model.Shipment;

public interface TrackingProvider {

  public String getStatus(String trackingNumber);

  public Shipment track(String carrier, String trackingNumber);

}
