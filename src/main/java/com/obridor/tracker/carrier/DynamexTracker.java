/*
 * Queries a Dynamex mobile tracking web service with a JSON POST and reduces the status of the
 * first returned shipment to a few fixed words. track passes straight through to BaseTracker.
 * getStatus runs in two separate try blocks: the network step only fills a response buffer, and
 * the JSON step parses whatever arrived, so a failed request leads to a parse error and an empty
 * status. One instance is shared through getInstance.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.util.Base64Decoder;

public final class DynamexTracker
  extends BaseTracker
{
  private static DynamexTracker instance = new DynamexTracker();
  
  private DynamexTracker() {}
  
  public static DynamexTracker getInstance()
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
    StringBuilder response = new StringBuilder();
    // A new device id is built on each call from a fixed prefix plus a random number from 0 to
    // 999; for example, a random value of 0.4567 gives 456 and "355715565309456".
    String deviceId = "355715565309" + (int)(Math.random() * 1000.0D);
    JSONObject request = new JSONObject();
    JSONObject body = new JSONObject();
    try
    {
      request.put("type", "SEARCH");
      request.put("deviceId", deviceId);
      request.put("customerRef", trackingNumber);
      body.put("request", request);
      
      // The endpoint is stored Base64-encoded with one extra leading character, which substring(1)
      // removes before decoding.
      URL url = new URL(Base64Decoder.decode("haHR0cDovL3dlYnNlcnZpY2UuZHluYW1leC5jb20vbW9iaWxldHJhY2tpbmcvc2VydmljZQ==".substring(1)));
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("User-Agent", "Dynamex/1.1");
      
      connection.setDoOutput(true);
      connection.setConnectTimeout(2000);
      // The body is sent as {"request":{"type":"SEARCH","deviceId":...,"customerRef":...}}, and
      // closing the writer finishes the upload before the response is read.
      PrintWriter writer = new PrintWriter(connection.getOutputStream());
      writer.println(body.toString());
      writer.close();
      
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      for (;;)
      {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        response.append(line);
      }
      reader.close();
    }
    catch (Exception ex)
    {
      // Network errors are only logged, so the response buffer may be empty or partial when
      // parsing starts.
      Log.i("PTP", String.valueOf(ex.getMessage()));
    }
    String status = "";
    try
    {
      String json = response.toString();
      // Every backslash is removed before parsing, so escape sequences in the payload lose their
      // backslash.
      json = json.replace("\\", "");
      
      // Each get call throws JSONException if its key is missing, and so does an empty response;
      // either case is caught below and leaves the status as "".
      JSONArray shipments = new JSONObject(json).getJSONObject("response").getJSONObject("shipments").getJSONArray("shipment");
      if ((shipments != null) && (shipments.length() > 0)) {
        // Only the first shipment in the array is used.
        status = shipments.getJSONObject(0).getString("status");
      }
    }
    catch (JSONException ex)
    {
      Log.w("ptp", String.valueOf(ex.getMessage()));
    }
    Log.i("ptp", "status: " + status);
    // Checks run in order on the lower-cased text, so any text containing "for delivery" becomes
    // "out for delivery", and "attempted" maps to "exception".
    if (status.toLowerCase().indexOf("delivered") >= 0) {
      status = "delivered";
    } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("for delivery") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("ready for delivery") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("exception") >= 0) {
      status = "exception";
    } else if (status.toLowerCase().indexOf("attempted") >= 0) {
      status = "exception";
    }
    return status;
  }
}
