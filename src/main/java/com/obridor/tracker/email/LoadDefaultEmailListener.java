/*
 * Fills the emailText box with the default email that SaveEmailListener stores in the private
 * "default_email" preferences under key "deault_eamil". It shows a toast when nothing is stored.
 */
package com.obridor.tracker.email;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.express.activity.R;
import com.obridor.tracker.util.TrackingUtils;

/**
 * loading default email to the editor
 */
public final class LoadDefaultEmailListener implements View.OnClickListener {
	private View rootView;
	private PackageTrackerExpress activity;
	public LoadDefaultEmailListener(View rootView, PackageTrackerExpress activity){
		this.rootView = rootView;
		this.activity = activity;
	}
	@Override
	public void onClick(View arg0) {
		SharedPreferences shp = activity.getSharedPreferences("default_email", Activity.MODE_PRIVATE);
		// The key must match the one SaveEmailListener writes. A missing entry yields "", which
		// clears the box and triggers the toast below.
		String tempEmail = shp.getString("deault_eamil", "");
		((AutoCompleteTextView)(rootView.findViewById(R.id.emailText))).setText(tempEmail);
		if(tempEmail!=null && tempEmail.length()==0){
			TrackingUtils.showToast(activity, "No default email was stored, and you can add one.");
		}
	}
	
}
