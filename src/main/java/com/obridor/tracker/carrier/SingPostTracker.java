/*
 * Tracks an item through the carrier's web service: fetchTracking posts an XML request holding the
 * escaped tracking number, and parseTracking pulls fields out of the reply by searching for
 * literal tag text rather than with an XML parser. The result is a Shipment whose details are
 * name-value pairs and whose events keep reply order, with the first event taken as the current
 * status. track logs the access and then fetches; getStatus fetches without logging and maps the
 * current status to a short word. The single instance is created eagerly and keeps no state
 * between calls.
 */
package com.obridor.tracker.carrier;

import android.util.Log;

import com.obridor.tracker.errors.TrackingNotFoundException;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.util.Base64Decoder;
import com.obridor.tracker.util.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class SingPostTracker extends BaseTracker {

    private static SingPostTracker instance = new SingPostTracker();

    /**
     * Private constructor
     */
    private SingPostTracker() {

    }

    /**
     * Get instance
     * 
     * @return SingPostTracker
     */
    public static SingPostTracker getInstance() {
        return instance;
    }

    /**
     * @param number
     * @param jsonText
     * @return Shipment
     */
    private static Shipment parseTracking(String number,
            String jsonText) {
        Shipment s = new Shipment();
        s.setCarrier("SingPost");
        s.setTrackingNumber(number);
        List < KeyValue > details = new ArrayList < KeyValue >();
        List < TrackingInfo > events = new ArrayList < TrackingInfo >();
        // Any exception in this block, including the not-found ones thrown below, lands in the
        // outer catch, which sets error code TRK002 and the message; details and events gathered
        // before the failure are kept.
        try {

            // A reply longer than 100000 characters is treated as not found without being
            // searched.
            if (jsonText.length() > 100000) {
                throw new TrackingNotFoundException(number);
            }
            // The flag must appear exactly as this literal; an empty reply from a failed request
            // also ends here.
            if (jsonText.indexOf("<TrackingNumberFound>true</TrackingNumberFound>") < 0) {
                Log.i("ptp+++", "can not find tracking info");
                throw new TrackingNotFoundException(number);
            }
            // Only the text from the opening ItemTrackingDetail tag through its closing tag is
            // searched further; 21 is the length of the closing tag, so it is included.
            String jsonObjOrig = jsonText.substring(jsonText
                    .indexOf("<ItemTrackingDetail>"), jsonText
                    .indexOf("</ItemTrackingDetail>") + 21);
            String jsonObj = jsonObjOrig;
            String jsonObjOrigRem = jsonObjOrig;
            int startIndex;
            int endIndex;
            startIndex = jsonObj.indexOf("<PostingDate>");
            endIndex = jsonObj.indexOf("</PostingDate");
            // Each field below follows one pattern: the value lies between the end of the opening
            // tag (13 is the length of "<PostingDate>") and the closing tag, is trimmed, and is
            // added only when long enough. Position 0 can't occur, because the slice starts with
            // the ItemTrackingDetail tag.
            if (startIndex > 0 && endIndex > 0) {
                String val = jsonObj.substring(startIndex + 13, endIndex)
                        .trim();
                if (val.length() > 0) {
                    // The date-time separator becomes a space, so "YYYY-MM-DDThh:mm:ss" reads
                    // "YYYY-MM-DD hh:mm:ss".
                    KeyValue kv = new KeyValue("Posting date", val.replace(
                            'T', ' '));
                    details.add(kv);
                }
            }

            startIndex = jsonObj.indexOf("<OriginalCountry>");
            endIndex = jsonObj.indexOf("</OriginalCountry");
            if (startIndex > 0 && endIndex > 0) {
                String val = jsonObj.substring(startIndex + 17, endIndex)
                        .trim();
                // Origin, destination and receptacle values need more than one character, so a
                // one-character value is dropped, while weight and insured value need only one.
                if (val.length() > 1) {
                    KeyValue kv = new KeyValue("Origin", val);
                    details.add(kv);
                }
            }

            startIndex = jsonObj.indexOf("<DestinationCountry>");
            endIndex = jsonObj.indexOf("</DestinationCountry");
            if (startIndex > 0 && endIndex > 0) {
                String val = jsonObj.substring(startIndex + 20, endIndex)
                        .trim();
                if (val.length() > 1) {
                    KeyValue kv = new KeyValue("Destination", val);
                    details.add(kv);
                }
            }

            startIndex = jsonObj.indexOf("<Weight>");
            endIndex = jsonObj.indexOf("</Weight");
            if (startIndex > 0 && endIndex > 0) {
                String val = jsonObj.substring(startIndex + 8, endIndex)
                        .trim();
                if (val.length() > 0) {
                    KeyValue kv = new KeyValue("Weight", val);
                    details.add(kv);
                }
            }

            startIndex = jsonObj.indexOf("<InsuredValue>");
            endIndex = jsonObj.indexOf("</InsuredValue");
            if (startIndex > 0 && endIndex > 0) {
                String val = jsonObj.substring(startIndex + 14, endIndex)
                        .trim();
                if (val.length() > 0) {
                    KeyValue kv = new KeyValue("Insured value", val);
                    details.add(kv);
                }
            }

            startIndex = jsonObj.indexOf("<ReceptacleID>");
            endIndex = jsonObj.indexOf("</ReceptacleID");
            if (startIndex > 0 && endIndex > 0) {
                String val = jsonObj.substring(startIndex + 14, endIndex)
                        .trim();
                if (val.length() > 1) {
                    KeyValue kv = new KeyValue("ReceptID", val);
                    details.add(kv);
                }
            }

            // Events are read from the whole detail slice again; each pass takes the first status,
            // location and date still in jsonObj and then cuts jsonObj past that entry.
            jsonObj = jsonObjOrigRem;
            while (true) {
                // A failure inside one entry, such as a missing closing tag making substring
                // throw, stops the loop but keeps the events already added.
                try {
                    startIndex = jsonObj.indexOf("<StatusDescription>");
                    endIndex = jsonObj.indexOf("</StatusDescription>");
                    TrackingInfo ti = new TrackingInfo();

                    // The loop ends when no StatusDescription tag remains; 19 is the length of
                    // that opening tag.
                    if (startIndex > 0) {

                        ti
                                .setStatus(jsonObj.substring(startIndex + 19,
                                        endIndex));
                        // The first Location and Date left in jsonObj belong to this entry; a
                        // location of one character or less is stored as empty.
                        startIndex = jsonObj.indexOf("<Location>");
                        endIndex = jsonObj.indexOf("</Location>");
                        String loc = jsonObj.substring(startIndex + 10,
                                endIndex);
                        if (loc.length() <= 1)
                            loc = "";
                        ti.setLocation(loc);

                        startIndex = jsonObj.indexOf("<Date>");
                        endIndex = jsonObj.indexOf("</Date>");
                        loc = jsonObj.substring(startIndex + 6, endIndex);

                        // split "dateTtime" into its date and time parts
                        int Tindex = loc.indexOf("T");
                        String tim;
                        // Here tim receives the part before the first T as the date and loc the
                        // rest as the time; text with no T, or with T as its first character,
                        // becomes the date with an empty time.
                        if (Tindex > 0) {
                            tim = loc.substring(0, Tindex).trim();
                            loc = loc.substring(Tindex + 1).trim();
                        } else {
                            tim = loc;
                            loc = "";
                        }
                        ti.setDate(tim);
                        ti.setTime(loc);
                        // 23 is the length of "</DeliveryStatusDetail>", so the cut leaves jsonObj
                        // starting just after this entry and the next indexOf calls find the
                        // following one.
                        endIndex = jsonObj.indexOf("</DeliveryStatusDetail>");
                        if (endIndex > 0) {
                            endIndex += 23;
                            jsonObj = jsonObj.substring(endIndex);
                        }
                        events.add(ti);
                    } else {
                        break;
                    }
                } catch (Exception ex2) {
                    // stop at the first malformed entry
                    break;
                }
            }
        } catch (Exception e) {
            s.setErrorCode("TRK002");
            s.setErrorMessage(e.getMessage());
        }
        // The first event's status becomes a "Current status" detail placed ahead of all others,
        // and a case-insensitive "delivered" in it marks the shipment delivered.
        if (events.size() > 0) {
            KeyValue kv = new KeyValue("Current status", events.get(0)
                    .getStatus());
            details.add(0, kv);
            if (events.get(0).getStatus().toLowerCase().contains("delivered")) {
                s.setDelivered(true);
            }
        }

        TrackingInfo[] eventArr = new TrackingInfo[events.size()];
        events.toArray(eventArr);
        s.setEvents(eventArr);

        KeyValue[] detailArr = new KeyValue[details.size()];
        details.toArray(detailArr);
        s.setDetails(detailArr);

        return s;
    }

    /**
     * Fetch Tracking Object from webservice
     * 
     * @param trackingNumber
     *            id number
     * @return tracking object
     */
    private static Shipment fetchTracking(String trackingNumber) {
        String dn = "";
        dn = dn.substring(4);
        dn = Base64Decoder.decode(Base64Decoder.decode(dn));
        // The request body is a fixed XML document in which NUM is the one placeholder.
        String postMessagePattern = "<ItemTrackingDetailsRequest ";
        postMessagePattern += "xmlns=\"http://singpost.com/paw/ns\">";
        postMessagePattern += "<ItemTrackingNumbers>";
        postMessagePattern += "<TrackingNumber>NUM</TrackingNumber>";
        postMessagePattern += "</ItemTrackingNumbers>";
        postMessagePattern += "</ItemTrackingDetailsRequest>";
        // The number is XML-escaped before insertion; replacing & first keeps the &lt; and &gt;
        // added afterwards from being escaped again.
        postMessagePattern = postMessagePattern.replace("NUM",
                trackingNumber.replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;"));
        // jsonText stays empty if any step of the request throws; the error is only logged, so
        // parseTracking then reports not found through TRK002.
        String jsonText = "";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(dn);
            post.setHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            post.setHeader("Content-type", "text/xml;charset=UTF-8");
            post.setEntity(new StringEntity(postMessagePattern));
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();

            jsonText = EntityUtils.toString(entity);
        } catch (Exception e) {
            Log.i("PTP", String.valueOf(e.getMessage()));
        }
        Shipment shipment = parseTracking(trackingNumber,
                jsonText);
        return shipment;
    }

    /**
     * Overrides super class's track method to use singPost's method instead
     * 
     * @param carrier
     * @param trackingNumber
     * @return shipment tracking object
     */
    @Override
    public final Shipment track(String carrier, String trackingNumber) {
        // The carrier argument is used only for the access log; fetching goes straight to this
        // class's web service instead of BaseTracker.
        TrackingUtils.logTrackingAccess(carrier, trackingNumber);
        return fetchTracking(trackingNumber);
    }

    @Override
    public final String getStatus(String trackingNumber) {
        String status = "";
        // Calls fetchTracking directly, so no access is logged here.
        Shipment shipment = fetchTracking(trackingNumber);
        if (shipment.getEvents().length > 0) {
            status = shipment.getEvents()[0].getStatus();
            Log.i("status", status);
            // Checks run in order, each ignoring case: "delivered" or "entregado" first, then "out
            // for delivery" or "en proceso de entrega", then "exception" or "attempted"; text
            // matching none is returned unchanged, and no events give the empty string. For
            // example "Item delivered to recipient" returns "delivered".
            if (status.toLowerCase().indexOf("delivered") < 0
                    && status.toLowerCase().indexOf("entregado") < 0) {
                if (status.toLowerCase().indexOf("out for delivery") < 0
                        && status.toLowerCase()
                                .indexOf("en proceso de entrega") < 0) {
                    if (status.toLowerCase().indexOf("exception") >= 0) {
                        status = "exception";
                    } else if (status.toLowerCase().indexOf("attempted") >= 0) {
                        status = "exception";
                    }
                } else {
                    status = "out for delivery";
                }
            } else {
                status = "delivered";
            }
        }
        return status;
    }
}
