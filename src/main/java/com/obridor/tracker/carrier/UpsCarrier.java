/*
 * Checks UPS package status by scraping the UPS mobile tracking page, while full tracking is
 * delegated to BaseTracker. getStatus downloads the HTML, pulls the text of the second
 * progress_txt block and reduces it to a short status word; any network or parse failure yields an
 * empty string.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import com.obridor.tracker.model.Shipment;

public final class UpsCarrier extends BaseTracker {
  private UpsCarrier() {

  }

  private static UpsCarrier INSTANCE = new UpsCarrier();

  public static UpsCarrier getInstance() {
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
      Log.i("ptp", "check UPS package status");
      URL url =
              new URL("https://m.ups.com/mobile/track?loc=en_US&t=t&trackingNumber="
                      + trackingNumber);
      URLConnection con = url.openConnection();

      // The modulo appends a value from 0 to 19 to the agent string, so it varies between calls.
      con.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.1; en-; AppleWebKit/798.5+ (KHTML, like Gecko) Version/4.1.2 Mobile Safari/525.20."
              + System.currentTimeMillis() % 20);
      con.addRequestProperty("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
      con.addRequestProperty("Connection", "keep-alive");
      con.addRequestProperty("Content-type", "application/x-www-form-urlencoded");

      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();
      t = response.toString();
      int m = t.indexOf("<div class=\"track_detail_cnt\">");
      // No detail container, or an error paragraph, means no usable result, so an empty status is
      // returned early.
      if (m < 0) {
        return "";
      }
      if (t.indexOf("<p class=\"error\">") > 0) {
        return "";
      }

      // the status text sits in the second progress_txt block
      String s = t.substring(t.indexOf("<div class=\"progress_txt\">") + 26);
      // 26 is the length of the progress_txt opening tag, so each substring starts just after one;
      // this second step moves past the first block to the second.
      s = s.substring(s.indexOf("<div class=\"progress_txt\">") + 26);
      t = s.substring(0, s.indexOf("</div>"));
      t = t.trim();

    } catch (Exception e) {
      Log.i("ptp", String.valueOf(e.getMessage()));
      t = "";
    }
    Log.i(trackingNumber, t);
    // First match wins; text that starts with delivery but names none of the earlier phrases
    // counts as delivered, and anything else, including empty, is returned as found.
    if (t.toLowerCase().indexOf("delivered") >= 0) {
      t = "delivered";
    } else if (t.toLowerCase().indexOf("out for delivery") >= 0) {
      t = "out for delivery";
    } else if (t.toLowerCase().indexOf("exception") >= 0) {
      t = "exception";
    } else if (t.toLowerCase().indexOf("delivery attempt") >= 0) {
      t = "exception";
    } else if (t.toLowerCase().indexOf("delivery") == 0) {
      t = "delivered";
    }
    return t;
  }

}
