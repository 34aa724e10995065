package com.obridor.tracker.express.activity;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * When an ad has loaded, the activity's ad view is made visible.
 */
final class PrimaryAdListener extends AdListener {

	final PackageTrackerExpress activity;

	PrimaryAdListener(PackageTrackerExpress activity) {
		this.activity = activity;
	}

	@Override
	public final void onAdLoaded() {
		activity.adView.setVisibility(View.VISIBLE);
	}

}
