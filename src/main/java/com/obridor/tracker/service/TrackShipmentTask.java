/*
 * Fetches full tracking for one parcel through the carrier registry and posts the resulting
 * Shipment to the Handler, stamped with the carrier name exactly as given.
 */
package com.obridor.tracker.service;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.carrier.CarrierRegistry;
import com.obridor.tracker.model.Shipment;

public final class TrackShipmentTask
  implements Runnable
{
  private Handler handler;
  
  private String carrier;

  private String trackingNumber;
  
  public TrackShipmentTask(String carrier, String trackingNumber, Handler handler)
  {
    this.carrier = carrier;
    this.trackingNumber = trackingNumber;
    this.handler = handler;
  }
  
  public final void run()
  {
	  // The registry lookup receives the name as given, while track receives it lower-cased.
	  // setCarrier then restores the caller's spelling on the result.
	  Shipment shipment = CarrierRegistry.getCarrier(carrier).track(carrier.toLowerCase(), trackingNumber);
      shipment.setCarrier(carrier);
      Message message = Message.obtain();
      message.obj = shipment;
      handler.sendMessage(message);
  }
}
