/*
 * Checks how the app starts. First start syncs a show and opens its dashboard in ScreenRenderer,
 * while an unknown abbreviation is refused and asked for again. A show with no screens opens Main,
 * a later start skips the show dialog, a launch_uri extra opens its own screen, and Sync downloads
 * a newer revision from the server.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void firstStartSyncsTheShowAndShowsTheDashboard() {
		app.firstStart("rheum2014");
		assertEquals(ScreenRenderer.class, app.current().getClass());
		String screen = app.describe();
		assertTrue(screen, screen.contains("Sessions") && screen.contains("Exhibitors"));
		// isValidDatabase confirms that the first sync left a usable database behind.
		assertTrue(FMDatabase.isValidDatabase(app.current()));
	}

	@Test
	public void anUnknownShowIsRefusedAndAskedAgain() {
		// Unlike firstStart, launch stops at the show dialog, so the abbreviation can be typed by
		// hand.
		app.launch().type("Show Abbreviation", "nosuchshow").tap("OK");
		assertEquals("Invalid abbreviation", ShadowToast.getTextOfLatestToast());
		assertTrue(app.describe().contains("Which Show"));
		// A refused show leaves no database.
		assertNull(FMDatabase.getDatabase(app.current()));
	}

	@Test
	public void aShowWithoutScreensOpensMain() {
		app.firstStart("test-show2");
		assertEquals(Main.class, app.current().getClass());
	}

	@Test
	public void aLaterStartGoesStraightToTheDashboard() {
		app.firstStart("rheum2014").restart();
		assertEquals(ScreenRenderer.class, app.current().getClass());
		// No dialog is open after restart, so the chosen show was kept.
		assertNull(app.openDialog());
	}

	@Test
	public void anAppUriOpensItsScreen() {
		app.firstStart("rheum2014").restart();
		// The launch_uri extra carries an app URI whose exhibitor parameter names the exhibitor to
		// open.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), LaunchScreen.class).putExtra("launch_uri", "rheum2014://exhibitor?exhibitor=ex-medix");
		app.launch(launch);
		assertEquals(ExhibitorDetail.class, app.current().getClass());
	}

	@Test
	public void aNewerVersionOnTheServerIsDownloaded() {
		app.firstStart("rheum2014");
		// bumpRevision publishes a new revision whose change renames session row 1; Sync has to
		// fetch and apply it.
		StandInServer.bumpRevision("rheum2014", "UPDATE sessions SET title = ? WHERE rowid = 1", "Revised opening session");
		app.tap("Sync");
		// The synced database is queried directly to confirm the change arrived.
		Cursor c = FMDatabase.getDatabase(app.current()).rawQuery("SELECT title FROM sessions WHERE rowid = 1", null);
		c.moveToFirst();
		assertEquals("Revised opening session", c.getString(0));
		c.close();
	}
}
