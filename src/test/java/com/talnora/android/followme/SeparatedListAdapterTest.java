/*
 * Checks how SeparatedListAdapter lays out flat positions under Robolectric: two ArrayAdapter
 * sections are added, and each position resolves to either a section title or a row item, with
 * title rows disabled.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {

	/** Each section is a header row then its rows, the positions the screens' rowIdMaps use. */
	@Test
	public void positionsCountOneHeaderPerSection() {
		Context ctx = RuntimeEnvironment.getApplication();
		SeparatedListAdapter adapter = new SeparatedListAdapter(ctx);
		adapter.addSection("A", new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, Arrays.asList("a1", "a2")));
		adapter.addSection("B", new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, Arrays.asList("b1")));

		// Section A has two rows plus its header and section B has one row plus its header, so the
		// count is 3 + 2 = 5.
		assertEquals(5, adapter.getCount());
		assertEquals("A", adapter.getItem(0));
		assertEquals("a1", adapter.getItem(1));
		assertEquals("a2", adapter.getItem(2));
		assertEquals("B", adapter.getItem(3));
		assertEquals("b1", adapter.getItem(4));
		// Position 3 is B's header, so it is not enabled; position 4 is B's first row, so it is.
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(4));
	}
}
