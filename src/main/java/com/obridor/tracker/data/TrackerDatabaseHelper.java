/*
 * Creates and upgrades the SQLite database behind TrackingDatabase: a tracking_list table of
 * parcels, indexed on status, and a carrier_list table seeded with a fixed set of carrier names,
 * each marked enabled. The column-name constants are shared with TrackingDatabase, which builds
 * its queries from them. Any version change drops both tables and rebuilds them from scratch.
 */
package com.obridor.tracker.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class TrackerDatabaseHelper extends SQLiteOpenHelper {
	static final String DATABASE_NAME   = "trackpro.db";

	static final String CARRIER_LIST    = "carrier_list";
	static final String CARRIER_NAME    = "carrier_name";
	static final String CARRIER_STATUS  = "carrier_status";
	/**
	 * The same string is the status value written for an enabled carrier and the value
	 * getEnabledCarriers filters on.
	 */
	static final String ENABLED_CARRIER = "enable";

	static final String TRACKING_LIST   = "tracking_list";
	static final String TRACKING_ID     = "id";
	static final String TRACKING_NUMBER = "tracking_number";
	static final String TRACKING_MEMO   = "memo";
	static final String TRACKING_STATUS = "status";
	
	public TrackerDatabaseHelper(Context context, String dbName) {
		// Schema version 1 with the default cursor factory; onUpgrade runs only when this number
		// is raised.
		super(context, dbName, null, 1);
	}

	/**
	 * Runs from onCreate and also from TrackingDatabase.ensureCarrierTable when carrier_list
	 * cannot be queried; it uses a plain create table, so it fails if the table already exists.
	 */
	protected static void createCarrierList(SQLiteDatabase p_db) {
		p_db.execSQL("create table carrier_list (carrier_name text primary key, carrier_status text not null);");
		insertCarrier(p_db,"FedEx", "enable");
		insertCarrier(p_db,"UPS", "enable");
		insertCarrier(p_db,"UPS Mail Innovations", "enable");
		insertCarrier(p_db,"USPS", "enable");
		insertCarrier(p_db,"Aramex", "enable");
		insertCarrier(p_db,"AustraliaPost", "enable");
		insertCarrier(p_db,"BrazilianPost", "enable");
		insertCarrier(p_db,"Citylink", "enable");
		insertCarrier(p_db,"CanadaPost", "enable");
		insertCarrier(p_db,"DanmarkPost", "enable");
		insertCarrier(p_db,"DHL", "enable");
		insertCarrier(p_db,"DHL DE/GERMANY", "enable");
		insertCarrier(p_db,"DPD", "enable");
		insertCarrier(p_db,"Dynamex", "enable");
		insertCarrier(p_db,"Ensenda", "enable");
		insertCarrier(p_db,"Estafeta", "enable");
		insertCarrier(p_db,"HermesDE", "enable");
		insertCarrier(p_db,"HongkongPost", "enable");
		insertCarrier(p_db,"iparcel", "enable");
		insertCarrier(p_db,"Japan_EMS", "enable");
		insertCarrier(p_db,"LaserShip", "enable");
		insertCarrier(p_db,"Loomis", "enable");
		insertCarrier(p_db,"nzpost", "enable");
		insertCarrier(p_db,"NorwayPost", "enable");
		insertCarrier(p_db,"OnTrac", "enable");
		insertCarrier(p_db,"Parcelforce", "enable");
		insertCarrier(p_db,"Pittohio", "enable");
		insertCarrier(p_db,"Prestige", "enable");
		insertCarrier(p_db,"Purolator", "enable");
		insertCarrier(p_db,"RoyalMail", "enable");
		insertCarrier(p_db,"SDA", "enable");
		insertCarrier(p_db,"SaudiPost", "enable");
		insertCarrier(p_db,"SingPost", "enable");
		insertCarrier(p_db,"SpanishPost", "enable");
		insertCarrier(p_db,"Streamlite", "enable");
		insertCarrier(p_db,"SwedenPost", "enable");
		insertCarrier(p_db,"SwissPost", "enable");
		insertCarrier(p_db,"TNT", "enable");
		insertCarrier(p_db,"Worldnet", "enable");
		insertCarrier(p_db,"Yamato", "enable");
		insertCarrier(p_db,"Yodel", "enable");
	}

	/**
	 * carrier_name is the primary key, so inserting a name that already exists fails;
	 * SQLiteDatabase.insert reports that by returning -1 rather than throwing, and the return
	 * value is ignored here.
	 */
	public static void insertCarrier(SQLiteDatabase p_db, String carrier, String status) {
		ContentValues map = new ContentValues();
		map.put(CARRIER_NAME, carrier);
		map.put(CARRIER_STATUS, status);

		p_db.insert(CARRIER_LIST, null, map);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		Log.w("TaskDBAdapter", "create new database");
		
		String createTrackingList = "create table tracking_list "
				+ "(id integer primary key autoincrement, carrier_name text not null, tracking_number text not null, memo text, status text not null default '');";
		String indexCreate = "CREATE INDEX if not exists status_idx on tracking_list (status);";
		db.execSQL(createTrackingList);
		db.execSQL(indexCreate);
		createCarrierList(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("TaskDBAdapter", 
			"Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		
		// Both tables are dropped before onCreate, so every tracking and every carrier status is
		// lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS tracking_list");
		db.execSQL("DROP TABLE IF EXISTS carrier_list");
		onCreate(db);
	}
}
