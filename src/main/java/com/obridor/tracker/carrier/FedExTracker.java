/*
 * Gets a normalized status for a tracking number by scraping one of two web pages and reducing the
 * text to a few fixed words. getStatus strips dashes and spaces, sends 11-character numbers to
 * fetchFedExStatus and every other length to fetchBoxohStatus, then maps known phrases. Both
 * helpers catch their own failures, log them and return "", so getStatus always gets a non-null
 * string to match against. The class is a singleton with a private constructor, and track only
 * defers to BaseTracker.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.obridor.tracker.model.Shipment;

public final class FedExTracker
  extends BaseTracker
{
  /**
   * Built when the class loads; getInstance hands out this one object to every caller.
   */
  private static FedExTracker instance = new FedExTracker();
  
  private FedExTracker() {}
  
  public static FedExTracker getInstance()
  {
    return instance;
  }
  
  /**
   * Scrapes the quick-track page for an 11-character consignment. Returns "" unless the page
   * contains "Detailed Results" and a "Status</div>" label found after offset 0.
   */
  private static String fetchFedExStatus(String consignment)
  {
    String status = "";
    String url = "http://www.fedexuk.net/accounts/QuickTrack.aspx?consignment=" + consignment;
    try
    {
      // A new client is made on every call, and its connection manager is shut down as soon as the
      // body has been read.
      DefaultHttpClient client = new DefaultHttpClient();
      // decompresses the page when the server honours the Accept-Encoding below
      client.addResponseInterceptor(new ResponseContentEncoding());
      HttpGet request = new HttpGet(url);
      
      request.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.8) Gecko/20100722 Firefox/3.6.8 ( .NET CLR 3.5.30729)");
      request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
      request.setHeader("Accept-Language", "en-us");
      request.setHeader("Accept-Encoding", "gzip,deflate");
      request.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
      
      // The whole body is read into memory before any parsing. An I/O or HTTP failure jumps to the
      // outer catch, which logs it and returns "".
      String page = EntityUtils.toString(client.execute(request).getEntity());
      client.getConnectionManager().shutdown();
      // A page without this marker is treated as having no result, and "" is returned before the
      // label search.
      if (page.indexOf("Detailed Results") < 0) {
        return status;
      }
      int index = page.indexOf("Status</div>");
      if (index > 0)
      {
        try
        {
          // A missing "title=" or a missing closing "<" makes substring throw
          // StringIndexOutOfBoundsException, because indexOf gives -1. The inner catch turns that
          // into "".
          String section = page.substring(index);
          section = section.substring(section.indexOf("title="));
          section = section.substring(section.indexOf(">") + 1);
          // The status is the text after the first ">" that follows "title=", up to the next "<".
          // Anything containing "delivered" is returned already normalized.
          status = section.substring(0, section.indexOf("<")).trim();
          if (status.toLowerCase().indexOf("delivered") >= 0) {
            status = "delivered";
          }
          return status;
        }
        catch (Exception ex)
        {
          Log.i("mpk", String.valueOf(ex.getMessage()));
          return "";
        }
      }
    }
    catch (Exception ex)
    {
      Log.i("mpk", String.valueOf(ex.getMessage()));
    }
    return "";
  }
  
  /**
   * Lookup for all other lengths. Returns the trimmed text of the first info span, or "" if the
   * span is absent or anything fails.
   */
  private static String fetchBoxohStatus(String trackingNumber)
  {
    String str = "";
    try
    {
      // The query value starts with a literal "+" before the number.
      URL url = new URL("http://www.boxoh.com/?t=+" + trackingNumber);
      URLConnection connection = url.openConnection();
      connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
      // Lines are joined without separators, so markup split over several lines becomes one
      // string, and the span search below does not depend on line breaks.
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuffer buffer = new StringBuffer();
      String tmpLine;
      int i;
      for (;;)
      {
        tmpLine = reader.readLine();
        if (tmpLine == null) {
          break;
        }
        buffer.append(tmpLine);
      }
      reader.close();
      tmpLine = buffer.toString();
      String tmpTag = "<span class=\"info\">";
      i = tmpLine.indexOf(tmpTag);
      if (i < 0) {
        return "";
      }
      tmpLine = tmpLine.substring(i + tmpTag.length());
      // If no "</span>" follows, i is -1 and substring throws. The generic catch then returns "".
      i = tmpLine.indexOf("</span>");
      str = tmpLine.substring(0, i);
    }
    catch (MalformedURLException ex)
    {
      Log.w("MalformedURLException", String.valueOf(ex.getMessage()));
      return "";
    }
    catch (Exception ex)
    {
      Log.w("exception", String.valueOf(ex.getMessage()));
      return "";
    }
    // Trimming happens only on success; every failure path above returns "" directly.
    return str.trim();
  }
  
  @Override
  public final Shipment track(String carrier, String trackingNumber)
  {
    return super.track(carrier, trackingNumber);
  }
  
  @Override
  public final String getStatus(String trackingNumber)
  {
    // Dashes and spaces are removed first. For example, "1234-5678-901" becomes "12345678901",
    // which has 11 characters and so takes the direct page. Any other length uses the span lookup.
    String cleaned = trackingNumber.replace("-", "").replace(" ", "");
    String status;
    if (cleaned.length() == 11) {
      status = fetchFedExStatus(cleaned);
    } else {
      status = fetchBoxohStatus(cleaned);
    }
    // "delivery attempt" also matches text reading "delivery attempted".
    if (status.toLowerCase().indexOf("delivered") >= 0) {
      // Only the first matching phrase applies, so the order of these tests matters for text
      // holding more than one phrase. Text matching none of them is returned as scraped.
      status = "delivered";
    } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
      status = "out for delivery";
    } else if (status.toLowerCase().indexOf("exception") >= 0) {
      status = "exception";
    } else if (status.toLowerCase().indexOf("delivery attempt") >= 0) {
      status = "exception";
    }
    return status;
  }
}
