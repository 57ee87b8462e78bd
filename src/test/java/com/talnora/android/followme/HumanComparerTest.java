/*
 * Checks that HumanComparer.compareStringTo orders text naturally: digit runs compare by numeric
 * value, letters ignore case, a shorter prefix sorts first, and null sorts before any text.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class HumanComparerTest {

	@Test
	public void numbersInTextSortByValueAndCaseIsIgnored() {
		List<String> booths = new ArrayList<String>(Arrays.asList("A10", "b", "file010", "a2", "A2400", "file9", "2400", "A1"));
		Collections.sort(booths, new Comparator<String>() {
			public int compare(String x, String y) {
				return HumanComparer.compareStringTo(x, y);
			}
		});

		// "file9" comes before "file010" because 9 < 10 despite the leading zero, and the bare
		// number "2400" precedes every letter.
		assertEquals(Arrays.asList("2400", "A1", "a2", "A10", "A2400", "b", "file9", "file010"), booths);
	}

	@Test
	public void equalTextComparesEqualAndPrefixComesFirst() {
		// Both the leading zero and the case difference vanish, so these are equal.
		assertEquals(0, HumanComparer.compareStringTo("Hall 3", "HALL 03"));
		assertTrue(HumanComparer.compareStringTo("Hall", "Hall 3") < 0);
		assertTrue(HumanComparer.compareStringTo(null, "A") < 0);
	}
}
