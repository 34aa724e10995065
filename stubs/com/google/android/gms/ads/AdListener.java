// Stand-in for the ad SDK's listener type (an ad service is not rebuilt here): the ad view calls
// onAdLoaded() once an ad request has been answered.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
