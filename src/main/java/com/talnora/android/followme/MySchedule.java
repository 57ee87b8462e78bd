/*
 * Shows the show's schedule one day at a time in a ScheduleView, with left and right arrows to
 * step between the show's days. onCreate builds a list of day start dates beginning at the
 * earliest schedule date, plus one formatted caption per day, and picks the day that matches the
 * effective date. selectDate keeps the view's date, the caption text, currentDay and the arrow
 * buttons in step. New events are created in EditEvent from either the action bar or the options
 * menu, and its result can move the view to another day. Long-pressing an item opens a context
 * menu to view or remove it.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

import org.json.JSONObject;

/**
 * currentDay is static, so it outlives this activity instance; if no day in onCreate matches the
 * effective date, it keeps its earlier value.
 */
public class MySchedule extends TimedActivity implements View.OnClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Set when the context menu is built and read when an item is chosen, so both callbacks act on
	 * the same schedule row.
	 */
	long contextMenuRowid;
	private static int currentDay;
	/**
	 * Holds one caption per day, in the same order as allDates; its length is the day count that
	 * bounds currentDay.
	 */
	private String[] captions;
	private ArrayList<Date> allDates;
	private ImageButton leftButton, rightButton;
	
	/**
	 * The options menu uses MENU_NEW_EVENT, and the schedule's context menu uses the other two
	 * ids.
	 */
	private final int MENU_NEW_EVENT = 1;
	private final int MENU_VIEW_EVENT = 2;
	private final int MENU_REMOVE_EVENT = 3;
	
	/**
	 * Passes the date currently shown, in milliseconds, so the new event starts on that day; the
	 * result comes back to onActivityResult under request code 0.
	 */
	public void createNewEvent() {
		Intent i = new Intent(this, EditEvent.class);
		i.putExtra("date", ((ScheduleView)findViewById(R.id.schedule)).getCurrentDate().getTime());
		i.putExtra("editable", true);
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing happens when EditEvent returns without an intent or extras.
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null && extras.containsKey("currentDate")) {
				// Integer division by milliseconds per day turns the offset from the earliest date
				// into a day index. For example, 2 days and 3 hours later gives 2. An event outside
				// the show's days shows the nearest one.
				Date currentDate = new Date(extras.getLong("currentDate"));
				// jump to that event's date
				selectDate(Math.max(0, Math.min(allDates.size() - 1, (int)((currentDate.getTime() - FMDatabase.getEarliestScheduleDate(this).getTime())/24/60/60/1000))));
			}
			else if (extras != null && extras.containsKey("meetingAccepted")) {
				
			}
		}
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		switch(index) {
		case 0:
			createNewEvent();
			return;
		}
	}
	
	/**
	 * day must lie in 0..allDates.size()-1, because it indexes both allDates and captions.
	 */
	private void selectDate(int day) {
		final ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		System.out.println("Setting schedule begin date as: " + allDates.get(day).getTime()/1000);
		scheduleView.setCurrentDate(allDates.get(day));
		((TextView)findViewById(R.id.dateText)).setText(captions[day]);
		// currentDay must be stored before updateButtonVisibility, which reads it.
		currentDay = day;
		
		updateButtonVisibility();
	}
	
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * Posted from onCreate through a Handler, so it runs after onCreate has returned.
	 */
	final Runnable scrollDown = new Runnable() {
		public void run() {
			// Converts dp to pixels: for example, 320 dpi gives a scale of 2.0.
			float scale = (float)(getBaseContext().getResources().getDisplayMetrics().densityDpi/160.0);
			// scroll so the current hour is at the top; each hour row is 44dp high
			int divisionHeight = (int)(ScheduleView.HOUR_HEIGHT*scale);
			// The scroll offset is the row height times the current local hour; for example, with
			// 88-pixel rows at 9:30 it is 9*88 = 792 pixels.
			int scrollToPosition = divisionHeight*new Date().getHours();
			findViewById(R.id.scrollview).scrollTo(0, scrollToPosition);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction("My Schedule");

		setContentView(R.layout.my_schedule);
		final ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText("My Schedule");
		// This button is index 0 in onItemPressed, which opens a new event.
		actionBar.addRightButton(getResources().getDrawable(com.talnora.android.followme.rheum2014.R.drawable.add_ab), SyncEngine.localizeString(this, "Add"));
		
		ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.dateLayout);
		leftButton = (ImageButton)findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		rightButton = (ImageButton)findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);
		
		View v = findViewById(R.id.shadow);
		// An alpha of 102 out of 255 gives about 40% black, and the overlay starts hidden.
		v.setBackgroundColor(Color.argb(102, 0, 0, 0));
		v.setVisibility(View.GONE);
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		
		// A theme background file in the app files directory is used only if it exists; otherwise,
		// or with no preference, the default cloth drawable is used.
		if (prefs.contains("themeBackground")) {
			String path = ShellUtils.getFilesDir(this) + "/" + prefs.getString("themeBackground", null);
			File f = new File(path);
			
			if (f.exists()) {
				rl.setBackgroundDrawable(Drawable.createFromPath(path));
			}
			else {
				rl.setBackgroundDrawable(getResources().getDrawable(com.talnora.android.followme.rheum2014.R.drawable.cloth_background));
			}
		}
		else {
			rl.setBackgroundDrawable(getResources().getDrawable(com.talnora.android.followme.rheum2014.R.drawable.cloth_background));
		}
		
		Date effectiveDate = FMDatabase.getEffectiveDate(this);
		
		// The view opens on the effective date before the day list below is built.
		scheduleView.setCurrentDate(effectiveDate);
		
		// Long-presses on the schedule then reach onCreateContextMenu with a
		// ScheduleView.ContextMenuInfo.
		registerForContextMenu(scheduleView);
		
		JSONObject show = SyncEngine.getShowRecord(this);
		
		if (show.has("sponsor_logo_url")) {
			Bitmap logo = ImageCaching.imageForURL(this, show.optString("sponsor_logo_url"), false);
			// The sponsor image is set only when imageForURL returns a bitmap; otherwise the
			// layout's default stays.
			if (logo != null) {
				ImageView sponsorLogoView = (ImageView)findViewById(R.id.sponsor);
				sponsorLogoView.setImageBitmap(logo);
				sponsorLogoView.setContentDescription(SyncEngine.localizeString(this, "Sponsor Graphic"));
			}
		}
		
		int numberOfDays = FMDatabase.getNumberOfDays(this);
		
		allDates = new ArrayList<Date>(numberOfDays);
		captions = new String[numberOfDays];
		
		// Adding DAY_OF_MONTH in the show's time zone steps whole calendar days, so a day that
		// crosses a daylight-saving change spans 23 or 25 hours rather than a fixed 24.
		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		Calendar testCal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		testCal.setTime(effectiveDate);
		
		cal.setTime(FMDatabase.getEarliestScheduleDate(this));
		
		SimpleDateFormat dayFormatter = Utils.getDateFormat(this);
		// Captions are formatted in the same zone as the dates, so each label names the day it
		// belongs to.
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		
		for(int i = 0;i < numberOfDays;i++) {
			allDates.add(i, cal.getTime());
			captions[i] = dayFormatter.format(cal.getTime());
			
			// The comparison is exact to the millisecond, so it matches only if the effective date
			// is the earliest date plus a whole number of calendar days.
			if (cal.getTime().equals(testCal.getTime())) {
				((TextView)findViewById(R.id.dateText)).setText(captions[i]);
				currentDay = i;
			}
			
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		actionBar.setOnItemPressedListener(this);
		
		final Handler handler = new Handler();
		handler.postDelayed(scrollDown, 10);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Arrows can be shown or hidden only now that currentDay and captions are set.
		updateButtonVisibility();
	}
	
	@Override
	protected void onResume() {
		ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		// Drops cached schedule data and asks for a redraw each time the activity returns to the
		// foreground.
		scheduleView.resetCache();
		scheduleView.invalidate();
		scheduleView.postInvalidate();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		scheduleView.resetCache();
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_NEW_EVENT:
			createNewEvent();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_NEW_EVENT, 0, R.string.new_event).setIcon(android.R.drawable.ic_menu_add);
		
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the schedule view gets this menu; any other view goes to the default handling.
		if (v.getId() == R.id.schedule) {
			ScheduleView.ContextMenuInfo info = (ScheduleView.ContextMenuInfo)menuInfo;
			contextMenuRowid = info.rowid;
			
			Cursor items = UserDatabase.getDatabase(this).rawQuery("SELECT scheduleServerId, rowid FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(contextMenuRowid) });
			// No matching row, or an empty or null scheduleServerId, is treated as an event, and
			// it always gets both View and Remove.
			if (!items.moveToFirst() || items.isNull(0) || items.getString(0).length() <= 0) {
				menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Event"));
					
				menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Event", "Remove Event"));
			}
			else {
				// Otherwise the row is a bookmark of a schedules entry, and removal stays allowed
				// unless that entry's allowAddToSchedule is not 1; if no entry is found, removal
				// is allowed.
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.allowAddToSchedule FROM schedules WHERE serverId = ?", new String[] { items.getString(0) });
				boolean allowRemove = true;
				if (c.moveToFirst()) {
					if (c.getInt(0) == 1) {
						allowRemove = true;
					}
					else {
						allowRemove = false;
					}
				}
				c.close();
				
				menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Bookmark"));

				if (allowRemove) {
					menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Bookmark", "Remove Bookmark"));
				}
			}
			
		}
		else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_VIEW_EVENT:
			ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
			// contextMenuRowid was saved when the menu was built.
			sv.openEventWithRowid(contextMenuRowid);
			break;
		case MENU_REMOVE_EVENT:
			sv = (ScheduleView)findViewById(R.id.schedule);
			sv.removeEventWithRowid(contextMenuRowid);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == leftButton.getId()) {
			// Each bound check keeps currentDay within the captions range, even when a hidden
			// arrow still receives a click.
			if (currentDay > 0) {
				selectDate(currentDay-1);
			}
		}
		else if (v.getId() == rightButton.getId()) {
			if (currentDay < captions.length-1) {
				selectDate(currentDay+1);
			}
		}
	}
	
	private void updateButtonVisibility() {
		// The arrow at each end is hidden, and with a single day both are hidden. A visible
		// arrow's content description is the caption of the day it leads to.
		if (currentDay == captions.length-1) {
			rightButton.setVisibility(View.INVISIBLE);
		}
		else {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setContentDescription(captions[currentDay+1]);
		}
		
		if (currentDay == 0) {
			leftButton.setVisibility(View.INVISIBLE);
		}
		else {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setContentDescription(captions[currentDay-1]);
		}
	}
	
}
