/*
 * Button listener with no action; the AlertDialog still closes after the click.
 */
package com.obridor.tracker.util;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {

	public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}
}
