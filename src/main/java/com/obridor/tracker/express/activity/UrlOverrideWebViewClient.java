/*
 * Loads every requested URL in the same WebView and returns true, so clicked links stay inside
 * this view.
 */
package com.obridor.tracker.express.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class UrlOverrideWebViewClient extends WebViewClient {

	final PackageWebViewActivity activity;

	UrlOverrideWebViewClient(PackageWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
