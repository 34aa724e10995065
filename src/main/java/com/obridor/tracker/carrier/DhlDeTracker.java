/*
 * Fetches the public DHL Germany tracking page for one tracking number and reduces the text of its
 * "Status from" cell to a few fixed status words. track hands the work to BaseTracker.track under
 * the fixed code "DHL_DE" and then relabels the carrier on the returned shipment, while getStatus
 * makes the HTTP request and parses the HTML on its own. One eagerly created instance is shared
 * through getInstance, and the class keeps no other state.
 */
package com.obridor.tracker.carrier;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import com.obridor.tracker.model.Shipment;

public final class DhlDeTracker
  extends BaseTracker
{
  private static DhlDeTracker instance = new DhlDeTracker();
  
  private DhlDeTracker() {}
  
  public static DhlDeTracker getInstance()
  {
    return instance;
  }
  
  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    // The carrier argument is not used: the base class always receives "DHL_DE".
    Shipment shipment = super.track("DHL_DE", trackingNumber);
    shipment.setCarrier("DHL DE/GERMANY");
    return shipment;
  }
  
  @Override
  public final String getStatus(String trackingNumber)
  {
    String status;
    try
    {
      // The tracking number is appended to the query string as given, without URL encoding.
      URL url = new URL("http://nolp.dhl.de/nextt-online-public/set_identcodes.do?lang=en&idc=" + trackingNumber);
      URLConnection connection = url.openConnection();
      connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");
      connection.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml");
      connection.addRequestProperty("Accept-Language", "en-us");
      connection.addRequestProperty("Accept-Encoding", "gzip,deflate");
      connection.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8");
      // Only connecting is limited, to 2500 ms; reading the body uses the connection's default
      // read timeout.
      connection.setConnectTimeout(2500);
      InputStream in = connection.getInputStream();
      // a server that honours the Accept-Encoding above sends the page compressed
      if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
        in = new GZIPInputStream(in);
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuffer buffer = new StringBuffer();
      // readLine drops line terminators, so the page becomes one string and the markers searched
      // below may match across former line breaks.
      for (;;)
      {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        buffer.append(line);
      }
      reader.close();
      String page = buffer.toString();
      int index = page.indexOf("Status from");
      // A page without the marker returns "" at once and skips the status mapping at the end.
      if (index < 0) {
        return "";
      }
      // The status is the content of the first td after the marker, and of an inner div if the
      // cell holds one; for example `Status from ...<td class="x"><div> Delivered </div></td>`
      // gives "Delivered".
      page = page.substring(index);
      index = page.indexOf("<td");
      page = page.substring(index + 3);
      index = page.indexOf(">");
      page = page.substring(index + 1);
      index = page.indexOf("</td>");
      if ((status = page.substring(0, index).trim()).indexOf("<div") >= 0)
      {
        index = status.indexOf(">");
        status = status.substring(index + 1);
        index = status.indexOf("</div");
        status = status.substring(0, index).trim();
      }
    }
    catch (Exception ex)
    {
      // Any network or parse failure, including a missing "</td>" that makes substring throw,
      // leaves an empty status, which passes through the mapping unchanged.
      status = "";
    }
    // Case-insensitive substring checks run in order, and the first four return at once; "arrival
    // at post office" becomes "ready for delivery", and any other text is returned as the trimmed
    // cell text, so "Out for delivery today" gives "out for delivery".
    if (status.toLowerCase().indexOf("delivered") >= 0) {
      return "delivered";
    }
    if (status.toLowerCase().indexOf("out for delivery") >= 0) {
      return "out for delivery";
    }
    if (status.toLowerCase().indexOf("exception") >= 0) {
      return "exception";
    }
    if (status.toLowerCase().indexOf("delivery attempted") >= 0) {
      return "exception";
    }
    if (status.toLowerCase().indexOf("arrival at post office") >= 0) {
      status = "ready for delivery";
    }
    return status;
  }
}
