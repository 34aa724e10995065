/*
 * Reports a status by scraping a carrier web page: getStatus requests the page with the tracking
 * number appended to the query string and joins its lines, then extractLocation returns the text
 * of the last location cell in the tracking table, which is mapped to a short status word. track
 * passes straight to BaseTracker and uses none of this.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.model.Shipment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public final class StreamliteTracker extends BaseTracker {
    private static StreamliteTracker instance = new StreamliteTracker();

    /**
     * Private constructor
     */
    private StreamliteTracker() {

    }

    /**
     * Get instance
     * 
     * @return StreamliteTracker
     */
    public static StreamliteTracker getInstance() {
        return instance;
    }

    /**
     * Returns the location cell of the last row of the tracking table.
     */
    private static String extractLocation(String upsReturnedText) {
        // The search starts at the "Tracking Information:" marker and is limited to the first
        // tbody after it; without the marker the empty string is returned.
        int idx1 = upsReturnedText.indexOf("Tracking Information:");

        String location = "";
        String table = "";
        if (idx1 >= 0) {
            table = upsReturnedText.substring(idx1);
            int idx3 = table.indexOf("</tbody>");
            if (idx3 >= 0) {
                table = table.substring(0, idx3);
            }
            idx3 = table.indexOf("<tbody>");
            if (idx3 > 0) {
                table = table.substring(idx3);
            }

            // Each pass consumes one row; 26 is the length of the location cell's opening tag.
            // Every matching row overwrites location, so the last row's cell is returned, e.g.
            // rows holding "A" then "B" give "B".
            while (true) {
                idx1 = table.indexOf("<tr");
                if (idx1 >= 0) {
                    table = table.substring(idx1 + 3);
                    idx3 = table.indexOf("</tr>");
                    String b1 = table.substring(0, idx3);
                    table = table.substring(idx3 + 4);

                    idx1 = b1.indexOf("<td class='location_cell'>");
                    // a row without the cell, such as a header row, holds no location
                    if (idx1 < 0) {
                        continue;
                    }
                    b1 = b1.substring(idx1 + 26);
                    idx3 = b1.indexOf("</td>");
                    String b2 = b1.substring(0, idx3);
                    b1 = b1.substring(idx3 + 5);

                    b2 = b2.trim();

                    location = b2;
                } else {
                    break;
                }
            }
        }
        return location;
    }

    /**
     * Delegates to the super class's track method
     * 
     * @param id
     * @param trackingNumber
     * @return shipment tracking object
     */
    @Override
    public final Shipment track(String id, String trackingNumber) {
        return super.track(id, trackingNumber);
    }

    @Override
    public final String getStatus(String trackingNumber) {
        String url = "http://www.streamliteinc.com/en/packagetracking/TrackMyPackageResult.aspx?refID="
                + trackingNumber;

        // Lines are appended with no separator, so the page is searched as one long line.
        StringBuffer resultBuffer = null;
        try {
            resultBuffer = new StringBuffer();

            URLConnection requestConnection = null;
            BufferedReader inputBufferedReader = null;

            requestConnection = new URL(url).openConnection();
            requestConnection
                    .addRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.2) Gecko/20090824 Firefox/3.5.3");
            requestConnection.addRequestProperty("Accept-Charset",
                    "ISO-8859-1,utf-8");
            // Connecting may take up to 3500 ms before it fails.
            requestConnection.setConnectTimeout(3500);

            inputBufferedReader = new BufferedReader(new InputStreamReader(
                    requestConnection.getInputStream()));
            while (true) {
                String line = inputBufferedReader.readLine();
                if (line == null) {
                    break;
                }
                resultBuffer.append(line);
            }
            inputBufferedReader.close();
        } catch (Exception ex) {
            Log.e("ptp", String.valueOf(ex.getMessage()));
        }

        // A failed or partial read is only logged; whatever was read is still searched, and an
        // empty buffer yields the empty string.
        String status = extractLocation(resultBuffer.toString());
        Log.i("status", status);
        // Checks run in order on the location text, ignoring case; any text containing "for
        // delivery", such as "IN TRANSIT FOR DELIVERY", maps to "out for delivery", and unmatched
        // text is returned as it is.
        if (status.toLowerCase().indexOf("delivered") >= 0) {
            status = "delivered";
        } else if (status.toLowerCase().indexOf("out for delivery") >= 0) {
            status = "out for delivery";
        } else if (status.toLowerCase().indexOf("for delivery") >= 0) { // IN TRANSIT FOR DELIVERY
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
