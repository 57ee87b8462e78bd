/*
 * Shows a friend's schedule in a ScheduleView with a day spinner. onCreate titles the screen with
 * the friend's first name, points the view at that friend and the effective date, then collects
 * the distinct days that have the friend's non-deleted items or the user's own items into parallel
 * lists of Dates and captions. Choosing a spinner entry shows that day. A delayed runnable scrolls
 * to the current hour, and a one-time dialog, remembered in preferences, explains the red items.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.rheum2014.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class FriendSchedule extends TimedActivity implements AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Parallel to the spinner captions: entry i is the day start for caption i, so a spinner
	 * position indexes it directly.
	 */
	private ArrayList<Date> allDates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			final Bundle extras = getIntent().getExtras();
			// The intent must carry "friendserverid"; a friends row with that server id is assumed
			// to exist for the title lookup.
			final String friendServerId = extras.getString("friendserverid");
			setTimedAction("Friend Schedule: "+ friendServerId);
			setContentView(R.layout.my_schedule);
			Cursor name = UserDatabase.getDatabase(FriendSchedule.this).rawQuery("SELECT firstName FROM friends WHERE serverId = ?", new String[] {friendServerId});
			name.moveToFirst();
			ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
			actionBar.setText(name.getString(0));
			actionBar.clearButtons();
			name.close();
			ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
			scheduleView.setFriendServerId(friendServerId);
			scheduleView.setCurrentDate(FMDatabase.getEffectiveDate(this));
			Spinner spinner = (Spinner) findViewById(R.id.daypicker);
			spinner.setVisibility(View.VISIBLE);
			findViewById(R.id.leftButton).setVisibility(View.GONE);
			findViewById(R.id.rightButton).setVisibility(View.GONE); 
			ArrayList<String> captions = new ArrayList<String>();
			SimpleDateFormat dayFormatter = Utils.getDateFormat(this);
			dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			allDates = new ArrayList<Date>();
			// UNION ALL merges the friend's dates with the user's own in ascending order, so the
			// spinner is chronological and also lists days on which only the user has items.
			Cursor events = UserDatabase.getDatabase(this).rawQuery("SELECT date FROM friendScheduleItems WHERE friendId = ? AND deleted != 1 UNION ALL SELECT date FROM userScheduleItems WHERE isDeleted != 1 order by DATE", new String[] {friendServerId});
			while(events.moveToNext()) {
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				// Stored dates are seconds since the epoch; multiplying by 1000 gives the
				// milliseconds that Date expects.
				Date eventStart = new Date(events.getLong(0) * 1000);
				cal.setTime(eventStart);
				// Hour and minute are cleared in the schedule's time zone, so events at 09:00 and
				// 14:00 on one day give the same Date and produce only one spinner entry.
				cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
				cal.set(GregorianCalendar.MINUTE, 0);
				if (!allDates.contains(cal.getTime())) {
					
					allDates.add(cal.getTime());
					captions.add(dayFormatter.format(eventStart));
				}
			}
			events.close();
			actionBar.setOnItemPressedListener(this);
			ArrayAdapter<String> dates = new ArrayAdapter<String>(this,
				        android.R.layout.simple_spinner_item, captions);
			dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setOnItemSelectedListener(this);
			spinner.setAdapter(dates);
			spinner.setSelection(0);
			Handler handler = new Handler();
		    // A 10 ms delay lets the layout run first, so the scroll view has a height to scroll
		    // within.
		    handler.postDelayed(scrollDown, 10);

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This sits outside the try, so the first-visit dialog still appears even when setup above
		// failed.
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		boolean toast = prefs.getBoolean("friendsScheduleToastDisplayed", false);
		if (!toast) {
			SharedPreferences.Editor e = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit();
			e.putBoolean("friendsScheduleToastDisplayed", true);
			e.commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, SyncEngine.localizeString(this, "Viewing %%Friend%%'s Schedule")));
			builder.setMessage(SyncEngine.localizeString(this, "About My Friend's Schedule.", "Your %%Friend%%'s scheduled items are displayed in red."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
			});
			builder.show();
		}
		
		
		
	}
	
	/**
	 * The cache is cleared and the view redrawn on return, so items changed on other screens are
	 * shown.
	 */
	protected void onResume() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		scheduleView.resetCache();
		scheduleView.postInvalidate();
		super.onResume();
	}
	protected void onStop() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		scheduleView.resetCache();
		super.onStop();
	}
	
	final Runnable scrollDown = new Runnable() {
        @Override
		public void run() {
    		final float dDensity = getBaseContext().getResources().getDisplayMetrics().densityDpi;
    		// Dividing densityDpi by 160 turns dp into pixels, e.g. 320 dpi gives a scale of 2, so
    		// the result below is in pixels.
    		float scale = dDensity/160;
        	// height of one hour row in the schedule view, in dp
        	final int hourScaledHeight = (int)(ScheduleView.HOUR_HEIGHT*scale);


    		Date dateCurrentDate = new Date();
    		// The hour comes from the device's default time zone, not from the schedule's zone; at
    		// 14:00 with a scale of 2, the view scrolls to 14 × (int)(HOUR_HEIGHT × 2).
    		int currentHour = dateCurrentDate.getHours();
    		int scrollY = hourScaledHeight * currentHour;
    		View scroll = findViewById(R.id.scrollview);
    		scroll.scrollTo(0, scrollY);
        }
    };

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		// Positions match allDates because both lists were filled in the same loop.
		scheduleView.setCurrentDate(allDates.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * The action bar buttons were cleared in onCreate, so there is nothing to handle here.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
	}
}
