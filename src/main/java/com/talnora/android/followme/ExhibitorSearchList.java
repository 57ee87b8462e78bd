/*
 * Lists exhibitors that have a booth, narrowed by the search text, and opens the map for the one
 * picked. filterList rebuilds three parallel lists (rowid, translated name, booth numbers) and
 * installs a new adapter over them. onItemClick reads the intent flags from onCreate to choose one
 * of two things. It either routes, taking the start from the map's saved booth or the current
 * location, or it simply locates the exhibitor's first booth. In both cases it then closes itself.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks an exhibitor with a booth and shows it on its map. With "routing" the map routes from the
 * start chosen on the map (or the current location) to the picked exhibitor; with
 * "routingFromExhibitorDetail" the picked exhibitor is the start and "destinationBooth" (a booth
 * serverId) the end. "comingFromPlace" (a places rowid) is the map to go back to.
 */
public class ExhibitorSearchList extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Set only from the intent extras; all three stay false or null when the intent has none.
	 */
	private boolean routing;
	private boolean routingFromExhibitorDetail;
	private String destinationBooth;
	/**
	 * rowIds, names and booths share one index per exhibitor; filterList clears and refills them
	 * together.
	 */
	private final ArrayList<Long> rowIds = new ArrayList<Long>();
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> booths = new ArrayList<String>();
	private String language;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.exhibitor_search_list);
		setTimedAction("Exhibitor Search");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			routing = extras.getBoolean("routing", false);
			routingFromExhibitorDetail = extras.getBoolean("routingFromExhibitorDetail", false);
			destinationBooth = extras.getString("destinationBooth");
		}
		language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language", null);

		actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Find Exhibitor"));
		setSearchBoxHint("Exhibitors");

		TextView instructions = (TextView) findViewById(R.id.scheduleBlock);
		// The same test, in the same order, picks the case in onItemClick. The detail route
		// therefore wins over plain routing when both flags are set.
		if (routingFromExhibitorDetail && destinationBooth != null) {
			instructions.setText(SyncEngine.localizeString(this, "routingSelectStart", "Select the exhibitor nearest to you to start your route from."));
		} else if (routing) {
			instructions.setText(SyncEngine.localizeString(this, "routingSelectDestination", "Select the exhibitor you want to go to."));
		} else {
			instructions.setText(SyncEngine.localizeString(this, "routingSelectExhibitor", "Select an exhibitor to show on the map."));
		}

		getListView().setOnItemClickListener(this);
		filterList();
	}

	/**
	 * The exhibitors that have a booth, narrowed by the search text.
	 */
	public void filterList() {
		// Cleared first so the three lists hold only the rows of the new query.
		rowIds.clear();
		names.clear();
		booths.clear();
		String filter = getFilterText();
		// The inner join drops exhibitors without a booth link. DISTINCT collapses the one row per
		// booth the join gives for an exhibitor with several booths.
		String query = "SELECT DISTINCT exhibitors.rowid, exhibitors.name, exhibitors.boothNumbers, exhibitors.sort_text FROM exhibitors " +
				"INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid ";
		Cursor c;
		// The filter matches as a substring of the name or the booth numbers. For example, "12"
		// finds booth "1204". It is bound as a parameter, not pasted into the SQL.
		if (filter != null && filter.length() > 0) {
			c = FMDatabase.getDatabase(this).rawQuery(query + "WHERE exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ? ORDER BY upper(exhibitors.sort_text)",
					new String[] { "%" + filter + "%", "%" + filter + "%" });
		} else {
			c = FMDatabase.getDatabase(this).rawQuery(query + "ORDER BY upper(exhibitors.sort_text)", null);
		}
		while (c.moveToNext()) {
			rowIds.add(c.getLong(0));
			names.add(Utils.getExhibitorTranslation(this, "name", c.getString(1), language, c.getString(0)));
			booths.add(c.getString(2));
		}
		c.close();
		setListAdapter(new ExhibitorsAdapter(this));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		long exhibitorRowId = rowIds.get(position);
		// Only the first booth linked to the exhibitor is used, even when it has several.
		Booth picked = Booth.getBoothMatching(this,
				"INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid WHERE boothExhibitors.exhibitorId = ? LIMIT 1",
				new String[] { Long.toString(exhibitorRowId) });

		Booth start = null;
		Booth end = null;
		// Routing from the detail screen starts at the picked exhibitor and ends at
		// destinationBooth, looked up by serverId. Plain routing ends at the picked exhibitor.
		if (routingFromExhibitorDetail && destinationBooth != null) {
			start = picked;
			end = Booth.getBoothMatching(this, "WHERE serverId = ?", new String[] { destinationBooth });
		} else if (routing) {
			start = routeStart();
			end = picked;
		}

		Intent i = new Intent(this, TileMap.class);
		// A route is built only when both ends were found. Otherwise, including when routeStart
		// finds nothing, the map just shows the picked exhibitor's booth.
		if (start != null && end != null) {
			HashMap<String, Booth> routeBooths = new HashMap<String, Booth>();
			routeBooths.put("startBooth", start);
			routeBooths.put("endBooth", end);
			// The map opens on the place of the route's start booth.
			i.putExtra("id", placeRowId(start));
			i.putExtra("booths", routeBooths);
			UserDatabase.logAction(this, "Route to Exhibitor", exhibitorServerId(exhibitorRowId));
		} else {
			i.putExtra("id", placeRowId(picked));
			i.putExtra("initialBoothId", picked.rowid);
			i.putExtra("selectedExhibitorId", exhibitorServerId(exhibitorRowId));
			UserDatabase.logAction(this, "Locate Exhibitor on Map", exhibitorServerId(exhibitorRowId));
		}
		startActivity(i);
		// Finished so that backing out of the map does not return to this picker.
		finish();
	}

	/**
	 * The start the map saved (the booth selected there), else the current location.
	 */
	private Booth routeStart() {
		// A value of 0 (the default) means no booth was saved. A saved rowid is used only if that
		// booth row still exists in the database.
		long selectedBooth = ShellUtils.getSharedPreferences(this, "Prefs", 0).getLong("selectedBooth", 0L);
		if (selectedBooth > 0 && FMDatabase.queryHasResults(this, "SELECT rowid FROM booths WHERE rowid = ?", new String[] { Long.toString(selectedBooth) })) {
			return Booth.getBoothMatching(this, "WHERE rowid = ?", new String[] { Long.toString(selectedBooth) });
		}
		// The fallback start is a booth made from the device's current map location.
		MapLocation location = MapsLocationProvider.getInstance(this).getCurrentLocation();
		if (location != null) {
			return Booth.loadBoothFromLocation(location);
		}
		return null;
	}

	/**
	 * Converts the booth's place serverId to the places rowid that TileMap takes as "id"; returns
	 * 0 when no place matches.
	 */
	private long placeRowId(Booth booth) {
		long rowId = 0;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM places WHERE serverId = ?", new String[] { booth.placeServerId });
		if (c.moveToFirst()) {
			rowId = c.getLong(0);
		}
		c.close();
		return rowId;
	}

	/**
	 * Returns null when no exhibitor has this rowid.
	 */
	private String exhibitorServerId(long rowId) {
		String serverId = null;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[] { Long.toString(rowId) });
		if (c.moveToFirst()) {
			serverId = c.getString(0);
		}
		c.close();
		return serverId;
	}

	@Override
	public void onBackPressed() {
		// The map that opened this screen closed itself, so going back reopens it
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("comingFromPlace")) {
			Intent i = new Intent(this, TileMap.class);
			i.putExtra("id", extras.getLong("comingFromPlace"));
			startActivity(i);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Reads the activity's lists directly, so a new adapter is set after each filterList call.
	 */
	private class ExhibitorsAdapter extends BaseAdapter {
		private final Context ctx;

		ExhibitorsAdapter(Context ctx) {
			this.ctx = ctx;
		}

		public int getCount() {
			return rowIds.size();
		}

		public Object getItem(int position) {
			return names.get(position);
		}

		public long getItemId(int position) {
			return rowIds.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = ListUtils.getListLayout(ctx);
			}
			TextView title = (TextView) row.findViewById(R.id.list_complex_title);
			TextView caption = (TextView) row.findViewById(R.id.list_complex_caption);
			title.setText(names.get(position));
			String boothNumbers = booths.get(position);
			// Both branches set the caption's visibility. A recycled row must not keep a caption
			// left over from an exhibitor that had booth numbers.
			if (boothNumbers != null && boothNumbers.length() > 0) {
				// For example, booth numbers "1204" show as the localized word for "Booth"
				// followed by " 1204".
				caption.setText(SyncEngine.localizeString(ctx, "Booth") + " " + boothNumbers);
				caption.setVisibility(View.VISIBLE);
				ListUtils.setTitleViewParams(title);
			} else {
				caption.setVisibility(View.GONE);
			}
			return row;
		}
	}
}
