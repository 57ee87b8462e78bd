/*
 * Checks that Special Offers counts only the live coupons, and that tapping a row opens
 * FullScreenAdView with the vendor as title and the offer page in a WebView.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SpecialOffersTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void theOffersListTheLiveCouponsAndOneOpensFullScreen() {
		app.firstStart("rheum2014").tap("Special Offers");
		assertEquals(SpecialOffers.class, app.current().getClass());
		// the live coupons, by vendor; the banner ad and anything not live are no offers
		ListView list = AppDriver.find(app.current().getWindow().getDecorView(), ListView.class);
		assertEquals(2, list.getAdapter().getCount());

		// Row 0 is the first coupon; it opens full screen, titled with its vendor.
		app.tapRow(0);
		assertEquals(FullScreenAdView.class, app.current().getClass());
		assertTrue(app.describe().contains("Title: Medix Pharmaceuticals"));
		WebView web = AppDriver.find(app.current().getWindow().getDecorView(), WebView.class);
		// AppDriver.page reads the URL of the page the WebView holds, and that URL is what gets
		// compared.
		assertEquals("http://m.appserver.example/rheum2014/offers/medix.html", AppDriver.page(web));
	}
}
