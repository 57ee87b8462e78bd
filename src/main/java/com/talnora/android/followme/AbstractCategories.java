/*
 * Lists the distinct non-empty categories of the papers table, or one category's subcategories,
 * optionally limited to one paperType, and turns a tap into the next screen. onCreate reads the
 * extras and builds one SQL query whose placeholders follow the order of the args list. It fills
 * arrayList, which both the SimpleAdapter and onItemClick read by position. At category level a
 * tap runs a second query that decides between descending into this screen again and opening
 * AbstractsList; the type extra is passed on in every intent.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Browses abstracts by category, like AbstractTypes does by type. An optional "type" extra keeps
 * the papers of one type only. With a "category" extra the screen lists that category's
 * subcategories instead. A row opens AbstractsList filtered by what was picked, or, for a category
 * that has subcategories, this screen again one level down.
 */
public class AbstractCategories extends TimedListActivity implements AdapterView.OnItemClickListener {
	/**
	 * One map per row, always under the key "category", even on the subcategory level; row i of
	 * the list is entry i here.
	 */
	List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
	String type;
	String category;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstract Categories");
		setContentView(R.layout.abstract_categories);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type = extras.getString("type");
			category = extras.getString("category");
		}

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(category != null ? category : SyncEngine.localizeString(this, "Abstracts"));

		TextView all = (TextView) findViewById(R.id.allAbstractsButton);
		all.setText(SyncEngine.localizeString(this, "All Abstracts"));

		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, category != null ? "Browse by Subcategory" : "Browse by Category"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		getListView().setOnItemClickListener(this);

		// The same filters that AbstractsList applies, so every row leads to a non-empty list.
		String column = category != null ? "subcategory" : "category";
		// Example: with category null and a type extra, the query becomes SELECT category FROM
		// papers WHERE category IS NOT NULL AND length(category) > 0 AND paperType = ? GROUP BY
		// category ..., with the type as its only argument.
		StringBuilder query = new StringBuilder("SELECT " + column + " FROM papers WHERE " + column + " IS NOT NULL AND length(" + column + ") > 0");
		ArrayList<String> args = new ArrayList<String>();
		if (type != null) {
			query.append(" AND paperType = ?");
			args.add(type);
		}
		if (category != null) {
			query.append(" AND category = ?");
			args.add(category);
		}
		// GROUP BY leaves each name once, and COLLATE NOCASE sorts them without regard to case.
		query.append(" GROUP BY " + column + " ORDER BY " + column + " COLLATE NOCASE");
		Cursor listItems = FMDatabase.getDatabase(this).rawQuery(query.toString(), args.toArray(new String[args.size()]));
		while (listItems.moveToNext()) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("category", listItems.getString(0));
			arrayList.add(item);
		}
		listItems.close();
		setListAdapter(new SimpleAdapter(this, arrayList, R.layout.generic_list_row, new String[] {"category"}, new int[] {R.id.list_complex_title}));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String picked = arrayList.get(position).get("category");
		Intent i;
		// The screen is already one level down, so the pick is a subcategory and the list is
		// filtered by both.
		if (category != null) {
			i = new Intent(this, AbstractsList.class);
			i.putExtra("category", category);
			i.putExtra("subcategory", picked);
		} else {
			// Looks for one paper of the picked category, within the type when one is given, that
			// has a non-empty subcategory; LIMIT 1 stops at the first match.
			ArrayList<String> args = new ArrayList<String>();
			String query = "SELECT rowid FROM papers WHERE category = ? AND subcategory IS NOT NULL AND length(subcategory) > 0";
			args.add(picked);
			if (type != null) {
				query += " AND paperType = ?";
				args.add(type);
			}
			if (FMDatabase.queryHasResults(this, query + " LIMIT 1", args.toArray(new String[args.size()]))) {
				i = new Intent(this, AbstractCategories.class);
			} else {
				i = new Intent(this, AbstractsList.class);
			}
			i.putExtra("category", picked);
		}
		if (type != null) {
			i.putExtra("type", type);
		}
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * Opens the list narrowed only by the type and category this screen was opened with, not by
	 * any row.
	 */
	public void allAbstractsClicked(View v) {
		Intent i = new Intent(this, AbstractsList.class);
		if (type != null) {
			i.putExtra("type", type);
		}
		if (category != null) {
			i.putExtra("category", category);
		}
		startActivity(i);
	}
}
