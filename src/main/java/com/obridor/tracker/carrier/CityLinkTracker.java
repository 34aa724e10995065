/*
 * getStatus downloads the carrier's proof-of-delivery page for a job number and reads the first
 * table cell after "Current Status:". It removes bold tags, non-breaking-space entities and CRLFs
 * from that cell, then maps the text to a short status word. track only defers to the base class,
 * and getInstance returns the one instance created at class load.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.obridor.tracker.model.Shipment;

public final class CityLinkTracker extends BaseTracker
{
  private static CityLinkTracker instance = new CityLinkTracker();

  private CityLinkTracker()
  {
  }

  public static CityLinkTracker getInstance()
  {
    return instance;
  }

  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    return super.track(carrier, trackingNumber);
  }

  @Override
  public final String getStatus(String trackingNumber)
  {
    String urlString = new StringBuilder("http://www.city-link.co.uk/pod/podfrm.php?JobNo=").append(trackingNumber).append("&hidebanners=1").toString();
    String status = "";
    try
    {
      DefaultHttpClient client = new DefaultHttpClient();
      HttpGet get = new HttpGet(urlString);
      get.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");
      String page = EntityUtils.toString(client.execute(get).getEntity());
      client.getConnectionManager().shutdown();
      // Without the label the method returns "" at once and skips both the log call and the
      // mapping.
      int start = page.indexOf("Current Status:");
      if (start < 0)
        return status;
      String section = page.substring(start);
      int cellStart = section.indexOf("<td>");
      // section starts with the label itself, so a cell found after it always has a positive
      // index.
      if (cellStart > 0)
      {
        String cell = section.substring(cellStart);
        // For example, "<td><strong>Delivered</strong>&nbsp;\r\n</td>" becomes "Delivered".
        status = cell.substring(4, cell.indexOf("</td>")).replaceAll("<strong>", "").replaceAll("</strong>", "")
            .replaceAll("&nbsp;", " ").replaceAll("\r\n", "").trim();
      }
    }
    catch (Exception e)
    {
      // leave the status empty when the page can't be read
    }
    Log.i("status", status);
    // Checks run in order and the first match wins; text matching none is returned unchanged.
    if (status.toLowerCase().indexOf("delivered") >= 0)
      status = "delivered";
    else if (status.toLowerCase().indexOf("out for delivery") >= 0)
      status = "out for delivery";
    else if (status.toLowerCase().indexOf("for delivery") >= 0)
      status = "out for delivery";
    else if (status.toLowerCase().indexOf("ready for delivery") >= 0)
      status = "out for delivery";
    else if (status.toLowerCase().indexOf("exception") >= 0)
      status = "exception";
    else if (status.toLowerCase().indexOf("attempted") >= 0)
      status = "exception";
    return status;
  }
}
