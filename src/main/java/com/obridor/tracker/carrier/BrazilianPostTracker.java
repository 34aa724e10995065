/*
 * Downloads a carrier's HTML tracking page for one tracking number, cuts out the event table after
 * the "Data" header, and turns each row that holds a rowspan cell into a TrackingInfo with date,
 * time, location and status. fetchTrackingPage hands the page to parseTracking, passing an empty
 * page if the download failed, and parseTracking builds the Shipment. getStatus reads the first
 * event from that Shipment and maps its text to a short English status word. One shared instance
 * is created when the class loads and getInstance returns it.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;

public final class BrazilianPostTracker extends BaseTracker
{
  /**
   * The single instance; the constructor is private, so getInstance is the only way to reach it.
   */
  private static BrazilianPostTracker instance = new BrazilianPostTracker();

  private BrazilianPostTracker()
  {
  }

  public static BrazilianPostTracker getInstance()
  {
    return instance;
  }

  /**
   * Reads the event table that starts at the "Data" header. Never throws: failures set error code
   * "TRK002" with the message as error message.
   */
  private static Shipment parseTracking(String trackingNumber, String page)
  {
    Shipment shipment = new Shipment();
    shipment.setCarrier("BrazilianPost");
    shipment.setTrackingNumber(trackingNumber);
    List<KeyValue> details = new ArrayList<KeyValue>();
    List<TrackingInfo> events = new ArrayList<TrackingInfo>();
    try
    {
      // An empty page from a failed download has no header, so this throws and the catch records
      // the error with no events.
      int start = page.indexOf("<b>Data</b>");
      if (start < 0)
        throw new RuntimeException("Can not find the tracking # " + trackingNumber);
      String table = page.substring(start);
      // If the closing table tag is missing, the table runs to the end of the page.
      int end = table.indexOf("</TABLE>");
      if (end > 0)
        table = table.substring(0, end);
      // These hold their values across rows, so a row that lacks a cell keeps the previous row's
      // value for that field.
      String time = "";
      String date = "";
      String location = "";
      // Splitting on the row tag gives one piece per row, and only pieces with a rowspan cell
      // count as events, so the header row is skipped.
      String[] rows = table.split("<tr>");
      String status = "";
      for (int i = 0; i < rows.length; i++)
      {
        if (rows[i].indexOf("<td rowspan=") >= 0)
        {
          String[] cells = rows[i].split("<td");
          // column advances only for cells with text between '>' and '</td', so empty cells do not
          // shift which value is read as date, location or status.
          int column = 0;
          for (int j = 0; j < cells.length; j++)
          {
            int open = cells[j].indexOf(">");
            int close = cells[j].indexOf("</td");
            if (open + 1 < close)
            {
              String text = normalizeSpaces(cells[j].substring(open + 1, close));
              int tagEnd = text.indexOf(">");
              // If the cell text still wraps a tag, such as "<font>X</font>", only the part
              // between the first '>' and the first '</' is kept, giving "X".
              if (tagEnd > 0)
              {
                int tagClose = text.indexOf("</");
                text = text.substring(tagEnd + 1, tagClose).trim();
              }
              // columns: date and time, location, status
              if (column == 0)
              {
                // Text "A B" splits at the first space into date "A" and time "B"; text with no
                // space leaves both unchanged.
                int space = text.indexOf(" ");
                if (space > 0)
                {
                  date = text.substring(0, space);
                  time = text.substring(space + 1);
                }
              }
              else if (column == 1)
              {
                location = text;
              }
              else if (column == 2)
              {
                status = text;
              }
              column++;
            }
          }
          // Events keep page order, so events[0] comes from the first table row, and both this
          // method and getStatus treat it as the current status.
          TrackingInfo info = new TrackingInfo();
          info.setStatus(status);
          info.setDate(date);
          info.setTime(time);
          info.setLocation(location);
          events.add(info);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, even partway through the table, keeps the events already parsed and records
      // the exception message.
      shipment.setErrorCode("TRK002");
      shipment.setErrorMessage(e.getMessage());
    }
    if (events.size() > 0)
    {
      details.add(0, new KeyValue("Current status", events.get(0).getStatus()));
      // Delivered is set when the first event's status contains "entregue" in any letter case.
      if (events.get(0).getStatus().toLowerCase().contains("entregue"))
        shipment.setDelivered(true);
    }
    // Both arrays are set even when empty, so getStatus can read getEvents().length directly.
    TrackingInfo[] eventList = new TrackingInfo[events.size()];
    events.toArray(eventList);
    shipment.setEvents(eventList);
    KeyValue[] detailList = new KeyValue[details.size()];
    details.toArray(detailList);
    shipment.setDetails(detailList);
    return shipment;
  }

  private static Shipment fetchTrackingPage(String trackingNumber)
  {
    String url = "http://websro.correios.com.br/sro_bin/txect01$.QueryList?P_LINGUA=001&P_TIPO=001&P_COD_UNI=" + trackingNumber;
    String page = "";
    try
    {
      DefaultHttpClient client = new DefaultHttpClient();
      HttpGet get = new HttpGet(url);
      get.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2)");
      page = EntityUtils.toString(client.execute(get).getEntity());
      // Any request failure is logged and leaves page empty, so parseTracking records the
      // not-found error.
      client.getConnectionManager().shutdown();
    }
    catch (Exception e)
    {
      Log.w("ptp", String.valueOf(e.getMessage()));
    }
    return parseTracking(trackingNumber, page);
  }

  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    // Defers to BaseTracker; this class's own page parsing is used only by getStatus.
    return super.track(carrier, trackingNumber);
  }

  @Override
  public final String getStatus(String trackingNumber)
  {
    // Returns "" when no events were parsed; otherwise the checks below run in order and the first
    // match replaces the text, and unmatched text is returned unchanged.
    String status = "";
    Shipment shipment = fetchTrackingPage(trackingNumber);
    if (shipment.getEvents().length > 0)
    {
      status = shipment.getEvents()[0].getStatus();
      Log.i("status", status);
      if (status.toLowerCase().indexOf("entregue") >= 0)
        status = "delivered";
      else if (status.toLowerCase().indexOf("saiu para entrega") >= 0)
        status = "out for delivery";
      else if (status.toLowerCase().indexOf("excepci\u00f3n") >= 0)
        status = "exception";
      else if (status.toLowerCase().indexOf("attempted") >= 0)
        status = "exception";
    }
    return status;
  }
}
