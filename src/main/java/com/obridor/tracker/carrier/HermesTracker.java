/*
 * Fetches one Hermes shipment as JSON over HTTP GET and turns it into a Shipment with a single
 * event and German-labelled detail pairs. getStatus then maps that event's status to the app's
 * coarse status words. track builds the URL by removing one character from a Base64 literal,
 * decoding it, and appending the tracking number. It passes the body to parseTracking even when
 * the request failed, so an empty body becomes an error shipment. getStatus calls track and reads
 * the first event; one shared instance is reached through getInstance.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Base64Decoder;
import com.obridor.tracker.util.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class HermesTracker extends BaseTracker {
	private static HermesTracker INSTANCE = new HermesTracker();	

	public static HermesTracker getInstance() {
		return INSTANCE;
	}

	private HermesTracker() {}

	/**
	 * Reads only the first element of the JSON array. Any exception, such as a missing element,
	 * bad JSON or an empty array, is caught and recorded as TRK002 with the exception's message.
	 * In that case no event is added, since the event is appended only at the end of the try
	 * block, but details gathered before the failure are kept.
	 */
	private static Shipment parseTracking(String trackingNumber, String result) {
		Shipment shipment = new Shipment();
		shipment.setCarrier("HermesDE");
		shipment.setTrackingNumber(trackingNumber);

		List<KeyValue> details = new ArrayList<KeyValue>();
		List<TrackingInfo> shipmentEvents = new ArrayList<TrackingInfo>();

		try {
			// The empty string that track passes after a failed request also lacks this text, so
			// it becomes an error here before any JSON parsing.
			if (!result.contains("lastStatus"))
				throw new RuntimeException("Can't find the detail for tracking # " + trackingNumber);

			JSONArray jEvents = new JSONArray(result);
			JSONObject jEvt = jEvents.getJSONObject(0);
			
			String pod = "";
			String eventTime = "";
			String recipientCity = "";
			String zip = "";
			
			if (!jEvt.isNull("lastStatus")) {
				eventTime = jEvt.getString("lastStatus");
				if (eventTime != null && eventTime.length() > 0) {
					eventTime = eventTime.trim();
					// A status containing "zugestellt" marks the shipment delivered; the "
					// (Delivered)" suffix goes only into the event status.
					if (eventTime.contains("zugestellt")) {
						shipment.setDelivered(true);
						eventTime += " (Delivered)";						
					}
					// The detail stores the raw value again, without the trim or the suffix
					// applied above.
					details.add(0, new KeyValue("Letzter Sendungsstatus", jEvt.getString("lastStatus")));
				}
			}
			
			if (!jEvt.isNull("lastStatusDate")) {
				String tmp = jEvt.getString("lastStatusDate");
				if (tmp != null && tmp.length() > 0) {
					// Dots become dashes, e.g. "dd.mm.yyyy hh:mm" becomes "dd-mm-yyyy hh:mm".
					tmp = tmp.replaceAll("\\.", "-");
					details.add(new KeyValue("Letzte Bearbeitung", tmp));
					
					// The event date keeps the first 10 characters, e.g. "dd-mm-yyyy hh:mm" gives
					// "dd-mm-yyyy"; shorter values are used whole.
					if (tmp.length() > 10)
					{
						pod = tmp.substring(0, 10);								
					}
					else
					{
						pod = tmp;
					}
				}
			}
			
			if (!jEvt.isNull("labelDate")) {
				String tmp = jEvt.getString("labelDate");
				if (tmp != null && tmp.length() > 0) {
					tmp = tmp.replaceAll("\\.", "-");
					details.add(new KeyValue("Paketscheinerfassung", tmp));
				}
			}
			
			if (!jEvt.isNull("recipientCity")) {
				recipientCity = jEvt.getString("recipientCity");
				if (recipientCity != null && recipientCity.length() >0) {
					details.add(new KeyValue("Empfanger Stadt", recipientCity));
				}
			}
			
			if (!jEvt.isNull("recipientZip")) {
				zip = jEvt.getString("recipientZip");
				if (zip != null && zip.length() > 0) {
					details.add(new KeyValue("Empfanger PLZ", zip));
				}
			}

			// Exactly one event is built per successful parse, and its time is always blank.
			TrackingInfo event = new TrackingInfo();

			event.setDate(pod);
			event.setTime("");			
			event.setStatus(eventTime);
			// trim drops the joining space when one part is empty, e.g. "" and "12345" give
			// "12345".
			event.setLocation((recipientCity + " " + zip).trim());
			
			shipmentEvents.add(event);
		} catch (Exception e) {
			shipment.setErrorCode("TRK002");
			shipment.setErrorMessage(e.getMessage());			
		}
		
		// The arrays are built outside the try block, so the Shipment always receives non-null
		// arrays, which may be empty.
		TrackingInfo[] eventList = new TrackingInfo[shipmentEvents.size()];
		shipmentEvents.toArray(eventList);
		shipment.setEvents(eventList);
		
		KeyValue[] detailList = new KeyValue[details.size()];
		details.toArray(detailList);
		shipment.setDetails(detailList);
		
		return shipment;
	}

	@Override
	public Shipment track(String carrier, String trackingNumber) {
		TrackingUtils.logTrackingAccess(carrier, trackingNumber);
		String result = "";
		try {
			StringBuffer _url_ = new StringBuffer("aHR0cHM6Ly9tb2JpbGUua1GVybWVzd29ybGQuY29tL1BvcnRhYmxlQXBwRXh0ZXJuV2ViL1YxL2ZpbmRTaGlwbWVudFN0YXR1c2VzLw==");
			// Index 21 is removed before decoding; the decoded text is the base URL, and the
			// tracking number is appended to it directly.
			_url_.deleteCharAt(21);
			String sBuffer = Base64Decoder.decode(_url_.toString());
			String TrackURL = new StringBuilder(String.valueOf(sBuffer)).append(trackingNumber).toString();

			HttpParams httpParams = new BasicHttpParams();
	    	// Only a 20-second connect timeout is set on this client.
	    	HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            HttpResponse httpResponse = new DefaultHttpClient(httpParams).execute(new HttpGet(TrackURL));
            result = EntityUtils.toString(httpResponse.getEntity());
            
		} catch (Exception e) {
			// On failure, result stays "", which parseTracking turns into a TRK002 error shipment.
			Log.w("Package Tracker", String.valueOf(e.getMessage()));
		}
		Shipment shipment = parseTracking(trackingNumber, result);
		return shipment;
	}

	@Override
	public String getStatus(String tn) {
		String strStatus = "";
		TrackingInfo[] info;
		// This calls this class's own track, so the carrier argument passed here only reaches the
		// access log.
		Shipment shipment = track("HermesDE", tn);

		try {
			info = shipment.getEvents();
			// An empty event array throws here; the exception is swallowed and strStatus stays "".
			strStatus = info[0].getStatus();
		} catch (Exception ex) {}

		Log.i("status", strStatus);

		//exception = attempted
		if (shipment.isDelivered() == true)
		{
			strStatus = "delivered";
		}
		else if (strStatus.toLowerCase().indexOf("out for delivery") >= 0)
		{
			strStatus = "out for delivery";
		}
		else if (strStatus.toLowerCase().indexOf("exception") >= 0)
		{
			strStatus = "exception";
		}
		else if (strStatus.toLowerCase().indexOf("attempted") >= 0)
		{
			strStatus = "exception";
		}

		return strStatus;

	}
}
