/*
 * Wraps the tracking database for the rest of the app: callers construct it, call open, use the
 * query and update methods, then call close, since every method works through the database field
 * that open sets. Parcels are found either by their id or by the pair of carrier name and tracking
 * number. Carriers are kept as names with a status string that decides whether they appear in
 * getEnabledCarriers. Most methods close their cursors themselves; queryAllTrackings hands its
 * cursor to the caller.
 */
package com.obridor.tracker.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.util.Settings;

import java.util.ArrayList;
import java.util.List;

/*
 * tracking_list
 *   column: id (int)   carrier_name (String) tracking_number (String)    memo (String)    status (String)
 * 
 * carrier_list
 *   column: carrier_name (String) carrier_status (String)
 */
public final class TrackingDatabase {
	private final Context context;
	private TrackerDatabaseHelper helper;
	private SQLiteDatabase database;

	public TrackingDatabase(Context context) {
		this.context = context;
		helper       = new TrackerDatabaseHelper(this.context, TrackerDatabaseHelper.DATABASE_NAME);
	}

	/**
	 * Falls back to a read-only handle when a writable one cannot be opened, so later writes may
	 * then fail.
	 */
	public final void open() {
		try {
			database = helper.getWritableDatabase();
		} catch (Exception e) {
			Log.w("open DB", String.valueOf(e.getMessage()));
			database = helper.getReadableDatabase();
		}
	}

	public final void close() {
		// Throws if open was never called, since database is still null.
		database.close();
	}

	/**
	 * Probes carrier_list with a throwaway query; true means the table exists, false means the
	 * query failed and the table was just created and seeded.
	 */
	public final boolean ensureCarrierTable() {
		boolean retVal;
		
		try {
			database.query(true, TrackerDatabaseHelper.CARRIER_LIST, new String[] {
					TrackerDatabaseHelper.CARRIER_NAME
			}, null, null, null, null, null, null).close();
			retVal = true;
		} catch (Exception e) {
			Log.w("check carrier fail, then create a one", String.valueOf(e.getMessage()));
			helper.createCarrierList(database);
			retVal = false;
		}
		
		return retVal;
	}

	public final boolean addCarrierIfMissing(String carrier) {
		boolean retVal;
		
		try {
			Cursor c = database.query(TrackerDatabaseHelper.CARRIER_LIST, new String[] {
				TrackerDatabaseHelper.CARRIER_NAME
			}, TrackerDatabaseHelper.CARRIER_NAME + " = ?", new String[] {
				String.valueOf(carrier)
			}, null, null, null);
			// No row with this name yet, so it is added as enabled; true is returned whether or
			// not a row was added, and false only when an exception occurs.
			if (!c.moveToFirst()) {
				TrackerDatabaseHelper.insertCarrier(database, carrier, TrackerDatabaseHelper.ENABLED_CARRIER);
				Log.i("add new carrier", carrier);
			}
			c.close();
			retVal = true;
		} catch (Exception e) {
			Log.w("isCarrierInDatabase", String.valueOf(e.getMessage()));
			retVal = false;
		}
		
		return retVal;
	}

	/**
	 * Any status string can be stored, but only ENABLED_CARRIER makes the carrier show up in
	 * getEnabledCarriers; an unknown carrier name updates no row.
	 */
	public final void setCarrierStatus(String carrier, String status) {
		String sql = "update " + TrackerDatabaseHelper.CARRIER_LIST + " set " + TrackerDatabaseHelper.CARRIER_STATUS +
			" = ? where "  + TrackerDatabaseHelper.CARRIER_NAME + " = ?";
		database.execSQL(sql, new Object[] {
			String.valueOf(status), String.valueOf(carrier)
		});
	}

	public final String[] getEnabledCarriers() {
		// Exact, case-sensitive match on the stored status; result order is whatever SQLite
		// returns, and an empty array comes back when no carrier is enabled.
		Cursor c = database.query(TrackerDatabaseHelper.CARRIER_LIST, new String[] {
			TrackerDatabaseHelper.CARRIER_NAME
		}, TrackerDatabaseHelper.CARRIER_STATUS +  " = '" + TrackerDatabaseHelper.ENABLED_CARRIER + 
			"'", null, null, null, null);

		List carriers = new ArrayList();
		if (c.moveToFirst()) {
			do {
				carriers.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();

		String[] retVal = new String[carriers.size()];
		carriers.toArray(retVal);

		return retVal;
	}

	public final boolean hasTrackings() {
		boolean retVal;
		
		try {
			// An empty selection adds no WHERE clause, so this asks whether any tracking row
			// exists at all; a query error counts as no trackings.
			Cursor c = database.query(TrackerDatabaseHelper.TRACKING_LIST, new String[] {
				TrackerDatabaseHelper.TRACKING_ID, 
				TrackerDatabaseHelper.CARRIER_NAME, 
				TrackerDatabaseHelper.TRACKING_NUMBER, 
				TrackerDatabaseHelper.TRACKING_MEMO, 
				TrackerDatabaseHelper.TRACKING_STATUS
			}, "", null, null, null, null);
			retVal = c.moveToFirst();
			c.close();
		} catch (Exception e) {
			Log.e("query", String.valueOf(e.getMessage()));
			retVal = false;
		}
		
		return retVal;
	}

	/**
	 * Columns are read by index: 1 carrier, 2 tracking number, 3 memo, 4 status.
	 */
	public final List getUndelivered() {
		List retVal = new ArrayList();
		try {
			Cursor c = database.query(TrackerDatabaseHelper.TRACKING_LIST, new String[] {
				TrackerDatabaseHelper.TRACKING_ID, 
				TrackerDatabaseHelper.CARRIER_NAME, 
				TrackerDatabaseHelper.TRACKING_NUMBER, 
				TrackerDatabaseHelper.TRACKING_MEMO, 
				TrackerDatabaseHelper.TRACKING_STATUS
			}, "lower(" + TrackerDatabaseHelper.TRACKING_STATUS + ") != 'delivered'", 
				null, null, null, null);
			if (c.moveToFirst()) {
				do {
					Parcel p = new Parcel();
					p.setCarrier(c.getString(1));
					p.setTrackingNumber(c.getString(2));
					p.setStatus(c.getString(4));
					p.setMemo(c.getString(3));
					if (!p.getStatus().toLowerCase().contains("delivered")) {
						retVal.add(p);
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			// On an exception the parcels collected before it are still returned.
			Log.e("query", String.valueOf(e.getMessage()));
		}
		
		return retVal;
	}

	/**
	 * Looks up the row by carrier and tracking number; the match is case-sensitive and
	 * insertTracking stores numbers in upper case, so callers must pass the uppercased number.
	 * Only the first matching row is compared and updated.
	 */
	public final void updateStatus(Parcel parcel) {
		Cursor c = database.query(true, TrackerDatabaseHelper.TRACKING_LIST, new String[] {
			TrackerDatabaseHelper.TRACKING_ID, 
			TrackerDatabaseHelper.TRACKING_STATUS
		}, TrackerDatabaseHelper.CARRIER_NAME + "=? and " + TrackerDatabaseHelper.TRACKING_NUMBER + "=?",
			new String[] {
				String.valueOf(parcel.getCarrier()), String.valueOf(parcel.getTrackingNumber())
			}, null, null, null, null);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			int id        = c.getInt(0);
			String status = c.getString(1);

			// A null or empty status never overwrites a stored status, and a difference only in case
			// does not cause a write.
			if (parcel.getStatus() != null && parcel.getStatus().length() > 0 && !parcel.getStatus().equalsIgnoreCase(status)) {
				// A stored 'In transit' against a new 'IN TRANSIT' is skipped; against a new
				// 'Delivered' the row is written.
				String where      = TrackerDatabaseHelper.TRACKING_ID + "=" + id;
				ContentValues map = new ContentValues();
				map.put(TrackerDatabaseHelper.TRACKING_STATUS, parcel.getStatus());
				database.update(TrackerDatabaseHelper.TRACKING_LIST, map, where, null);
			}
		}
		c.close();
	}

	/**
	 * The parcel's id selects the row. Nothing is written when no row has that id.
	 */
	public final void updateTracking(Parcel parcel) {
		// Rewrites memo, tracking number and carrier but leaves status alone; unlike
		// insertTracking, the number is stored as given, not uppercased.
		Cursor c = database.query(true, TrackerDatabaseHelper.TRACKING_LIST, new String[] {
			TrackerDatabaseHelper.TRACKING_ID, 
			TrackerDatabaseHelper.TRACKING_STATUS
		}, TrackerDatabaseHelper.TRACKING_ID + "=" + parcel.getId(), null, null, null, null, null);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			String where      = TrackerDatabaseHelper.TRACKING_ID + "=" + parcel.getId();
			ContentValues map = new ContentValues();
                        
			map.put(TrackerDatabaseHelper.TRACKING_MEMO, parcel.getMemo());
			map.put(TrackerDatabaseHelper.TRACKING_NUMBER, parcel.getTrackingNumber());
			map.put(TrackerDatabaseHelper.CARRIER_NAME, parcel.getCarrier());
			
			database.update(TrackerDatabaseHelper.TRACKING_LIST, map, where, null);
		}
		c.close();
	}

	/**
	 * @return the memo of the matching tracking, or null if there is none
	 */
	public final String getMemo(String carrier, String trackingNumber) {
		String retVal = null;

		Cursor c = database.query(true, TrackerDatabaseHelper.TRACKING_LIST, new String[] {
			TrackerDatabaseHelper.TRACKING_MEMO
		}, TrackerDatabaseHelper.CARRIER_NAME + "=? and " + TrackerDatabaseHelper.TRACKING_NUMBER + "=?",
			new String[] {
				String.valueOf(carrier), String.valueOf(trackingNumber)
			}, null, null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			retVal = c.getString(0);
		}
		c.close();

		return retVal;
	}

	/**
	 * Returns false only when no row matches carrier and tracking number; it returns true even
	 * when nothing is written because the memo is null or overwrite is false.
	 */
	public final boolean updateMemo(Parcel parcel, boolean overwrite) {
		boolean retVal = true;

		Cursor c = database.query(true, TrackerDatabaseHelper.TRACKING_LIST, new String[] {
			TrackerDatabaseHelper.TRACKING_ID
		}, TrackerDatabaseHelper.CARRIER_NAME + "=? and " + TrackerDatabaseHelper.TRACKING_NUMBER + "=?",
			new String[] {
				String.valueOf(parcel.getCarrier()), String.valueOf(parcel.getTrackingNumber())
			}, null, null, null, null);
		
		if (c.getCount() > 0) {
			if (parcel.getMemo() != null && overwrite) {
				c.moveToFirst();
				String where      = TrackerDatabaseHelper.TRACKING_ID + "=" + c.getInt(0);
				ContentValues map = new ContentValues();
				map.put(TrackerDatabaseHelper.TRACKING_MEMO, parcel.getMemo());
				database.update(TrackerDatabaseHelper.TRACKING_LIST, map, where, null);
			}
			c.close();
		}
		else {
			c.close();
			retVal = false;
		}

		return retVal;
	}
	
	/**
	 * rowId is the id column; true when at least one row was removed.
	 */
	public final boolean deleteTracking(long rowId) {
		return database.delete(TrackerDatabaseHelper.TRACKING_LIST, TrackerDatabaseHelper.TRACKING_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * add tracking to tracking_list table
	 * 
	 * @param parcel
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public final long insertTracking(Parcel parcel) {
		ContentValues map = new ContentValues();
		map.put(TrackerDatabaseHelper.CARRIER_NAME, parcel.getCarrier());
		// Tracking numbers are stored uppercased, e.g. 1z999 becomes 1Z999; a null number throws
		// here.
		map.put(TrackerDatabaseHelper.TRACKING_NUMBER, parcel.getTrackingNumber().toUpperCase());
		map.put(TrackerDatabaseHelper.TRACKING_MEMO, parcel.getMemo());
		// status is not null in the schema, so a null status makes the insert fail and -1 is
		// returned.
		map.put(TrackerDatabaseHelper.TRACKING_STATUS, parcel.getStatus());
		return database.insert(TrackerDatabaseHelper.TRACKING_LIST, null, map);
	}

	/**
	 * Builds ORDER BY from two settings: grouping on gives carrier_name, newest-first gives id
	 * DESC, both give 'carrier_name,id DESC', neither gives null and SQLite's default order. id
	 * DESC is newest first because id autoincrements. The caller owns the returned cursor and must
	 * close it.
	 */
	public final Cursor queryAllTrackings() {
	    String grpCarrier   = Settings.getInstance(context).isGrpCarrierEnabled() ? TrackerDatabaseHelper.CARRIER_NAME  : null;
	    String sortDate     = Settings.getInstance(context).isOrderPackage() ? TrackerDatabaseHelper.TRACKING_ID + " DESC" : null;
	    String orderBy      = null;
	    
	    if (grpCarrier != null) {
	    		orderBy = grpCarrier;
	    		if (sortDate != null) {
	    			orderBy += "," + sortDate;
	    		}
	    }
	    else {
	    	if (sortDate != null) {
	    		orderBy = sortDate;
	    	}
	    }

	    return database.query(TrackerDatabaseHelper.TRACKING_LIST, new String[] {
		    TrackerDatabaseHelper.TRACKING_ID, 
		    TrackerDatabaseHelper.CARRIER_NAME, 
		    TrackerDatabaseHelper.TRACKING_NUMBER, 
		    TrackerDatabaseHelper.TRACKING_MEMO, 
		    TrackerDatabaseHelper.TRACKING_STATUS
	    }, null, null, null, null, orderBy);
	}
}
