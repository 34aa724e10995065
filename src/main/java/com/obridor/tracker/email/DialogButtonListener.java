/*
 * Handles one dialog button whose behavior is fixed by the action code given at construction. Code
 * 2 dismisses the dialog, and code 3 shows an about box over the activity. Code 1 reads the
 * account email and password from the root view and passes them to the activity's activateSync.
 * Any other code does nothing.
 */
package com.obridor.tracker.email;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.express.activity.R;

public final class DialogButtonListener implements View.OnClickListener{
	private View rootView;
	private PackageTrackerExpress activity;
	private int dialogAction;
	private Dialog dialog;
	public DialogButtonListener(Dialog dialog, View rootView, PackageTrackerExpress activity, int dialogAction){
		this.rootView = rootView;
		this.activity = activity;
		this.dialogAction = dialogAction;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View arg0) {
		// close the activation dialog
		if(dialogAction==2){
			dialog.dismiss();
		}else if(dialogAction==3){
			AlertDialog about = new AlertDialog.Builder(activity).setTitle("About Sync")
				.setMessage(R.string.about_sync).setPositiveButton("Ok", null).create();
			about.show();
		}else if(dialogAction==1){
			// activate
			AutoCompleteTextView accountEmailTextBox = 
				(AutoCompleteTextView)rootView.findViewById(R.id.account_email);
			AutoCompleteTextView accountPasswordTextBox = 
				(AutoCompleteTextView)rootView.findViewById(R.id.account_password);
			String email = accountEmailTextBox.getText().toString();
			String password = accountPasswordTextBox.getText().toString();
			if(email.length()==0 || password.length()==0){
				AlertDialog about = new AlertDialog.Builder(activity).setTitle("Empty fields")
					.setMessage("Please check those fields before continue").setPositiveButton("Ok", null).create();
				about.show();
			}else{
				// The trimmed password is written back to the box so the later getText reads it
				// trimmed, for example " pw " becomes "pw". The email is passed exactly as typed.
				accountPasswordTextBox.setText(password.trim());
				dialog.dismiss();
				activity.activateSync(accountEmailTextBox.getText().toString(),
						accountPasswordTextBox.getText().toString());
			}
		}
	}
	
}
