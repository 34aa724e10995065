/*
 * Fetches a shipment's events as JSON and builds a Shipment from them. track logs the access and
 * calls fetchTracking, which GETs the tracking number's URL and passes the body, or "" on failure,
 * to parseTracking. parseTracking reverses the event list, records the current status and the
 * delivered flag, and sets error code TRK002 on failure. getStatus maps the first event's text to
 * a short label.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SaudiPostTracker extends BaseTracker
{
	private static SaudiPostTracker instance = new SaudiPostTracker();
	
	private SaudiPostTracker()
	{
		
	}
	
	public static SaudiPostTracker getInstance()
	{
		return instance;
	}
	
	private static Shipment parseTracking(String trackingNumber, String html)
	{
		Shipment shipment = new Shipment();
		shipment.setCarrier("SaudiPost");
		shipment.setTrackingNumber(trackingNumber);
		
		List<KeyValue> details = new ArrayList<KeyValue>();
		List<TrackingInfo> events = new ArrayList<TrackingInfo>();
		
		try
		{
			
			// An empty or non-JSON body throws here and ends as TRK002 with no events.
			JSONObject json = new JSONObject(html);
			
			JSONArray tracks = new JSONArray();
			try
			{
				// A missing TrackingInfo array leaves tracks empty, which is then reported as "no
				// event can be found".
				tracks = json.getJSONArray("TrackingInfo");
			}
			catch(Exception e)
			{
			}
			
			for(int iIndex = 0; iIndex<tracks.length(); iIndex++)
			{
				// Each element is read as text and parsed again into an object.
				json = new JSONObject(tracks.getString(iIndex));
			
				TrackingInfo info = new TrackingInfo();
				
				String str = json.getString("EventDate");
				info.setDate(str);
				
				str = json.getString("EventTime");
				info.setTime(str);				

				str = json.getString("EventDescription");
				info.setStatus(str);								
				
				try
				{
					info.setLocation(json.getString("Office"));
				}
				catch(Exception e)
				{
					info.setLocation("");
				}
				
				// Inserting at 0 reverses the response order, so the last entry becomes the first
				// event.
				events.add(0, info);								
			}
			
			if(events.size()==0)
				throw new RuntimeException("no event can be found");
			
		}
		catch(Exception e)
		{
			shipment.setErrorCode("TRK002");
			shipment.setErrorMessage(e.getMessage());
		}
		
		// Runs after the catch, so events parsed before a failure still yield Current status and
		// the delivered flag; e.g. "Item delivered" sets delivered to true.
		if(events.size()>0)
		{
			String current = events.get(0).getStatus();
			
			details.add(new KeyValue("Current status", current));
			
			if(current.toLowerCase().contains("delivered"))
			{
				shipment.setDelivered(true);
			}
		}
		
		TrackingInfo[] ti = new TrackingInfo[events.size()];
		events.toArray(ti);
		shipment.setEvents(ti);
		
		KeyValue[] kv = new KeyValue[details.size()];
		details.toArray(kv);
		shipment.setDetails(kv);
		
		return shipment;		
	}

	private static Shipment fetchTracking(String trackingNo)
	{
		String strUrl = "http://sp.com.sa/_LAYOUTS/15/SaudiPost/Handlers/ToolsHandler.ashx?tool=TT&language=en&trackNo=" + trackingNo;
		String text = "";
		try
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpGet httpgets = new HttpGet(strUrl);
			// Browser-like headers are sent with the request; no timeouts are set on the client.
			httpgets.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36");
			httpgets.setHeader("Content-Type", "application/json; charset=utf-8");
        	httpgets.setHeader("Accept-Language", "en-US,en;");
        	httpgets.setHeader("Connection", "keep-alive");
        	httpgets.setHeader("Host", "sp.com.sa");
        	httpgets.setHeader("Referer", strUrl);
			
			HttpResponse response = httpClient.execute(httpgets);
			// On any failure text stays empty.
			text = EntityUtils.toString(response.getEntity());						
		}
		catch (Exception e)
		{
		}

		return parseTracking(trackingNo, text);
	}

	@Override
	public final Shipment track(String carrier, String trackingNo)
	{
		TrackingUtils.logTrackingAccess(carrier, trackingNo);

		return fetchTracking(trackingNo);
	}

	@Override
	public final String getStatus(String trackingNo)
	{
		String status = "";

		// Going through track logs the access under "SAUDIPOST".
		Shipment result = track("SAUDIPOST", trackingNo);

		if (result.getEvents().length > 0)
		{
			status = result.getEvents()[0].getStatus();

			Log.i("status", status);

			// Checks run in order and the first match wins; other text is returned unchanged, and
			// no events gives "".
			if (status.toLowerCase().indexOf("delivered") >= 0)
			{
				status = "delivered";
			}
			else if (status.toLowerCase().indexOf("out for delivery") >= 0)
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
		}

		return status;
	}
}
