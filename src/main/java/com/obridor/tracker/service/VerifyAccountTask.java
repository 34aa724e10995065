package com.obridor.tracker.service;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.util.TrackingUtils;

/**
 * Forwards the verifyAccount response to the handler unchanged.
 */
public final class VerifyAccountTask implements Runnable
{
	private String userKey;
    private String trackingNumber;
    private Handler handler;
    
    public VerifyAccountTask(Handler handler, String trackingNumber, String userKey)
    {
      this.handler = handler;
      this.userKey = userKey;
      this.trackingNumber = trackingNumber;
    }
    
  public final void run()
  {
	  // Only trackingNumber is trimmed. userKey is passed as given.
	  String response = TrackingUtils.verifyAccount(trackingNumber.trim(), this.userKey);
	  Message message = Message.obtain();
      message.obj = response;
      handler.sendMessage(message);
  }
}
