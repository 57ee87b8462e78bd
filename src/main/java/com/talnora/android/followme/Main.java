/*
 * Builds the home screen: a grid of feature buttons and, above it, up to three unread conference
 * alerts. The grid's items follow SyncEngine.buttonOrder, filtered through ITEMS; a tap turns the
 * item's target into a URI for FMUriLauncher. The alert list is rebuilt on every resume and on
 * syncDone. Each rebuild replaces alertIds, which the list's click handler reads by position.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The home screen of shows whose config turns the "screens" feature off: a grid of the features
 * named by the config's buttonOrder, under the newest unread alerts.
 */
public class Main extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener, SyncEngine.Delegate {

	/**
	 * The home items by their buttonOrder name: the string that captions it (and picks its icon)
	 * and the FMUriLauncher host it opens. Items without a screen in this app are left out.
	 */
	static final LinkedHashMap<String, Object[]> ITEMS = new LinkedHashMap<String, Object[]>();
	static {
		// Insertion order matters: when buttonOrder names nothing known, every item is shown in
		// this order.
		ITEMS.put("schedule", new Object[] { R.string.schedule, "schedule" });
		ITEMS.put("events", new Object[] { R.string.events, "events" });
		ITEMS.put("speakers", new Object[] { R.string.speakers, "speakers" });
		ITEMS.put("exhibitors", new Object[] { R.string.exhibitors, "exhibitors" });
		// The key is the config's name and the second value the URI host, so "maps" opens
		// "places"; a target may carry a query, as in "documents?type=document".
		ITEMS.put("maps", new Object[] { R.string.maps, "places" });
		ITEMS.put("alerts", new Object[] { R.string.alerts, "alerts" });
		ITEMS.put("photos", new Object[] { R.string.photos, "photos" });
		ITEMS.put("twitter", new Object[] { R.string.twitter, "social" });
		ITEMS.put("news", new Object[] { R.string.news, "news" });
		ITEMS.put("downloads", new Object[] { R.string.downloads, "downloads" });
		ITEMS.put("show_documents", new Object[] { R.string.show_documents, "documents?type=document" });
		ITEMS.put("show_dailies", new Object[] { R.string.show_dailies, "documents?type=daily" });
		ITEMS.put("press_center", new Object[] { R.string.press_center, "documents?type=press" });
		ITEMS.put("library", new Object[] { R.string.library, "library" });
		ITEMS.put("localbusinesses", new Object[] { R.string.localbusinesses, "localbusinesses" });
		ITEMS.put("entertainment", new Object[] { R.string.entertainment, "localbusinesses?type=entertainment" });
	}

	/**
	 * Kept in grid order, so a grid position indexes it directly.
	 */
	private ArrayList<String> itemNames;
	/**
	 * Button codes from ScreenRenderer.addHomeButtons, in the action bar's index order.
	 */
	private ArrayList<Integer> homeButtons;
	/**
	 * Kept in the same order as the alert rows; replaced on each rebuild.
	 */
	private ArrayList<Long> alertIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Main");
		setContentView(R.layout.main);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setTextNoLocalization(SyncEngine.getShowName(this));
		homeButtons = ScreenRenderer.addHomeButtons(this, actionBar);
		actionBar.setOnItemPressedListener(this);

		// The config's order decides the items; without one every item this app has is shown
		itemNames = new ArrayList<String>();
		// Unknown and repeated names are dropped: ["maps", "foo", "maps", "news"] gives [maps,
		// news].
		for (String name : SyncEngine.buttonOrder(this)) {
			if (ITEMS.containsKey(name) && !itemNames.contains(name)) {
				itemNames.add(name);
			}
		}
		if (itemNames.isEmpty()) {
			itemNames.addAll(ITEMS.keySet());
		}
		// Captions share itemNames' indexes, so grid position i is item i.
		Integer[] captions = new Integer[itemNames.size()];
		for (int i = 0; i < captions.length; i++) {
			captions[i] = (Integer) ITEMS.get(itemNames.get(i))[0];
		}

		GridView navigation = (GridView) findViewById(R.id.navigation);
		navigation.setAdapter(new NavigationAdapter(this, captions));
		navigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For "maps" this builds "<urlscheme>://places".
				String target = (String) ITEMS.get(itemNames.get(position))[1];
				FMUriLauncher.launchUri(Main.this, Uri.parse(SyncEngine.urlscheme(Main.this) + "://" + target), getSecondaryId());
			}
		});

		ListView alerts = (ListView) findViewById(R.id.alerts);
		alerts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(Main.this, AlertDetail.class);
				i.putExtra("id", alertIds.get(position).longValue());
				i.putExtra("type", "conferenceAlert");
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		// Alerts read elsewhere drop off the list
		setupAlerts();
		// Rebuilt before super.onResume, so alerts marked read elsewhere are gone when the screen
		// returns.
		super.onResume();
	}

	public void onItemPressed(ActionBar bar, int index) {
		// Indexes outside the added home buttons are ignored.
		if (index >= 0 && index < homeButtons.size()) {
			ScreenRenderer.homeButtonPressed(this, homeButtons.get(index), this);
		}
	}

	/**
	 * Rebuilds the alert list so that newly synced alerts show up.
	 */
	public void syncDone() {
		setupAlerts();
	}

	/**
	 * The three newest conference alerts already sent to Android devices that are not read yet.
	 */
	private void setupAlerts() {
		alertIds = new ArrayList<Long>();
		final ArrayList<String> titles = new ArrayList<String>();
		final ArrayList<String> dates = new ArrayList<String>();
		SimpleDateFormat format = Utils.getDateTimeFormat(this);
		format.setTimeZone(FMDatabase.getTimeZone(this));

		// Dates are stored in seconds, so now is divided by 1000 and only alerts already sent
		// match; android <> 0 keeps those meant for Android, newest first.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC",
				new String[] { Long.toString(new Date().getTime() / 1000) });
		// Read alerts are skipped by serverId, so more than three rows may be scanned before three
		// are kept.
		while (c.moveToNext() && alertIds.size() < 3) {
			if (!UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE alertServerId = ?", new String[] { c.getString(1) })) {
				alertIds.add(c.getLong(0));
				// The status column supplies the row's title.
				titles.add(c.getString(2));
				// Seconds are multiplied by 1000 for Date and shown in the show's time zone.
				dates.add(format.format(new Date(c.getLong(3) * 1000)));
			}
		}
		c.close();

		ListView alerts = (ListView) findViewById(R.id.alerts);
		// With no unread alerts the list takes no space at all.
		alerts.setVisibility(alertIds.isEmpty() ? View.GONE : View.VISIBLE);
		alerts.setAdapter(new BaseAdapter() {
			public int getCount() {
				return titles.size();
			}

			public Object getItem(int position) {
				return titles.get(position);
			}

			public long getItemId(int position) {
				return alertIds.get(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					// A recycled row is reused; only its two texts are replaced.
					row = LayoutInflater.from(Main.this).inflate(R.layout.main_alert_row, parent, false);
				}
				((TextView) row.findViewById(R.id.alerttitle)).setText(titles.get(position));
				((TextView) row.findViewById(R.id.TextView01)).setText(dates.get(position));
				return row;
			}
		});
	}
}
