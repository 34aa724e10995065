/*
 * Scrapes the Loomis Express tracking page for one piece number and returns a coarse status; track
 * defers to the base class. getStatus downloads the page, and parseLoomisTable cuts out the table
 * that follows the Date header. From the first row after the header it returns the text of the
 * sixth cell, which getStatus then maps to status words.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public final class LoomisExpressTracker extends BaseTracker {
	private static LoomisExpressTracker INSTANCE = new LoomisExpressTracker();	

	public static LoomisExpressTracker getInstance() {
		return INSTANCE;
	}

	private LoomisExpressTracker() {}

	/**
	 * Every failed lookup throws and is swallowed. keys is set only when the sixth cell is
	 * reached, otherwise "" is returned.
	 */
	private static String parseLoomisTable(String resp) {
		String keys = "", tmp, desc;
		int idx = 0, i = 0, idx2 = 0;
		try {
			idx = resp.indexOf("Shipment/Waybill not found");
			if (idx > 0)
				throw new RuntimeException();

			idx = resp.indexOf(">Date<");
			if (idx <= 0)
				throw new RuntimeException();
			
			// The text now starts inside the header row, so the next "<tr" found is the first data
			// row.
			resp = resp.substring(idx);
			idx = resp.indexOf("</table>");
			if (idx <= 0)
				throw new RuntimeException();
			
			resp = resp.substring(0, idx);
			resp = resp.replaceAll("\\t", "");
			
			idx = resp.indexOf("<tr");
			if (idx < 0)
				throw new RuntimeException();
			
			resp = resp.substring(idx + 3);

			// Skips the rest of the <tr ...> tag, up to and including its ">".
			idx = resp.indexOf(">");
			resp = resp.substring(idx + 1);
			idx2 = resp.indexOf("</tr>");
			desc = resp.substring(0, idx2);
			resp = resp.substring(idx2 + 5);
			// Each pass takes the text between the first ">" and the first "</td>", then drops
			// through that "</td>". Pass 5, the sixth cell, supplies the result.
			for (i = 0; i < 7; i++)
			{
				idx = desc.indexOf(">");
				idx2 = desc.indexOf("</td>");
				tmp = desc.substring(idx + 1, idx2);
				desc = desc.substring(idx2 + 5); 
				// <br> variants and &nbsp; become spaces and CRLF pairs are removed; the result is
				// then trimmed and passed through BaseTracker.normalizeSpaces.
				tmp = tmp.replaceAll("<br>", " ");
				tmp = tmp.replaceAll("<br/>", " ");
				tmp = tmp.replaceAll("&nbsp;", " ");
				tmp = tmp.replaceAll("\r\n", "");
				tmp = tmp.trim();
				tmp = BaseTracker.normalizeSpaces(tmp);
				switch (i) {
				case 5:
					keys = tmp.trim();
					break;
				default:
					break;
				}
			}
			}
		catch (Exception e) {}
		return keys;
	}
	
	@Override
	public Shipment track(String carrier, String trackingNumber) {
		return super.track(carrier, trackingNumber);
	}  

	@Override
	public String getStatus(String tn) {
		String status = "";
		try {
			URL url = new URL("http://www.loomisexpress.com/ca/wfTrackingStatus.aspx?PieceNumber="
					+ tn);
			URLConnection connection = url.openConnection();
			connection.addRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			StringBuffer sb = new StringBuffer();
			while ((line = in.readLine()) != null) {
				// Lines are appended without separators, so line breaks are already gone before
				// parsing.
				sb.append(line);
			}
			in.close();
			status = parseLoomisTable(sb.toString());
		} catch (Exception e) {}
		Log.i("loom ===", status);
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
		else if ( status.toLowerCase().indexOf("delivery attempted") >= 0)
		{
			status = "exception";
		}
		else if (status.toLowerCase().indexOf("arrival at post office") >= 0)
			status = "ready for delivery";
		
		return status;
	}	
}
