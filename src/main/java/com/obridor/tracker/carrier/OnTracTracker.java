/*
 * Scrapes the OnTrac results page for one tracking number and reduces it to a status word.
 * getStatus downloads the page and cuts out the text after the "Delivery Status:" label. It maps
 * that text to "delivered", "out for delivery" or "exception", and otherwise returns the trimmed
 * text as is.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OnTracTracker extends BaseTracker {

    private static OnTracTracker instance = new OnTracTracker();
    
    private OnTracTracker() {
        
    }
    
    public static OnTracTracker getInstance() {
        return instance;
    }
    
    @Override
    public final Shipment track(String carrier, String trackingNumber) {
        return super.track(carrier, trackingNumber);
    } 
    
    @Override
    public final String getStatus(String number) {
        StringBuffer buffer = new StringBuffer();
        
        try {
            URL carrierQueryUrl = new URL("http://www.ontrac.com/trackingres.asp?tracking_number=" + number + "&x=10&y=13");
            HttpURLConnection conn = (HttpURLConnection)carrierQueryUrl.openConnection();
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2) Gecko/20090824 Firefox/3.5.5");
            conn.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8");
            conn.setConnectTimeout(6000);
            // readLine drops line breaks, so the whole page is joined into one string and markers
            // are found even across source lines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String str = null;
            while ((str = reader.readLine()) != null) {
                buffer.append(str);
            }
            
            reader.close();
        } catch (Exception e) {
          // A failed request leaves the buffer empty or partial; with no label found, the method
          // ends with status "".
          Log.i("ontrac", String.valueOf(e.getMessage()));
        }
              
        String result = buffer.toString();
        int idx = result.indexOf("Delivery Status:");
        String status = "";
        if(idx > 0) {
          String chunk = result.substring(idx);
          int startIndex = chunk.indexOf("nowrap>");
          int stopIndex = chunk.indexOf("<a");
          if(stopIndex - startIndex > 0) {
            // The value lies between the end of the 7-character "nowrap>" tag and the next link,
            // e.g. "...nowrap> Delivered <a href" gives "Delivered".
            status = chunk.substring(startIndex + 7, stopIndex).trim();
          } 
          // Text over 120 characters is treated as a bad cut and dropped.
          if(status.length() > 120) {
            status = "";
          } 
        }
        
        Log.i("status", status);
        // Checks run in this order and the first match wins; "attempted" is grouped with
        // exceptions.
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
