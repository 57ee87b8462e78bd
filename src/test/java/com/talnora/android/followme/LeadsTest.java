/*
 * Tests lead retrieval: the capture screens stay locked under the sample config, and once the
 * server grants the exhibitor feature, a typed or scanned badge is checked against a choice of
 * names, saved to the leads table and uploaded on the next sync. setUp starts the app,
 * becomeExhibitorDevice then unlocks the module, and leadField reads a saved lead back from the
 * local database to prove what was stored.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import com.talnora.android.followme.scanner.ActivityCapture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LeadsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
		// Starting here lets every test and becomeExhibitorDevice read the device id from the
		// current screen.
		app.firstStart("rheum2014");
	}

	/**
	 * The test's own setup: this device is an exhibitor's, whose lead package the server knows as bought; the next
	 * sync unlocks exhibitorModule and brings the registrants.
	 */
	private void becomeExhibitorDevice() {
		// The grant is keyed by the device id the app got on first start, so it must follow
		// firstStart; the assertion checks the server accepted it.
		assertTrue(StandInServer.grantFeature("rheum2014", SyncEngine.getFmid(app.current()), "exhibitorModule"));
		// The unlock reaches the device only when a sync pulls it down.
		app.tap("Sync");
		assertTrue(SyncEngine.isExhibitorDevice(app.current()));
	}

	private void capture(String badge) {
		// Types into the badge_id field and submits; what follows is the name-check dialog, or a
		// toast or prompt for a repeated or unknown badge.
		app.type("badge_id", badge).tap("Capture Lead");
	}

	private String leadField(String badge, String column) {
		// The column name is joined into the SQL text, so pass only known column names; the badge
		// id goes in as a bound argument.
		Cursor c = UserDatabase.getDatabase(app.current()).rawQuery("SELECT " + column + " FROM leads WHERE badgeId = ?", new String[] { badge });
		// Fails with the badge id when no lead was saved for it.
		assertTrue("no lead " + badge, c.moveToFirst());
		String value = c.getString(0);
		// The cursor is closed before the first row's first column is returned, and that value may
		// be null.
		c.close();
		return value;
	}

	@Test
	public void leadRetrievalStaysLockedWithTheSampleConfig() {
		app.tap("Capture Leads");
		// Without the exhibitor feature, Capture Leads shows a locked message instead of the
		// capture screen.
		assertTrue(app.describe(), app.describe().contains("The lead capture package has been disabled on your account."));
		app.tap("OK");
		assertEquals(ScreenRenderer.class, app.current().getClass());
		// a badge link (a scanned code) offers no capture either
		app.open("rheum2014://captureLead?badgeId=999999").tap("OK");
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
		assertFalse(SyncEngine.isExhibitorDevice(app.current()));
	}

	@Test
	public void aTypedBadgeIsCapturedDecryptedListedAndUploaded() throws Exception {
		becomeExhibitorDevice();
		app.tap("Capture Leads");
		capture("140001");
		// the name check offers the registrant's name among others
		assertTrue(app.describe(), app.describe().contains("Verify Lead Name"));
		app.tap("Maria Alvarez");
		assertEquals(LeadDetail.class, app.current().getClass());
		String detail = app.describe();
		assertTrue(detail, detail.contains("Maria Alvarez") && detail.contains("Lakeshore University School of Medicine") && detail.contains("malvarez@lakeshore-med.example"));
		app.back();
		capture("140001");
		// Capturing the same badge a second time is refused with a toast rather than saved twice.
		assertEquals("Lead previously captured", ShadowToast.getTextOfLatestToast());
		String leads = app.back().tap("My Leads").describe();
		assertTrue(leads, leads.contains("row: Maria Alvarez | Lakeshore University School of Medicine"));
		assertTrue(app.tap("Maria Alvarez").describe().contains("Professor of Medicine"));
		app.back().back().tap("Sync");
		// The server records what each device sent; the lead goes up with its badge id under "rid"
		// and the registrant's first name.
		JSONArray sent = new JSONObject(StandInServer.device("rheum2014", SyncEngine.getFmid(app.current()))).getJSONObject("received").getJSONArray("leads");
		assertEquals("140001", sent.getJSONObject(0).getString("rid"));
		assertEquals("Maria", sent.getJSONObject(0).getString("first_name"));
		// After upload the local row is marked synced, read back as the text "1".
		assertEquals("1", leadField("140001", "synced"));
	}

	@Test
	public void theLeadPageOffersTheLeadSurvey() {
		becomeExhibitorDevice();
		app.tap("Capture Leads");
		capture("140003");
		app.tap("Karen Holt");
		app.tap("Qualify this Lead");
		assertEquals(SurveyActivity.class, app.current().getClass());
	}

	@Test
	public void aWrongNameInTheCheckSavesNothing() {
		becomeExhibitorDevice();
		app.tap("Capture Leads");
		capture("140001");
		CharSequence[] names = shadowOf((AlertDialog) app.openDialog()).getItems();
		for (int i = 0; i < names.length; i++) {
			if (!names[i].toString().equals("Maria Alvarez")) {
				// Picks the first name that is not the registrant's, so the test does not depend
				// on the dialog's order.
				shadowOf((AlertDialog) app.openDialog()).clickOnItem(i);
				break;
			}
		}
		app.settle();
		assertEquals("You have selected the wrong lead.", ShadowToast.getTextOfLatestToast());
		// A wrong pick leaves the leads table with no rows at all.
		assertFalse(UserDatabase.queryHasResults(app.current(), "SELECT rowid FROM leads", null));
	}

	@Test
	public void anUnknownBadgeIsKeptAsPendingWhenTheUserSavesIt() {
		becomeExhibitorDevice();
		app.tap("Capture Leads");
		capture("999999");
		assertTrue(app.describe(), app.describe().contains("This ID is not recognized, what would you like to do?"));
		// Saving an unknown id keeps it, listed with "Pending..." in place of a company.
		app.tap("Save").back().back().tap("My Leads");
		assertTrue(app.describe(), app.describe().contains("row: 999999 | Pending..."));
	}

	@Test
	public void aFieldTheServerSendsAsNullIsNotSavedAsText() {
		becomeExhibitorDevice();
		app.tap("Capture Leads");
		capture("140013");
		app.tap("Omar Haddad");
		// A null the server sends is stored as SQL NULL, not as the word "null", and the page
		// leaves the phone line out.
		assertNull(leadField("140013", "phone"));
		assertFalse(app.describe(), app.describe().contains("Phone"));
	}

	@Test
	public void theScannerCapturesBadgesAndTheScreenKeepsItsOwnDialogs() {
		becomeExhibitorDevice();
		app.tap("Capture Leads").tap("Scan");
		assertEquals(ActivityCapture.class, app.current().getClass());
		// a badge that carries its lead (smart source) is saved as it is
		app.type("contents_text_view", "id=555&first=Ann&last=Lee&company=Acme%20Clinic").tap("Scan");
		assertTrue(app.describe(), app.describe().contains("Ann Lee") && app.describe().contains("Acme Clinic"));
		// a badge id is looked up in the registrants
		app.back().type("contents_text_view", "140003").tap("Scan").tap("Karen Holt");
		// A plain numeric scan is looked up like a typed badge and saved after the name check.
		assertEquals("Riverside Clinic", leadField("140003", "company"));
		// back on the capture screen, a typed badge's check is that screen's dialog
		app.back().back();
		assertEquals(CaptureLeads.class, app.current().getClass());
		capture("140004");
		// The dialog's context may be wrapped, so unwrap it through ContextWrapper down to the
		// Activity.
		Context owner = app.openDialog().getContext();
		while (!(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		// The dialog belongs to the capture screen itself, not to the scanner screen opened
		// earlier.
		assertSame(app.current(), owner);
	}

	@Test
	public void aScannedBadgeLinkCapturesBeforeAnyCaptureScreenWasOpened() {
		becomeExhibitorDevice();
		// The QR Codes scanner passes a capture link to the same name check, even though no
		// capture screen has been opened yet.
		app.tap("QR Codes").type("contents_text_view", "rheum2014://captureLead?badgeId=140001").tap("Scan");
		app.tap("Maria Alvarez");
		assertEquals("Lakeshore University School of Medicine", leadField("140001", "company"));
	}
}
