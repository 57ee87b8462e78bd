/*
 * Shows a menu of the track types still open for filtering, with a "Browse by Day" row first.
 * onCreate reads the session type, current selection, track type and parent track from the extras.
 * It then asks TrackCacher which track types are still unselected, and skips straight to Events
 * when none are left. Row 0 opens Events with the current selection, and any other row opens
 * TracksListActivity for that type. The adapter and the click handler both read
 * unselectedTrackTypes with the same one-row offset.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class TracksFilterActivity extends TimedListActivity {
	/**
	 * Track types still available for filtering; list row n (n ≥ 1) shows entry n-1.
	 */
	ArrayList<String> unselectedTrackTypes;
	ArrayList<String> trackTypes;
	/**
	 * Chosen track server id per track type, passed between screens as a Serializable extra.
	 */
	HashMap<String, String> selectedTracks;
	String sessionType;
	String trackType;
	String parentTrack;
	
	/**
	 * Track type value that stands for untyped tracks; such rows get the plain Track or Sub-Track
	 * label.
	 */
	final String NULL_TRACK_TYPE = "track";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle params = getIntent().getExtras();
		// When the intent has an extras bundle that is empty, the parent activity's extras are
		// used instead.
		if(params != null && params.isEmpty()) {
			Activity par = getParent();
			if(par != null)
				params = par.getIntent().getExtras();
		}
		if(params != null) {
			sessionType = params.getString("type");
			selectedTracks = (HashMap<String,String>) params.getSerializable("selectedTracks");
			trackType = params.getString("trackType");
			parentTrack = params.getString("parentTrack");
			FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(this, selectedTracks, parentTrack,
					sessionType, trackType);
			unselectedTrackTypes = cacher.unselectedTrackTypes;
			// A selection passed in the extras wins; the cacher's selection is used only when none
			// was passed.
			if(selectedTracks == null) {
				selectedTracks = cacher.selectedTracks;
			}
		} else {
			// With no extras at all, the cacher is built with defaults and supplies both lists.
			FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(this);
			unselectedTrackTypes = cacher.unselectedTrackTypes;
			selectedTracks = cacher.selectedTracks;
		}		
		// With nothing left to filter by, this screen opens Events instead, adding the selection
		// only when it is non-empty.
		if(unselectedTrackTypes.isEmpty()) {
			Intent i = new Intent(this, Events.class);
			if(sessionType != null) {
				i.putExtra("type", sessionType);
			}
			if(selectedTracks.size() > 0) {
				i.putExtra("selectedTracks", new HashMap<String, String>(selectedTracks));
			}
			startActivity(i);
			finish();
		}

		setContentView(R.layout.tracks);
		final Context ctx = this;
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Events"));
		
		TracksFilterListAdapter adapter = new TracksFilterListAdapter(this);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Row 0 is "Browse by Day"; track types follow it
				if(position == 0) {
					Intent i = new Intent(ctx, Events.class);
					i.putExtra("type", sessionType);
					i.putExtra("selectedTracks", selectedTracks);			
					startActivity(i);
				} else {
					Intent i = new Intent(ctx, TracksListActivity.class);
					i.putExtra("type", sessionType);
					i.putExtra("trackType", unselectedTrackTypes.get(position - 1));
					i.putExtra("selectedTracks", new HashMap(selectedTracks));
					i.putExtra("parentTrack", parentTrack);
					startActivity(i);
				}	
			}
		});
		
		// The day option is already row 0 of the list, so the shared layout's header, background
		// and separate day button are hidden.
		findViewById(R.id.background).setVisibility(View.GONE);
		findViewById(R.id.list_header_title).setVisibility(View.GONE);
		findViewById(R.id.browseByDay).setVisibility(View.GONE);
	}
	
	
	private class TracksFilterListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Context ctx;
		
		public TracksFilterListAdapter(Context ctx) {
			this.ctx = ctx;
			this.inflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			// One extra row for "Browse by Day"; for example, two unselected types give three
			// rows.
			return unselectedTrackTypes.size() + 1;
		}

		public Object getItem(int index) {
			return unselectedTrackTypes.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int position, View recycledView, ViewGroup parent) {
			View v = recycledView;
			if(v == null) {
				v = ListUtils.getListLayout(ctx);
			}
			// Rows may be recycled, so height and text size are set on every call.
			v.setMinimumHeight(75);
			TextView text = (TextView)v.findViewById(R.id.list_complex_title);
			text.setTextSize(21);
			if(position == 0) {
				text.setText(SyncEngine.localizeString(ctx, "Browse by %%Day%%"));
			} else {
				String type = unselectedTrackTypes.get(position - 1);
				// A non-null parentTrack means child tracks are being browsed, so labels take the
				// Sub- form; for a named type, its translated name replaces "%@".
				if(type.equals(NULL_TRACK_TYPE)) {
					if(parentTrack != null)
						text.setText(SyncEngine.localizeString(ctx, "Browse by %%Sub-Track%%"));
					else
						text.setText(SyncEngine.localizeString(ctx, "Browse by %%Track%%"));
				} else {
					if(parentTrack != null)
						text.setText(SyncEngine.localizeString(ctx, "Browse by Sub-%@").replace("%@", Utils.getTrackTypeTranslation(ctx, type)));
					else
						text.setText(SyncEngine.localizeString(ctx, "Browse by %@").replace("%@", Utils.getTrackTypeTranslation(ctx, type)));
				}
			}

			return v;
		}
		
	}
}
