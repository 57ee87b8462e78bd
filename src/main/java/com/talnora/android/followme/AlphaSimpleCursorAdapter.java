package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter that indexes its rows by the first letter of one column, so a fast-scroll
 * list can jump by letter. The cursor must be sorted on that column.
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	/**
	 * The alphabet has 27 sections: a space first, then A to Z.
	 */
	static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	int alphaColumn;
	AlphabetIndexer indexer;
	Cursor indexedCursor;

	public AlphaSimpleCursorAdapter(Context context, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
		// Flags 0 registers no content observer, so rows change only when a new cursor is swapped
		// in.
		super(context, layout, c, from, to, 0);
		this.alphaColumn = alphaColumn;
	}

	/**
	 * Built on first use and again when the cursor changes. A column outside the cursor (Places
	 * passes 2 on a two-column cursor) gives no index: no sections, every row in section 0.
	 */
	private AlphabetIndexer getIndexer() {
		Cursor c = getCursor();
		// Cursors are compared by identity. AlphabetIndexer is bound to the cursor it was built
		// on, so a swapped cursor needs a new index.
		if (c != indexedCursor) {
			indexedCursor = c;
			indexer = null;
			if (c != null && alphaColumn >= 0 && alphaColumn < c.getColumnCount()) {
				indexer = new AlphabetIndexer(c, alphaColumn, ALPHABET);
			}
		}
		return indexer;
	}

	@Override
	public Object[] getSections() {
		AlphabetIndexer index = getIndexer();
		return index == null ? new Object[0] : index.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		AlphabetIndexer index = getIndexer();
		if (index == null) {
			return 0;
		}
		// Clamped to the sections that exist, as a fast scroller may ask just past either end.
		section = Math.max(0, Math.min(section, ALPHABET.length() - 1));
		return index.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		AlphabetIndexer index = getIndexer();
		if (index == null || getCount() == 0) {
			return 0;
		}
		// A position past the end reads the last row's section.
		position = Math.max(0, Math.min(position, getCount() - 1));
		return index.getSectionForPosition(position);
	}
}
