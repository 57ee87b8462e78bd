/*
 * Tests of the Notes screen, reached from a session page and from an exhibitor page. They check
 * that a saved note comes back when the page opens again, that Revert brings back the saved text
 * over unsaved typing, and that leaving with back keeps what was typed.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void aNoteSavedOnASessionIsThereWhenThePageOpensAgain() {
		app.firstStart("rheum2014").tap("Sessions").tap("Browse by Day").tap("Rheumatoid Arthritis: Biologic Therapy Update").tap("Notes");
		// The notes title is the item's name prefixed with "Notes: ".
		assertTrue(app.describe().contains("Title: Notes: Rheumatoid Arthritis: Biologic Therapy Update"));
		app.type("noteEditText", "Ask about JAK safety").tap("Save");
		assertEquals(EventDetail.class, app.current().getClass());
		// One back leaves the session page for the session list, and the session and its Notes are
		// opened again to read the stored text.
		app.back().tap("Rheumatoid Arthritis: Biologic Therapy Update").tap("Notes");
		assertTrue(app.describe().contains("field [Enter your notes here]: Ask about JAK safety"));
	}

	@Test
	public void revertBringsBackTheSavedNoteAndLeavingKeepsWhatWasTyped() {
		app.firstStart("rheum2014").open("rheum2014://exhibitor?exhibitor=ex-medix").tap("Notes");
		assertTrue(app.describe(), app.describe().contains("Title: Notes: Medix Pharmaceuticals"));
		app.type("noteEditText", "Samples at booth 101").tap("Save");
		// "Something else" is typed but not saved; Revert must replace it with the saved note.
		app.tap("Notes").type("noteEditText", "Something else").tap("Revert");
		assertTrue(app.describe().contains("field [Enter your notes here]: Samples at booth 101"));
		// Leaving with back, without Save, still keeps the new text, as reopening Notes shows
		// below.
		app.type("noteEditText", "Ask for the brochure").back();
		assertEquals(ExhibitorDetail.class, app.current().getClass());
		app.tap("Notes");
		assertTrue(app.describe().contains("field [Enter your notes here]: Ask for the brochure"));
	}
}
