/*
 * Lists the tracks that can still be chosen, meaning tracks of one type or the children of a
 * parent track that match at least one schedule together with the current selection. onCreate
 * reads the extras and sets the title. reloadCachedTracks then queries the tracks table and
 * filters it through FMDatabaseConveniences.schedulesMatchingTracks, storing server ids in
 * cachedTracks. The adapter and the click handler both index cachedTracks by list position. A tap
 * on a track with sessioned children opens a list of those children; otherwise the selection grows
 * by that track and TrackCacher decides between Events and a further filter screen. singleTrack
 * mode keeps every step inside this activity and shows the day-browsing header.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TracksListActivity extends TimedListActivity {
	private static final String NULL_TRACK_TYPE = "track";
	
	/**
	 * Server ids of selectable tracks in title order; filled in onCreate, before onResume binds
	 * the adapter.
	 */
	ArrayList<String> cachedTracks;
	String trackType;
	String parentTrack;
	HashMap<String, String> selectedTracks;
	String sessionType;
	/**
	 * False when the extra is absent, because getBoolean defaults to false.
	 */
	boolean singleTrack;
	
	String language;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracks);
		
		// Language preference used when translating track titles; null when not set.
		this.language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);		
				
		Bundle params = getIntent().getExtras();
		if(params != null) {
			trackType = params.getString("trackType");
			selectedTracks = (HashMap<String, String>) params.getSerializable("selectedTracks");
			parentTrack = params.getString("parentTrack");		
			sessionType = params.getString("type");
			singleTrack = params.getBoolean("singleTrack");
		}
		// Ensures a non-null map, so later copies and size checks work when no selection was
		// passed.
		if(selectedTracks == null) {
			selectedTracks = new HashMap<String, String>();
		}
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		// In singleTrack mode, with exactly one chosen track stored under the untyped key, the
		// title is that track's name.
		if(singleTrack && selectedTracks.size() == 1 && selectedTracks.get(NULL_TRACK_TYPE) != null) {
			actionBar.setText(getTrackTitle(this, selectedTracks.get(NULL_TRACK_TYPE)));
		} else {
			// Otherwise the heading is generic "Tracks" for a null or untyped trackType, and the
			// translated type name for anything else.
			if(trackType == null || trackType.equals(NULL_TRACK_TYPE))
				actionBar.setText(SyncEngine.localizeString(this, "Tracks"));
			else {
				actionBar.setText(SyncEngine.localizeString(this, 
						Utils.getTrackTypeTranslation(this, trackType)));
			}
		}
		
		TextView browseBy = (TextView)findViewById(R.id.list_header_title);
		browseBy.setText(SyncEngine.localizeString(this, "Browse by "));
		browseBy.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		TextView browseByDay = (TextView)findViewById(R.id.browseByDay);
		browseByDay.setText(SyncEngine.localizeString(this, "Browse By Day"));
		// The browse-by header and day button stay visible only in singleTrack mode.
		if(!singleTrack) {
			browseByDay.setVisibility(View.GONE);
			browseBy.setVisibility(View.GONE);
			findViewById(R.id.background).setVisibility(View.GONE);
		}
		
		reloadCachedTracks();
	}
	
	/**
	 * The adapter and listener are rebuilt on every resume, while cachedTracks is loaded only in
	 * onCreate.
	 */
	public void onResume() {
		super.onResume();
		
		TracksListAdapter adapter = new TracksListAdapter(this);
		setListAdapter(adapter);
		
		final Context activity = this;
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Tracks with sessioned sub-tracks drill down into their children
				if(FMDatabase.queryHasResults(activity, "SELECT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid WHERE parentServerId = ?", new String[]{
						cachedTracks.get(position)		
				})) {
					// The tapped track becomes parentTrack, and it is recorded in a copy of the
					// selection under the current trackType key, which may be null.
					Intent i;
					if(singleTrack)
						i = new Intent(activity, TracksListActivity.class);
					else
						i = new Intent(activity, TracksFilterActivity.class);
					if(sessionType != null)
						i.putExtra("type", sessionType);
					if(trackType != null)
						i.putExtra("trackType", trackType);
					
					i.putExtra("parentTrack", cachedTracks.get(position));
					HashMap<String, String> newSelectedTracks = new HashMap<String, String>(selectedTracks);
					newSelectedTracks.put(trackType, cachedTracks.get(position));
					i.putExtra("selectedTracks", newSelectedTracks);
					// A random action string makes this intent's action differ from earlier ones.
					i.setAction("" + Math.random());
					if(singleTrack) {
						i.putExtra("singleTrack", singleTrack);
					}
					startActivity(i);
				} else {
					// With no sessioned children, the tapped track is added to a copy of the
					// selection, and the remaining types are recomputed from it.
					HashMap<String, String> newSelectedTracks = new HashMap<String, String>(selectedTracks);
					newSelectedTracks.put(trackType, cachedTracks.get(position));
					FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(activity, newSelectedTracks, parentTrack,
							sessionType, trackType);
					Intent i;
					// Goes to Events when no types remain, or in singleTrack mode when the only
					// one left is the untyped value. For example, ["track"] in singleTrack mode
					// goes to Events, while ["track", another type] opens another list.
					if(cacher.unselectedTrackTypes.size() < 1 || (
							singleTrack && cacher.unselectedTrackTypes.size() == 1 && cacher.unselectedTrackTypes.get(0).equals(NULL_TRACK_TYPE))) {
						i = new Intent(activity, Events.class);	
						if(sessionType != null)
							i.putExtra("type", sessionType);
						i.putExtra("selectedTracks", newSelectedTracks);						
					} else {
						if(singleTrack)
							i = new Intent(activity, TracksListActivity.class);
						else
							i = new Intent(activity, TracksFilterActivity.class);

						if(sessionType != null)
							i.putExtra("type", sessionType);
						i.putExtra("selectedTracks", newSelectedTracks);						
						if(singleTrack) {
							i.putExtra("singleTrack", singleTrack);
						}
					}
					startActivity(i);
				}
			}
		});
	}
	
	private void reloadCachedTracks() {
		ArrayList<String> allTracks = new ArrayList<String>();
		if(parentTrack != null) {
			// Children of parentTrack, sorted by title ignoring case; trackType is not applied on
			// this path.
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ? ORDER BY upper(title)", new String[]{parentTrack});
			while(c.moveToNext()) {
				allTracks.add(c.getString(0));
			}
		} else {
			// Top-level tracks have a null or empty parent. A trackType of "track" matches a NULL
			// trackType, any other non-null value matches exactly, and null applies no type
			// filter.
			StringBuilder query = new StringBuilder("SELECT serverId FROM tracks WHERE (parentServerId IS NULL OR parentServerId = '')");
			String[] queryArgs = null;
			if(trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
				query.append(" AND (trackType IS NULL) ");
			} else if(trackType != null) {
				query.append(" AND (trackType = ?)");
				queryArgs = new String[]{trackType};
			}			
			query.append(" ORDER BY upper(title)");
			
			Cursor c = FMDatabase.getDatabase(this).rawQuery(query.toString(), queryArgs);
			while(c.moveToNext()) {
				allTracks.add(c.getString(0));
			}
		}
		// Null selection values are skipped, so only real track ids take part in schedule
		// matching.
		ArrayList<String> selectedTrackIds = new ArrayList<String>();
		for(String track : selectedTracks.values()) {
			if(track != null)
				selectedTrackIds.add(track);
		}
		// Keep only tracks that still match at least one schedule together with the current selection
		ArrayList<String> filteredTracks = new ArrayList<String>(allTracks);
		// The loop iterates allTracks and removes from the copy, so the list being iterated never
		// changes. For example, with selection [A], candidate B stays only if
		// schedulesMatchingTracks([A, B]) is non-empty.
		for(String track : allTracks) {
			ArrayList<String> testSelectedTracks = new ArrayList<String>(selectedTrackIds);
			testSelectedTracks.add(track);
			Set<String> scheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(this, testSelectedTracks, sessionType);
			if(scheduleIds == null || scheduleIds.size() < 1) {
				filteredTracks.remove(track);
			}
		}
		// With no selectable track, this opens events and finishes.
		if(filteredTracks.size() == 0) {
			Intent i = new Intent(this, Events.class);
			i.putExtra("type", sessionType);
			i.putExtra("selectedTracks", selectedTracks);
			startActivity(i);
			this.finish();
		}
		// cachedTracks is assigned whether or not the activity has just finished.
		cachedTracks = filteredTracks;
	}	
	
	private class TracksListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Context ctx;
		
		public TracksListAdapter(Context ctx) {
			this.ctx = ctx;
			this.inflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			// One row per cached track, with no leading row, unlike the filter screen.
			return cachedTracks.size();
		}

		public Object getItem(int index) {
			return cachedTracks.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int position, View recycledView, ViewGroup parent) {
			View v = recycledView;
			if(v == null) {
				v = ListUtils.getListLayout(ctx);
			}
			v.setMinimumHeight(75);
			TextView text = (TextView)v.findViewById(R.id.list_complex_title);
			text.setText(getTrackTitle(ctx, cachedTracks.get(position)));
			return v;
		}
		
	}
	
	/**
	 * Looks up the title and rowId by server id and passes them with the language to
	 * Utils.getTrackTranslation; the first row is read directly, so the id must exist in tracks.
	 */
	private String getTrackTitle(Context ctx, String id) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, rowId FROM tracks WHERE serverId = ?", new String[]{id});
		c.moveToFirst();
		String trackTitle = Utils.getTrackTranslation(ctx, "title", c.getString(0), this.language, c.getString(1));
		c.close();
		return trackTitle;
	}
	
	/**
	 * Takes a View so it can act as a click handler; opens Events with the current type, trackType
	 * and selection, without finishing this screen.
	 */
	public void browseByDay(View v) {
		Intent i = new Intent(this, Events.class);
		if(sessionType != null) {
			i.putExtra("type", sessionType);
		}
		if(trackType != null) {
			i.putExtra("trackType", trackType);
		}
		i.putExtra("selectedTracks", selectedTracks);
		startActivity(i);
	}
}
