/*
 * Robolectric tests that drive the app's abstract screens through AppDriver against the data
 * served by StandInServer. They cover browsing by type and by category with the visited and
 * favorites filters, search by author, fetching a missing abstract body, loading the body in the
 * background and falling back to the stored copy offline, and refusing an unlock code for a locked
 * show. Each test gets a fresh AppDriver, and the server is reset before it, so no list state,
 * bookmark or server setting carries from one test to the next.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AbstractsTest {

	/**
	 * The tests use this title both as text to find in a description and as a tap target, and
	 * treat it as the abstract whose serverId is p-106.
	 */
	private static final String DECT = "Dual-Energy CT for Detecting Monosodium Urate Deposits";

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		// StandInServer keeps its settings in static state, such as offline mode, so it has to be
		// reset before every test.
		StandInServer.reset();
	}

	@Test
	public void abstractsListByTypeAndByCategory() {
		app.firstStart("rheum2014").tap("Abstracts").tap("Browse by Type").tap("Poster");
		String posters = app.describe();
		assertTrue(posters, posters.contains("Serum Complement Levels as Predictors of Lupus Nephritis Flares")
				&& posters.contains("Exercise Adherence Among Patients with Inflammatory Arthritis"));
		// This abstract is not a poster, but the category path below still has to reach it, under
		// Gout and then Imaging.
		assertFalse(posters, posters.contains(DECT));
		// posters can be marked visited, so their list filters by it: none is visited yet
		app.tap("Toggle Filter by Visited");
		assertTrue(app.describe().contains("There are no abstracts"));

		// Each back pops one screen, first the poster list and then the type list, which leaves
		// the abstracts menu on top.
		app.back().back().tap("Browse by Category").tap("Gout").tap("Imaging");
		String imaging = app.describe();
		assertTrue(imaging, imaging.contains(DECT));
		assertFalse(imaging, imaging.contains("Urate-Lowering Therapy Adherence in Primary Care"));
	}

	@Test
	public void aSearchByAuthorFindsTheAbstractAndItsPageFetchesTheBody() {
		app.firstStart("rheum2014");
		// this copy of the show's data came without the abstract's body: the page asks the server for it
		FMDatabase.getDatabase(app.current()).execSQL("UPDATE papers SET body = NULL, bodyCRC32 = NULL WHERE serverId = ?", new Object[] { "p-106" });
		app.tap("Abstracts").tap("All Abstracts").type("Search Abstracts", "Becker");
		String found = app.describe();
		assertTrue(found, found.contains(DECT));
		// Searching for Becker has to narrow the list, not just match somewhere in it, so an
		// abstract by someone else must be gone.
		assertFalse(found, found.contains("Early Combination Therapy"));

		app.tap(DECT);
		assertEquals(AbstractDetail.class, app.current().getClass());
		String page = app.describe();
		assertTrue(page, page.contains("Dual-energy CT found urate deposits in 20 percent of patients"));
		Cursor c = FMDatabase.getDatabase(app.current()).rawQuery("SELECT body FROM papers WHERE serverId = ?", new String[] { "p-106" });
		assertTrue(c.moveToFirst() && c.getString(0).startsWith("Dual-energy CT found"));
		c.close();
	}

	@Test
	public void aBodyOnDemandLeavesThePageFreeWhileItLoadsAndFallsBackToTheStoredBody() throws Exception {
		String body = "Dual-energy CT found urate deposits in 20 percent of patients";
		// The abstract is opened once on the default executor before the slow executor is put in
		// place.
		app.firstStart("rheum2014").tap("Abstracts").tap("All Abstracts").tap(DECT).back();
		// the server is slow to answer: the page shows at once, and the body joins it when the answer comes
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			task.run();
		}).start());
		app.tap(DECT);
		assertFalse(app.describe(), app.describe().contains(body));
		// This polls at most 20 times, letting pending work finish between checks, so the 5 s
		// delay can pass before the final assertion.
		for (int i = 0; i < 20 && !app.describe().contains(body); i++) {
			app.settle();
		}
		assertTrue(app.describe(), app.describe().contains(body));

		// the server cannot be reached: the body stored with the show's data is shown
		ShadowPausedAsyncTask.reset();
		app.back();
		StandInServer.offline(true);
		app.tap(DECT);
		assertTrue(app.describe(), app.describe().contains(body));
	}

	@Test
	public void aBookmarkedAbstractShowsInTheFavoritesFilter() {
		app.firstStart("rheum2014").tap("Abstracts").tap("All Abstracts").tap("Early Combination Therapy and Ten-Year Outcomes in Rheumatoid Arthritis");
		app.tap("Bookmark");
		// p-101 is the serverId of the Early Combination Therapy abstract that was just
		// bookmarked.
		assertTrue(UserDatabase.isAbstractBookmarked(app.current(), "p-101"));

		app.back().tap("Toggle Filter by Favorites");
		String list = app.describe();
		assertTrue(list, list.contains("Early Combination Therapy and Ten-Year Outcomes in Rheumatoid Arthritis"));
		assertFalse(list, list.contains(DECT));
	}

	@Test
	public void anUnlockCodeIsRefusedAndLockedAbstractsStayLocked() {
		// The rheum2013 show starts with its abstracts locked, so tapping Abstracts asks for a
		// code.
		app.firstStart("rheum2013").tap("Abstracts");
		assertTrue(app.describe().contains("Enter Code"));
		app.type("unlock_code", "MEMBER2013").tap("OK");
		assertEquals("Error Unlocking Features: Invalid code", ShadowToast.getTextOfLatestToast());
		// the code is asked for again
		assertTrue(app.describe().contains("Enter Code"));
		app.tap("Cancel");
		// Cancelling the prompt returns to the ScreenRenderer screen and does not open the list.
		assertEquals(ScreenRenderer.class, app.current().getClass());
		assertFalse(AbstractsList.areAbstractsUnlocked(app.current()));

		// the universal search leaves the locked abstracts out too
		app.tap("Search").type("Search", "Urate");
		// Abstract results would carry an ABSTRACT label, so its absence shows the locked
		// abstracts are left out.
		assertFalse(app.describe().contains("ABSTRACT"));
	}
}
