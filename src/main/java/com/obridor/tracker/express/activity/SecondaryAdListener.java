package com.obridor.tracker.express.activity;

import android.view.View;

import com.google.android.gms.ads.a_2;

/**
 * When a() is called, the activity's ad view is made visible.
 */
final class SecondaryAdListener extends a_2 {

	final PackageTrackerExpress activity;

	SecondaryAdListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final void a() {
		activity.adView.setVisibility(View.VISIBLE);
	}

}
