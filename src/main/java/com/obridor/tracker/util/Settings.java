/*
 * Wraps the app's default SharedPreferences in one lazily built shared object, and turns each
 * stored value into a typed result with a fixed default. Numeric and colour values are stored as
 * strings and parsed on every read, falling back to a default when parsing fails. Nothing is
 * cached, so a change to the preferences shows up on the next call.
 */
package com.obridor.tracker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class Settings {

	/**
	 * Built once, from the default preferences of the first context passed to getInstance.
	 * Contexts passed in later calls are ignored.
	 */
	private static Settings instance;
	/**
	 * Read on every getter call, and never replaced after construction.
	 */
	private SharedPreferences preferences;

	private Settings(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * Gets the Settings instance.
	 */
	public static Settings getInstance(Context context) {
		if (instance == null) {
			// The outer test skips locking once the instance exists. The inner test stops two
			// threads that both saw null from each building an object.
			synchronized(Settings.class) {
				if (instance == null) {
					SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					context.getResources();
					instance = new Settings(defaultPreferences);
				}
			}
		}
		// Every later call returns this same object, so all callers share one preferences handle.
		return instance;
	}
	
	public final int getPackEventType() {
		// The value is stored as a string and parsed here.
		String type = preferences.getString("packEventTypeKey", "2");
		int atype = 2;
		try {
			// For example, "5" gives 5 and "0" becomes 2. For "abc", parseInt throws before the
			// assignment, so the preset 2 is kept.
			atype = Integer.parseInt(type);
			// 0 and unparsable text both become 2. Other values, negatives included, pass through
			// unchanged.
			if(atype == 0) {
				atype = 2;
			}
		} catch (Exception ex) {
		}
		return atype;
	}

	public final boolean isOrderPackage() {
		return preferences.getBoolean("orderPackageKey", true);
	}

	public final boolean isGrpCarrierEnabled() {
		return preferences.getBoolean("grpCarrierEnabled", false);
	}
	
	public final boolean isNotificationEnabled() {
		return preferences.getBoolean("notificationEnabledKey", true);
	}
	
	public final boolean isNotificationByVibrate() {
		return preferences.getBoolean("notificationByVibrateKey", false);
	}
	
	public final boolean isNotificationByLed() {
		return preferences.getBoolean("notificationByLEDKey", true);
	}
	
	public final boolean isNoteShowEnabled() {
		return preferences.getBoolean("noteShowEnabled", true);
	}
	
	public final boolean isNoteOnTop() {
		return preferences.getBoolean("noteOnTopEnabled", true);
	}
	
	public final boolean isNotificationByEmail() {
		return preferences.getBoolean("notificationByEmail", false);
	}
	
	/**
	 * Empty string when no address has been stored.
	 */
	public final String getDefaultEmail() {
		return preferences.getString("defaultEmail", "");
	}
	
	public final boolean isExitEnabled() {
		return preferences.getBoolean("isExitEnabled", false);
	}
	
	/**
	 * Returns the package refresh frequency.
	 * Defaults to 30.
	 */
	public final int getPackRefreshFrequency() {
		// Text that is not a whole number, blank included, falls back to 30.
		try {
			// For example, "15" gives 15, while " 15" makes parseInt throw NumberFormatException
			// and so gives 30.
			return Integer.parseInt(preferences.getString("packRefreshFrequencyKey","30"));
		}
		catch (Exception ex) {
			return 30;
		}
	}
	
	/**
	 * Gets the LED notification color stored under "ledColorKey";
	 * falls back to magenta when it cannot be parsed.
	 */
	public final int getLedColor() {
		String led = preferences.getString("ledColorKey", "#FF00FF");
		// Accepts values saved without '#', e.g. "FF0000" becomes "#FF0000".
		if (!led.startsWith("#")) {
			led = "#" + led;
		}
		int color = Color.MAGENTA;
		try {
			// Color.parseColor throws IllegalArgumentException on unknown text. The fallback is
			// magenta, the same colour as the default "#FF00FF".
			color = Color.parseColor(led);
		}
		catch (Exception ex) {
			if (led != null) 
				Log.w("parse color error", led);
		}
		return color;
	}

	/**
	 * Gets the default sound of notification.
	 */
	public final Uri getNotificationSound() {
		// Null when nothing is stored, so callers get no sound Uri.
		String sound = preferences.getString("notificationBySound", null);
		return sound == null ? null : Uri.parse(sound);
	}
	
}
