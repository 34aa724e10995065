/*
 * Shows one shipment in a popup from the static trackingInfo and headerText, which callers set
 * before launching; onCreate reads trackingInfo without a null check. It sizes a date column from
 * the screen width and fills the header with carrier icon and number. It then adds one row per
 * event to the record table, an optional memo row, and a Summary header plus a row per detail to
 * the extra-info table. onDestroy removes the added rows, keeping child 0 of the record table.
 */
package com.obridor.tracker.express.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.model.KeyValue;
import com.obridor.tracker.model.TrackingInfo;
import com.obridor.tracker.model.CarrierIcon;

import java.util.HashMap;
import java.util.Map;

/**
 * show tracking info in popup window
 */
public class PopupTrackingInfoActivity extends Activity {
	public static Shipment trackingInfo = null;
	public static String headerText = null;
	
	/**
	 * Gives every even-indexed child a dark gray background, skipping child 0; with children 0 to
	 * 4, rows 2 and 4 are shaded. It is rerun after each added row, which reapplies the same
	 * colors.
	 */
	private static void stripeRows(TableLayout table) {
		int n = table.getChildCount();
		TableRow row = null;
		for (int i = 1; i < n; i++) {
			row = (TableRow) table.getChildAt(i);
			if (i % 2 == 0) {
				row.setBackgroundColor(Color.parseColor("#555555"));
			}
		}
	}
	
	/**
	 * Width in pixels of the date column; the value column takes screenWidth minus this. Both are
	 * replaced in onCreate.
	 */
	private int columnWidth = 110;
	private int screenWidth = 320;
	
	private TableLayout recordTable;
	private TableLayout extraInfoTable;
	private TableLayout noteTable;
	private RelativeLayout headerLayout;
	private LinearLayout notFoundLayout;

	private ImageView carrierIcon;
	private TextView trackingNumberView;

	/**
	 * Maps each event index, boxed as Integer, to its row. Its size tells onDestroy how many
	 * record rows to remove after child 0.
	 */
	private Map rowsById;

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_tracking_info);
		int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		screenWidth = width;
		// Under 720 pixels, the date column is a quarter of the width plus 30, e.g. 480 gives 150.
		// Otherwise it is a quarter plus 40, capped at 320, e.g. 1080 gives 310 and 1440 gives
		// 320.
		if(width<720){
			this.columnWidth = width/4+30;
		}else{
			this.columnWidth = width/4+40;
			columnWidth = columnWidth>320? 320:columnWidth;
		}
		this.recordTable = (TableLayout) findViewById(R.id.popPackageTrackingRecordTable);
		this.extraInfoTable = (TableLayout) findViewById(R.id.popPackageTrackingExtraInfoTable);
		this.noteTable = (TableLayout) findViewById(R.id.popPackageTrackingNoteTable);
		this.headerLayout = (RelativeLayout) findViewById(R.id.popr1TrackPackageHeader);
		this.notFoundLayout = (LinearLayout) findViewById(R.id.poprlPackageInfoNotFound);
		this.carrierIcon = (ImageView) findViewById(R.id.popTrackedCarrierIcon);
		this.trackingNumberView = (TextView) findViewById(R.id.popTrackedNumber);
		this.rowsById = new HashMap();
		// Tables and header stay hidden while being filled and are shown together at the end.
		this.recordTable.setVisibility(View.INVISIBLE);
		this.extraInfoTable.setVisibility(View.INVISIBLE);
		this.noteTable.setVisibility(View.INVISIBLE);
		this.headerLayout.setVisibility(View.INVISIBLE);
		TrackingInfo[] events = trackingInfo.getEvents();
		// Null error code and message, events and details become empty values, so the code below can
		// use lengths and strings.
		if (trackingInfo.getErrorCode() == null) {
			trackingInfo.setErrorCode("");
		}
		if (trackingInfo.getErrorMessage() == null) {
			trackingInfo.setErrorMessage("");
		}
		if (events == null) {
			events = new TrackingInfo[0];
		}
		if (trackingInfo.getDetails() == null) {
			trackingInfo.setDetails(new KeyValue[0]);
		}
		
		if (this.headerLayout.getVisibility() == View.INVISIBLE) {
			CarrierIcon icon = new CarrierIcon(trackingInfo.getCarrier());
			this.carrierIcon.setImageBitmap(BitmapFactory
					.decodeResource(getResources(), icon.getIconResId()
							)
					);
			this.trackingNumberView.setText(trackingInfo.getTrackingNumber());
			// With no details but a location value, one "Est. deliv. date" row is made from the
			// location, so the Summary section still appears.
			if(trackingInfo.getDetails().length==0 && trackingInfo.getLocation()!=null){
				KeyValue[] t = {new KeyValue("Est. deliv. date", trackingInfo.getLocation())};
				trackingInfo.setDetails(t);
			}
			this.headerLayout.setVisibility(View.VISIBLE);
		}
		this.notFoundLayout.setVisibility(View.INVISIBLE);

		for (Integer i = 0; i < events.length; i++) {
			TrackingInfo event = events[i];
			TableRow pairRow = new TableRow(this);
			TextView nameLabel = new TextView(this);

			nameLabel.setId(1);
			nameLabel.setPadding(5, 5, 5, 5);
			// The time goes on a second line only when present. Each event's location must be
			// non-null, since it is trimmed without a check.
			if(event.getTime()!=null && event.getTime().length()!=0){
				nameLabel.setText(event.getDate()+"\n"+event.getTime());
			}else{
				nameLabel.setText(event.getDate());
			}
			nameLabel.setTextColor(Color.WHITE);
			nameLabel.setLayoutParams(new TableRow.LayoutParams(this.columnWidth, TableRow.LayoutParams.WRAP_CONTENT));
			pairRow.addView(nameLabel);
			TextView valueLabel = new TextView(this);
			valueLabel.setId(2);
			valueLabel.setPadding(5, 5, 5, 5);
			
			if(event.getLocation().trim().length()>0){
				valueLabel.setText(event.getStatus()
						+"\n"+event.getLocation());
			}else{
				valueLabel.setText(event.getStatus());
			}

			// Event and detail values share this column width, so long text wraps within the
			// screen.
			valueLabel.setLayoutParams(new TableRow.LayoutParams(screenWidth - this.columnWidth, TableRow.LayoutParams.WRAP_CONTENT));
			valueLabel.setTextColor(Color.WHITE);
			pairRow.addView(valueLabel);
			this.recordTable.addView(pairRow);
			stripeRows(this.recordTable);
			rowsById.put(i, pairRow);
		}

		String memo = headerText;
		// A null or empty headerText adds no memo row and leaves the shipment note unchanged.
		if ((memo != null) && (memo.length() > 0)) {
			TableRow row = new TableRow(this);
			TextView memoText = new TextView(this);
			memoText.setId(1);
			memoText.setText("- " + memo + " -");
			memoText.setTextColor(Color.parseColor("#DDDDDD"));
			memoText.setTypeface(Typeface.DEFAULT_BOLD);
			memoText.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
			row.setGravity(Gravity.CENTER_HORIZONTAL);
			row.addView(memoText);
			noteTable.addView(row);
			// The shown memo is also copied into the shipment note.
			trackingInfo.setNote(memo);
		}

		// The Summary header row is added only when at least one detail row follows it.
		if (trackingInfo.getDetails().length > 0) {
			TableRow row = new TableRow(this);
			// nameLabel = tag name
			TextView nameLabel = new TextView(this);
			nameLabel.setId(1);
			nameLabel.setPadding(5, 5, 5, 5);
			nameLabel.setText("Summary");
			nameLabel.setTextColor(Color.WHITE);
			nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
			nameLabel.setLayoutParams(new TableRow.LayoutParams());
			row.addView(nameLabel);
			// valueLabel = tag value
			TextView valueLabel = new TextView(this);
			valueLabel.setId(2);
			valueLabel.setPadding(5, 5, 5, 5);
			valueLabel.setText("");
			valueLabel.setTextColor(Color.WHITE);
			valueLabel.setLayoutParams(new TableRow.LayoutParams());
			row.addView(valueLabel);
			row.setBackgroundColor(Color.parseColor("#555555"));
			extraInfoTable.addView(row);
		}
		for (int i = 0; i < trackingInfo.getDetails().length; i++) {
			KeyValue tag = trackingInfo.getDetails()[i];
			TableRow row = new TableRow(this);
			// nameLabel = tag name
			TextView nameLabel = new TextView(this);
			nameLabel.setId(1);
			nameLabel.setPadding(5, 1, 5, 1);
			nameLabel.setText(tag.getKey());
			nameLabel.setTextColor(Color.WHITE);
			nameLabel.setLayoutParams(new TableRow.LayoutParams());
			row.addView(nameLabel);
			// valueLabel = tag value
			TextView valueLabel = new TextView(this);
			valueLabel.setId(2);
			valueLabel.setPadding(5, 1, 5, 1);
			valueLabel.setText(tag.getValue());
			valueLabel.setTextColor(Color.GREEN);
			valueLabel.setLayoutParams(new TableRow.LayoutParams(screenWidth - this.columnWidth, TableRow.LayoutParams.WRAP_CONTENT));
			row.addView(valueLabel);
			extraInfoTable.addView(row);
		}
		if(recordTable.getVisibility()==View.INVISIBLE){
			recordTable.setVisibility(View.VISIBLE);
			extraInfoTable.setVisibility(View.VISIBLE);
			noteTable.setVisibility(View.VISIBLE);
		}
	}

	public void onDestroy() {
		// Removes exactly the event rows added in onCreate, starting after child 0, which is kept.
		this.recordTable.removeViews(1, this.rowsById.size());
		this.extraInfoTable.removeAllViews();
		this.noteTable.removeAllViews();
		super.onDestroy();
	}
}
