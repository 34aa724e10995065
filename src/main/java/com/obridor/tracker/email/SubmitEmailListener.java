/*
 * Takes the email typed in the dialog and checks its format. It then closes the dialog and runs an
 * EmailTrackingTask on a new thread. The task gets the shipment from
 * PackageTrackerExpress.getTrackInfo() and an ExpressResultHandler created with the activity and
 * code 2.
 */
package com.obridor.tracker.email;

import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.express.activity.R;
import com.obridor.tracker.handler.ExpressResultHandler;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.service.EmailTrackingTask;
import com.obridor.tracker.util.TrackingUtils;

/**
 * submit the email address
 */
public final class SubmitEmailListener implements View.OnClickListener {
	private Dialog dialog;
	private View rootView;
	private PackageTrackerExpress activity;
	public SubmitEmailListener(Dialog dialog, View rootView, PackageTrackerExpress activity){
		this.dialog = dialog;
		this.rootView = rootView;
		this.activity = activity;
	}
	@Override
	public void onClick(View arg0) {
		AutoCompleteTextView emailTextBox = (AutoCompleteTextView)rootView.findViewById(R.id.emailText);
		String email = emailTextBox.getText().toString();
		// email format should be validated:
		if(!TrackingUtils.isValidEmail(email)){
			TrackingUtils.showToast(activity, "Please check email address format");
		}else{
			// The box is cleared only after the format check passes, so a rejected address stays
			// in the box for editing.
			emailTextBox.setText("");
			if(email.length()==0){
				TrackingUtils.showToast(activity, "Please fill in email address first");
			}else{
				dialog.dismiss();
				ExpressResultHandler handler = 
					new ExpressResultHandler(activity, 2);
				Shipment trackInfo = PackageTrackerExpress.getTrackInfo();
				EmailTrackingTask task = new EmailTrackingTask(trackInfo, handler, email);
				// The task runs on its own thread, so onClick returns without waiting for it.
				new Thread(task).start();
			}
		}
		
	}
}
