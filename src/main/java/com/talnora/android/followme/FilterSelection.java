/*
 * Screen for choosing a category filter: a primary category from the top-level rows of the
 * categories table, plus an optional subcategory. The choice is saved in "FM_Filters" preferences
 * as row ids under PRIMARY_CATEGORY and SECONDARY_CATEGORY, with -1 meaning none. onCreate fills
 * spinner1 from the saved state and, if a primary was saved, fills spinner2 with its children.
 * onItemSelected writes each later change back, rebuilding spinner2 whenever the primary changes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.rheum2014.R;

public class FilterSelection extends TimedActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemSelectedListener {
	
	static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
	static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
	/**
	 * Position 0 holds the localized "No Category" entry, and position i holds the i-th name in
	 * case-insensitive order; subcats follows the same layout.
	 */
	String[] cats;
	String[] subcats;
	String parentId;
	/**
	 * Lets the selection that Spinner fires by itself go by without saving.
	 */
	boolean firstSelection = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Filters");
		setContentView(R.layout.filter_selection);
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);
		
		//See if we have filter set yet
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", Context.MODE_PRIVATE);
		// -1 means no saved category; selectIndex 0 points at "No Category".
		int previouslySelectedRowId = -1;
		int selectIndex = 0;
		if(myPrefs.contains(PRIMARY_CATEGORY)){
			previouslySelectedRowId = myPrefs.getInt(PRIMARY_CATEGORY, -1);
		}
		
		int previouslySelectedSubId = -1;
		if(myPrefs.contains(SECONDARY_CATEGORY)){
			previouslySelectedSubId = myPrefs.getInt(SECONDARY_CATEGORY, -1);
		}
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		Spinner s = (Spinner)findViewById(R.id.spinner1);
		Spinner s2 = (Spinner)findViewById(R.id.spinner2);
		s2.setVisibility(View.INVISIBLE);
		s2.setOnItemSelectedListener(this);
		parentId = "0";
		
		// Top-level categories are the rows with parentId "0", sorted case-insensitively.
		Cursor categories = db.query("categories", new String[] {
				"rowid as _id", "name" }, "parentId = ?", new String[] { parentId }, null,
				null, "UPPER(name)");
		
		// One extra slot for "No Category", so 3 categories give an array of length 4.
		cats = new String[categories.getCount() + 1];
		cats[0] = SyncEngine.localizeString(this, "No Category");
		
		int i = 1;
		while (categories.moveToNext()) {
			// If the saved row id belongs to the second row read, selectIndex becomes 2, matching
			// its place in cats.
			if(previouslySelectedRowId == categories.getInt(0)){
				selectIndex = i;
			}
			cats[i] = categories.getString(1);
			i++;
		}
		s.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cats));
		s.setOnItemSelectedListener(this);
		s.setSelection(selectIndex);
		// Subcategories are restored only when the saved primary id was found among the top-level
		// rows.
		if (selectIndex > 0) { // subcat selection?
			int subSelectedIndex = 0;
			Cursor subCategories = db.query("categories", new String[] {
					"name", "rowid" }, "parentId = ?",
					new String[] { Integer.toString(previouslySelectedRowId) }, null, null, "UPPER(name)");
			if (subCategories.getCount() == 0) {
				s2.setVisibility(View.INVISIBLE);
			} else {
				s2.setVisibility(View.VISIBLE);
				subcats = new String[subCategories.getCount() + 1];
				subcats[0] = SyncEngine.localizeString(this, "No Category");
				i = 1;
				while (subCategories.moveToNext()) {
					// Matches the saved subcategory by rowid, column 1 of this query.
					if(previouslySelectedSubId == subCategories.getInt(1)){
						subSelectedIndex = i;
					}
					subcats[i] = subCategories.getString(0);
					i++;
				}
				s2.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, subcats));
				s2.setOnItemSelectedListener(this);
				s2.setSelection(subSelectedIndex);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(firstSelection){
		//Spinner seems to auto call the first selection, so we must skip the
		//very first selection.
			firstSelection = false;
		}
		else{
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			// Both spinners share this handler, so the source is told apart by the parent's id.
			int i = parent.getSelectedItemPosition();
			if (parent.getId() == R.id.spinner1) {
				Spinner s2 = (Spinner)findViewById(R.id.spinner2);
				// Choosing "No Category" clears both saved ids and hides the subcategory spinner.
				if(i == 0){ //No category selected
					subcats = null;
					s2.setVisibility(View.INVISIBLE);
					prefsEditor.putInt(PRIMARY_CATEGORY, -1);
					prefsEditor.putInt(SECONDARY_CATEGORY, -1);
				}
				else{
					SQLiteDatabase db = FMDatabase.getDatabase(this);
					// The row id is looked up by display name, so duplicate names resolve to
					// whichever row the query returns first.
					Cursor mainCat = db.query("categories", new String[] {"rowid" }, "name = ?", new String[]{cats[i]}, null, null, null);
					mainCat.moveToFirst();
					
					prefsEditor.putInt(PRIMARY_CATEGORY, (int)mainCat.getLong(0));
					// A new primary always resets the saved subcategory to -1.
					prefsEditor.putInt(SECONDARY_CATEGORY, -1);
					
					Cursor subCategories = db.query("categories", new String[] {
							"name" }, "parentId = ?",
							new String[] { Long.toString(mainCat.getLong(0)) }, null, null, 
							"UPPER(name)");
					// Returns early, so it must commit here because the final commit is skipped.
					if (subCategories.getCount() == 0) {
						s2.setVisibility(View.INVISIBLE);
						prefsEditor.commit();
						return;
					}
					
					subcats = new String[subCategories.getCount() + 1];
					subcats[0] = SyncEngine.localizeString(this, "No Category");
					int j = 1;
					while (subCategories.moveToNext()) {
						subcats[j] = subCategories.getString(0);
						j++;
					}
					s2.setAdapter(new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1, subcats));
					s2.setVisibility(View.VISIBLE);
				}
			}
			else{
				if(i == 0){
					prefsEditor.putInt(SECONDARY_CATEGORY, -1);
				}
				else{
					SQLiteDatabase db = FMDatabase.getDatabase(this);
					// The subcategory is matched by name under the currently saved primary id, so
					// same-named children of other parents are not picked.
					Cursor subCategory = db.query("categories", new String[] {"rowid" }, "name = ? AND parentId = ?", new String[]{subcats[i], Integer.toString(myPrefs.getInt(PRIMARY_CATEGORY, -1))}, null, null, null);
					subCategory.moveToFirst();
					prefsEditor.putInt(SECONDARY_CATEGORY, subCategory.getInt(0));
				}
			}
			prefsEditor.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	
	
}
