/*
 * Formats and parses dates with one SimpleDateFormat built from the given pattern.
 */
package com.obridor.tracker.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A thread-safe wrapper for SimpleDateFormat.
 */
public final class DateFormatter {
	private DateFormat format;
	
	public DateFormatter(String formatString) {
		format = new SimpleDateFormat(formatString);
	}
	
	/**
	 * Both methods lock this instance because SimpleDateFormat keeps mutable state between calls.
	 */
	public final synchronized String formatDate(Date date) {
		return format.format(date);
	}
	
	public final synchronized Date parseDate(String date)
		throws ParseException {
		return format.parse(date);
	}
}
