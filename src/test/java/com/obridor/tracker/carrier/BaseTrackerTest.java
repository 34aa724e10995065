/*
 * Drives BaseTracker.track through CarrierRegistry against the test server's canned replies, and
 * checks how shipments, events and details come out. The cases cover a reply with several events,
 * replies whose single entries or empty lists still give one entry, and an error reply. A last
 * case checks that every carrier enabled in the database resolves to a tracker.
 */
package com.obridor.tracker.carrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obridor.tracker.data.TrackingDatabase;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** BaseTracker.track's reading of the server's replies, and the keys CarrierRegistry knows. */
public class BaseTrackerTest extends AppTestCase {

	@Test
	public void manyEventsAndDetailsAreReadInOrder() {
		// Keys are matched regardless of case, since lower-case, mixed-case and odd-case keys all
		// resolve in these tests. The carrier string passed to track is what getCarrier reports
		// back.
		Shipment s = CarrierRegistry.getCarrier("ups").track("ups", "1Z999AA10123456784");
		assertEquals("ups", s.getCarrier());
		assertEquals("1Z999AA10123456784", s.getTrackingNumber());
		assertFalse(s.isDelivered());
		assertNull(s.getErrorCode());
		assertEquals(3, s.getEvents().length);
		// Index 1 is the middle of three events, so this checks that the order is kept, not only
		// the first entry.
		assertEquals("2026-12-13", s.getEvents()[1].getDate());
		assertEquals("22:40", s.getEvents()[1].getTime());
		assertEquals("Chicago, IL", s.getEvents()[1].getLocation());
		assertEquals("Departed facility", s.getEvents()[1].getStatus());
		assertEquals(2, s.getDetails().length);
		assertEquals("Service", s.getDetails()[1].getKey());
		assertEquals("Ground", s.getDetails()[1].getValue());
	}

	@Test
	public void oneEventAndEmptyListsBecomePlaceholders() throws Exception {
		Shipment s = CarrierRegistry.getCarrier("FedEx").track("fedex", "794616896420");
		assertTrue(s.isDelivered());
		assertEquals(1, s.getEvents().length);
		assertEquals("Delivered", s.getEvents()[0].getStatus());
		assertEquals(1, s.getDetails().length);
		// The reply has no extra-info entries, yet the details still hold one placeholder whose
		// key is empty.
		assertEquals("", s.getDetails()[0].getKey());
		// Here activityList is an empty string rather than an object, and it still yields one
		// event with empty fields. A lone ExtraInfo object that is not wrapped in an array is read
		// as one detail.
		serverShipment("swisspost", "RR000000009CH", "{\"delivered\":\"false\",\"activityList\":\"\","
				+ "\"extraInfoList\":{\"ExtraInfo\":{\"name\":\"Weight\",\"value\":\"2 kg\"}}}");
		s = CarrierRegistry.getCarrier("SwissPost").track("swisspost", "RR000000009CH");
		assertEquals(1, s.getEvents().length);
		assertEquals("", s.getEvents()[0].getStatus());
		assertEquals("", s.getEvents()[0].getLocation());
		assertEquals("Weight", s.getDetails()[0].getKey());
	}

	@Test
	public void anErrorReplyGivesItsCodeAndMessageAndNoEvents() {
		Shipment s = CarrierRegistry.getCarrier("UPS").track("ups", "1Z000000000000000X");
		assertEquals("TRK001", s.getErrorCode());
		assertEquals("No tracking information available for tracking # : 1Z000000000000000X", s.getErrorMessage());
		// An error reply gives empty arrays, not placeholders, unlike the empty-list case above.
		assertEquals(0, s.getEvents().length);
		assertEquals(0, s.getDetails().length);
	}

	@Test
	public void everyCarrierTheAppOffersHasATracker() {
		TrackingDatabase db = new TrackingDatabase(RuntimeEnvironment.getApplication());
		db.open();
		for (String carrier : db.getEnabledCarriers()) {
			assertNotNull(carrier, CarrierRegistry.getCarrier(carrier));
		}
		db.close();
		// assertSame shows that a display name and its short key map to one shared instance.
		assertSame(CarrierRegistry.getCarrier("UPS Mail Innovations"), CarrierRegistry.getCarrier("ups_mi"));
		assertSame(CarrierRegistry.getCarrier("DHL DE/GERMANY"), CarrierRegistry.getCarrier("dhl_de"));
		assertSame(SwissPostTracker.getInstance(), CarrierRegistry.getCarrier("swissPOST"));
		// A key with no tracker gives null rather than throwing.
		assertNull(CarrierRegistry.getCarrier("ABF"));
	}
}
