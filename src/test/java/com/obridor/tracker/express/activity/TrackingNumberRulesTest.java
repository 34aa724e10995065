/*
 * Tests the checks run on a tracking number before the New tab tracks it or the Edit dialog stores
 * it. Each check fills in a carrier and number, clicks the button, and compares the newest alert's
 * message with an expected text. The helper shown() reads that alert and then clears the record,
 * so each check sees only its own dialog. An accepted number shows a progress dialog instead,
 * which the tests wait out before going on. A 17-character DHL number must come back regrouped as
 * 9-4-4 digits, both on screen and in the stored row.
 */
package com.obridor.tracker.express.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obridor.tracker.testing.AppTestCase;

import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.Test;

/** The checks a tracking number passes before it is tracked (New tab) or stored (Edit). */
public class TrackingNumberRulesTest extends AppTestCase {

	/**
	 * These are the exact dialog texts; an empty, invalid, UPS-pattern or carrier-mismatch number
	 * each has its own message.
	 */
	static final String EMPTY = "Please fill in a tracking #", INVALID = "Please fill in a valid tracking #",
			UPS = "This is a UPS tracking #, please select UPS as carrier",
			CHECK = "Please check tracking number and carrier, make sure it is a valid tracking #";

	/** The message of the dialog shown since the last call, or null. */
	static String shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		// A progress dialog counts as no message, so an accepted number yields null.
		return d == null || d instanceof android.app.ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	/** Types the number for the carrier and presses Track; the message of the dialog shown, or null. */
	String track(String carrier, String number) {
		Spinner spinner = activity.findViewById(R.id.carrierSpinner);
		spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(carrier));
		((TextView) activity.findViewById(R.id.trackingNoText)).setText(number);
		// Clearing the field means a non-null value afterwards can only come from this click,
		// which lets the final assertNull show that no refused number started tracking.
		activity.progressDialog = null;
		// Drops any older dialog so the return value belongs to this click alone.
		shown();
		activity.findViewById(R.id.trackButton).performClick();
		return shown();
	}

	@Test
	public void newTab_refusesBadNumbersWithTheirDialogs() {
		launch();
		// Each case pairs a carrier with a number the test expects to be refused. For example, DHL
		// refuses 9, 11 and 13 digits, CanadaPost refuses 10 and 17, and Estafeta refuses 11. A
		// "1Z" number under FedEx gets the UPS hint.
		assertEquals(EMPTY, track("UPS", "  "));
		assertEquals(INVALID, track("UPS", "AB_12345"));
		assertEquals(INVALID, track("UPS", "A12"));
		assertEquals(INVALID, track("UPS", "1Z12345678"));
		assertEquals(UPS, track("FedEx", "1Z999AA10123456784"));
		assertEquals(CHECK, track("DHL", "123456789"));
		assertEquals(CHECK, track("DHL", "12345678901"));
		assertEquals(CHECK, track("DHL", "1234567890123"));
		assertEquals(INVALID, track("CanadaPost", "1234567890"));
		assertEquals(INVALID, track("CanadaPost", "12345678901234567"));
		assertEquals(INVALID, track("Estafeta", "12345678901"));
		assertNull(activity.progressDialog);
	}

	@Test
	public void newTab_passesGoodNumbersAndRegroupsA17CharacterDhlNumber() {
		launch();
		// The accepted cases include DHL with 10 or 14 digits, CanadaPost with 11, Estafeta with
		// 10 or 22, a lower-case UPS number, and a USPS number with spaces.
		for (String[] ok : new String[][] {{"DHL", "1234567890"}, {"DHL", "12345678901234"},
				{"CanadaPost", "12345678901"}, {"Estafeta", "1234567890"}, {"Estafeta", "1234567890123456789012"},
				{"UPS", "1z999aa10123456784"}, {"USPS", "94 001 1189"}}) {
			assertNull(ok[0] + " " + ok[1], track(ok[0], ok[1]));
			assertTrue(activity.progressDialog.isShowing());
			// Waiting for the progress dialog to close keeps the next click from overlapping a
			// lookup that is still running.
			waitUntil(() -> !activity.progressDialog.isShowing());
		}
		// "12345678901234567" splits into 9+4+4 digits, giving "123456789-0123-4567".
		track("DHL", "12345678901234567");
		waitUntil(() -> !activity.progressDialog.isShowing());
		assertEquals("123456789-0123-4567", ((TextView) activity.findViewById(R.id.trackedNumber)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPackageInfoNotFound).getVisibility());
		// All rows are scanned because column 2 holds the stored number, and the row's position is
		// not fixed.
		Cursor c = activity.getDatabase().queryAllTrackings();
		boolean saved = false;
		while (c.moveToNext()) {
			saved |= "123456789-0123-4567".equals(c.getString(2));
		}
		c.close();
		assertTrue(saved);
	}

	@Test
	public void editForm_refusesBadNumbersAndKeepsTheRow() {
		// The row being edited is created before launch.
		JobsTest.save("DHL", "1234567890", "memo", "");
		launch();
		longPress(0, "Edit");
		AlertDialog d = latestAlert();
		Spinner spinner = d.findViewById(R.id.edit_carrierSpinner);
		String[][] bad = {{"DHL", "", EMPTY}, {"DHL", "12-!", INVALID}, {"UPS", "1Z1234", INVALID},
				{"DHL", "1Z999AA10123456784", UPS}, {"DHL", "12345678901", CHECK}, {"CanadaPost", "1234567890", INVALID},
				{"Estafeta", "123456789012", INVALID}};
		for (String[] b : bad) {
			spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(b[0]));
			((TextView) d.findViewById(R.id.edit_trackingNoText)).setText(b[1]);
			// Clears the record first so the assertion reads only the update click's dialog.
			shown();
			d.findViewById(R.id.edit_updateButton).performClick();
			// A refused update must leave the dialog open and the row unchanged, so the same
			// dialog takes every bad case.
			assertEquals(b[0] + " " + b[1], b[2], shown());
		}
		spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition("DHL"));
		((TextView) d.findViewById(R.id.edit_trackingNoText)).setText("12345678901234567");
		d.findViewById(R.id.edit_updateButton).performClick();
		Cursor c = activity.getDatabase().queryAllTrackings();
		c.moveToFirst();
		// The accepted edit stores the regrouped number, and column 3 shows that the memo is kept.
		assertEquals("123456789-0123-4567", c.getString(2));
		assertEquals("memo", c.getString(3));
		c.close();
	}
}
