package com.obridor.tracker.express.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

/**
 * show the carrier website in app
 */
public class PackageWebViewActivity extends Activity {
	
	/**
	 * Callers set this static field before starting the activity. It is read in onCreate.
	 */
	public static String url = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_web_site);
		WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		Log.i("ptp", url);
		// HTML-escaped ampersands are restored. For example, "a?x=1&amp;y=2" becomes "a?x=1&y=2".
		url = url.replaceAll("&amp;", "&");
		myWebView.loadUrl(url);
		myWebView.setWebViewClient(new UrlOverrideWebViewClient(this));
	}

}
