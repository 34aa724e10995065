/*
 * Checks an email and password through TrackingUtils and posts the raw response to the Handler as
 * Message.obj, without parsing it.
 */
package com.obridor.tracker.service;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.util.TrackingUtils;

public final class VerifyAccountTask implements Runnable
{
	private String password;
    private String email;
    private Handler handler;
    
    public VerifyAccountTask(Handler handler, String email, String password)
    {
      this.handler = handler;
      this.password = password;
      this.email = email;
    }
    
  public final void run()
  {
	  // Only the email is trimmed. The password is passed as given.
	  String response = TrackingUtils.verifyAccount(email.trim(), this.password);
	  Message message = Message.obtain();
      // The handler receives whatever verifyAccount returned, unchanged.
      message.obj = response;
      handler.sendMessage(message);
  }
}
