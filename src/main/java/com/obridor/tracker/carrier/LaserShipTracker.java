/*
 * Gets LaserShip status by fetching the carrier's XML tracking page, taking the text of the first
 * <EventShortText> after <Events>, and mapping it to coarse status words; track defers to the base
 * class.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class LaserShipTracker extends BaseTracker {
	private static LaserShipTracker INSTANCE = new LaserShipTracker();	

	public static LaserShipTracker getInstance() {
		return INSTANCE;
	}

	private LaserShipTracker() {}
		
	@Override
	public Shipment track(String carrier, String trackingNumber) {
		return super.track(carrier, trackingNumber);
	}  

	@Override
	public String getStatus(String tn) {
		String loc = "http://www.lasership.com/track/" + tn + "/xml";
		String key = "";
		try {
    	    HttpClient httpClient =  new DefaultHttpClient();
    	    HttpGet httpGet = new HttpGet(loc);
    	    httpGet.setHeader(
    			"User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");
    	    
   		   	HttpResponse hrResponse = httpClient.execute(httpGet);
   		   	String resp = EntityUtils.toString(hrResponse.getEntity());
			int idx = resp.indexOf("<Events>");
			if ( idx < 0) return key;
			// Cutting at <Events> makes the following searches ignore anything earlier in the
			// document.
			resp = resp.substring(idx);
			
			idx = resp.indexOf("<EventShortText>");
			int idx2 = resp.indexOf("</EventShortText>");
			// The string now begins with "<Events>", so a real match has idx > 0; 16 is the length
			// of "<EventShortText>".
			if (idx > 0 && idx2 > 0 && idx2 > idx) {
				key = resp.substring(idx + 16, idx2).trim();
			}
	    } catch (Exception e) {}
		Log.i("LS status", key);
		// "delivered" is checked first. Any other text containing "for delivery" becomes "out for
		// delivery", and unmatched text is returned unchanged.
		if (key.toLowerCase().indexOf("delivered") >= 0)
		{
			key = "delivered";
		}
		else if (key.toLowerCase().indexOf("out for delivery") >= 0)
		{
			key = "out for delivery";
		}
		else if (key.toLowerCase().indexOf("for delivery") >= 0)
		{
			key = "out for delivery";
		}
		else if (key.toLowerCase().indexOf("ready for delivery") >= 0)
		{
			key = "out for delivery";
		}
		else if (key.toLowerCase().indexOf("exception") >= 0)
		{
			key = "exception";
		}
		else if (key.toLowerCase().indexOf("attempted") >= 0)
		{
			key = "exception";
		}
		
		return key;		
	}	
}
