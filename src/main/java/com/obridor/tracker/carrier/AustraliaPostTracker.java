/*
 * Fetches a shipment from a JSON tracking service and turns it into a Shipment with details and
 * events. track logs the access, sends an authenticated GET and passes the body, or an empty
 * string on failure, to parseTracking. parseTracking fills in whatever it can read and marks
 * failures with error code TRK002 instead of throwing. getStatus calls track and reduces the
 * result to a short label, preferring the delivered flag over the event text.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Base64Decoder;
import com.obridor.tracker.util.TrackingUtils;

public final class AustraliaPostTracker extends BaseTracker
{
  private static AustraliaPostTracker instance = new AustraliaPostTracker();

  private AustraliaPostTracker()
  {
  }

  public static AustraliaPostTracker getInstance()
  {
    return instance;
  }

  /**
   * Never throws. On any failure the error code is "TRK002" and the error message holds the
   * exception message. Details and events collected before the failure are still returned.
   */
  private static Shipment parseTracking(String trackingNumber, String response)
  {
    Shipment shipment = new Shipment();
    shipment.setCarrier("AustraliaPost");
    shipment.setTrackingNumber(trackingNumber);
    List<KeyValue> details = new ArrayList<KeyValue>();
    List<TrackingInfo> events = new ArrayList<TrackingInfo>();
    try
    {
      if (!response.contains("ArticleDetails"))
        throw new RuntimeException("Can't find the detail for tracking # " + trackingNumber);
      // Responses without ConsignmentDetails hold the article directly under TrackingResult;
      // consignment responses hold it deeper, under Articles.
      JSONObject article = new JSONObject(response).getJSONObject("QueryTrackEventsResponse").getJSONObject("TrackingResult");
      try
      {
        if (!article.isNull("ConsignmentDetails"))
        {
          article = article.getJSONObject("ConsignmentDetails");
          if (article != null)
            try
            {
              article = article.getJSONObject("Articles").getJSONArray("ArticleDetails").getJSONObject(0);
            }
            catch (Exception e)
            {
              // a single article comes as an object instead of an array
              article = article.getJSONObject("Articles").getJSONObject("ArticleDetails");
            }
        }
        else
        {
          article = article.getJSONObject("ArticleDetails");
        }
      }
      catch (Exception e)
      {
        // If these lookups fail, article keeps the last object it reached, so the optional fields
        // below go missing rather than stopping the parse.
        Log.w("Package Tracker", String.valueOf(e.getMessage()));
      }
      try
      {
        String destination = article.getString("DestinationCountry");
        if ((destination != null) && (destination.length() > 0))
          details.add(new KeyValue("Destination", destination));
      }
      catch (Exception e)
      {
        // optional field
      }
      try
      {
        String productName = article.getString("ProductName");
        if ((productName != null) && (productName.length() > 0))
          details.add(new KeyValue("Type", productName));
      }
      catch (Exception e)
      {
        // optional field
      }
      try
      {
        String currentStatus = article.getString("Status");
        // Inserted at position 0 so Current status is listed before Destination and Type, whatever
        // order the fields are read in.
        if ((currentStatus != null) && (currentStatus.length() > 0))
          details.add(0, new KeyValue("Current status", currentStatus));
      }
      catch (Exception e)
      {
        // optional field
      }
      JSONArray eventArray = new JSONArray();
      try
      {
        eventArray = article.getJSONObject("Events").getJSONArray("Event");
      }
      catch (Exception e)
      {
        Log.w("Package Tracker", String.valueOf(e.getMessage()));
        // a single event comes as an object instead of an array
        eventArray.put(article.getJSONObject("Events").getJSONObject("Event").toString());
      }
      String time = "";
      for (int i = 0; i < eventArray.length(); i++)
      {
        // Each element is read as text and parsed again, so array entries and the string added by
        // the fallback become objects the same way.
        JSONObject event = new JSONObject(eventArray.getString(i));
        TrackingInfo info = new TrackingInfo();
        String date = event.getString("EventDateTime");
        // Timestamps longer than 19 characters are split, e.g. "2015-03-04T10:22:05+11:00" gives
        // date "2015-03-04" and time "10:22:05". Shorter ones are kept whole as the date, and
        // because time is declared outside the loop they take the previous event's time, or "" for
        // the first event.
        if (date.length() > 19)
        {
          time = date.substring(11, 19);
          date = date.substring(0, 10);
        }
        info.setDate(date);
        info.setTime(time);
        info.setStatus(event.getString("EventDescription"));
        // Only the first event is normalised, since the delivered flag below reads only that
        // event.
        if ((i == 0) && (info.getStatus().toLowerCase().contains("delivered")))
          info.setStatus("Delivered");
        try
        {
          info.setLocation(event.getString("Location"));
        }
        catch (Exception e)
        {
          info.setLocation("");
        }
        events.add(info);
      }
    }
    catch (Exception e)
    {
      Log.i("Package Tracker", String.valueOf(e.getMessage()));
      shipment.setErrorCode("TRK002");
      shipment.setErrorMessage(e.getMessage());
    }
    TrackingInfo[] eventList = new TrackingInfo[events.size()];
    events.toArray(eventList);
    shipment.setEvents(eventList);
    // Delivered is decided from the first event alone, so a later event that mentions delivery
    // does not set it.
    if ((events.size() > 0) && (events.get(0).getStatus().toLowerCase().contains("delivered")))
      shipment.setDelivered(true);
    KeyValue[] detailList = new KeyValue[details.size()];
    details.toArray(detailList);
    shipment.setDetails(detailList);
    return shipment;
  }

  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    TrackingUtils.logTrackingAccess(carrier, trackingNumber);
    String response = "";
    try
    {
      // the stored value carries one extra character that is removed before decoding
      StringBuffer urlBuffer = new StringBuffer("aHR0cHM6Ly9hdXNwb3N0L1mNvbS5hdS9hcGkvdHJhY2svc2VhcmNoLmpzb24/cT0=");
      urlBuffer.deleteCharAt(21);
      // The tracking number is appended as is to the decoded base address.
      String url = Base64Decoder.decode(urlBuffer.toString()) + trackingNumber;
      BasicHttpParams params = new BasicHttpParams();
      // Only the connection timeout is set, at 10 seconds; no limit is set here for reading the
      // response.
      HttpConnectionParams.setConnectionTimeout(params, 10000);
      DefaultHttpClient client = new DefaultHttpClient(params);
      HttpGet get = new HttpGet(url);
      StringBuffer keyBuffer = new StringBuffer("YWw5aldXWHBTNXlSU0h31NDN6Y3FoT2c3ZVFIWW5waGQ=");
      // Index 20 is removed here, not 21 as for the address.
      keyBuffer.deleteCharAt(20);
      get.setHeader("AUTH-KEY", Base64Decoder.decode(keyBuffer.toString()));
      // On any failure response stays empty, which parseTracking reports as TRK002 because it
      // lacks ArticleDetails.
      response = EntityUtils.toString(client.execute(get).getEntity());
    }
    catch (Exception e)
    {
      Log.w("Package Tracker", String.valueOf(e.getMessage()));
    }
    Log.i("----", response);
    return parseTracking(trackingNumber, response);
  }

  @Override
  public final String getStatus(String trackingNumber)
  {
    String status = "";
    Shipment shipment = track("AustraliaPost", trackingNumber);
    try
    {
      // An empty events array throws here and is caught, leaving status empty.
      status = shipment.getEvents()[0].getStatus();
    }
    catch (Exception e)
    {
      // no events yet
    }
    Log.i("Package Tracker", status);
    // The delivered flag set by parseTracking wins over any text match; otherwise the checks run
    // in order and unmatched text is returned unchanged.
    if (shipment.isDelivered())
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
