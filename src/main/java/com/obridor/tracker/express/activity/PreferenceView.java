/*
 * Shows the settings screen and, when it closes, compares the notification and refresh-interval
 * settings against the values captured in onCreate. If notifications went from off to on, or the
 * interval changed while they stay on, it sets TrackingPingService.paused. It always copies the
 * note-display setting to PackageTrackerExpress.showMemo.
 */
package com.obridor.tracker.express.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.obridor.tracker.service.TrackingPingService;
import com.obridor.tracker.util.Settings;

/**
 * display the preferences
 */
public class PreferenceView extends PreferenceActivity {

	private boolean initialNotifyEnabled = false;
	private int initialInterval;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These are captured before the preference screen is loaded, so they hold the values from
		// before any edit made on this screen.
		initialNotifyEnabled = Settings.getInstance(this).isNotificationEnabled();
		initialInterval = Settings.getInstance(this).getPackRefreshFrequency();
		addPreferencesFromResource(R.layout.setting);
		Preference notificationEnabledPreference = findPreference("notificationEnabledKey");
		notificationEnabledPreference.setSelectable(false);
		notificationEnabledPreference.setOnPreferenceClickListener(
				new NotificationPreferenceClickListener(this));
	}

	protected void onDestroy() {
		if(!initialNotifyEnabled && Settings.getInstance(this).isNotificationEnabled()){
			// notifications turned from off to on
			TrackingPingService.paused = true;
		}else{
			// check if the interval altered
			if(Settings.getInstance(this).isNotificationEnabled()
					&& initialInterval != Settings.getInstance(this).getPackRefreshFrequency()){
				Log.i("interval change", "restart service");
				TrackingPingService.paused = true;
			}
		}
		PackageTrackerExpress.showMemo = Settings.getInstance(this).isNoteShowEnabled();
		super.onDestroy();
	}
}
