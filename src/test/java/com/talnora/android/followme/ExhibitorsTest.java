/*
 * Exercises the exhibitor screens of the rheum2014 show through AppDriver taps. The tests cover
 * the sectioned list and detail page, the category and place filters, bookmarks and visits,
 * search, notes, handouts, and adding a visit to My Schedule. setUp resets StandInServer and then
 * performs a first start of the show, so each test begins with fresh data. Where a change must
 * reach the server, a test taps Sync and reads the device record StandInServer holds for the app's
 * FMID. Local results are read from the list adapter through row() or from the user database.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
		// firstStart runs after the reset, so the show the app receives comes from fresh server
		// state.
		app.firstStart("rheum2014");
	}

	@Test
	public void theExhibitorsButtonLeadsToTheSectionedListAndAnExhibitorsPage() {
		app.tap("Exhibitors");
		assertEquals(ExhibitorLauncher.class, app.current().getClass());
		String list = app.tap("All Exhibitors").describe();
		// The expected text puts the letter header row immediately before the exhibitor row with
		// its joined booth list, so both the sectioning and the row format are checked.
		assertTrue(list, list.contains("row: M\n  row: Medix Pharmaceuticals | Booths: 101, 103"));
		String page = app.tap("Medix Pharmaceuticals").describe();
		assertEquals(ExhibitorDetail.class, app.current().getClass());
		assertTrue(page, page.contains("Booth 101") && page.contains("Medix develops treatments for gout"));
		String html = AppDriver.page(AppDriver.find(app.current().getWindow().getDecorView(), WebView.class));
		// The website and email are checked as links in the raw page HTML, which the describe()
		// text does not show.
		assertTrue(html, html.contains("href=\"http://www.medix-pharma.example\"") && html.contains("href=\"mailto:info@medix-pharma.example\""));
	}

	@Test
	public void categoriesAndPlacesNarrowTheList() {
		String pharma = app.tap("Exhibitors").tap("Browse by Category").tap("Pharmaceuticals").describe();
		assertTrue(pharma, pharma.contains("Title: Pharmaceuticals") && pharma.contains("row: Biologics (2)") && pharma.contains("Biosimilar Partners"));
		assertFalse(pharma, pharma.contains("OrthoCare"));
		String place = app.back().back().tap("Meeting Rooms, Level 2").describe();
		assertTrue(place, place.contains("Medix Pharmaceuticals") && !place.contains("Biosimilar"));
		// a link names the category by its server id
		String linked = app.open("rheum2014://exhibitors?category=cat-devices").describe();
		assertTrue(linked, linked.contains("Title: Devices and Equipment") && linked.contains("OrthoCare Devices"));
	}

	@Test
	public void bookmarkAndVisitedShowInTheListAndGoUpWithTheNextSync() throws Exception {
		app.tap("Exhibitors").tap("All Exhibitors").tap("Medix Pharmaceuticals").tap("Bookmark").tap("Visited").back();
		// the visited filter lists the visited exhibitor only
		String visited = app.tap("#1").describe();
		// The filtered list must contain the visited exhibitor and exclude the unvisited one.
		assertTrue(visited, visited.contains("Medix Pharmaceuticals") && !visited.contains("Biosimilar"));
		// The bookmark shows up as a key in the row's map, which row() reads straight from the
		// list adapter.
		assertTrue(row("Medix Pharmaceuticals").containsKey(Exhibitors.ITEM_BOOKMARKED));
		app.back().back().tap("Sync");
		// Both marks were sent by the one Sync; the server keeps them in separate exhibitor_tags
		// and exhibitor_visits arrays.
		JSONObject device = new JSONObject(StandInServer.device("rheum2014", SyncEngine.getFmid(app.current())));
		assertEquals("ex-medix", device.getJSONArray("exhibitor_tags").getJSONObject(0).getString("id"));
		assertEquals("ex-medix", device.getJSONArray("exhibitor_visits").getJSONObject(0).getString("id"));
	}

	@Test
	public void aSearchThatMatchesNothingShowsAnEmptyList() {
		app.tap("Exhibitors").tap("All Exhibitors");
		String none = app.type("searchText", "zzz").describe();
		// The empty-list message appears and no "row:" line is left, so a search with no match
		// leaves no stale rows.
		assertTrue(none, none.contains("There is nothing to show here yet.") && !none.contains("row:"));
		// a quote stays inside the search text
		assertTrue(app.type("searchText", "o'brien").describe().contains("There is nothing to show here yet."));
		// "gout" occurs in the exhibitor's description, not its name, so the search must cover
		// that text as well.
		String gout = app.type("searchText", "gout").describe();
		assertTrue(gout, gout.contains("row: Medix Pharmaceuticals") && !gout.contains("Biosimilar"));
	}

	@Test
	public void notesOnAnExhibitorAreKeptUnderItsName() throws Exception {
		app.tap("Exhibitors").tap("All Exhibitors").tap("Medix Pharmaceuticals").tap("Notes");
		assertTrue(app.describe(), app.describe().contains("Title: Notes: Medix Pharmaceuticals"));
		app.type("noteEditText", "Ask about the gout trial").tap("Save").back().back().back().tap("Sync");
		JSONObject note = new JSONObject(StandInServer.device("rheum2014", SyncEngine.getFmid(app.current()))).getJSONArray("notes").getJSONObject(0);
		// The note is sent keyed by the exhibitor's display name rather than a server id.
		assertEquals("Medix Pharmaceuticals", note.getString("name"));
		assertEquals("Ask about the gout trial", note.getString("text"));
	}

	@Test
	public void aHandoutDownloadsAndAVisitGoesIntoMySchedule() {
		app.tap("Exhibitors").tap("All Exhibitors").tap("Medix Pharmaceuticals").tap("Gout Treatment Brochure downloading").tap("Download");
		// Once the download is done, the handout row is listed under its plain title.
		assertTrue(app.describe(), app.describe().contains("row: Gout Treatment Brochure"));
		app.back().tap("Add a Visit to My Schedule").tap("Save");
		assertEquals(ExhibitorDetail.class, app.current().getClass());
		// The visit is found by the exhibitor's server id; its location column holds the booth
		// numbers joined the same way as in the list row.
		Cursor c = UserDatabase.getDatabase(app.current()).rawQuery("SELECT name, location FROM userScheduleItems WHERE exhibitorServerId = ?", new String[] { "ex-medix" });
		assertTrue(c.moveToFirst());
		assertEquals("Medix Pharmaceuticals", c.getString(0));
		assertEquals("101, 103", c.getString(1));
		c.close();
	}

	/** The row of the exhibitors list that shows the given name. */
	@SuppressWarnings("unchecked")
	private Map<String, String> row(String title) {
		// Uses the first ListView found in the current window.
		ListAdapter adapter = AppDriver.find(app.current().getWindow().getDecorView(), ListView.class).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items that are not Maps are skipped, and the first row whose title matches is
			// returned.
			if (adapter.getItem(i) instanceof Map && title.equals(((Map<String, String>) adapter.getItem(i)).get(Exhibitors.ITEM_TITLE))) {
				return (Map<String, String>) adapter.getItem(i);
			}
		}
		// Failing with the whole screen description makes a missing row easy to diagnose.
		throw new AssertionError("No row " + title + " on\n" + app.describe());
	}
}
