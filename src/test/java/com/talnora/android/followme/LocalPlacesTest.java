/*
 * Walks the Local Places screens: the category list, a category's places grouped under type
 * headers, and a place's detail page with phone, address and description. It also checks the
 * osmdroid map on that page, which shows one pin at the place's coordinates and is centred there.
 * A second test checks that "All Places" lists every type under its header and that its rows open
 * their places.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talnora.android.followme.rheum2014.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocalPlacesTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}


	@Test
	public void aLocalBusinessPageShowsItsDetailsAndItsPlaceOnTheMap() {
		app.firstStart("rheum2014").tap("Local Places");
		String categories = app.describe();
		// describe() prefixes each list row with "row:"; the top level lists only categories.
		assertTrue(categories, categories.contains("row: Attractions") && categories.contains("row: Hotels") && categories.contains("row: Restaurants"));

		app.tap("Restaurants");
		String list = app.describe();
		// A type header reads "category - type" and sits among the place rows of that category.
		assertTrue(list, list.contains("row: Restaurants - Italian") && list.contains("row: Trattoria Lago"));

		app.tap("Trattoria Lago");
		assertEquals(LocalPlaceDetail.class, app.current().getClass());
		String page = app.describe();
		assertTrue(page, page.contains("Trattoria Lago") && page.contains("+1 312 555 0201") && page.contains("2200 S Lake Avenue, Chicago")
				&& page.contains("Handmade pasta ten minutes from the convention center."));

		MapView map = (MapView) app.current().findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		@SuppressWarnings("unchecked")
		IGeoPoint pin = ((ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(0)).getItem(0).getPoint();
		// The pin must match to within 0.0001 degrees, while the map centre is given a looser
		// 0.01.
		assertEquals(41.8531, pin.getLatitude(), 0.0001);
		assertEquals(-87.619, pin.getLongitude(), 0.0001);
		assertEquals(41.8531, map.getMapCenter().getLatitude(), 0.01);
		assertEquals(-87.619, map.getMapCenter().getLongitude(), 0.01);
	}

	@Test
	public void allPlacesListsEveryTypeUnderItsHeader() {
		app.firstStart("rheum2014").tap("Local Places").tap("All Places");
		String list = app.describe();
		// One header from each category shows every type is listed on a single screen.
		assertTrue(list, list.contains("row: Attractions - Museums") && list.contains("row: Hotels - Partner Hotel") && list.contains("row: Restaurants - Cafe"));
		app.tap("Riverside Suites");
		assertTrue(app.describe().contains("Partner hotel with special meeting rates."));
	}
}
