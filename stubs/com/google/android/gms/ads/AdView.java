// Stand-in for the ad SDK's banner view (an ad service is not rebuilt here): it fetches nothing,
// shows an empty banner and tells its listener at once that the request was answered.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
