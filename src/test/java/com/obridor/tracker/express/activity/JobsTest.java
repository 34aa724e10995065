/*
 * Launches the main activity under Robolectric against the test server and drives each user task
 * end to end, through taps, menus, long presses and dialog buttons. Each test then checks the
 * screen, the database, the preferences or the files the server writes. Packages are stored with
 * save() before launch() so the first list shows them. Lookups finish asynchronously, so tests
 * wait with waitForResult or waitUntil before asserting. Server state is prepared through
 * serverShipment, serverAccount and files under SERVER_DATA, and the sync tests read those files
 * back with synced().
 */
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

/** One test for each task the app offers, driven as a user drives the app. */
public class JobsTest extends AppTestCase {

	/**
	 * The test server answers this number with three events, the first listed being "Out for
	 * delivery". Several tests track it.
	 */
	static final String UPS_NO = "1Z999AA10123456784";

	/** Saves a package as the app stores it, before the app is launched. */
	static void save(String carrier, String number, String memo, String lastEvent) {
		// Opens its own database connection, makes sure the carrier table exists, inserts the row
		// and closes again. The activity later opens a database that already holds the row.
		TrackingDatabase db = new TrackingDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.ensureCarrierTable();
		db.insertTracking(new Parcel(carrier, number, memo, 0, false, lastEvent));
		db.close();
	}

	/**
	 * Row and column index the table's TableRow children. In the event table, row 0 is the header,
	 * so event data starts at row 1.
	 */
	static String text(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	void select(Spinner spinner, String carrier) {
		ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
		// getPosition finds the carrier by its display string; a name that is not in the adapter
		// gives -1.
		spinner.setSelection(adapter.getPosition(carrier));
	}

	void track(String carrier, String number, String memo) {
		// Switching to tab 0 first puts the track form on screen. The fields are then filled and
		// the button clicked, as a user would.
		activity.tabHost.setCurrentTab(0);
		select((Spinner) activity.findViewById(R.id.carrierSpinner), carrier);
		((TextView) activity.findViewById(R.id.trackingNoText)).setText(number);
		((EditText) activity.findViewById(R.id.memoText)).setText(memo);
		activity.findViewById(R.id.trackButton).performClick();
	}

	void waitForResult() {
		// The activity shows progressDialog while a lookup runs, and its dismissal is the sign
		// that the result has been applied.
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
		// The number is typed in lower case and comes back in upper case, both in trackedNumber
		// and in the saved row.
		track("UPS", UPS_NO.toLowerCase(), "Gift");
		waitForResult();
		assertEquals(2, PackageTrackerExpress.currentTab);
		TableLayout events = activity.findViewById(R.id.packageTrackingRecordTable);
		// Four rows: the header and the three events of the server's reply.
		assertEquals(4, events.getChildCount());
		// Date and time share one cell, split by a newline, and status and location share the next
		// cell.
		assertEquals("2026-12-14\n08:15", text(events, 1, 0));
		assertEquals("Out for delivery\nDenver, CO", text(events, 1, 1));
		TableLayout summary = activity.findViewById(R.id.packageTrackingExtraInfoTable);
		assertEquals("Summary", text(summary, 0, 0));
		assertEquals("Ship to", text(summary, 1, 0));
		assertEquals("Denver, CO", text(summary, 1, 1));
		// The memo is shown between dashes in the note table.
		assertEquals("- Gift -", text((TableLayout) activity.findViewById(R.id.packageTrackingNoteTable), 0, 0));
		assertEquals(UPS_NO, ((TextView) activity.findViewById(R.id.trackedNumber)).getText().toString());
		// The not-found panel stays invisible when the lookup succeeds.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlPackageInfoNotFound).getVisibility());
		Cursor c = activity.getDatabase().queryAllTrackings();
		assertTrue(c.moveToFirst());
		assertEquals("UPS", c.getString(1));
		assertEquals(UPS_NO, c.getString(2));
		assertEquals("Gift", c.getString(3));
		// The saved status is the first event's text exactly as the server sent it.
		assertEquals("Out for delivery", c.getString(4));
		c.close();
		assertEquals(1, list().getCount());
	}

	@Test
	public void retrack_tracksTheTappedRowAndBackReturnsToPackages() {
		save("SwissPost", "RR123456789CH", "", "");
		launch();
		// Tapping a saved row tracks it again without the form and switches to the info tab.
		// Pressing back from there returns to the package tab instead of finishing.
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
		// longPress picks the row's context-menu item by its title. The Edit dialog then replaces
		// the carrier, number and memo of that same row, leaves a single row, and closes itself.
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
		// Disabling the saved row's carrier after launch makes Edit ask to enable it first.
		// Confirming opens the carrier checklist dialog.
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
		// Confirming deletes the row, shows the removal toast and refreshes the list, which is
		// then empty.
		assertEquals("Remove tracking #", shadowOf(ask).getTitle().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("The tracking number was removed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getCount());
		assertFalse(activity.getDatabase().queryAllTrackings().moveToFirst());
	}

	@Test
	public void customizeCarriers_storesEachFlagAndRebuildsTheSpinner() {
		launch();
		// menu(4) opens the carrier checklist with every box ticked. Unticking two and saving
		// stores 41 - 2 = 39 enabled carriers and rebuilds the static spinner with the same count.
		menu(4);
		Dialog d = ShadowDialog.getLatestDialog();
		CheckBox ups = d.findViewById(R.id.checkboxUPS);
		CheckBox dynamex = d.findViewById(R.id.checkboxDynamex);
		assertTrue(ups.isChecked() && dynamex.isChecked());
		ups.setChecked(false);
		dynamex.setChecked(false);
		d.findViewById(R.id.updateCarrierListButton).performClick();
		assertFalse(d.isShowing());
		java.util.List<String> enabled = java.util.Arrays.asList(activity.getDatabase().getEnabledCarriers());
		assertEquals(39, enabled.size());
		assertFalse(enabled.contains("UPS") || enabled.contains("Dynamex"));
		assertEquals(39, PackageTrackerExpress.carrierSpinner.getCount());
	}

	@Test
	public void customizeCarriers_withNoneTickedIsRefused() {
		launch();
		menu(4);
		Dialog d = ShadowDialog.getLatestDialog();
		// Every checkbox shares the parent of checkboxUPS, so unticking each child of it leaves no
		// carrier selected.
		android.view.ViewGroup boxes = (android.view.ViewGroup) d.findViewById(R.id.checkboxUPS).getParent();
		for (int i = 0; i < boxes.getChildCount(); i++) {
			((CheckBox) boxes.getChildAt(i)).setChecked(false);
		}
		d.findViewById(R.id.updateCarrierListButton).performClick();
		// An empty selection is refused with an alert. The dialog stays open and all 41 flags
		// remain set.
		assertEquals("No carrier enabled", shadowOf(latestAlert()).getTitle().toString());
		assertTrue(d.isShowing());
		assertEquals(41, activity.getDatabase().getEnabledCarriers().length);
	}

	@Test
	public void settings_holdEveryKeyAndLeavingAppliesMemoAndPause() {
		launch();
		menu(3);
		// menu(3) starts PreferenceView. Robolectric only records a started activity, so the test
		// builds it from the recorded intent.
		android.content.Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferenceView.class.getName(), started.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<PreferenceView> c =
				org.robolectric.Robolectric.buildActivity(PreferenceView.class, started).setup();
		PreferenceView prefs = c.get();
		// Each key that Settings reads must exist as a preference on this screen.
		for (String key : new String[] {"packEventTypeKey", "orderPackageKey", "grpCarrierEnabled",
				"notificationEnabledKey", "notificationByVibrateKey", "notificationByLEDKey", "noteShowEnabled",
				"noteOnTopEnabled", "notificationByEmail", "defaultEmail", "isExitEnabled",
				"packRefreshFrequencyKey", "ledColorKey", "notificationBySound"}) {
			assertNotNull(key, prefs.findPreference(key));
		}
		((android.preference.CheckBoxPreference) prefs.findPreference("noteShowEnabled")).setChecked(false);
		((android.preference.ListPreference) prefs.findPreference("packRefreshFrequencyKey")).setValue("60");
		// Leaving the screen applies the changes. The unticked note option clears the static
		// showMemo, and the service's static paused flag is set.
		c.pause().stop().destroy();
		assertFalse(PackageTrackerExpress.showMemo);
		assertTrue(com.obridor.tracker.service.TrackingPingService.paused);
	}

	@Test
	public void syncAccount_refusesEmptyFieldsThenActivatesAndPulls() throws Exception {
		serverAccount("demo@tracker.example", "secret", "K3Y-DEMO-0001");
		java.nio.file.Files.createDirectories(SERVER_DATA.resolve("sync"));
		// A sync file line holds the number, the carrier key and the memo, joined by "@#@".
		java.nio.file.Files.write(SERVER_DATA.resolve("sync/demo@tracker.example.txt"),
				java.util.Collections.singletonList("RR123456789CH@#@swisspost@#@From sync"));
		launch();
		menu(5);
		AlertDialog form = alertTitled("Activate sync account");
		form.findViewById(R.id.syncActivateButton).performClick();
		// Activating with both fields empty is refused with an "Empty fields" alert.
		assertEquals("Empty fields", shadowOf(latestAlert()).getTitle().toString());
		((TextView) form.findViewById(R.id.account_email)).setText("demo@tracker.example");
		((TextView) form.findViewById(R.id.account_password)).setText(" secret ");
		// The password was typed with spaces around it, and activation still succeeds.
		form.findViewById(R.id.syncActivateButton).performClick();
		// On success, the key from the server is stored under sync_key in the registration
		// preferences, and the account's one line is pulled into the list.
		waitUntil(() -> list().getCount() == 1);
		assertEquals("K3Y-DEMO-0001", activity.getSharedPreferences("registration", 0).getString("sync_key", ""));
		Cursor c = activity.getDatabase().queryAllTrackings();
		assertTrue(c.moveToFirst());
		// The lower-case carrier key from the sync line is stored as the carrier's display name.
		assertEquals("SwissPost", c.getString(1));
		assertEquals("RR123456789CH", c.getString(2));
		assertEquals("From sync", c.getString(3));
		c.close();
	}

	@Test
	public void syncAccount_failsOnAWrongPasswordAndTakesReservedCharacters() throws Exception {
		serverAccount("demo@tracker.example", "secret", "K3Y-DEMO-0001");
		// The second account has "+", "&" and "#" in its address and password. Activation passes
		// only when these reach the server intact.
		serverAccount("me+sync@tracker.example", "p&ss#1", "K3Y-PLUS-0002");
		java.nio.file.Files.createDirectories(SERVER_DATA.resolve("sync"));
		java.nio.file.Files.write(SERVER_DATA.resolve("sync/me+sync@tracker.example.txt"),
				java.util.Collections.singletonList(UPS_NO + "@#@ups@#@Plus"));
		launch();
		menu(5);
		AlertDialog form = alertTitled("Activate sync account");
		((TextView) form.findViewById(R.id.account_email)).setText("demo@tracker.example");
		((TextView) form.findViewById(R.id.account_password)).setText("wrong");
		form.findViewById(R.id.syncActivateButton).performClick();
		waitUntil(() -> !activity.progressDialog.isShowing());
		// A wrong password shows "Activation failed" and stores no key.
		assertEquals("Activation failed", shadowOf(latestAlert()).getTitle().toString());
		assertEquals("", activity.getSharedPreferences("registration", 0).getString("sync_key", ""));
		// menu(5) shows the same form again, so the fields found earlier are reused below.
		menu(5);
		((TextView) form.findViewById(R.id.account_email)).setText("me+sync@tracker.example");
		((TextView) form.findViewById(R.id.account_password)).setText("p&ss#1");
		form.findViewById(R.id.syncActivateButton).performClick();
		waitUntil(() -> list().getCount() == 1);
		assertEquals("K3Y-PLUS-0002", activity.getSharedPreferences("registration", 0).getString("sync_key", ""));
	}

	static final String ACCOUNT = "sync@tracker.example";

	/**
	 * Reads the account's file from one server folder, giving an empty list when the server has
	 * not written one.
	 */
	java.util.List<String> synced(String folder) throws Exception {
		java.nio.file.Path f = SERVER_DATA.resolve(folder).resolve(ACCOUNT + ".txt");
		return java.nio.file.Files.exists(f) ? java.nio.file.Files.readAllLines(f) : java.util.Collections.<String>emptyList();
	}

	/**
	 * Registers the account on the server and writes sync_key and sync_email, so the app starts
	 * already signed in and menu(5) syncs directly.
	 */
	void signedIn() throws Exception {
		serverAccount(ACCOUNT, "pw", "SYNC-KEY");
		RuntimeEnvironment.getApplication().getSharedPreferences("registration", 0).edit()
				.putString("sync_key", "SYNC-KEY").putString("sync_email", ACCOUNT).commit();
	}

	@Test
	public void syncPull_addsThePackagesOfTheAccountWithoutDuplicates() throws Exception {
		signedIn();
		java.nio.file.Files.createDirectories(SERVER_DATA.resolve("sync"));
		java.nio.file.Files.write(SERVER_DATA.resolve("sync").resolve(ACCOUNT + ".txt"), java.util.Arrays.asList(
				UPS_NO + "@#@ups@#@Shoes", "794616896420@#@fedex@#@"));
		save("UPS", UPS_NO, "Shoes", "In transit");
		launch();
		menu(5);
		waitUntil(() -> list().getCount() == 2);
		menu(5);
		waitForResult();
		assertEquals(2, list().getCount());
		// Both rows count as undelivered after the pulls.
		assertEquals(2, activity.getDatabase().getUndelivered().size());
	}

	@Test
	public void syncPushRemoveAndArchive_changeTheAccountsListOnTheServer() throws Exception {
		signedIn();
		// Both files are deleted first, so the counts below start from zero.
		java.nio.file.Files.deleteIfExists(SERVER_DATA.resolve("sync").resolve(ACCOUNT + ".txt"));
		java.nio.file.Files.deleteIfExists(SERVER_DATA.resolve("archive").resolve(ACCOUNT + ".txt"));
		save("UPS", UPS_NO, "Shoes", "In transit");
		save("FedEx", "794616896420", "", "delivered");
		launch();
		menu(11);
		waitForResult();
		assertEquals(2, synced("sync").size());
		assertTrue(synced("sync").contains(UPS_NO + "@#@ups@#@Shoes"));
		// The list order is not assumed here, so the test finds the index of the row holding the
		// first saved carrier.
		int ups = ((Parcel) activity.packages.get(0)).getCarrier().equals("UPS") ? 0 : 1;
		longPress(ups, "Remove & Sync");
		click(alertTitled("Remove tracking # & Sync"), DialogInterface.BUTTON_POSITIVE);
		waitForResult();
		assertEquals(1, synced("sync").size());
		assertEquals(1, list().getCount());
		longPress(0, "Archive");
		click(alertTitled("Archive tracking #"), DialogInterface.BUTTON_POSITIVE);
		waitForResult();
		assertEquals(0, synced("sync").size());
		assertEquals(java.util.Collections.singletonList("794616896420@#@fedex@#@"), synced("archive"));
		assertEquals(0, list().getCount());
		// The package is saved again directly, and refreshList picks it up so the row exists for
		// Push.
		save("UPS", UPS_NO, "Shoes", "In transit");
		activity.refreshList();
		longPress(0, "Push");
		waitForResult();
		assertEquals(java.util.Collections.singletonList(UPS_NO + "@#@ups@#@Shoes"), synced("sync"));
	}

	@Test
	public void emailInfo_loadsClearsSavesAndSendsTheResult() throws Exception {
		launch();
		// Tracking first gives the email dialog a result to send.
		track("UPS", UPS_NO, "");
		waitForResult();
		menu(6);
		AlertDialog d = alertTitled("Email Tracking Info");
		TextView email = d.findViewById(R.id.emailText);
		d.findViewById(R.id.loadDefaultEmailButton).performClick();
		// Loading with nothing stored only shows a toast. An invalid address is refused on save,
		// while a valid one that is saved, cleared and loaded back returns the same text.
		assertEquals("No default email was stored, and you can add one.", ShadowToast.getTextOfLatestToast());
		email.setText("not an address");
		d.findViewById(R.id.saveDefaultEmailButton).performClick();
		assertEquals("Please double check email address", ShadowToast.getTextOfLatestToast());
		email.setText("me@home.example");
		d.findViewById(R.id.saveDefaultEmailButton).performClick();
		d.findViewById(R.id.resetEmailButton).performClick();
		assertEquals("", email.getText().toString());
		d.findViewById(R.id.loadDefaultEmailButton).performClick();
		assertEquals("me@home.example", email.getText().toString());
		java.nio.file.Path outbox = java.nio.file.Files.createDirectories(SERVER_DATA.resolve("outbox"));
		// Counting the outbox before sending lets the test expect exactly one new mail, then pick
		// the newest file by modification time.
		long before = java.nio.file.Files.list(outbox).count();
		d.findViewById(R.id.sendEmailButton).performClick();
		waitUntil(() -> "Tracking info was sent to me@home.example".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 1, java.nio.file.Files.list(outbox).count());
		java.nio.file.Path mail = java.nio.file.Files.list(outbox)
				.max(java.util.Comparator.comparing(p -> p.toFile().lastModified())).get();
		String html = new String(java.nio.file.Files.readAllBytes(mail));
		// The mail body holds the tracked number and the first event's status.
		assertTrue(html.contains(UPS_NO) && html.contains("Out for delivery"));
	}

	/** Gives the server's shipment one event with that description. */
	static void shipment(String carrier, String number, String description) throws Exception {
		// activityList holds one PackageActivity object, not an array, and extraInfoList is an
		// empty string. The description becomes that event's status.
		serverShipment(carrier, number, "{\"delivered\":\"false\",\"activityList\":{\"PackageActivity\":"
				+ "{\"date\":\"2026-12-15\",\"time\":\"10:00\",\"location\":\"Basel, BS\",\"description\":\""
				+ description + "\"}},\"extraInfoList\":\"\"}");
	}

	@Test
	public void checkAll_reportsNoNewStatusThenAChangedOne() throws Exception {
		shipment("swisspost", "RR000000003CH", "In transit");
		save("SwissPost", "RR000000003CH", "", "In transit");
		launch();
		menu(8);
		waitForResult();
		assertEquals("No new status", shadowOf(latestAlert()).getTitle().toString());
		shipment("swisspost", "RR000000003CH", "Out for delivery");
		menu(8);
		waitForResult();
		Dialog changes = ShadowDialog.getLatestDialog();
		assertTrue(changes instanceof NotificationDialog);
		ListView entries = changes.findViewById(R.id.notificationListView);
		assertEquals(1, entries.getCount());
		assertEquals("out for delivery", statusOf(activity.getDatabase(), "RR000000003CH"));
		// A package with another carrier, saved after launch, is picked up by the next check
		// without relaunching.
		shipment("swedenpost", "RR000000010SE", "Out for delivery");
		save("SwedenPost", "RR000000010SE", "", "In transit");
		menu(8);
		waitForResult();
		assertEquals("out for delivery", statusOf(activity.getDatabase(), "RR000000010SE"));
	}

	@Test
	public void notifications_listEachChangeAndTappingOneOpensItsTracking() {
		// The key uses the memo::number::carrier form that NotificationItemClickListener splits.
		// Its memo part ends in a space, which the listener trims.
		com.obridor.tracker.service.TrackingPingService.pendingUpdates.put("Gift ::RR123456789CH::SwissPost", "In transit - Bern, BE");
		// Launching while an update is pending shows NotificationDialog straight away.
		launch();
		Dialog changes = ShadowDialog.getLatestDialog();
		assertTrue(changes instanceof NotificationDialog);
		ListView entries = changes.findViewById(R.id.notificationListView);
		View row = entries.getAdapter().getView(0, null, entries);
		assertEquals("Gift ::RR123456789CH::SwissPost", ((TextView) row.findViewById(R.id.notification_info_name)).getText().toString());
		entries.performItemClick(row, 0, 0);
		android.content.Intent popup = null;
		// The popup starts only after the lookup finishes, so the loop polls for up to 20000 ms
		// for the started intent, yielding through waitUntil on each round.
		long end = System.currentTimeMillis() + 20000;
		while (popup == null && System.currentTimeMillis() < end) {
			waitUntil(() -> true);
			popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(PopupTrackingInfoActivity.class.getName(), popup.getComponent().getClassName());
		PopupTrackingInfoActivity p = org.robolectric.Robolectric.buildActivity(PopupTrackingInfoActivity.class, popup).setup().get();
		TableLayout events = p.findViewById(R.id.popPackageTrackingRecordTable);
		assertEquals("In transit\nBern, BE", text(events, 1, 1));
		// The memo, trimmed by the listener, reaches the popup's note table as "- Gift -".
		assertEquals("- Gift -", text((TableLayout) p.findViewById(R.id.popPackageTrackingNoteTable), 0, 0));
		assertEquals("RR123456789CH", ((TextView) p.findViewById(R.id.popTrackedNumber)).getText().toString());
	}

	@Test
	public void backgroundCheck_setsTheAlarmPollsStoresAndNotifies() throws Exception {
		shipment("swisspost", "RR000000004CH", "Delivered");
		save("SwissPost", "RR000000004CH", "", "In transit");
		android.app.Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new android.content.Intent("com.obridor.ACTION_REFRESH_PACKAGE_ALARM"));
		waitUntil(() -> true);
		android.content.Intent started = shadowOf(app).getNextStartedService();
		assertEquals(com.obridor.tracker.service.TrackingPingService.class.getName(), started.getComponent().getClassName());
		// Robolectric records the started service but does not run it, so the service is built and
		// given a start command here.
		org.robolectric.Robolectric.buildService(com.obridor.tracker.service.TrackingPingService.class, started)
				.create().startCommand(0, 1);
		assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());
		android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
		waitUntil(() -> shadowOf(nm).getNotification(1) != null);
		assertEquals("1 package(s) with new tracking status",
				shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
		TrackingDatabase db = new TrackingDatabase(app);
		db.open();
		// The stored status is the raw "Delivered", as the server sent it.
		assertEquals("Delivered", statusOf(db, "RR000000004CH"));
		db.close();
		// With an empty memo, the pending-update key is just number::carrier, the two-part form.
		assertTrue(com.obridor.tracker.service.TrackingPingService.pendingUpdates.containsKey("RR000000004CH::SwissPost"));
		// the worker thread sends the broadcast and releases its wake lock after the notification
		waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "New_Package_Event_Found".equals(i.getAction())));
		waitUntil(() -> !org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void backgroundCheck_withNothingUndeliveredLeavesTheAppOpen() {
		launch();
		RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("com.obridor.ACTION_REFRESH_PACKAGE_ALARM"));
		waitUntil(() -> true);
		assertFalse(activity.isFinishing());
	}

	/**
	 * Scans every row and keeps the status, from column 4, of the last row whose number matches.
	 * Returns null when no row matches.
	 */
	static String statusOf(TrackingDatabase db, String number) {
		Cursor c = db.queryAllTrackings();
		String status = null;
		while (c.moveToNext()) {
			if (number.equals(c.getString(2))) {
				status = c.getString(4);
			}
		}
		c.close();
		return status;
	}

	/**
	 * Runs with the PlaceTable shadow in place. For the three-event package, the map gets 6
	 * PackageMarkerOverlay and 2 RouteOverlay overlays.
	 */
	@Test
	@org.robolectric.annotation.Config(shadows = com.obridor.tracker.testing.PlaceTable.class)
	public void routeMap_geocodesThePlacesAndDrawsMarkersAndLines() {
		launch();
		track("UPS", UPS_NO, "");
		waitForResult();
		menu(9);
		android.content.Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PackageRouteMapActivity.class.getName(), started.getComponent().getClassName());
		PackageRouteMapActivity map = org.robolectric.Robolectric.buildActivity(PackageRouteMapActivity.class, started).setup().get();
		com.google.android.maps.MapView view = map.findViewById(R.id.route_map);
		int markers = 0, lines = 0;
		for (com.google.android.maps.Overlay o : view.getOverlays()) {
			markers += o instanceof PackageMarkerOverlay ? 1 : 0;
			lines += o instanceof RouteOverlay ? 1 : 0;
		}
		assertEquals(6, markers);
		assertEquals(2, lines);
	}

	@Test
	@org.robolectric.annotation.Config(shadows = com.obridor.tracker.testing.PlaceTable.class)
	public void routeMap_centresALongRouteOnItsStops() throws Exception {
		// Twelve events whose locations share one place after the "/" make a long route. The point
		// passed to toPixels must land at the view's centre within one pixel.
		StringBuilder events = new StringBuilder();
		for (int i = 1; i <= 12; i++) {
			events.append(i > 1 ? "," : "").append("{\"date\":\"2026-12-").append(10 + i)
					.append("\",\"time\":\"10:00\",\"location\":\"Hub ").append(i).append("/Denver, CO\",\"description\":\"Sorted\"}");
		}
		serverShipment("ups", "1Z999AA10123456785", "{\"delivered\":\"true\",\"activityList\":{\"PackageActivity\":["
				+ events + "]},\"extraInfoList\":\"\"}");
		launch();
		track("UPS", "1Z999AA10123456785", "");
		waitForResult();
		menu(9);
		PackageRouteMapActivity map = org.robolectric.Robolectric.buildActivity(PackageRouteMapActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		com.google.android.maps.MapView view = map.findViewById(R.id.route_map);
		android.graphics.Point centre = view.getProjection().toPixels(
				new com.google.android.maps.GeoPoint((int) (39.74 * 1E6), (int) (-104.99 * 1E6)), null);
		assertEquals(view.getWidth() / 2.0, centre.x, 1);
		assertEquals(view.getHeight() / 2.0, centre.y, 1);
	}

	@Test
	public void carrierSite_opensTheCarriersPageForTheNumber() {
		launch();
		track("UPS", UPS_NO, "");
		waitForResult();
		menu(10);
		// menu(10) starts PackageWebViewActivity, which is built here by hand. Its WebView must
		// load the carrier's tracking page with the number as the last query value.
		android.content.Intent started = shadowOf(activity).getNextStartedActivity();
		PackageWebViewActivity web = org.robolectric.Robolectric.buildActivity(PackageWebViewActivity.class, started).setup().get();
		String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://wwwapps.ups.com/WebTracking/processInputRequest?sort_by=status&tracknums_displayed=1&"));
		assertTrue(url.endsWith("InquiryNumber1=" + UPS_NO));
	}

	@Test
	public void barcode_resultFillsTheTrackingField() {
		launch();
		menu(0);
		// menu(0) starts the scanner's SCAN action for a result and switches to the track tab. The
		// returned SCAN_RESULT extra then fills the number field.
		org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals("trackPackageTab", activity.tabHost.getCurrentTabTag());
		android.content.Intent result = new android.content.Intent().putExtra("SCAN_RESULT", UPS_NO);
		shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK, result);
		assertEquals(UPS_NO, ((TextView) activity.findViewById(R.id.trackingNoText)).getText().toString());
	}

	@Test
	public void barcode_withNoScannerOffersToInstallOne() {
		launch();
		// checkActivities(true) makes intents with no matching activity throw, so the app behaves
		// as if no scanner is installed. It is turned off again before the install button, so the
		// market intent gets recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(0);
		AlertDialog ask = alertTitled("Install Barcode Scanner?");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.google.zxing.client.android",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void about_showsTheVersionAndUpgradeOpensTheMarket() {
		launch();
		menu(1);
		AlertDialog about = alertTitled("About");
		// The About message starts with the app name and version line. Its negative button is
		// Upgrade, and menu(12) opens the same listing.
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Package Tracker Express v1.0\n"));
		click(about, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://details?id=com.obridor.tracker.activity", shadowOf(activity).getNextStartedActivity().getDataString());
		menu(12);
		assertEquals("market://details?id=com.obridor.tracker.activity", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void rate_isAskedOnEveryFiftiethResult() {
		// Starting at 48, the first result raises the count to 49 without a prompt, and the second
		// raises it to 50, which shows the prompt. Launch itself adds nothing, as the case
		// starting at 49 also shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 48).commit();
		launch();
		track("UPS", UPS_NO, "");
		waitForResult();
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& "Rate the app".contentEquals(shadowOf((AlertDialog) d).getTitle())));
		track("UPS", UPS_NO, "");
		waitForResult();
		AlertDialog rate = alertTitled("Rate the app");
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.obridor.tracker.express.activity", shadowOf(activity).getNextStartedActivity().getDataString());
		// Accepting opens the store listing and sets dontshowagain, so the prompt is not shown
		// again.
		assertTrue(activity.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
	}

	@Test
	public void rate_withNoStoreAppClosesThePrompt() {
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 49).commit();
		launch();
		track("UPS", UPS_NO, "");
		waitForResult();
		AlertDialog rate = alertTitled("Rate the app");
		// With checkActivities on, the market intent cannot resolve. The prompt still closes and
		// the flag is still set.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertFalse(rate.isShowing());
		assertTrue(activity.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
	}

	@Test
	public void back_confirmsThenResetsAndExitsKeepingThePackages() {
		// isExitEnabled makes back ask before leaving. The negative button keeps the app open,
		// while the positive one resets and finishes it, storing start_tab 1 and keeping the saved
		// package.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("isExitEnabled", true).commit();
		save("UPS", UPS_NO, "", "");
		launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = alertTitled("Package Tracker Express");
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(1, activity.getSharedPreferences("registration", 0).getInt("start_tab", 0));
		assertEquals(1, activity.getDatabase().getUndelivered().size());
	}
}
