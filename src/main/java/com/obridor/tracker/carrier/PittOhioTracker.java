/*
 * Looks up one number on a web page, takes the text between the first <currentstatus> and
 * </currentstatus> tags, and maps known phrases to a few fixed statuses. Any failure in the fetch
 * leaves status "", which matches no phrase and is returned as is. One eager instance is shared
 * through getInstance, and track defers to BaseTracker.
 */
package com.obridor.tracker.carrier;

import com.obridor.tracker.model.Shipment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public final class PittOhioTracker extends BaseTracker
{
	private static PittOhioTracker instance = new PittOhioTracker();
	
	private PittOhioTracker()
	{
		
	}
	
	public static PittOhioTracker getInstance()
	{
		return instance;
	}

	@Override
	public final Shipment track(String carrier, String trackingNo)
	{
		return super.track(carrier, trackingNo);
	}

	@Override
	public final String getStatus(String trackingNo)
	{
		String status = "";
		
		try
		{
			String strUrl = "http://works.pittohio.com/mypittohio/pbetrace2.asp?pronumber=" + trackingNo + "&all=no";
			
			
			// Connect to the URL using java's native library
			URL url = new URL(strUrl);
			URLConnection urlc = url.openConnection();
			urlc.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");	
	
			BufferedReader rd = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) 
			{
				sb.append(line);
			}
			rd.close();
	
			String text = sb.toString();
			
			
			
			int iCurrentStatus = text.indexOf("<currentstatus>");
			int iCurrentStatus1 = text.indexOf("</currentstatus>");
			// Both tags must be present. If either is missing, the method returns "" and skips the
			// phrase mapping.
			if(iCurrentStatus>=0 && iCurrentStatus1>=0)
			{
				// If the closing tag came before the opening one, substring would throw, and the
				// empty catch below leaves status as "".
				status = text.substring(iCurrentStatus + "<currentstatus>".length(), iCurrentStatus1).trim();
			}
			else
			{
				return "";
			}
		
		}
		catch(Exception e)
		{
		}
		
		if(status.toLowerCase().indexOf("delivered")>=0)
		{
			status = "delivered";
		}
		else if(status.toLowerCase().indexOf("out for delivery")>=0)
		{
			status = "out for delivery";				
		}
		else if(status.toLowerCase().indexOf("exception")>=0)
		{
			status = "exception";				
		}
		else if(status.toLowerCase().indexOf("delivery attempted")>=0)
		{
			status = "exception";				
		}
		else if(status.toLowerCase().indexOf("arrival at post office")>=0)
		{
			// This is the only branch that yields "ready for delivery". For example, "Arrival at
			// Post Office" becomes that.
			status = "ready for delivery";				
		}
		else
		{
			//all other statuses no change
		}
		
		return status;
	}
}
