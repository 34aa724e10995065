/*
 * Asks the remote sync store to delete one parcel for the given email and user key, then posts
 * "ok" to the Handler without looking at any result of the request.
 */
package com.obridor.tracker.service;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.util.TrackingUtils;

public final class SyncDeleteTask implements Runnable
{
	private String userKey;
    private String email;
    private Handler handler;
    private Parcel packageInfo;
    
    public SyncDeleteTask(Handler handler, String email, String userKey, Parcel packageInfo)
    {
      this.handler = handler;
      this.userKey = userKey;
      this.email = email;
      this.packageInfo = packageInfo;
    }
    
  public final void run()
  {
	  //sync start
	  String trackingNumber = packageInfo.getTrackingNumber();
      // The carrier name goes out lower-cased. "DHL DE/GERMANY" and "UPS Mail Innovations" are
      // first turned back into "dhl_de" and "ups_mi", and the case-insensitive checks still match
      // the lower-cased text.
      String carrierName = packageInfo.getCarrier().toLowerCase();
      
      if ("UPS Mail Innovations".equalsIgnoreCase(carrierName)) 
      {
    	  carrierName = "ups_mi"; 
      }
      else if ("DHL DE/GERMANY".equalsIgnoreCase(carrierName)) 
      {
    	  carrierName = "dhl_de";
      }
      
      TrackingUtils.syncRemoteDelete(email, this.userKey, trackingNumber, carrierName);
	  //sync end
      
      Message message = Message.obtain();
      message.obj = "ok";
      handler.sendMessage(message);
  }
}
