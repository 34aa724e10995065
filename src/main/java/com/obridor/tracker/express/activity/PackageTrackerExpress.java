/*
 * Runs the main tracking screen, which has three tabs: one for entering a tracking number, one
 * listing saved packages from TrackingDatabase, and one showing a shipment's events. Lookups, sync
 * pushes, pulls, deletions, archives, account checks and bulk status checks each start a task on a
 * new Thread, together with an ExpressResultHandler built with a numeric code. handleResult
 * branches on that same code to dismiss progressDialog and update views, the database and
 * preferences. Much of the state is static and outlives an activity instance. currentTab and
 * pendingTab steer the Back key and option-menu visibility, and trackInfo keeps the last shipment
 * so onCreate can redraw it. The "registration" preferences hold the start tab, the sync key and
 * email, the registration flag and the API key.
 */
package com.obridor.tracker.express.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obridor.tracker.data.TrackingDatabase;
import com.obridor.tracker.data.TrackingItemAdapter;
import com.obridor.tracker.email.ClearEmailListener;
import com.obridor.tracker.email.DialogButtonListener;
import com.obridor.tracker.email.LoadDefaultEmailListener;
import com.obridor.tracker.email.SaveEmailListener;
import com.obridor.tracker.email.SubmitEmailListener;
import com.obridor.tracker.email.TrackingFormListener;
import com.obridor.tracker.handler.ExpressResultHandler;
import com.obridor.tracker.model.CarrierIcon;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.service.FetchSyncTask;
import com.obridor.tracker.service.RefreshPackagesTask;
import com.obridor.tracker.service.SyncArchiveTask;
import com.obridor.tracker.service.SyncDeleteTask;
import com.obridor.tracker.service.SyncPushTask;
import com.obridor.tracker.service.TrackShipmentTask;
import com.obridor.tracker.service.TrackingPingService;
import com.obridor.tracker.service.VerifyAccountTask;
import com.obridor.tracker.util.BarcodeScanner;
import com.obridor.tracker.util.RateAppDialog;
import com.obridor.tracker.util.ScanResult;
import com.obridor.tracker.util.Settings;
import com.obridor.tracker.util.TrackingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PackageTrackerExpress extends Activity implements
		View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemSelectedListener, TabHost.OnTabChangeListener {
	/**
	 * Opened in onCreate and closed in onDestroy; the package list, carriers and memos are all
	 * read through it.
	 */
	TrackingDatabase database;
	/**
	 * Cursor behind the latest refreshList; each refresh stops managing it, closes it and replaces
	 * it.
	 */
	private Cursor cursor;
	ArrayAdapter carrierAdapter;
	private Button trackButton;
	private Button resetButton;
	private TextView trackingNoInput;
	public static Spinner carrierSpinner;
	private ListView packageList;
	/**
	 * Parcels in cursor order, rebuilt by refreshList. Context menu positions index straight into
	 * it, so its order must match the adapter given to packageList.
	 */
	final LinkedList packages = new LinkedList();

	TabHost tabHost;
	/**
	 * Read from Settings in onCreate; when false, refreshList blanks every memo before building
	 * the rows.
	 */
	public static boolean showMemo = true;
	private boolean isNewTrack;
	/**
	 * Index of the visible tab: 0 New, 1 Packages, 2 Info, kept up to date by onTabChanged.
	 * Because it is static, a recreated activity reopens on the tab last shown in the same
	 * process.
	 */
	public static int currentTab = 1;
	/**
	 * Tab that Back returns to from the Info tab; 2 means there is none. onClick sets it to 0
	 * after starting a lookup from the New tab.
	 */
	public static int pendingTab = 2;
	private InputMethodManager inputMethodManager;
	private TableLayout packageRecordTable;
	private TableLayout extraInfoTable;
	private TableLayout noteTable;
	private RelativeLayout headerLayout;
	private LinearLayout notFoundLayout;
	/**
	 * Maps each drawn event index to its row in packageRecordTable. Its size tells handleResult
	 * how many rows to remove before drawing the next result.
	 */
	private Map rowMap;
	public static Parcel selectedPackage;
	/**
	 * Date column width in pixels. measureDateColumn recomputes it for every result, and the
	 * status and detail columns get the screen width minus this value.
	 */
	private int columnWidth = 110;
	private DisplayMetrics displayMetrics;
	public static String androidId;
	public static String supportNumber;
	private ImageView trackedCarrierIcon;
	private TextView trackedNumberText;
	ProgressDialog progressDialog;
	/**
	 * Last shipment handed to handleResult. It is static, so onCreate can redraw it and
	 * onPrepareOptionsMenu can inspect its events.
	 */
	public static Shipment trackInfo = new Shipment();
	/**
	 * Time of the last ping-service start check in this process; 0 until the first onCreate.
	 */
	private static long lastServiceStart = 0;
	/**
	 * Refreshed from the "apikey" preference on each trackPackage call, with "key" as the default.
	 */
	public static String apiKey = "";
	private PackageReceiver packageReceiver;
	NotificationManager notificationManager;
	private String trackingNo;
	private static String versionName;
    public static String deviceId = "";
    private MenuItem emailItem, syncPullItem, mapItem, settingItem, cleanEventsItem, aboutItem, carrierSiteItem, barcodeItem, pushAllItem;
    AdView adView;
    
	/**
	 * Builds the tabs and views, opens the database, restores the start tab, may start the ping
	 * service, fills the package list and loads an ad.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar ab = getActionBar();
            ab.hide();
            ab.show();
        }
        
		displayMetrics = this.getResources().getDisplayMetrics();
		// The database must be open before the spinner, the carrier check and refreshList query
		// it.
		database = new TrackingDatabase(
				PackageTrackerExpress.this);
		database.open();
		database.ensureCarrierTable();
		// Dynamex is added, enabled, to a carrier list that lacks it; a flag the user saved for it
		// stays as saved.
		database.addCarrierIfMissing("Dynamex");

		tabHost = (TabHost) findViewById(R.id.Tabhost);
		tabHost.setup();

		TabHost.TabSpec spec;
		spec = tabHost.newTabSpec("trackPackageTab");
		spec.setContent(R.id.trackPackage);
		spec.setIndicator("New", getResources().getDrawable(R.drawable.search));
		// The spinner lists only enabled carriers, so the choices saved from createCarrierDialog
		// decide which carriers can be tracked.
		carrierSpinner = (Spinner) findViewById(R.id.carrierSpinner);
		carrierAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, database.getEnabledCarriers());
		carrierAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carrierSpinner.setAdapter(carrierAdapter);

		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("myPackageTab");
		spec.setContent(R.id.myPackage);
		spec.setIndicator("Packages",
				getResources().getDrawable(R.drawable.icon_package));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("myPackageInfoTab");
		spec.setContent(R.id.myPackageTrackInfo);
		spec.setIndicator("Info", getResources().getDrawable(
				R.drawable.location));
		tabHost.addTab(spec);

		// Registered before setCurrentTab, so switching away from the first tab runs onTabChanged.
		// That keeps currentTab in step and loads an ad.
		tabHost.setOnTabChangedListener(this);

		// restore
		SharedPreferences settings = getSharedPreferences("registration", MODE_PRIVATE);
		// start_tab is 1 only after resetAndExit has run. The next launch then opens on Packages
		// and writes 0 back. With 0, the static currentTab left from earlier in the process is
		// used as is.
		int startTab = settings.getInt("start_tab", 0);
		if (startTab == 1) {
			PackageTrackerExpress.currentTab = 1;
			saveStartTab(0);
		}

		tabHost.setCurrentTab(PackageTrackerExpress.currentTab);

		trackButton = (Button) findViewById(R.id.trackButton);
		trackButton.setOnClickListener(this);

		resetButton = (Button) findViewById(R.id.restButton);
		resetButton.setOnClickListener(this);

		packageList = (ListView) findViewById(R.id.package_list);
		packageList
				.setOnItemClickListener(new TrackingItemClickListener(this));
		// Long-pressing a list row opens the menu built in onCreateContextMenu.
		registerForContextMenu(packageList);
		trackingNoInput = (AutoCompleteTextView) findViewById(R.id.trackingNoText);
		trackingNoInput.setOnKeyListener(new EnterKeyListener(this));

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		packageRecordTable = (TableLayout) findViewById(R.id.packageTrackingRecordTable);
		extraInfoTable = (TableLayout) findViewById(R.id.packageTrackingExtraInfoTable);
		noteTable = (TableLayout) findViewById(R.id.packageTrackingNoteTable);
		headerLayout = (RelativeLayout) findViewById(R.id.r1TrackPackageHeader);
		notFoundLayout = (LinearLayout) findViewById(R.id.rlPackageInfoNotFound);
		trackedCarrierIcon = (ImageView) findViewById(R.id.trackedCarrierIcon);
		trackedNumberText = (TextView) findViewById(R.id.trackedNumber);

		rowMap = new HashMap();
		// The result views stay hidden until handleResult fills them for a type 1 result.
		packageRecordTable.setVisibility(View.INVISIBLE);
		extraInfoTable.setVisibility(View.INVISIBLE);
		noteTable.setVisibility(View.INVISIBLE);
		headerLayout.setVisibility(View.INVISIBLE);

		showMemo = Settings
				.getInstance(PackageTrackerExpress.this).isNoteShowEnabled();
		extraInfoEnabled = Settings
				.getInstance(PackageTrackerExpress.this)
				.isNoteOnTop();

		refreshList();

		supportNumber = "YOUR_PROJECT_NUMBER";

		// A shipment kept from an earlier instance is redrawn through the result path.
		// progressDialog is null here, so that path does not force currentTab to 2.
		if (trackInfo.getEvents() != null) {
			handleResult(trackInfo, 1);
		}

		// Ten days is 864,000,000 ms. lastServiceStart is static and starts at 0, so the first
		// onCreate in each process passes this check. The timestamp is updated even when
		// notifications are off, so the next start waits another ten days.
		if (System.currentTimeMillis() - lastServiceStart > 1000 * 60 * 60
				* 24 * 10) {
			// every 10 days start the service
			if ((Settings
					.getInstance(PackageTrackerExpress.this).isNotificationEnabled())) {
				Intent intent = new Intent(PackageTrackerExpress.this,
						TrackingPingService.class);
				startService(intent);
			}
			lastServiceStart = System.currentTimeMillis();
		}

		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		try {
			PackageInfo pInfo = PackageTrackerExpress.this.getPackageManager()
					.getPackageInfo(PackageTrackerExpress.this.getPackageName(),
							0);
			// Shown in the About dialog; if the lookup fails the field keeps its earlier value.
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("Package Tracker Express", String.valueOf(e.getMessage()));
		}

		try {
			androidId = android.provider.Settings.Secure.getString(this.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// If reading ANDROID_ID throws, a random UUID is used, which changes on every run that
			// fails this way.
			androidId = UUID.randomUUID().toString();
		}

        try {
        	// deviceId is filled only once per process. It is built from a string resource with
        	// the character at index 21 removed and then Base64-decoded; any exception leaves it
        	// unchanged.
        	if (deviceId == null || deviceId.length() == 0) {
	    		StringBuffer b = new StringBuffer(getText(R.string.SM).toString());
	    		b.deleteCharAt(21);
	    		deviceId = com.obridor.tracker.util.Base64Decoder.decode(b.toString());
        	}
        } catch (Exception e) {
        }

        adView = (AdView)this.findViewById(R.id.adView);
        adView.setBackgroundColor(Color.TRANSPARENT);
		// onTabChanged later replaces this listener with a SecondaryAdListener and loads a fresh
		// ad on each tab switch.
		adView.setAdListener(new PrimaryAdListener(this));
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Stores the tab flag that onCreate reads on the next launch; commit writes it synchronously.
	 */
	private void saveStartTab(int s) {
		SharedPreferences settings = getSharedPreferences("registration", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("start_tab", s);
		editor.commit();
	}

	/**
	 * Child 0 is the title row and is skipped; each even-indexed row turns grey and odd rows are
	 * left as they are. For five children, rows 2 and 4 are grey. It runs after every added row,
	 * so rows already grey are painted again.
	 */
	private static void stripeRows(TableLayout tl) {
		for (int i = 1, n = tl.getChildCount(); i < n; i++) { // skip title line
			TableRow tr = (TableRow) tl.getChildAt(i);
			if (i % 2 == 0) {
				tr.setBackgroundColor(Color.parseColor("#555555"));
			}
		}
	}

	// sends the deletion of a tracking number to the sync site
	final void deleteFromSyncSite(Parcel parcel) {
		// Without a stored sync key nothing is sent, and dialog 11 asks for account activation
		// instead.
		String key = getSyncKey();
		String email = "";
		if (key == null || key.length() == 0) {
			// open activation box
			showDialog(11);
			return;
		} else {
			email = getSyncEmail();
		}

		progressDialog = ProgressDialog.show(PackageTrackerExpress.this,
				"Sync tracking number DELETION to the sync site",
				"The request is being processed", true, true);

		// Code 7 matches the handleResult branch that only dismisses progressDialog.
		ExpressResultHandler eh = new ExpressResultHandler(
				PackageTrackerExpress.this, 7);
		final SyncDeleteTask ws = new SyncDeleteTask(
				eh, email, key, parcel);
		new Thread(ws).start();
	}

	// archives a tracking number on the sync site
	final void archiveToSyncSite(Parcel parcel) {
		// Same key check, progress dialog and result code 7 as deleteFromSyncSite; only the task
		// differs.
		String key = getSyncKey();
		String email = "";
		if (key == null || key.length() == 0) {
			// open activation box
			showDialog(11);
			return;
		} else {
			email = getSyncEmail();
		}

		progressDialog = ProgressDialog.show(PackageTrackerExpress.this,
				"Archive tracking number to the sync site",
				"The request is being processed", true, true);

		ExpressResultHandler eh = new ExpressResultHandler(
				PackageTrackerExpress.this, 7);
		final SyncArchiveTask ws = new SyncArchiveTask(
				eh, email, key, parcel);
		new Thread(ws).start();
	}

	/**
	 * Turns a shipment into a Parcel and saves it. The tracking number is upper-cased and the memo
	 * is taken from the New tab's memo field.
	 */
	private void saveTrackInfo(Shipment r) {
		Parcel p = new Parcel();
		p.setCarrier(r.getCarrier());
		p.setTrackingNumber(r.getTrackingNumber().toUpperCase());
		p.setMemo(((EditText) findViewById(R.id.memoText)).getText().toString()
				.trim());
		p.setDelivered(r.isDelivered());
		// For a delivered shipment the status reads "delivered @ date time", taken from the first
		// event. If there are no events, or the date and time are blank, an exception or empty
		// string leaves plain "delivered".
		if (r.isDelivered()) {
			String d = "";
			try {
				d = r.getEvents()[0].getDate() + " " + r.getEvents()[0].getTime();
				d = d.trim();
			} catch (Exception e) {
			}

			if (d.length() > 0) {
				p.setStatus("delivered @ " + d);
			} else {
				p.setStatus("delivered");
			}
		} else {
			// An undelivered shipment takes the first event's status; with no events the status is
			// left unset.
			if (r.getEvents() != null && r.getEvents().length > 0) {
				p.setStatus(r.getEvents()[0].getStatus());
			}
		}
		// check if exist
		if (!database.updateMemo(p, isNewTrack)) {
			// updateMemo, called with isNewTrack, returned false, so the parcel is inserted as a
			// new row. Otherwise only its status is updated.
			int id = (int) database.insertTracking(p);
			p.setId(id);
			packages.add(p);
		} else {
			database.updateStatus(p);
		}

		// refreshList clears and rebuilds packages from the database, replacing the parcel added
		// above.
		refreshList();
		// Reset so that later saves of the same result, which reach here without a click on Track,
		// pass false to updateMemo.
		isNewTrack = false;
	}

	private void setRegistered(boolean r) {
		SharedPreferences settings = getSharedPreferences("registration", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isPackageTrackerRegistered", r);
		editor.commit();
	}

	public static boolean serviceRestartFlag = false;

	
	private boolean extraInfoEnabled = true;
	/**
	 * Finds the widest event date in the testContext view's font and sets columnWidth from it.
	 */
	private void measureDateColumn(TrackingInfo[] trackInfo) {

		TextView tv = (TextView) findViewById(R.id.testContext);
		int max = trackInfo.length;
		float max_width = 0;
		Rect bounds = new Rect();
		Paint textPaint = tv.getPaint();
		for (int i = 0; i < max; i++) {
			tv.setText(trackInfo[i].getDate());
			String text = trackInfo[i].getDate();
			textPaint.getTextBounds(text, 0, text.length(), bounds);

			float width = textPaint.measureText(trackInfo[i].getDate());
			if (width > max_width) {
				max_width = width;
			}
		}
		// With no events, or only empty dates, the width falls back to 150 pixels.
		if (max_width < 1) {
			max_width = 150;
		}
		max_width += 5;
		// For example, a widest date of 120 px at density 2.0 gives 120 + 5 + 30 = 155 px.
		columnWidth = (int) (max_width + (15 * displayMetrics.density));
		Log.d("Package Tracker", "DATETIME_COLUMN_WIDTH = " + columnWidth);
	}

	public static Shipment getTrackInfo() {
		return trackInfo;
	}

	/**
	 * Starts a pull with the given key and email. The reply comes back as code 4, which merges the
	 * parcels into the database and opens the Packages tab.
	 */
	private void syncWithSite(String key, String email) {
		progressDialog = ProgressDialog.show(PackageTrackerExpress.this,
				"Sync with site", "The request is being processed...", true,
				true);
		ExpressResultHandler eh = new ExpressResultHandler(
				PackageTrackerExpress.this, 4);
		final FetchSyncTask ws = new FetchSyncTask(eh, email, key);
		new Thread(ws).start();
	}

	// this is for reset action
	final void resetAndExit() {
		PackageTrackerExpress.currentTab = 1;
		PackageTrackerExpress.pendingTab = 2;
		// A fresh Shipment has no events, so a later onCreate will not redraw an old result.
		trackInfo = new Shipment();
		database.hasTrackings();
		// Makes the next launch open on the Packages tab.
		saveStartTab(1);
		finish();
	}

	/**
	 * Builds the carrier selection dialog; saving and cancelling are handled by the two click
	 * listeners.
	 */
	private Dialog createCarrierDialog() {
		final Dialog dialog = new Dialog(PackageTrackerExpress.this);
		dialog.setContentView(R.layout.carrier_list);
		dialog.setTitle("Personalize Carrier List");

		((Button) dialog.findViewById(R.id.updateCarrierListButton))
				.setOnClickListener(new SaveCarriersClickListener(this, dialog));

		((Button) dialog.findViewById(R.id.cancelUpdateButton))
				.setOnClickListener(new CancelClickListener(this, dialog));

		String[] enableCarriers = database.getEnabledCarriers();
		// Copied into a set for the name checks below. The names are matched exactly and with
		// case, so "iparcel" and "nzpost" must be stored in that spelling for their boxes to be
		// ticked.
		Set encarriers = new HashSet();
		for (int i = 0; i < enableCarriers.length; i++) {
			encarriers.add(enableCarriers[i]);
		}

		// Each enabled carrier ticks its box; a box is not unticked here, whatever the layout
		// starts with.
		CheckBox checkbox = null;

		if (encarriers.contains("FedEx")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxFedEx);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("iparcel")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxIParcel);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Dynamex")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxDynamex);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("SwedenPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxSwedenPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Yodel")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxYodel);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Worldnet")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxWorldnet);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("SaudiPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxSaudipost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("DanmarkPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxDanmarkPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("SDA")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxSDA);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("AustraliaPost")) {
			checkbox = (CheckBox) dialog
					.findViewById(R.id.checkboxAustraliaPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("HermesDE")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxHermesDE);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("SingPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxSingPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("HongkongPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxHongkongPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("nzpost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxNZPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("DPD")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxDPD);
			checkbox.setChecked(true);
		}

		if (encarriers.contains("Streamlite")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxStreamlite);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("UPS")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxUPS);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("UPS Mail Innovations")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxUPSMI);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("USPS")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxUSPS);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("DHL")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxDHL);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Loomis")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxLoomis);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Ensenda")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxEnsenda);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("TNT")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxTNT);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("OnTrac")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxOnTrac);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("CanadaPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxCanadaPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Purolator")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxPurolator);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Prestige")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxPrestige);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Estafeta")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxEstafeta);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Japan_EMS")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxJapanEMS);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("SwissPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxSwissPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Aramex")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxAramex);
			checkbox.setChecked(true);
		}

		if (encarriers.contains("DHL DE/GERMANY")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxDHLDE);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Citylink")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxCitylink);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("NorwayPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxNorwayPost);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Parcelforce")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxParcelforce);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("Pittohio")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxPittOhio);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("RoyalMail")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxRoyalMail);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("LaserShip")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxLaserShip);
			checkbox.setChecked(true);
		}
		if (encarriers.contains("BrazilianPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxBrazilianPost);
			checkbox.setChecked(true);
		}
		
		if (encarriers.contains("SpanishPost")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxSpanishPost);
			checkbox.setChecked(true);
		}
		
		if (encarriers.contains("Yamato")) {
			checkbox = (CheckBox) dialog.findViewById(R.id.checkboxYamato);
			checkbox.setChecked(true);
		}
		

		return dialog;
	}

	/**
	 * Builds the dialog that lists pending status changes; callers decide when to clear
	 * TrackingPingService.pendingUpdates.
	 */
	private Dialog createNewPackagesDialog() {
		final NotificationDialog dialog = new NotificationDialog(
				PackageTrackerExpress.this);
		dialog.showNotifications(dialog);
		return dialog;
	}

	/**
	 * Returns the stored sync key, or an empty string before activation; callers treat an empty
	 * key as not activated.
	 */
	final String getSyncKey() {
		SharedPreferences settings = getSharedPreferences("registration", MODE_PRIVATE);
		String activation = settings.getString("sync_key", "");
		return activation;
	}

	/**
	 * Saved by activateSync, trimmed, before the account is checked.
	 */
	final String getSyncEmail() {
		SharedPreferences settings = getSharedPreferences("registration", MODE_PRIVATE);
		return settings.getString("sync_email", "");
	}

	// this is for main view
	public final void refreshList() {
		// The old cursor is released before a new query, so only the newest one stays managed.
		if (cursor != null) {
			// the previous list's rows were all read into packages
			stopManagingCursor(cursor);
			cursor.close();
		}
		// Columns are read by position: 0 id, 1 carrier, 2 tracking number, 3 memo, 4 last event.
		cursor = database.queryAllTrackings();
		startManagingCursor(cursor);
		packages.clear();
		if (cursor.moveToFirst()) {
			do {
				String carrier = cursor.getString(1);
				String track_no = cursor.getString(2);
				String memo = cursor.getString(3);
				int id = cursor.getInt(0);
				String last_event = cursor.getString(4);

				if (memo == null || !showMemo) {
					memo = "";
				}
				// The delivered flag is true only when the last event equals "delivered", ignoring
				// case.
				Parcel p = new Parcel(carrier, track_no, memo, id,
						"delivered".equalsIgnoreCase(last_event), last_event);
				p.setId(id);
				packages.add(p);
			} while (cursor.moveToNext());
		}

		TrackingItemAdapter adapter = new TrackingItemAdapter(
				PackageTrackerExpress.this, packages);
		// A new adapter is set on every refresh, so the list always shows the rebuilt packages.
		packageList.setAdapter(adapter);
	}

	/**
	 * Receives task results by code. Code 2 shows a toast, 7 only closes the progress dialog, 5 is
	 * an activation reply, 4 a sync pull, 0 a registration check, 3 a bulk status check and 1 a
	 * tracking lookup. Any other code is ignored.
	 */
	public final void handleResult(Object result, int trackingType) {
		if (trackingType == 2) {
			// sync id
			TrackingUtils.showToast(PackageTrackerExpress.this, result.toString());
		} else if (trackingType == 7) {
			// push
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} else if (trackingType == 5) {
			// activation check
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A non-empty reply is the sync key. It is stored and a pull starts at once with the
			// stored email. An empty reply shows the activation failure alert.
			String activationKey = result.toString();
			if (activationKey.length() > 0) {
				// save in activation
				Log.i("ak", "sync key received");
				SharedPreferences settings = getSharedPreferences(
						"registration", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("sync_key", activationKey);
				editor.commit();

				syncWithSite(activationKey, this.getSyncEmail());

			} else {
				new AlertDialog.Builder(PackageTrackerExpress.this)
						.setTitle("Activation failed")
						.setMessage(
								"We can not validate your account. Please make sure the account email and password works at "
										+ "http://tracker-app.example/sync"
										+ " first. ")
						.setPositiveButton("Ok", null).create().show();
			}
		} else if (trackingType == 4) {
			// sync pull
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// process latest package info now
			List tep = (List) result;
			// The result is taken as a List of Parcels.
			Parcel tmp;
			for (Iterator it = tep.iterator(); it.hasNext();) {
				tmp = (Parcel) it.next();
				// Each pulled parcel is marked undelivered before saving. updateMemo is called
				// with true, and a false result inserts the parcel as a new row.
				tmp.setDelivered(false);
				if (!database.updateMemo(tmp, true)) {
					database.insertTracking(tmp);
				}
			}

			// The ping service is unpaused and started after a pull, whatever the notification
			// setting.
			Log.i("status check", "-> restart");
			TrackingPingService.paused = false;
			startService(new Intent(PackageTrackerExpress.this,
					TrackingPingService.class));

			refreshList();
			tabHost.setCurrentTab(1);
		} else if (trackingType == 0) {
			// A reply equal to, or starting with, "true" marks the app registered; anything else
			// clears the flag.
			String isValid = result.toString();
			if (isValid == null) {
				return;
			}

			if ("true".equals(isValid) || isValid.startsWith("true")) {
				this.setRegistered(true);
				return;
			} else {
				this.setRegistered(false);
			}
		} else if (trackingType == 6) {
			result.toString();
		} else if (trackingType == 3) {
			// Only a "true" reply is acted on. It opens the pending-updates dialog when
			// TrackingPingService has queued changes, otherwise an alert. Other replies leave
			// progressDialog open.
			if ("true".equals(result.toString())) {
				if (TrackingPingService.pendingUpdates.size() > 0) {
					createNewPackagesDialog().show();
				} else {
					new AlertDialog.Builder(PackageTrackerExpress.this)
							.setTitle("No new status")
							.setMessage("There is no status change.")
							.setPositiveButton("Ok", null).create().show();

				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		} else if (trackingType != 1) {
			// do nothing
		} else { // result
			// Row 0 of packageRecordTable is its title. Only the rows counted in rowMap from the
			// previous result are removed, so rowMap must always match the table.
			packageRecordTable.removeViews(1, rowMap.size());
			extraInfoTable.removeAllViews();
			noteTable.removeAllViews();
			rowMap.clear();

			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.i("stop progress bar", String.valueOf(e.getMessage()));
				}
				// Only a lookup the user started has a progress dialog, so only then does the Info
				// tab open. A redraw from onCreate keeps the current tab.
				PackageTrackerExpress.currentTab = 2;
			}

			tabHost.setCurrentTab(PackageTrackerExpress.currentTab);

			// The class names are compared, so only an exact Shipment is drawn; any other object
			// is only printed.
			if (Shipment.class.getName()
					.equals(result.getClass().getName())) {

				trackInfo = (Shipment) result;
				TrackingInfo[] tips = trackInfo.getEvents();

				// Null error fields become empty strings, so the length checks below never see
				// null.
				if (trackInfo.getErrorCode() == null) {
					trackInfo.setErrorCode("");
				}

				if (trackInfo.getErrorMessage() == null) {
					trackInfo.setErrorMessage("");
				}

				// non-delivered
				if (!trackInfo.isDelivered()) {
					// The service restarts only if it was paused and notifications are enabled.
					if (TrackingPingService.paused
							&& Settings.getInstance(
									PackageTrackerExpress.this).isNotificationEnabled()) {
						Log.i("status check", "-> restart");
						TrackingPingService.paused = false;
						startService(new Intent(PackageTrackerExpress.this,
								TrackingPingService.class));
					}
				}

				// Missing events and details become empty arrays, so the loops below can run
				// without null checks.
				if (tips != null || trackInfo.getErrorCode() != null) {
					if (tips == null) {
						tips = new TrackingInfo[0];
					}
					if (trackInfo.getDetails() == null) {
						trackInfo.setDetails(new KeyValue[0]);
					}

					// create tracking header
					if (headerLayout.getVisibility() == View.INVISIBLE) {
						// The header is filled only while hidden; trackPackage hides it before
						// each lookup.
						CarrierIcon ci = new CarrierIcon(
								trackInfo.getCarrier());
						trackedCarrierIcon.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										ci.getIconResId()));
						trackedNumberText.setText(trackInfo.getTrackingNumber());
						// When the shipment has no detail pairs but has a location, that location
						// is shown as a single "Est. deliv. date" detail.
						if (trackInfo.getDetails().length == 0
								&& trackInfo.getLocation() != null) {
							KeyValue[] special = new KeyValue[1];
							special[0] = new KeyValue(
									"Est. deliv. date",
									trackInfo.getLocation());
							trackInfo.setDetails(special);
						}
						headerLayout.setVisibility(View.VISIBLE);
					}

					// put tracking events
					if (trackInfo.getErrorCode() != null
							&& trackInfo.getErrorCode().length() != 0) {
						// a message means the package info was not found
						if (trackInfo.getErrorCode() != null
								&& trackInfo.getErrorCode().length() > 0
								|| tips.length == 0) {
							// With a non-empty error code the parcel is still saved and the
							// not-found panel is shown, but no events are drawn.
							notFoundLayout.setVisibility(View.VISIBLE);
							saveTrackInfo(trackInfo);
							return;
						}
					} else {
						// A result without an error code is saved here; a found result is saved
						// before its events are drawn.
						saveTrackInfo(trackInfo);
					}
					notFoundLayout.setVisibility(View.INVISIBLE);

					// Widths are measured before the rows are built, because every row uses
					// columnWidth.
					measureDateColumn(tips);
					for (Integer i = 0; i < tips.length; i++) {
						TrackingInfo t = tips[i];
						TableRow row = new TableRow(
								PackageTrackerExpress.this);
						TextView column = new TextView(
								PackageTrackerExpress.this);
						column.setId(1);
						column.setPadding(5, 5, 5, 5);
						// The date cell adds the time on a second line only when a time is
						// present.
						if (t.getTime() == null
								|| (t.getTime().length() == 0)) {
							column.setText(t.getDate());
						} else {
							column.setText(t.getDate()
									+ "\n"
									+ t.getTime());
						}
						column.setTextColor(Color.WHITE);
						column.setLayoutParams(new TableRow.LayoutParams(
								columnWidth, TableRow.LayoutParams.WRAP_CONTENT));

						row.addView(column);
						column = new TextView(PackageTrackerExpress.this);
						column.setId(2);
						column.setPadding(5, 5, 5, 5);

						// The status cell adds the location on a second line when it is not blank.
						if (t.getLocation().trim().length() > 0) {
							column.setText(t.getStatus() + "\n"
									+ t.getLocation());
						} else {
							column.setText(t.getStatus());
						}

						// The status column takes the remaining screen width, for example 1080 -
						// 155 = 925 px.
						column.setLayoutParams(new TableRow.LayoutParams(
								(displayMetrics.widthPixels - columnWidth),
								TableRow.LayoutParams.WRAP_CONTENT));

						column.setTextColor(Color.WHITE);
						row.addView(column);
						packageRecordTable.addView(row);
						// Striping runs again after each added row, then the row is recorded so
						// the next result can remove it.
						stripeRows(packageRecordTable);
						rowMap.put(i, row);
					}

					// set note if it has

					String savedMemo = database.getMemo(trackInfo.getCarrier(),
							trackInfo.getTrackingNumber());
					// A stored memo is shown bold and centred in noteTable and copied into
					// trackInfo's note.
					if (savedMemo != null && savedMemo.length() > 0) {
						// add to trackinfo
						TableRow row = new TableRow(
								PackageTrackerExpress.this);
						TextView column = new TextView(
								PackageTrackerExpress.this);
						column.setId(1);
						column.setText("- " + savedMemo + " -");
						column.setTextColor(Color.WHITE);
						column.setTypeface(Typeface.DEFAULT_BOLD);
						column.setLayoutParams(new TableRow.LayoutParams(
								TableRow.LayoutParams.FILL_PARENT,
								TableRow.LayoutParams.FILL_PARENT));
						row.setGravity(Gravity.CENTER_HORIZONTAL);
						row.addView(column);
						noteTable.addView(row);
						trackInfo.setNote(savedMemo);
					}

					// A grey "Summary" header row is added only when there are detail pairs to
					// list below it.
					if (trackInfo.getDetails().length > 0) {
						TableRow row = new TableRow(
								PackageTrackerExpress.this);
						TextView column = new TextView(
								PackageTrackerExpress.this);
						column.setId(1);
						column.setPadding(5, 10, 5, 10);
						column.setText("Summary");
						column.setTextColor(Color.WHITE);
						column.setTypeface(Typeface.DEFAULT_BOLD);
						column.setLayoutParams(new TableRow.LayoutParams());
						row.addView(column);
						column = new TextView(PackageTrackerExpress.this);
						column.setId(2);
						column.setPadding(20, 10, 5, 10);
						column.setText("");
						column.setTextColor(Color.WHITE);
						column.setLayoutParams(new TableRow.LayoutParams());
						row.addView(column);
						row.setBackgroundColor(Color.parseColor("#555555"));
						extraInfoTable.addView(row);
					}

					// Each detail is a key/value row, with the value in green and the same width
					// rule as the status column.
					for (int i = 0; i < trackInfo.getDetails().length; i++) {
						KeyValue keyVal = trackInfo.getDetails()[i];
						TableRow row = new TableRow(
								PackageTrackerExpress.this);
						TextView column = new TextView(
								PackageTrackerExpress.this);
						column.setId(1);
						column.setPadding(5, 1, 5, 1);
						column.setText(keyVal.getKey());
						column.setTextColor(Color.WHITE);
						column.setLayoutParams(new TableRow.LayoutParams());
						row.addView(column);
						column = new TextView(PackageTrackerExpress.this);
						column.setId(2);
						column.setPadding(20, 1, 5, 1);
						column.setText(keyVal.getValue());
						column.setTextColor(Color.GREEN);
						column.setLayoutParams(new TableRow.LayoutParams(
								(displayMetrics.widthPixels - columnWidth),
								TableRow.LayoutParams.WRAP_CONTENT));
						row.addView(column);
						extraInfoTable.addView(row);
					}

					// The three tables are shown together once the first result has been drawn.
					if (packageRecordTable.getVisibility() == View.INVISIBLE) {
						packageRecordTable.setVisibility(View.VISIBLE);
						extraInfoTable.setVisibility(View.VISIBLE);
						noteTable.setVisibility(View.VISIBLE);
					}
					
					//Rate

					if (tips == null || tips.length <= 1) {
						// null or only pickup
						return;
					}

					// count only when query status
					SharedPreferences preferences = getSharedPreferences(
							"apprater", MODE_PRIVATE);
					// The rating counter grows only for results with at least two events, and only
					// until "dontshowagain" is set.
					if (preferences.getBoolean("dontshowagain", false)) {
						Log.i("Package Tracker rate", "Don't show");
						return;
					}

					SharedPreferences.Editor editor = preferences.edit();

					// The incremented count is committed before the prompt check, so each
					// qualifying result counts once.
					long launch_count = preferences.getLong("launch_count", 0)
							+ 1;
					editor.putLong("launch_count", launch_count);

					Log.i("Package Tracker counter", launch_count + "");

					// Get date of first launch
					Long date_firstLaunch = preferences.getLong(
							"date_firstlaunch", 0);

					editor.commit();

					// A prompt can show on every 50th count. For example, at count 50 with no
					// first-launch date it shows at once. If the first-launch date is two hours
					// old it does not show, and the next chance is count 100.
					if (launch_count > 0 && launch_count % 50 == 0) {
						if (date_firstLaunch == 0) {
							RateAppDialog.showRatePrompt(this, editor);
						} else if (System.currentTimeMillis() >= date_firstLaunch
								+ (24 * 60 * 60 * 1000)) {
							Log.i("APP_RATE ... current time", new Date()
									.toLocaleString());
							RateAppDialog.showRatePrompt(this, editor);
						}
					}

				} else {
					showDialog(3);
				}
			} else {
				System.out.println("not instance "
						+ result.getClass().getName());
			}
		}
	}

	/**
	 * Stores the trimmed email first, so the code 5 reply can read it back through getSyncEmail.
	 * The task itself gets the untrimmed email.
	 */
	public final void activateSync(String email, String key) {
		// check the account status, then open url
		SharedPreferences settings = getSharedPreferences("registration", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sync_email", email.trim());
		editor.commit();

		progressDialog = ProgressDialog.show(PackageTrackerExpress.this,
				"Activate sync account", "The request is being processed...",
				true, true);
		// Code 5 sends the reply to handleResult's activation branch.
		ExpressResultHandler eh = new ExpressResultHandler(
				PackageTrackerExpress.this, 5);
		final VerifyAccountTask ws = new VerifyAccountTask(
				eh, email, key);
		new Thread(ws).start();
	}

	/**
	 * Gives other classes that hold this activity access to the open database.
	 */
	public final TrackingDatabase getDatabase() {
		return database;
	}

	/**
	 * Hides all result views so a slow lookup never shows the previous shipment, then runs the
	 * lookup on a new thread with result code 1.
	 */
	public final void trackPackage(String carrierName, String trackNo) {
		progressDialog = ProgressDialog.show(PackageTrackerExpress.this,
				"Tracking Package", "The request is being processed", true,
				true);
		if (packageRecordTable.getVisibility() == View.VISIBLE) {
			packageRecordTable.setVisibility(View.INVISIBLE);
			extraInfoTable.setVisibility(View.INVISIBLE);
			noteTable.setVisibility(View.INVISIBLE);
		}
		if (headerLayout.getVisibility() == View.VISIBLE) {
			headerLayout.setVisibility(View.INVISIBLE);
		}
		if (notFoundLayout.getVisibility() == View.VISIBLE) {
			notFoundLayout.setVisibility(View.INVISIBLE);
		}

		SharedPreferences settings = getSharedPreferences("registration", MODE_PRIVATE);
		// Kept in the static apiKey field.
		apiKey = settings.getString("apikey", "key");

		ExpressResultHandler mHandler = new ExpressResultHandler(
				this, 1);
		final TrackShipmentTask ws = new TrackShipmentTask(
				carrierName, trackNo, mHandler);
		new Thread(ws).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intentResult) {
		super.onActivityResult(requestCode, resultCode, intentResult);
		// BarcodeScanner decides whether this result belongs to a scan; a scan's contents replace
		// the tracking field.
		ScanResult scanResult = BarcodeScanner.parseScanResult(
				requestCode, resultCode, intentResult);
		if (scanResult != null) {
			AutoCompleteTextView trackingInput = ((AutoCompleteTextView) findViewById(R.id.trackingNoText));
			trackingInput.setText(scanResult.getContents());
		} else {
			Log.w("intent result", "it is null");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == trackButton) { // check if track button was pressed
			// Spaces are removed before validation, so "1Z 999" becomes "1Z999".
			trackingNo = ((AutoCompleteTextView) findViewById(R.id.trackingNoText))
					.getText().toString().trim().replaceAll("[ ]", "");
			// Empty input shows dialog 1. Characters other than letters, digits and hyphens, or
			// fewer than five characters, show dialog 2.
			if (trackingNo.length() == 0) {
				showDialog(1);
			} else if (!trackingNo.matches("[0-9A-Za-z-]*")
					|| trackingNo.length() < 5) {
				showDialog(2);
			} else { // valid number
				String carrierName = carrierSpinner.getSelectedItem()
						.toString();
				// A UPS number starting with "1z", in any case, must be 18 characters. An
				// 18-character "1z" number with another carrier selected shows dialog 8.
				if ("UPS".equals(carrierName.toUpperCase())
						&& trackingNo.toLowerCase().startsWith("1z")
						&& trackingNo.length() != 18) {
					showDialog(2);
					return;
				}
				if (trackingNo.toLowerCase().startsWith("1z")
						&& trackingNo.length() == 18
						&& !"UPS".equals(carrierName.toUpperCase())) {
					showDialog(8);
					return;
				}
				if ("DHL".equals(carrierName.toUpperCase())) {
					// A 17-character DHL number is split 9-4-4, so "12345678901234567" becomes
					// "123456789-0123-4567". Lengths below 10, or from 11 to 13, are rejected with
					// dialog 9.
					if (trackingNo.length() == 17) {
						trackingNo = trackingNo.substring(0, 9) + "-"
								+ trackingNo.substring(9, 13) + "-"
								+ trackingNo.substring(13);
					} else {
						if (trackingNo.length() < 10
								|| (trackingNo.length() > 10 && trackingNo
										.length() < 14)) {
							showDialog(9);
							return;
						}
					}
				}

				// Canada Post accepts 11 to 16 characters; Estafeta accepts exactly 10 or 22.
				if ("CANADAPOST".equals(carrierName.toUpperCase())
						&& (trackingNo.length() < 11 || trackingNo.length() > 16)) {
					showDialog(2);
					return;
				}
				
				if ("ESTAFETA".equals(carrierName.toUpperCase())
						&& trackingNo.length() != 10 && trackingNo.length() != 22) {
					showDialog(2);
					return;
				}

				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(
							trackingNoInput.getWindowToken(), 0);
				}
				// Marks the lookup as user-entered, so saveTrackInfo passes true to updateMemo.
				isNewTrack = true;
				trackPackage(carrierName, trackingNo);
				// Lets Back on the Info tab return to the New tab.
				PackageTrackerExpress.pendingTab = 0;
			}

		} else if (v == resetButton) {
			((AutoCompleteTextView) findViewById(R.id.trackingNoText))
					.setText("");
			((EditText) findViewById(R.id.memoText)).setText("");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the index written by onCreateContextMenu: 0 edit, 1 remove, 2 push,
		// 3 remove and sync, 4 archive. info.position indexes packages.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int choice = item.getItemId();
		Parcel p = (Parcel) packages.get(info.position);
		selectedPackage = p;
		if (choice == 0) {
			// dialog modify
			String tn = p.getTrackingNumber();
			String carrierName = p.getCarrier();
			String memo = p.getMemo();

			Context mContext = PackageTrackerExpress.this;
			LayoutInflater li = LayoutInflater.from(mContext);
			View view = li.inflate(R.layout.edit_package, null);

			Dialog d = new AlertDialog.Builder(mContext).setIcon(
					R.drawable.email).setTitle("Edit Package").setView(view)
					.create();

			Spinner carrierSpinner = (Spinner) view
					.findViewById(R.id.edit_carrierSpinner);
			// The edit dialog has its own spinner; the shared carrierAdapter field is replaced by
			// its adapter.
			carrierAdapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item, database.getEnabledCarriers());
			carrierAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			carrierSpinner.setAdapter(carrierAdapter);

			((Button) view.findViewById(R.id.edit_updateButton))
					.setOnClickListener(new TrackingFormListener(d, view,
							PackageTrackerExpress.this));
			((Button) view.findViewById(R.id.edit_cancelButton))
					.setOnClickListener(new DismissClickListener(this, d));

			if (tn != null) {
				((AutoCompleteTextView) view.findViewById(R.id.edit_trackingNoText))
						.setText(tn);
			}

			if (memo != null) {
				((EditText) view.findViewById(R.id.edit_memoText)).setText(memo);
			}

			if (carrierName != null) {
				Log.i("Package Tracker Express", "carrier:  " + carrierName);
				String[] names = database.getEnabledCarriers();
				boolean found = false;
				int sel = 0;
				for (int i = 0; i < names.length; i++) {
					String tmp = names[i];
					// The stored carrier is matched case-insensitively against enabled carriers.
					// If it is not found, the spinner keeps position 0 and an alert suggests
					// enabling the carrier.
					if (tmp.toLowerCase()
							.equalsIgnoreCase(carrierName)) {
						sel = i;
						found = true;
						break;
					}
				}
				if (found) {
					carrierSpinner.setSelection(sel);
				} else {
					// should check if enabled
					new AlertDialog.Builder(PackageTrackerExpress.this)
					.setTitle("Enable Carrier First")
					.setMessage("Right now, the carrier was not enabled yet.\n\n "
							+ "If you want to continue EDIT, you should enable the carrier first.\n")
							.setPositiveButton("Ok",
									new ShowDialogClickListener(PackageTrackerExpress.this))
									.setNegativeButton("Cancel", null).create().show();
				}
			}
			d.show();
		} else if (choice == 1) {
			// remove from local DB
			new AlertDialog.Builder(PackageTrackerExpress.this)
					.setTitle("Remove tracking #")
					.setMessage("Are you going to remove the tracking number ?")
					.setPositiveButton("Yes",
							new DeleteTrackingClickListener(this, p))
					.setNegativeButton("No", null).create().show();
		} else if (choice == 2) {
			// push to the sync site

			String key = getSyncKey();
			// Pushing one parcel needs a sync key, like the other sync actions; without one dialog
			// 11 opens instead.
			String email = "";
			if (key == null || key.length() == 0) {
				// open activation box
				showDialog(11);
				return true;
			} else {
				email = getSyncEmail();
			}

			progressDialog = ProgressDialog.show(PackageTrackerExpress.this,
					"Push tracking number to the sync site",
					"The request is being processed", true, true);

			ExpressResultHandler eh = new ExpressResultHandler(
					PackageTrackerExpress.this, 7);
			// The single parcel is wrapped in a list for the push task.
			List wsp = new ArrayList();
			wsp.add(p);
			final SyncPushTask ws = new SyncPushTask(
					eh, email, key, wsp);
			new Thread(ws).start();
		} else if (choice == 3) {
			// remove from local DB and remove from Sync site
			new AlertDialog.Builder(PackageTrackerExpress.this)
					.setTitle("Remove tracking # & Sync")
					.setMessage(
							"Are you going to remove the tracking number and also update the remote sync site?")
					.setPositiveButton("Yes",
							new RemoveAndSyncClickListener(this, p))
					.setNegativeButton("No", null).create().show();
		} else if (choice == 4) {
			// archive on the sync site
			new AlertDialog.Builder(PackageTrackerExpress.this)
					.setTitle("Archive tracking #")
					.setMessage(
							"Are you going to archive the tracking number to the remote sync site?")
					.setPositiveButton("Yes",
							new ArchiveTrackingClickListener(this, p))
					.setNegativeButton("No", null).create().show();
		}
		return true;
	}

	@Override
	public void onItemSelected(AdapterView view, View selectedView, int pos,
			long id) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the Info tab, when pendingTab holds 0 or 1, Back returns to that tab. pendingTab
			// is then set to 2, so the next Back goes to the exit path.
			if (currentTab == 2
					&& (pendingTab == 0 || pendingTab == 1)) {
				// go back to prev
				tabHost.setCurrentTab(pendingTab);
				pendingTab = 2; // avoid a unexpected try
			} else {
				// confirm ? general
				if (Settings.getInstance(this).isExitEnabled()) {
					new AlertDialog.Builder(this)
							.setTitle("Package Tracker Express")
							.setMessage("Want to exit application?")
							.setPositiveButton("YES", new ExitClickListener(this))
							.setNegativeButton("NO",
									new TabSwitchClickListener(this)).create()
							.show();
				} else {
					resetAndExit();
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView view) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The ids match those added in onCreateOptionsMenu; no id 7 item is added there.
		switch (item.getItemId()) {
		case 0: // barcode scanner
			// The New tab opens so the scanned number lands in a visible field.
			BarcodeScanner.startScan(this, "Install Barcode Scanner?",
					"Mobile Package Tracker requires Barcode Scanner. Would you like to install it?",
					"Yes", "No");
			tabHost.setCurrentTab(0);
			break;
		case 1:
			this.showDialog(0);
			break;
		case 2:
			resetAndExit();
			break;
		case 3: // Settings
			Intent intent = new Intent(PackageTrackerExpress.this,
					PreferenceView.class);
			startActivity(intent);
			break;
		case 4: // Customize carrier
			showDialog(5);
			break;
		case 5: // sync pull
			String key = getSyncKey();
			if (key == null || key.length() == 0) {
				// open activation box
				showDialog(11);
			} else {
				syncWithSite(key, getSyncEmail());
			}
			break;
		case 6:
			showDialog(7);
			break;
		case 7:
			// notification list

			createNewPackagesDialog().show();
			Log.d("event clean", "clean old events");
			TrackingPingService.pendingUpdates.clear();
			break;
		case 8:
			// Code 3 means the refresh reply opens the pending-updates dialog or a "No new status"
			// alert.
			progressDialog = ProgressDialog.show(PackageTrackerExpress.this,
					"Force status check", "The request is being processed...",
					true, true);
			ExpressResultHandler rh = new ExpressResultHandler(
					PackageTrackerExpress.this, 3);
			RefreshPackagesTask rw = new RefreshPackagesTask(
					PackageTrackerExpress.this, rh);
			new Thread(rw).start();
			break;
		case 9: // map
			intent = new Intent(PackageTrackerExpress.this,
					PackageRouteMapActivity.class);
			startActivity(intent);
			break;
		case 10: // carrier site

			intent = new Intent(PackageTrackerExpress.this,
					PackageWebViewActivity.class);
			startActivity(intent);
			break;
		case 11:
			// push
			String keyX = getSyncKey();
			String email = "";
			if (keyX == null || keyX.length() == 0) {
				// open activation box
				showDialog(11);
				break;
			} else {
				email = getSyncEmail();
			}

			progressDialog = ProgressDialog.show(PackageTrackerExpress.this,
					"Push all tracking # to the sync site",
					"The request is being processed", true, true);

			ExpressResultHandler eh = new ExpressResultHandler(
					PackageTrackerExpress.this, 7);

			// Pushes every listed package with result code 7.
			final SyncPushTask ws = new SyncPushTask(
					eh, email, keyX, packages);
			new Thread(ws).start();
			break;
		case 12:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse( "market://details?id=com.obridor.tracker.activity"));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// no app on the device handles market: links
			}
			break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity caches a dialog per id after its first creation, so the About text keeps the
		// versionName read at that time.
		Dialog dialog = null;
		switch (id) {
		case 0: // menu about
			dialog = new AlertDialog.Builder(this).setTitle("About")

					.setMessage(
							"Package Tracker Express" + " v"
									+ versionName
									+ "\n\n"
									+ "Tips: long click on a tracking #, you can edit, remove and push the tracking #."
									+ "\n\n"
									+ "The application does not warrant the tracking information is accurate"
									+ " or current."
									+ "\n\n"
									+ "To report application issues, please contact support@tracker-app.example"
									+ "\n\n"
									+ "All carrier images and names are property of their own company and parent companies."
									+ "\n\n"
									+ "This application is not affiliated with any shipping carriers. If you have any package questions, please contact the package carrier."
									+ "\n"

					)
					.setPositiveButton("Ok", null)
					.setNegativeButton("Upgrade", new UpgradeListener(this)).create();
			break;
		case 1: // required 1
			// Dialogs 1, 2, 8 and 9 come from the tracking-number checks in onClick; dialog 3 is
			// not shown by any path in this class, since handleResult fills null error codes
			// first.
			dialog = new AlertDialog.Builder(this).setTitle("")
					.setMessage("Please fill in a tracking #")
					.setPositiveButton("Ok", null)
					.create();
			break;
		case 2:
			dialog = new AlertDialog.Builder(this).setTitle("")
					.setMessage("Please fill in a valid tracking #")
					.setPositiveButton("Ok", null)
					.create();
			break;
		case 3:
			dialog = new AlertDialog.Builder(this).setTitle("")
					.setMessage("System is busy, please try again later")
					.setPositiveButton("Ok", null)
					.create();
			break;
		case 5:
			dialog = createCarrierDialog();
			break;
		// The email dialog's buttons get this view and activity, so they can read and fill its
		// fields.
		case 7: { // share
			Context mContext = PackageTrackerExpress.this;
			LayoutInflater li = LayoutInflater.from(mContext);
			View view = li.inflate(R.layout.email_trackinfo, null);

			AlertDialog emailDialog = new AlertDialog.Builder(mContext).setIcon(R.drawable.email)
					.setTitle("Email Tracking Info").setView(view).create();

			((Button) view.findViewById(R.id.loadDefaultEmailButton))
					.setOnClickListener(new LoadDefaultEmailListener(view,
							PackageTrackerExpress.this));
			((Button) view.findViewById(R.id.resetEmailButton))
					.setOnClickListener(new ClearEmailListener(view));
			((Button) view.findViewById(R.id.saveDefaultEmailButton))
					.setOnClickListener(new SaveEmailListener(view,
							PackageTrackerExpress.this));
			((Button) view.findViewById(R.id.sendEmailButton))
					.setOnClickListener(new SubmitEmailListener(emailDialog, view,
							PackageTrackerExpress.this));
			dialog = emailDialog;
			break;
		}

		case 8: // required 1
			dialog = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(
							"This is a UPS tracking #, please select UPS as carrier")
					.setPositiveButton("Ok", null)
					.create();
			break;

		case 9: // required 1
			dialog = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(
							"Please check tracking number and carrier, make sure it is a valid tracking #")
					.setPositiveButton("Ok", null)
					.create();
			break;
		// The activation dialog's three buttons share one listener class, told apart by the codes
		// 1, 2 and 3.
		case 11: { // sync activation
			Context context = PackageTrackerExpress.this;
			LayoutInflater li = LayoutInflater.from(context);
			View view = li.inflate(R.layout.sync_activation_form, null);

			AlertDialog activationDialog = new AlertDialog.Builder(context).setIcon(R.drawable.key)
					.setTitle("Activate sync account").setView(view).create();

			((Button) view.findViewById(R.id.syncActivateButton))
					.setOnClickListener(new DialogButtonListener(activationDialog, view,
							PackageTrackerExpress.this, 1));
			((Button) view.findViewById(R.id.activateCancelButton))
					.setOnClickListener(new DialogButtonListener(activationDialog, view,
							PackageTrackerExpress.this, 2));
			((Button) view.findViewById(R.id.activateAboutButton))
					.setOnClickListener(new DialogButtonListener(activationDialog, view,
							PackageTrackerExpress.this, 3));
			dialog = activationDialog;
			break;
		}
		}
		return dialog;
	}

	/**
	 * Registered in onResume for "New_Package_Event_Found" and unregistered in onPause, so it
	 * receives only while the activity is in the foreground.
	 */
	public static class PackageReceiver extends BroadcastReceiver {
		/**
		 * Kept so the delayed task can reach the activity's notificationManager.
		 */
		final PackageTrackerExpress activity;

		public PackageReceiver(PackageTrackerExpress activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			// Cancels notification id 1 after a one-second pause, which the main thread does not
			// wait out.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					activity.notificationManager.cancel(1);
				}
			}, 1000);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		switch (v.getId()) {
		case R.id.package_list:
			menu.setHeaderTitle("Options");
			// Item ids are positions in the menu string array, so that array's order must match
			// the choices handled in onContextItemSelected.
			String[] menuItems = getResources().getStringArray(R.array.menu);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(0, i, i, menuItems[i]);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		// Clears notification 1 each time the screen returns, before the receiver is registered.
		notificationManager.cancel(1);
		IntentFilter filter = new IntentFilter("New_Package_Event_Found");
		packageReceiver = new PackageReceiver(this);
		registerReceiver(packageReceiver, filter);

		super.onResume();

		// Pending status changes are shown once and then cleared, so they are not shown again on
		// the next resume.
		if (TrackingPingService.pendingUpdates.size() > 0) {
			createNewPackagesDialog().show();
			TrackingPingService.pendingUpdates.clear();
		}
		
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The add calls set the item ids and order; onOptionsItemSelected and onPrepareOptionsMenu
		// look the items up by these ids.
		menu.add(Menu.NONE, 5, 1, "Sync (Pull)").setIcon(R.drawable.rotate);
		menu.add(Menu.NONE, 9, 2, "Map").setIcon(R.drawable.route_map);
		menu.add(Menu.NONE, 3, 2, "Setting").setIcon(
				R.drawable.setting);
		menu.add(Menu.NONE, 6, 3, "Email Info").setIcon(R.drawable.upload);
		menu.add(Menu.NONE, 4, 4, "Customize carrier").setIcon(
				R.drawable.send);
		menu.add(Menu.NONE, 0, 5, "Barcode scanner").setIcon(
				R.drawable.barcode);
		menu.add(Menu.NONE, 11, 5, "Push all #").setIcon(R.drawable.upload);
		menu.add(Menu.NONE, 10, 5, "Carrier site").setIcon(
				R.drawable.location);
		menu.add(Menu.NONE, 8, 6, "Check all").setIcon(
				R.drawable.force_track);
		menu.add(Menu.NONE, 12, 7, "Upgrade to Pro").setIcon(R.drawable.upload);
		menu.add(Menu.NONE, 1, 8, "About").setIcon(R.drawable.about);

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
        emailItem = menu.findItem(6);
        syncPullItem = menu.findItem(5);
        mapItem = menu.findItem(9);
        settingItem = menu.findItem(3);
        cleanEventsItem = menu.findItem(7);
        aboutItem = menu.findItem(1);
        carrierSiteItem = menu.findItem(10);
        barcodeItem = menu.findItem(0);
        
        pushAllItem = menu.findItem(11);
        // "Push all #" shows only on the Packages tab.
        if (currentTab == 0) {
			pushAllItem.setVisible(false);
        } else if (currentTab == 1) {
        	pushAllItem.setVisible(true);
        } else {
        	pushAllItem.setVisible(false);
        }
        
        // On the Info tab with events, the map replaces Settings when any event's location has a
        // comma after its first character. For example, "Austin, TX" qualifies but "Austin" does
        // not.
        if (currentTab == 2 && trackInfo.getEvents() != null
                && trackInfo.getEvents().length > 0) { // show map
            int max = trackInfo.getEvents().length;
            boolean addMenu = false;
            for (int i = max - 1; i >= 0; i--) {
                if (trackInfo.getEvents()[i].getLocation() != null
                        && trackInfo.getEvents()[i].getLocation().trim().length() > 0
                        && trackInfo.getEvents()[i].getLocation().indexOf(",") > 0) {
                    addMenu = true;
                    break;
                }
            }

            if (addMenu) { 
            	mapItem.setVisible(true);
            	settingItem.setVisible(false);

            } else {
            	mapItem.setVisible(false);
            	settingItem.setVisible(true);

            }

        	emailItem.setVisible(true);
        	syncPullItem.setVisible(false);

            // get carrier site
            String url = TrackingUtils.getCarrierTrackingUrl(
                    trackInfo.getTrackingNumber(), trackInfo.getCarrier());

            // A carrier URL is stored in PackageWebViewActivity.url for menu item 10, and the item
            // shows only when there is one.
            if (url != null) {
                // has url
                PackageWebViewActivity.url = url;
                carrierSiteItem.setVisible(true);
            } else {
                carrierSiteItem.setVisible(false);
            }
        } else { // tracking package
        	emailItem.setVisible(false);
        	syncPullItem.setVisible(true);
        	mapItem.setVisible(false); //No map for list
        	settingItem.setVisible(true);
            carrierSiteItem.setVisible(false);
        }

        return true;
    }

	@Override
	public void onPause() {
		// Pairs with the registration in onResume.
		unregisterReceiver(packageReceiver);
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Closes the database after the last use of this instance.
		database.close();
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onTabChanged(String tabId) {
		// The tags map to indexes in the order the tabs were added, keeping currentTab the same as
		// TabHost's index.
		if ("trackPackageTab".equals(tabId)) {
			currentTab = 0;
		} else if ("myPackageTab".equals(tabId)) {
			currentTab = 1;
		} else if ("myPackageInfoTab".equals(tabId)) {
			currentTab = 2;
		}
		
		// Every tab switch requests a new ad with a SecondaryAdListener.
		adView = (AdView)this.findViewById(R.id.adView);
		
		adView.setBackgroundColor(Color.TRANSPARENT);
		adView.setAdListener(new SecondaryAdListener(this));
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
}
