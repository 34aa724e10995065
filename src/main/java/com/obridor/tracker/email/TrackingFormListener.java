/*
 * Validates the tracking number from the edit form. When it passes, it saves carrier, memo and
 * number into PackageTrackerExpress.selectedPackage, writes that through the activity's database
 * and refreshes the list. Each rejection shows one of the activity's numbered dialogs and leaves
 * the form open. Checks run in order: empty, characters and minimum length, the UPS "1z" rules,
 * then the DHL, CANADAPOST and ESTAFETA length rules.
 */
package com.obridor.tracker.email;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.express.activity.R;

public final class TrackingFormListener implements View.OnClickListener{
	private View rootView;
	private Dialog dialog;
	private PackageTrackerExpress activity;
	public TrackingFormListener(Dialog dialog, View rootView, PackageTrackerExpress activity){
		this.rootView = rootView;
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {
		AutoCompleteTextView trackingNumberTextBox = 
			(AutoCompleteTextView)rootView.findViewById(R.id.edit_trackingNoText);

		// Ends are trimmed and inner spaces removed, so "1Z 999 AA1" becomes "1Z999AA1". Other
		// whitespace inside, such as tabs, stays and then fails the character check.
		String trackingNumber = trackingNumberTextBox.getText().toString()
					.trim().replaceAll("[ ]", "");
		if(trackingNumber.length()==0){
			activity.showDialog(1);
		}else{
			if(!trackingNumber.matches("[0-9A-Za-z-]*") || trackingNumber.length()<5){
				activity.showDialog(2);
			}
			else{
				Spinner spinner = (Spinner)rootView.findViewById(R.id.edit_carrierSpinner);
				String carrierName = spinner.getSelectedItem().toString();
				// Carrier names are compared upper-cased. A number starting "1z" or "1Z" under UPS
				// must be 18 characters long. An 18-character "1z" number under any other carrier
				// gets dialog 8.
				if("UPS".equals(carrierName.toUpperCase()) && 
						trackingNumber.toLowerCase().startsWith("1z") && trackingNumber.length()!=18){
					activity.showDialog(2);
				}
				else if(trackingNumber.toLowerCase().startsWith("1z") && 
						trackingNumber.length()==18 && 
						!"UPS".equals(carrierName.toUpperCase())){
					activity.showDialog(8);
				}else{
					if("DHL".equals(carrierName.toUpperCase())){
						// A 17-character DHL number is split 9-4-4 with hyphens, e.g.
						// "12345678901234567" becomes "123456789-0123-4567". Lengths 10, and 14 or
						// more other than 17, pass unchanged.
						if(trackingNumber.length()==17){
							trackingNumber = trackingNumber.substring(0, 9) 
								+ "-" + trackingNumber.substring(9, 13) + "-" + 
								trackingNumber.substring(13);
						}else if(trackingNumber.length()<10 || 
								(trackingNumber.length()>10 && trackingNumber.length()<14)){
							activity.showDialog(9);
							return;
						}
					}
					if("CANADAPOST".equals(carrierName.toUpperCase())){
						if(trackingNumber.length()<11 || trackingNumber.length()>16){
							activity.showDialog(2);
							return;
						}
					}
					
					if("ESTAFETA".equals(carrierName.toUpperCase())){
						if(trackingNumber.length() != 10 && trackingNumber.length() != 22){
							activity.showDialog(2);
							return;
						}
					}
					// hiding the softkey
					InputMethodManager inputMethodManager = (InputMethodManager)
						activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(inputMethodManager.isActive()){
						inputMethodManager.hideSoftInputFromWindow(
								trackingNumberTextBox.getWindowToken(), 0);
					}
					// The shipment note keeps the memo as typed, while selectedPackage receives
					// the trimmed memo.
					PackageTrackerExpress.getTrackInfo().setNote(
						((EditText)rootView.findViewById(R.id.edit_memoText)).getText().toString());
					PackageTrackerExpress.selectedPackage.setCarrier(carrierName);
					PackageTrackerExpress.selectedPackage.setMemo(
						((EditText)rootView.findViewById(R.id.edit_memoText)).getText().toString().trim());
					PackageTrackerExpress.selectedPackage.setTrackingNumber(trackingNumber.trim());
					
					// save the tracking number as well as the note
					dialog.dismiss();
					// Runs after carrier, memo and number are set on selectedPackage, so the
					// update carries the new values.
					activity.getDatabase().updateTracking(PackageTrackerExpress.selectedPackage);
					activity.refreshList();
				}
			}
		}
	}
	
	
}
