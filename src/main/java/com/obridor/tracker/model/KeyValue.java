/*
 * Pair of strings fixed by the two-argument constructor; the no-argument one leaves key and value
 * null.
 */
package com.obridor.tracker.model;

public final class KeyValue {
	private String key;
	private String value;
	
	public KeyValue() {
	}
	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
	public final String getKey() {
		return key;
	}
	public final String getValue() {
		return value;
	}
}
