package com.talnora.android.followme;

import android.app.Activity;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the exhibitor's staff members who still have free meeting time (from the cached
 * exhibitors_staff answer, SyncEngine.getMeetingJSON), led by "any available staff member" when
 * there is more than one. A row opens MeetingSchedule for that person, or for all of them; when a
 * request is sent there, this screen closes too.
 */
public class MeetingEmployeeList extends TimedListActivity implements AdapterView.OnItemClickListener {

	/** One row: attendeeId is null for "any available staff member". */
	private static class Employee {
		String attendeeId;
		String name;
		String title;
	}

	private String exhibitorServerId;
	private ArrayList<Employee> employees = new ArrayList<Employee>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_employee_list);

		exhibitorServerId = getIntent().getStringExtra("exhibitorserverid");
		setTimedAction("Meeting Employee List");
		setTimedId(exhibitorServerId);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Request Meeting"));

		TextView descriptive = (TextView) findViewById(R.id.descriptive);
		descriptive.setText(SyncEngine.localizeString(this, "meetingEmployeeListDescription", "Choose the staff member you would like to meet with."));

		loadEmployees();
		setListAdapter(new EmployeeAdapter(this));
		getListView().setOnItemClickListener(this);
	}

	private void loadEmployees() {
		JSONArray staff = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		// No cached answer leaves the list empty.
		if (staff == null) {
			return;
		}
		ArrayList<Employee> available = new ArrayList<Employee>();
		for (int i = 0; i < staff.length(); i++) {
			JSONObject member = staff.optJSONObject(i);
			// Someone without meeting_slots is not offered at all.
			if (member == null || member.optJSONArray("meeting_slots") == null) {
				continue;
			}
			// optString gives "" for a missing attendee_id, which still counts as a person, not as
			// the "any" row.
			String attendeeId = member.optString("attendee_id");
			// Missing busy_slots is treated as no confirmed meetings.
			JSONArray busy = member.optJSONArray("busy_slots");
			// Only people with time left after their confirmed meetings are offered.
			ArrayList<Utils.MeetingBlock> free = MeetingSchedule.handleConflicts(
					MeetingSchedule.convertToMeetingBlock(member.optJSONArray("meeting_slots"), attendeeId),
					MeetingSchedule.convertToMeetingBlock(busy != null ? busy : new JSONArray(), attendeeId),
					attendeeId);
			// A slot that a busy block covers exactly comes back with no length left.
			boolean hasFreeTime = false;
			for (Utils.MeetingBlock block : free) {
				// A block without both ends, or of no length, is not free time.
				if (block.start != null && block.end != null && block.end.after(block.start)) {
					hasFreeTime = true;
				}
			}
			if (!hasFreeTime) {
				continue;
			}
			Employee employee = new Employee();
			employee.attendeeId = attendeeId;
			// No matching person leaves name and title null; the name falls back below.
			Cursor person = FMDatabase.getDatabase(this).rawQuery("SELECT name, title FROM people WHERE attendee_id = ?", new String[] { attendeeId });
			if (person.moveToFirst()) {
				employee.name = person.getString(0);
				employee.title = person.getString(1);
			}
			person.close();
			// Staff are attendees: their names come from the people table.
			if (employee.name == null || employee.name.length() == 0) {
				employee.name = SyncEngine.localizeString(this, "Staff Member");
			}
			available.add(employee);
		}
		// The "any" row is added only for two or more people and goes first, so list positions
		// include it.
		if (available.size() > 1) {
			Employee any = new Employee();
			any.name = SyncEngine.localizeString(this, "Any Available Staff Member");
			employees.add(any);
		}
		employees.addAll(available);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Employee employee = employees.get(position);
		Intent i = new Intent(this, MeetingSchedule.class);
		i.putExtra("exhibitorserverid", exhibitorServerId);
		// Without attendeeid MeetingSchedule works with all the staff.
		if (employee.attendeeId != null) {
			i.putExtra("attendeeid", employee.attendeeId);
		}
		// Any RESULT_OK counts in onActivityResult; the request code is not checked.
		startActivityForResult(i, 0);
		parent.clearFocus();
	}

	/**
	 * MeetingSchedule answers RESULT_OK once a request was made; this screen is then done too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Passes the success on, so the screen that opened this one can close as well.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private class EmployeeAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		EmployeeAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return employees.size();
		}

		@Override
		public Object getItem(int position) {
			return employees.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the id; attendee ids are strings.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = inflater.inflate(R.layout.meeting_employee_list_item, parent, false);
			}
			Employee employee = employees.get(position);
			((TextView) row.findViewById(R.id.empname)).setText(employee.name);
			TextView title = (TextView) row.findViewById(R.id.emptitle);
			// Rows are reused, so visibility is set both ways; an empty title is hidden.
			if (employee.title != null && employee.title.length() > 0) {
				title.setText(employee.title);
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.GONE);
			}
			return row;
		}
	}
}
