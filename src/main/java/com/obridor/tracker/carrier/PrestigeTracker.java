/*
 * Fetches a reply for one number, strips every double quote, and reads the status as the text
 * after the first "EventCodeDesc:" up to the next comma. A reply holding ERROR_101 after its first
 * character, a missing key or any exception leaves status "". That value is logged and passes the
 * phrase mapping unchanged. The shared instance comes from getInstance, and track defers to
 * BaseTracker.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.util.Base64Decoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class PrestigeTracker extends BaseTracker
{
	private static PrestigeTracker instance = new PrestigeTracker();

	private PrestigeTracker()
	{

	}

	public static PrestigeTracker getInstance()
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

		// The current time in milliseconds is sent as the "_" parameter, so each request URL
		// differs from the one before.
		String strUrl = Base64Decoder.decode("") + trackingNo + "&_=" + System.currentTimeMillis();
		try
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpGet httpgets = new HttpGet(strUrl);
			httpgets.setHeader("User-Agent", "Amazon Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.3)");

			HttpResponse response = httpClient.execute(httpgets);
			// With the quotes removed, a pair written as "EventCodeDesc":"In transit" reads
			// EventCodeDesc:In transit, which is the form the searches below look for.
			String text = EntityUtils.toString(response.getEntity()).replaceAll("\"", "");

			int iCurrentStatus = text.indexOf("ERROR_101");
			if (iCurrentStatus > 0)
			{
				return status;
			}
			iCurrentStatus = text.indexOf("EventCodeDesc:");
			if (iCurrentStatus < 0)
			{
				return status;
			}
			text = text.substring(iCurrentStatus + "EventCodeDesc:".length());

			iCurrentStatus = text.indexOf(",");
			// If no comma follows, indexOf gives -1 and substring throws. The catch then leaves
			// status as "".
			status = text.substring(0, iCurrentStatus).trim();
		}
		catch (Exception e)
		{
			Log.e("error", String.valueOf(e.getMessage()));
		}

		Log.i(trackingNo + " status", status);

		if (status.toLowerCase().indexOf("delivered") >= 0)
		{
			status = "delivered";
		}
		else if (status.toLowerCase().indexOf("out for delivery") >= 0)
		{
			status = "out for delivery";
		}
		else if (status.toLowerCase().indexOf("for delivery") >= 0)
		{
			status = "out for delivery";
		}
		else if (status.toLowerCase().indexOf("ready for delivery") >= 0)
		{
			status = "out for delivery";
		}
		else if (status.toLowerCase().indexOf("exception") >= 0)
		{
			status = "exception";
		}
		else if (status.toLowerCase().indexOf("attempted") >= 0)
		{
			status = "exception";
		}
		else
		{
			// all other statuses no change
		}

		return status;
	}
}
