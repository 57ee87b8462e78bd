/*
 * Checks how FMUriLauncher turns links into started activities. setUp writes show.json and a
 * conference database built from the project's schema file, plus one row for each kind of link
 * target. The rowids differ per table, so each asserted id extra shows which row a link resolved
 * to. The show's link scheme is then read from SyncEngine. Most tests call launchUri with the
 * Application as context and take the next started Intent from Robolectric's shadow. The last two
 * build the FMUriLauncher activity itself from a VIEW intent and check where it forwards and when
 * it finishes.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The links FMUriLauncher opens: each host of the app's scheme to its screen and the extras that
 * screen reads, other schemes to the system, and the launcher activity's own VIEW handling.
 */
@RunWith(RobolectricTestRunner.class)
public class FMUriLauncherTest {

	private Application app;
	/**
	 * The show's link scheme, read in setUp once the database and show.json exist.
	 */
	private String scheme;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the abbreviation is in place before the database path
		// and scheme are read. Scanned codes may also use the abbreviation as their scheme.
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "h4-test").commit();
		FMDatabase.resetDatabase();
		// Both databases and the show record cache are cleared, so rows and statistics from an
		// earlier test do not leak in.
		UserDatabase.resetDatabase();
		SyncEngine.clearShowRecordCache();
		FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(app), "show.json"));
		os.write("{\"name\":\"Test Show\",\"features\":{}}".getBytes("UTF-8"));
		os.close();
		// Schedule rowid 7 has server id SCH7, which lets the event test tell a server id lookup
		// from a rowid lookup. The other tables use rowids 3 to 11, so each id extra names one
		// row.
		createDatabase(
				"INSERT INTO shows (currentRevision, timeZone) VALUES (1, 'America/Chicago')",
				"INSERT INTO sessions (rowid, serverId, title) VALUES (1, 'S1', 'Opening')",
				"INSERT INTO schedules (rowid, serverId, sessionId, date, duration) VALUES (7, 'SCH7', 1, 1400000000, 60)",
				"INSERT INTO tracks (rowid, serverId, title, trackType) VALUES (1, 'T1', 'Rheumatoid', 'Topic')",
				"INSERT INTO tracks (rowid, serverId, title, trackType) VALUES (2, 'T2', 'General', NULL)",
				"INSERT INTO trackSessions (trackId, sessionId) VALUES (1, 1)",
				"INSERT INTO exhibitors (rowid, serverId, name, sort_text) VALUES (3, 'E3', 'Acme', 'Acme')",
				"INSERT INTO categories (rowid, serverId, name, exhibitorCount) VALUES (4, 'C4', 'Devices', 1)",
				"INSERT INTO places (rowid, serverId, name, type) VALUES (5, 'P5', 'Hall A', 'dynamic')",
				"INSERT INTO places (rowid, serverId, name, type) VALUES (6, 'P6', 'Garden', 'static')",
				"INSERT INTO booths (rowid, serverId, number, placeId) VALUES (8, 'B8', '100', 5)",
				"INSERT INTO speakers (rowid, serverId, name, sort_text) VALUES (9, 'SP9', 'Dr. Who', 'Who')",
				"INSERT INTO products (rowid, serverId, name) VALUES (10, 'PR10', 'Widget')",
				"INSERT INTO papers (rowid, serverId, name) VALUES (11, 'A11', 'Study')");
		// Read after the database and show.json are in place.
		scheme = SyncEngine.urlscheme(app);
	}

	@After
	public void tearDown() {
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		SyncEngine.clearShowRecordCache();
	}

	/** The show's database from the shared schema plus the given rows, as a sync leaves it. */
	private void createDatabase(String... rows) throws Exception {
		File path = FMDatabase.getDatabasePath(app);
		path.getParentFile().mkdirs();
		// Deleting first makes openOrCreateDatabase start from an empty file, so rows from an
		// earlier run are gone.
		path.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		StringBuilder schema = new StringBuilder();
		// The path is relative to the working directory, so the tests must run from the module
		// root.
		for (String line : Files.readAllLines(Paths.get("src/main/schema/conference.sql"), StandardCharsets.UTF_8)) {
			// Whole-line "--" comments are dropped before the split, so a semicolon inside a
			// comment cannot cut a statement.
			if (!line.trim().startsWith("--")) {
				schema.append(line).append('\n');
			}
		}
		// Splitting on every semicolon requires that the schema has none inside string literals or
		// statement bodies.
		for (String statement : schema.toString().split(";")) {
			// The text after the last semicolon is only whitespace and is skipped.
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
		for (String sql : rows) {
			db.execSQL(sql);
		}
		db.close();
	}

	/** Launches the link from the application (not an activity) and returns what was started. */
	private Intent launch(String link) {
		// With the Application as context, the launcher adds FLAG_ACTIVITY_NEW_TASK, as the event
		// test checks.
		FMUriLauncher.launchUri(app, Uri.parse(link));
		// Returns null when nothing was started; several tests assert this for unknown or
		// malformed links.
		return shadowOf(app).getNextStartedActivity();
	}

	private static void assertStarts(Class<?> screen, Intent started) {
		assertNotNull("nothing was started for " + screen.getSimpleName(), started);
		// Compares class names, since the intent names its target by component and not by Class
		// object.
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	@Test
	public void eventLinksOpenTheSessionByServerIdOrRowid() {
		// Server id SCH7 resolves to rowid 7.
		Intent i = launch(scheme + "://event?event=SCH7");
		assertStarts(EventDetail.class, i);
		assertEquals(7L, i.getLongExtra("id", 0));
		// scanned codes carry the rowid
		i = launch(scheme + "://event?event=7");
		assertStarts(EventDetail.class, i);
		assertEquals(7L, i.getLongExtra("id", 0));
		// started from the application, so in a new task
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// An unknown server id and a missing event parameter both start nothing.
		assertNull(launch(scheme + "://event?event=NOPE"));
		assertNull(launch(scheme + "://event"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void eventsLinksListATracksSessionsOrOfferTheTrackFilter() {
		// The track's trackType, Topic, becomes the key in selectedTracks, and type passes through
		// as a string.
		Intent i = launch(scheme + "://events?track=T1&type=3");
		assertStarts(Events.class, i);
		HashMap<String, String> selected = (HashMap<String, String>) i.getSerializableExtra("selectedTracks");
		assertEquals("T1", selected.get("Topic"));
		assertEquals("3", i.getStringExtra("type"));
		// a track without a type is selected under "track"
		selected = (HashMap<String, String>) launch(scheme + "://events?track=T2").getSerializableExtra("selectedTracks");
		assertEquals("T2", selected.get("track"));
		// With no track given, the user is sent to pick one.
		assertStarts(TracksFilterActivity.class, launch(scheme + "://events"));
		assertNull(launch(scheme + "://events?track=UNKNOWN"));
	}

	@Test
	public void exhibitorLinksOpenTheDetailOrTheFilteredList() {
		Intent i = launch(scheme + "://exhibitor?exhibitor=E3");
		assertStarts(ExhibitorDetail.class, i);
		assertEquals(3L, i.getLongExtra("id", 0));
		// Category and location server ids become rowid extras under their own keys.
		i = launch(scheme + "://exhibitors?category=C4");
		assertStarts(Exhibitors.class, i);
		assertEquals(4L, i.getLongExtra("categoryId", 0));
		i = launch(scheme + "://exhibitors?location=P5");
		assertStarts(Exhibitors.class, i);
		assertEquals(5L, i.getLongExtra("locationId", 0));
		// without exhibitor categories an exhibitor link goes to its detail
		i = launch(scheme + "://exhibitors?exhibitor=E3");
		assertStarts(ExhibitorDetail.class, i);
		assertEquals(3L, i.getLongExtra("id", 0));
		// A bare exhibitors link opens the full list.
		assertStarts(Exhibitors.class, launch(scheme + "://exhibitors"));
	}

	@Test
	public void mapLinksOpenTheInteractiveOrTheStaticMap() {
		// Place P5 has type dynamic and opens TileMap, with the booth kept as a server id and the
		// you-are-here marker on.
		Intent i = launch(scheme + "://map?map=P5&booth=B8");
		assertStarts(TileMap.class, i);
		assertEquals(5L, i.getLongExtra("id", 0));
		assertEquals("B8", i.getStringExtra("initialBoothServerId"));
		assertTrue(i.getBooleanExtra("showYouAreHere", false));
		// The static place P6 opens GraphicMap instead.
		i = launch(scheme + "://map?map=P6");
		assertStarts(GraphicMap.class, i);
		assertEquals(6L, i.getLongExtra("id", 0));
		assertStarts(Places.class, launch(scheme + "://places"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void detailLinksCarryTheRowsTheirScreensRead() {
		Intent i = launch(scheme + "://speaker?speaker=SP9");
		assertStarts(SpeakerDetailHTML.class, i);
		assertEquals(9L, i.getLongExtra("id", 0));

		// AL1 has no row in the database; its server id passes through with a fixed alert type.
		i = launch(scheme + "://alert?alert=AL1");
		assertStarts(AlertDetail.class, i);
		assertEquals("AL1", i.getStringExtra("serverid"));
		assertEquals("conferenceAlert", i.getStringExtra("type"));

		i = launch(scheme + "://product?product=PR10");
		assertStarts(ProductDetail.class, i);
		assertEquals(10L, i.getLongExtra("id", 0));
		// A qrLead link with a product id opens the same product detail screen.
		i = launch(scheme + "://qrLead?product=PR10");
		assertStarts(ProductDetail.class, i);

		i = launch(scheme + "://survey?survey=SURV-EXH&otherId=E3");
		assertStarts(SurveyActivity.class, i);
		// The survey id is wrapped in a one-element list, and otherId passes through unchanged.
		assertEquals("SURV-EXH", ((ArrayList<String>) i.getSerializableExtra("surveys")).get(0));
		assertEquals("E3", i.getStringExtra("otherId"));

		i = launch(scheme + "://abstract?abstract=A11");
		assertStarts(AbstractDetail.class, i);
		assertEquals("A11", i.getStringExtra("serverId"));

		// M1 has no row in the database, yet the screen still starts with the server id as given.
		i = launch(scheme + "://message?message=M1");
		assertStarts(MessageDetail.class, i);
		assertEquals("M1", i.getStringExtra("serverId"));
	}

	@Test
	public void dashboardTargetsOpenTheirScreens() {
		assertStarts(Alerts.class, launch(scheme + "://alerts"));
		assertStarts(MySchedule.class, launch(scheme + "://schedule"));
		assertStarts(Library.class, launch(scheme + "://library"));
		assertStarts(Photos.class, launch(scheme + "://photos"));
		assertStarts(SocialActivity.class, launch(scheme + "://social"));
		assertStarts(Downloads.class, launch(scheme + "://downloads"));
		assertStarts(MyProfile.class, launch(scheme + "://profile"));
		assertStarts(Speakers.class, launch(scheme + "://speakers"));
		Intent i = launch(scheme + "://documents?type=daily");
		assertStarts(ShowDocuments.class, i);
		assertEquals("daily", i.getStringExtra("type"));
		i = launch(scheme + "://screen?name=sponsors");
		assertStarts(ScreenRenderer.class, i);
		assertEquals("sponsors", i.getStringExtra("name"));
		// An unknown host starts nothing.
		assertNull(launch(scheme + "://noSuchScreen"));
	}

	@Test
	public void webLinksAreLoggedAndOpened() {
		Intent i = launch(scheme + "://url?url=" + Uri.encode("http://example.org/page?a=1") + "&title=Program");
		assertStarts(SimpleWebView.class, i);
		// The encoded target URL decodes back intact, query included.
		assertEquals("http://example.org/page?a=1", i.getStringExtra("url"));
		assertEquals("Program", i.getStringExtra("title"));
		// Each opened URL is also recorded in userStatistics under the action "Launched URL", with
		// the URL as serverId.
		Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT serverId FROM userStatistics WHERE action = 'Launched URL'", null);
		assertTrue(c.moveToFirst());
		assertEquals("http://example.org/page?a=1", c.getString(0));
		c.close();

		// Without a title, the URL is handed to the system as a VIEW intent instead of
		// SimpleWebView.
		i = launch(scheme + "://url?url=" + Uri.encode("http://example.org/"));
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.org/", i.getDataString());

		// A plain http link never uses the app's scheme and goes straight to the system.
		i = launch("http://example.org/other");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.org/other", i.getDataString());
	}

	@Test
	public void otherSchemesGoToTheSystemAndCodesMayUseTheAbbreviation() {
		Intent i = launch("tel://5551234");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// In the system intent's data string, the two slashes after "tel:" are gone.
		assertEquals("tel:5551234", i.getDataString());
		// a scanned code names the show by its abbreviation
		i = launch("h4-test://exhibitor?exhibitor=E3");
		assertStarts(ExhibitorDetail.class, i);
		// anything else that was scanned opens nothing and does not fail
		FMUriLauncher.launchUri(app, Uri.parse("just some text"));
		// A null Uri is accepted without an exception.
		FMUriLauncher.launchUri(app, null);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void huntCodesNeedTheProfileThenCountOnce() {
		// without a profile the launcher activity asks MyProfile for it, then replays the link
		Intent i = launch(scheme + "://huntCode?hunt=H1&code=GOLD");
		assertStarts(FMUriLauncher.class, i);
		// The forwarded intent carries the unchanged link so it can be replayed once the profile
		// exists.
		assertEquals(scheme + "://huntCode?hunt=H1&code=GOLD", i.getDataString());

		app.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE).edit()
				.putString(MyProfile.FNAME, "Ada").putString(MyProfile.LNAME, "Lovelace")
				.putString(MyProfile.EMAIL, "ada@example.org").commit();
		// With a profile stored, the hunt code is recorded and no screen starts.
		assertNull(launch(scheme + "://huntCode?hunt=H1&code=GOLD"));
		// Scanning the same code again adds no second row, as the count of 1 below shows.
		assertNull(launch(scheme + "://huntCode?hunt=H1&code=GOLD"));
		Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT huntId, goalCode, synced FROM completedGoals", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("H1", c.getString(0));
		assertEquals("GOLD", c.getString(1));
		// The goal is stored with synced still 0.
		assertEquals(0, c.getInt(2));
		c.close();
	}

	@Test
	public void theViewActivityHandsLinksToLaunchScreenBeforeTheAppRuns() {
		// LaunchScreen has not run in this process
		LaunchScreen.ctx = null;
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://event?event=SCH7"));
		FMUriLauncher activity = Robolectric.buildActivity(FMUriLauncher.class, view).create().get();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertStarts(LaunchScreen.class, started);
		// The link travels as the launch_uri string extra to LaunchScreen.
		assertEquals(scheme + "://event?event=SCH7", started.getStringExtra("launch_uri"));
		// The VIEW activity finishes right after forwarding.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theViewActivityOpensLinksOnceTheAppRuns() {
		// A non-null LaunchScreen.ctx is the state under which the activity opens the link itself.
		LaunchScreen.ctx = app;
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://event?event=SCH7"));
		org.robolectric.android.controller.ActivityController<FMUriLauncher> controller = Robolectric.buildActivity(FMUriLauncher.class, view).create();
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertStarts(EventDetail.class, started);
		assertEquals(7L, started.getLongExtra("id", 0));
		// it stays for a dialog the link may have opened, and goes once it has the focus back
		assertFalse(controller.get().isFinishing());
		controller.start().resume().visible().windowFocusChanged(true);
		assertTrue(controller.get().isFinishing());
		// Reset so the static context does not carry over into other tests.
		LaunchScreen.ctx = null;
	}
}
