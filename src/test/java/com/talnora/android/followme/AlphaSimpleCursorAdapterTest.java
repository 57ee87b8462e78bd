/*
 * Checks the letter index of AlphaSimpleCursorAdapter over a small cursor, once with a valid name
 * column and once with a column number past the cursor's end.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlphaSimpleCursorAdapterTest {

	/**
	 * Two rows already in alphabetical order, one for A and one for B.
	 */
	private static MatrixCursor names() {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
		c.addRow(new Object[] { 1, "Apple" });
		c.addRow(new Object[] { 2, "Banana" });
		return c;
	}

	/** Letters index the sorted rows; a column beyond the cursor (as Places passes) gives no index. */
	@Test
	public void indexesByLetterAndToleratesAMissingColumn() {
		Context ctx = RuntimeEnvironment.getApplication();
		String[] from = new String[] { "name" };
		int[] to = new int[] { android.R.id.text1 };

		AlphaSimpleCursorAdapter indexed = new AlphaSimpleCursorAdapter(ctx, android.R.layout.simple_list_item_1, names(), 1, from, to);
		// Section 2 is "B" in " ABC...".
		assertEquals(1, indexed.getPositionForSection(2));
		// Position 1, Banana, maps back to the same section.
		assertEquals(2, indexed.getSectionForPosition(1));

		// Column 2 of a two-column cursor: no sections at all, and both lookups answer 0.
		AlphaSimpleCursorAdapter unindexed = new AlphaSimpleCursorAdapter(ctx, android.R.layout.simple_list_item_1, names(), 2, from, to);
		assertEquals(0, unindexed.getSections().length);
		assertEquals(0, unindexed.getPositionForSection(2));
		assertEquals(0, unindexed.getSectionForPosition(1));
	}
}
