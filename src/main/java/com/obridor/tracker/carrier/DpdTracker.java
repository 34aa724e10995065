/*
 * Fetches the DPD tracking page for one parcel number, walks the rows of its event table and keeps
 * the status text of the last row that has at least three cells. track passes to BaseTracker.track
 * under the fixed code "dpd" and sets the carrier label, while getStatus does all the fetching and
 * parsing. Parsing and mapping are split so that a failure partway through the table still reaches
 * the mapping with whatever status was found so far. One instance is shared through getInstance.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import com.obridor.tracker.model.Shipment;

public final class DpdTracker
  extends BaseTracker
{
  private static DpdTracker instance = new DpdTracker();
  
  private DpdTracker() {}
  
  public static DpdTracker getInstance()
  {
    return instance;
  }
  
  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    // The carrier argument is ignored in favour of the fixed code "dpd".
    Shipment shipment = super.track("dpd", trackingNumber);
    shipment.setCarrier("DPD");
    return shipment;
  }
  
  @Override
  public final String getStatus(String trackingNumber)
  {
    String status = "";
    try
    {
      // The parcel number goes into the query string unencoded.
      URL url = new URL("http://extranet.dpd.de/cgi-bin/delistrack?typ=1&lang=en&pknr=" + trackingNumber);
      URLConnection connection = url.openConnection();
      connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");
      connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2) Gecko/20090824 Firefox/3.5.3");
      connection.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8");
      // Only the connect phase is bounded, at 2500 ms.
      connection.setConnectTimeout(2500);
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuffer buffer = new StringBuffer();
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
      int index = page.indexOf(">Date");
      if (index < 0) {
        // This exception is caught below, so a page without the table leaves the status as "".
        throw new RuntimeException("Can not find tracking info");
      }
      String table = page.substring(index);
      // The table text is cut at the first "</table>"; if that tag is missing, substring(0, -1)
      // throws and the catch below takes over.
      index = table.indexOf("</table>");
      table = table.substring(0, index);
      status = "";
      // Each pass takes the text between the next "<tr" and its "</tr" and moves table past it, so
      // the loop ends once no "<tr" is left in the remaining text.
      for (;;)
      {
        int rowStart = table.indexOf("<tr");
        if (rowStart < 0) {
          break;
        }
        String rest = table.substring(rowStart + 3);
        int rowEnd = rest.indexOf("</tr");
        String row = rest.substring(0, rowEnd);
        table = rest.substring(rowEnd + 4);
        String cells = row.substring(row.indexOf("<td") + 3);
        cells = cells.substring(cells.indexOf(">") + 1);
        int cellEnd = cells.indexOf("</td>");
        String firstCell = cells.substring(0, cellEnd);
        cells = cells.substring(cellEnd + 5);
        firstCell.indexOf("<br>");
        
        // Only rows with a second and a third td can change the status; rows with fewer cells
        // leave the value from earlier rows.
        int cellStart = cells.indexOf("<td");
        if (cellStart >= 0)
        {
          cells = cells.substring(cellStart + 3);
          cells = cells.substring(cells.indexOf(">") + 1);
          cellEnd = cells.indexOf("</td>");
          String secondCell = cells.substring(0, cellEnd);
          cells = cells.substring(cellEnd + 5);
          secondCell.substring(secondCell.indexOf("<br>") + 4).replaceAll("&nbsp;", " ").trim();
          
          cellStart = cells.indexOf("<td");
          if (cellStart >= 0)
          {
            cells = cells.substring(cellStart + 3);
            cells = cells.substring(cells.indexOf(">") + 1);
            cellEnd = cells.indexOf("</td>");
            String thirdCell = cells.substring(0, cellEnd);
            cells.substring(cellEnd + 5);
            // status is overwritten by every row that has a third cell, so the last such row wins.
            // The text after the cell's first "<br>" is kept, with &nbsp; turned into spaces.
            status = thirdCell.substring(thirdCell.indexOf("<br>") + 4).replaceAll("&nbsp;", " ").trim();
          }
        }
      }
    }
    catch (Exception ex)
    {
      // The status is not reset here, so an exception in a later row keeps the text taken from the
      // last complete row before it.
      Log.i("exception", status + " " + ex.getMessage());
    }
    Log.i("PTP", status);
    // The same ordered, case-insensitive substring mapping as the other trackers, here as one
    // else-if chain; for example "Delivered, Hamburg" gives "delivered", and text that matches
    // nothing is returned unchanged.
    if (status.toLowerCase().indexOf("delivered") >= 0) {
      status = "delivered";
    } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("exception") >= 0) {
      status = "exception";
    } else if (status.toLowerCase().indexOf("delivery attempted") >= 0) {
      status = "exception";
    } else if (status.toLowerCase().indexOf("arrival at post office") >= 0) {
      status = "ready for delivery";
    }
    return status;
  }
}
