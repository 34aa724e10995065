/*
 * Stores the emailText box content as the default email in the private "default_email"
 * preferences, which LoadDefaultEmailListener reads back. The value is saved only once
 * TrackingUtils.isValidEmail accepts it; otherwise only a toast is shown.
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
 * save email address
 */
public final class SaveEmailListener implements View.OnClickListener {

	private View rootView;
	private PackageTrackerExpress activity;
	public SaveEmailListener(View rootView, PackageTrackerExpress activity){
		this.rootView = rootView;
		this.activity = activity;
	}
	
	@Override
	public void onClick(View arg0) {
		SharedPreferences shp = activity.getSharedPreferences("default_email", Activity.MODE_PRIVATE);
		// The text is stored untrimmed, exactly as validated.
		String tempEmail = ((AutoCompleteTextView)(rootView.findViewById(R.id.emailText))).getText().toString();
		if(!TrackingUtils.isValidEmail(tempEmail)){
			TrackingUtils.showToast(activity, "Please double check email address");
		}else{
			SharedPreferences.Editor editor = shp.edit();
			editor.putString("deault_eamil", tempEmail);
			// commit writes synchronously, so the value is saved before the confirmation toast
			// appears.
			editor.commit();
			TrackingUtils.showToast(activity, "The email address was saved as default");
		}
	}

}
