/*
 * Lists each distinct place type once and opens the place list for a tapped type, or for every
 * place through the all-places button. onCreate fills the list from a grouped query, and
 * onItemClick reads the type back from the tapped row's title text, not from the cursor.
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

public class LocalPlaceCategories extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Local Places Categories");
		setContentView(R.layout.abstract_categories);
		ActionBar bar = (ActionBar) findViewById(R.id.action_bar);

		bar.setText(SyncEngine.localizeString(this, "Local Places"));
		bar.setOnItemPressedListener(this);
		//set the text on the button and then apply it to the button.
		TextView all = (TextView) findViewById(R.id.allAbstractsButton);
		all.setText(SyncEngine.localizeString(this, "All Places"));
				
		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		getListView().setOnItemClickListener(this);
	    // Grouping by upper(type) merges types that differ only in case into one row, and
	    // length(type) > 0 drops empty or null types; rowid is aliased to _id because
	    // SimpleCursorAdapter requires that column.
	    Cursor localPlaceCategories = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, type FROM localPlaces WHERE length(type) > 0 GROUP BY upper(type) ORDER BY upper(type)", null);
	    this.setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, localPlaceCategories, new String[]{"type"}, new int[]{R.id.list_complex_title}));
	}
	

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		
	}
	
	public void allAbstractsClicked(View v){
		// No type extra is set, so LocalBusinesses lists places of every type.
		Intent i = new Intent(this,LocalBusinesses.class);
		startActivity(i);
	}


	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// The shown spelling is whichever row the grouping kept, and it is passed on as the type
		// extra.
		TextView text = (TextView) v.findViewById(R.id.list_complex_title);
		String clickedType = text.getText().toString();
		Intent i = new Intent(this, LocalBusinesses.class);
		i.putExtra("type", clickedType);
		startActivity(i);
		a.clearFocus();
	}

}
