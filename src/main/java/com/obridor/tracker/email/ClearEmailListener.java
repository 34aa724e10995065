/*
 * Empties the emailText auto-complete box, looked up inside the root view passed to the
 * constructor, each time the listener's view is clicked.
 */
package com.obridor.tracker.email;

import android.view.View;
import android.widget.AutoCompleteTextView;

import com.obridor.tracker.express.activity.R;

/**
 * clear the email text box
 */
public final class ClearEmailListener implements View.OnClickListener{
	
	private View rootView;
	public ClearEmailListener(View rootView){
		this.rootView=rootView;
	}
	@Override
	public void onClick(View arg0) {
		((AutoCompleteTextView)(rootView.findViewById(R.id.emailText))).setText("");
	}
}
