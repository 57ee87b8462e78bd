/*
 * Shows a searchable list of people from the event database, grouped into alphabetical sections
 * with photos, and opens a person's detail screen when a row is tapped. Every change to the search
 * box, the favourites toggle or a resume with search text rebuilds the whole list. The rebuild
 * reads the group extra and favourite tags, runs a query, then builds a sectioned adapter. That
 * adapter is built together with rowIdMap, which maps list positions to person row ids for the
 * click handler. The image loader is a static field set up in onCreate and used by the adapter.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.rheum2014.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class People extends TimedSearchableListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener {
	
	/**
	 * SQL condition limiting rows to the user's tagged names, or null when favourites are off.
	 */
	StringBuilder bookmarks;
	EditText etSearchText;
	static ImageLoader imageLoader;
	/**
	 * Keyed by list position as counted in setupListAdapter, valued by the people table row id.
	 */
	HashMap<Integer, Long> rowIdMap;
	
	/**
	 * List position saved in onPause and restored in onResume.
	 */
	int index = 0;
	
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_PHOTOURL = "photoUrl";
	
	boolean filterFavorites = false;
	String groupName = null;
	
	/**
	 * Goes to the group browser when peopleGroups has at least one row. If that query throws, for
	 * example because the table is missing, it falls back to the flat list.
	 */
	public static Intent handlePeopleAction(Context ctx) {
		Intent i;
		try {
			if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM peopleGroups", null))
				i = new Intent(ctx, PeopleGroups.class);
			else
				i = new Intent(ctx, People.class);
		} catch (Exception e) {
			i = new Intent(ctx, People.class);
		}
		return i;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTimedAction("People");
		setContentView(R.layout.generic_list_with_search);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "People"));
		setSearchBoxHint(SyncEngine.localizeString(this, "People"));
		actionBar.setOnItemPressedListener(this);
		
		// The static loader must be initialised here before any PeopleAdapter draws a row with a
		// photo.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyPeople", "There are currently no %%people%% available"));

		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search"));

		etSearchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			public void afterTextChanged(Editable e) {
				filterList();
			}
		});
		// The initial build has no search constraint, so every visible person in the current group
		// is listed.
		setupPeopleList(null);
	}
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	private void setupPeopleList(String constraint) {
		Bundle extras = getIntent().getExtras();
		// The group name comes only from the launching intent, so every rebuild keeps the same
		// group.
		if (extras != null && extras.containsKey("groupName")) {
			groupName = extras.getString("groupName");
			setTimedId(groupName);
		} else
			groupName = null;
		
		// Builds an IN list from every tagged name, with quotes doubled, such as people.name
		// IN('A','B''s'). With no tags the parentheses are left empty.
		if (filterFavorites) {
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT name FROM userPersonTags", null);

			bookmarks = new StringBuilder();
			bookmarks.append("people.name IN(");
			boolean first = true;
			while (c.moveToNext()) {
				if (first) 
					first = false;
				else
					bookmarks.append(',');
				bookmarks.append('\'').append(escapeSql(c.getString(0))).append('\'');
			}
			bookmarks.append(")");
			c.close();
		} else
			bookmarks = null;
		
		setListAdapter(setupListAdapter(getPeopleCursor(constraint)));
		getListView().setOnItemClickListener(this);
	}
	
	public Map<String, String> createItem(String rowid, String title, String photoUrl) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_PHOTOURL, photoUrl);
		return item;
	}
	
	/**
	 * Reads columns by index in the order getPeopleCursor selects them: id, name, sort text, photo
	 * url.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor people) {
		resetPreviousSection();
		ArrayList<Person> personsList = new ArrayList<Person>();
		while( people.moveToNext() ) {
			Person person = new Person(this);
			person.rowid = people.getString(0);
			person.name = people.getString(1);
			person.sortText = people.getString(2);
			person.photoUrl = people.getString(3);
			
			personsList.add(person);
		}
		people.close();
		
		// Re-sorts using Person's natural ordering, which may differ from the SQL ORDER BY.
		Collections.sort(personsList);
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		rowIdMap = new HashMap<Integer, Long>();
		// Keys start at 1 and skip one each time a section break is detected. For example, if the
		// third of three people starts a new section, the three people get keys 1, 2 and 4.
		int mapPosition = 1;
		
		if (!personsList.isEmpty()) {
			for(Person person : personsList) {
				currentSection = person.getSection();
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new PeopleAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					mapPosition++;
				}
				
				previousSection = currentSection;

				tempList.add(createItem(person.rowid, person.name, person.photoUrl));
				// A null or non-numeric row id makes parseLong throw here and aborts the rebuild.
				rowIdMap.put(mapPosition, Long.parseLong(person.rowid));
				mapPosition++;
			}
			// Closes off the last pending section, which the loop never adds itself.
			adapter.addSection(getSectionTitle(), new PeopleAdapter(this, tempList));
		}
		
		return adapter;
	}
	
	private Cursor getPeopleCursor(CharSequence constraint) {
		String searchFilterText = "";
		// A non-null constraint, even an empty one, adds the clause. An empty string yields LIKE
		// '%%', which matches any row where one of the four columns is non-null.
		if (constraint != null) {
			String escaped = escapeSql(constraint.toString());
			searchFilterText = "AND (people.name LIKE '%" + escaped + "%' OR " +
							   "people.title LIKE '%" + escaped + "%' OR " +
							   "people.company LIKE '%" + escaped + "%' OR " + 
							   "people.bio LIKE '%" + escaped + "%')";
		}

		Cursor cursor;
		// Chooses one of four queries by favourites and group. The group name is bound as a
		// parameter, while the favourites and search text are spliced in as escaped literals.
		if (filterFavorites && bookmarks != null) {
			if (groupName == null)
				cursor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people WHERE " + bookmarks.toString() + " AND hide = 0 " + searchFilterText + " ORDER BY sortText", null);
			else
				cursor = FMDatabase.getDatabase(this).rawQuery("SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl FROM people,peopleGroups WHERE " + bookmarks.toString() + "AND people.hide = 0 AND people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? " + searchFilterText + " ORDER BY sortText", new String[]{groupName});
		} else {
			if (groupName == null)
				cursor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people WHERE hide = 0 " + searchFilterText + " ORDER BY sortText", null);
			else
				cursor = FMDatabase.getDatabase(this).rawQuery("SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl FROM people, peopleGroups WHERE people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? AND hide = 0 " + searchFilterText + " ORDER BY people.sortText", new String[]{groupName});
		}
		return cursor;
	}
	
	private class Person extends SortableListData {
		String rowid;
		String photoUrl;

		public Person(Context ctx) {
			super(ctx);
		}
	}
	
	/**
	 * Each adapter holds one section's item maps and decodes its own placeholder bitmap.
	 */
	public static class PeopleAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		Bitmap placeHolder;
		DisplayImageOptions options;
		
		public PeopleAdapter(Context ctx, List<Map<String, String>> items){
			this.ctx = ctx;
			this.items = items;
			
			placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.defaultprofilephoto);
			options = ListUtils.getListDisplayImageOptions();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater;
			ListViewHolder holder;

			// New rows get a holder stored as the view tag, and recycled rows reuse it to skip the
			// view lookups.
			if (convertView == null) {
				mInflater = LayoutInflater.from(ctx);

				convertView = ListUtils.getListLayout(ctx);

				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) convertView.findViewById(R.id.button);

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			Map<String, String> map = items.get(position);
			holder.listTitle.setText(map.get(ITEM_TITLE));
			// A null or empty photo url shows the placeholder, and any other url is loaded through
			// the shared static loader.
			if (map.get(ITEM_PHOTOURL) != null && map.get(ITEM_PHOTOURL).length() > 0) {
				imageLoader.displayImage(map.get(ITEM_PHOTOURL), holder.listImage, options);
			} else {
				holder.listImage.setImageBitmap(placeHolder);
			}
			holder.listImage.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

			return convertView;
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(this, PersonDetail.class);
		// The id extra is the row id stored for this position in rowIdMap by the last rebuild.
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		String existingText = etSearchText.getText().toString();
		// Reapplies any leftover search text so the list matches the box after returning.
		if (existingText != null && existingText.length() > 0) {
			filterList();
		}

		getListView().setSelectionFromTop(index, 0);
	}
	

	public void filterList() {
		setupPeopleList(etSearchText.getText().toString());
	}
	
	/* ACTION BAR BUTTON HANDLING */
	public void onItemPressed(ActionBar actionBar, int index) {
		if (index == 0) {
			// The flag is flipped before clearing the search box, so a rebuild triggered by the
			// watcher already uses the new setting.
			filterFavorites = !filterFavorites;
			if (filterFavorites)
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
			else
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
			
			if (etSearchText != null)
				etSearchText.setText("");
			// Rebuilds without a search clause after the box has been cleared.
			setupPeopleList(null);
		}
	}
	
	public void onPause() {
        super.onPause();
        // Saves the last visible row, which onResume then scrolls to the top.
        index = getListView().getLastVisiblePosition();
	}
}
