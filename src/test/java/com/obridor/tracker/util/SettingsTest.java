package com.obridor.tracker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	Settings with(String key, String value) {
		ReflectionHelpers.setStaticField(Settings.class, "instance", null);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
		return Settings.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void unreadableValuesFallBack() {
		assertEquals(2, with("packEventTypeKey", "0").getPackEventType());
		assertEquals(2, with("packEventTypeKey", "often").getPackEventType());
		assertEquals(1, with("packEventTypeKey", "1").getPackEventType());
		assertEquals(30, with("packRefreshFrequencyKey", "").getPackRefreshFrequency());
		assertEquals(60, with("packRefreshFrequencyKey", "60").getPackRefreshFrequency());
		assertEquals(Color.MAGENTA, with("ledColorKey", "pink").getLedColor());
		assertEquals(Color.RED, with("ledColorKey", "FF0000").getLedColor());
		assertNull(with("other", "").getNotificationSound());
	}
}
