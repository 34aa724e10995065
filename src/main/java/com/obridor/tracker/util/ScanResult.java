package com.obridor.tracker.util;

/**
 * Contains information transmitted from the barcode scanner activity.
 */
public final class ScanResult {
	/**
	 * Both fields are null after a cancelled scan. Only contents has a getter.
	 */
	private final String contents;
	private final String format;
	
	ScanResult(String contents, String format) {
		this.contents = contents;
		this.format = format;
	}
	
	public final String getContents() {
		return contents;
	}
}
