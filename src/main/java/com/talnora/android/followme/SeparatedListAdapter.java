package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;

/**
 * Joins several adapters into one list, each section led by a header row with its title. The
 * flat positions count the headers: a section is one header row followed by its adapter's rows,
 * so with sections A{a1,a2} and B{b1} the positions are 0 A, 1 a1, 2 a2, 3 B, 4 b1. Screens key
 * their rowIdMap on exactly these positions.
 */
public class SeparatedListAdapter extends BaseAdapter {
	public static final int TYPE_SECTION_HEADER = 0;

	Context ctx;
	LayoutInflater inflater;
	// Kept as two parallel lists rather than a map, so two sections may carry the same title.
	final ArrayList<String> headers = new ArrayList<String>();
	final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context ctx) {
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			// Each section adds one header row, even when its adapter is empty.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * Returns the section's title for a header position, otherwise the section adapter's item.
	 */
	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.get(i);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			// This step skips the section's header and rows, so position becomes relative to the
			// next section. A position past the end returns null.
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * One type for headers, then each section's own types in turn, so a recycled row is only
	 * handed back to the adapter that made it.
	 */
	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Section types start at 1, after the header type, and each section's range starts where
		// the previous one ends. With sections of 2 and 1 types: headers are 0, the first section
		// 1–2, the second 3.
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				int sectionType = adapter.getItemViewType(position - 1);
				// Negative types are passed on unshifted, so rows the list should not recycle stay
				// that way.
				return sectionType < 0 ? sectionType : type + sectionType;
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return getHeaderView(headers.get(i), convertView);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	private View getHeaderView(String title, View convertView) {
		ListViewHolder.ListHeaderViewHolder holder;
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.list_header, null);
			holder = new ListViewHolder.ListHeaderViewHolder();
			holder.headerView = (TextView) view.findViewById(R.id.list_header_title);
			holder.headerBackground = (ImageView) view.findViewById(R.id.background);
			// The theme's separator image, when there is one, lies behind the title.
			holder.headerBackground.setImageDrawable(ListUtils.getListSeparatorImage(ctx));
			view.setTag(holder);
		} else {
			// Header views carry their own view type, so a recycled view here is always a header
			// and its tag is the header holder.
			holder = (ListViewHolder.ListHeaderViewHolder) view.getTag();
		}
		holder.headerView.setText(title);
		return view;
	}
}
