/*
 * Reads USPS package status by scraping the USPS tracking page, while full tracking is left to
 * BaseTracker. getStatus downloads the page, takes the first paragraph after the td-status marker,
 * strips p tags and maps the text to a status word; a failure or a missing marker gives an empty
 * string.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import com.obridor.tracker.model.Shipment;

public final class UspsCarrier extends BaseTracker {
  private UspsCarrier() {
  }

  private static UspsCarrier INSTANCE = new UspsCarrier();

  public static UspsCarrier getInstance() {
    return INSTANCE;
  }

  @Override
  public final Shipment track(String carrier, String trackingNumber) {
    return super.track(carrier, trackingNumber);
  }

  @Override
  public final String getStatus(String trackingNumber) {
    StringBuffer response = new StringBuffer();
    String line = "";
    String t = "";
    try {
      URL url =
              new URL("https://tools.usps.com/go/TrackConfirmAction!execute.action?formattedLabel="
                      + trackingNumber);
      URLConnection con = url.openConnection();
      con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();
      t = response.toString();
      int m = t.indexOf("class=\"td-status\">");
      if (m < 0) {
        return "";
      }
      // Skips the marker by its own length so the cut starts at the status markup, then ends at
      // the first closing p tag.
      t = t.substring(m + "class=\"td-status\">".length());
      t = t.substring(0, t.indexOf("</p>"));
      t = t.replace("<p>", "");
      t = t.trim();
    } catch (Exception e) {
      t = "";
    }
    Log.i("ptp status", t);
    // First match wins; for example Arrival at Post Office matches none of the earlier phrases and
    // becomes ready for delivery, while unmatched text is returned as is.
    if (t.toLowerCase().indexOf("delivered") >= 0) {
      t = "delivered";
    } else if (t.toLowerCase().indexOf("out for delivery") >= 0) {
      t = "out for delivery";
    } else if (t.toLowerCase().indexOf("exception") >= 0) {
      t = "exception";
    } else if (t.toLowerCase().indexOf("delivery attempted") >= 0) {
      t = "exception";
    } else if (t.toLowerCase().indexOf("arrival at post office") >= 0) {
      t = "ready for delivery";
    }
    return t;
  }

}
