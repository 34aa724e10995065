/*
 * Fetches a shipment's history as JSON from a URL built from a template and turns it into a
 * Shipment. track logs the access and calls fetchTracking, which rejects tracking numbers of the
 * wrong length, POSTs an empty body and passes the reply, or "" on failure, to parseTracking.
 * parseTracking keeps entries in response order, uses the first entry for the Stato detail and the
 * delivered flag, and reports failures as error code TRK002.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.errors.TrackingNotFoundException;
import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SdaTracker extends BaseTracker
{
	private static SdaTracker instance = new SdaTracker();
	/**
	 * URL template in which fetchTracking replaces CALLID and TRACK_NUMBER. It is copied from
	 * PackageTrackerExpress.deviceId once, when the singleton is created at class initialisation,
	 * so later changes to that field are not seen.
	 */
	private String baseUrl = "";

	private SdaTracker()
	{
		baseUrl = PackageTrackerExpress.deviceId;
	}

	public static SdaTracker getInstance()
	{
		return instance;
	}

	private static Shipment parseTracking(String trackingNumber, String html)
	{
		Shipment shipment = new Shipment();
		shipment.setCarrier("SDA");
		shipment.setTrackingNumber(trackingNumber);

		List<KeyValue> details = new ArrayList<KeyValue>();
		List<TrackingInfo> events = new ArrayList<TrackingInfo>();

		try
		{
			int i = html.indexOf("errorMsg");
			// Only a match after position 0 counts; the thrown exception is caught below and
			// becomes TRK002.
			if (i > 0)
			{
				throw new TrackingNotFoundException(trackingNumber);
			}

			JSONObject json = new JSONArray(html).getJSONObject(0);

			// The tracking field holds the event array as a JSON string, so it is parsed a second
			// time.
			JSONArray tracks = new JSONArray(json.getString("tracking"));

			String firma = "";

			for (int iIndex = 0; iIndex < tracks.length(); iIndex++)
			{
				JSONObject track = tracks.getJSONObject(iIndex);

				// Stops looking once a non-empty firma is found. Since firma is added to details
				// only while handling the first entry, a firma that first appears in a later entry
				// is never shown.
				if (firma != null && firma.length() == 0)
				{
					try
					{
						firma = track.getString("firma");
					}
					catch (Exception e)
					{
					}
				}

				String str = track.getString("data");
				String d = "";
				String t = "";

				// The timestamp is split at its first space, e.g. "12/03/2015 10:22" gives date
				// "12/03/2015" and time "10:22"; with no space past position 0, the whole text is
				// the date and time is empty.
				i = str.indexOf(" ");
				if (i > 0)
				{
					d = str.substring(0, i).trim();
					t = str.substring(i).trim();
				}
				else
				{
					d = str;
				}

				String statusDescription = track.getString("descrizione");
				String filiale = track.getString("filiale");

				TrackingInfo info = new TrackingInfo();
				info.setDate(d);
				info.setTime(t);
				info.setStatus(statusDescription);
				info.setLocation(filiale);

				events.add(info);

				if (iIndex == 0)
				{
					details.add(new KeyValue("Stato", info.getStatus()));

					if (firma != null && firma.length() > 0)
					{
						details.add(new KeyValue("firma", firma));
					}

					// A first entry containing CONSEGNATA marks the shipment delivered and gets "
					// (delivered)" appended to its status.
					if (info.getStatus().toUpperCase().contains("CONSEGNATA"))
					{
						shipment.setDelivered(true);
						info.setStatus(info.getStatus() + " (delivered)");
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.i("PTP", String.valueOf(e.getMessage()));

			shipment.setErrorCode("TRK002");
			shipment.setErrorMessage(e.getMessage());
		}

		TrackingInfo[] ti = new TrackingInfo[events.size()];
		events.toArray(ti);
		shipment.setEvents(ti);

		KeyValue[] kv = new KeyValue[details.size()];
		details.toArray(kv);
		shipment.setDetails(kv);

		return shipment;
	}

	private Shipment fetchTracking(String trackingNo)
	{
		// CALLID becomes the current time in milliseconds, so each request has a different URL.
		String url = baseUrl.replace("CALLID", System.currentTimeMillis() + "").replace("TRACK_NUMBER", trackingNo);
		String json = "";

		try
		{
			// Only tracking numbers of 7, 9 or 13 characters are sent; any other length returns
			// buildInvalidTrackingInfo's result without a request.
			if (trackingNo.length() == 7 || trackingNo.length() == 9 || trackingNo.length() == 13)
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpPost httpgets = new HttpPost(url);
				httpgets.setHeader("Content-type", "application/json;charset=UTF-8");

				HttpEntity entity = new StringEntity("");
				httpgets.setEntity(entity);

				HttpResponse response = httpClient.execute(httpgets);
				json = EntityUtils.toString(response.getEntity());
			}
			else
			{
				Log.i("PTP", "trackingNo length =" + trackingNo.length());
				return TrackingUtils.buildInvalidTrackingInfo("SDA", trackingNo);
			}
		}
		catch (Exception e)
		{
			Log.i("PTP", String.valueOf(e.getMessage()));
		}

		// If the request failed json is empty, so new JSONArray throws in parseTracking and the
		// result carries TRK002.
		return parseTracking(trackingNo, json);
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

		// Uses BaseTracker's track rather than fetchTracking above.
		Shipment result = super.track("SDA", trackingNo);

		if (result.getEvents().length > 0)
		{
			status = result.getEvents()[0].getStatus();

			Log.i("status", status);

			// CONSEGNATA is checked alongside "delivered"; otherwise the checks run in order and
			// unmatched text is returned unchanged.
			if (status.toLowerCase().indexOf("delivered") >= 0 || status.toUpperCase().contains("CONSEGNATA"))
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
