/*
 * Lets the user fill in a personal schedule item's name, place, notes, start and end, then writes
 * it to the user database's userScheduleItems. onCreate either loads an existing row with loadItem
 * or picks default times, and then links an exhibitor if one is known with setupExhibitor.
 * loadItem must run first, because it can find the exhibitor from the saved row. The start and end
 * calendars are shared by the picker dialogs, updateDateButtons and save, and every time is shown
 * in the show's time zone. Without "editable", every field and the Save and remove buttons stay
 * off, so the screen only shows the item.
 */
package com.talnora.android.followme;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Creates or edits one of the user's own schedule items: a new one on the day "date" (ms), or the
 * row "rowid" of userScheduleItems; "exhibitor" (an exhibitors rowid) makes it a visit to that
 * exhibitor. Saving marks the item for the next sync and answers RESULT_OK with "currentDate"
 * (ms), the item's start, which the schedule then shows.
 */
public class EditEvent extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener, View.OnClickListener {

	/** The colour of the user's own items in the schedule. */
	static final int OWN_EVENT_COLOR = 8385;

	/**
	 * Row of userScheduleItems being edited; 0 means a new item, and save sets it to the inserted
	 * row's id.
	 */
	private long rowid = 0;
	/**
	 * The exhibitors rowid linked to the item, where 0 means none; it comes from the extra or, for
	 * a saved item, from its exhibitorServerId.
	 */
	private long exhibitorRowid = 0;
	/**
	 * The exhibitor's serverId as stored in the item row; null means the item has no exhibitor.
	 */
	private String exhibitorServerId;
	private boolean editable;
	/**
	 * Start and end of the item in the show's time zone; the pickers change them in place, and
	 * save derives date and duration from them.
	 */
	private Calendar start;
	private Calendar end;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private EditText what, where, notes;
	private Button startDate, startTime, endDate, endTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_schedule_item);
		setTimedAction("Edit Event");

		Bundle extras = getIntent().getExtras();
		// With no extras at all, every lookup below returns its default, so the screen opens as a
		// new, read-only item.
		if (extras == null) {
			extras = new Bundle();
		}
		editable = extras.getBoolean("editable", false);
		rowid = extras.getLong("rowid", 0);
		exhibitorRowid = extras.getLong("exhibitor", 0);

		// Both calendars and both formats use the show's time zone, so the buttons show the show's
		// local times whatever zone the phone is in.
		start = new GregorianCalendar(FMDatabase.getTimeZone(this));
		end = new GregorianCalendar(FMDatabase.getTimeZone(this));
		dateFormat = Utils.getDateFormat(this);
		dateFormat.setTimeZone(FMDatabase.getTimeZone(this));
		timeFormat = Utils.getTimeFormat(this);
		timeFormat.setTimeZone(FMDatabase.getTimeZone(this));

		what = (EditText) findViewById(R.id.what);
		where = (EditText) findViewById(R.id.where);
		notes = (EditText) findViewById(R.id.notes);
		what.setHint(SyncEngine.localizeString(this, "Event Name"));
		where.setHint(SyncEngine.localizeString(this, "Location"));
		notes.setHint(SyncEngine.localizeString(this, "Notes"));
		((TextView) findViewById(R.id.Notes)).setText(SyncEngine.localizeString(this, "Notes"));
		((TextView) findViewById(R.id.from)).setText(SyncEngine.localizeString(this, "From"));
		((TextView) findViewById(R.id.to)).setText(SyncEngine.localizeString(this, "To"));

		// For an existing item, loadItem may also fill exhibitorRowid from the row's
		// exhibitorServerId, so it has to run before the exhibitor check below.
		if (rowid > 0) {
			loadItem();
		} else {
			// A new item starts at 9:00 on the given day, or on the hour after the given time
			start.setTimeInMillis(extras.getLong("date", System.currentTimeMillis()));
			// For example, a day passed as midnight gives 9:00 to 10:00, while a time of 14:20
			// gives 15:00 to 16:00.
			if (start.get(Calendar.HOUR_OF_DAY) == 0 && start.get(Calendar.MINUTE) == 0) {
				start.set(Calendar.HOUR_OF_DAY, 9);
			} else {
				start.add(Calendar.HOUR_OF_DAY, 1);
				start.set(Calendar.MINUTE, 0);
			}
			// Seconds and milliseconds are cleared so that the stored start and the minute
			// duration come out whole.
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.HOUR_OF_DAY, 1);
		}
		// setupExhibitor runs after loading and fills the name and place only when rowid is 0, so
		// a saved item keeps its own text.
		if (exhibitorRowid > 0) {
			setupExhibitor();
		} else {
			findViewById(R.id.rlExhibitor).setVisibility(View.GONE);
		}

		startDate = (Button) findViewById(R.id.start_date_btn);
		startTime = (Button) findViewById(R.id.start_time_btn);
		endDate = (Button) findViewById(R.id.end_date_btn);
		endTime = (Button) findViewById(R.id.end_time_btn);
		startDate.setOnClickListener(this);
		startTime.setOnClickListener(this);
		endDate.setOnClickListener(this);
		endTime.setOnClickListener(this);
		updateDateButtons();

		Button delete = (Button) findViewById(R.id.delete_btn);
		delete.setText(SyncEngine.localizeString(this, "Remove Event"));
		delete.setOnClickListener(this);
		// Only an item that is already saved can be removed, and only when editing is allowed.
		delete.setVisibility(rowid > 0 && editable ? View.VISIBLE : View.GONE);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, rowid > 0 ? "Edit Event" : "New Event"));
		if (editable) {
			actionBar.addRightButton(SyncEngine.localizeString(this, "Save"));
		}
		actionBar.setLeftButton(SyncEngine.localizeString(this, "Cancel"));
		actionBar.setOnItemPressedListener(this);

		what.setEnabled(editable);
		where.setEnabled(editable);
		notes.setEnabled(editable);
		startDate.setEnabled(editable);
		startTime.setEnabled(editable);
		endDate.setEnabled(editable);
		endTime.setEnabled(editable);
	}

	private void loadItem() {
		// date is read in seconds and duration in minutes, and either may be fractional; for
		// example, duration 90 puts end 5,400,000 ms after start.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT name, location, notes, date, duration, exhibitorServerId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(rowid) });
		// If the row is missing, the fields stay empty and start and end keep the current time.
		if (c.moveToFirst()) {
			what.setText(c.getString(0));
			where.setText(c.getString(1));
			notes.setText(c.getString(2));
			start.setTimeInMillis((long) (c.getDouble(3) * 1000));
			end.setTimeInMillis(start.getTimeInMillis() + (long) (c.getDouble(4) * 60 * 1000));
			exhibitorServerId = c.getString(5);
		}
		c.close();
		// An exhibitor extra wins; otherwise the stored serverId is turned back into a rowid,
		// which stays 0 if no exhibitors row has that serverId.
		if (exhibitorServerId != null && exhibitorRowid == 0) {
			Cursor e = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { exhibitorServerId });
			if (e.moveToFirst()) {
				exhibitorRowid = e.getLong(0);
			}
			e.close();
		}
	}

	/**
	 * A visit to an exhibitor is named after it and placed at its booths; its row opens the
	 * exhibitor.
	 */
	private void setupExhibitor() {
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name, serverId, boothNumbers FROM exhibitors WHERE rowid = ?", new String[] { Long.toString(exhibitorRowid) });
		if (c.moveToFirst()) {
			exhibitorServerId = c.getString(1);
			// The exhibitor name is looked up for the language saved in Prefs.
			String language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
			String name = Utils.getExhibitorTranslation(this, "name", c.getString(0), language, Long.toString(exhibitorRowid));
			((TextView) findViewById(R.id.tvExhibitorLabel)).setText(SyncEngine.localizeString(this, "Exhibitor"));
			((TextView) findViewById(R.id.tvExhibitorTitle)).setText(name);
			findViewById(R.id.rlExhibitor).setOnClickListener(this);
			// Only a new item is prefilled with the exhibitor's name and booths; a saved item
			// keeps what the user wrote.
			if (rowid == 0) {
				what.setText(name);
				if (!c.isNull(2)) {
					where.setText(c.getString(2));
				}
			}
		} else {
			// An exhibitor rowid with no matching row hides the exhibitor row, and
			// exhibitorServerId keeps any value loadItem found.
			findViewById(R.id.rlExhibitor).setVisibility(View.GONE);
		}
		c.close();
	}

	/**
	 * Called after each change of start or end, so the four buttons show the current values.
	 */
	private void updateDateButtons() {
		startDate.setText(dateFormat.format(start.getTime()));
		startTime.setText(timeFormat.format(start.getTime()));
		endDate.setText(dateFormat.format(end.getTime()));
		endTime.setText(timeFormat.format(end.getTime()));
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.start_date_btn) {
			pickDate(start);
		} else if (id == R.id.start_time_btn) {
			pickTime(start);
		} else if (id == R.id.end_date_btn) {
			pickDate(end);
		} else if (id == R.id.end_time_btn) {
			pickTime(end);
		} else if (id == R.id.delete_btn) {
			// Removal only flags the row and clears synced so that the next sync carries the
			// deletion; the row itself stays in the table.
			UserDatabase.getDatabase(this).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowid = ?", new String[] { Long.toString(rowid) });
			UserDatabase.logAction(this, "Removed Personal Event", Long.toString(rowid));
			// The caller still gets the item's start, so it can go back to that day.
			finishWithDate();
		} else if (id == R.id.rlExhibitor) {
			Intent i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", exhibitorRowid);
			startActivity(i);
		}
	}

	/**
	 * Moving the start keeps the item's length; an end before the start is moved with it.
	 */
	private void pickDate(final Calendar which) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The length is measured before the change; for example, a 9:00 to 10:30 item
				// whose start moves to the next day still lasts 90 minutes.
				long length = end.getTimeInMillis() - start.getTimeInMillis();
				// Only year, month and day change; the hour and minute of that calendar stay as
				// they were.
				which.set(year, month, day);
				if (which == start) {
					end.setTimeInMillis(start.getTimeInMillis() + Math.max(length, 0));
				}
				updateDateButtons();
			}
		}, which.get(Calendar.YEAR), which.get(Calendar.MONTH), which.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void pickTime(final Calendar which) {
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				long length = end.getTimeInMillis() - start.getTimeInMillis();
				// Changing the end never moves the start; save refuses an end that is not after
				// the start.
				which.set(Calendar.HOUR_OF_DAY, hour);
				which.set(Calendar.MINUTE, minute);
				if (which == start) {
					end.setTimeInMillis(start.getTimeInMillis() + Math.max(length, 0));
				}
				updateDateButtons();
			}
		}, which.get(Calendar.HOUR_OF_DAY), which.get(Calendar.MINUTE), false).show();
	}

	public void onItemPressed(ActionBar bar, int index) {
		// Index -1 is handled as Cancel and 0 as Save; the editable check keeps a read-only screen
		// from saving.
		if (index == -1) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (index == 0 && editable) {
			save();
		}
	}

	private void save() {
		String name = what.getText().toString().trim();
		// The name is trimmed, so a name of only spaces is refused; location and notes are stored
		// untrimmed.
		if (name.length() == 0) {
			Toast.makeText(this, SyncEngine.localizeString(this, "Please enter a name for this event."), Toast.LENGTH_SHORT).show();
			return;
		}
		// A start and end that are equal are refused too.
		if (!end.after(start)) {
			Toast.makeText(this, SyncEngine.localizeString(this, "The event must end after it starts."), Toast.LENGTH_SHORT).show();
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("location", where.getText().toString());
		cv.put("notes", notes.getText().toString());
		// date is stored in epoch seconds and duration in whole minutes, and integer division
		// drops leftover seconds, so 90 minutes 30 seconds is stored as 90.
		cv.put("date", start.getTimeInMillis() / 1000);
		// minutes
		cv.put("duration", (end.getTimeInMillis() - start.getTimeInMillis()) / 60000);
		cv.put("exhibitorServerId", exhibitorServerId);
		// Setting synced to 0 on every save marks the row for upload at the next sync.
		cv.put("synced", 0);
		// An update leaves the row's colour and flags as they were; only a new row gets them set.
		if (rowid > 0) {
			UserDatabase.getDatabase(this).update("userScheduleItems", cv, "rowid = ?", new String[] { Long.toString(rowid) });
			UserDatabase.logAction(this, "Edited Personal Event", Long.toString(rowid));
		} else {
			cv.put("color", OWN_EVENT_COLOR);
			cv.put("isExternal", 0);
			cv.put("isFromServer", 0);
			cv.put("isDeleted", 0);
			rowid = UserDatabase.getDatabase(this).insert("userScheduleItems", null, cv);
			// The addition is logged with the exhibitor's serverId, which is null for an item
			// without an exhibitor.
			UserDatabase.logAction(this, "Added Personal Event", exhibitorServerId);
		}
		finishWithDate();
	}

	private void finishWithDate() {
		Intent result = new Intent();
		result.putExtra("currentDate", start.getTimeInMillis());
		setResult(RESULT_OK, result);
		finish();
	}
}
