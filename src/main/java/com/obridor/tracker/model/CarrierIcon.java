/*
 * Maps a carrier name to the drawable resource id of its icon. The constructor does all the work
 * in one chain of case-insensitive string tests, and getIconResId only reads back the id it chose;
 * nothing changes it afterwards. A name that matches no branch is logged and leaves the id at 0.
 */
package com.obridor.tracker.model;

import android.util.Log;

import com.obridor.tracker.express.activity.R;

public final class CarrierIcon {
	private String carrierName;
	/**
	 * Drawable id picked by the constructor; stays at the int default of 0 when the name is not
	 * recognised.
	 */
	private int iconResId;
	
	/**
	 * Compares the whole name against each known carrier string in turn and stops at the first
	 * match. For example "fedex" and "FedEx" both reach the FEDEX branch, while "FedEx Ground"
	 * matches nothing and falls through to the log.
	 */
	public CarrierIcon(String carrierName) {
		this.carrierName = carrierName;
		// Calling equalsIgnoreCase on the literal rather than on the argument means a null name
		// fails every test and ends in the else branch instead of throwing.
		if("UPS".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.ups;
		} else if("USPS".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.usps;
		} else if("UPS Mail Innovations".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.ups_mi;
		} else if("UPS_MI".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.ups_mi;
		} else if("FEDEX".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.fedex;
		} else if("DHL".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.dhl;
		} else if("TNT".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.tnt;
		} else if("PARCELFORCE".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.parcelforce;
		} else if("ROYALMAIL".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.royal_mail;
		} else if("ONTRAC".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.ontrac;
		} else if("CANADAPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.canada_post;
		} else if("PUROLATOR".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.purolator;
		} else if("ESTAFETA".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.estafeta;
		} else if("SWISSPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.swiss_post;
		} else if("ARAMEX".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.aramex;
		} else if("CITYLINK".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.citylink;
		} else if("NORWAYPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.norwaypost;
		} else if("LASERSHIP".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.lasership;
		} else if("BRAZILIANPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.brazilian_post;
		} else if("SPANISHPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.spanish_post;
		} else if("PITTOHIO".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.pittohio;
		} else if("PRESTIGE".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.prestige;
		} else if("DHL DE/GERMANY".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.dhl_de;
		} else if("YAMATO".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.yamato;
		} else if("JAPAN_EMS".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.japan_ems;
		} else if("ENSENDA".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.ensenda;
		} else if("LOOMIS".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.loomis;
		} else if("DPD".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.dpd;
		} else if("STREAMLITE".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.streamlite;
		} else if("RUSSIANPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.russianpost;
		} else if("NZPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.nzpost;
		} else if("HONGKONGPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.hongkongpost;
		} else if("SINGPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.singpost;
		} else if("AUSTRALIAPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.australia_post;
		} else if("HERMESDE".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.hermes;
		} else if("SDA".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.sda;
		} else if("DANMARKPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.danmarkpost;
		} else if("GLS".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.gls;
		} else if("YODEL".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.yodel;
		} else if("WORLDNET".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.worldnet;
		} else if("SAUDIPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.saudipost;
		} else if("CHINAPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.chinapost;
		} else if("CHINAEMS".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.chinaems;
		} else if("IPARCEL".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.iparcel;
		} else if("SWEDENPOST".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.swedenpost;
		} else if("DYNAMEX".equalsIgnoreCase(carrierName)) {
			iconResId = R.drawable.dynamex;
		} else {
			// Unknown names are only logged at info level; no exception is thrown and iconResId
			// keeps 0.
			Log.i("carrier icon", "cannot find specified carrier : " + carrierName);
		}
	}

	/**
	 * Returns 0 for an unrecognised or null carrier name; 0 is never a valid Android resource id.
	 */
	public final int getIconResId() {
		return iconResId;
	}
}
