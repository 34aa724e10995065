/*
 * Reduces a Norway Post lookup to a coarse status word. getStatus runs the inherited track with
 * the "NORWAYPOST" carrier code, reads the first event's status and maps it. The class is an
 * eagerly created singleton reached through getInstance.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

public final class NorwayPostTracker extends BaseTracker {

    private static NorwayPostTracker instance = new NorwayPostTracker();
    
    private NorwayPostTracker() {
        
    }
    
    public static NorwayPostTracker getInstance() {
        return instance;
    }
    
    @Override
    public final Shipment track(String carrier, String trackingNumber) {
        return super.track(carrier, trackingNumber);
    } 
    
    @Override
    public final String getStatus(String number) {
        String status = "";
        Shipment shipment = super.track("NORWAYPOST", number);
        if(shipment.getEvents().length > 0) {           
          status = shipment.getEvents()[0].getStatus();
          Log.i("status", status);
          // Matching ignores case and the first hit wins; "attempted" also maps to "exception",
          // text matching none is returned as is, and a shipment with no events yields "".
          if(status.toLowerCase().indexOf("delivered") >= 0) {
            status = "delivered";
          } else if(status.toLowerCase().indexOf("out for delivery") >= 0) {
            status = "out for delivery";
          } else if(status.toLowerCase().indexOf("exception") >= 0) {
            status = "exception";
          } else if(status.toLowerCase().indexOf("attempted") >= 0) {
            status = "exception";
          }
        }
        return status;        
    }

}
