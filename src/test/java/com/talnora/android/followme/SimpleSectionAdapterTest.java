/*
 * Checks SimpleSectionAdapter with a Sectionizer that titles each fruit by its first letter. The
 * adapter inserts a section_header row before each section and maps flat positions to either
 * headers or items.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.talnora.android.followme.rheum2014.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleSectionAdapterTest {

	/** A header starts every run of equal titles; getItem maps flat positions back to items. */
	@Test
	public void headersPrecedeRunsOfEqualTitles() {
		Context ctx = RuntimeEnvironment.getApplication();
		ArrayAdapter<String> items = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, Arrays.asList("Apple", "Avocado", "Banana"));
		SimpleSectionAdapter<String> adapter = new SimpleSectionAdapter<String>(ctx, items, R.layout.section_header, R.id.title, new Sectionizer<String>() {
			@Override
			public String getSectionTitleForItem(String item) {
				// The section title is the first letter: Apple and Avocado give A, and Banana
				// gives B.
				return item.substring(0, 1);
			}
		}, null);

		// Three items in two runs give 3 + 2 = 5 positions, in the order A, Apple, Avocado, B,
		// Banana.
		assertEquals(5, adapter.getCount());
		assertEquals("A", adapter.getItem(0));
		assertEquals("Avocado", adapter.getItem(2));
		assertEquals("B", adapter.getItem(3));
		assertEquals("Banana", adapter.getItem(4));
		// Position 3 is the B header, so it is not enabled.
		assertFalse(adapter.isEnabled(3));
	}
}
