/*
 * Shows papers from the papers table as a sectioned, sorted list and decides which abstracts
 * screen to open first. handleAbstractsAction picks the target screen from the stored type and
 * category data. setupAbstracts reads the intent extras and asks getAbstractsCursor for a query
 * built from those extras, the favorite and visited toggles, and the filter text. setupListAdapter
 * turns the rows into sorted, sectioned items and leaves out papers embargoed as "all". Toggling a
 * filter, filterList and onResume all rebuild the adapter this way, and a tap opens the detail
 * screen for that paper's rowid.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractsList extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Keys of the item maps made by createItem; onItemClick reads the server id back with the
	 * literal "serverId", so the two must stay equal.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_SERVERID = "serverId";
    
	/**
	 * Flipped by action bar items 0 and 1; getAbstractsCursor reads both to limit papers to server
	 * ids found in the user database.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	
	/**
	 * Both flags need a count above 1, so a single paper with a type does not make showTypes true.
	 * For example, one typed paper gives a count of 1 and showTypes is false.
	 */
	public static Intent handleAbstractsAction(Context ctx, HashMap<String,String> action) { 
		boolean showTypes = (FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE paperType IS NOT NULL AND length(paperType) > 0", null).getCount() > 1);
		boolean showCategories = (FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0", null).getCount() > 1);
		
		Intent i;
		if(action.containsKey("type")) {
			// With a "type" in the action, this opens the category screen if any paper of that
			// type has a category; otherwise it opens this list limited to that type.
			if(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0 AND paperType = ? LIMIT 1", new String[] { action.get("type") }))
				i = new Intent(ctx, AbstractCategories.class).putExtra("type", action.get("type"));
			else
				i = new Intent(ctx, AbstractsList.class).putExtra("type", action.get("type"));
		} else if(showTypes && showCategories) {
			// Papers have both types and categories, so a launcher screen is shown rather than
			// either single grouping.
			i = new Intent(ctx, AbstractsLauncher.class);
		} else if(showTypes) {
			i = new Intent(ctx, AbstractTypes.class);
		} else if(showCategories) {
			i = new Intent(ctx, AbstractCategories.class);
		} else {
			i = new Intent(ctx, AbstractsList.class);
		}
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstracts");
		
		ActionBar actionBar = ((ActionBar)findViewById(R.id.action_bar));
		actionBar.setText(SyncEngine.localizeString(this, "Abstracts"));
		actionBar.setOnItemPressedListener(this);
		Bundle extras = getIntent().getExtras();
		
		// The favorite button is added before the visited one so that, with no right buttons from
		// the layout, they sit at indices 0 and 1, the values onItemPressed checks.
		actionBar.addRightFavoriteFilterButton(this, getResources().getDrawable(R.drawable.favorite_ab));
		if (extras != null && extras.getString("type")!=null && extras.getString("type").equals("poster")) {
			actionBar.addRightVisitedFilterButton(this, getResources().getDrawable(R.drawable.uncheck_ab));
		}
		
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyAbstracts", "There are no abstracts"));
    	
    	// The adapter is set before the click listener so the listener never sees a list without
    	// an adapter.
    	setupAbstracts();
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void filterList() {
		setupAbstracts();
	}
	
	/**
	 * Extras are read again from the intent on each call; null extras mean no limit by type,
	 * category or subcategory.
	 */
	private void setupAbstracts() {
		Bundle extras = getIntent().getExtras();
		String type = null;
		String category = null;
		String subcategory = null;
		if(extras != null) {
			type = extras.getString("type");
			category = extras.getString("category");
			subcategory = extras.getString("subcategory");
		}
		Cursor abstracts = getAbstractsCursor(AbstractsList.this, type, category, subcategory);
		SeparatedListAdapter adapter = setupListAdapter(abstracts);
		setListAdapter(adapter);
	}
	
	/**
	 * @param serverId Whatever string to use as a unique server id 
	 * @param title Item title
	 * @return Map of {serverId, title}
	 */
	public Map<String,String> createItem(String serverId, String title) {
		Map<String,String> item = new HashMap<String,String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_SERVERID, serverId);
		return item;
	}
	
	/**
	 * Reads every row, skips papers embargoed as "all", sorts with SortableListData's ordering,
	 * then groups items by getSection. Because grouping follows the sorted order, sections appear
	 * in order of their first item. The cursor is closed here.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor abstracts) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		List<String> sections = new ArrayList<String>();
		HashMap<String, List<Map<String,String>>> listsBySection = new HashMap<String, List<Map<String,String>>>();
		
		ArrayList<SortableAbstract> sortedAbstractsList = new ArrayList<SortableAbstract>();
	    while(abstracts.moveToNext()) {
			SortableAbstract a = new SortableAbstract(this);
			a.rowid         = abstracts.getString(abstracts.getColumnIndex("_id"));
			a.name          = abstracts.getString(abstracts.getColumnIndex("name"));
			a.serverId      = abstracts.getString(abstracts.getColumnIndex("serverId"));
			a.sortText      = abstracts.getString(abstracts.getColumnIndex("sortText"));
			a.embargoType	= abstracts.getString(abstracts.getColumnIndex("embargoType"));
			
			// The column holds seconds, so it is multiplied by 1000 to get milliseconds;
			// 1,400,000,000 becomes 1,400,000,000,000 ms. A null column leaves embargoDate null,
			// which counts as not embargoed.
			if (!abstracts.isNull(abstracts.getColumnIndex("embargoDate"))) {
				try {
					a.embargoDate = new Date(abstracts.getLong(abstracts.getColumnIndex("embargoDate")) * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
			// Only "all" embargoes hide a paper here; a "body" embargo keeps it in the list.
			if (!isAbstractEmbargoed(a.embargoDate,a.embargoType)) {
				sortedAbstractsList.add(a);
			}
	    }
	    abstracts.close();
	    
		// This sort sets the final order, not the SQL ORDER BY.
		Collections.sort(sortedAbstractsList);
		
		for(SortableAbstract a : sortedAbstractsList) { 
			String section = a.getSection();
			List<Map<String,String>> tempList;
			// The HashMap has no order, so the sections list records each section name the first
			// time it is seen; the adapter sections are added in that order.
			if(!listsBySection.containsKey(section)) {
				tempList = new ArrayList<Map<String,String>>();
				listsBySection.put(section, tempList);
				sections.add(section);
			} else {
				tempList = listsBySection.get(section);
			}
			tempList.add(createItem(a.serverId, a.name));
		}
		
		for(int i=0;i<sections.size(); i++) {
			String section = sections.get(i);
			adapter.addSection(section, new AbstractAdapter(this, listsBySection.get(section)));
		}
	    
	    return adapter;
	}
	
	private class SortableAbstract extends SortableListData {
		
		Date embargoDate;
		String embargoType;
		String serverId;
		String rowid;
		
		public SortableAbstract(Context ctx) { super(ctx); }
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// The item is a map from createItem; the rowid is found again by serverId, and if several
		// rows share a serverId the first is used.
		HashMap<String, String> item = (HashMap<String, String>) list.getAdapter().getItem(position);
		Cursor c = FMDatabase.getDatabase(AbstractsList.this).rawQuery("SELECT rowid FROM papers WHERE serverId = ?", new String[] { item.get("serverId") });
		c.moveToFirst();
		Intent i = new Intent(AbstractsList.this, AbstractDetail.class);
		i.putExtra("id", c.getLong(0));
		c.close();
		startActivity(i);
		list.clearFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Remembers the first visible row, rebuilds from the databases, then scrolls back, so
		// changes made on other screens show without the list jumping to the top.
		ListView lv = getListView();
		int selection = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		setupAbstracts();
		lv.setSelection(selection);
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int itemIndex) {
		// Index 1 is the visited toggle and 0 the favorite toggle; -1 (the left button) is
		// ignored. The button image is swapped to show the new state before the list is rebuilt.
		if (itemIndex == 1) {
			filterVisited = !filterVisited ? true : false;
			if (filterVisited) {
				actionBar.setRightVisitedFilterButton(this, getResources().getDrawable(R.drawable.check_ab),1);
			} else {
				actionBar.setRightVisitedFilterButton(this, getResources().getDrawable(R.drawable.uncheck_ab),1);
			}
			setupAbstracts();
		} else if (itemIndex == 0) {
			filterFavorites = filterFavorites ? false : true;
			if (filterFavorites) {
				actionBar.setRightFavoriteFilterButton(this, getResources().getDrawable(R.drawable.favorite_selected_ab),0);
			} else {
				actionBar.setRightFavoriteFilterButton(this, getResources().getDrawable(R.drawable.favorite_ab),0);
			}
			setupAbstracts();
			
		}
		
	}
	
	public static boolean areAbstractsUnlocked(Context ctx) {
		return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
	}
	
	public static void showUnlockDialog(Context ctx) {	
		SyncEngine.handleUnlock(ctx, "abstracts", null);
	}
	
	/**
	 * LEFT OUTER JOINs bring in author speakers so the text filter can match speaker names;
	 * DISTINCT folds the duplicate rows that a paper with several authors would give. Each
	 * appended clause starts with AND, and args must be added in the same order as the ? marks.
	 */
	private Cursor getAbstractsCursor(Context ctx, String type, String category, String subcategory) {
		String constraint = getFilterText();
		StringBuilder query = new StringBuilder();
		StringBuilder favorites = new StringBuilder();
		List<String> args = new ArrayList<String>();
		
		query.append("SELECT DISTINCT papers.rowid as _id, papers.name, papers.serverId, papers.sortText, embargoDate, embargoType FROM papers ");
		query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowid = paperAuthors.speakerId ");
		query.append("WHERE length(papers.name) > 0 ");
		
		// With both toggles on, only server ids that are both tagged and visited are kept. The ids
		// come from the separate user database, so they are quoted into an IN list. With no
		// matching rows the clause is IN(), which matches no paper.
		if (filterVisited == true && filterFavorites == true) {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT userAbstractTags.serverId FROM userAbstractTags INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = userAbstractTags.serverId", null);
			favorites.append("AND papers.serverId IN(");
			boolean first = true;
			while(c.moveToNext()) {
				if (first) { first = false; } else { favorites.append(','); };
				favorites.append('\'');
				favorites.append(c.getString(0));
				favorites.append('\'');
			}
			favorites.append(")");
			c.close();

		} else if (filterVisited == false && filterFavorites == true) {
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractTags", null);
			favorites.append("AND papers.serverId IN(");
			boolean first = true;
			while(c.moveToNext()) {
				if (first) { first = false; } else { favorites.append(','); };
				favorites.append('\'');
				favorites.append(c.getString(0));
				favorites.append('\'');
			}
			favorites.append(")");
			c.close();
		} else if (filterVisited == true) {
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractVisits", null);
			favorites.append("AND papers.serverId IN(");
			boolean first = true;
			while(c.moveToNext()) {
				if (first) { first = false; } else { favorites.append(','); };
				favorites.append('\'');
				favorites.append(c.getString(0));
				favorites.append('\'');
			}
			favorites.append(")");
			c.close();
		}
		
		query.append(favorites.toString());
		
		// Each non-null extra adds one bound parameter.
		if(type != null) {
			query.append("AND paperType = ? ");
			args.add(type);
		}
		
		if(category != null) {
			query.append("AND category = ? ");
			args.add(category);
		}
		
		if(subcategory != null) {
			query.append("AND subcategory = ? ");
			args.add(subcategory);
		}
		
		// Input "gout" becomes "%gout%" and is matched against the paper name, the authors text
		// and the speaker name. The parentheses keep these ORs inside the AND chain.
		if(constraint != null && constraint.length() > 0) {
			String like = "%" + constraint + "%";
			query.append(" AND (papers.name LIKE ? ");
			args.add(like);
			
			query.append(" OR papers.authors LIKE ? ");
			args.add(like);

			query.append(" OR speakers.name LIKE ?) ");
			args.add(like);
		}
		
		// Orders by upper-cased sortText, or by upper-cased name where sortText is null.
		query.append("ORDER BY coalesce(upper(papers.sortText),upper(papers.name))");
		
		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}
	
	/**
	 * True only when the type is "all" in any case and the current time is before embargoDate. For
	 * example, "ALL" with tomorrow's date gives true, and the same after that date gives false.
	 */
	public static boolean isAbstractEmbargoed(Date embargoDate, String embargoType) {
		if ( embargoDate == null || embargoType == null )  {
			return false;
		} else if ( embargoType.equalsIgnoreCase("body") )  {
			return false;
		} else if ( embargoType.equalsIgnoreCase("all") )  {
			if ( new Date().getTime() < embargoDate.getTime() ) { return true; }
		} 
		return false;
	}

	/**
	 * Mirrors isAbstractEmbargoed for "body": true only before the date. "all" returns false here,
	 * since those papers are already left out of the list.
	 */
	public static boolean isAbstractBodyEmbargoed(Date embargoDate, String embargoType) {
		if ( embargoDate == null || embargoType == null )  {
			return false;
		} else if ( embargoType.equalsIgnoreCase("all") )  {
			return false;
		} else if ( embargoType.equalsIgnoreCase("body") )  {
			if ( new Date().getTime() < embargoDate.getTime() ) { return true; }
		} 
		return false;
	}
}
