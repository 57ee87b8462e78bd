/*
 * Lists exhibitors as a sectioned, searchable list that can be narrowed by category, location,
 * bookmarks and visits, and sorted alphabetically or by booth. onCreate reads the intent extras
 * and the language preference, then setupExhibitorsList starts a LoadExhibitorsListTask. In the
 * background, that task calls getExhibitorCursor to run the query matching the current filters and
 * sort mode, and turns the rows into Exhibitor objects. It sorts them and groups them into
 * SeparatedListAdapter sections, by first letter or by hundred-booth ranges. Static fields
 * (boothSort, language, the bookmark drawables and the running task) are shared with the static
 * ExhibitorListAdapter and across instances, so onCreate resets boothSort and loads the drawables
 * before the first load. Toggling a filter or the sort mode, or the filterList override, rebuilds
 * the whole list and cancels any load still in flight.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
 * Activity built on the timed searchable list base; it handles row taps itself and the action
 * bar's favorite and visited filter buttons through onItemPressed.
 */
public class Exhibitors extends TimedSearchableListActivity implements
		AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	/*
	 * Builds the intent that opens the exhibitors feature for the given
	 * action parameters.
	 */

	public static Intent handleExhibitorsAction(Context ctx,
			HashMap<String, String> parameters) {
		// Checks the parameters in a fixed order: a category server id wins over a location, and
		// only without either does the target depend on the data. An unknown server id still opens
		// Exhibitors with rowid 0, and onCreate applies only filters above 0, so the full list
		// shows.
		Intent i;
		if (parameters.containsKey("category")) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM categories WHERE serverId = ?",
					new String[] { parameters.get("category") });
			long rowid = 0;
			if (c.moveToFirst()) {
				rowid = c.getLong(0);
			}
			i = new Intent(ctx, Exhibitors.class);
			i.putExtra("categoryId", rowid);
			c.close();
		} else if (parameters.containsKey("location")) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM places WHERE serverId = ?",
					new String[] { parameters.get("location") });
			long rowid = 0;
			if (c.moveToFirst()) {
				rowid = c.getLong(0);
			}
			i = new Intent(ctx, Exhibitors.class);
			i.putExtra("locationId", rowid);
		} else {
			// LIMIT 2 is enough because the test below only needs to know whether booths holding
			// exhibitors sit in more than one place.
			Cursor c = FMDatabase.getDatabase(ctx)
					.rawQuery(
							"SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2",
							null);
			// If there are categories and exhibitors on more than one place,
			// launch ExhibitorLauncher
			if (FMDatabase.queryHasResults(ctx,
					"SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)
					&& c.getCount() > 1) {
				c.close();
				i = new Intent(ctx, ExhibitorLauncher.class);
			} else {
				c.close();
				// Otherwise if there are categories display them
				if (FMDatabase.queryHasResults(ctx,
						"SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)) {
					i = new Intent(ctx, ExhibitorCategories.class);
				}
				// Else launch exhibitor detail
				else {
					// The exhibitor server id is only looked at when there are no exhibitor
					// categories; if it matches no row, the plain list opens instead.
					if (parameters.containsKey("exhibitor")) {
						Cursor cur = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?",
								new String[] { parameters.get("exhibitor") });
						if (cur.moveToFirst()) {
							i = new Intent(ctx, ExhibitorDetail.class);
							i.putExtra("id", cur.getLong(0));
							cur.close();
							return i;
						}
					}
					// Else launch Exhibitors List
					i = new Intent(ctx, Exhibitors.class);
				}
			}
		}
		return i;
	}

	/**
	 * Shared by every instance, so a new screen cancels a load started by an earlier one; replaced
	 * on each reload in setupExhibitorsList and cancelled in onPause.
	 */
	private static LoadExhibitorsListTask loadExhibitorsListTask;
	/**
	 * Static because the static ExhibitorListAdapter and Exhibitor.compareTo read it; true selects
	 * the per-booth queries, grouping and captions. onCreate sets it back to false, so each new
	 * screen starts alphabetical.
	 */
	private static boolean boothSort = false;
	/**
	 * Language preference read in onCreate and passed to the exhibitor and category translation
	 * helpers; it is null when no language is stored.
	 */
	static String language;
	/**
	 * Bookmark star icons loaded in onCreate and read by the static ExhibitorListAdapter, so
	 * onCreate must run before any row is bound.
	 */
	private static Drawable favoriteSelected;
	private static Drawable favoriteNotSelected;
	/**
	 * Keys of the string maps built by createItem and read by both list adapters and onItemClick.
	 * The videos, handouts and bookmarked keys are present only when true, so readers test them
	 * with containsKey instead of reading a value.
	 */
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_BOOTHS = "boothNumbers";
	public static final String ITEM_ROWCOLOR = "rowColor";
	public static final String ITEM_COUNT = "count";
	public static final String ITEM_VIDEOS = "videos";
	public static final String ITEM_HANDOUTS = "handouts";
	public static final String ITEM_BOOKMARKED = "bookmarked";
	/**
	 * Alpha and Booth toggle labels, assigned only when the booth sort toggle is shown.
	 */
	TextView alphaTxt;
	TextView numericText;
	/**
	 * Toggle backgrounds, loaded on first use by updateBoothSortButtons.
	 */
	Drawable black;
	Drawable white;
	/**
	 * First visible list position, saved in onPause and used by onPostExecute when a load asks for
	 * its scroll position back.
	 */
	int index = 0;
	/**
	 * Group marker for exhibitors with no usable booth digits; in booth mode compareTo puts these
	 * after every real group.
	 */
	private static final String EMPTY_GROUP = "#EMPTY#GROUP#";

	/**
	 * Row ids taken from the intent; -1 means none and only values above 0 narrow the query. In
	 * getExhibitorCursor a category filter takes precedence over a location filter.
	 */
	private long categoryFilter = -1;
	private long locationFilter = -1;
	/**
	 * Number of subcategory rows added by the last setupCategories call.
	 */
	int numberOfCategoriesDisplayed = 0;
	/**
	 * Toggled by the action bar buttons; when either is set, getExhibitorCursor adds a serverId
	 * IN(...) clause built from the user database.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	/**
	 * True when the filtered category has child categories; then a subcategory section leads the
	 * list and the booth sort toggle stays hidden.
	 */
	boolean showingCatsList;
	
	public Exhibitors() {
		
	}

	private Cursor getExhibitorCursor() {
		// Picks a query by filter (category, location or none), by whether a bookmark or visit id
		// list applies, by whether search text is present, and by sort mode. Empty search text is
		// treated the same as none.
		String constraint = getFilterText();
		if (constraint != null && constraint.length() == 0) {
			constraint = null;
		}
		// The search text is placed inside SQL string literals, so quotes are escaped
		if (constraint != null) {
			// For example, the text O'Brien becomes O''Brien inside each LIKE '%...%' pattern, so
			// the quote does not end the literal early.
			constraint = constraint.replace("'", "''");
		}
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor exhibitors;
		// Stays empty unless a bookmark or visit filter is on; only the branches that test those
		// flags splice it into a query.
		String args = "";
		// Both filters on: the inner join keeps only exhibitors that are both bookmarked and
		// visited, each side excluding rows marked deleted.
		if (filterVisited && filterFavorites) {
			Cursor visitedAndFavorites = UserDatabase.getDatabase(this)
					.rawQuery(
							"SELECT userExhibitorTags.exhibitorServerId FROM userExhibitorTags INNER JOIN userExhibitorVisits ON userExhibitorTags.exhibitorServerId = userExhibitorVisits.exhibitorServerId WHERE userExhibitorTags.isDeleted IS NOT NULL AND userExhibitorTags.isDeleted <> 1 AND userExhibitorVisits.isDeleted <> 1", null);
			StringBuilder bookmarks = new StringBuilder();
			// The e. prefix matches the alias used by the booth-sorted queries of the unfiltered
			// branch at the end.
			if (boothSort) {
				bookmarks.append("e.serverId IN(");
			} else {
				bookmarks.append("exhibitors.serverId IN(");
			}
			// Builds a quoted, comma-separated list, e.g. ids A1 and B2 give exhibitors.serverId
			// IN('A1','B2'). With no rows the clause reads IN(), which SQLite accepts and which
			// matches nothing.
			boolean first = true;
			while (visitedAndFavorites.moveToNext()) {
				if (first) {
					first = false;
				} else {
					bookmarks.append(',');
				}
				bookmarks.append('\'');
				bookmarks.append(visitedAndFavorites.getString(0));
				bookmarks.append('\'');
			}
			bookmarks.append(")");
			visitedAndFavorites.close();
			args = bookmarks.toString();
		} else if (filterVisited && !filterFavorites) {
			Cursor visited = UserDatabase.getDatabase(this).rawQuery(
					"SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
			StringBuilder bookmarks = new StringBuilder();
			if (boothSort) {
				bookmarks.append("e.serverId IN(");
			} else {
				bookmarks.append("exhibitors.serverId IN(");
			}
			boolean first = true;
			while (visited.moveToNext()) {
				if (first) {
					first = false;
				} else {
					bookmarks.append(',');
				}
				bookmarks.append('\'');
				bookmarks.append(visited.getString(0));
				bookmarks.append('\'');
			}
			bookmarks.append(")");
			visited.close();
			args = bookmarks.toString();
		} else if (!filterVisited && filterFavorites) {
			Cursor favorites = UserDatabase.getDatabase(this)
					.rawQuery(
							"SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
			StringBuilder bookmarks = new StringBuilder();
			if (boothSort) {
				bookmarks.append("e.serverId IN(");
			} else {
				bookmarks.append("exhibitors.serverId IN(");
			}
			boolean first = true;
			while (favorites.moveToNext()) {
				if (first) {
					first = false;
				} else {
					bookmarks.append(',');
				}
				bookmarks.append('\'');
				bookmarks.append(favorites.getString(0));
				bookmarks.append('\'');
			}
			bookmarks.append(")");
			favorites.close();
			args = bookmarks.toString();
		}
		// A category filter matches every category whose hierarchy bounds lie within the chosen
		// one's, so subcategories count too. Example: chosen bounds 10 and 20 match a category
		// with 12 and 15 but not one with 5 and 25.
		if (categoryFilter > 0) {
			Cursor cat = db
					.query("categories", new String[] {
							"lowerHierarchyTest", "upperHierarchyTest" },
							"rowId = ?",
							new String[] { Long.toString(categoryFilter) },
							null, null, null);
			cat.moveToFirst();
			String lower = Long.toString(cat.getLong(0));
			String higher = Long.toString(cat.getLong(1));
			if (!filterVisited && !filterFavorites) {
				if (constraint == null) {
					// Booth-sorted queries join booths and group by booths.number, so an exhibitor
					// with two booths yields two rows, one per number. Alphabetical queries keep
					// one row per exhibitor, with its boothNumbers text and sort_text returned as
					// alphasort.
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths on boothExhibitors.boothId = booths.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
										new String[] { lower, higher });
					} else {
						// setupListAdapter reads columns 0, 1, 3 and 4 by position, so the
						// alphabetical queries must keep _id, name, alpha, rowColor and
						// boothNumbers first, in that order.
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(alpha ||  sort_text)",
										new String[] { lower, higher });
					}
				} else {
					// The escaped text is matched as a substring of the name, booth number and
					// description; under SQLite's default LIKE, ASCII letters match regardless of
					// case.
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorid INNER JOIN booths on booths.rowid = boothexhibitors.boothid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? "
												+ "AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR booths.number LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number "
												+ " ORDER BY booths.number",
										new String[] { lower, higher });
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? "
												+ "AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.boothNumbers LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										new String[] { lower, higher });
					}
				}
			} else {
				// With an id list, args holds the whole serverId IN(...) clause and is joined to
				// the category test with AND.
				if (constraint == null) {
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorid INNER JOIN booths on boothExhibitors.boothid = booths.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND "
												+ args
												+ " GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number  ORDER BY booths.number",
										new String[] { lower, higher });
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND "
												+ args
												+ " GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										new String[] { lower, higher });
					}
				} else {
					// Category, id list and search text together: all three conditions must hold
					// for a row to be returned.
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths on boothExhibitors.boothId = booths.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND "
												+ args
												+ " AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR booths.number LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
										new String[] { lower, higher });
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND "
												+ args
												+ " AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.boothNumbers LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										new String[] { lower, higher });
					}
				}
			}
		} else if (locationFilter > 0) {
			// A location filter keeps exhibitors with at least one booth at that place. The
			// alphabetical versions still join booths but group by boothNumbers, so each exhibitor
			// yields one row.
			if (!filterVisited && !filterFavorites) {
				if (constraint == null) {
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number\n ORDER BY booths.number",
										new String[] { Long
												.toString(locationFilter) });
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE places.rowid = ? "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY coalesce(upper(exhibitors.sort_text),upper(exhibitors.name))",
										new String[] { Long
												.toString(locationFilter) });
					}
				} else {
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount  "
												+ "FROM exhibitors "
												+ "INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId "
												+ "INNER JOIN booths ON boothExhibitors.boothId = booths.rowid "
												+ "INNER JOIN places ON booths.placeId = places.rowid "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE places.rowid = ? AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' OR booths.number LIKE '%"
												+ constraint
												+ "%' OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
										new String[] { Long
												.toString(locationFilter) });
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE places.rowid = ? AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.boothNumbers LIKE '%"
												+ constraint
												+ "%' OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										new String[] { Long
												.toString(locationFilter) });
					}
				}
			} else {
				// Location plus bookmark or visit list; args is spliced after the places.rowid
				// test.
				if (constraint == null) {
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount "
												+ "FROM exhibitors "
												+ "INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId "
												+ "INNER JOIN booths ON boothExhibitors.boothId = booths.rowid "
												+ "INNER JOIN places ON booths.placeId = places.rowid "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId "
												+ "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE places.rowid = ? "
												+ "AND "
												+ args
												+ " GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
										new String[] { Long
												.toString(locationFilter) });
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE places.rowid = ? AND "
												+ args
												+ " GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.sort_text)",
										new String[] { Long
												.toString(locationFilter) });
					}
				} else {
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount "
												+ "FROM exhibitors "
												+ "INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId "
												+ "INNER JOIN booths ON boothExhibitors.boothId = booths.rowid "
												+ "INNER JOIN places ON booths.placeId = places.rowid "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE places.rowid = ? AND "
												+ args
												+ " AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' OR booths.number LIKE '%"
												+ constraint
												+ "%' OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
										new String[] { Long
												.toString(locationFilter) });
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort "
												+ "FROM exhibitors "
												+ "INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId "
												+ "INNER JOIN booths ON boothExhibitors.boothId = booths.rowid "
												+ "INNER JOIN places ON booths.placeId = places.rowid "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE places.rowid = ? AND "
												+ args
												+ " AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.boothNumbers LIKE '%"
												+ constraint
												+ "%' OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										new String[] { Long
												.toString(locationFilter) });
					}
				}
			}
		} else {
			// This mix of LEFT OUTER JOIN and GROUP BY makes it possible
			// to count the handouts and videos for any exhibitor
			if (!filterVisited && !filterFavorites) {
				// No filter at all: the handout and video joins are kept only so the adapters can
				// tell whether each count is above zero.
				if (constraint == null) {
					if (boothSort) {
						// The comma joins, paired in the WHERE clause, link booths to exhibitors
						// through boothExhibitors, so exhibitors without a booth do not appear in
						// booth sort.
						exhibitors = db
								.rawQuery(
										"SELECT e.rowId as _id, e.name, e.alpha, e.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM booths b, exhibitors e, boothExhibitors be "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid "
												+ "WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId "
												+ "GROUP BY e.rowid, e.name, e.rowColor, b.number ORDER BY b.number",
										null);
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.alpha, exhibitors.rowColor, boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										null);
					}
				} else {
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT e.rowid as _id, e.name, e.alpha, e.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM exhibitors e, booths b, boothExhibitors be "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid "
												+ "WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId AND (e.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR b.number LIKE '%"
												+ constraint
												+ "%' "
												+ "OR e.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY e.rowid, e.name, e.rowColor, b.number ORDER BY b.number",
										null);
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name, exhibitors.alpha, exhibitors.rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE (exhibitors.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.boothNumbers LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, boothNumbers  ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										null);
					}
				}
			} else {
				// Unfiltered by category or place but limited to the id list in args.
				if (constraint == null) {
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT e.rowid as _id, e.name, e.alpha, e.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM booths b, exhibitors e, boothExhibitors be "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid "
												+ "WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId "
												+ "AND "
												+ args
												+ " GROUP BY e.rowid, e.name, e.rowColor, b.number ORDER BY b.number",
										null);
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE "
												+ args
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										null);
					}
				} else {
					if (boothSort) {
						exhibitors = db
								.rawQuery(
										"SELECT e.rowid as _id, e.name, e.alpha, e.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount FROM booths b, exhibitors e, boothExhibitors be "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid "
												+ "WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId AND "
												+ args
												+ " AND (e.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR b.number LIKE '%"
												+ constraint
												+ "%' "
												+ "OR e.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY e.rowid, e.name, e.rowColor, b.number ORDER BY b.number",
										null);
					} else {
						exhibitors = db
								.rawQuery(
										"SELECT exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort FROM exhibitors "
												+ "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
												+ "WHERE "
												+ args
												+ " AND (exhibitors.name LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.boothNumbers LIKE '%"
												+ constraint
												+ "%' "
												+ "OR exhibitors.description LIKE '%"
												+ constraint
												+ "%') "
												+ "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
										null);
					}
				}
			}
		}
		return exhibitors;
	}

	/**
	 * Flattens one row into the string map the adapters read. Only exhibitor titles go through the
	 * translation lookup, keyed by row id and the static language; category titles are stored as
	 * given. Each flag adds its key only when true.
	 */
	public Map<String, String> createItem(String rowid, String title,
			String boothNumbers, String rowColor, String type, String count,
			boolean bookmarked, boolean hasVideos, boolean hasHandouts) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		if (type.equals("exhibitor")) {
			title = Utils.getExhibitorTranslation(this, "name", title, language,
					rowid);
		}
		item.put(ITEM_TITLE, title);
		item.put(ITEM_BOOTHS, boothNumbers);
		item.put(ITEM_ROWCOLOR, rowColor);
		item.put(ITEM_TYPE, type);
		item.put(ITEM_COUNT, count);
		if (bookmarked) {
			item.put(ITEM_BOOKMARKED, "true");
		}
		if (hasVideos) {
			item.put(ITEM_VIDEOS, "true");
		}
		if (hasHandouts) {
			item.put(ITEM_HANDOUTS, "true");
		}
		return item;
	}

	/**
	 * One row before it becomes a map. setupListAdapter fills the alphabetical fields and
	 * sortText; setupBoothSortAdapter fills number and, through calculateExhibitorGroup, group,
	 * groupDisplayName and groupNumber.
	 */
	private class Exhibitor extends SortableListData {
		public Exhibitor(Context ctx) {
			super(ctx);
		}

		long rowId;
		String name;
		String alpha;
		String group;
		String groupDisplayName;
		String boothNumbers;
		String rowColor;
		String type;
		String count;
		boolean bookmarked;
		boolean hasVideos;
		boolean hasHandouts;
		long groupNumber;
		String number;

		/**
		 * In alphabetical mode the base SortableListData ordering applies. In booth mode
		 * exhibitors compare only by group: equal group text and number tie, other real groups are
		 * ordered by HumanComparer, and EMPTY_GROUP goes after them all. Collections.sort is
		 * stable, so rows in one group keep the query's booths.number order.
		 */
		public int compareTo(SortableListData o) {
			if (!boothSort) {
				return super.compareTo(o);
			}
			if (!group.equals(EMPTY_GROUP)
					&& !((Exhibitor) o).group.equals(EMPTY_GROUP)) {
				// group already ends in groupNumber, so matching groups give the same combined
				// text on both sides; case is ignored.
				if ((group + groupNumber)
						.equalsIgnoreCase(((Exhibitor) o).group
								+ ((Exhibitor) o).groupNumber)) {
					return 0;
				}
				return HumanComparer.compareStringTo(group, ((Exhibitor) o).group);
			} else if (group.equals(EMPTY_GROUP)
					&& ((Exhibitor) o).group.equals(EMPTY_GROUP)) {
				return 0;
			} else if (group.equals(EMPTY_GROUP)
					&& !((Exhibitor) o).group.equals(EMPTY_GROUP)) {
				return 1;
			} else // only the other exhibitor has no group
			{
				return -1;
			}
		}
	}

	/**
	 * Saves the scroll position and cancels a running load, whose onCancelled then dismisses its
	 * progress dialog.
	 */
	@Override
	public void onPause() {
		super.onPause();
		index = getListView().getFirstVisiblePosition();

		if (loadExhibitorsListTask != null) {
			loadExhibitorsListTask.cancel(true);
		}
	}

	/**
	 * Order matters here. language and the static drawables must be set before setupExhibitorsList
	 * at the end, because building and binding rows reads them. showingCatsList must be known
	 * before deciding whether to show the booth sort toggle.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitors");

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);

		language = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE)
				.getString("language", null);

		actionBar.addRightFavoriteFilterButton(this, this.getResources().getDrawable(
						R.drawable.favorite_ab));
		// The visited button is added unless the hideVisitedButton feature is on; onItemPressed
		// treats favorites as index 0 and visited as index 1.
		if (!SyncEngine.isFeatureEnabled(this, "hideVisitedButton", false)) {
			actionBar.addRightVisitedFilterButton(this, this.getResources()
					.getDrawable(R.drawable.uncheck_ab));
		}
		actionBar.setOnItemPressedListener(this);

		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyExhibitors",
				nothing.getText().toString()));

		String categoryName = null;
		Bundle extras = getIntent().getExtras();
		// A categoryId of 0, which handleExhibitorsAction passes for an unknown server id, leaves
		// showingCatsList false because only ids above 0 are tested.
		if (extras != null && extras.containsKey("categoryId")) {
			categoryFilter = extras.getLong("categoryId");
			showingCatsList = categoryFilter > 0 && FMDatabase.queryHasResults(this,
					"SELECT rowid FROM categories WHERE parentId = ?",
					new String[] { Long.toString(categoryFilter) });
			categoryName = getCategoryName(Long.toString(categoryFilter));
		}
		String viewTitle;
		if (categoryName != null) {
			viewTitle = categoryName;
		} else {
			viewTitle = SyncEngine.localizeString(this, "Exhibitors");
		}
		actionBar.setText(viewTitle);
		setSearchBoxHint(viewTitle);

		// Read after the category; getExhibitorCursor ignores it whenever a category id above 0 is
		// also set.
		if (extras != null && extras.containsKey("locationId")) {
			locationFilter = extras.getLong("locationId");
		}
		FMApplication.disableStrictMode();

		// Reset because the field is static and would otherwise keep the previous screen's sort
		// mode.
		boothSort = false;
		favoriteSelected = this.getResources().getDrawable(
				R.drawable.favorite_selected);
		favoriteNotSelected = this.getResources().getDrawable(
				R.drawable.favorite);

		// The Alpha/Booth toggle appears only when the feature is enabled and there are no
		// subcategories. Each label's click sets the mode, repaints the toggle and reloads the
		// list.
		if (SyncEngine.isFeatureEnabled(this, "exhibitorsSortByBooth", false)
				&& !showingCatsList) {
			findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);
			alphaTxt = (TextView) findViewById(R.id.alphaTxt);
			numericText = (TextView) findViewById(R.id.numericTxt);
			alphaTxt.setText(SyncEngine.localizeString(this, "Alpha"));
			numericText.setText(SyncEngine.localizeString(this, "Booth"));
			alphaTxt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boothSort = false;
					updateBoothSortButtons();
					setupExhibitorsList(0);
				}
			});
			numericText
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							boothSort = true;
							updateBoothSortButtons();
							setupExhibitorsList(0);
						}
					});
			updateBoothSortButtons();
		}

		getListView().setOnItemClickListener(this);
		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		this.setupExhibitorsList(0);
	}

	/**
	 * The selected mode gets the black background with white text, the other one white with black.
	 * Both drawables are loaded once and reused on later calls.
	 */
	private void updateBoothSortButtons() {
		TextView alphaTxt = (TextView) findViewById(R.id.alphaTxt);
		TextView numericText = (TextView) findViewById(R.id.numericTxt);
		if (black == null) {
			black = this.getResources().getDrawable(R.drawable.black);
		}
		if (white == null) {
			white = this.getResources().getDrawable(R.drawable.white);
		}
		if (boothSort) {
			numericText.setBackgroundDrawable(black);
			alphaTxt.setBackgroundDrawable(white);
			numericText.setTextColor(0xFFFFFFFF);
			alphaTxt.setTextColor(0xFF000000);
		} else {
			numericText.setBackgroundDrawable(white);
			alphaTxt.setBackgroundDrawable(black);
			numericText.setTextColor(0xFF000000);
			alphaTxt.setTextColor(0xFFFFFFFF);
		}
	}
	
	/**
	 * Index 0 toggles the favorites filter and index 1 the visited filter. The icon is swapped to
	 * show the new state and the list is reloaded; the search text is reset before either toggle.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		resetSearchText();
		if (index == 0) {
			filterFavorites = !filterFavorites;
			if (filterFavorites) {
				actionBar.setRightFavoriteFilterButton(this, this.getResources()
						.getDrawable(R.drawable.favorite_selected_ab), 0);
			} else {
				actionBar.setRightFavoriteFilterButton(this, this.getResources()
						.getDrawable(R.drawable.favorite_ab), 0);
			}
			this.setupExhibitorsList(0);
		}
		if (index == 1) {
			filterVisited = !filterVisited;
			if (filterVisited) {
				actionBar.setRightVisitedFilterButton(this, this.getResources()
						.getDrawable(R.drawable.check_ab), 1);
			} else {
				actionBar.setRightVisitedFilterButton(this, this.getResources()
						.getDrawable(R.drawable.uncheck_ab), 1);
			}
			this.setupExhibitorsList(0);
		}
	}

	/**
	 * getItem on the adapter returns a map built by createItem. Exhibitor rows open the detail
	 * screen. Category rows, typed category in setupCategories, open another Exhibitors screen
	 * filtered to that subcategory, so drilling down stacks screens.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		@SuppressWarnings("unchecked")
		Map<String, String> item = (Map<String, String>) parent.getAdapter()
				.getItem(position);
		Intent i;
		if (item.get("type").equals("exhibitor")) {
			i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", Long.valueOf(item.get(ITEM_ROWID)));
		} else {
			i = new Intent(this, Exhibitors.class);
			i.putExtra("categoryId", Long.valueOf(item.get(ITEM_ROWID)));
		}
		startActivity(i);
		// Clear the focus so that if the searchBox is focused and we navigate
		// off the screen (but come back later) the keyboard won't magically
		// open itself (because the searchBox is focused) but browsing results
		// won't be displayed.
		parent.clearFocus();
	}
	
	/**
	 * Reloads from scratch; getExhibitorCursor picks up the current search text through
	 * getFilterText.
	 */
	@Override
	public void filterList() {
		this.setupExhibitorsList(0);
	}

	/**
	 * An AsyncTask can run only once, so each reload creates a new task, and a pending or running
	 * one is cancelled first so its onPostExecute never installs a stale list. The constructor
	 * shows the progress dialog, so this must be called on the UI thread.
	 */
	private void setupExhibitorsList(int scrollPosition) {
		if (loadExhibitorsListTask == null
				|| loadExhibitorsListTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadExhibitorsListTask = new LoadExhibitorsListTask(this,
					scrollPosition);
		} else if (loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING
				|| loadExhibitorsListTask.getStatus() == AsyncTask.Status.PENDING) {
			loadExhibitorsListTask.cancel(true);
			loadExhibitorsListTask = new LoadExhibitorsListTask(this,
					scrollPosition);
		}

		loadExhibitorsListTask.execute();
	}

	/**
	 * Binds exhibitor maps to rows with a bookmark star, a booth caption and video and handout
	 * badges. Because it is static, it reads boothSort and the star drawables from the outer
	 * class's static fields.
	 */
	public static class ExhibitorListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		ContentDescriptionManager cdm;
		private ContentDescriptionManager bookmarkButtonCdm;
		RelativeLayout.LayoutParams params;
		
		public ExhibitorListAdapter(Context ctx,
				List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}
		
		/**
		 * Reads the stored bookmark state after a toggle and redraws the star and its spoken
		 * description; the return value tells the click handler which message to announce.
		 */
		public boolean setupButtons(Context ctx, final long exhibitorId, ImageView button) {
			boolean isFavorite = false;
			// a manager describes the one view it was made with, so each button gets its own
			bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
			if (UserDatabase.isExhibitorBookmarked(ctx, exhibitorId)) {
				button.setImageDrawable(favoriteSelected);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
				isFavorite = true;
			} else {
				button.setImageDrawable(favoriteNotSelected);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
			}
			return isFavorite;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return (long) i;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup container) {	
			ListViewHolder holder;
			
			// Recycled views keep their looked-up children in the holder, and every shown part is
			// set again on each bind because a reused view still carries the previous row's state.
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)view.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView)view.findViewById(R.id.button);
				holder.adornmentPdf = (ImageView)view.findViewById(R.id.adornmentPdf);
				holder.adornmentVideo = (ImageView)view.findViewById(R.id.adornmentVideo);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder)view.getTag();
			}
			
			cdm = new ContentDescriptionManager(ctx, view);

			Map<String, String> map = items.get(position);
			
			// rowColor must be a decimal integer string; -1 means no color, as handled at the end
			// of this method.
			int color = Integer.parseInt(map.get(ITEM_ROWCOLOR));
			
			final ImageView button = holder.listImage;
			final View parent = (View) button.getParent();
			// Posted so the hit rectangle is read after layout. The parent's touch delegate then
			// widens the star by 7 pixels on each side, e.g. a star spanning 300 to 340 responds
			// from 293 to 347.
			if (parent != null) {
				parent.post(new Runnable() {
					public void run() {
						// Widen the button's touch area horizontally.
						int buttonBuffer = 7;
						Rect r = new Rect();
						button.getHitRect(r);
						r.right += buttonBuffer;
						r.left -= buttonBuffer;
						parent.setTouchDelegate(new TouchDelegate(r, button));
					}
				});
			}

			final long exhibitorId = Long.valueOf(map.get(ITEM_ROWID));
			button.setVisibility(View.VISIBLE);
			// The first star state comes from the map, computed when the list was built; later
			// clicks refresh it from the user database through setupButtons.
			if (map.containsKey(ITEM_BOOKMARKED)) {
				button.setImageDrawable(favoriteSelected);
				cdm.addBookmarked();
			} else {
				button.setImageDrawable(favoriteNotSelected);
				cdm.addNotBookmarked();
			}
			button.setOnClickListener(new View.OnClickListener() {
				// Bookmarks are stored by server id, so the row id is mapped back through the
				// exhibitors table before toggling; setupButtons then checks by row id to show the
				// result.
				public void onClick(View v) {
					Cursor exhibitorNames = FMDatabase.getDatabase(ctx).rawQuery(
							"SELECT serverId FROM exhibitors WHERE rowid = ?",
							new String[] { Long.toString(exhibitorId) });
					exhibitorNames.moveToFirst();
					UserDatabase.toggleExhibitorBookmark(ctx, exhibitorNames.getString(0));
					boolean bookmarked = setupButtons(ctx, exhibitorId, button);
					exhibitorNames.close();

					if (bookmarked) {
						TimedListActivity.speakText("Exhibitor Bookmarked");
					} else {
						TimedListActivity.speakText("Exhibitor Unbookmarked");
					}
				}
			});

			boolean hasVideos = map.containsKey(ITEM_VIDEOS);
			boolean hasHandouts = map.containsKey(ITEM_HANDOUTS);

			// Drop vertical centering of the title when a caption or
			// adornments are shown.
			if (params == null) {
				params = (RelativeLayout.LayoutParams) holder.listTitle
						.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			}
			// Booth mode captions the single booth number of that row, e.g. Booth: 2432;
			// alphabetical mode captions the exhibitor's boothNumbers text under the Booths label.
			if (map.get(ITEM_BOOTHS) != null) {
				holder.listTitle.setLayoutParams(params);
				String boothText = null;
				if (boothSort) {
					boothText = SyncEngine.localizeString(ctx, "Booth");
				} else {
					boothText = SyncEngine.localizeString(ctx, "Booths");
				}
				holder.listCaption.setText(boothText + ": " + map.get(ITEM_BOOTHS));
				cdm.add(holder.listCaption.getText().toString());
				holder.listCaption.setVisibility(View.VISIBLE);
			} else if (hasHandouts || hasVideos) {
				holder.listTitle.setLayoutParams(params);
				holder.listCaption.setVisibility(View.GONE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			holder.listTitle.setText(map.get(ITEM_TITLE));
			cdm.add(map.get(ITEM_TITLE));
			if (hasVideos) {
				holder.adornmentVideo.setBackgroundResource(R.drawable.icon_video);
				holder.adornmentVideo.setVisibility(View.VISIBLE);
				cdm.addVideoAdornment();
			} else {
				holder.adornmentVideo.setVisibility(View.GONE);
			}
			if (hasHandouts) {
				holder.adornmentPdf
						.setBackgroundResource(R.drawable.icon_document);
				holder.adornmentPdf.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			} else {
				holder.adornmentPdf.setVisibility(View.GONE);
			}
			// Any other value is made opaque by setting the alpha byte: 3368601, that is 0x336699,
			// becomes 0xFF336699. -1 gives a transparent background.
			if (color != -1) {
				view.setBackgroundColor(0xFF000000 | color);
			} else {
				view.setBackgroundColor(0x00000000);
			}
			cdm.complete();
			return view;
		}
	}

	/**
	 * Runs the query and builds the adapter off the UI thread, then installs the adapter and
	 * dismisses the progress dialog on the UI thread.
	 */
	private class LoadExhibitorsListTask extends
			AsyncTask<Void, Void, ListAdapter> {
		Context ctx;
		ProgressDialog pd;
		int scrollPosition;
		String constraint;

		public LoadExhibitorsListTask(Context ctx, int scrollPosition) {
			this.ctx = ctx;
			this.scrollPosition = scrollPosition;
			// The dialog is shown from the constructor; onPostExecute or onCancelled dismisses it.
			pd = ProgressDialog
					.show(ctx, SyncEngine.localizeString(ctx, "Loading..."), null);
		}

		/**
		 * Cancellation is checked before and after the query so that a superseded load stops
		 * early. A null result leaves the current adapter in place.
		 */
		protected ListAdapter doInBackground(Void... unused) {
			Cursor c = null;
			if (!isCancelled()) {
				c = getExhibitorCursor();
			}

			if (isCancelled() || c == null) {
				return null;
			}

			if (boothSort) {
				return setupBoothSortAdapter(c);
			} else {
				return setupListAdapter(c);
			}
		}

		protected void onPostExecute(ListAdapter result) {
			if (result != null) {
				Exhibitors.this.setListAdapter(result);
				// Scroll restore happens only for a scrollPosition above 0; every call in this
				// class passes 0, so each new list opens at the top.
				if (scrollPosition > 0) {
					getListView()
							.setSelectionFromTop(index, 0);
				}
			}
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

		protected void onCancelled() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Alphabetical mode. Columns are read by position (0 id, 1 name, 3 rowColor, 4 boothNumbers)
	 * plus alphasort, videoCount and handoutCount by name, and bookmark state is looked up row by
	 * row in the user database.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor exhibitors) {
		ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
		while (exhibitors.moveToNext()) {
			Exhibitor exhibitor = new Exhibitor(this);
			exhibitor.rowId = exhibitors.getLong(0);
			exhibitor.name = exhibitors.getString(1);
			exhibitor.boothNumbers = exhibitors.getString(4);
			exhibitor.rowColor = exhibitors.getString(3);
			exhibitor.type = "exhibitor";
			exhibitor.count = null;
			exhibitor.sortText = exhibitors.getString(exhibitors.getColumnIndex("alphasort"));
			exhibitor.bookmarked = UserDatabase.isExhibitorBookmarked(this,
					exhibitor.rowId);
			exhibitor.hasVideos = exhibitors.getInt(exhibitors
					.getColumnIndex("videoCount")) > 0;
			exhibitor.hasHandouts = exhibitors.getInt(exhibitors
					.getColumnIndex("handoutCount")) > 0;
			exhibitorsList.add(exhibitor);
		}
		exhibitors.close();
		// This in-memory sort sets the final order, whatever the query's ORDER BY was.
		Collections.sort(exhibitorsList);

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		this.resetPreviousSection();
		shouldNormalize=true;
		// Same test as showingCatsList in onCreate; when it holds, the Sub-Categories section is
		// added before any exhibitor section.
		if (categoryFilter > 0
				&& FMDatabase
						.queryHasResults(this,
								"SELECT rowid FROM categories WHERE parentId = ?",
								new String[] { Long.toString(categoryFilter) })) {
			adapter = setupCategories(adapter);
		}

		if (!exhibitorsList.isEmpty()) {
			for (Exhibitor e : exhibitorsList) {
				// Sections key on the first letter of the upper-cased sortText, e.g. acme gives A.
				// When the letter changes, the rows gathered so far become a section and a new
				// list starts; the last list is added after the loop.
				currentSection = e.sortText.toUpperCase().substring(0, 1);
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(),
							new ExhibitorListAdapter(Exhibitors.this, tempList));
					tempList = new LinkedList<Map<String, String>>();
				}
				previousSection = currentSection;
				tempList.add(createItem(Long.toString(e.rowId), e.name,
						e.boothNumbers, e.rowColor, e.type, e.count, e.bookmarked,
						e.hasVideos, e.hasHandouts));
			}
			adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(
					Exhibitors.this, tempList));
			exhibitors.close();
		}
		return adapter;
	}

	/**
	 * Called from doInBackground, so hiding the booth toggle is posted to the UI thread. Only
	 * child categories with exhibitorCount above 0 are listed, as category items carrying that
	 * count; the section is added even when no such child exists.
	 */
	private SeparatedListAdapter setupCategories(SeparatedListAdapter adapter) {
		runOnUiThread(new Runnable() {
            public void run() {
            	findViewById(R.id.toggleBoothSort).setVisibility(View.GONE);
	        }
	    });
		
		Cursor cat = FMDatabase
				.getDatabase(this)
                .rawQuery(
				"SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentid = ? AND exhibitorCount > 0 ORDER BY upper(name)",
				new String[] { Long.toString(categoryFilter) });
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		String section = SyncEngine.localizeString(this, "Sub-Categories");
		while (cat.moveToNext()) {
			tempList.add(createItem(cat.getString(0), cat.getString(1), null,
					null, "category", cat.getString(2), false, false, false));
		}
		numberOfCategoriesDisplayed = cat.getCount();
		adapter.addSection(section, new ExhibitorCategoriesAdapter(this,
				tempList));
		cat.close();
		return adapter;
	}

	/**
	 * Shows each subcategory as its name followed by its exhibitor count in parentheses, e.g.
	 * Devices (12).
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {

		Context ctx;
		List<Map<String, String>> items;

		public ExhibitorCategoriesAdapter(Context ctx,
				List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Parses the stored row id, so each item's ITEM_ROWID must hold a number.
			return Long.valueOf(items.get(i).get(ITEM_ROWID));
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);				
				view.setTag(holder);
			} else {
				holder = (ListViewHolder)view.getTag();
			}

			Map<String, String> item = items.get(position);
			holder.listTitle.setText(item.get(ITEM_TITLE) + " ("
					+ item.get(ITEM_COUNT) + ")");
			return view;
		}
	}

	/**
	 * True only after the first item, when previousSection is no longer the firstSection marker,
	 * and when the collator finds the current section different from the previous one.
	 */
	private boolean isExhibitorInNewSection() {
		if (!previousSection.equals("firstSection")
				&& ListUtils.getCollator().compare(currentSection, previousSection) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Derives the booth-sort group from the booth number: the text before its last run of digits,
	 * followed by that number rounded down to a hundred. Example: A2432 gives group A2400, shown
	 * as A2400 - A2499; 2432A gives 2400, shown as 2400 - 2499. Null, empty or digit-free numbers
	 * go to EMPTY_GROUP with an empty display name.
	 */
	private void calculateExhibitorGroup(Exhibitor e) {
		String boothNumber = e.number;
		if (boothNumber == null || boothNumber.length() == 0) {
			e.group = EMPTY_GROUP;
			e.groupDisplayName = "";
			return;
		}


		// Find the final digits in the number (skipping over postfix letters).
		// Ex: "2432A"
		//      ^  ^
		int finalDigitsStart = -1;
		int finalDigitsEnd = -1;
		// Scans from the end: trailing non-digits are skipped until a digit is found, then the run
		// extends left until a non-digit. For 2432A this gives end 3 and start 0.
		for (int i = boothNumber.length()-1; i>=0; i--) {
			char c = boothNumber.charAt(i);
			if (Character.isDigit(c)) {
				if (finalDigitsEnd == -1) {
					finalDigitsEnd = i;
				}
				finalDigitsStart = i;
			} else if (finalDigitsEnd != -1) {
				// We found the final digits already. Now we're done.
				break;
			}
		}

		if (finalDigitsStart == -1 && finalDigitsEnd == -1) {
			e.group = EMPTY_GROUP;
			e.groupDisplayName = "";
			return;
		}

		// Group booths into ranges of 100 by their final digits.
		long groupNumber;
		if (finalDigitsStart == finalDigitsEnd) {
			// A single digit is floored from its character code.
			char c = boothNumber.charAt(finalDigitsStart);
			// Uses the digit's character code with integer division; an ASCII digit's code is 48
			// to 57, so e.g. A5 lands in group 0, shown as A0 - A99.
			groupNumber = Math.round(Math.floor(((long)c)/100)*100);
		} else {
			// For 2+ digits floor the number to the hundred.
			// 2432 -> Group "2400"
			// A2432 -> Group "A2400"
			int tempNum = Integer.parseInt(boothNumber.substring(finalDigitsStart, finalDigitsEnd+1));
			// Integer division does the rounding down: 2432 / 100 is 24, and times 100 gives 2400.
			double flooredTempNum = Math.floor(((long)tempNum)/100)*100;
			groupNumber = Math.round(flooredTempNum);
		}
		e.groupNumber = groupNumber;

		String groupText = null;
		// A prefix exists only when the digits do not start the string, so a number that begins
		// with its digits gets a plain numeric group.
		if (finalDigitsStart > 0) {
			groupText = boothNumber.substring(0, finalDigitsStart);
		}

		StringBuilder group = new StringBuilder("");
		if (groupText != null) {
			group.append(groupText);
		}
		group.append(Long.toString(groupNumber));

		String groupDisplayText = group.toString();
		groupDisplayText += " - ";
		if (groupText != null) {
			groupDisplayText += groupText;
		}
		// The upper bound is the group number plus 99, e.g. 2400 + 99 gives 2499.
		groupDisplayText += groupNumber+99;

		e.group = group.toString().trim();
		e.groupDisplayName = groupDisplayText.trim();
	}

	/**
	 * Booth mode. Columns are read by name, each row gets its group, and rows are sorted by group;
	 * a new section starts whenever groupDisplayName changes. Each section is titled with
	 * previousSection, which at that moment names the group just finished. Exhibitors without
	 * booth digits come last, in a section titled with an empty string.
	 */
	private SeparatedListAdapter setupBoothSortAdapter(Cursor c) {
		ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
		while (c.moveToNext()) {
			
			Exhibitor e = new Exhibitor(this);
			e.rowId = c.getLong(c.getColumnIndex("_id"));
			e.name = c.getString(c.getColumnIndex("name"));
			e.alpha = c.getString(c.getColumnIndex("alpha"));
			e.rowColor = c.getString(c.getColumnIndex("rowColor"));
			e.number = c.getString(c.getColumnIndex("number"));
			this.calculateExhibitorGroup(e);
			e.bookmarked = UserDatabase.isExhibitorBookmarked(this, e.rowId);
			e.hasVideos = c.getInt(c.getColumnIndex("videoCount")) > 0;
			e.hasHandouts = c.getInt(c.getColumnIndex("handoutCount")) > 0;
			exhibitorsList.add(e);
		}
		Collections.sort(exhibitorsList);

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		this.resetPreviousSection();
		shouldNormalize = false;
		// Uses showingCatsList from onCreate instead of running the subcategory query again.
		if (showingCatsList) {
			adapter = setupCategories(adapter);
		}
		if (!exhibitorsList.isEmpty()) {
			for (Exhibitor e : exhibitorsList) {
				currentSection = e.groupDisplayName;
				if (isListItemInNewSection()) {
					adapter.addSection(previousSection,
							new ExhibitorListAdapter(Exhibitors.this, tempList));
					tempList = new LinkedList<Map<String, String>>();
				}
				previousSection = currentSection;
				// The single booth number is passed as the caption text, and every row is typed
				// exhibitor so a tap opens the detail screen.
				tempList.add(createItem(Long.toString(e.rowId), e.name,
						e.number, e.rowColor, "exhibitor", null, e.bookmarked,
						e.hasVideos, e.hasHandouts));
			}
			adapter.addSection(previousSection, new ExhibitorListAdapter(
					Exhibitors.this, tempList));
		}
		return adapter;
	}

	/**
	 * Returns the translated name of the category with this row id, or null when no row matches or
	 * its name is null; onCreate then falls back to the Exhibitors title.
	 */
	private String getCategoryName(String rowId) {
		String name = null;
		Cursor c = FMDatabase.getDatabase(this).rawQuery(
				"SELECT name, rowId FROM categories WHERE rowid = ?",
				new String[] { rowId });
		if (c.moveToFirst() && !c.isNull(0)) {
			name = Utils.getCategoryTranslation(this, "name", c.getString(0),
					language, c.getString(1));
		}
		c.close();
		return name;
	}
}
