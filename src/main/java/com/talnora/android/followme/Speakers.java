/*
 * Shows a searchable, sectioned list of speakers, optionally limited to one speaker type, and
 * opens SpeakerDetailHTML for the speaker tapped. onCreate works out the type from the intent
 * extras, sets the screen title and calls setupSpeakersList; filterList calls the same method to
 * rebuild the list. setupSpeakersList queries the matching speakers, sorts them, groups them into
 * sections of a SeparatedListAdapter and fills rowIdMap, which onItemClick uses to turn a list
 * position into a speaker rowid. Photos appear only when at least one speaker has a picture, and
 * they load through the shared static ImageLoader.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class Speakers extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Keys of each item map that SpeakersListAdapter reads when it binds a row.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_IMAGEURL = "imageUrl";
	public static final String ITEM_ROWID = "rowid";
	/**
	 * Static so that the static adapter class can read it. onCreate sets it to whether any speaker
	 * has a picture.
	 */
	public static boolean displaySpeakerPhotos;
	SQLiteDatabase db;
	String speakerType;
	static ImageLoader imageLoader;
	
	/**
	 * Maps a list position, counting section headers, to a speaker rowid; it is replaced on every
	 * list rebuild.
	 */
	HashMap<Integer, Long> rowIdMap;
	
	Bundle extras;
	
	/**
	 * Routing: a "type" parameter opens this list filtered to that type. Without one, the category
	 * screen opens if any speakerTypes rows exist; otherwise the unfiltered list opens.
	 */
	public static Intent handleSpeakersAction(Context ctx,
			HashMap<String, String> parameters) {
		Intent intent;
		if (parameters.containsKey("type")) {
			intent = new Intent(ctx, Speakers.class);
			intent.putExtra("speakerType", parameters.get("type"));
		} 
		else if (FMDatabase.queryHasResults(ctx, "SELECT rowid as _id FROM speakerTypes", null)) {
			intent = new Intent(ctx, SpeakerCategories.class);
		} else {
			intent = new Intent(ctx, Speakers.class);
		}
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so it stays null unless an extra supplies a type.
		speakerType = null;
		
		super.onCreate(savedInstanceState);
		
		setTimedAction("Speakers");				
		
		db = FMDatabase.getDatabase(this);

		//singleton
		imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        
		displaySpeakerPhotos = FMDatabase
				.queryHasResults(this,
						"SELECT rowId FROM speakers WHERE picture IS NOT NULL LIMIT 1;",
						null);

		extras = getIntent().getExtras();
    	// A type given by name takes priority. Otherwise a type rowid is resolved to its name, and
    	// an unknown rowid leaves the list unfiltered.
    	if( extras != null && extras.containsKey("speakerType") )
    		speakerType = extras.getString("speakerType");
    	else if (extras != null && extras.containsKey("speakerTypeId")) {
    		Cursor c = db.rawQuery("SELECT type FROM speakerTypes WHERE rowId = ? LIMIT 1", new String[]{Long.toString(extras.getLong("speakerTypeId"))});
    		if (c.moveToNext()) 
    			speakerType = c.getString(0);
    	}
    	
    	ActionBar ab = (ActionBar)this.findViewById(R.id.action_bar);
		String viewTitle;
		// The type "author" gets a localized "Authors". Any other type gets a raw "s" appended, so
		// "moderator" becomes "moderators". No type gives a localized "Speakers". The same text is
		// used as the search hint.
		if(speakerType != null && speakerType.equals("author"))
			viewTitle = SyncEngine.localizeString(this, "Authors");
		else if(speakerType != null)
			viewTitle = speakerType + "s";
		else
			viewTitle = SyncEngine.localizeString(this, "Speakers");
		ab.setText(viewTitle);
		this.setSearchBoxHint(viewTitle);

		setupSpeakersList();
	}
	
	@Override
	public void onResume () {
		super.onResume();
	}
	
	@Override
	public void filterList() {
		setupSpeakersList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, SpeakerDetailHTML.class);
		// The position comes from the ListView and includes section headers, which rowIdMap
		// accounts for.
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
		
	}
	
	/**
	 * Rebuilds the whole adapter from a fresh query each time, and rowIdMap along with it.
	 */
	private void setupSpeakersList() {
		CharSequence constraint = getFilterText();
		
		Cursor speakers = getSpeakersCursor(constraint);
		
		SeparatedListAdapter adapter = setupListAdapter(speakers);
		
		this.setListAdapter(adapter);

		getListView().setOnItemClickListener(this);
		
	}

	/**
	 * There are four query variants: with or without the type join, and with or without a search
	 * filter. The filter wraps the text in % so it matches anywhere in name, title, company or
	 * bio, and SQLite LIKE ignores ASCII case. Speakers with empty names are excluded in every
	 * variant. Columns are aliased so setupListAdapter can read them by name.
	 */
	private Cursor getSpeakersCursor(CharSequence constraint) {
		Cursor speakers;
		if (speakerType == null) {
			if (constraint == null) {
				speakers = db
						.rawQuery(
								"SELECT rowid as _id,  name as name, speakers.sort_text as sort_text, picture FROM speakers WHERE length(name) > 0 ",
								null);
			} else {
				String pattern = "%" + constraint + "%";
				speakers = db.rawQuery("SELECT rowid as _id,  name as name, speakers.sort_text as sort_text, picture FROM speakers " +
						"WHERE (name LIKE ? " +
								"OR title LIKE ? " +
								"OR company LIKE ? " +
								" OR bio LIKE ?) "+
										"AND length(name) > 0 ",
						new String[] { pattern, pattern, pattern, pattern });
			}
		} else {
			if (constraint == null) {
				speakers = db
						.rawQuery(
								"SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text, picture FROM speakers " +
								"INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid " +
								"WHERE speakerTypes.type = ? AND length(name) > 0",
								new String[] { speakerType });
			} else {
				String pattern = "%" + constraint + "%";
				speakers = db
						.rawQuery(
								"SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text, picture FROM speakers " +
								"INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid " +
										"WHERE speakerTypes.type = ? AND length(name) > 0 " +
										"AND (name LIKE ? " +
										"OR title LIKE ? " +
										"OR company LIKE ? " +
										" OR bio LIKE ?) ",
										
								new String[] { speakerType, pattern, pattern, pattern, pattern });
			}
		}
		return speakers;
	}

	/**
	 * Adds the rowid and picture URL to the name and sortText fields inherited from
	 * SortableListData.
	 */
	private class Speaker extends SortableListData {
		public Speaker(Context ctx) {
			super(ctx);
		}

		String rowid;
		String picture;
	}

	/**
	 * Sorting is done in Java through SortableListData, using sortText upper-cased as it is read,
	 * not in SQL.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor speakers) {
		resetPreviousSection();
		ArrayList<Speaker> speakersList = new ArrayList<Speaker>();

		while (speakers.moveToNext()) {
			Speaker s = new Speaker(this);
			s.rowid = speakers.getString(speakers.getColumnIndex("_id"));
			s.name = speakers.getString(speakers.getColumnIndex("name"));
			s.sortText = speakers.getString(speakers.getColumnIndex("sort_text")).toUpperCase();
			s.picture = speakers.getString(speakers.getColumnIndex("picture"));
			speakersList.add(s);
		}
		speakers.close();

		Collections.sort(speakersList);

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		
		rowIdMap = new HashMap<Integer, Long>();
		
		// Holds the adapter position of the next speaker and starts at 1. Speakers within one
		// section get consecutive keys.
		int mapPosition = 1;
		
		if (!speakersList.isEmpty()) 
		{
			for (Speaker speaker : speakersList) 
			{
				
				currentSection = speaker.getSection();
				
				// When the section changes, the items gathered so far are added as one section and
				// a new list is started. mapPosition also skips one slot for the new section's
				// header, so the first speaker after a break lands one key further on.
				if (isListItemInNewSection())
					{
					adapter.addSection(getSectionTitle(),new SpeakersListAdapter(this, tempList));
					
					tempList = new LinkedList<Map<String, String>>();
					mapPosition++;
				}
				
				previousSection = currentSection;
				
				tempList.add(createItem(speaker.rowid, speaker.name, speaker.picture));
				rowIdMap.put(Integer.valueOf(mapPosition), Long.parseLong(speaker.rowid));
				mapPosition++;
					
					
			}
				// The last section is added after the loop. An empty result leaves the adapter
				// with no sections.
				adapter.addSection(getSectionTitle(),new SpeakersListAdapter(this, tempList));
			
		}
		return adapter;
	}

	public Map<String, String> createItem(String rowid, String title, String imageURL) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_IMAGEURL, imageURL);
		return item;
	}



	/**
	 * Adapter for the items of one section; the enclosing SeparatedListAdapter supplies the
	 * headers.
	 */
	public static class SpeakersListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;

		DisplayImageOptions options;
		ContentDescriptionManager cdm;
		
		public SpeakersListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
			this.options = ListUtils.getListDisplayImageOptions();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		/**
		 * The id is only the position within the section; speaker rowids come from rowIdMap
		 * instead.
		 */
		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ListViewHolder holder = null;

			// A new row keeps a ListViewHolder in its tag, so a recycled row reuses the view
			// lookups.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertView = ListUtils.getListLayout(ctx);
			
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) convertView.findViewById(R.id.button);

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}		
			
			// The content description is rebuilt from the title on every bind, so a recycled row
			// does not keep the previous speaker's text.
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx,convertView);
			Map<String, String> map = items.get(position);

	        cdm.add(map.get(ITEM_TITLE));

	        cdm.complete();
	        
			holder.listTitle.setText(map.get(ITEM_TITLE));

			// When any speaker has a picture, the image slot is shown. A speaker with no picture
			// URL gets the default profile drawable; the others load through the shared
			// ImageLoader with the list display options.
			if (displaySpeakerPhotos) {

				ImageView listImage = holder.listImage;
				listImage.setVisibility(View.VISIBLE);

				if (map.get(ITEM_IMAGEURL) == null) {
					listImage.setImageBitmap(BitmapFactory.decodeResource(
							ctx.getResources(), R.drawable.defaultprofilephoto));
				} else { 
					
				    imageLoader.displayImage(map.get(ITEM_IMAGEURL), listImage, options);

				}
			}
			convertView.setBackgroundColor(Color.TRANSPARENT);
			return convertView;
		}
	}
}
