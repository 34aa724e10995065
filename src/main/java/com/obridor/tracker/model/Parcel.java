package com.obridor.tracker.model;

/**
 * A parcel as the user saved it: its row id, carrier, tracking number, memo and last status.
 */
public final class Parcel {
	private String carrier;
	private String trackingNumber;
	private String memo;
	/**
	 * The database row id, read and written through getId() and setId().
	 */
	private long id;
	private boolean delivered;
	/**
	 * Empty only with the no-argument constructor; the full constructor stores whatever status it
	 * is given, null included.
	 */
	private String status = "";
	
	public Parcel() {
	}
	
	public Parcel(String carrier, String trackingNumber, String memo, long id,
			boolean isDelivered, String status) {
		this.carrier = carrier;
		this.trackingNumber = trackingNumber;
		this.memo = memo;
		this.id = id;
		this.delivered = isDelivered;
		this.status = status;
	}
	
	
	public final long getId() {
		return id;
	}
	public final void setId(long id) {
		this.id = id;
	}
	public final void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	public final void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}
	public final String getCarrier() {
		return carrier;
	}
	public final void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}
	public final String getTrackingNumber() {
		return trackingNumber;
	}
	public final void setMemo(String memo) {
		this.memo = memo;
	}
	public final String getMemo() {
		return memo;
	}
	public final void setStatus(String status) {
		this.status = status;
	}
	public final boolean isDelivered() {
		return delivered;
	}
	public final String getStatus() {
		return status;
	}
}
