/*
 * Pairs a name with a value string; both are set once in the constructor and only read afterwards.
 */
package com.obridor.tracker.model;

/** Immutable. */
public final class NamedValue {
	private String name;
	private String value;
	
	public NamedValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}

}
