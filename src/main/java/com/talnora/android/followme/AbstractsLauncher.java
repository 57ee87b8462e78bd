/*
 * Shows a fixed two-row menu above an All Abstracts button and starts the chosen abstracts screen
 * without extras. onCreate builds the rows, and onItemClick turns the tapped position into a
 * target activity.
 */
package com.talnora.android.followme;

import android.content.Intent;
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
 * Chooser shown when the abstracts have both types and categories: all abstracts, or browse by
 * type (AbstractTypes) or by category (AbstractCategories).
 */
public class AbstractsLauncher extends TimedListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Row maps keyed "title", the key the SimpleAdapter binds to the row title.
	 */
	List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstracts Launcher");
		// The abstract_categories layout supplies the action bar, allAbstractsButton and list
		// header used below.
		setContentView(R.layout.abstract_categories);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Abstracts"));

		TextView all = (TextView) findViewById(R.id.allAbstractsButton);
		all.setText(SyncEngine.localizeString(this, "All Abstracts"));

		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		// Row order matters: onItemClick maps position 0 to types and 1 to categories.
		HashMap<String, String> types = new HashMap<String, String>();
		types.put("title", SyncEngine.localizeString(this, "Browse by Type"));
		arrayList.add(types);
		HashMap<String, String> categories = new HashMap<String, String>();
		categories.put("title", SyncEngine.localizeString(this, "Browse by Category"));
		arrayList.add(categories);

		getListView().setOnItemClickListener(this);
		setListAdapter(new SimpleAdapter(this, arrayList, R.layout.generic_list_row, new String[] {"title"}, new int[] {R.id.list_complex_title}));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i;
		// Any position other than 0 opens categories, so only the two rows built in onCreate are
		// expected.
		if (position == 0) {
			i = new Intent(this, AbstractTypes.class);
		} else {
			i = new Intent(this, AbstractCategories.class);
		}
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * Starts AbstractsList with no type or category extras, unlike the same handler in
	 * AbstractCategories.
	 */
	public void allAbstractsClicked(View v) {
		Intent i = new Intent(this, AbstractsList.class);
		startActivity(i);
	}
}
