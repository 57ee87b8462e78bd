/*
 * Drives the app from first start to a hall map, opens the filter screen through the "#0" control,
 * and checks the map's filteredExhibitors set each time back() returns to the map. Each new
 * category replaces the last filter rather than adding to it, and "No Category" empties the set.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnora.android.followme.rheum2014.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		// Every test begins from the server's reset state, before the app is started.
		StandInServer.reset();
	}

	@Test
	public void aCategoryChosenInTheFilterNarrowsTheMapToItsExhibitors() {
		app.firstStart("rheum2014").tap("Maps").tap("Exhibit Hall A").tap("OK").tap("#0");
		assertEquals(FilterSelection.class, app.current().getClass());
		app.select("Pharmaceuticals");
		// A top-level category shows a second spinner, which is where "Small Molecules" is picked
		// next to narrow the two exhibitors down to one.
		assertTrue(app.current().findViewById(R.id.spinner2).isShown());
		app.back();
		assertEquals(new HashSet<String>(Arrays.asList("ex-medix", "ex-biosim")), map().filteredExhibitors);
		app.tap("#0").select("Small Molecules");
		app.back();
		assertEquals(new HashSet<String>(Arrays.asList("ex-medix")), map().filteredExhibitors);
		app.tap("#0").select("No Category");
		app.back();
		// Clearing the category leaves an empty set, not every exhibitor.
		assertTrue(map().filteredExhibitors.isEmpty());
	}

	private TileMapView map() {
		// Reads the map from whatever screen is current, so call it only after back() has returned
		// to the map.
		return (TileMapView) app.current().findViewById(R.id.mapview);
	}
}
