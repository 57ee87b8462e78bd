package com.talnora.android.followme;

/**
 * Names the section an item belongs to, for SimpleSectionAdapter.
 */
public interface Sectionizer<T> {

	/**
	 * Consecutive items with equal titles, null included, share one header in
	 * SimpleSectionAdapter.
	 */
	String getSectionTitleForItem(T item);
}
