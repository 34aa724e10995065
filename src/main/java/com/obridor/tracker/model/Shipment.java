package com.obridor.tracker.model;

/**
 * Result of a tracking lookup for one tracking number and carrier code.
 */
public class Shipment {
	private String trackingNumber;
	private String carrierCode;
	private String status;
	private String lastUpdate;
	private String location;
	private String note;
	/**
	 * Starts as an empty array, so getDetails() returns null only after setDetails(null).
	 */
	private KeyValue[] details = new KeyValue[0];
	private boolean delivered;
	/**
	 * Starts null, unlike details, so callers must check getEvents() for null.
	 */
	private TrackingInfo[] events;
	
	public final String getTrackingNumber() {
		return trackingNumber;
	}
	public final void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}
	public final void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}
	/**
	 * Stores the given array itself, so later changes to it show through getDetails().
	 */
	public final void setDetails(KeyValue[] details) {
		this.details = details;
	}
	public final void setEvents(TrackingInfo[] events) {
		this.events = events;
	}
	public final String getCarrierCode() {
		return carrierCode;
	}
	public final void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}
	public final void setStatus(String status) {
		this.status = status;
	}
	public final TrackingInfo[] getEvents() {
		return events;
	}
	public final String getStatus() {
		return status;
	}
	public final void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public final String getLastUpdate() {
		return lastUpdate;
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
