/*
 * Plain data holder for a lookup result, filled through its setters and read through matching
 * getters. Besides the carrier and tracking number it keeps a current location, a note, a
 * delivered flag, extra detail pairs and the list of tracking events.
 */
package com.obridor.tracker.model;

/**
 * Result of a tracking lookup for one carrier and tracking number. A lookup that failed carries an
 * error code and message.
 */
public class Shipment {
	private String carrier;
	private String trackingNumber;
	private String errorCode;
	private String errorMessage;
	private String location;
	private String note;
	/**
	 * Starts as an empty array, so getDetails returns no entries rather than null until setDetails
	 * replaces it.
	 */
	private KeyValue[] details = new KeyValue[0];
	private boolean delivered;
	/**
	 * Unlike details this has no default, so getEvents returns null until setEvents is called.
	 */
	private TrackingInfo[] events;
	
	public final String getCarrier() {
		return carrier;
	}
	public final void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	public final void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}
	public final void setDetails(KeyValue[] details) {
		this.details = details;
	}
	public final void setEvents(TrackingInfo[] events) {
		this.events = events;
	}
	public final String getTrackingNumber() {
		return trackingNumber;
	}
	public final void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}
	public final void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public final TrackingInfo[] getEvents() {
		return events;
	}
	public final String getErrorCode() {
		return errorCode;
	}
	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public final String getErrorMessage() {
		return errorMessage;
	}
	public final void setLocation(String location) {
		this.location = location;
	}
	public final String getLocation() {
		return location;
	}
	public final void setNote(String note) {
		this.note = note;
	}
	public final KeyValue[] getDetails() {
		return details;
	}
	public final boolean isDelivered() {
		return delivered;
	}
	public final String getNote() {
		return note;
	}
}
