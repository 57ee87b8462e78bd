/*
 * Lists the top-level categories (parentId 0) that have at least one exhibitor, sorted by name
 * without regard to case and shown in the language saved in Prefs. onCreate fills two parallel
 * lists, rowIds and names, once. The inner adapter reads them by position, and onItemClick uses
 * the same position to pick the category's rowid. The list is not reloaded while the screen is
 * open.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;

/**
 * The top-level exhibitor categories that hold exhibitors; a category opens the exhibitors list
 * filtered by it ("categoryId"), which also lists its sub-categories.
 */
public class ExhibitorCategories extends TimedListActivity implements AdapterView.OnItemClickListener {

	/**
	 * rowIds and names share indexes; each category row appends one entry to both.
	 */
	private final ArrayList<Long> rowIds = new ArrayList<Long>();
	private final ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Categories");
		setContentView(R.layout.exhibitor_categories);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Exhibitors"));

		TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All Exhibitors"));

		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		String language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language", null);
		// upper(name) makes the order ignore case; the sort uses the stored name, not its
		// translation.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, name FROM categories WHERE parentId = 0 AND exhibitorCount > 0 ORDER BY upper(name)", null);
		while (c.moveToNext()) {
			rowIds.add(c.getLong(0));
			names.add(Utils.getCategoryTranslation(this, "name", c.getString(1), language, c.getString(0)));
		}
		c.close();

		setListAdapter(new CategoriesAdapter(this));
		getListView().setOnItemClickListener(this);
	}

	/**
	 * The clicked position picks the category's rowid, which is passed as a long extra.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, Exhibitors.class);
		i.putExtra("categoryId", rowIds.get(position).longValue());
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * Opens the exhibitors list with no categoryId extra.
	 */
	public void allExhibitorsClicked(View v) {
		startActivity(new Intent(this, Exhibitors.class));
	}

	private class CategoriesAdapter extends BaseAdapter {
		private final Context ctx;

		CategoriesAdapter(Context ctx) {
			this.ctx = ctx;
		}

		public int getCount() {
			return rowIds.size();
		}

		public Object getItem(int position) {
			return names.get(position);
		}

		public long getItemId(int position) {
			return rowIds.get(position);
		}

		/**
		 * A reused row only has its title replaced.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = ListUtils.getListLayout(ctx);
			}
			((TextView) row.findViewById(R.id.list_complex_title)).setText(names.get(position));
			return row;
		}
	}
}
