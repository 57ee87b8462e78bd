/*
 * Tests the QR code screen, ActivityCapture. scan types the text into its contents_text_view and
 * taps Scan, so a code is supplied without a camera. A link with the show's scheme opens its
 * screen, a hunt code waits for a profile and is sent at the next sync, and every scan goes into
 * QR History.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnora.android.followme.scanner.ActivityCapture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QRCodesTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
		app.firstStart("rheum2014");
	}

	/**
	 * Returns the driver so taps and checks can be chained after a scan.
	 */
	private AppDriver scan(String text) {
		return app.type("contents_text_view", text).tap("Scan");
	}

	@Test
	public void aScannedAppLinkOpensItsScreenAndShowsInTheHistory() {
		app.tap("QR Codes");
		assertEquals(ActivityCapture.class, app.current().getClass());
		scan("rheum2014://exhibitor?exhibitor=ex-medix");
		assertEquals(ExhibitorDetail.class, app.current().getClass());
		String history = app.back().tap("QR History").describe();
		// A scanned link shows in the history by the exhibitor's name, not as the raw link,
		// followed by " | " and more text.
		assertTrue(history, history.contains("row: Medix Pharmaceuticals | "));
		app.tap("Medix Pharmaceuticals");
		assertEquals(ExhibitorDetail.class, app.current().getClass());
	}

	@Test
	public void aHuntCodeWaitsForTheProfileCountsOnceAndGoesUp() throws Exception {
		app.tap("QR Codes");
		scan("rheum2014://huntCode?hunt=hunt-1&code=BOOTH101");
		// Without a profile, a hunt code leads to My Profile first; saving it records the pending
		// code, as the toast reports.
		assertEquals(MyProfile.class, app.current().getClass());
		app.type("etfirstname", "Ann").type("lastname", "Lee").type("email", "ann@example.com").tap("Save");
		assertEquals("Code found! It will be sent with your next sync.", ShadowToast.getTextOfLatestToast());
		scan("rheum2014://huntCode?hunt=hunt-1&code=BOOTH101");
		// A second scan of the same hunt code is not counted again.
		assertEquals("You have already found this code.", ShadowToast.getTextOfLatestToast());
		app.back().tap("Sync");
		// After Sync, the server's record for this device's FMID has the hunt id and code among
		// what it received.
		JSONObject hunt = new JSONObject(StandInServer.device("rheum2014", SyncEngine.getFmid(app.current()))).getJSONObject("received").getJSONArray("hunt").getJSONObject(0);
		assertEquals("hunt-1", hunt.getString("id"));
		assertEquals("BOOTH101", hunt.getString("code"));
	}

	@Test
	public void codesThatAreNoLinkStayOnceInTheHistory() {
		app.tap("QR Codes");
		// the show's abbreviation without a host, and plain text: nothing opens
		scan("rheum2014");
		scan("Booth 101");
		scan("Booth 101");
		assertEquals(ActivityCapture.class, app.current().getClass());
		String history = app.tap("QR History").describe();
		assertTrue(history, history.contains("row: rheum2014 | "));
		// indexOf equal to lastIndexOf means the row appears at most once, and the next line
		// proves it appears, so "Booth 101" scanned twice is kept once.
		assertEquals(history, history.indexOf("row: Booth 101 | "), history.lastIndexOf("row: Booth 101 | "));
		assertTrue(history, history.contains("row: Booth 101 | "));
	}
}
