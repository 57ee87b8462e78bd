package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Lists local places from the localPlaces table, grouped under section headers by type and
 * subtype, by type alone, or by name, depending on which columns hold values.
 */
public class LocalBusinesses extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener{

	public static final String ITEM_TITLE = "title";
	
	private HashMap<Integer, Long> rowIdMap;
	private String type;
	private String subtype;
	boolean useTypes,useSubtypes;

	String previousCategory;

	EditText etSearchText;

	/**
	 * Chooses the screen for a navigation request: a "subtype" goes straight to the place list, a
	 * "type" shows the category screen only when the count read below is above 1, and no parameter
	 * shows it only when more than one distinct type exists.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String, String> parameters) {
		Intent localBusinesses;
		
		if (parameters.containsKey("subtype")==true){
			localBusinesses = new Intent(ctx, LocalBusinesses.class);
			localBusinesses.putExtra("subtype", parameters.get("subtype"));
		} else if (parameters.containsKey("type")==true) {//check for subtypes under the specified type
			// The query counts the distinct subtypes under the type, ignoring case. Being an
			// aggregate without grouping, it always yields exactly one row, even for an unknown type.
			Cursor getSubtypesCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT upper(subtype)) FROM localPlaces WHERE type = ?", new String[]{parameters.get("type")});
			getSubtypesCursor.moveToNext();
			
			if (getSubtypesCursor.getInt(0) > 1) {//more than one subtype is present, display the subtypes list
				localBusinesses = new Intent(ctx, LocalPlaceCategories.class);
				
			}else{//0 or 1 subtypes present, skip the subtypes list
				localBusinesses = new Intent(ctx, LocalBusinesses.class);
			}
			localBusinesses.putExtra("type", parameters.get("type"));
		}else{
			// COUNT(DISTINCT(type)) ignores NULL types and is case-sensitive, so "Food" and "food"
			// count as two types.
			Cursor result = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
			result.moveToNext();
			
			if (result.getInt(0) > 1) {//more than one type is present, display the types list.
				localBusinesses = new Intent(ctx, LocalPlaceCategories.class);
			}else{//0 or 1 types present, skip the types list
				localBusinesses = new Intent(ctx, LocalBusinesses.class);
			}
		}
		return localBusinesses;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Local Places");
		setContentView(R.layout.generic_list_with_search);
		ActionBar bar = (ActionBar) findViewById(R.id.action_bar);
		bar.setText("Local Places");
		bar.setOnItemPressedListener(this);
		
		type = null;
		subtype = null;
		if((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("type")){
			type = getIntent().getExtras().getString("type");
			bar.setText(type);
		}
		
		if((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("subtype")){
			subtype = getIntent().getExtras().getString("subtype");
			bar.setText(subtype);
		}
		
		/*
		 * set up onTextChangedListener to filter the list
		 * when the user types text into the search text field
		 */
		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
		etSearchText.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//do nothing
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				//do nothing
			}
			
			@Override
			public void afterTextChanged(Editable e) {
				filterList(e.toString());	
			}
		});
		// Builds the unfiltered list first; text already in the search field is then applied as a
		// filter, since the watcher only fires on later edits.
		setupLocalPlaceList(null);
		String existingText = etSearchText.getText().toString();
		if(existingText != null)
			if(existingText.length() > 0)
				filterList(existingText);
		getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Replaces the existing list of items with a new list of items
	 * that has been filtered by the text that the
	 * user typed into the searchText field.
	 */
	private void filterList(String constraint){
		setupLocalPlaceList(constraint);
	}
	
	public Map<String, String> createItem(String title) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("title", title);
		return item;
	}
	
	/**
	 * Returns false while previousCategory is null, so the first item never opens a section. The
	 * field is not reset between rebuilds, so it keeps the last header from the previous build.
	 */
	private boolean isPlaceInNewCategory(String category){
		//no previous category yet, so this is not a new one
		if(previousCategory == null){
			return false;
		}
		return !previousCategory.equals(category);
	}
	
	/**
	 * Picks the query by which columns are filled anywhere in the table, not just among the
	 * matching rows. The column count chosen (name, type, subtype) decides which cursor indexes
	 * setupLocalPlaceList may read. The constraint is wrapped in % for a substring LIKE, which in
	 * SQLite ignores ASCII case; % or _ typed by the user act as wildcards.
	 */
	private Cursor getLocalPlacesCursor(String constraint){
		Cursor localPl;
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		if (subtype != null){
			if(FMDatabase.queryHasResults(this, "SELECT DISTINCT  type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1", null)){
				if(constraint != null){
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type, subtype, upper(name)", new String[] {subtype, "%"+constraint+"%"});
				}else{
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? ORDER BY type, subtype, upper(name)", new String[] {subtype});
				}
				// useTypes and useSubtypes are only ever set to true here, never cleared, so once
				// set they stay set for this activity and steer both grouping and sorting on later
				// rebuilds.
				useTypes = true;
				useSubtypes = true;
			}else{
				if(constraint != null){
					localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type, upper(name)", new String[] {subtype, "%"+constraint+"%"});
				}else{
					localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? ORDER BY type, upper(name)", new String[] {subtype});
				}
				useTypes = true;
			}
			
		}else if(type != null){
			if(FMDatabase.queryHasResults(this, "SELECT DISTINCT type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1", null)){
				if(constraint != null){
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type, subtype, upper(name)", new String[] {type, "%"+constraint+"%"});
				}else{
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ?	 ORDER BY type, subtype, upper(name)", new String[] {type});
				}
				useTypes = true;
				useSubtypes = true;
			}else if (FMDatabase.queryHasResults(this, "SELECT type FROM localPlaces WHERE type IS NOT NULL LIMIT 1", null)){
				if(constraint != null){
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type, upper(name)", new String[] {type, "%"+constraint+"%"});
				}else{
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? ORDER BY type, upper(name)", new String[] {type});
				}
				useTypes = true;
			}else{
				if(constraint != null){
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? ORDER BY upper(name)", new String[] {"%"+constraint+"%"});
				}else{
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces ORDER BY upper(name)", null);
				}
			}
		}else{
			if(FMDatabase.queryHasResults(this, "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1", null)){
				if(constraint != null){
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE name LIKE ? ORDER BY type, subtype, upper(name)", new String[] {"%"+constraint+"%"});
				}else{
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces ORDER BY type, subtype, upper(name)", null);
				}
				useTypes = true;
				useSubtypes = true;
			}else if (FMDatabase.queryHasResults(this, "SELECT DISTINCT  type FROM localPlaces WHERE type IS NOT NULL LIMIT 1", null)){
				if(constraint != null){
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE name LIKE ? ORDER BY type, upper(name)", new String[] {"%"+constraint+"%"});
				}else{
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces ORDER BY type, upper(name)", null);
				}
				useTypes = true;
			} else{
				if(constraint != null){
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? ORDER BY upper(name)", new String[] {"%"+constraint+"%"});
				}else{
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces ORDER BY upper(name)", null);
				}
			}
		}
		return localPl;
	}
	
	/**
	 * Rebuilds the sectioned adapter and rowIdMap. rowIdMap maps the absolute ListView position,
	 * which counts header rows, to the place rowid that onItemClick sends on.
	 */
	private void setupLocalPlaceList(String constraint) {
		//Set the main list view adapter
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		//Create list and cursor for all the items in a "category"
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		Cursor localPl = getLocalPlacesCursor(constraint);
		ArrayList<SortableLocalPlace> sortedLocalPlaces = new ArrayList<SortableLocalPlace>();
		SortableLocalPlace place;
		
		//initialize the list and cursor (don't call notifyDataSetChanged on ListAdapter yet)
		while(localPl.moveToNext()){
			place = new SortableLocalPlace(this);
			place.rowid = localPl.getString(0);
			place.name = localPl.getString(1);
			place.sortText = place.name;
			// sortText takes the most specific value present: subtype, else type, else name.
			if(!localPl.isNull(2)){
				place.type = localPl.getString(2);
				place.sortText = place.type;
			}
			if(!localPl.isNull(3)){
				place.subtype = localPl.getString(3);
				place.sortText = place.subtype;
			}
			sortedLocalPlaces.add(place);
		}
		localPl.close();
		// Sorting goes through SortableLocalPlace.compareTo, which keys on the category text only,
		// so items in one category keep no guaranteed name order beyond what the sort preserves.
		Collections.sort(sortedLocalPlaces);
		rowIdMap = new HashMap<Integer, Long>();
		if(useTypes && useSubtypes){
			String currentCategory;
			if(!sortedLocalPlaces.isEmpty()){
				place = sortedLocalPlaces.get(0);
				if(place.subtype == null){
					currentCategory = place.type;
				}else{
					// Header text is "type - subtype". For example, type "Food" with subtype
					// "Cafe" gives the header "Food - Cafe".
					currentCategory = place.type+" - "+place.subtype;
				}
				tempList.add(createItem(place.name));
				previousCategory = currentCategory;
				// Position 0 is the first section header, so the first item sits at 1.
				rowIdMap.put(new Integer(1), new Long(place.rowid));
				//iterate over the ArrayList
				int i = 1;//start at second item
				// Each category change adds one header row, hence the extra position++ at 273. For
				// example, with A,A,B: A1 at 1, A2 at 2, header at 3, B1 at 4.
				int position = 2;//list position starts at 2 because of the section headers
				while (i < sortedLocalPlaces.size()){
					place = sortedLocalPlaces.get(i);
					
					if(place.subtype == null){
						currentCategory = place.type;
					}else{
						currentCategory = place.type+" - "+place.subtype;
					}
					
					//only add a new category if the new place has a different category
					if (isPlaceInNewCategory(currentCategory)==true){
						adapter.addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
						tempList = new LinkedList<Map<String, String>>();
						position ++;
					}
					//reset the header
					previousCategory = currentCategory;
					//add to the current list
					tempList.add(createItem(place.name));
					rowIdMap.put(new Integer(position), new Long(place.rowid));
					
					i++;
					position ++;
				}
			}
			//don"t forget to add the final header and list
			adapter.addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
			setListAdapter(adapter);
		}else if(useTypes && !useSubtypes){
			String currentCategory;
			if(!sortedLocalPlaces.isEmpty()){
				place = sortedLocalPlaces.get(0);
				currentCategory = place.type;
				tempList.add(createItem(place.name));
				previousCategory = currentCategory;
				rowIdMap.put(new Integer(1), new Long(place.rowid));
				//iterate over the ArrayList
				int i = 1;//start at second item
				int position = 2;//list position starts at 2 because of the section headers
				while (i < sortedLocalPlaces.size()){
					place = sortedLocalPlaces.get(i);
					
					currentCategory = place.type;
					
					//only add a new category if the new place has a different category
					if (isPlaceInNewCategory(currentCategory)==true){
						adapter.addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
						tempList = new LinkedList<Map<String, String>>();
						position ++;
					}
					//reset the header
					previousCategory = currentCategory;
					//add to the current list
					tempList.add(createItem(place.name));
					rowIdMap.put(new Integer(position), new Long(place.rowid));
					
					i++;
					position ++;
				}
			}
			//don"t forget to add the final header and list
			adapter.addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
			setListAdapter(adapter);
		}else{
			String currentCategory;
			if(!sortedLocalPlaces.isEmpty()){
				place = sortedLocalPlaces.get(0);
				// Without types each name is its own category, so equal names share one section
				// and every distinct name gets a header.
				currentCategory = place.name;
				tempList.add(createItem(place.name));
				previousCategory = currentCategory;
				rowIdMap.put(new Integer(1), new Long(place.rowid));
				//iterate over the ArrayList
				int i = 1;//start at second item
				int position = 2;//list position starts at 2 because of the section headers
				while (i < sortedLocalPlaces.size()){
					place = sortedLocalPlaces.get(i);
					
					currentCategory = place.name;
					
					//only add a new category if the new place has a different category
					if (isPlaceInNewCategory(currentCategory)==true){
						adapter.addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
						tempList = new LinkedList<Map<String, String>>();
						position ++;
					}
					//reset the header
					previousCategory = currentCategory;
					//add to the current list
					tempList.add(createItem(place.name));
					rowIdMap.put(new Integer(position), new Long(place.rowid));
					
					i++;
					position ++;
				}
			}
			//don"t forget to add the final header and list
			adapter.addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
			setListAdapter(adapter);
		}
	}

	
	/**
	 * Orders places by a collation key built from the current grouping mode (type and subtype,
	 * type, or name). The key is cached on first use and is not rebuilt when the mode changes.
	 */
	private class SortableLocalPlace extends SortableListData{
		String type;
		String rowid;
		String subtype;
		public SortableLocalPlace(Context ctx) {
			super(ctx);
		}
		
		@Override
		public int compareTo(SortableListData another) {
			if(useTypes && useSubtypes){
				if(key == null)
					key = collator.getCollationKey(type + " - " + subtype);
				// This checks the other item's key but assigns this item's key, so the other
				// item's key is left for the superclass comparison to handle.
				if(another.key == null)
					key = collator.getCollationKey(type + " - " + subtype);	
			}else if(useTypes && !useSubtypes){
				if(key == null)
					key = collator.getCollationKey(type);
				if(another.key == null)
					key = collator.getCollationKey(type);	
			}else{
				if(key == null)
					key = collator.getCollationKey(name);
				if(another.key == null)
					key = collator.getCollationKey(name);
			}
			return super.compareTo(another);
		}

		
	}
	
	
    public class LocalBusinessAdapter extends BaseAdapter 
    {
        Context ctx;
        List<Map<String, String>> items;

        public LocalBusinessAdapter(Context ctx, List<Map<String, String>> items) 
        {
            this.ctx = ctx; 
            this.items = items;
        }

        /**
         * 
         * How many items are in the data set represented by this Adapter.
         * 
         * @return Count of items.
         * 
         */
        @Override
        public int getCount() 
        {
            return items.size();
        }

        /**
         * 
         * Get the data item associated with the specified position in the data
         * set.
         * 
         * @param i
         *            Position of the item whose data we want within the adapter's
         *            data set.
         * @return The data at the specified position.
         * 
         */
        @Override
        public Object getItem(int i) 
        {
            return items.get(i);
        }

        /**
         * 
         * Get the row id associated with the specified position in the list.
         * 
         * @param i
         *            The position of the item within the adapter's data set whose
         *            row id we want.
         * @return The id of the item at the specified position.
         * 
         */
        @Override
        public long getItemId(int i) 
        {
            // Returns the index within the section, not the rowid; clicks resolve ids through
            // rowIdMap instead.
            return i;
        }

        /**
         * 
         * Get a View that displays the data at the specified position in the
         * data set.
         * 
         * @param i
         *            The position of the item within the adapter's data set of
         *            the item whose view we want.
         * @param view
         *            The old view to reuse, if possible. Note: You should check
         *            that this view is non-null and of an appropriate type before
         *            using.
         * @param vGroup
         *            The parent that this view will eventually be attached to
         * 
         * @return A View corresponding to the data at the specified position.
         * 
         */
        @Override
        public View getView(int i, View view, ViewGroup vGroup) 
        {
        	
        	ListViewHolder viewHolder;

            // Reuses a recycled row's holder, so rows must all come from ListUtils.getListLayout
            // with the holder set as their tag.
            if (view == null) 
            {
                //ToDo: make a layout - this will do
                view = ListUtils.getListLayout(ctx);
                viewHolder = new ListViewHolder();
                viewHolder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                	
                view.setTag(viewHolder);
            }
            else
            	viewHolder = (ListViewHolder) view.getTag();

            if (items != null) 
            {
                Map<String, String> item = items.get(i);

                viewHolder.listTitle.setText(item.get(ITEM_TITLE));
             
            }

            return view;
        }    
        
        
       
    }

    @Override
	public void onItemPressed(ActionBar actionBar, int index) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Intent i = new Intent(this, LocalPlaceDetail.class);
		// The list built here is a SeparatedListAdapter, so this branch applies only if a cursor
		// adapter has been set as the list adapter; otherwise the id comes from rowIdMap.
		if(this.getListView().getAdapter() instanceof AlphaSimpleCursorAdapter){//if the current, visible adapter is an AlphaSimpleCursorAdapter
			i.putExtra("id", id);
		}else{
			// A position with no mapping, such as a header row, yields null, and a null "id" extra
			// is sent.
			i.putExtra("id", rowIdMap.get(new Integer(position)));
		}
		startActivity(i);
		a.clearFocus();
	}

}
