/*
 * Downloads a carrier's tracking page and reads the text from the cell under the "Signatory Name"
 * header, which getStatus then maps to a short status word. fetchTrackingPage passes the page to
 * parseSignatoryName, using an empty page if the request failed, and parseSignatoryName returns ""
 * on any failure. One instance is created at class load and getInstance returns it.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.obridor.tracker.model.Shipment;

public final class CanadaPostTracker extends BaseTracker
{
  private static CanadaPostTracker instance = new CanadaPostTracker();

  private CanadaPostTracker()
  {
  }

  public static CanadaPostTracker getInstance()
  {
    return instance;
  }

  private static String fetchTrackingPage(String trackingNumber)
  {
    String url = "http://www.canadapost.ca/cpotools/apps/track/personal/findByTrackNumber?trackingNumber=" + trackingNumber
        + "&LOCALE=en";
    String page = "";
    try
    {
      DefaultHttpClient client = new DefaultHttpClient();
      HttpGet get = new HttpGet(url);
      get.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");
      page = EntityUtils.toString(client.execute(get).getEntity());
      client.getConnectionManager().shutdown();
    }
    catch (Exception e)
    {
      // A failed request is logged and leaves page empty, which makes parseSignatoryName return
      // "".
      Log.i("mpk-canada", String.valueOf(e.getMessage()));
    }
    return parseSignatoryName(page);
  }

  private static String parseSignatoryName(String page)
  {
    String name;
    try
    {
      int start = page.indexOf("<b>Signatory Name</b>");
      if (start < 0)
        throw new RuntimeException("can not find name");
      String section = page.substring(start);
      // Moves past the first row tag after the header, so the cell search starts inside the rows
      // that follow it.
      String rest = section.substring(section.indexOf("<tr") + 3);
      rest.indexOf("<tr");
      rest.indexOf("</tr");
      name = null;
      // the value is the fourth cell after the header row
      for (int i = 0; i < 4; i++)
      {
        // Each pass takes the text between the next <td> and </td> and moves past that cell, so
        // after four passes name holds the fourth cell; a missing tag makes substring throw.
        int open = rest.indexOf("<td>");
        int close = rest.indexOf("</td>");
        name = rest.substring(open + 4, close);
        rest = rest.substring(close + 5);
      }
    }
    catch (Exception e)
    {
      Log.i("ptp", String.valueOf(e.getMessage()));
      // Any parse failure, including a missing header, yields "" rather than null.
      name = "";
    }
    return name;
  }

  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    return super.track(carrier, trackingNumber);
  }

  @Override
  public final String getStatus(String trackingNumber)
  {
    String status = fetchTrackingPage(trackingNumber);
    Log.i("status", status);
    // Checks run in order and the first match wins; text that matches none, including "", is
    // returned unchanged.
    if (status.toLowerCase().indexOf("delivered") >= 0)
      status = "delivered";
    else if (status.toLowerCase().indexOf("out for delivery") >= 0)
      status = "out for delivery";
    else if (status.toLowerCase().indexOf("exception") >= 0)
      status = "exception";
    else if (status.toLowerCase().indexOf("attempted") >= 0)
      status = "exception";
    return status;
  }
}
