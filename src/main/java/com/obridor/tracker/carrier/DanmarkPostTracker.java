/*
 * Tracks a shipment for one carrier by downloading a JSON document for the tracking number,
 * cleaning it with string replacements and mapping it into a Shipment. track logs the access and
 * calls fetchShipment, which passes the cleaned body to parseTracking. parseTracking reads status,
 * weight, reference, service and two addresses into details, using parseAddress, and reads events
 * through parseEvents. One instance is exposed through getInstance, and the date formatters are
 * static fields.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.errors.TrackingNotFoundException;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Base64Decoder;
import com.obridor.tracker.util.DateFormatter;
import com.obridor.tracker.util.TrackingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DanmarkPostTracker extends BaseTracker {

		private static DanmarkPostTracker INSTANCE = new DanmarkPostTracker();
		/**
		 * Event times longer than 17 characters are parsed with dateTimeFormat and split into a
		 * day-first date and a 24-hour time.
		 */
		public static final DateFormatter dateTimeFormat = new DateFormatter("yyyy-MM-dd'T'HH:mm:ss");
		public static final DateFormatter dateFormat = new DateFormatter("dd-MM-yyyy");
		public static final DateFormatter timeFormat = new DateFormatter("HH:mm");
		
		private DanmarkPostTracker() {
		}

		public static DanmarkPostTracker getInstance() {
			return INSTANCE;
		}
		
		/**
		 * Reads only the first item's events and inserts each one at index 0, so the list ends up
		 * in the reverse of the source order. An event without a description is dropped. A missing
		 * or short time keeps the previous event's time.
		 */
		@SuppressWarnings("unchecked")
		private static void parseEvents(List events, JSONObject json){
			try{
				JSONArray items = json.getJSONArray("items");
				if (items.length()>0){
					// events
					JSONArray evts = items.getJSONObject(0).getJSONArray("events");
					String dde ="";
					String tme ="";
					String loc ="";
					String stat="";
					for (int i=0; i<evts.length(); i++){

						try{
							TrackingInfo evt = new TrackingInfo();
							JSONObject ev = evts.getJSONObject(i);
							stat= ev.getString("eventDescription");
							// date and location keep the previous event's values when missing
							try{
								String raw= ev.getString("eventTime");
								// Longer values are treated as full timestamps. Shorter ones keep
								// their first ten characters as the date, and one under ten
								// characters throws and keeps the previous date.
								if (raw.length()>17){
									Date d = dateTimeFormat.parseDate(raw);
									dde= dateFormat.formatDate(d);
									tme = timeFormat.formatDate(d);
								} else {
									dde= raw.substring(0,10);
								}								
							}catch (Exception e){}
							try{				
								String name = ev.getJSONObject("location").getString("displayName");
								String country = ev.getJSONObject("location").getString("country");
								// An empty display name leaves only the country; otherwise the
								// value is "name,country" with no space.
								if (name.length()==0)
									loc = country;
								else
									loc = name + "," + country;
							} catch (Exception e){}
							
							try {
								evt.setDate(dde);
								evt.setTime(tme);
								evt.setStatus(stat);
								evt.setLocation(loc);
								events.add(0,evt);
							}catch (Exception e){}
						} catch  (Exception e){}
					}
				}
			}catch (Exception e){}						

		}
		
		@SuppressWarnings("unchecked")
		private static void parseAddress(List res, JSONObject json, String tag){
			try{
				JSONObject j = json.getJSONObject(tag);
				StringBuffer addr = new StringBuffer();
				String rcp= j.getString("name");
				if (rcp!=null && rcp.length()>0)
					addr.append(rcp);
				j = j.getJSONObject("address");
				if(j!=null){
					try{
						j.getString("street1");
						addr.append("\n").append(j.getString("street1"));
					} catch (Exception e){}
					try{
						j.getString("postCode");
						addr.append("\n").append((j.getString("postCode")+ " " +
						j.getString("city")).trim());
					} catch (Exception e){}
					try{
						j.getString("country");
						addr.append("\n").append(j.getString("country"));
					} catch (Exception e){}
				}
				String adr = addr.toString();
				// A missing city throws after its newline was already appended, which is one way
				// doubled or trailing newlines arise.
				adr = adr.replaceAll("\\n\\n", "\n");
				if (adr.endsWith("\n"))
					adr=adr.substring(0,adr.length()-1);
				res.add(new KeyValue(tag,adr));	
			}catch (Exception e){}						
		}

		@SuppressWarnings("unchecked")
		private static Shipment parseTracking(String trackingNumber, String jsonStr) {

			Shipment mail = new Shipment();
			mail.setCarrier("DanmarkPost");
			mail.setTrackingNumber(trackingNumber);
			
			String source = jsonStr;
			List details = new ArrayList();
			List events = new ArrayList();
			try {
				if (source.indexOf("\"status\"")<0){
					throw new TrackingNotFoundException(trackingNumber);
				}

				JSONObject json = (new JSONObject(source))
					.getJSONObject("TrackingInformationResponse")
					.getJSONArray("shipments").getJSONObject(0);
				
				String s = json.getString("status");
				if (s!=null && s.length()>0){
					JSONObject j = json.getJSONObject("statusText");
					if (j!=null){
						details.add(new KeyValue("Current status",j.getString("header")));	
					}
					if(s.toLowerCase().contains("udleveret")||s.toLowerCase().contains("delivered")){
						mail.setDelivered(true);
					}
				}
				try{
					JSONObject j = json.getJSONObject("totalWeight");
					// Value and unit are joined without a space, so 2.5 and kg give "2.5kg".
					details.add(new KeyValue("Weight",j.getString("value")+j.getString("unit")));	

				}catch (Exception e){}
				try{
					// Only the first reference is kept, stored under its own name.
					JSONObject j = json.getJSONArray("shipmentReferences").getJSONObject(0);
					details.add(new KeyValue(j.getString("name"),j.getString("value")));	
				}catch (Exception e){}
				try{
					JSONObject j = json.getJSONObject("service");
					details.add(new KeyValue("Service",j.getString("name")));	
				}catch (Exception e){}
				
				parseAddress(details, json, "consignee");
				parseAddress(details, json, "consignor");
				
				parseEvents(events, json);

			} catch (Exception e) {
				mail.setErrorCode("TRK002");
				mail.setErrorMessage(e.getMessage());
			}

			TrackingInfo[] results = new TrackingInfo[events.size()];
			events.toArray(results);
			mail.setEvents(results);
			
			KeyValue[] its = new KeyValue[details.size()];
			details.toArray(its);
			mail.setDetails(its);
			
			return mail;
		}

		
		/**
		 * A failed request is only logged and leaves the body empty. parseTracking then reports it
		 * as not found, since the body has no "status" key.
		 */
		private static Shipment fetchShipment(String trackingNumber){
			String url=Base64Decoder.decode("");
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url + trackingNumber);
			String source = "";
			try {
				HttpResponse r = httpClient.execute(request);
				source=EntityUtils.toString(r.getEntity());
			} catch (Exception e) {
				Log.i("PTP", String.valueOf(e.getMessage()));
			}
			// strip escapes and unwrap objects that arrive as quoted strings
			source = source.replaceAll("\\\\", "");
			source = source.replaceAll("","");
			source = source.replace("\"{", "{");
			source = source.replace("}\"","}");
			return parseTracking(trackingNumber, source);
		}
		

		@Override
		public final Shipment track(String carrierCode, String trackingNumber) {
			// The carrier code is only logged; the request URL uses the tracking number alone.
			TrackingUtils.logTrackingAccess(carrierCode, trackingNumber);
			return fetchShipment(trackingNumber);
		}

		@Override
		public final String getStatus(String trackingNumber) {
			return "";
		}

	}
