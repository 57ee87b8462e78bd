/*
 * Shows one show day's sessions as a sectioned list. onCreate reads the extras, turns the selected
 * track serverIds into names, and builds the list of days with their captions. selectDay then
 * queries that day's sessions and groups them under start-time headings. onResume, the search
 * filter and the arrow buttons all call selectDay, which rebuilds the whole adapter from the
 * database each time. currentDay is the shared state, an index into both allDates and captions.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Lists the sessions of one day at a time, grouped by start time, limited to the selected tracks
 * ("selectedTracks": track type to track serverId) and session type ("type"). The left and right
 * buttons step through the show's days; the search box keeps the day's sessions whose title or
 * place holds the text; a row opens the session.
 */
public class Events extends TimedSearchableListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Keys of each row map, read by both EventsAdapter and onItemClick; the rowid is kept as text
	 * and parsed back with Long.parseLong.
	 */
	static final String ITEM_ROWID = "rowid";
	static final String ITEM_TITLE = "title";
	static final String ITEM_CAPTION = "caption";

	private String sessionType;
	/**
	 * Selected track serverIds that were found in the tracks table; these are the ones passed to
	 * eventsOnDay.
	 */
	private ArrayList<String> tracks = new ArrayList<String>();
	/**
	 * allDates and captions run in parallel, one entry per show day, and currentDay indexes both.
	 */
	private ArrayList<Date> allDates;
	private String[] captions;
	/**
	 * Stays 0 unless a day matches the effective date exactly.
	 */
	private int currentDay = 0;
	private ImageButton leftButton, rightButton;
	private SimpleDateFormat timeFormat;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.events_list);
		setTimedAction("Events");

		Bundle extras = getIntent().getExtras();
		HashMap<String, String> selectedTracks = null;
		// Without extras, sessionType stays null and tracks stays empty.
		if (extras != null) {
			sessionType = extras.getString("type");
			selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
		}
		String language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
		StringBuilder trackNames = new StringBuilder();
		if (selectedTracks != null) {
			for (String track : selectedTracks.values()) {
				// A null track value is skipped, and a serverId with no tracks row is dropped from
				// both the filter and the names.
				if (track == null) {
					continue;
				}
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT title, rowid FROM tracks WHERE serverId = ?", new String[] { track });
				if (c.moveToFirst()) {
					tracks.add(track);
					// Names are joined with ", ", so two found tracks read as "first, second".
					if (trackNames.length() > 0) {
						trackNames.append(", ");
					}
					trackNames.append(Utils.getTrackTranslation(this, "title", c.getString(0), language, c.getString(1)));
				}
				c.close();
			}
		}

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		// One track names the list; several are shown under the date
		if (tracks.size() == 1) {
			actionBar.setTextNoLocalization(trackNames.toString());
		} else {
			actionBar.setText(SyncEngine.localizeString(this, "Events"));
		}
		TextView caption = (TextView) findViewById(R.id.caption);
		if (tracks.size() > 1) {
			caption.setText(trackNames.toString());
			caption.setVisibility(View.VISIBLE);
		} else {
			caption.setVisibility(View.GONE);
		}

		RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		// A theme background file named in Prefs is used only if it exists on disk; otherwise the
		// bundled cloth_background drawable is used.
		File background = prefs.contains("themeBackground") ? new File(ShellUtils.getFilesDir(this), prefs.getString("themeBackground", "")) : null;
		if (background != null && background.exists()) {
			dateLayout.setBackgroundDrawable(Drawable.createFromPath(background.getAbsolutePath()));
		} else {
			dateLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloth_background));
		}
		leftButton = (ImageButton) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		rightButton = (ImageButton) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);

		timeFormat = Utils.getTimeFormat(this);
		timeFormat.setTimeZone(FMDatabase.getTimeZone(this));

		// The show's days, from its first, in the show's time zone; the effective day is shown first
		int numberOfDays = FMDatabase.getNumberOfDays(this);
		allDates = new ArrayList<Date>(numberOfDays);
		captions = new String[numberOfDays];
		Date effectiveDate = FMDatabase.getEffectiveDate(this);
		SimpleDateFormat dayFormatter = Utils.getDateFormat(this);
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(FMDatabase.getEarliestScheduleDate(this));
		// cal starts at the earliest schedule date and moves one calendar day per step, so a
		// three-day show gives entries 0, 1 and 2.
		for (int i = 0; i < numberOfDays; i++) {
			allDates.add(cal.getTime());
			captions[i] = dayFormatter.format(cal.getTime());
			// equals needs the very same instant, so the effective date is chosen only if it falls
			// at the same time of day as the earliest schedule date.
			if (cal.getTime().equals(effectiveDate)) {
				currentDay = i;
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Bookmarks changed in a session's detail show when coming back
		selectDay(currentDay);
	}

	@Override
	public void filterList() {
		selectDay(currentDay);
	}

	public void onClick(View v) {
		// Clicks past the first or last day do nothing; selectDay also hides the arrow there.
		if (v == leftButton && currentDay > 0) {
			selectDay(currentDay - 1);
		} else if (v == rightButton && currentDay < captions.length - 1) {
			selectDay(currentDay + 1);
		}
	}

	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only session rows are HashMaps; any other item the adapter returns opens nothing.
		Object item = parent.getAdapter().getItem(position);
		if (item instanceof HashMap) {
			Intent i = new Intent(this, EventDetail.class);
			i.putExtra("id", Long.parseLong(((HashMap<String, String>) item).get(ITEM_ROWID)));
			startActivity(i);
		}
	}

	private void selectDay(int day) {
		currentDay = day;
		((TextView) findViewById(R.id.dateText)).setText(captions[day]);
		// INVISIBLE keeps the arrow's space in the layout, and each visible arrow's content
		// description names the day it leads to.
		leftButton.setVisibility(day > 0 ? View.VISIBLE : View.INVISIBLE);
		if (day > 0) {
			leftButton.setContentDescription(captions[day - 1]);
		}
		rightButton.setVisibility(day < captions.length - 1 ? View.VISIBLE : View.INVISIBLE);
		if (day < captions.length - 1) {
			rightButton.setContentDescription(captions[day + 1]);
		}

		// Sessions starting at the same time share a section headed by that time
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		ArrayList<HashMap<String, String>> section = new ArrayList<HashMap<String, String>>();
		String sectionTitle = null;
		// Matching ignores case, and an empty filter keeps every session.
		String filter = getFilterText() == null ? "" : getFilterText().toLowerCase();
		// Columns used below: 0 rowid, 1 title, 2 start in seconds, 3 duration in minutes, 4
		// place.
		Cursor c = FMDatabaseConveniences.eventsOnDay(this, allDates.get(day), tracks, sessionType, null, null);
		while (c.moveToNext()) {
			// A session is kept when its title, or its place if it has one, contains the filter
			// text.
			if (filter.length() > 0 && !c.getString(1).toLowerCase().contains(filter)
					&& (c.isNull(4) || !c.getString(4).toLowerCase().contains(filter))) {
				continue;
			}
			Date start = new Date(c.getLong(2) * 1000);
			String startText = timeFormat.format(start);
			// A section closes only when the formatted start time changes, so grouping follows
			// cursor order; two 9:00 sessions in a row share one heading, and a following 9:30
			// starts a new one.
			if (sectionTitle != null && !sectionTitle.equals(startText)) {
				adapter.addSection(sectionTitle, new EventsAdapter(this, section));
				section = new ArrayList<HashMap<String, String>>();
			}
			sectionTitle = startText;

			HashMap<String, String> item = new HashMap<String, String>();
			item.put(ITEM_ROWID, c.getString(0));
			item.put(ITEM_TITLE, c.getString(1));
			StringBuilder detail = new StringBuilder(startText);
			// An end time is added only for a positive duration; for example, a 9:00 start with
			// duration 45 shows an end of 9:45.
			if (!c.isNull(3) && c.getDouble(3) > 0) {
				detail.append(" - ").append(timeFormat.format(new Date(start.getTime() + (long) (c.getDouble(3) * 60 * 1000))));
			}
			if (!c.isNull(4) && c.getString(4).length() > 0) {
				detail.append("  ").append(c.getString(4));
			}
			item.put(ITEM_CAPTION, detail.toString());
			section.add(item);
		}
		c.close();
		// The last open section is added after the loop; a day with no matching sessions leaves
		// the adapter empty.
		if (sectionTitle != null) {
			adapter.addSection(sectionTitle, new EventsAdapter(this, section));
		}
		setListAdapter(adapter);
	}

	/**
	 * Rows of one start time: the title, the time and place, and a star on sessions in the user's
	 * schedule.
	 */
	private static class EventsAdapter extends BaseAdapter {
		private final Context ctx;
		private final ArrayList<HashMap<String, String>> items;

		EventsAdapter(Context ctx, ArrayList<HashMap<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The session rowid, parsed from its stored text.
			return Long.parseLong(items.get(position).get(ITEM_ROWID));
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ListViewHolder holder;
			// Rows are reused through the ListViewHolder tag, so every field is set again on each
			// call, including hiding the star.
			if (row == null) {
				row = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) row.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) row.findViewById(R.id.button);
				ListUtils.setTitleViewParams(holder.listTitle);
				row.setTag(holder);
			} else {
				holder = (ListViewHolder) row.getTag();
			}
			HashMap<String, String> item = items.get(position);
			holder.listTitle.setText(item.get(ITEM_TITLE));
			holder.listCaption.setText(item.get(ITEM_CAPTION));
			holder.listCaption.setVisibility(View.VISIBLE);
			// The bookmark is checked in the user database each time a row is bound, one query per
			// shown row.
			if (UserDatabase.isScheduleBookmarked(ctx, Long.parseLong(item.get(ITEM_ROWID)))) {
				holder.listImage.setImageResource(R.drawable.favorite_selected);
				holder.listImage.setVisibility(View.VISIBLE);
			} else {
				holder.listImage.setVisibility(View.GONE);
			}
			return row;
		}
	}
}
