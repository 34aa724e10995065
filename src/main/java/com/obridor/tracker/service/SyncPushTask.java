/*
 * Uploads every parcel in the list to the remote sync store for the given email and user key, one
 * syncPush call per parcel with its memo, then posts a single "ok" to the Handler once the loop
 * ends.
 */
package com.obridor.tracker.service;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.util.TrackingUtils;

import java.util.List;

public final class SyncPushTask implements Runnable
{
	private String userKey;
    private String email;
    private Handler handler;
    private List packages;
    
    public SyncPushTask(Handler handler, String email, String userKey, List packages)
    {
      this.handler = handler;
      this.userKey = userKey;
      this.email = email;
      this.packages = packages;
    }
    
  public final void run()
  {
	  //sync start
	  for (int i = 0; i < this.packages.size(); i++)
	  {
		  String trackingNumber = ((Parcel)this.packages.get(i)).getTrackingNumber();
	      // The carrier is lower-cased, with the two display names that differ from their codes
	      // mapped back. For example, "DHL DE/GERMANY" becomes "dhl_de".
	      String carrierName = ((Parcel)this.packages.get(i)).getCarrier().toLowerCase();
	      if ("UPS Mail Innovations".equalsIgnoreCase(carrierName)) 
	      {
	    	  carrierName = "ups_mi";
	      }
	      else if ("DHL DE/GERMANY".equalsIgnoreCase(carrierName)) 
	      {
	    	  carrierName = "dhl_de";
	      }
	      
	      
	      TrackingUtils.syncPush(this.email, this.userKey, trackingNumber, carrierName, ((Parcel)this.packages.get(i)).getMemo());
	  }
	//sync end
     
      Message message = Message.obtain();
      // "ok" is posted even for an empty list, in which case no calls are made.
      message.obj = "ok";
      this.handler.sendMessage(message);
  }
}
