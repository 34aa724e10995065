/*
 * Fetches a Parcelforce tracking page, scrapes it into a Shipment and reduces that to a status
 * word. getStatus calls fetchTrackingPage, which downloads the HTML with Apache HttpClient and
 * passes it, or "" on failure, to parseTracking. That method builds labelled details and dated
 * events from one of two page layouts. It uses exceptions for control flow: ResultsFoundException
 * ends parsing after a summary-only page, and any other exception becomes error "TRK002".
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.errors.ResultsFoundException;
import com.obridor.tracker.errors.TrackingNotFoundException;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.DateFormatter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ParcelforceTracker extends BaseTracker {
  
  /**
   * Table dates arrive as dashed day-month-year and times as 24-hour text; they are re-rendered
   * with DATE_FORMAT and TWELVE_HOUR_TIME_FORMAT.
   */
  public static final DateFormatter DATE_FORMAT = new DateFormatter("dd MMM, yyyy");
  public static final DateFormatter TIME_FORMAT = new DateFormatter("HH:mm");
  public static final DateFormatter DASHED_DATE_FORMAT = new DateFormatter("dd-MM-yyyy");
  public static final DateFormatter TWELVE_HOUR_TIME_FORMAT = new DateFormatter("hh:mm a");
  
  public static ParcelforceTracker instance = new ParcelforceTracker();
  
  protected ParcelforceTracker() {
    
  }
  
  public static ParcelforceTracker getInstance() {
    return instance;
  }
  
  /**
   * Always returns a Shipment. On any failure, the error code is "TRK002", the error message holds
   * the exception message, and whatever was collected so far is kept.
   */
  private static Shipment parseTracking(String number, String response) {
    Shipment shipment = new Shipment();
    shipment.setTrackingNumber("Parcelforce");
    shipment.setCarrier(number);
    
    List<KeyValue> keyValueList = new ArrayList();
    List<TrackingInfo> events = new ArrayList();
    try {
      
      
      // If neither heading is present, the response is not a tracking page; this includes the ""
      // passed after a failed request.
      if((response.indexOf("Parcel tracking details") < 0)
          && (response.indexOf("<h2 class=\"title\">Track and Trace</h2>") < 0)) {
        throw new TrackingNotFoundException(number);
      } 
      
      // no detailed status field: fall back to the summary paragraph of the results
      if(response.indexOf("<dt>Status</dt>") < 0) {
        int idx = response.indexOf("<div id=\"tnt-results\">");
        if(idx < 0) throw new TrackingNotFoundException(number);
        String slice = response.substring(idx);
        
        int startIndex = slice.indexOf("<p>");
        int stopIndex = slice.indexOf("</p>");
        // A closing paragraph tag must follow the opening one; otherwise there is no summary and
        // the lookup counts as not found.
        if(startIndex < stopIndex && stopIndex > 0) {
          String value = normalizeSpaces(slice.substring(startIndex + 3, stopIndex));
          // Inserted first so the summary heads the details; the same text also becomes the only
          // event, with empty date, time and location.
          keyValueList.add(0, new KeyValue("Current results", value));
          if(value.toLowerCase().indexOf("delivered") >= 0) {
            shipment.setDelivered(true);
            }
          TrackingInfo info = new TrackingInfo();
          info.setStatus(value);
          info.setDate("");
          info.setTime("");
          info.setLocation("");
            
          events.add(info);
          // Skips the detailed parsing and the placeholder event but keeps what was collected,
          // because this exception is caught separately and sets no error code.
          throw new ResultsFoundException();
        } else {
          throw new TrackingNotFoundException(number);
        }
      }
      // In the detailed layout each value is the text up to the next "</dd>" after its "<dt>"
      // label, with "<dd>" removed and whitespace trimmed.
      int idx = response.indexOf("<dt>Parcel No</dt>");
      String slice = response.substring(idx + "<dt>Parcel No</dt>".length());
      String value = (slice.substring(0, slice.indexOf("</dd>"))
          .replace("<dd>", "").trim());
      keyValueList.add(new KeyValue("Parcel No.", value));
      
      // Status is searched after the parcel number and the signed-for label after the status, so
      // the slice moves forward through the list in page order.
      slice = slice.substring(slice.indexOf("<dt>Status</dt>") + "<dt>Status</dt>".length());
      value = slice.substring(0, slice.indexOf("</dd>"))
          .replace("<dd>", "").trim();
      KeyValue keyValue = new KeyValue("Current status", value);
      if(value.toLowerCase().indexOf("delivered") >= 0) {
        shipment.setDelivered(true);
      }
      keyValueList.add(keyValue);
      
      // an undelivered parcel's page has no signed-for label
      idx = slice.indexOf("<dt>Signed for by</dt>");
      if(idx >= 0) {
        slice = slice.substring(idx + "<dt>Signed for by</dt>".length());
        value = slice.substring(0, slice.indexOf("</dd>"))
            .replace("<dd>", "").trim();
        keyValueList.add(new KeyValue("Signed by", value));
      }
      
      // The signed-for address is searched in the whole response with its line breaks stripped; it
      // can add a second "Signed by" entry.
      idx = response.indexOf("<dd class=\"parcel-signed\">");
      if(idx > 0) {
        slice = response.substring(idx + "<dd class=\"parcel-signed\">"
            .length());
        String address = slice.substring(0, slice.indexOf("</dd>"))
            .replaceAll("<br>", "").replaceAll("<br />", "").trim();
        keyValueList.add(new KeyValue("Signed by", address));
      }
          
      idx = response.indexOf("<tbody>");
      if(idx > 0) {
        slice = response.substring(idx);
        slice = slice.substring(0, slice.indexOf("</table>"));
        // Splitting on "<tr" and then "<td" leaves the text before the first cell at index 0.
        // Cells therefore start at j = 1, and a row needs at least three cells (four pieces) to be
        // read.
        String[] rows = slice.split("<tr");
        
        String date = "";
        String time = "";
        String location = "";
        // These are declared outside the row loop, so a cell that is missing or empty in a row
        // keeps the previous row's value.
        String status = "";
        
        for(int i=0;i<rows.length;i++) {
          String[] cols = rows[i].split("<td");
          if(cols.length >= 4) { 
            for(int j=1; j<cols.length; j++) {
              String col = cols[j];
              int startIndex = col.indexOf(">");
              if(startIndex >= 0) {
                col = col.substring(startIndex + 1);
                int stopIndex = col.indexOf("</td");
                // stopIndex > 0 skips empty cells, where "</td" follows the opening tag at once.
                if(stopIndex > 0) {
                  value = col
                      .substring(0, stopIndex)
                      .trim()
                      .replaceAll("\r\n", "")
                      .replaceAll("\n", "")
                      .trim();
                  if(j == 1) {
                    date = value;
                  } else if(j == 2) {
                    time = value;
                  } else if(j == 3) {
                    location = value;
                  } else if(j == 4) {
                    status = value;
                  }
                  
                }
              }
            }
            // Only rows with a date become events; when a date or time does not parse, the scraped
            // text is kept.
            if(date.length() > 0) {
              TrackingInfo info = new TrackingInfo();
              try {
                date = DATE_FORMAT.formatDate(DASHED_DATE_FORMAT.parseDate(date));
              } catch(Exception e) {
                // avoid unable to parse exceptions and just print as scraped
              }
              try {
                time = TWELVE_HOUR_TIME_FORMAT.formatDate(TIME_FORMAT.parseDate(time));
              } catch(Exception e) {
                // avoid unable to parse exceptions and just print as scraped
              }
              info.setStatus(status);
              info.setDate(date);
              info.setTime(time);
              info.setLocation(location);
              events.add(info);
            }
          }
        }
      }
      // The blank event keeps the first event readable, so getStatus returns "". It is added only
      // on the success path; after an error the events stay as collected.
      if(events.size() == 0) {
        TrackingInfo info = new TrackingInfo();
        info.setStatus("");
        info.setDate("");
        info.setTime("");
        info.setLocation("");
        events.add(info);
      }
    } catch(ResultsFoundException e) {
      // summary result already recorded
    } catch(Exception e) {
      shipment.setErrorCode("TRK002");
      shipment.setErrorMessage(e.getMessage());
    } 
    // Runs after success or error alike, so the shipment always gets arrays, possibly empty.
    TrackingInfo[] trackingEvents = new TrackingInfo[events.size()];
    events.toArray(trackingEvents);
    shipment.setEvents(trackingEvents);
    
    KeyValue[] keyValues = new KeyValue[keyValueList.size()];
    keyValueList.toArray(keyValues);
    shipment.setDetails(keyValues);
    return shipment;
  }

  private static Shipment fetchTrackingPage(String number) {
    String url = "http://www.parcelforce.com/track-trace?page_type=parcel-tracking-details&parcel_number=" 
      + URLEncoder.encode(number);
    String result = "";
    try {
      DefaultHttpClient httpclient = new DefaultHttpClient();
      httpclient.getParams().setParameter("http.protocol.cookie-policy",
          "rfc2965");
      // Prepare a request object
      HttpGet httpget = new HttpGet(url);
      httpget.setHeader("User-Agent", "Mozilla/4.0");
      httpget.setHeader("Accept",
          "text/html,application/xhtml+xml,application/xml");
      // Execute the request
      HttpContext localContext = new BasicHttpContext();
      HttpResponse response = httpclient.execute(httpget, localContext);
      result = EntityUtils.toString(response.getEntity());
      httpclient.getConnectionManager().shutdown();
    } catch(Exception e) {
      // A failed request is only logged; result stays "" and parseTracking reports not found.
      Log.i("ptr", String.valueOf(e.getMessage()));
    }
    return parseTracking(number, result);
  }
   
    
    @Override
    public Shipment track(String carrier, String trackingNumber) { 
        // Only delegates to the inherited lookup; getStatus scrapes directly instead.
        return super.track(carrier, trackingNumber);
    }
    
    @Override
    public String getStatus(String number) {
        String status = "";
        Shipment shipment = ParcelforceTracker.fetchTrackingPage(number);
        // parseTracking always sets an events array, so an error result has length 0 and the
        // status stays "".
        if((shipment != null) && (shipment.getEvents().length > 0)) { 
          status = shipment.getEvents()[0].getStatus();
        }
          // Matching runs on lowercased text and the first hit wins; "attempted" also maps to
          // "exception", and other text passes through unchanged.
          if(status.toLowerCase().indexOf("delivered") >= 0) {
            status = "delivered";
          } else if(status.toLowerCase().indexOf("out for delivery") >= 0) {
            status = "out for delivery";
          } else if(status.toLowerCase().indexOf("exception") >= 0) {
            status = "exception";
          } else if(status.toLowerCase().indexOf("attempted") >= 0) {
            status = "exception";
        }
        return status;
    }
  
}
