package com.talnora.android.followme;

import android.content.Context;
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
 * Browses products by the category levels of productCategories (level1, level2, level3). The
 * "categories" extra holds the path chosen so far; the screen lists the next level under it. A row
 * opens this screen again while deeper categories exist, otherwise Products for that path.
 */
public class ProductCategories extends TimedListActivity implements AdapterView.OnItemClickListener {
	private static final int LEVELS = 3;

	ArrayList<String> categories = new ArrayList<String>();
	List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

	/**
	 * The distinct values of the level below the given path, as column 0, for the products under
	 * that path; the column is also named "category", and "_id" is the lowest matching row. A
	 * missing or empty value is NULL and sorts last, so a first row with a non-null column 0 means
	 * that some product has a deeper category. Past the last level the cursor is empty.
	 */
	public static Cursor getCategoriesCursor(Context ctx, ArrayList<String> categories) {
		int depth = (categories == null) ? 0 : categories.size();
		if (depth >= LEVELS) {
			// LIMIT 0 returns the same columns with no rows. moveToFirst() then fails, and callers
			// open Products instead of another level.
			return FMDatabase.getDatabase(ctx).rawQuery("SELECT NULL AS category, 0 AS _id LIMIT 0", null);
		}
		String level = "level" + (depth + 1);
		// NULLIF turns empty strings into NULL, so products with an empty or missing level fall
		// into a single group.
		StringBuilder query = new StringBuilder("SELECT NULLIF(" + level + ", '') AS category, MIN(rowid) AS _id FROM productCategories");
		String[] args = new String[depth];
		for (int i = 0; i < depth; i++) {
			query.append(i == 0 ? " WHERE " : " AND ");
			query.append("level" + (i + 1) + " = ?");
			args[i] = categories.get(i);
		}
		// Example: the path ["A"] gives "... WHERE level1 = ? GROUP BY 1 ORDER BY category IS
		// NULL, upper(category)" with args {"A"}. NULL sorts last, and names sort without regard
		// to case.
		query.append(" GROUP BY 1 ORDER BY category IS NULL, upper(category)");
		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Product Categories");
		setContentView(R.layout.abstract_categories);

		Bundle extras = getIntent().getExtras();
		// With no "categories" extra, the path stays empty and the top level is listed.
		if (extras != null && extras.getStringArrayList("categories") != null) {
			categories = extras.getStringArrayList("categories");
		}

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		if (categories.isEmpty()) {
			actionBar.setText(SyncEngine.localizeString(this, "Products"));
		} else {
			actionBar.setText(categories.get(categories.size() - 1));
		}

		TextView all = (TextView) findViewById(R.id.allAbstractsButton);
		all.setText(SyncEngine.localizeString(this, "All Products"));

		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		Cursor c = getCategoriesCursor(this, categories);
		while (c.moveToNext()) {
			// The NULL group, products with no deeper level, is not listed; "All Products" still
			// reaches them.
			if (!c.isNull(0)) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("category", c.getString(0));
				arrayList.add(item);
			}
		}
		c.close();

		getListView().setOnItemClickListener(this);
		setListAdapter(new SimpleAdapter(this, arrayList, R.layout.generic_list_row, new String[] {"category"}, new int[] {R.id.list_complex_title}));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This is a copy, so this screen's own path is left unchanged when the next screen opens.
		ArrayList<String> path = new ArrayList<String>(categories);
		path.add(arrayList.get(position).get("category"));

		Intent i;
		Cursor c = getCategoriesCursor(this, path);
		// This looks one level ahead: if that level has named categories, another
		// ProductCategories opens; otherwise the product list opens.
		if (c.moveToFirst() && !c.isNull(0)) {
			i = new Intent(this, ProductCategories.class);
		} else {
			i = new Intent(this, Products.class);
		}
		c.close();
		i.putExtra("categories", path);
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * The products under the current path, whatever their deeper categories.
	 */
	public void allAbstractsClicked(View v) {
		Intent i = new Intent(this, Products.class);
		// At the top level no extra is passed, so Products lists every product.
		if (!categories.isEmpty()) {
			i.putExtra("categories", categories);
		}
		startActivity(i);
	}
}
