/*
 * Turns a carrier code and tracking number into a Shipment, either from JSON fetched over HTTP or
 * from HTML pages searched for known markup. track calls fetchTrackingJson, which queries the
 * tracking server's backpro path and, when the body does not begin with '{', asks again through
 * fetchProTracking on the pro path. track then patches empty list values and maps the fields of
 * the TrackingInfo object onto the Shipment. trackFromWeb and scrapeWebTracking read a page and
 * cut events or one status string out between marker tags. Most failures are logged and turned
 * into error codes or empty results instead of being thrown.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Base64Decoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseTracker implements TrackingProvider {

	// The tracking server's base URL: the tracker.server system property where one is set (see README).
	public static final String apiBaseUrl = System.getProperty("tracker.server", Base64Decoder.decode(""));
	
	private final String trackUrl = Base64Decoder.decode("");; 
	private final String webBaseUrl = Base64Decoder.decode("");

	/**
	 * Reads the whole stream as text in the platform default charset and ends every line with a
	 * newline, so lines "a" and "b" give "a\nb\n". A read error is logged and the text read so far
	 * is returned. The stream is closed here in every case, so callers get a non-null string.
	 */
	private static String readStream(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));  
		StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	    	Log.w("convertStreamToString", String.valueOf(e.getMessage()));
	    } finally {
	        try {
	            in.close();
	        } catch (IOException e) {
	        	Log.w("convertStreamToString", String.valueOf(e.getMessage()));
	        }
	    }
	    return sb.toString();
	}
	
	
	/**
	 * The URL is base + "track/services/track/backpro/" + support number + "/" + carrier + "/" +
	 * number, so carrier "X" and number "123" end in ".../X/123". A missing entity leaves the
	 * result empty. Any exception makes it ":: " plus the message, which track cannot parse as
	 * JSON and reports as TRK003.
	 */
	private static String fetchTrackingJson(String carrierCode, String trackingNumber){
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(apiBaseUrl
				+ "track/services/track/backpro/"+PackageTrackerExpress.supportNumber+"/"
				+carrierCode + "/" + trackingNumber);
		request.addHeader("Authorization", "");
		String source = "";
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null){
				InputStream is = httpEntity.getContent();            
	            source = readStream(is);
	            is.close();   
	            // Any body not starting with '{' counts as non-JSON, and the pro path's answer
	            // replaces it.
	            if (source != null && !source.startsWith("{")){
	            	Log.i("*****", "use the backup");
	            	source = fetchProTracking(carrierCode,trackingNumber);
	            }
			}		
		} catch (Exception e) {
			Log.w("", String.valueOf(e.getMessage()));
			source = ":: "+e.getMessage();
		}
		// Each call creates its own client, so its connection manager is shut down after every
		// request, whether it succeeded or failed.
		httpClient.getConnectionManager().shutdown();
		return source;
	}
	
	/**
	 * Returns the status text found on a tracking web page for the number. The result is an empty
	 * string when the page reports no results, when no marker is found, or when any step throws.
	 * Lines are joined without separators, so a marker search can span what were separate lines.
	 */
	public static String scrapeWebTracking(String trackingNumber) {
		String scrapedTracking = "";
		StringBuffer result = new StringBuffer();
		URL url;
		try {
			url = new URL("http://webtrack.dhlglobalmail.com/?trackingnumber="+trackingNumber);
			URLConnection yc = url.openConnection();
			// we have to look like a real browser
			yc.addRequestProperty("User-Agent",
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.3) Firefox/3.5.2");
			yc.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8");
			yc.setConnectTimeout(4500);
			BufferedReader in = new BufferedReader(new InputStreamReader(yc
					.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine);
			}
			in.close();

			// The page shows no results, a "Package Status" or a table
			int found = result.indexOf("No results for your search");
			if(found > 0){
				return scrapedTracking;
			}
			
			found = result.indexOf("Package Status for");
			if(found > 0){
				String temp = result.substring(found).trim();
				// Skips to the text after the first "<br />" that follows the heading and keeps it
				// up to the next tag. If that text begins directly with '<', endIndex is 0 and the
				// table search runs instead.
				temp = temp.substring(temp.indexOf("<br />")+"<br />".length()).trim();		
				int endIndex = temp.indexOf("<");
				if(endIndex > 0){
					scrapedTracking = temp.substring(0, endIndex);
					return scrapedTracking;
				}
			}
			
			found = result.indexOf("<table id=\"tracking_table\"");
			if(found > 0){
				String temp = result.substring(found);
				int endIndex = temp.indexOf("</table>");
				if(endIndex > 0){
					// Fetch the cell after the fourth bold cell of the table
					temp = temp.substring(0, endIndex+"</table>".length());
					temp = temp.substring(temp.indexOf("<td class=\"bold\">")+"<td class=\"bold\">".length());
					temp = temp.substring(temp.indexOf("<td class=\"bold\">")+"<td class=\"bold\">".length());
					temp = temp.substring(temp.indexOf("<td class=\"bold\">")+"<td class=\"bold\">".length());
					temp = temp.substring(temp.indexOf("<td class=\"bold\">")+"<td class=\"bold\">".length());
					// After the four cuts, temp starts with the content of the fourth bold cell.
					// This keeps that content up to the cell's closing tag.
					endIndex = temp.indexOf("</td");
					scrapedTracking = temp.substring(0, endIndex).trim();
				}
			}
		} catch (Exception ex) {
			Log.i("track", String.valueOf(ex.getMessage()));
		}
		return scrapedTracking;
	}
	
	/**
	 * Sends the same request as fetchTrackingJson on the pro path and handles errors the same way.
	 * It reads the base URL from the system property again and has no further fallback, so
	 * whatever body arrives is returned as it is.
	 */
	private static String fetchProTracking(String carrierCode, String trackingNumber){
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(System.getProperty("tracker.server", Base64Decoder.decode(""))
				+"track/services/track/pro/"+PackageTrackerExpress.supportNumber+"/"
				+carrierCode + "/" + trackingNumber);
		request.addHeader("Authorization", "");
		String source = "";
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				InputStream is = httpEntity.getContent();
	            source = readStream(is);
	            is.close();
			}
		} catch (Exception e) {
			Log.w("", String.valueOf(e.getMessage()));
			source = ":: "+e.getMessage();
		}
		httpClient.getConnectionManager().shutdown();
		return source;
	}

	/**
	 * Collapses runs of spaces into single spaces and trims the ends, so "  a   b " becomes "a b".
	 * Only the space character is a delimiter, so tabs and newlines stay.
	 */
	public static String normalizeSpaces(String str) {
		StringTokenizer tok = new StringTokenizer(str, " ", false);
		StringBuffer clean = new StringBuffer();
		while (tok.hasMoreElements()) {
			clean.append(tok.nextElement()).append(" ");
		}
		return clean.toString().trim();
	}

	/**
	 * Carrier and tracking number start as the arguments and are overwritten by the response's
	 * carrier and trackingNo fields when present. The body must be an object with a TrackingInfo
	 * member, whose fields are walked in the order names() returns. A parse failure sets TRK003,
	 * but events and details collected before the failure are still attached.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Shipment track(String carrierCode, String trackingNumber) {
		String source = fetchTrackingJson(carrierCode, trackingNumber);
		// empty lists arrive as empty strings; swap in placeholder objects so they parse
		int emptyActivityListIndex = source.indexOf("\"activityList\":\"\"");
		if(emptyActivityListIndex > 0){
			String first = source.substring(0, emptyActivityListIndex);
			// The offset 17 is the length of "activityList":"" with its quotes and colon, so
			// exactly the empty value is cut out. An empty list therefore yields one event with
			// blank fields, not zero events.
			String second = source.substring(emptyActivityListIndex+17);
			source = first + "\"activityList\":{\"PackageActivity\":{\"date\":\"\",\"description\":\"\",\"location\":\"\",\"time\":\"\"}}" +second;
		}
		int emptyExtraInfoListIndex = source.indexOf("\"extraInfoList\":\"\"");
		if(emptyExtraInfoListIndex > 0){
			String first = source.substring(0, emptyExtraInfoListIndex);
			// The offset 18 is the length of "extraInfoList":"", so an empty list becomes one
			// detail whose name and value are blank.
			String second = source.substring(emptyExtraInfoListIndex+18);
			source = first + "\"extraInfoList\":{\"ExtraInfo\":{\"name\":\"\",\"value\":\"\"}}" +second;
		}
		Shipment mail = new Shipment();
		mail.setCarrier(carrierCode);
		mail.setTrackingNumber(trackingNumber);
		List details = new ArrayList();
		List events = new ArrayList();
		try {
			// TrackingInfo is read as a string and parsed again, so its value must be an object or
			// the string form of one.
			source = new JSONObject(source).getString("TrackingInfo");
			JSONObject info = new JSONObject(source);
			JSONArray trackingInfoFields = info.names();
			for(int i=0; i<trackingInfoFields.length(); i++){
				String fieldName = trackingInfoFields.getString(i);
				String fieldValue = info.getString(fieldName);
				if("trackingNo".equals(fieldName)){
					mail.setTrackingNumber(fieldValue);
				} else if("carrier".equals(fieldName)){
					mail.setCarrier(fieldValue);
				} else if("errorCode".equals(fieldName)){
					mail.setErrorCode(fieldValue);
				} else if("errorMessage".equals(fieldName)){
					mail.setErrorMessage(fieldValue);
				} else if("delivered".equals(fieldName)){
					// Boolean.valueOf is true only for "true" in any case. Any other value, such
					// as "1" or "yes", leaves the shipment marked as not delivered.
					mail.setDelivered(Boolean.valueOf(fieldValue).booleanValue());
				} else if("activityList".equals(fieldName)){
					JSONObject activityList = new JSONObject(fieldValue);
					// A single activity arrives as an object and several arrive as an array, so
					// both shapes are handled. A value of any other type adds no events.
					if(activityList.get("PackageActivity") instanceof JSONObject){
						JSONObject activity = activityList.getJSONObject("PackageActivity");
						TrackingInfo event = new TrackingInfo();
						event.setDate(activity.getString("date"));
						event.setTime(activity.getString("time"));
						event.setLocation(activity.getString("location"));
						event.setStatus(activity.getString("description"));
						events.add(event);
					} else if(activityList.get("PackageActivity") instanceof JSONArray){
						JSONArray activities = activityList.getJSONArray("PackageActivity");
						for(int j=0; j<activities.length(); j++){
							JSONObject activity = new JSONObject(activities.getString(j));
							TrackingInfo event = new TrackingInfo();
							event.setDate(activity.getString("date"));
							event.setTime(activity.getString("time"));
							event.setLocation(activity.getString("location"));
							event.setStatus(activity.getString("description"));
							events.add(event);
						}
					}
				} else if("extraInfoList".equals(fieldName)){
					JSONObject extraInfoList = new JSONObject(fieldValue);
					if(extraInfoList.get("ExtraInfo") instanceof JSONObject){
						JSONObject extraInfo = extraInfoList.getJSONObject("ExtraInfo");
						details.add(new KeyValue(extraInfo.getString("name"), extraInfo.getString("value")));
					} else if(extraInfoList.get("ExtraInfo") instanceof JSONArray){
						JSONArray extraInfoArray = extraInfoList.getJSONArray("ExtraInfo");
						for(int k=0; k<extraInfoArray.length(); k++){
							JSONObject extraInfo = new JSONObject(extraInfoArray.getString(k));
							details.add(new KeyValue(extraInfo.getString("name"), extraInfo.getString("value")));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.w("warning", String.valueOf(e.getMessage()));
			mail.setErrorCode("TRK003");
			mail.setErrorMessage("Server is busy, please check back");
		}

		// The lists become arrays after the try block, so a partial result survives a parse error.
		TrackingInfo[] results = new TrackingInfo[events.size()];
		events.toArray(results);
		mail.setEvents(results);
		
		KeyValue[] detailList = new KeyValue[details.size()];
		details.toArray(detailList);
		mail.setDetails(detailList);
		
		return mail;
	}
	
	/**
	 * Reads the page at webBaseUrl plus the number and builds events from its list items. A page
	 * with no "<ul>"/"</ul>" pair after the container gives TRK002. Any other failure, including a
	 * missing container, gives TRK003 with no events.
	 */
	@SuppressWarnings("unchecked")
	public final Shipment trackFromWeb(String trackingNumber) {
		Shipment mail = new Shipment();
		try {
			URL temp = new URL(webBaseUrl + trackingNumber);
			URLConnection conn = temp.openConnection();
			conn.addRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");
			BufferedReader receive = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String readline;
			StringBuffer sb = new StringBuffer();
			while ((readline = receive.readLine()) != null) {
				sb.append(readline);
			}
			receive.close();
			// now we hack around looking for strings
			List events = new ArrayList();
			String source = sb.toString().trim();
			int startsAt = source.indexOf("<span class=\"tab\">Target");
			if(startsAt >= 0){
				// Takes the nine characters right after the Target marker, trimmed, as the
				// destination. If fewer than nine characters remain, substring throws and the
				// result is TRK003.
				String destination = source.substring(startsAt+"<span class=\"tab\">Target".length(), startsAt+"<span class=\"tab\">Target".length()+9).trim();
				mail.setLocation(destination);
			}
			startsAt = source.indexOf("<div id=\"container\"");
			source = source.substring(startsAt).trim();
			int beginIndex = source.indexOf("<ul>");
			int endIndex = source.indexOf("</ul>");
			String upstreamResponse = null;
			if (beginIndex != -1 && endIndex != -1) {
				upstreamResponse = source.substring(beginIndex+4, endIndex).trim();
			}else{
				mail.setEvents(new TrackingInfo[0]);
				mail.setErrorCode("TRK002");
				mail.setErrorMessage("cannot find the tracking information");
				return mail;
			}
			// Each chunk must hold an info span, a time span and a loc span in that order. A chunk
			// missing any of them is skipped by continue.
			for(String record: upstreamResponse.split("<li class=")){
				String temp1 = record.trim();
				beginIndex = temp1.indexOf("<span class=\"info\">");
				// endIndex is the first "</span>" in the chunk, so it must close the info span.
				// Each later search runs on the rest of the chunk after the previous span.
				endIndex = temp1.indexOf("</span>");
				String status = null;
				if (beginIndex != -1 && endIndex != -1) {
					status = temp1.substring(beginIndex+"<span class=\"info\">".length(), endIndex);
				}else{
					continue;
				}
				temp1 = temp1.substring(endIndex+"</span>".length()).trim();
				String date = null;
				String time = null;
				beginIndex = temp1.indexOf("<span class=\"time\">");
				endIndex = temp1.indexOf("</span>");
				if (beginIndex != -1 && endIndex != -1) {
					String datetime = temp1.substring(beginIndex+"<span class=\"time\">".length(), endIndex);
					// The time span holds a first word, a space, then the time. Spaces inside the
					// time are removed and it is upper-cased below, so "today 10:30 am" gives date
					// "today" and time "10:30AM". A value with no space throws and ends in TRK003.
					date = datetime.substring(0, datetime.indexOf(' '));
					time = datetime.substring(datetime.indexOf(' ')+1).replace(" ", "");
				}else{
					continue;
				}
				temp1 = temp1.substring(endIndex+"</span>".length()).trim(); 
				String location = null;
				beginIndex = temp1.indexOf("<span class=\"loc\">");
				endIndex = temp1.indexOf("</span>");
				if (beginIndex != -1 && endIndex != -1) {
					location = temp1.substring(beginIndex+"<span class=\"loc\">".length(), endIndex);
				}else{
					continue;
				}
				TrackingInfo event = new TrackingInfo();
				event.setDate(date);
				event.setTime(time.toUpperCase());
				event.setLocation(location);
				event.setStatus(status);
				events.add(event);
			}

			TrackingInfo[] results = new TrackingInfo[events.size()];
			events.toArray(results);
			mail.setEvents(results);
			
		} catch (Exception e) {
			mail.setEvents(new TrackingInfo[0]);
			mail.setErrorCode("TRK003");
			mail.setErrorMessage("Server is busy, please check back");
		}
		return mail;
	}
	
}
