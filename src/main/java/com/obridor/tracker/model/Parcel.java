package com.obridor.tracker.model;

/**
 * A parcel as the user saved it, identified by carrier code and tracking number.
 */
public final class Parcel {
	private String name;
	private String carrierCode;
	private String trackingNumber;
	/**
	 * Last update time, read and written through getTimestamp() and setTimestamp().
	 */
	private long timestamp; //lastUpTime
	private boolean archived;
	/**
	 * Empty only with the no-argument constructor; the full constructor stores whatever note it is
	 * given, null included.
	 */
	private String note = "";
	
	public Parcel() {
	}
	
	public Parcel(String name, String carrierCode, String trackingNumber, long timestamp,
			boolean isArchived, String note) {
		this.name = name;
		this.carrierCode = carrierCode;
		this.trackingNumber = trackingNumber;
		this.timestamp = timestamp;
		this.archived = isArchived;
		this.note = note;
	}
	
	
	public final long getTimestamp() {
		return timestamp;
	}
	public final void setTimestamp(long lastUpdateTime) {
		this.timestamp = lastUpdateTime;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final void setArchived(boolean archived) {
		this.archived = archived;
	}
	public final String getName() {
		return name;
	}
	public final void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}
	public final String getCarrierCode() {
		return carrierCode;
	}
	public final void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}
	public final String getTrackingNumber() {
		return trackingNumber;
	}
	public final void setNote(String note) {
		this.note = note;
	}
	public final boolean isArchived() {
		return archived;
	}
	public final String getNote() {
		return note;
	}
}
