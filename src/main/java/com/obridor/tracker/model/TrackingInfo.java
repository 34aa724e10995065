/*
 * One event in a shipment's history, stored as the date, time, status and location strings exactly
 * as set; nothing here parses or checks them, and a Shipment keeps these in its events array.
 */
package com.obridor.tracker.model;

public final class TrackingInfo {

	private String date;
	private String time;
	private String status;
	private String location;

	public final String getDate() {
		return date;
	}
	public final void setDate(String date) {
		this.date = date;
	}
	public final String getTime() {
		return time;
	}
	public final void setTime(String time) {
		this.time = time;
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
