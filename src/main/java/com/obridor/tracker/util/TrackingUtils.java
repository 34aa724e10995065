/*
 * Static helpers for a parcel-tracking Android app: they render a shipment's events into an HTML
 * email body, map a carrier code to that carrier's public tracking page, and make HTTP calls to a
 * sync and email server rooted at baseUrl. The two email senders post an HTML body: the
 * notification sender builds its own through buildNotificationHtml, and the tracking sender takes
 * one from its caller. The sync calls post form fields u and k together with the tracking number
 * and carrier. The network methods catch their exceptions and signal failure through a returned
 * notice string, an empty string, false, or only a log line. Every network method blocks the
 * calling thread until its I/O completes.
 */
package com.obridor.tracker.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obridor.tracker.express.activity.R;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.service.TrackingPingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every member is static, so callers use the class name and there is no shared mutable state apart
 * from the server root read at class load.
 */
public final class TrackingUtils {

	// The sync and email server's base URL: the tracker.server system property where one is set (see README).
	public static final String baseUrl = System.getProperty("tracker.server", Base64Decoder.decode(""));
	
	/**
	 * A null input is passed through, so concatenating the result writes the text "null" rather
	 * than throwing. Other text goes through TextUtils.htmlEncode, which replaces markup
	 * characters such as <, > and & with entities.
	 */
	private static String escapeHtml(String text){
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	/**
	 * Renders a shipment as one HTML string in three stacked parts: a header naming the carrier
	 * and tracking number, a body, and a disclaimer with footer images. The body is a fixed
	 * no-information message when an error code is set; otherwise it is an optional summary table
	 * followed by one row per event. Time and location of every event, and each detail's key and
	 * value, are trimmed, so none of them may be null. Date and status may be null and then render
	 * as "null".
	 */
	public static String buildTrackingDetailsHtml(Shipment trackingInfo){
		
		String resultHtml = "";
		TrackingInfo[] trackingDetail = trackingInfo.getEvents();
		// A null or empty event array yields the empty string even when an error code is set, so
		// the error message below appears only for shipments that carry at least one event.
		if(trackingDetail != null && trackingDetail.length  != 0){
			StringBuffer summary = new StringBuffer();
			summary.append("<font face=\"Arial\">");
			summary.append("<table border=\"0\" width=\"600\" cellspacing=\"0\" cellpadding=\"0\">");
			summary.append("<tr>");
			summary.append("<td><img src=\"http://www.parcel-app.example/info/images/top_left.gif\" width=\"353\" height=\"49\" /></td>");
			summary.append("<td><img src=\"http://www.parcel-app.example/info/images/top_right.gif\" width=\"247\" height=\"49\" /></td>");
			summary.append("</tr>");
			summary.append("</table>");
			summary.append("<table width=\"600\" border=\"0\" style=\"BORDER-LEFT: #b1cd00 1px solid; BORDER-RIGHT: #b1cd00 1px solid\">");
			
			// With a non-empty note, the header row is shaded and a comment row follows; this
			// branch closes the header table itself.
			if(trackingInfo.getNote() != null && trackingInfo.getNote().length() > 0){
				summary.append("<tr>");
				summary.append("<td width=\"150\" bgcolor=\"#EEEEEE\"><strong>Carrier: </strong>" + escapeHtml(trackingInfo.getCarrier()) + "</td>");
				summary.append("<td bgcolor=\"#EEEEEE\"><strong>Tracking #: </strong>" + escapeHtml(trackingInfo.getTrackingNumber()) + "</td>");
				summary.append("</tr>");
			
				summary.append("<tr>");
				summary.append("<td width=\"150\"><strong>Comment: </strong></td>");
				summary.append("<td>" + escapeHtml(trackingInfo.getNote()) + "</td>");
				summary.append("</tr>");
				summary.append("</table>");
			}else{
				summary.append("<tr>");
				summary.append("<td width=\"150\"><strong>Carrier: </strong>" + escapeHtml(trackingInfo.getCarrier()) + "</td>");
				summary.append("<td><strong>Tracking #: </strong>" + escapeHtml(trackingInfo.getTrackingNumber()) + "</td>");
				summary.append("</tr>");
				
				summary.append("<tr>");
			}
			
			StringBuffer detailHtml = new StringBuffer();
			// A non-empty error code replaces both the summary and the event rows with a fixed
			// message, so the events are not rendered even though they had to be present to get
			// here.
			if(trackingInfo.getErrorCode() != null && trackingInfo.getErrorCode().length() > 0){
				detailHtml.append("<table width=\"600\" border=\"0\" style=\"BORDER-LEFT: #b1cd00 1px solid; BORDER-RIGHT: #b1cd00 1px solid\">");
				detailHtml.append("");
				detailHtml.append("<td><strong>Summary</strong></td>");
				detailHtml.append("</tr>");
				detailHtml.append("<tr>");
				detailHtml.append("<td>").append("<font face=\"Arial\" size=\"2\">").append("<br>No tracking information available for this tracking number. Make sure the tracking number and selected carrier are right. If it was mailed recently, it might not yet be in the carrier's system. Please check the status again later.<br><br></font></td>");
				detailHtml.append("</tr>");
				detailHtml.append("</table>");
			}else{
				
				// getDetails() is read without a null check, so it must return an array, possibly
				// empty, whenever the error code is empty. The summary table is emitted only when
				// there are details or a location.
				if(trackingInfo.getDetails().length > 0 || trackingInfo.getLocation() != null){
					detailHtml.append("<table width=\"600\" border=\"0\" style=\"BORDER-LEFT: #b1cd00 1px solid; BORDER-RIGHT: #b1cd00 1px solid\">");
					detailHtml.append("");
					detailHtml.append("<td colspan=\"2\"><strong>Summary</strong></td>");
					detailHtml.append("</tr>");
					
					
					// Details take precedence over the location. Example: with an empty details
					// array and location " Fri " the summary holds one row, Est Delivery | Fri,
					// after the trim.
					if(trackingInfo.getDetails().length > 0){
						for(int i=0; i<trackingInfo.getDetails().length; i++){
							
							if(i%2 == 0){
								detailHtml.append("<tr>");
							}else{
								detailHtml.append("");
							}
							detailHtml.append("<td width=\"150\">").append("<font face=\"Arial\" size=\"2\">")
									  .append(escapeHtml(trackingInfo.getDetails()[i].getKey().trim())).append("</font>")
									  .append("</td>");
							detailHtml.append("<td>").append("<font face=\"Arial\" size=\"2\">")
									  .append(escapeHtml(trackingInfo.getDetails()[i].getValue().trim())).append("</font>")
									  .append("</td>");
							detailHtml.append("</tr>");
						}
					}else if(trackingInfo.getLocation() != null){
						detailHtml.append("<tr>");
						detailHtml.append("<td width=\"150\">").append("<font face=\"Arial\" size=\"2\">")
								  .append("Est Delivery").append("</font>")
								  .append("</td>");
						detailHtml.append("<td>").append("<font face=\"Arial\" size=\"2\">")
								  .append(escapeHtml(trackingInfo.getLocation().trim()) + "</font></td>");
						detailHtml.append("</tr>");
					}
					detailHtml.append("</table>");
				}
				
				detailHtml.append("<table width=\"600\" border=\"0\" style=\"BORDER-LEFT: #b1cd00 1px solid; BORDER-RIGHT: #b1cd00 1px solid\">");
				detailHtml.append("");
				detailHtml.append("<td width=\"150\"><strong>Date/Time</strong></td>");
				detailHtml.append("<td><strong>Activity</strong></td>");
				detailHtml.append("</tr>");
				
				// Each event fills one row: date above time in the first cell, status above
				// location in the second.
				for(int i=0; i<trackingDetail.length; i++){
					if(i%2 == 0){
						detailHtml.append("<tr>");
					}else{
						detailHtml.append("");
					}
					detailHtml.append("<td width=\"150\">").append("<font face=\"Arial\" size=\"2\">")
							  .append(escapeHtml(trackingDetail[i].getDate())).append("<br>")
							  .append(escapeHtml(trackingDetail[i].getTime().trim())).append("</font>")
							  .append("</td>");
					detailHtml.append("<td>").append("<font face=\"Arial\" size=\"2\">")
							  .append(escapeHtml(trackingDetail[i].getStatus())).append("<br>")
							  .append(escapeHtml(trackingDetail[i].getLocation().trim())).append("</font>")
							  .append("</td>");
					detailHtml.append("</tr>");
				}
				detailHtml.append("</table>");
			}
			
			// Header, body, disclaimer and footer are joined in that order into the single
			// returned string.
			resultHtml = summary.append(detailHtml)
								.append("</font>")
								.append("<table width=\"600\" border=\"0\" style=\"BORDER-LEFT: #b1cd00 1px solid; BORDER-RIGHT: #b1cd00 1px solid\">")
								.append("")
								.append("<td>").append("<font face=\"Arial\" size=\"2\">").append("* Note: the tracking information is for reference only, and it does not warrant the tracking information is accurate and current.</font></td>")
								.append("</tr>")
								.append("</table>")
								
								.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"600\">")
								.append("<tr>")
								.append("<td width=\"18\"><img src=\"http://www.parcel-app.example/info/images/bottom_left.gif\" width=\"23\" height=\"22\" /></td>")
								.append("<td valign=\"bottom\"><img align=\"bottom\" src=\"http://www.parcel-app.example/info/images/bottomline.gif\" width=\"554\" height=\"6\" /></td>")
								.append("<td width=\"18\"><div align=\"right\"><img src=\"http://www.parcel-app.example/info/images/bottom_right.gif\" width=\"23\" height=\"22\" /></div></td>")
								.append("</tr>")
								.append("</table>")
								.toString();
		}else{
			resultHtml = "";
			// Only this log line records the empty case; callers just see the empty string.
			Log.i("Tracking info", "no thing there");
		}
		return resultHtml;
	}
	
	/**
	 * Matches the code case-insensitively against a fixed chain of names, some containing spaces
	 * or a slash, which must match exactly apart from case. An unknown or null code returns null,
	 * and buildNotificationHtml relies on that to omit the link. The tracking number is appended
	 * without URL encoding.
	 */
	public static String getCarrierTrackingUrl(String trackingNumber, String carrierCode){
		String carrierTrackingUrl = null;
		if("UPS".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://wwwapps.ups.com/WebTracking/processInputRequest?sort_by=status&amp;tracknums_displayed=1&amp;TypeOfInquiryNumber=T&amp;loc=en_US&amp;track.x=0&amp;track.y=0&amp;InquiryNumber1=" + trackingNumber;
		}else if("USPS".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://trkcnfrm1.smi.usps.com/PTSInternetWeb/InterLabelInquiry.do?strOrigTrackNum=" + trackingNumber;
		}else if("FEDEX".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "https://www.fedex.com/Tracking?action=track&language=english&cntry_code=us&initial=x&tracknumbers=" + trackingNumber;
		}else if("TNT".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.tnt.com/webtracker/tracking.do?respLang=en&respCountry=US&searchType=CON&cons=" + trackingNumber;
		}else if("CANADAPOST".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.canadapost.ca/cpotools/apps/track/personal/findByTrackNumber?trackingNumber=" + trackingNumber + "&LOCALE=en";
		}else if("PUROLATOR".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "https://eshiponline.purolator.com/ShipOnline/Public/Track/TrackingDetails.aspx?pup=Y&pin=" + trackingNumber;
		}else if("CITYLINK".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.city-link.co.uk/dynamic/track.php?parcel_ref_num=" + trackingNumber;
		}else if("NORWAYPOST".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://sporing.bring.no/sporing.html?q=" + trackingNumber + "&lang=en";
		}else if("UPS Mail Innovations".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.ups-mi.net/packageID/PackageID.aspx?PID=" + trackingNumber;
		}else if("PARCELFORCE".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.parcelforce.com/portal/pw/track?trackNumber=" + trackingNumber;
		}else if("ROYALMAIL".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.parcelforce.com/portal/pw/track?trackNumber=" + trackingNumber;
		}else if("ONTRAC".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.ontrac.com/trackingres.asp?tracking_number=" + trackingNumber;
		}else if("BRAZILIANPOST".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://websro.correios.com.br/sro_bin/txect01$.QueryList?P_LINGUA=001&P_TIPO=001&P_COD_UNI=" + trackingNumber;
		}else if("SPANISHPOST".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.correos.es/ENG/13-MenuRec2/01-MenuRec21/track.asp?accion=LocalizaUno&numeros=&ecorreo=&numero=" + trackingNumber;
		}else if("DHL DE/GERMANY".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://nolp.dhl.de/nextt-online-public/set_identcodes.do?lang=en&idc=" + trackingNumber;
		}else if("LOOMIS".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.loomisexpress.com/ca/wfTrackingStatus.aspx?PieceNumber=" + trackingNumber;
		}else if("ENSENDA".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://sdn.ensenda.com/ui/action/track?trackingNumber=" + trackingNumber;
		}else if("HONGKONGPOST".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://app3.hongkongpost.com/CGI/mt/genresult.jsp?tracknbr=" + trackingNumber;
		}else if("SINGPOST".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://www.singpost.com/index.php?option=com_tablink&controller=tracking&task=trackdetail&layout=show_detail&tmpl=component&ranumber=" + trackingNumber;
		}else if("AUSTRALIAPOST".equalsIgnoreCase(carrierCode)){
			// This address keeps the number in the middle of the query, before a further
			// parameter, so a placeholder token is replaced instead of appending.
			String auspostUrl = "http://auspost.com.au/track/track.html?id=TRACK_NO&type=consignment";
			carrierTrackingUrl = auspostUrl.replace("TRACK_NO", trackingNumber);
		}else if("IPARCEL".equalsIgnoreCase(carrierCode)){
			carrierTrackingUrl = "http://tracking.i-parcel.com/secure/track.aspx?track=" + trackingNumber;
		}
		return carrierTrackingUrl;
	}
	
	/**
	 * Posts the caller's text unchanged as the request body; the address and carrier go into the
	 * path without encoding. Returns a user-facing notice: the success text only for HTTP 200, and
	 * the failure text for any other status or any exception.
	 */
	public static String sendTrackingInfoEmail(String userEmail, String carrier, String trackInfo) {
		String postUrl = baseUrl + "track/services/email_track_info/" + userEmail + "/" + carrier;
		String notice = "";

		try {
			HttpPost httpPost = new HttpPost(postUrl);
			httpPost.setHeader("Authorization", "");
			HttpClient httpClient = new DefaultHttpClient();

			StringEntity stringEntity = new StringEntity(trackInfo);
			httpPost.setEntity(stringEntity);
			HttpResponse response = httpClient.execute(httpPost);
			// execute has already parsed the status line, so the status can still be read after
			// the connection manager is shut down; the response body is never read.
			httpClient.getConnectionManager().shutdown();
			notice = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					? "Tracking info was sent to " + userEmail : "Sorry, tracking info was not sent to " + userEmail;

		} catch (Exception e) {
			notice = "Sorry, tracking info was not sent to " + userEmail;
		}

		return notice;
	}
	
	/**
	 * Posts the HTML from buildNotificationHtml to the notification path for the given address.
	 * The response status is not examined, so any request that completes returns the success
	 * notice; only an exception produces the failure text and a warning log.
	 */
	public static String sendNotificationEmail(String email, Map pendingUpdates){
		String postUrl = baseUrl + "track/services/email_notification/" + email;
		String notice = "";
		
		try{
			HttpPost httpPost = new HttpPost(postUrl);
			httpPost.setHeader("Authorization", "");
			HttpClient httpClient = new DefaultHttpClient();
			
			StringEntity stringEntity = new StringEntity(buildNotificationHtml(pendingUpdates));
			httpPost.setEntity(stringEntity);
			httpClient.execute(httpPost);
			httpClient.getConnectionManager().shutdown();
			notice = "notification was sent to " + email;
			
		}catch(Exception e){
			Log.w("email fail", String.valueOf(e.getMessage()));
			notice = "Sorry, tracking info was not sent to " + email;
		}
		
		return notice;
	}
	
	/**
	 * Builds a two-column Package and Status table, one row per key of the given map, and adds a
	 * link to the carrier's page when the key yields a known carrier. Keys must be Strings because
	 * of the cast.
	 */
	private static String buildNotificationHtml(Map pendingUpdates) {
		StringBuffer summary = new StringBuffer();
		summary.append("<font face=\"Arial\" size=\"2\">");
		summary.append("<table border=\"0\" width=\"600\" cellspacing=\"0\" cellpadding=\"0\">");
		summary.append("<tr>");
		summary.append("<td><img src=\"http://www.parcel-app.example/info/images/top_left.gif\" width=\"353\" height=\"49\" /></td>");
		summary.append("<td><img src=\"http://www.parcel-app.example/info/images/top_right.gif\" width=\"247\" height=\"49\" /></td>");
		summary.append("</tr>");
		summary.append("</table>");
		summary.append("<table width=\"600\" border=\"0\" style=\"BORDER-LEFT: #b1cd00 1px solid; BORDER-RIGHT: #b1cd00 1px solid\" cellpadding=\"5\">");
		summary.append("<tr bgcolor=\"#99CC00\">");
		summary.append("<td width=\"250\"><font color=\"#000000\"><strong>Package</strong></font></td>");
		summary.append("<td><font color=\"#000000\"><strong>Status</strong></font></td>");
		summary.append("</tr>");
		summary.append("<tr >");
		
		Set packages = pendingUpdates.keySet();
		Iterator packageIterator = packages.iterator();
		int count = 0;
		while (packageIterator.hasNext()) {
			// The status is looked up in the ping service's static map with the key as given,
			// before it is reduced below; a missing entry gives null, which renders as "null".
			String tracking = (String) packageIterator.next();
			// the status text comes from the ping service, not from the passed map
			String status = (String) TrackingPingService.pendingUpdates.get(tracking);
			
			String trackingNumber = "";
			String carrierCode = "";
			
			try{
				// A label followed by a bracket is cut to the bracket's content. Example: "Gift
				// [1234/ABC]" gives x = 5, then "1234/ABC"; the slash at 4 splits it into number
				// "1234" and carrier "ABC". A key beginning with '[' has x = 0 and is left as is,
				// so "[12/AB]" splits into "[12" and "AB]".
				int x = tracking.indexOf('[');
				if(x > 0){
					tracking = tracking.substring(x + 1);
					tracking = tracking.replace("]", "");
				}
				
				int i = tracking.indexOf('/');
				// With no slash, or a slash at index 0, both parts are empty,
				// getCarrierTrackingUrl finds no match and the row has no link.
				if(i > 0){
					trackingNumber = tracking.substring(0, i);
					carrierCode = tracking.substring(i + 1);
				}else{
					carrierCode = "";
					trackingNumber = "";
				}
			}catch(Exception e){
				// Only a null key reaches here, through indexOf; the number then stays empty as
				// initialised, so no link is built.
				carrierCode = "";
			}
	
			// The number is HTML-escaped before entering the URL because the URL is written
			// straight into the markup.
			String trackingUrl = getCarrierTrackingUrl(escapeHtml(trackingNumber), carrierCode);
			
			if(count%2 == 0){
				summary.append("<tr >");
			}else{
				summary.append("");
			}
			// The package cell shows the reduced key, so the label before a bracket does not
			// appear in the email.
			summary.append("<td width=\"250\"><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">" + escapeHtml(tracking) + "</font></td>");
			
			if(trackingUrl != null){
				summary.append("<td><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">" + escapeHtml(status) + "" + trackingUrl + "\" target=\"track\">[check carrier's site]</a></font></td>");
			}else{
				summary.append("<td><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">" + escapeHtml(status) + "</font></td>");
			}
			
			summary.append("</tr>");
			count ++;
		}
		
		// The closing shaded row carries the disclaimer, followed by the footer image table.
		summary.append("<tr bgcolor=\"#99CC00\">");
		summary.append("<td colspan=\"2\" ><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">* The info is for reference only. Please check the tracking tool to find exact status</font></td>");
		summary.append("</tr>");
		summary.append("</table>");
		summary.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"600\">");
		summary.append("<tr>");
		summary.append("<td width=\"18\"><img src=\"http://www.parcel-app.example/info/images/bottom_left.gif\" width=\"23\" height=\"22\" />");
		summary.append("<td valign=\"bottom\"><img align=\"bottom\" src=\"http://www.parcel-app.example/info/images/bottomline.gif\" width=\"554\" height=\"6\" /></td>");
		summary.append("<td width=\"18\"><div align=\"right\"><img src=\"http://www.parcel-app.example/info/images/bottom_right.gif\" width=\"23\" height=\"22\" /></div></td>");
		summary.append("</tr>");
		summary.append("</table>");
		summary.append("</font>");
		
		return summary.toString();
	}
	
	/**
	 * Loads the confirmation text from string resources and shows it as a short toast; like any
	 * toast it must be shown from the UI thread.
	 */
	public static void showRemoveConfirmToast(Activity activity){
		TrackingUtils.showToast(activity, activity.getText(R.string.number_remove_confirm).toString());
	}
	
	public static void showToast(Activity activity, String info){
		Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Posts u, k, tracking_no and carrier as a URL-encoded form to the remote delete action. The
	 * reply is read to the end but not used, and failures are only logged, so the caller never
	 * learns whether the delete happened.
	 */
	public static void syncRemoteDelete(String username, String userKey, String trackingNumber, String carrierCode){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(baseUrl + "sync/remote_delete.action");
		
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("u", username));
		postParams.add(new BasicNameValuePair("k", userKey));
		postParams.add(new BasicNameValuePair("tracking_no", trackingNumber));
		postParams.add(new BasicNameValuePair("carrier", carrierCode));
		
		BufferedReader reader = null;

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			HttpResponse response = httpClient.execute(httpPost);
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer stringBuffer = new StringBuffer("");
			String line = "";
			String newLine = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line + newLine);
			}
			// Closing here and again in finally is harmless because closing a BufferedReader twice
			// has no effect; the finally covers the case where a read throws.
			reader.close();

		} catch (Exception exception) {
			Log.i("****", String.valueOf(exception.getMessage()));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException exception) {
					Log.i("****", String.valueOf(exception.getMessage()));
				}
			}
		}
	}
	
	/**
	 * Same exchange as syncRemoteDelete against the push action, with the memo sent as an extra
	 * note field; nothing about the outcome reaches the caller.
	 */
	public static void syncPush(String username, String userKey, String trackingNumber, String carrierCode, String memo){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(baseUrl + "sync/push.action");
		
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("u", username));
		postParams.add(new BasicNameValuePair("k", userKey));
		postParams.add(new BasicNameValuePair("tracking_no", trackingNumber));
		postParams.add(new BasicNameValuePair("carrier", carrierCode));
		postParams.add(new BasicNameValuePair("note", memo));
		
		BufferedReader reader = null;

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			HttpResponse response = httpClient.execute(httpPost);
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer stringBuffer = new StringBuffer("");
			String line = "";
			String newLine = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line + newLine);
			}
			reader.close();

		} catch (Exception exception) {
			Log.i("****", String.valueOf(exception.getMessage()));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException exception) {
					Log.i("****", String.valueOf(exception.getMessage()));
				}
			}
		}
	}

	/**
	 * Reports connectivity by downloading a fixed public page in full; the result starts true and
	 * becomes false only if opening, requesting or reading throws, which is also logged. The call
	 * takes as long as that whole download.
	 */
	public static boolean isOnline() {
		boolean result = true;

		try {
			URL url = new URL("http://google.com");
			URLConnection conn = url.openConnection();
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer strbuf = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				strbuf.append(line);
			}
			reader.close();
		} catch (Exception e) {
			result = false;
			Log.w("test connection", "failed => " + e.getMessage());
		}

		return result;
	}

	public static boolean isValidEmail(String emailAddr) {
		String EMAIL_PATTERN = ".+@.+\\.[a-z]+";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(emailAddr);
		return matcher.matches();
	}

	/**
	 * Fetches the user's sync data with a GET whose u and k are URL-encoded into the query. Lines
	 * are joined without separators, so the caller cannot rely on line breaks. Any failure returns
	 * the empty string.
	 */
	public static String fetchSyncData(String username, String userKey) {
		String result = "";
		StringBuffer strbuf = new StringBuffer();

		try {
			URL url = new URL(baseUrl + "sync/sync.action?u=" + URLEncoder.encode(username, "UTF-8")
					+ "&k=" + URLEncoder.encode(userKey, "UTF-8"));
			URLConnection conn = url.openConnection();
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				strbuf.append(line);
			}
			reader.close();
		} catch (Exception e) {
			// on failure nothing is returned, not the part read so far
			strbuf.setLength(0);
		}

		result = strbuf.toString();
		return result;
	}
	
	/**
	 * Same exchange as syncRemoteDelete against the archive action; the reply is drained and
	 * dropped and errors are only logged.
	 */
	public static void syncRemoteArchive(String username, String userKey, String trackingNumber, String carrierCode){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(baseUrl + "sync/remotearchive.action");
		
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("u", username));
		postParams.add(new BasicNameValuePair("k", userKey));
		postParams.add(new BasicNameValuePair("tracking_no", trackingNumber));
		postParams.add(new BasicNameValuePair("carrier", carrierCode));
		
		BufferedReader reader = null;

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			HttpResponse response = httpClient.execute(httpPost);
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer stringBuffer = new StringBuffer("");
			String line = "";
			String newLine = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line + newLine);
			}
			reader.close();

		} catch (Exception exception) {
			Log.i("****", String.valueOf(exception.getMessage()));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException exception) {
					Log.i("****", String.valueOf(exception.getMessage()));
				}
			}
		}
	}

	/**
	 * Checks credentials against the verify action and returns the key from a reply of the form
	 * true#key; any other reply or any failure gives the empty string. Example: "true#k9x\n" is
	 * trimmed, then cut after five characters to "k9x". A reply of exactly "true#" also gives the
	 * empty string, so callers must treat empty as failure.
	 */
	public static String verifyAccount(String email, String password){
		String key = "";
		StringBuffer strbuf = new StringBuffer();

		try {
			URL url = new URL(baseUrl + "sync/verify.action");
			URLConnection conn = url.openConnection();
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");
			// the credentials go in a form body, not in the URL
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// setDoOutput must be set before getOutputStream; writing a body makes the HTTP
			// connection send a POST. The writer is closed before the response is read so the
			// whole form is sent.
			conn.setDoOutput(true);
			Writer form = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			form.write("u=" + URLEncoder.encode(email, "UTF-8") + "&p=" + URLEncoder.encode(password, "UTF-8"));
			form.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				strbuf.append(line);
			}
			reader.close();
			
			String result = strbuf.toString().trim();
			if(result.startsWith("true#")){
				key = result.substring(5);
			}
		} catch (Exception e) {
			Log.w("device", String.valueOf(e.getMessage()));
		}

		return key;
	}
	
	/**
	 * Builds a placeholder shipment for a rejected number, flagged delivered, with one event and
	 * one Alert detail. The event's date, time and location are empty strings rather than null
	 * because buildTrackingDetailsHtml trims time and location.
	 */
	public static Shipment buildInvalidTrackingInfo(String carrier, String trackingNumber){
		Shipment trackingInfo = new Shipment();
		trackingInfo.setCarrier(carrier);
		trackingInfo.setTrackingNumber(trackingNumber);
		trackingInfo.setDelivered(true);
		
		TrackingInfo[] trackingDetails = new TrackingInfo[1];
		TrackingInfo trackingDetail = new TrackingInfo();
		trackingDetail.setDate("");
		trackingDetail.setTime("");
		trackingDetail.setStatus("It is an invalid tracking number. Please make sure the shipping carrier and tracking # are right. (fake delivered)");
		trackingDetail.setLocation("");
		trackingDetails[0] = trackingDetail;
		
		trackingInfo.setEvents(trackingDetails);
		trackingInfo.setDetails(new KeyValue[]{new KeyValue("Alert", "Please double check your tracking #")});
		
		return trackingInfo;
	}
	
	/**
	 * Fires a GET to the log path with carrier, number and a fixed final segment placed in the
	 * path without encoding. The server root is read from the system property again, with the same
	 * expression baseUrl uses. The response stream is closed unread, and any exception is only
	 * logged.
	 */
	public static void logTrackingAccess(String carrier, String trackingNumber){
		try{
			HttpClient httpClient = new DefaultHttpClient();
			String serverUrl = System.getProperty("tracker.server", Base64Decoder.decode(""));
			HttpGet getRequest = new HttpGet(serverUrl + "track/services/track/log/" + carrier + "/" + trackingNumber + "/" + "unknown2");
			getRequest.addHeader("Authorization", "");
	        
	        HttpResponse response = httpClient.execute(getRequest);
	        HttpEntity entity = response.getEntity();
	        if (entity != null) {
	            InputStream instream = entity.getContent();
	            instream.close();
	        }
		}catch(Exception e){
			Log.w("", String.valueOf(e.getMessage()));
		}
	}
}
