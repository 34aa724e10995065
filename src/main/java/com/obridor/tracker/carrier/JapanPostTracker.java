/*
 * Reports Japan Post status by scraping the English single-search HTML page; track simply defers
 * to the base class. getStatus reads the page into one string with each line trimmed, walks every
 * result row and keeps the status cell of the last row. It then maps that text to coarse status
 * words.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public final class JapanPostTracker extends BaseTracker {
	private static JapanPostTracker INSTANCE = new JapanPostTracker();	

	public static JapanPostTracker getInstance() {
		return INSTANCE;
	}

	private JapanPostTracker() {}
		
	@Override
	public Shipment track(String carrier, String trackingNumber) {
		return super.track(carrier, trackingNumber);
	}  

	@Override
	public String getStatus(String tn) {
	    String astr = "http://tracking.post.japanpost.jp/service/singleSearch.do?searchKind=S004&locale=en&reqCodeNo1="+tn+"&x=26&y=9";
		StringBuffer sb = new StringBuffer();
		String key = "";
	    try {
			URL url = new URL(astr);
			URLConnection connection = url.openConnection();
			connection.addRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Trimmed lines are joined without separators, so the tag patterns below must
				// match across former line breaks.
				sb.append(line.trim());
			}
			in.close();
			String resp = sb.toString();
			int idx = resp.indexOf(">Date<");		
			// With no ">Date<" header there is no result table; "" is returned at once, skipping
			// the log and the mapping.
			if (idx < 0)
				return key;
			String tagA = "<tr class=\"number_search_data\"><td nowrap rowspan=\"2\">";
			String tagB = " <td rowspan=\"2\">";
			// Each pass cuts past a row start, skips that row's first cell, then jumps to the next
			// tagB cell and takes its text. The loop stops when no further row start exists,
			// leaving key holding the last row's status.
			do {
				idx = resp.indexOf(tagA);
				if (idx < 0) break;
				resp = resp.substring(idx + tagA.length());
				
				idx = resp.indexOf("</td>");
				resp = resp.substring(idx + 5);
				
				idx = resp.indexOf(tagB);
				resp = resp.substring(idx + tagB.length());					
				idx = resp.indexOf("</td>");
				key = resp.substring(0, idx).trim();					
			} while (true);
			
			// Text containing "delivered" or "final delivery" is normalised to "Delivered", which
			// the mapping below turns into "delivered".
			idx =  key.toLowerCase().indexOf("delivered");
			if (idx < 0) idx = key.toLowerCase().indexOf("final delivery");
			if (idx >= 0) key = "Delivered"; 
		}
	    catch(Exception e) {}
		Log.i("status", key);
		if (key.toLowerCase().indexOf("delivered") >= 0)
		{
			key = "delivered";
		}
		else if (key.toLowerCase().indexOf("out for delivery") >= 0)
		{
			key = "out for delivery";
		}
		else if (key.toLowerCase().indexOf("for delivery") >= 0)
		{
			key = "out for delivery";
		}
		else if (key.toLowerCase().indexOf("ready for delivery") >= 0)
		{
			key = "out for delivery";
		}
		else if (key.toLowerCase().indexOf("exception") >= 0)
		{
			key = "exception";
		}
		else if (key.toLowerCase().indexOf("attempted") >= 0)
		{
			key = "exception";
		}
		
		return key;		
	}	
}
