package com.obridor.tracker.model;

/**
 * One tracking event; Shipment keeps an array of these as its events. All fields start null and
 * the setters accept null.
 */
public final class TrackingInfo {

	private String trackingNumber;
	private String carrierName;
	private String status;
	private String location;

	public final String getTrackingNumber() {
		return trackingNumber;
	}
	public final void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}
	public final String getCarrierName() {
		return carrierName;
	}
	public final void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}
	public final String getStatus() {
		return status;
	}
	public final void setStatus(String status) {
		this.status = status;
	}
	public final String getLocation() {
		return location;
	}
	public final void setLocation(String location) {
		this.location = location;
	}
	
}
