/*
 * Gets Yamato parcel status by posting a search form to the Yamato tracking site and scraping the
 * returned HTML table; full tracking goes through BaseTracker. getStatus first collects the whole
 * response, ignoring network errors so the body may be empty, then finds the table after the
 * STATUS heading and walks its rows. The chosen cell text is mapped to a short status word, or
 * left empty when the table can't be found.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import com.obridor.tracker.model.Shipment;

public final class YamatoCarrier extends BaseTracker {
  private YamatoCarrier() {
  }

  private static YamatoCarrier INSTANCE = new YamatoCarrier();

  public static YamatoCarrier getInstance() {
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
    try {
      URL url = new URL("http://ype.yamatoparcel.co.jp/ktt/track");
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
      con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.16)");
      con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
      con.setRequestProperty("Referer", "http://localhost:81/ktt/track?action=tracking&lang=en");
      // setRequestProperty replaces the Content-Type set earlier, so the body goes out as form
      // data.
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      con.setDoOutput(true);
      // Connecting is limited to 5000 ms; a timeout lands in the empty catch and leaves the
      // response empty.
      con.setConnectTimeout(5000);
      PrintWriter out = new PrintWriter(con.getOutputStream());
      // Form body for a search by tracking number, with English as the language.
      out.println("trackingNo=" + trackingNumber + "&referenceNo=&takkyubinNo=&action=t&lang=en&Submit=Search");
      out.close();
      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();
    } catch (Exception e) {
    }
    String html = response.toString();
    String t = "";
    try {
      int m = html.indexOf(">STATUS<");
      if (m < 0) {
        // A page without the STATUS heading throws to the catch below, leaving the status empty.
        throw new RuntimeException("");
      }
      String table = html.substring(m);
      table = table.substring(0, table.indexOf("</table>"));

      String tr;
      String td;
      t = "";
      // the status ends up as the first cell of the last table row
      while (true) {
        m = table.indexOf("<tr");
        if (m < 0) {
          break;
        }
        // Jumps four characters past the start of each row tag, then cuts the row at its closing
        // tr and drops it from the remaining table.
        table = table.substring(m + "<tr>".length());
        int eTr = table.indexOf("</tr>");
        tr = table.substring(0, eTr);
        table = table.substring(eTr + "</tr>".length());

        // The cell text starts after the first > left in the row and ends at its first closing td;
        // layout divs, nbsp entities and line breaks are then stripped.
        int startTd = tr.indexOf(">");
        int endTd = tr.indexOf("</td>");
        td = tr.substring(startTd + 1, endTd);
        tr = tr.substring(endTd + "</td>".length());
        t =
                td.replaceAll("<div align=\"left\" class=\"style26\">", "").replaceAll("</div>", "").replaceAll("&nbsp;", " ").replaceAll("<td>", "").replaceAll("</td>", "").replaceAll("\r\n", "").trim();
      }
    } catch (Exception e) {
    }
    Log.i("status", t);
    // First match wins, so any text with for delivery becomes out for delivery before the later
    // checks; unmatched text is returned as is.
    if (t.toLowerCase().indexOf("delivered") >= 0) {
      t = "delivered";
    } else if (t.toLowerCase().indexOf("out for delivery") >= 0) {
      t = "out for delivery";
    } else if (t.toLowerCase().indexOf("for delivery") >= 0) {
      t = "out for delivery";
    } else if (t.toLowerCase().indexOf("ready for delivery") >= 0) {
      t = "out for delivery";
    } else if (t.toLowerCase().indexOf("exception") >= 0) {
      t = "exception";
    } else if (t.toLowerCase().indexOf("attempted") >= 0) {
      t = "exception";
    }
    return t;
  }

}
