/*
 * Scrapes a shipment's history from an HTML tracking page and converts the events table into a
 * Shipment. fetchTracking posts a URL-encoded form with the barcode and today's date, joins the
 * returned lines and hands the text to parseTracking. parseTracking cuts out the table body, reads
 * one event per row and reports failures as error code TRK002. track and getStatus both go through
 * fetchTracking, and getStatus then maps the first event's text to a short label.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.DateFormatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RussianPostTracker extends BaseTracker
{
	private static RussianPostTracker instance = new RussianPostTracker();
	
	/**
	 * Shared formatters: the long pattern is tried on each row's timestamp cell, and the other two
	 * write the parsed value back as separate date and time strings.
	 */
	public static final DateFormatter longDateFormat = new DateFormatter("dd MMMMMMMMMM yyyy HH:mm");
	public static final DateFormatter dateFormat = new DateFormatter("dd MMM yyyy");
	public static final DateFormatter timeFormat = new DateFormatter("HH:mm");
		
	private RussianPostTracker()
	{
		
	}
	
	public static RussianPostTracker getInstance()
	{
		return instance;
	}
	
	private static Shipment parseTracking(String trackingNumber, String html)
	{
		Shipment shipment = new Shipment();
		shipment.setCarrier("Russianpost");
		shipment.setTrackingNumber(trackingNumber);
		
		List<KeyValue> details = new ArrayList<KeyValue>();
		List<TrackingInfo> events = new ArrayList<TrackingInfo>();
		
		try
		{
			// Both header texts must be present, or the page is treated as having no result; the
			// table is searched for only after the destination header.
			int index = html.indexOf(">Date<");
			if(index<0)
				throw new RuntimeException(trackingNumber);
			
			index = html.indexOf(">Place of destination<");
			if(index<0)
				throw new RuntimeException(trackingNumber);

			String body = html.substring(index);
			
			int index1 = body.indexOf("<tbody>");
			int index2 = body.indexOf("</tbody>");
			// Only rows inside the first tbody after that header are parsed.
			if(index1 >= 0)
			{
				body = body.substring(index1, index2);			
			}
			else
			{
				throw new RuntimeException(trackingNumber);
			}
			
			while(true)
			{
				index = body.indexOf("<tr");
				if(index<0)
					break;
				
				// Skipping 4 characters passes "<tr" and the character after it, so the next
				// search starts inside this row.
				body = body.substring(index + 4);
								
				String str = body;
				
				TrackingInfo track = new TrackingInfo();
				
				index1 = str.indexOf("<td>");
				index2 = str.indexOf("</td>");
				
				// If a closing cell tag is missing, substring throws and the outer catch records
				// TRK002 while keeping the rows already read.
				str = str.substring(index1 + "<td>".length(), index2).trim();
				
				//status -> 1
				track.setStatus(str);

				body = body.substring(index2 + "</td>".length());

				// date -> 1
				index1 = body.indexOf("<td>");
				index2 = body.indexOf("</td>");
				str = body.substring(index1 + "<td>".length(), index2).trim();

				try
				{
					Date d = longDateFormat.parseDate(str);
					
					track.setDate(dateFormat.formatDate(d));
					track.setTime(timeFormat.formatDate(d));
					
				}
				catch(Exception e)
				{
					// When the timestamp does not fit the long pattern it is split at the last
					// space, e.g. "15.03.2015 10:22" gives date "15.03.2015" and time "10:22";
					// with no space both stay unset.
					int index3 = str.lastIndexOf(' ');
					if(index3>0)
					{
						track.setTime(str.substring(index3).trim());
						track.setDate(str.substring(0, index3).trim());						
					}
				}
				
				
				body = body.substring(index2 + "</td>".length());

				// -> 2
				index1 = body.indexOf("<td>");
				index2 = body.indexOf("</td>");
				// The third and fourth cells are read but not stored.
				str = body.substring(index1 + "<td>".length(), index2).trim();

				body = body.substring(index2 + "</td>".length());

				// -> 3
				index1 = body.indexOf("<td>");
				index2 = body.indexOf("</td>");
				str = body.substring(index1 + "<td>".length(), index2).trim();

				body = body.substring(index2 + "</td>".length());
				
				// note -> 4
				index1 = body.indexOf("<td>");
				index2 = body.indexOf("</td>");
				str = body.substring(index1 + "<td>".length(), index2).trim();
				track.setLocation(str);
				
				// Inserting at 0 reverses the table, so the last row becomes the first event.
				events.add(0, track);
			}
			
			if(events.size()>0)
			{
				// The first event's status gets its date appended, e.g. "Delivered (15 Mar 2015)",
				// and the same text serves as the detail, the event status and the input to the
				// delivered check.
				String current = events.get(0).getStatus() + " (" + events.get(0).getDate() + ")";
				
				details.add(new KeyValue("Current status", current));
				
				events.get(0).setStatus(current);
				
				if(events.get(0).getStatus().toLowerCase().indexOf("delivered")>=0)
				{
					shipment.setDelivered(true);
				}
				else if(events.get(0).getStatus().toLowerCase().indexOf("поставляется")>=0)
				{
					shipment.setDelivered(true);
				}
			}
		}
		catch(Exception e)
		{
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
	
	private static Shipment fetchTracking(String trackingNo)
	{
		StringBuffer postData = new StringBuffer();

		try
		{
			Map<String, String> post = new HashMap<String, String>();
			// Today's date is sent as three fields using the deprecated Date getters: getMonth is
			// zero-based and getYear counts from 1900, so 5 March 2015 gives CDAY "5", CMONTH "03"
			// and CYEAR "2015".
			Date d = new Date();

			
			post.put("OP", "");
			post.put("PATHCUR", "rp/servise/en/home/postuslug/trackingpo");
			post.put("PATHFROM", "");
			post.put("WHEREONOK", "");
			post.put("ASP", "");

			post.put("PARENTID", "");
			post.put("FORUMID", "");
			post.put("NEWSID", "");
			post.put("DFROM", "");
			post.put("DTO", "");
			
			post.put("CA", "");
			post.put("CDAY", String.valueOf(d.getDate()));
			
			post.put("CMONTH", String.format("%02d", d.getMonth() + 1));
			post.put("CYEAR", String.valueOf(d.getYear() + 1900));
	
			post.put("NAVCURPAGE", "");
			post.put("SEARCHTEXT", "");
			
			post.put("BarCode", trackingNo.toUpperCase());
	
			post.put("searchsign", "1");
	
			post.put("searchAdd", "");

			post.put("PATHWEB", "RP/INDEX/RU/Home");

			post.put("PATHPAGE", "RP/INDEX/RU/Home/Search");

			post.put("search1", "");

			for(String key : post.keySet())
			{
				String value = post.get(key);
				
				// HashMap order is unspecified, so the fields go out in any order; each pair
				// starts with "&", and the first one is dropped when the body is written.
				postData.append("&").append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
			}
		}
		catch(UnsupportedEncodingException e)
		{
			//impossible
		}
		
		StringBuffer html = new StringBuffer();

		try
		{
			URL url = new URL("http://www.russianpost.ru/resp_engine.aspx?Path=rp/servise/en/home/postuslug/trackingpo");

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestMethod("POST");
			
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			conn.setDoOutput(true);
			
			// Only the connect timeout is set, at 5 seconds.
			conn.setConnectTimeout(5000);

			PrintWriter wr = new PrintWriter(conn.getOutputStream());
			// println ends the form body with a line separator.
			wr.println(postData.substring(1));
			wr.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			while (true)
			{
				String line = reader.readLine();

				if (line == null)
				{
					break;
				}
				// Lines are joined without separators, so the marker searches in parseTracking see
				// the page as one string.
				html.append(line);
			}

			reader.close();
		}
		catch (Exception e)
		{
			// A failed request leaves html empty or partial; without the header markers
			// parseTracking reports TRK002.
			Log.i("ptp", String.valueOf(e.getMessage()));
		}
	
		
		return parseTracking(trackingNo, html.toString());
	}

	@Override
	public final Shipment track(String carrier, String trackingNo)
	{
		// The carrier argument is not used.
		return fetchTracking(trackingNo);
	}

	@Override
	public final String getStatus(String trackingNo)
	{
		String status = "";

		try
		{
			Shipment result = fetchTracking(trackingNo);

			if (result.getEvents().length > 0)
			{
				status = result.getEvents()[0].getStatus();

				Log.i("status", status);

				// Matches these substrings against the first event, whose status already ends with
				// the date added by parseTracking; the delivered flag is not read, so unmatched
				// text comes back with that date.
				if (status.toLowerCase().indexOf("entregue") >= 0)
				{
					status = "delivered";
				}
				else if (status.toLowerCase().indexOf("saiu para entrega") >= 0)
				{
					status = "out for delivery";
				}
				else if (status.toLowerCase().indexOf("excepción") >= 0)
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
		}
		catch (Exception e)
		{
		}

		// Any exception leaves an empty status.
		return status;
	}
	
		
}
