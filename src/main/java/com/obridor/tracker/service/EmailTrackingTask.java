/*
 * Builds an HTML tracking report for one Shipment, emails it to the given address through
 * TrackingUtils, and posts the outcome string to the Handler as Message.obj.
 */
package com.obridor.tracker.service;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.util.TrackingUtils;

public final class EmailTrackingTask implements Runnable
{
	private Handler handler;
    private Shipment result;
    private String email;
    
    public EmailTrackingTask(Shipment result, Handler handler, String email)
    {
      this.handler = handler;
      this.result = result;
      this.email = email;
    }
    
  public final void run()
  {
    String html = TrackingUtils.buildTrackingDetailsHtml(this.result);
    // An empty report skips the email entirely, and the handler gets this fixed text instead of
    // the result of sendTrackingInfoEmail.
    if (html.length() == 0) 
    {
    	html = "no tracking result available";
    } 
    else 
    {
    	html = TrackingUtils.sendTrackingInfoEmail(this.email, this.result.getTrackingNumber(), html);
    }
    // The handler receives a String in both branches.
    Message message = Message.obtain();
    message.obj = html;
    this.handler.sendMessage(message);
  }
}
