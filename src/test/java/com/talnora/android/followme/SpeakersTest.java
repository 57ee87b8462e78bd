/*
 * Robolectric tests of the speaker screens, run through AppDriver against a freshly reset
 * StandInServer. They check the order of letter headers and names in a list's description, the
 * sessions and roles on a speaker's page, rebuilding the sections for a search, and the text size
 * the separator style gives a list header.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Speakers by type, the speaker list in letter sections, a speaker's page. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void aTypeListsItsSpeakersInLetterSectionsAndAPageShowsTheSessions() {
		app.firstStart("rheum2014").tap("Speakers");
		assertEquals(SpeakerCategories.class, app.current().getClass());
		String list = app.tap("Faculty").describe();
		// The description puts each letter header on its own row ahead of the names under it, so
		// this exact run checks both the grouping and the order.
		assertTrue(list, list.contains("  row: A\n  row: Maria Alvarez, MD\n  row: B\n  row: Thomas Becker, MD, PhD\n"));
		// Elena Petrova is an author only
		assertFalse(list, list.contains("Petrova"));

		String page = app.tap("Linda Chen, PT, DPT").describe();
		assertEquals(SpeakerDetailHTML.class, app.current().getClass());
		assertTrue(page, page.contains("Joint Examination Workshop") && page.contains("Instructor"));
	}

	@Test
	public void aSearchBuildsItsSectionsAfresh() {
		app.firstStart("rheum2014").tap("Speakers").tap("All Speakers").type("searchText", "Alvarez");
		String list = app.describe();
		// no empty section is left over from the full list's last letter
		assertTrue(list, list.contains("Tap here to search across all data\n  row: A\n  row: Maria Alvarez, MD\n"));
		// A W section here would be one left over from the full list instead of built from the
		// search result.
		assertFalse(list, list.contains("row: W"));
		app.tap("Maria Alvarez, MD");
		assertTrue(app.describe().contains("Professor of Medicine"));
	}

	@Test
	public void aScreensListHeaderTakesTheSeparatorStyle() {
		app.firstStart("rheum2014").tap("Speakers");
		ListUtils.setListSeparatorInActivity(app.current());
		TextView header = (TextView) app.current().findViewById(R.id.list_header_title);
		// The header's text size is compared as a float, so a tolerance of 0.01 is allowed.
		assertEquals(18, header.getTextSize(), 0.01);
	}
}
