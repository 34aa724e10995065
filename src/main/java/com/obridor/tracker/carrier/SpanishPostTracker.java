/*
 * Tracks an item through the carrier's SOAP service: fetchTracking posts an envelope holding the
 * escaped tracking number, and parseTracking scans the reply's event list by literal tag search.
 * parseTracking inserts each event at the front, so the Shipment's events run in reverse reply
 * order and the reply's last entry becomes the current status. track logs the access and then
 * fetches; getStatus fetches without logging and maps the current status, in English or Spanish,
 * to a short word.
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

public final class SpanishPostTracker extends BaseTracker {

    private static SpanishPostTracker instance = new SpanishPostTracker();

    /**
     * Private constructor
     */
    private SpanishPostTracker() {

    }

    /**
     * Get instance
     * 
     * @return SpanishPostTracker
     */
    public static SpanishPostTracker getInstance() {
        return instance;
    }

    /**
     * @param trackingNumber
     * @param jsonText
     * @return Shipment
     */
    private static Shipment parseTracking(String trackingNumber,
            String jsonText) {
        Shipment s = new Shipment();
        s.setCarrier("SpanishPost");
        s.setTrackingNumber(trackingNumber);
        List < KeyValue > details = new ArrayList < KeyValue >();
        List < TrackingInfo > events = new ArrayList < TrackingInfo >();
        int endIndex;
        int startIndex;

        // Any exception here, including the two not-found cases, goes to the outer catch, which
        // sets TRK002 and the message while keeping the events read so far.
        try {
            if (jsonText.length() > 100000) {
                Log.i("ptp>>>", "can not find tracking info");
                throw new TrackingNotFoundException(trackingNumber);
            }

            // Only text from the first ListaEventos tag to its closing tag is scanned; 15 is the
            // length of the closing tag.
            if ((startIndex = jsonText.indexOf("<ListaEventos>")) < 0) {
                Log.i("ptp+++", "can not find tracking info");
                throw new TrackingNotFoundException(trackingNumber);
            }
            String jsonObj = jsonText.substring(startIndex, jsonText
                    .indexOf("</ListaEventos>") + 15);

            while (true) {
                // Each pass reads the first Fecha, Hora, Provincia, Pais and DescripcionWeb left
                // in jsonObj as one event; 7 is the length of "<Fecha>", and the loop ends once no
                // Fecha remains.
                startIndex = jsonObj.indexOf("<Fecha>");
                endIndex = jsonObj.indexOf("</Fecha>");
                TrackingInfo ti = new TrackingInfo();

                if (startIndex > 0) {
                    ti
                            .setDate(jsonObj.substring(
                                    startIndex + 7, endIndex));
                } else {
                    break;
                }

                String tim = "";
                // A missing Hora pair makes substring throw, which is caught here so the event
                // keeps an empty time.
                try {
                    startIndex = jsonObj.indexOf("<Hora>");
                    endIndex = jsonObj.indexOf("</Hora>");
                    tim = jsonObj.substring(startIndex + 6, endIndex);
                } catch (Exception ex) {
                }
                ti.setTime(tim);
                startIndex = jsonObj.indexOf("<Provincia>");
                endIndex = jsonObj.indexOf("</Provincia>");

                String prov = "";
                // Province and country are each taken only when the opening tag comes before the
                // closing one, else left empty.
                if (startIndex > 0 && startIndex < endIndex) {
                    prov = jsonObj.substring(startIndex + 11, endIndex);
                }
                startIndex = jsonObj.indexOf("<Pais>");
                endIndex = jsonObj.indexOf("</Pais>");
                String loc = "";
                if (startIndex > 0 && startIndex < endIndex) {
                    loc = jsonObj.substring(startIndex + 6, endIndex);
                }
                // With a province the location reads "P,C" for province P and country C; with none
                // it is just the country.
                if (prov.length() != 0) {
                    loc = prov + "," + loc;
                }
                // A location that trims to a lone comma, as when the province is only spaces and
                // the country is empty, is cleared.
                if (",".equals(loc.trim())) {
                    loc = "";
                }
                ti.setLocation(loc);
                startIndex = jsonObj.indexOf("<DescripcionWeb>");
                endIndex = jsonObj.indexOf("</DescripcionWeb>");
                loc = "";
                if (startIndex > 0 && startIndex < endIndex) {
                    loc = jsonObj.substring(startIndex + 16, endIndex);
                }
                ti.setStatus(loc);

                // 12 is the length of "</CodigoWeb>", so the cut starts the next pass just after
                // this event.
                endIndex = jsonObj.indexOf("</CodigoWeb>");
                if (endIndex > 0) {
                    endIndex += 12;
                    jsonObj = jsonObj.substring(endIndex);
                } else {
                    // without the end tag this event is the last one that can be read
                    jsonObj = "";
                }
                // Inserting at index 0 reverses reply order: for a reply listing events A, B, C
                // the array holds C, B, A, and C supplies the current status.
                events.add(0, ti);
            }
        } catch (Exception e) {
            s.setErrorCode("TRK002");
            s.setErrorMessage(e.getMessage());
        }

        if (events.size() > 0) {
            KeyValue kv = new KeyValue("Current status", events.get(0)
                    .getStatus());
            details.add(0, kv);
            // Delivered is set when the current status contains "delivered" or "entregado",
            // ignoring case.
            if (events.get(0).getStatus().toLowerCase().contains("delivered")
                    || events.get(0).getStatus().toLowerCase().contains(
                            "entregado")) {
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
     * Fetch tracking info from svc site detail
     * 
     * @param number
     *            id number
     * @return tracking object
     */
    private static Shipment fetchTracking(String number) {
        // POST
        String dnb = "TmzYUhSMGNEb3ZMM2QzZHk1amIzSnlaVzl6TG1WekwyUnBibUZ0YVdNdmMyVnlkbWxqYVc5ekxYZGxZaTlYVTB4dlkyRnNhWHBoWkc5eUwxZFRURzlqWVd4cGVtRmtiM0psYm5acGIzTXVZWE50ZUE9PQ==";
        dnb = dnb.substring(3);// removing 3 chars
        dnb = Base64Decoder.decode(Base64Decoder.decode(dnb));
        // SOAP envelope with NUM as the one placeholder for the tracking number, which is
        // XML-escaped with & replaced first so the entities added for < and > stay intact.
        String postMessagePattern = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsl=\"WSlocalizadorEnvios\">";
        postMessagePattern += "<soapenv:Header/>";

        postMessagePattern += "<soapenv:Body>";

        postMessagePattern += "<soapenv:Header/>";

        postMessagePattern += "<wsl:SeguimientoLocalizadorEnvios>";

        postMessagePattern += "<wsl:CodigoEnvio>NUM</wsl:CodigoEnvio>";
        postMessagePattern += "<wsl:IdiomaWeb>ENG</wsl:IdiomaWeb>";
        postMessagePattern += "</wsl:SeguimientoLocalizadorEnvios>";

        postMessagePattern += "</soapenv:Body>";
        postMessagePattern += "</soapenv:Envelope>";
        postMessagePattern = postMessagePattern.replace("NUM",
                number.replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;"));
        // jsonText stays empty if the request throws; the error is only logged and parseTracking
        // then reports not found through TRK002.
        String jsonText = "";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(dnb);
            post.setHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            post.setHeader("Content-type", "text/xml;charset=UTF-8");
            post
                    .setHeader("SOAPAction",
                            "\"WSlocalizadorEnvios/SeguimientoLocalizadorEnvios\"");
            post.setHeader("Host", "www.correos.es");
            post.setEntity(new StringEntity(postMessagePattern));
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();

            jsonText = EntityUtils.toString(entity);
            // Releases the client's connections once the body has been read into a string.
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.i("PTP", String.valueOf(e.getMessage()));
        }

        Shipment shipment = parseTracking(number, jsonText);
        return shipment;
    }

    /**
     * Overrides super class's track method to use Spanish Post's method instead
     * 
     * @param carrier
     * @param trackingNumber
     * @return shipment tracking object
     */
    @Override
    public final Shipment track(String carrier, String trackingNumber) {
        // The carrier argument only feeds the access log; the fetch goes to this class's service
        // rather than BaseTracker.
        TrackingUtils.logTrackingAccess(carrier, trackingNumber);

        return fetchTracking(trackingNumber);
    }

    @Override
    public final String getStatus(String trackingNumber) {
        String status = "";
        // Fetches without logging; events[0] is the reply's last entry. Checks run in order:
        // "delivered" or "entregado", then "out for delivery" or "en proceso de entrega", then
        // "exception" or "attempted"; other text is returned unchanged, and no events give the
        // empty string.
        Shipment shipment = fetchTracking(trackingNumber);
        if (shipment.getEvents().length > 0) {
            status = shipment.getEvents()[0].getStatus();
            Log.i("status", status);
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
