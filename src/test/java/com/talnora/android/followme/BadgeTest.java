/*
 * Robolectric tests that drive the app through AppDriver from a first start, link a badge by
 * number and last name, then check the badge page and the saved profile. Each test builds a fresh
 * AppDriver and resets StandInServer first, so the badge is linked anew in every test.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.EditText;

import com.talnora.android.followme.rheum2014.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The registration badge page (Assets). */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void theBadgePageShowsTheQuickCheckInCodeOnceTheBadgeIsLinked() {
		app.firstStart("rheum2014").tap("My Profile").tap("Link Badge");
		app.type("badge", "140001").type("last_name", "Alvarez").tap("Link");
		// A sync runs between linking and opening My Badge, so the page is checked only after the
		// link has been synced.
		app.back().tap("Sync").tap("My Badge");

		assertEquals(Assets.class, app.current().getClass());
		String page = AppDriver.page(AppDriver.find(app.current().getWindow().getDecorView(), WebView.class));
		String fmid = ShellUtils.getSharedPreferences(app.current(), "Prefs", 0).getString("FMID", "");
		// The expected image path is built from the FMID the app stored in Prefs, so the check
		// holds whatever id was handed out.
		assertTrue(page, page.contains("/rheum2014/checkin/" + fmid + ".png"));
		assertTrue(page, page.contains("Scan this code at a quick check-in kiosk near Registration"));
	}

	@Test
	public void aLinkedBadgeFillsTheProfileFieldsAndSaveKeepsThem() {
		app.firstStart("rheum2014").tap("My Profile").tap("Link Badge");
		app.type("badge", "140001").type("last_name", "Alvarez").tap("Link");
		assertEquals("Alvarez", ((EditText) app.current().findViewById(R.id.lastname)).getText().toString());
		app.tap("Save");
		// Save has to write the filled-in last name into FM_Profile under MyProfile.LNAME, not
		// just keep it on screen.
		assertEquals("Alvarez", ShellUtils.getSharedPreferences(app.current(), "FM_Profile", 0).getString(MyProfile.LNAME, ""));
	}
}
