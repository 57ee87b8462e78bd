/*
 * Lists each distinct people group name and opens the people list filtered to the tapped group, or
 * unfiltered from the All Attendees button. The list's row id is the peopleGroups rowId, which the
 * click handler uses to look the group name back up before passing it as the groupName extra.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

public class PeopleGroups extends TimedListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the _id alias of the clicked row, which is one peopleGroups rowId for that
		// group name.
		Cursor group = FMDatabase.getDatabase(this).rawQuery("SELECT groupName FROM peopleGroups WHERE rowId = ?", new String[]{Long.toString(id)});
		group.moveToFirst();
		Intent i = new Intent(this, People.class);
		i.putExtra("groupName", group.getString(0));
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTimedAction("People Groups");
		setContentView(R.layout.people_groups);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "People"));
		
		TextView btnAllPeople = (TextView) findViewById(R.id.btnAllPeople);
        btnAllPeople.setText(SyncEngine.localizeString(this, "All Attendees"));
        btnAllPeople.setOnClickListener(this);
        
		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Group%%"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		getListView().setOnItemClickListener(this);
		
		// Aliasing rowId to _id satisfies SimpleCursorAdapter's required id column. GROUP BY
		// collapses repeated group names to one row each.
		Cursor items = FMDatabase.getDatabase(this).rawQuery("SELECT rowId as _id, groupName FROM peopleGroups GROUP BY groupName", null);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, items, new String[]{"groupName"}, new int[]{ R.id.list_complex_title }));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAllPeople) {
			// Without a groupName extra, People lists all visible people.
			Intent i = new Intent(this, People.class);
			startActivity(i);
		}
	}

}
