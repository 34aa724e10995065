package com.obridor.tracker.testing;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A geocoder for tests that knows the places of stubs/data's shipments: Robolectric's own finds
 * nothing and waits for a location service that never answers.
 */
@Implements(Geocoder.class)
public class PlaceTable {
	private static final Object[][] PLACES = {
		{"Denver, CO", 39.74, -104.99}, {"Chicago, IL", 41.88, -87.63}, {"Louisville, KY", 38.25, -85.76}};

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (Object[] place : PLACES) {
			if (place[0].equals(name)) {
				Address a = new Address(Locale.US);
				a.setLatitude((Double) place[1]);
				a.setLongitude((Double) place[2]);
				found.add(a);
			}
		}
		return found;
	}
}
