/*
 * Tracks Hong Kong Post items by posting a SOAP request that carries device details and the item
 * number. The reply is scanned with plain string searches for short tag names. track logs access
 * and delegates to fetchTrackingJson, which checks the number format, posts the request and always
 * passes the body (empty on failure) to parseHongKongPostXml. The parser fills detail pairs from
 * the first <l>, <i> and <x> tags, then loops over records separated by </j>, building events
 * newest-first. getStatus goes through the base-class track and maps the first event's text to
 * coarse status words.
 */
package com.obridor.tracker.carrier;

import android.os.Build;
import android.util.Log;

import com.obridor.tracker.errors.TrackingNotFoundException;
import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Base64Decoder;
import com.obridor.tracker.util.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class HongKongPostTracker extends BaseTracker {
	private static HongKongPostTracker INSTANCE = new HongKongPostTracker();	

	public static HongKongPostTracker getInstance() {
		return INSTANCE;
	}

	private HongKongPostTracker() {}
	
	/**
	 * Every lookup searches the current xml string from its start and uses the first match.
	 * Because the guards require idx1 > 0, a tag at position 0 is ignored. Any exception is
	 * recorded as TRK002 with its message.
	 */
	private static Shipment parseHongKongPostXml(String carrier, String trackingNumber, String xml) {
		Shipment shipment = new Shipment();
		shipment.setCarrier(carrier);
		shipment.setTrackingNumber(trackingNumber);
		
		List<KeyValue> details = new ArrayList<KeyValue>();
		List<TrackingInfo> shipmentEvents = new ArrayList<TrackingInfo>();

		try {
			int idx1 = -1;
			int idx2 = -1;
			int idx3 = -1;
			int offset = 0;
			String cap1, cap2, cap3;
			
			idx1 = xml.indexOf("<l>");
			idx2 = xml.indexOf("</l>");
			// An empty body lands here too. The TrackingNotFoundException is caught below and
			// becomes TRK002.
			if (idx1 <0 ){
				// keyword not found, that means an error
				Log.i("ptp+++", "can not find tracking info");
				throw new TrackingNotFoundException(trackingNumber);
			}
			
			if (idx1 > 0 && idx1 < idx2){
				// The +3 skips the three-character opening tag, e.g. "<l>".
				cap1 = xml.substring(idx1 + 3, idx2).trim();
				if (cap1.length() > 0){
					details.add(new KeyValue("Current status", cap1));
					if (cap1.toLowerCase().contains("delivered"))
					{
						shipment.setDelivered(true);
					}
				}
			}
			
			idx1 = xml.indexOf("<i>");
			idx2 = xml.indexOf("</i>");
			if (idx1 > 0 && idx1 < idx2){
				cap1 = xml.substring(idx1 + 3, idx2).trim();
				if (cap1.length() > 0){
					details.add(new KeyValue("Status on", cap1));
				}
			}
			
			idx1 = xml.indexOf("<x>");
			idx2 = xml.indexOf("</x>");
			if (idx1 > 0 && idx1 < idx2){
				cap1 = xml.substring(idx1 + 3, idx2).trim();
				if (cap1.length() > 0){
					details.add(new KeyValue("Service", cap1));
				}
			}
			
			// Each pass reads <f> as the status, <e> as the location and <AI> as the date from the
			// front of the remaining text. It then cuts everything through the next </j>. Text
			// after the last </j> is scanned once more before the loop ends, and that pass adds an
			// event only if it finds a non-empty status.
			while (true)
			{
				TrackingInfo event = new TrackingInfo();
				
				idx1 = xml.indexOf("<f>");
				idx2 = xml.indexOf("</f>");
				if (idx1 > 0 && idx1 < idx2)
				{
					// When <f> is missing the status stays unset, and the check below then drops
					// the record.
					cap3 = xml.substring(idx1 + 3, idx2).trim();
					if (cap3.length() > 0)
						event.setStatus(cap3);
					else
						event.setStatus("");
				}
				
				idx1 = xml.indexOf("<e>");
				idx2 = xml.indexOf("</e>");
				if (idx1 > 0 && idx1 < idx2)
				{
					cap2 = xml.substring(idx1 + 3, idx2).trim();
					if (cap2.length() > 0)
						event.setLocation(cap2);
					else
						event.setLocation("");
				}
				
				idx1 = xml.indexOf("<AI>");
				idx2 = xml.indexOf("</AI>");
				if (idx1 > 0 && idx1 < idx2)
				{
					// The +4 skips "<AI>". Only the text before the first space is kept, so "A B"
					// becomes the date "A".
					cap1 = xml.substring(idx1 + 4, idx2).trim();
					if (cap1.length() > 0)
					{
						idx3 = cap1.indexOf(" ");
						if (idx3 > 0)
							cap1 = cap1.substring(0, idx3);
						event.setDate(cap1);
					}
					else
						event.setDate("");
				}

				
				// Inserting at index 0 reverses the order, so the last record in the reply becomes
				// events[0].
				if (event.getStatus() != null && event.getStatus().length() > 0)
					shipmentEvents.add(0, event);
				
				idx2 = xml.indexOf("</j>");
				if (idx2 > 0)
				{
					// The +4 skips "</j>", so the next pass starts after this record.
					offset = idx2 + 4;
					xml = xml.substring(offset);
				}
				else
					break;
			}
		} catch (Exception e) {
			shipment.setErrorCode("TRK002");
			shipment.setErrorMessage(e.getMessage());
		}
		
		// This runs even after a caught error. It also marks the shipment delivered when the
		// newest event, the last record in the reply, mentions "delivered".
		if (shipmentEvents.size() > 0 
			&& shipmentEvents.get(0).getStatus().toLowerCase().contains("delivered"))
			shipment.setDelivered(true);
		
		TrackingInfo[] eventList = new TrackingInfo[shipmentEvents.size()];
		shipmentEvents.toArray(eventList);
		shipment.setEvents(eventList);
		
		KeyValue[] detailList = new KeyValue[details.size()];
		details.toArray(detailList);
		shipment.setDetails(detailList);
		
		return shipment;
	}
	
	private static Shipment fetchTrackingJson(String carrier, String trackingNumber) {
		String loc = Base64Decoder.decode(Base64Decoder.decode("".substring(4)));
		// The envelope carries manufacturer and model, the OS release,
		// PackageTrackerExpress.androidId and the item number, each filled in by string replace.
		String xmlPost = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webServices.hkpost.com\" xmlns:obj=\"http://object.hkpost.com\"><soapenv:Header/><soapenv:Body><web:mailTrackingDetail><web:ud><obj:deviceName>Android</obj:deviceName>"
				+ "<obj:model>MODEL</obj:model>".replace("MODEL", new StringBuilder(String.valueOf(Build.MANUFACTURER)).append(" ").append(Build.MODEL).toString())
				+ "<obj:osVersion>OS_VER</obj:osVersion>".replace("OS_VER", Build.VERSION.RELEASE)
				+ "<obj:udid>UID</obj:udid>".replace("UID", PackageTrackerExpress.androidId)
				+ "<obj:version>1.4</obj:version></web:ud>" + "<web:itemNo>NUM</web:itemNo>".replace("NUM", trackingNumber)
				+ "<web:type>1</web:type></web:mailTrackingDetail></soapenv:Body></soapenv:Envelope>";
		String result = "";
		try {
			// Only 13-character numbers that start or end with "hk" (any case) pass; e.g.
			// "RR123456789HK" passes, while "RR123456789CN" or any 12-character number throws. The
			// throw is caught below, so result stays "" and the parser returns a TRK002 shipment.
			if (trackingNumber.length() == 13 && !trackingNumber.toLowerCase().startsWith("hk") && !trackingNumber.toLowerCase().endsWith("hk"))
				throw new RuntimeException ("wrong tracking #");
			else
				if (trackingNumber.length() != 13)
					throw new RuntimeException ("wrong tracking #");
    	    HttpClient httpClient =  new DefaultHttpClient();
    	    HttpPost httpPost = new HttpPost(loc);
    	    // Sends a fixed mobile-browser User-Agent, a text/xml UTF-8 content type, an empty
    	    // quoted SOAPAction and an explicit Host header.
    	    httpPost.setHeader("User-Agent",
    	    					"Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) " + 
    						"AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 " + 
    						"Mobile Safari/533.1");
    	    httpPost.setHeader(
    			"Content-type", "text/xml;charset=UTF-8");
    	    httpPost.setHeader("SOAPAction", "\"\"");
    	    httpPost.setHeader("Host", "m.hongkongpost.com");
    	    StringEntity strent = new StringEntity(xmlPost);
            httpPost.setEntity(strent);    
		    HttpResponse hrResponse = httpClient.execute(httpPost);
			HttpEntity entity = hrResponse.getEntity();	       
		    result = EntityUtils.toString(entity);
		} catch (Exception e) {
			Log.i("PTP", String.valueOf(e.getMessage()));
		}
		Shipment shipment = parseHongKongPostXml(carrier, trackingNumber, result);

		return shipment;
	}
	
	@Override
	public Shipment track(String carrier, String trackingNumber) {
		TrackingUtils.logTrackingAccess(carrier, trackingNumber);
		Shipment shipment = fetchTrackingJson(carrier, trackingNumber);
		return shipment;
	}  

	@Override
	public String getStatus(String tn) {
		String strStatus = "";
		// This calls the base-class track directly rather than the override above, so the
		// HK-specific fetch is not used here.
		Shipment shipment = super.track("HONGKONGPOST", tn);
		if( shipment.getEvents().length > 0 ) {
			strStatus = shipment.getEvents()[0].getStatus();
			Log.i("status", strStatus);

			// "delivered" is tested first. Unmatched text is returned as is, and an empty event
			// array gives "".
			if (strStatus.toLowerCase().indexOf("delivered") >= 0)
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
		}
		return strStatus;
	}	
}
