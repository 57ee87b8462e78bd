package com.talnora.android.followme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Puts a header row before every run of consecutive items that the sectionizer gives the same
 * title. Positions count those headers, so getItem(position) maps a flat list position back to
 * the wrapped adapter's item: with titles A,A,B the positions are 0 A, 1 item0, 2 item1, 3 B,
 * 4 item2.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {
	static final int VIEW_TYPE_SECTION_HEADER = 0;

	/**
	 * The show groups that ShellUtils.sortShows names, and the keys of their header colours in the
	 * colours map (Shell.listColors).
	 */
	private static final String[][] GROUP_COLOR_KEYS = {
		{ "Installed Shows", "installedShowColor" },
		{ "Featured Shows", "featuredShowColor" },
		{ "Current Shows", "currentShowColor" },
		{ "Upcoming Shows", "upcomingShowColor" },
		{ "Past Shows", "pastShowColor" },
	};

	Context ctx;
	BaseAdapter listAdapter;
	int headerLayoutId;
	int titleTextViewId;
	Sectionizer<T> sectionizer;
	HashMap<String, String> colors;

	// Flat positions of the header rows, in ascending order, and their titles.
	ArrayList<Integer> headerPositions = new ArrayList<Integer>();
	ArrayList<String> headerTitles = new ArrayList<String>();

	public SimpleSectionAdapter(Context ctx, BaseAdapter listAdapter, int headerLayoutId, int titleTextViewId, Sectionizer<T> sectionizer, HashMap<String, String> colors) {
		this.ctx = ctx;
		this.listAdapter = listAdapter;
		this.headerLayoutId = headerLayoutId;
		this.titleTextViewId = titleTextViewId;
		this.sectionizer = sectionizer;
		this.colors = colors;
		// Sections are worked out only here, from the items the wrapped adapter holds at
		// construction.
		findSections();
	}

	@SuppressWarnings("unchecked")
	private void findSections() {
		headerPositions.clear();
		headerTitles.clear();
		String previous = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			String title = sectionizer.getSectionTitleForItem((T) listAdapter.getItem(i));
			// A header starts the list and every change of title. Two nulls in a row count as the
			// same title.
			if (i == 0 || (title == null ? previous != null : !title.equals(previous))) {
				// The flat position is the item index plus the headers added before it. With
				// titles A,A,B the headers land at 0 and 3.
				headerPositions.add(i + headerTitles.size());
				headerTitles.add(title);
			}
			previous = title;
		}
	}

	@Override
	public int getCount() {
		return listAdapter.getCount() + headerTitles.size();
	}

	/**
	 * The index in the wrapped adapter of the item at this flat position: the position less the
	 * headers at or before it.
	 */
	public int getIndexForPosition(int position) {
		int headers = 0;
		// This counts the headers at or before the position. With headers at 0 and 3, position 4
		// gives 4 - 2 = 2.
		for (int headerPosition : headerPositions) {
			if (headerPosition <= position) {
				headers++;
			}
		}
		return position - headers;
	}

	public boolean isSectionHeader(int position) {
		return headerPositions.contains(position);
	}

	/**
	 * The wrapped adapter's item, or the section title for a header position.
	 */
	@Override
	public Object getItem(int position) {
		int header = headerPositions.indexOf(position);
		if (header >= 0) {
			return headerTitles.get(header);
		}
		return listAdapter.getItem(getIndexForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return listAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (isSectionHeader(position)) {
			return VIEW_TYPE_SECTION_HEADER;
		}
		int type = listAdapter.getItemViewType(getIndexForPosition(position));
		// Wrapped types move up by one to keep 0 for headers. Negative types pass through
		// unchanged.
		return type < 0 ? type : type + 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int header = headerPositions.indexOf(position);
		if (header < 0) {
			return listAdapter.getView(getIndexForPosition(position), convertView, parent);
		}
		View view = convertView;
		if (view == null) {
			// Only a header view comes back as convertView here, since headers have their own view
			// type.
			view = LayoutInflater.from(ctx).inflate(headerLayoutId, null);
			// The layout's own background is kept for headers whose group has no colour.
			view.setTag(view.getBackground());
		}
		String title = headerTitles.get(header);
		((TextView) view.findViewById(titleTextViewId)).setText(title);
		Integer color = colorForSection(title);
		if (color != null) {
			// Rounded top corners; ShellAdapter rounds the bottom of each section's last row.
			float radius = 20;
			ShellUtils.roundCorners(view, color, new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
		} else {
			view.setBackgroundDrawable((Drawable) view.getTag());
		}
		return view;
	}

	/**
	 * The colour the colours map gives the group with this (localized) title; null when there is
	 * no map, no value, an empty value or one that is not a number.
	 */
	private Integer colorForSection(String title) {
		if (colors == null || title == null) {
			return null;
		}
		for (String[] group : GROUP_COLOR_KEYS) {
			// Group names are localized before comparing, so the titles must be the localized
			// names.
			if (title.equals(ShellUtils.localizeString(ctx, group[0]))) {
				String value = colors.get(group[1]);
				if (value == null || value.length() == 0) {
					// The first matching group decides. A missing or unreadable colour does not
					// fall through to later groups.
					return null;
				}
				try {
					// the settings give colours as decimal integers, as ShowDetail reads them
					return Integer.parseInt(value);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}
}
