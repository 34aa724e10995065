/*
 * Exercises TrackingDatabase directly on a newly opened Robolectric database. It covers the
 * carrier enable flags, inserting and editing parcels, the undelivered filter, and how list order
 * follows two preferences. Before each test the Settings singleton is cleared, so preferences
 * written in a test are read afresh. numbers() lists the tracking-number column of
 * queryAllTrackings in cursor order.
 */
package com.obridor.tracker.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;

import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingDatabaseTest {
	TrackingDatabase db;

	@Before
	public void open() {
		// Settings keeps its first instance in a static field. Clearing it by reflection makes
		// each test build one from the current application's preferences.
		ReflectionHelpers.setStaticField(Settings.class, "instance", null);
		db = new TrackingDatabase(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void close() {
		db.close();
	}

	long insert(String carrier, String number, String memo, String status) {
		return db.insertTracking(new Parcel(carrier, number, memo, 0, false, status));
	}

	List<String> numbers() {
		Cursor c = db.queryAllTrackings();
		String[] n = new String[c.getCount()];
		while (c.moveToNext()) {
			// Column 2 holds the tracking number. Indexing the array by cursor position keeps the
			// list in cursor order.
			n[c.getPosition()] = c.getString(2);
		}
		c.close();
		return Arrays.asList(n);
	}

	@Test
	public void carrierFlags() {
		assertTrue(db.ensureCarrierTable());
		assertEquals(41, db.getEnabledCarriers().length);
		db.setCarrierStatus("UPS", "disable");
		assertFalse(Arrays.asList(db.getEnabledCarriers()).contains("UPS"));
		// Once a carrier is disabled, addCarrierIfMissing still returns true but keeps the
		// disabled flag. A carrier that is absent is added enabled.
		assertTrue(db.addCarrierIfMissing("UPS"));
		assertFalse(Arrays.asList(db.getEnabledCarriers()).contains("UPS"));
		assertTrue(db.addCarrierIfMissing("GLS"));
		assertTrue(Arrays.asList(db.getEnabledCarriers()).contains("GLS"));
	}

	@Test
	public void insertExistsMemoAndStatus() {
		long id = insert("UPS", "1z1", "memo", "In transit");
		assertTrue(id > 0);
		// This insert returns -1 and adds nothing, as numbers() next lists a single row.
		assertEquals(-1, insert("UPS", "X2", "", null));
		// The number saved as "1z1" comes back as "1Z1", so inserts upper-case it.
		assertEquals(Arrays.asList("1Z1"), numbers());
		assertEquals("memo", db.getMemo("UPS", "1Z1"));
		assertNull(db.getMemo("FedEx", "1Z1"));
		// With false, the memo is kept even though the call reports success. With true, it is
		// replaced.
		assertTrue(db.updateMemo(new Parcel("UPS", "1Z1", "kept?", 0, false, ""), false));
		assertEquals("memo", db.getMemo("UPS", "1Z1"));
		assertTrue(db.updateMemo(new Parcel("UPS", "1Z1", "new", 0, false, ""), true));
		assertEquals("new", db.getMemo("UPS", "1Z1"));
		// No row matches that carrier and number, so the update reports false.
		assertFalse(db.updateMemo(new Parcel("USPS", "1Z1", "new", 0, false, ""), true));
		db.updateStatus(new Parcel("UPS", "1Z1", null, 0, false, ""));
		assertEquals(1, db.getUndelivered().size());
		// An empty status still counts as undelivered. Once the status begins with "Delivered",
		// the row drops out, whatever text follows.
		db.updateStatus(new Parcel("UPS", "1Z1", null, 0, false, "Delivered to neighbour"));
		assertEquals(0, db.getUndelivered().size());
		Parcel edited = new Parcel("FedEx", "F9", "edited", id, false, "");
		// updateTracking finds the row by id, so carrier, number and memo all change at once.
		db.updateTracking(edited);
		assertEquals("edited", db.getMemo("FedEx", "F9"));
		assertTrue(db.deleteTracking(id));
		assertFalse(db.deleteTracking(id));
		assertFalse(db.hasTrackings());
	}

	@Test
	public void undeliveredLeavesOutDeliveredOnes() {
		insert("UPS", "A1", "", "In transit");
		insert("UPS", "A2", "", "delivered");
		insert("UPS", "A3", "", "delivered @ 2026-12-01 10:00");
		List undelivered = db.getUndelivered();
		assertEquals(1, undelivered.size());
		Parcel p = (Parcel) undelivered.get(0);
		assertEquals("UPS", p.getCarrier());
		assertEquals("A1", p.getTrackingNumber());
		assertEquals("In transit", p.getStatus());
	}

	@Test
	public void orderFollowsTheSettings() {
		insert("UPS", "B1", "", "");
		insert("FedEx", "B2", "", "");
		insert("UPS", "B3", "", "");
		// The default order is newest insert first: B3, B2, B1.
		assertEquals(Arrays.asList("B3", "B2", "B1"), numbers());
		// These writes show up in the next query without reopening the database, because Settings
		// reads the preferences on each call.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("grpCarrierEnabled", true).commit();
		// With grouping on, rows of one carrier stay together: B2's carrier comes first here, and
		// each group is newest first, giving B2, B3, B1.
		assertEquals(Arrays.asList("B2", "B3", "B1"), numbers());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("orderPackageKey", false).commit();
		// Turning orderPackageKey off flips the order inside each group to oldest first, giving
		// B2, B1, B3.
		assertEquals(Arrays.asList("B2", "B1", "B3"), numbers());
	}
}
