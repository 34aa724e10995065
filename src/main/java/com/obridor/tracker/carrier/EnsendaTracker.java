/*
 * Fetches an Ensenda tracking page and pulls the current status out of its delivery details
 * section, then maps it to a few fixed status words. getStatus downloads the page and hands the
 * HTML to parseDetailsStatus, which returns "" whenever the expected markers are missing or
 * cutting the text fails. track passes straight to BaseTracker, and one instance is shared through
 * getInstance.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import com.obridor.tracker.model.Shipment;

public final class EnsendaTracker
  extends BaseTracker
{
  private static EnsendaTracker instance = new EnsendaTracker();
  
  private EnsendaTracker() {}
  
  public static EnsendaTracker getInstance()
  {
    return instance;
  }
  
  /**
   * Requires the "Delivery Details" marker; it then finds the "Current Status:" label and returns
   * the text between the status value element's id attribute and the next "</div>". For example,
   * `id="tr_shstdt_currentStatusValue"> Delivered </div>` gives "Delivered".
   */
  private static String parseDetailsStatus(String page)
  {
    String status = "";
    try
    {
      String tmpTag = ">Delivery Details</div>";
      int index = page.indexOf(tmpTag);
      if (index < 0) {
        // Thrown only to reach the outer catch, which returns the empty status.
        throw new RuntimeException();
      }
      page.substring(index);
      
      tmpTag = ">Current Status:<";
      // The label is searched from the start of the whole page, not from the details marker.
      index = page.indexOf(tmpTag);
      if (index > 0)
      {
        String section = page.substring(index);
        try
        {
          tmpTag = "id=\"tr_shstdt_currentStatusValue\">";
          index = section.indexOf(tmpTag);
          section = section.substring(index + tmpTag.length());
          tmpTag = "</div>";
          index = section.indexOf(tmpTag);
          // Exceptions from these cuts are swallowed by the inner catch, so the status stays "".
          status = section.substring(0, index).trim();
        }
        catch (Exception ignored) {}
      }
    }
    catch (Exception ignored) {}
    return status;
  }
  
  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    return super.track(carrier, trackingNumber);
  }
  
  @Override
  public final String getStatus(String trackingNumber)
  {
    String status = "";
    try
    {
      // The tracking number is appended to the URL without encoding, and no timeout is set on this
      // connection.
      URL url = new URL("http://sdn.ensenda.com/ui/action/track?trackingNumber=" + trackingNumber);
      URLConnection connection = url.openConnection();
      connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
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
      // Lines are joined without separators before parsing, so markers may span former line
      // breaks.
      status = parseDetailsStatus(buffer.toString());
    }
    catch (Exception ex)
    {
      status = "";
    }
    Log.i("ens ===", status);
    // Ordered, case-insensitive substring mapping; "arrival at post office" becomes "ready for
    // delivery", and text that matches nothing is returned unchanged.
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
