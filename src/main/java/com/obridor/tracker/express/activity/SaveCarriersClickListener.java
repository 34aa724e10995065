/*
 * Save handler for the carrier-selection dialog. It reads 41 checkboxes, one per carrier, and
 * refuses to save when none is checked. Otherwise it writes an "enable" or "disable" state for
 * each of the same 41 carriers to the activity's database, then rebuilds the carrier spinner from
 * the carriers the database reports as enabled. Adding a carrier means adding its checkbox read,
 * its term in the all-unchecked test and its setCarrierStatus call, or the new carrier is never
 * saved or never counted.
 */
package com.obridor.tracker.express.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

public final class SaveCarriersClickListener implements View.OnClickListener {

	final PackageTrackerExpress activity;
	private Dialog dialog;

	public SaveCarriersClickListener(PackageTrackerExpress activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// findViewById returns null for an id that is not in this dialog's layout, and isChecked
		// would then throw, so every id read here has to exist in the layout the dialog was built
		// with.
		boolean supportFedEx = ((CheckBox) dialog.findViewById(R.id.checkboxFedEx)).isChecked();
		boolean supportDynamex = ((CheckBox) dialog.findViewById(R.id.checkboxDynamex)).isChecked();
		boolean supportIParcel = ((CheckBox) dialog.findViewById(R.id.checkboxIParcel)).isChecked();
		boolean supportSwedenPost = ((CheckBox) dialog.findViewById(R.id.checkboxSwedenPost)).isChecked();
		boolean supportYodel = ((CheckBox) dialog.findViewById(R.id.checkboxYodel)).isChecked();
		boolean supportWorldnet = ((CheckBox) dialog.findViewById(R.id.checkboxWorldnet)).isChecked();
		boolean supportSaudiPost = ((CheckBox) dialog.findViewById(R.id.checkboxSaudipost)).isChecked();
		boolean supportDanmarkPost = ((CheckBox) dialog.findViewById(R.id.checkboxDanmarkPost)).isChecked();
		boolean supportSDA = ((CheckBox) dialog.findViewById(R.id.checkboxSDA)).isChecked();
		boolean supportAustraliaPost = ((CheckBox) dialog.findViewById(R.id.checkboxAustraliaPost)).isChecked();
		boolean supportHermesDE = ((CheckBox) dialog.findViewById(R.id.checkboxHermesDE)).isChecked();
		boolean supportSingPost = ((CheckBox) dialog.findViewById(R.id.checkboxSingPost)).isChecked();
		boolean supportHongkongPost = ((CheckBox) dialog.findViewById(R.id.checkboxHongkongPost)).isChecked();
		boolean supportNZPost = ((CheckBox) dialog.findViewById(R.id.checkboxNZPost)).isChecked();
		boolean supportDPD = ((CheckBox) dialog.findViewById(R.id.checkboxDPD)).isChecked();
		boolean supportStreamlite = ((CheckBox) dialog.findViewById(R.id.checkboxStreamlite)).isChecked();
		boolean supportLoomis = ((CheckBox) dialog.findViewById(R.id.checkboxLoomis)).isChecked();
		boolean supportEnsenda = ((CheckBox) dialog.findViewById(R.id.checkboxEnsenda)).isChecked();
		boolean supportUPS = ((CheckBox) dialog.findViewById(R.id.checkboxUPS)).isChecked();
		boolean supportUPSMI = ((CheckBox) dialog.findViewById(R.id.checkboxUPSMI)).isChecked();
		// The reads are independent and their order does not matter; only the boolean values are
		// used later, in both the empty check and the save calls.
		boolean supportUSPS = ((CheckBox) dialog.findViewById(R.id.checkboxUSPS)).isChecked();
		boolean supportDHL = ((CheckBox) dialog.findViewById(R.id.checkboxDHL)).isChecked();
		boolean supportTNT = ((CheckBox) dialog.findViewById(R.id.checkboxTNT)).isChecked();
		boolean supportOnTrac = ((CheckBox) dialog.findViewById(R.id.checkboxOnTrac)).isChecked();
		boolean supportCanadaPost = ((CheckBox) dialog.findViewById(R.id.checkboxCanadaPost)).isChecked();
		boolean supportPurolator = ((CheckBox) dialog.findViewById(R.id.checkboxPurolator)).isChecked();
		boolean supportEstafeta = ((CheckBox) dialog.findViewById(R.id.checkboxEstafeta)).isChecked();
		boolean supportJapanEMS = ((CheckBox) dialog.findViewById(R.id.checkboxJapanEMS)).isChecked();
		boolean supportSwissPost = ((CheckBox) dialog.findViewById(R.id.checkboxSwissPost)).isChecked();
		boolean supportAramex = ((CheckBox) dialog.findViewById(R.id.checkboxAramex)).isChecked();
		boolean supportDHLDE = ((CheckBox) dialog.findViewById(R.id.checkboxDHLDE)).isChecked();
		boolean supportCitylink = ((CheckBox) dialog.findViewById(R.id.checkboxCitylink)).isChecked();
		boolean supportNorwayPost = ((CheckBox) dialog.findViewById(R.id.checkboxNorwayPost)).isChecked();
		boolean supportParcelforce = ((CheckBox) dialog.findViewById(R.id.checkboxParcelforce)).isChecked();
		boolean supportPittOhio = ((CheckBox) dialog.findViewById(R.id.checkboxPittOhio)).isChecked();
		boolean supportRoyalMail = ((CheckBox) dialog.findViewById(R.id.checkboxRoyalMail)).isChecked();
		boolean supportLaserShip = ((CheckBox) dialog.findViewById(R.id.checkboxLaserShip)).isChecked();
		boolean supportBrazilianPost = ((CheckBox) dialog.findViewById(R.id.checkboxBrazilianPost)).isChecked();
		boolean supportSpanishPost = ((CheckBox) dialog.findViewById(R.id.checkboxSpanishPost)).isChecked();
		boolean supportPrestige = ((CheckBox) dialog.findViewById(R.id.checkboxPrestige)).isChecked();
		boolean supportYamato = ((CheckBox) dialog.findViewById(R.id.checkboxYamato)).isChecked();

		// All 41 flags are ANDed in negated form, so the alert branch runs only when every box is
		// unchecked. Checking one box, for example Yamato alone, makes that term false, so the
		// whole condition is false and the save runs.
		if (!supportFedEx && !supportUPS && !supportUSPS && !supportDHL && !supportCitylink && !supportNorwayPost && !supportTNT && !supportOnTrac && !supportCanadaPost && !supportAramex && !supportLaserShip
				&& !supportYamato && !supportPurolator && !supportEstafeta && !supportSwissPost && !supportParcelforce && !supportRoyalMail && !supportBrazilianPost && !supportSpanishPost && !supportPrestige
				&& !supportUPSMI && !supportPittOhio && !supportDHLDE && !supportJapanEMS && !supportLoomis && !supportEnsenda && !supportDPD && !supportStreamlite && !supportNZPost && !supportHongkongPost
				&& !supportSingPost && !supportAustraliaPost && !supportHermesDE && !supportSDA && !supportDanmarkPost && !supportYodel && !supportWorldnet && !supportSaudiPost && !supportDynamex
				&& !supportIParcel && !supportSwedenPost) {

			// Nothing is written in this branch and the carrier dialog is not cancelled, so the
			// user stays on it to tick a carrier.
			new AlertDialog.Builder(activity).setTitle("No carrier enabled").setMessage("Please review the carrier list and enable at least one carrier").setPositiveButton("Ok", null).create().show();
		} else {

			// The empty initial value is overwritten before its first use; each carrier reuses
			// this variable in turn.
			String supportState = "";
			// A checked box gives "enable" and an unchecked one gives "disable", for example an
			// unchecked FedEx stores "disable" under "FedEx".
			supportState = !supportFedEx ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("FedEx", supportState);
			supportState = !supportDynamex ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Dynamex", supportState);
			supportState = !supportIParcel ? "disable" : "enable";
			// The names passed to the database are written out by hand and do not follow the
			// checkbox ids' spelling or case, for example checkboxIParcel is stored as "iparcel".
			activity.getDatabase().setCarrierStatus("iparcel", supportState);
			supportState = !supportSwedenPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("SwedenPost", supportState);
			supportState = !supportYodel ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Yodel", supportState);
			supportState = !supportWorldnet ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Worldnet", supportState);
			supportState = !supportSaudiPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("SaudiPost", supportState);
			supportState = !supportDanmarkPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("DanmarkPost", supportState);
			supportState = !supportSDA ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("SDA", supportState);
			supportState = !supportAustraliaPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("AustraliaPost", supportState);
			supportState = !supportHermesDE ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("HermesDE", supportState);
			supportState = !supportSingPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("SingPost", supportState);
			supportState = !supportHongkongPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("HongkongPost", supportState);
			supportState = !supportNZPost ? "disable" : "enable";
			// Here checkboxNZPost maps to the lower-case "nzpost".
			activity.getDatabase().setCarrierStatus("nzpost", supportState);
			supportState = !supportDPD ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("DPD", supportState);
			supportState = !supportStreamlite ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Streamlite", supportState);
			supportState = !supportLoomis ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Loomis", supportState);
			supportState = !supportEnsenda ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Ensenda", supportState);
			supportState = !supportUPS ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("UPS", supportState);
			supportState = !supportUPSMI ? "disable" : "enable";
			// This name contains spaces and differs from the UPSMI flag name; it must match the
			// carrier name the database uses.
			activity.getDatabase().setCarrierStatus("UPS Mail Innovations", supportState);
			supportState = !supportUSPS ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("USPS", supportState);
			supportState = !supportDHL ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("DHL", supportState);
			supportState = !supportTNT ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("TNT", supportState);
			supportState = !supportOnTrac ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("OnTrac", supportState);
			supportState = !supportCanadaPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("CanadaPost", supportState);
			supportState = !supportPurolator ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Purolator", supportState);
			supportState = !supportPrestige ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Prestige", supportState);
			supportState = !supportEstafeta ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Estafeta", supportState);
			supportState = !supportJapanEMS ? "disable" : "enable";
			// The underscore in "Japan_EMS" is part of the stored name, unlike the checkbox id
			// checkboxJapanEMS.
			activity.getDatabase().setCarrierStatus("Japan_EMS", supportState);
			supportState = !supportSwissPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("SwissPost", supportState);
			supportState = !supportAramex ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Aramex", supportState);
			supportState = !supportDHLDE ? "disable" : "enable";
			// This name contains a space and a slash; it is passed as it stands.
			activity.getDatabase().setCarrierStatus("DHL DE/GERMANY", supportState);
			supportState = !supportCitylink ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Citylink", supportState);
			supportState = !supportNorwayPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("NorwayPost", supportState);
			supportState = !supportParcelforce ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Parcelforce", supportState);
			supportState = !supportPittOhio ? "disable" : "enable";
			// checkboxPittOhio maps to "Pittohio", with a lower-case "o".
			activity.getDatabase().setCarrierStatus("Pittohio", supportState);
			supportState = !supportRoyalMail ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("RoyalMail", supportState);
			supportState = !supportLaserShip ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("LaserShip", supportState);
			supportState = !supportBrazilianPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("BrazilianPost", supportState);
			supportState = !supportSpanishPost ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("SpanishPost", supportState);
			supportState = !supportYamato ? "disable" : "enable";
			activity.getDatabase().setCarrierStatus("Yamato", supportState);

			// The enabled list is read back only after all 41 writes, so the spinner shows what
			// was stored rather than the checkbox values; the order of entries is whatever
			// getEnabledCarriers returns.
			String carriers[] = activity.getDatabase().getEnabledCarriers();
			// A new adapter replaces the old one in the activity's shared carrierAdapter field
			// instead of changing the old adapter's contents.
			activity.carrierAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, carriers);
			activity.carrierAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// carrierSpinner is a static field of PackageTrackerExpress, so it is reached through
			// the class rather than through the activity instance.
			PackageTrackerExpress.carrierSpinner.setAdapter(activity.carrierAdapter);
			// The dialog is cancelled only on the save path, after the spinner has been updated.
			dialog.cancel();
		}
	}

}
