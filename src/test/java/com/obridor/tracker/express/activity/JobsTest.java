package com.obridor.tracker.express.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obridor.tracker.data.TrackingDatabase;
import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/JOBS.md, driven as a user drives the app. */
public class JobsTest extends AppTestCase {

	static final String UPS_NO = "1Z999AA10123456784";

	/** Saves a package as the app stores it, before the app is launched. */
	static void save(String carrier, String number, String memo, String lastEvent) {
		TrackingDatabase db = new TrackingDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.ensureCarrierTable();
		db.insertTracking(new Parcel(carrier, number, memo, 0, false, lastEvent));
		db.close();
	}

	static String text(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	void select(Spinner spinner, String carrier) {
		ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
		spinner.setSelection(adapter.getPosition(carrier));
	}

	void track(String carrier, String number, String memo) {
		activity.tabHost.setCurrentTab(0);
		select((Spinner) activity.findViewById(R.id.carrierSpinner), carrier);
		((TextView) activity.findViewById(R.id.trackingNoText)).setText(number);
		((EditText) activity.findViewById(R.id.memoText)).setText(memo);
		activity.findViewById(R.id.trackButton).performClick();
	}

	void waitForResult() {
		waitUntil(() -> !activity.progressDialog.isShowing());
	}

	ListView list() {
		return activity.findViewById(R.id.package_list);
	}

	@Test
	public void start_showsTabsCarriersAndSavedPackages() {
		save("UPS", UPS_NO, "Gift", "In transit");
		launch();
		TabHost tabs = activity.findViewById(R.id.Tabhost);
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertEquals("myPackageTab", tabs.getCurrentTabTag());
		Spinner carriers = activity.findViewById(R.id.carrierSpinner);
		assertEquals(activity.getDatabase().getEnabledCarriers().length, carriers.getCount());
		assertEquals(41, carriers.getCount());
		assertEquals(1, list().getCount());
		View row = list().getAdapter().getView(0, null, list());
		assertEquals("Gift", ((TextView) row.findViewById(R.id.manage_item_text)).getText().toString());
		assertEquals(UPS_NO, ((TextView) row.findViewById(R.id.track_memo_text)).getText().toString());
	}

	@Test
	public void track_showsEventsSummaryAndMemoAndSavesThePackage() {
		launch();
		track("UPS", UPS_NO.toLowerCase(), "Gift");
		waitForResult();
		assertEquals(2, PackageTrackerExpress.currentTab);
		TableLayout events = activity.findViewById(R.id.packageTrackingRecordTable);
		assertEquals(4, events.getChildCount());
		assertEquals("2026-12-14\n08:15", text(events, 1, 0));
		assertEquals("Out for delivery\nDenver, CO", text(events, 1, 1));
		TableLayout summary = activity.findViewById(R.id.packageTrackingExtraInfoTable);
		assertEquals("Summary", text(summary, 0, 0));
		assertEquals("Ship to", text(summary, 1, 0));
		assertEquals("Denver, CO", text(summary, 1, 1));
		assertEquals("- Gift -", text((TableLayout) activity.findViewById(R.id.packageTrackingNoteTable), 0, 0));
		assertEquals(UPS_NO, ((TextView) activity.findViewById(R.id.trackedNumber)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlPackageInfoNotFound).getVisibility());
		Cursor c = activity.getDatabase().queryAllTrackings();
		assertTrue(c.moveToFirst());
		assertEquals("UPS", c.getString(1));
		assertEquals(UPS_NO, c.getString(2));
		assertEquals("Gift", c.getString(3));
		assertEquals("Out for delivery", c.getString(4));
		c.close();
		assertEquals(1, list().getCount());
	}

	@Test
	public void retrack_tracksTheTappedRowAndBackReturnsToPackages() {
		save("SwissPost", "RR123456789CH", "", "");
		launch();
		list().performItemClick(list().getChildAt(0), 0, 0);
		waitForResult();
		assertEquals("myPackageInfoTab", activity.tabHost.getCurrentTabTag());
		TableLayout events = activity.findViewById(R.id.packageTrackingRecordTable);
		assertEquals("In transit\nBern, BE", text(events, 1, 1));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("myPackageTab", activity.tabHost.getCurrentTabTag());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void edit_updatesCarrierNumberAndMemoOfTheRow() {
		save("UPS", UPS_NO, "old", "In transit");
		launch();
		longPress(0, "Edit");
		AlertDialog d = latestAlert();
		select((Spinner) d.findViewById(R.id.edit_carrierSpinner), "FedEx");
		((TextView) d.findViewById(R.id.edit_trackingNoText)).setText("794616896420");
		((TextView) d.findViewById(R.id.edit_memoText)).setText("new memo");
		d.findViewById(R.id.edit_updateButton).performClick();
		Cursor c = activity.getDatabase().queryAllTrackings();
		assertTrue(c.moveToFirst());
		assertEquals("FedEx", c.getString(1));
		assertEquals("794616896420", c.getString(2));
		assertEquals("new memo", c.getString(3));
		assertEquals(1, c.getCount());
		c.close();
		assertFalse(d.isShowing());
	}

	@Test
	public void edit_ofACarrierNotEnabledOffersTheCarrierList() {
		save("UPS", UPS_NO, "", "");
		launch();
		activity.getDatabase().setCarrierStatus("UPS", "disable");
		longPress(0, "Edit");
		AlertDialog ask = alertTitled("Enable Carrier First");
		click(ask, DialogInterface.BUTTON_POSITIVE);
		Dialog carriers = ShadowDialog.getLatestDialog();
		assertNotNull(carriers.findViewById(R.id.checkboxUPS));
		assertTrue(carriers.isShowing());
	}

	@Test
	public void remove_asksDeletesTheRowAndShowsTheToast() {
		save("UPS", UPS_NO, "", "");
		launch();
		longPress(0, "Remove");
		AlertDialog ask = latestAlert();
		assertEquals("Remove tracking #", shadowOf(ask).getTitle().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("The tracking number was removed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getCount());
		assertFalse(activity.getDatabase().queryAllTrackings().moveToFirst());
	}
}
