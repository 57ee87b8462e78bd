/*
 * Tests search from the menu's Search screen and through the system's ACTION_SEARCH intent.
 * Results are rows of type and name; tapping a speaker opens their HTML page with their sessions.
 * A second search intent must replace the first search's results.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.talnora.android.followme.rheum2014.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Universal search across the show's data. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void aSpeakersNameFindsTheSpeakerWhosePageListsTheirSessions() {
		app.firstStart("rheum2014").tap("Search").type("Search", "Whitfield");
		String results = app.describe();
		// Result rows read "TYPE | name"; nothing exhibitor-typed may match the name.
		assertTrue(results, results.contains("SPEAKER | James Whitfield, MD"));
		assertFalse(results, results.contains("EXHIBITOR"));

		app.tap("James Whitfield, MD");
		assertEquals(SpeakerDetailHTML.class, app.current().getClass());
		String page = app.describe();
		assertTrue(page, page.contains("Opening Plenary: The Year in Rheumatology") && page.contains("Closing Session and Awards"));
	}

	@Test
	public void theSystemsSearchIntentSearchesAndANewOneReplacesTheResults() {
		app.firstStart("rheum2014");
		// the search box of the system hands the query to the app's searchable activity
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName()), PackageManager.GET_META_DATA);
		// Exactly one activity in the app's package takes ACTION_SEARCH, and its metadata points
		// at R.xml.searchable.
		assertEquals(1, found.size());
		assertEquals(R.xml.searchable, found.get(0).activityInfo.metaData.getInt("android.app.searchable"));
		ComponentName searchable = new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		// The intent goes straight to that activity with the query in SearchManager.QUERY, as the
		// system's search box would send it.
		app.launch(new Intent(Intent.ACTION_SEARCH).setComponent(searchable).putExtra(SearchManager.QUERY, "gout"));
		assertTrue(app.describe().contains("Gout and Crystal Arthritis: Abstract Session"));

		app.launch(new Intent(Intent.ACTION_SEARCH).setComponent(searchable).putExtra(SearchManager.QUERY, "Living Well"));
		String results = app.describe();
		assertTrue(results, results.contains("BOOK | Living Well with Gout"));
		// The new query's results replace the old ones rather than adding to them.
		assertFalse(results, results.contains("Gout and Crystal Arthritis: Abstract Session"));
		// one search screen: the second query went to the same one
		app.back();
		assertEquals(ScreenRenderer.class, app.current().getClass());
	}
}
