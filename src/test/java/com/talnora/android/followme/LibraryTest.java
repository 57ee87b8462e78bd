/*
 * Opens the Library list, checks a book's detail page, and follows its "E-book" link, which leaves
 * the app as an ACTION_VIEW intent recorded in app.outside.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void aLibraryBookOpensWithItsLinks() {
		app.firstStart("rheum2014").tap("Library");
		String list = app.describe();
		assertTrue(list, list.contains("Journal of Sample Rheumatology") && list.contains("Living Well with Gout"));

		app.tap("Clinical Rheumatology Handbook, 5th Edition");
		assertEquals(BookDetail.class, app.current().getClass());
		String page = app.describe();
		assertTrue(page, page.contains("The pocket reference for rheumatology practice."));
		app.tap("E-book");
		// The newest intent sent outside the app is the one this tap fired.
		Intent shop = app.outside.get(app.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// The link opens the book's shop page exactly as the server gave it.
		assertEquals("http://shop.rheumpress.example/handbook-ebook", shop.getDataString());
	}
}
