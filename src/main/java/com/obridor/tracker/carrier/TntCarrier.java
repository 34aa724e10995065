/*
 * Tracks TNT consignments by fetching a JSON document over HTTP and turning it into a Shipment
 * with detail pairs and a list of events. fetchDetail builds the request URL, downloads the body
 * only for 9- or 13-character numbers, and hands the text, or an empty string on any failure, to
 * parseTracking. track and getStatus both go through fetchDetail; getStatus then reduces the first
 * event's description to a short status word.
 */
package com.obridor.tracker.carrier;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Base64Decoder;

public final class TntCarrier extends BaseTracker {
  private TntCarrier() {
  }

  private static TntCarrier INSTANCE = new TntCarrier();

  public static TntCarrier getInstance() {
    return INSTANCE;
  }

  /**
   * Never throws for bad input: a parse failure is caught and recorded as error code TRK002 with
   * the exception message, and whatever details and events were gathered before it are still
   * returned.
   */
  private static Shipment parseTracking(String trackingNumber, String json) {
    Shipment shipment = new Shipment();
    shipment.setCarrier("tnt");
    shipment.setTrackingNumber(trackingNumber);
    List details = new ArrayList();
    List events = new ArrayList();
    String quantity = null;
    String shippingDate = null;
    String dueDate = null;
    String destTown = null;
    String destCountry = null;
    String originCountry = null;
    String reference = null;
    try {
      // A cheap text check before parsing, so an empty body from a failed fetch becomes a clear
      // message instead of a JSON syntax error.
      if (json.contains("\"consignment\"") == false) {
        throw new RuntimeException("Can't find the detail for tracking # " + trackingNumber);
      }
      JSONObject jsonObject = new JSONObject(json);
      // Only the first consignment in tracker.output is read; any further consignments are
      // ignored.
      JSONObject jsonObjectConsignment = jsonObject.getJSONObject("tracker.output").getJSONArray("consignment").getJSONObject(0);
      if (jsonObjectConsignment.isNull("customerReference") == false) {
        reference = jsonObjectConsignment.getString("customerReference");
        if (reference != null && reference.isEmpty() == false) {
          // Each detail is inserted at index 0, so the final array is the reverse of the reading
          // order: quantity comes first and reference last.
          details.add(0, new KeyValue("reference", reference));
        }
      }
      if (jsonObjectConsignment.isNull("collectionDate") == false) {
        shippingDate = jsonObjectConsignment.getString("collectionDate");
        if (shippingDate != null && shippingDate.isEmpty() == false) {
          details.add(0, new KeyValue("shipping date", shippingDate));
        }
      }
      if (jsonObjectConsignment.isNull("deliveryDueDate") == false) {
        dueDate = jsonObjectConsignment.getString("deliveryDueDate");
        if (dueDate != null && dueDate.isEmpty() == false) {
          details.add(0, new KeyValue("due date", dueDate));
        }
      }
      if (jsonObjectConsignment.isNull("deliveryTown") == false) {
        destTown = jsonObjectConsignment.getString("deliveryTown");
        if (destTown != null && destTown.isEmpty() == false) {
          details.add(0, new KeyValue("dest town", destTown));
        }
      }
      if (jsonObjectConsignment.isNull("destinationCountry") == false) {
        destCountry = jsonObjectConsignment.getString("destinationCountry");
        if (destCountry != null && destCountry.isEmpty() == false) {
          details.add(0, new KeyValue("dest country", destCountry));
        }
      }
      if (jsonObjectConsignment.isNull("originCountry") == false) {
        originCountry = jsonObjectConsignment.getString("originCountry");
        if (originCountry != null && originCountry.isEmpty() == false) {
          details.add(0, new KeyValue("origin country", originCountry));
        }
      }
      if (jsonObjectConsignment.isNull("pieceQuantity") == false) {
        quantity = jsonObjectConsignment.getString("pieceQuantity");
        if (quantity != null && quantity.isEmpty() == false) {
          details.add(0, new KeyValue("quantity", quantity));
        }
      }

      // A missing statusData array throws and is reported as TRK002, while the details already
      // collected are kept.
      JSONArray jsonArrayEvents = jsonObjectConsignment.getJSONArray("statusData");
      int numOfEvents = jsonArrayEvents.length();
      // Declared outside the loop, so an event whose fields fail to read reuses values left from
      // the previous event.
      String status = "";
      String location = "";
      String updateDate = "";
      String updateTime = "";
      for (int m = 0; m < numOfEvents; m++) {
        // A failure on one event is swallowed so the rest still load; the TrackingInfo is added
        // anyway with whatever fields were read.
        try {
          JSONObject jsonObjectEvent = jsonArrayEvents.getJSONObject(m);
          status = jsonObjectEvent.getString("statusDescription");
          // Any event mentioning delivered, in any case, marks the whole shipment delivered,
          // wherever it sits in the list.
          if (status.toLowerCase().contains("delivered") == true) {
            shipment.setDelivered(true);
          }
          updateDate = jsonObjectEvent.getString("localEventDate");
          updateTime = jsonObjectEvent.getString("localEventTime");
          location = jsonObjectEvent.getString("depot");
        } catch (Exception e) {
        }
        TrackingInfo event = new TrackingInfo();
        event.setDate(updateDate);
        event.setTime(updateTime);
        event.setStatus(status);
        event.setLocation(location);
        events.add(event);
      }
    } catch (Exception e) {
      shipment.setErrorCode("TRK002");
      shipment.setErrorMessage(e.getMessage());
    }

    // On error these arrays hold only what was collected, possibly nothing, so callers get empty
    // arrays rather than null.
    TrackingInfo[] arr = new TrackingInfo[events.size()];
    events.toArray(arr);
    shipment.setEvents(arr);

    KeyValue[] arr2 = new KeyValue[details.size()];
    details.toArray(arr2);
    shipment.setDetails(arr2);
    return shipment;
  }

  private static Shipment fetchDetail(final String trackingNumber) {
    // the decoded URL template holds a TRACKING_NUM placeholder
    String url = Base64Decoder.decode("").replace("TRACKING_NUM", trackingNumber);
    String html = "";
    try {
      // Any other length throws inside the try, is swallowed and leaves html empty, so
      // parseTracking reports TRK002.
      if (trackingNumber.length() == 9 || trackingNumber.length() == 13) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);
        getRequest.setHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 5.1; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        HttpResponse response = httpClient.execute(getRequest);
        html = EntityUtils.toString(response.getEntity());
        httpClient.getConnectionManager().shutdown();
      } else {
        throw new RuntimeException("wrong format");
      }
    } catch (Exception e) {
    }
    return parseTracking(trackingNumber, html);
  }

  @Override
  public final Shipment track(String carrier, String trackingNumber) {
    // The carrier name passed in replaces the lower-case tnt set during parsing.
    Shipment shipment = fetchDetail(trackingNumber);
    shipment.setCarrier(carrier);
    shipment.setTrackingNumber(trackingNumber);
    return shipment;
  }

  @Override
  public final String getStatus(String trackingNumber) {
    String status = "";
    Shipment shipment = fetchDetail(trackingNumber);
    // The first event in the array is taken as the current one; with no events the status stays
    // empty.
    if (shipment.getEvents().length > 0) {
      status = shipment.getEvents()[0].getStatus();
    }
    // Checks run in order and the first match wins: Out for delivery becomes out for delivery,
    // Delivery attempted becomes exception, and text matching no rule is returned unchanged.
    if (status.toLowerCase().indexOf("delivered") >= 0) {
      status = "delivered";
    } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("for delivery") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("exception") >= 0) {
      status = "exception";
    } else if (status.toLowerCase().indexOf("delivery attempted") >= 0) {
      status = "exception";
    }
    return status;
  }

}
