/*
 * Turns the chosen free block into two spinners. onCreate lists start times in 15-minute steps,
 * and each start selection rebuilds the length spinner through updateLengths, so only lengths that
 * end inside the block are offered. startTimes and lengths hold the values behind the spinner
 * rows, matched by index, and sendRequest reads them back by the selected positions. Whether
 * meetingId is set decides which fields onCreate hides and which table sendRequest writes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in a meeting request for a free block picked on MeetingSchedule. Extras: "meetingjson"
 * ({start_time, end_time} in epoch ms), "exhibitorserverid", "attendeeid" (null when any staff
 * member will do) and, to propose a new time for an existing meeting, "meetingid". The user picks
 * a start time inside the block, a length and, for a new request, a topic and location.
 *
 * A new request becomes an unsynced meetings row, which the next user upload sends as
 * requestMeetings; a new time for an existing meeting becomes an unsynced meetingResponses row
 * with that date. Either way the upload is started at once and RESULT_OK is returned.
 */
public class MeetingRequestDetail extends TimedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * One minute in milliseconds, the unit of blockStart and blockEnd. STEP_MINUTES and LENGTHS
	 * are multiplied by it before being compared with the block.
	 */
	private static final long MINUTE = 60 * 1000;
	/** Start times are offered in steps of this many minutes. */
	private static final int STEP_MINUTES = 15;
	/**
	 * Meeting lengths in minutes, in ascending order. updateLengths keeps the ones that end by
	 * blockEnd, so the spinner rows stay ascending.
	 */
	private static final int[] LENGTHS = { 15, 30, 45, 60, 90, 120 };

	private String exhibitorServerId;
	private String attendeeId;
	private String meetingId;
	private String exhibitorName;
	/**
	 * Bounds of the chosen free block in epoch milliseconds, read from the meetingjson extra.
	 */
	private long blockStart;
	private long blockEnd;

	/**
	 * Values behind the spinner rows, matched by index: startTimes in epoch ms for startSpinner,
	 * lengths in minutes for lengthSpinner. lengths is rebuilt on every start change.
	 */
	private ArrayList<Long> startTimes = new ArrayList<Long>();
	private ArrayList<Integer> lengths = new ArrayList<Integer>();

	private Spinner startSpinner;
	private Spinner lengthSpinner;
	private EditText etTopic;
	private EditText etLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_request_detail);

		Bundle extras = getIntent().getExtras();
		exhibitorServerId = extras.getString("exhibitorserverid");
		attendeeId = extras.getString("attendeeid");
		meetingId = extras.getString("meetingid");
		// If the block does not parse or lacks either time, the screen ends before any view is set
		// up, and the result stays at the platform default, RESULT_CANCELED.
		try {
			JSONObject block = new JSONObject(extras.getString("meetingjson"));
			blockStart = block.getLong("start_time");
			blockEnd = block.getLong("end_time");
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}

		setTimedAction("Meeting Request");
		setTimedId(exhibitorServerId);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Meeting Request"));

		exhibitorName = "";
		// This name is shown here and is also stored as the meeting's name in sendRequest. It
		// stays empty when the exhibitor row or its name is missing.
		Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { exhibitorServerId });
		if (exhibitor.moveToFirst() && !exhibitor.isNull(0)) {
			exhibitorName = exhibitor.getString(0);
		}
		exhibitor.close();
		((TextView) findViewById(R.id.tvExhibitor)).setText(exhibitorName);

		((TextView) findViewById(R.id.tvEmployee)).setText(SyncEngine.localizeString(this, "Meeting With") + ":");
		// The person was fixed by the attendeeid extra before this screen, so the field only
		// displays the name and cannot be edited.
		EditText etEmployeeName = (EditText) findViewById(R.id.etEmployeeName);
		etEmployeeName.setText(staffName());
		etEmployeeName.setEnabled(false);

		((TextView) findViewById(R.id.tvTopic)).setText(SyncEngine.localizeString(this, "Topic") + ":");
		etTopic = (EditText) findViewById(R.id.etTopic);
		TextView tvTopicUneditable = (TextView) findViewById(R.id.tvTopicUneditable);
		((TextView) findViewById(R.id.tvLocation)).setText(SyncEngine.localizeString(this, "Location") + ":");
		etLocation = (EditText) findViewById(R.id.etLocation);
		((TextView) findViewById(R.id.tvDate)).setText(SyncEngine.localizeString(this, "Time") + ":");
		((TextView) findViewById(R.id.tvLength)).setText(SyncEngine.localizeString(this, "Length") + ":");

		startSpinner = (Spinner) findViewById(R.id.schDate);
		lengthSpinner = (Spinner) findViewById(R.id.spinner);

		if (meetingId != null) {
			// A new time for a meeting that exists: its topic, place and length stay as they are.
			String topic = "";
			Cursor meeting = UserDatabase.getDatabase(this).rawQuery("SELECT topic FROM meetings WHERE serverId = ?", new String[] { meetingId });
			if (meeting.moveToFirst() && !meeting.isNull(0)) {
				topic = meeting.getString(0);
			}
			meeting.close();
			// Only the topic stays visible, read-only. In this mode sendRequest never reads the
			// hidden location and length fields.
			etTopic.setVisibility(View.GONE);
			tvTopicUneditable.setText(topic);
			tvTopicUneditable.setVisibility(View.VISIBLE);
			findViewById(R.id.tvLocation).setVisibility(View.GONE);
			etLocation.setVisibility(View.GONE);
			findViewById(R.id.tvLength).setVisibility(View.GONE);
			lengthSpinner.setVisibility(View.GONE);
		} else {
			etTopic.setHint(SyncEngine.localizeString(this, "Topic"));
			etLocation.setHint(SyncEngine.localizeString(this, "Location"));
		}

		// Labels use the show's time zone from FMDatabase, so the listed times match the show
		// rather than the device's own zone.
		SimpleDateFormat format = Utils.getDateTimeFormat(this);
		format.setTimeZone(FMDatabase.getTimeZone(this));
		ArrayList<String> startLabels = new ArrayList<String>();
		// The block start is always offered; each later start is offered only if a full step still
		// fits before blockEnd. A block from 10:00 to 11:00 gives 10:00, 10:15, 10:30 and 10:45;
		// 11:00 is left out because 11:15 is past the end. A block shorter than one step yields
		// just its start.
		for (long start = blockStart; start == blockStart || start + STEP_MINUTES * MINUTE <= blockEnd; start += STEP_MINUTES * MINUTE) {
			startTimes.add(start);
			startLabels.add(format.format(new Date(start)));
		}
		ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, startLabels);
		startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		startSpinner.setAdapter(startAdapter);
		startSpinner.setOnItemSelectedListener(this);
		// Fills the length spinner for the first start before the user selects anything, so
		// lengths is never empty when sendRequest reads it.
		updateLengths(0);

		Button btnSchedule = (Button) findViewById(R.id.btnSchedule);
		btnSchedule.setText(SyncEngine.localizeString(this, meetingId != null ? "Propose New Time" : "Request Meeting"));
		btnSchedule.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setText(SyncEngine.localizeString(this, "Cancel"));
		btnCancel.setOnClickListener(this);

		// Preset so that the back key reports a cancel; only sendRequest sets RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * The staff member's name from the people table, or "any available staff member".
	 */
	private String staffName() {
		String name = null;
		// An empty attendee id is treated the same as none.
		if (attendeeId != null && attendeeId.length() > 0) {
			Cursor person = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM people WHERE attendee_id = ?", new String[] { attendeeId });
			if (person.moveToFirst()) {
				name = person.getString(0);
			}
			person.close();
			// A missing person row or a blank name falls back to a generic label.
			if (name == null || name.length() == 0) {
				name = SyncEngine.localizeString(this, "Staff Member");
			}
		} else {
			name = SyncEngine.localizeString(this, "Any Available Staff Member");
		}
		return name;
	}

	/**
	 * Offers the lengths that fit between the chosen start and the end of the block; a block
	 * shorter than the shortest length offers just its own length.
	 */
	private void updateLengths(int startIndex) {
		long start = startTimes.get(startIndex);
		// Remembers the length chosen so far, so it can be kept if the new start still allows it.
		// A position of -1, meaning nothing is selected, reads the first row. On the first call
		// there is nothing to keep.
		int previous = lengths.isEmpty() ? 0 : lengths.get(lengthSpinner.getSelectedItemPosition() < 0 ? 0 : lengthSpinner.getSelectedItemPosition());
		lengths.clear();
		ArrayList<String> labels = new ArrayList<String>();
		for (int length : LENGTHS) {
			// A length is offered only if the meeting would end by blockEnd. Starting at 10:30 in
			// a block ending at 11:00 keeps 15 and 30 minutes.
			if (start + length * MINUTE <= blockEnd) {
				lengths.add(length);
				labels.add(Utils.getDurationAsString(this, length));
			}
		}
		if (lengths.isEmpty()) {
			// Used when the start is too close to blockEnd for even 15 minutes: the remaining
			// whole minutes, at least 1. A block from 10:00 to 10:10 offers a single 10-minute
			// length.
			int length = (int) Math.max(1, (blockEnd - start) / MINUTE);
			lengths.add(length);
			labels.add(Utils.getDurationAsString(this, length));
		}
		ArrayAdapter<String> lengthAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		lengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lengthSpinner.setAdapter(lengthAdapter);
		// Suppose 30 minutes was chosen and the start then moves to 10:45 in a block ending at
		// 11:00. 30 is no longer in lengths, so the selection goes back to the first row.
		int keep = lengths.indexOf(previous);
		lengthSpinner.setSelection(keep >= 0 ? keep : 0);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Each start change rebuilds the length choices for that start.
		updateLengths(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		updateLengths(0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.btnSchedule) {
			sendRequest();
		}
	}

	private void sendRequest() {
		// getSelectedItemPosition returns -1 when nothing is selected; the first start is used
		// then.
		int startIndex = Math.max(0, startSpinner.getSelectedItemPosition());
		Date start = new Date(startTimes.get(startIndex));

		if (meetingId != null) {
			ContentValues response = new ContentValues();
			response.put("meetingId", meetingId);
			// The proposal leaves the response column NULL and carries only the new date, marked
			// unsynced for the upload.
			response.putNull("response");
			response.put("date", SyncEngine.serverShortDate(start));
			response.put("synced", 0);
			UserDatabase.getDatabase(this).insert("meetingResponses", null, response);
			UserDatabase.logAction(this, "Proposed Meeting Time", meetingId);
		} else {
			String topic = etTopic.getText().toString().trim();
			// Only a new request needs a topic. The toast keeps the screen open with what was
			// typed.
			if (topic.length() == 0) {
				Toast.makeText(this, SyncEngine.localizeString(this, "meetingTopicRequired", "Please enter a topic for the meeting."), Toast.LENGTH_LONG).show();
				return;
			}
			// Read by the selected position, with -1 mapped to the first row as for the start. The
			// location may be left empty.
			int length = lengths.get(Math.max(0, lengthSpinner.getSelectedItemPosition()));
			ContentValues meeting = new ContentValues();
			meeting.put("status", "pending");
			meeting.put("name", exhibitorName);
			meeting.put("duration", length);
			meeting.put("location", etLocation.getText().toString().trim());
			meeting.put("date", SyncEngine.serverShortDate(start));
			meeting.put("exhibitorServerId", exhibitorServerId);
			// A null attendeeId is stored as NULL when any available staff member will do.
			meeting.put("attendeeId", attendeeId);
			meeting.put("topic", topic);
			meeting.put("synced", 0);
			meeting.put("hidden", 0);
			UserDatabase.getDatabase(this).insert("meetings", null, meeting);
			UserDatabase.logAction(this, "Requested Meeting", exhibitorServerId);
		}

		// Starts the upload with the application context, because this activity finishes a few
		// lines below.
		SyncEngine.backgroundUpdateUserInformation(getApplicationContext(), null);
		Toast.makeText(this, SyncEngine.localizeString(this, "meetingRequestSent", "Your meeting request has been sent."), Toast.LENGTH_LONG).show();
		// The caller sees RESULT_OK only after a row was written.
		setResult(Activity.RESULT_OK);
		finish();
	}
}
