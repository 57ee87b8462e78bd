/*
 * Lets the user open the full exhibitor list, the category list, or the exhibitors of one place.
 * onCreate wires the two buttons and fills two parallel lists with the places that have at least
 * one exhibitor booth. Those lists feed both the inner adapter and the row click handler, so index
 * N in placeIds and placeNames is the same place. A row click starts Exhibitors filtered by that
 * place's rowid.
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

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;

/**
 * The exhibitors' chooser for shows whose exhibitors have categories and stand in more than one
 * place: all exhibitors, the categories, or the exhibitors of one place ("locationId").
 */
public class ExhibitorLauncher extends TimedListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Kept in step with placeNames: both are appended together in onCreate, in query order.
	 */
	private final ArrayList<Long> placeIds = new ArrayList<Long>();
	private final ArrayList<String> placeNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Launcher");
		setContentView(R.layout.exhibitor_launcher);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Exhibitors"));

		TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All Exhibitors"));
		all.setOnClickListener(this);
		TextView categories = (TextView) findViewById(R.id.allCategoriesButton);
		categories.setText(SyncEngine.localizeString(this, "Browse by Category"));
		categories.setOnClickListener(this);
		// This view gets no click listener; it only heads the list of places below it.
		TextView locations = (TextView) findViewById(R.id.allLocationsButton);
		locations.setText(SyncEngine.localizeString(this, "Browse by Location"));
		locations.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		// The places where exhibitors have booths
		String language = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language", null);
		// The joins through booths and boothExhibitors keep only places holding a booth linked to
		// an exhibitor. DISTINCT folds the several booths of one place into one row. Places sort
		// by their upper-cased sortText, or by name when sortText is null.
		Cursor c = FMDatabase.getDatabase(this).rawQuery(
				"SELECT DISTINCT places.rowid, places.name, upper(coalesce(places.sortText, places.name)) AS sortKey FROM places " +
				"INNER JOIN booths ON booths.placeId = places.rowid " +
				"INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid " +
				"WHERE boothExhibitors.exhibitorId IS NOT NULL ORDER BY sortKey", null);
		while (c.moveToNext()) {
			placeIds.add(c.getLong(0));
			// The translation lookup gets the "name" field, the stored name, the chosen language
			// and the place's rowid as text (column 0).
			placeNames.add(Utils.getPlaceTranslation(this, "name", c.getString(1), language, c.getString(0)));
		}
		c.close();

		setListAdapter(new PlacesAdapter(this));
		getListView().setOnItemClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.allExhibitorsButton) {
			startActivity(new Intent(this, Exhibitors.class));
		} else if (v.getId() == R.id.allCategoriesButton) {
			startActivity(new Intent(this, ExhibitorCategories.class));
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, Exhibitors.class);
		// position indexes placeIds directly; this holds because the adapter lists places in the
		// same order.
		i.putExtra("locationId", placeIds.get(position).longValue());
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * Reads the outer activity's lists directly, so it shows whatever onCreate loaded into them.
	 */
	private class PlacesAdapter extends BaseAdapter {
		private final Context ctx;

		PlacesAdapter(Context ctx) {
			this.ctx = ctx;
		}

		public int getCount() {
			return placeIds.size();
		}

		public Object getItem(int position) {
			return placeNames.get(position);
		}

		public long getItemId(int position) {
			return placeIds.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// A row is built only when the list has no recycled one to reuse; a reused row
				// just gets its title replaced.
				row = ListUtils.getListLayout(ctx);
			}
			((TextView) row.findViewById(R.id.list_complex_title)).setText(placeNames.get(position));
			return row;
		}
	}
}
