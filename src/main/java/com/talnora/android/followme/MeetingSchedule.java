/*
 * Shows an exhibitor's free meeting times on a day-by-day schedule and opens a request screen when
 * the user picks a slot. onCreate loads the exhibitor's staff JSON through getAttendeeInfo and
 * turns each member's "meeting_slots" and "busy_slots" into MeetingBlock lists with
 * convertToMeetingBlock. handleConflicts then cuts busy time out of the free slots. With an
 * "attendeeid" extra only that member's slots are shown; otherwise every member's slots are pooled
 * and joined by mergeBlocks. A chosen block comes back through eventScheduled, and an OK result
 * from the request screen finishes this screen with OK too.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.Utils.MeetingBlock;
import com.talnora.android.followme.Utils.ScheduleListener;
import com.talnora.android.followme.rheum2014.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingSchedule extends TimedActivity implements OnItemSelectedListener, ScheduleListener {
	/**
	 * Read from the "exhibitorserverid" extra; used to fetch the staff JSON, as the timed id, and
	 * handed to ScheduleView.
	 */
	private String exhibitorServerId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.schedule_meeting);
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Schedule Meeting"));
		Bundle extras = getIntent().getExtras();
		// Assumes the launching intent carries extras; getExtras returns null when it has none.
		exhibitorServerId = extras.getString("exhibitorserverid");

		// Stays empty when no "attendeeid" extra is given, and is passed to setAttendeeInfo as is.
		String attendeeId = "";

		setTimedAction("Meeting Schedule");
		setTimedId(exhibitorServerId);
		// Builds one label per calendar day in the database time zone; the labels also serve to
		// detect days already seen.
		final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");
		
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		
		ArrayList<Date> allDates = new ArrayList<Date>();
		ArrayList<String> formattedDates = new ArrayList<String>();

		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);
		if (extras.containsKey("attendeeid")) {
			attendeeId = extras.getString("attendeeid");
			JSONObject staffMember = getAttendeeInfo(attendeeId);
			JSONArray jsonArray = staffMember.optJSONArray("meeting_slots");
			ArrayList<MeetingBlock> meetingSlots = MeetingSchedule.convertToMeetingBlock(jsonArray, attendeeId);
			jsonArray = staffMember.optJSONArray("busy_slots");
			ArrayList<MeetingBlock> busySlots = MeetingSchedule.convertToMeetingBlock(jsonArray, attendeeId);
			// The day list below is built from meetingSlots before busy time is removed, so a day
			// whose slots are all busy still gets an entry.
			scheduleView.setMeetingSlots(MeetingSchedule.handleConflicts(meetingSlots, busySlots, attendeeId));
			
			Date[] startTimes = new Date[meetingSlots.size()];
			Date[] endTimes = new Date[meetingSlots.size()];
			for (int i = 0; i < meetingSlots.size(); i++) {
			    Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
			    Date start = meetingSlots.get(i).start;
			    Date end = meetingSlots.get(i).end;
			    c.setTime(start);
			    // Only hour and minute are cleared, so the kept day value still carries the slot's
			    // seconds and milliseconds.
			    c.set(Calendar.HOUR_OF_DAY, 0); 
			    c.set(Calendar.MINUTE, 0); 
			    
				if (start != null && end != null) {
					startTimes[i] = start;
					endTimes[i] = end;
					
					String startFormatted = dayFormatter.format(start);
					// Two slots on the same day give one label; the day value of the first slot
					// seen is the one kept.
					if (!formattedDates.contains(startFormatted)) {
						allDates.add(c.getTime());
						formattedDates.add(startFormatted);
					}
				}
			}
			
			scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
			ScheduleView.addListener(this);
			registerForContextMenu(scheduleView);
			
			Spinner spinner = (Spinner)findViewById(R.id.schdaypicker);
			
			// Labels are ordered by parsing them back; the pattern has no year, so all parse into
			// one default year, and a parse failure counts as equal.
			Collections.sort(formattedDates, new Comparator<String>() {
	            @Override
	            public int compare(String o1, String o2) {
	                int i = 0;
	                try {
	                    i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
	                } catch (ParseException e) {
	                }
	                return i;
	            }
	        });
			
			// Chronological order; onItemSelected reads this list back from scheduleView.dates by
			// spinner position.
			Collections.sort(allDates, new Comparator<Date>() {
	            @Override
	            public int compare(Date o1, Date o2) {
	                return o1.compareTo(o2);
	            }
	        });
			
			ArrayAdapter<String> dates = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formattedDates); 
			scheduleView.setDates(allDates);
			dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			
			spinner.setAdapter(dates);
			spinner.setOnItemSelectedListener(this);
		} else {
			
			// No attendee chosen: every staff member's free time is gathered into one pool.
			JSONArray allStaff = getAttendeeInfo();
			ArrayList<Date> availabilityStartTimes = new ArrayList<Date>();
			ArrayList<Date> availabilityEndTimes = new ArrayList<Date>();
			ArrayList<MeetingBlock> allMeetingSlots = new ArrayList<MeetingBlock>();
			for (int j = 0; j < allStaff.length(); j++) {
				try {
					JSONObject oneStaff = allStaff.getJSONObject(j);
					JSONArray oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");
					ArrayList<MeetingBlock> oneMemberAvailibility = MeetingSchedule.convertToMeetingBlock(oneStaffMeetings, oneStaff.optString("attendee_id"));
					ArrayList<MeetingBlock> oneMemberBusySlots = convertToMeetingBlock(oneStaff.optJSONArray("busy_slots"), oneStaff.optString("attendee_id"));
					// Each member's free slots are cut only by that member's own busy slots before
					// pooling.
					allMeetingSlots.addAll(MeetingSchedule.handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaff.optString("attendee_id")));
					for (int i = 0; i < oneMemberAvailibility.size(); i++) {
						Date start = oneMemberAvailibility.get(i).start;
						Date end = oneMemberAvailibility.get(i).end;
						Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
						c.setTime(start);
						// Only the hour is cleared here, so the kept day value still holds the
						// slot's minutes.
						c.set(Calendar.HOUR_OF_DAY, 0); 
						if (start != null && end != null) {
							availabilityStartTimes.add(i, start);
							availabilityEndTimes.add(i, end);
							String startFormatted = dayFormatter.format(start);
							if (!formattedDates.contains(startFormatted)) {
								allDates.add(c.getTime());
								formattedDates.add(startFormatted);
							}
						}
					}
					
				} catch (Exception e) {
					// A failure for one member skips the rest of that member only; the other
					// members are still read.
					e.printStackTrace();
				}
			}
			
			ArrayList<MeetingBlock> mergedMeetingSlots = mergeBlocks(allMeetingSlots);
			scheduleView.setMeetingSlots(mergedMeetingSlots);
			
			registerForContextMenu(scheduleView);
			Spinner spinner = (Spinner)findViewById(R.id.schdaypicker);
			scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
			ScheduleView.addListener(this);
			
			Collections.sort(formattedDates, new Comparator<String>() {
	            @Override
	            public int compare(String o1, String o2) {
	                int i = 0;
	                try {
	                    i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
	                } catch (ParseException e) {
	                }
	                return i;
	            }
	        });
			
			Collections.sort(allDates, new Comparator<Date>() {
	            @Override
	            public int compare(Date o1, Date o2) {
	                return o1.compareTo(o2);
	            }
	        });
			
			ArrayAdapter<String> dates = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formattedDates); 
			scheduleView.setDates(allDates);
			dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dates);
			spinner.setOnItemSelectedListener(this);
		}

	}
	
	/**
	 * Copies the list but not the blocks, so the MeetingBlock objects from the input are changed
	 * in place. Any two blocks that overlap or touch become one block from the earlier start to
	 * the later end, e.g. 9:00–10:00 and 10:00–11:00 become 9:00–11:00. Each block visited has its
	 * attendeeId cleared; a one-block list skips the loop and keeps its id.
	 */
	private ArrayList<MeetingBlock> mergeBlocks(ArrayList<MeetingBlock> allBlocks) {
		ArrayList<MeetingBlock> newBlocks = new ArrayList<MeetingBlock>();
		newBlocks.addAll(allBlocks);
		
		int i = 0;
		while (i < newBlocks.size() - 1) {
			boolean foundIntersection = false;
			MeetingBlock iBlock = newBlocks.get(i);
			iBlock.attendeeId = null;
			int j = i + 1;
			while (j < newBlocks.size()) {
				MeetingBlock jBlock = newBlocks.get(j);
				jBlock.attendeeId = null;
				// True when an endpoint of either block lies inside the other, inclusive, which
				// covers containment both ways and shared edges.
				if ((iBlock.end.compareTo(jBlock.start) >= 0 && iBlock.end.compareTo(jBlock.end) <= 0)
					|| (iBlock.start.compareTo(jBlock.start) >= 0 && iBlock.start.compareTo(jBlock.end) <= 0)
					|| (jBlock.end.compareTo(iBlock.start) >= 0 && jBlock.end.compareTo(iBlock.end) <= 0)
					|| (jBlock.start.compareTo(iBlock.start) >= 0 && jBlock.start.compareTo(iBlock.end) <= 0)) {
					iBlock.start = new Date(Math.min(iBlock.start.getTime(), jBlock.start.getTime()));
					iBlock.end = new Date(Math.max(iBlock.end.getTime(), jBlock.end.getTime()));
					// j is not advanced because the next block shifts into position j.
					newBlocks.remove(jBlock);
					foundIntersection = true;
				} else {
					// only go to the next if there wasn't a merge...
					//   a merge could cause other bookings to need to be merged...
					j++;
				}
			}
			// After a merge iBlock has grown, so blocks rejected earlier in this pass are checked
			// again before moving on.
			if (!foundIntersection) {
				i++;
			}
		}
		
		return newBlocks;
	}
	
	/**
	 * For each free slot of attendeeId, walks that attendee's busy slots in list order and trims
	 * or splits the slot; slots tagged with another id are dropped. Example with free 9–12: busy
	 * 10–11 emits 9–10 and goes on with 11–12, emitted at the end; busy 11–13 trims it to 9–11;
	 * busy 8–10 trims it to 10–12; busy 8–13 drops it. Every block's attendeeId must be non-null.
	 */
	public static ArrayList<MeetingBlock> handleConflicts(ArrayList<MeetingBlock> meetingList, ArrayList<MeetingBlock> busyList, String attendeeId) {
		ArrayList<MeetingBlock> finalSlots = new ArrayList<MeetingBlock>();
		for (MeetingBlock ms : meetingList) {
			if (ms.attendeeId.equals(attendeeId)) {
				Date meetingStart = ms.start;
				Date meetingEnd = ms.end;
				boolean validSlot = true;
				for (MeetingBlock bs : busyList) {
					if (bs.attendeeId.equals(attendeeId)) {
						Date busyStart = bs.start;
						Date busyEnd = bs.end;
						// Touching edges count as no overlap, so a busy slot ending exactly at the
						// start leaves the slot whole.
						if (busyEnd.compareTo(meetingStart) <= 0 || busyStart.compareTo(meetingEnd) >= 0) {
							// no overlap...
						} else if (busyStart.compareTo(meetingStart) > 0) {
							if (busyStart.compareTo(meetingStart) > 0 && busyEnd.compareTo(meetingEnd) < 0) {
								//	break apart
								MeetingBlock block = new MeetingBlock(meetingStart, busyStart);
								block.attendeeId = attendeeId;
								finalSlots.add(block);
								// continue after the busy block
								meetingStart = busyEnd;
							} else {
								// Busy time starts inside the slot and runs to or past its end, so
								// the end is pulled back.
								meetingEnd = busyStart;
							}
						} else if (busyEnd.compareTo(meetingEnd) >= 0) {
							// excluded
							validSlot = false; 
							// Busy time covers the whole rest of the slot; no later busy slot can
							// bring it back.
							break;
						} else {
							// Busy time starts at or before the slot and ends inside it, so the
							// start moves forward.
							meetingStart = busyEnd;
						}
					}
				}
				if (validSlot) {
					MeetingBlock block = new MeetingBlock(meetingStart, meetingEnd);
					block.attendeeId = attendeeId;
					finalSlots.add(block);
				}
			}
		}
		return finalSlots;
	}
	
	/**
	 * Returns null when SyncEngine.getMeetingJSON throws; the error is only logged.
	 */
	private JSONArray getAttendeeInfo() {
		JSONArray meetingJSON = null;
		
		try {
			meetingJSON = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace();
		}		
    	
    	return meetingJSON;
	}

    /**
     * Linear search on "attendee_id" that returns the first match, skipping unreadable entries, or
     * null when none matches.
     */
    private JSONObject getAttendeeInfo(String attendeeId) {
    	JSONArray allStaff = getAttendeeInfo();
    	for (int i = 0; i < allStaff.length(); i++) {
    		try {
				JSONObject jsonObject = allStaff.getJSONObject(i);
				if (jsonObject.optString("attendee_id").equals(attendeeId)) {
					return jsonObject;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return null;
    }
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);
		// Maps the spinner position onto the sorted day list held by the view.
		scheduleView.setCurrentDate(scheduleView.dates.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports a cancelled result and finishes, then still passes the key to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees drawable callbacks and detaches child views from the root layout before requesting
		// a garbage collection.
		unbindDrawables(findViewById(R.id.rootlayout));
		System.gc();
	}

	/**
	 * Recursive walk; AdapterView is left attached because it does not support removeAllViews.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof AdapterView<?>)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * Packs the block's times as epoch milliseconds into "meetingjson" and forwards "meetingid"
	 * when this screen got one. The attendee id sent comes from the block itself, not from the
	 * attendeeid argument.
	 */
	@Override
	public void eventScheduled(MeetingBlock block, String exhibitorserverid, String attendeeid) {
		Intent i = new Intent(this, MeetingRequestDetail.class);
		JSONObject oneBlock= new JSONObject();
		try {
			
			Date startDate = block.start;
			Date endDate = block.end; 
			oneBlock.put("start_time", startDate.getTime());
			oneBlock.put("end_time", endDate.getTime());
			i.putExtra("meetingjson", oneBlock.toString());
			i.putExtra("exhibitorserverid", exhibitorserverid);
			i.putExtra("attendeeid", block.attendeeId);
			if (getIntent().getExtras().containsKey("meetingid")) {
				i.putExtra("meetingid", getIntent().getExtras().getString("meetingid"));
			}
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 0);
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
    /**
     * Only an OK result closes this screen; any other result leaves the schedule open.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
    		setResult(Activity.RESULT_OK);
    		finish();
    	}
    }
    
    /**
     * Reads each entry's times from "start_time"/"end_time" when "start_time" exists, else from
     * "start"/"end", parses them with the Date(String) constructor and tags each block with
     * attendeeId. An entry that fails to read or parse is logged and skipped.
     */
    public static ArrayList<MeetingBlock> convertToMeetingBlock(JSONArray jsonArray, String attendeeId) {
		ArrayList<MeetingBlock> convertedBlocks = new ArrayList<MeetingBlock>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
			JSONObject oneBlock = jsonArray.getJSONObject(i);
			
			Date startUTC;
			Date endUTC;
			
			if (oneBlock.has("start_time")) {
				startUTC = new Date(oneBlock.optString("start_time"));
				endUTC   = new Date(oneBlock.optString("end_time"));
			} else {
				startUTC = new Date(oneBlock.optString("start"));
				endUTC   = new Date(oneBlock.optString("end"));
			}
			MeetingBlock block = new MeetingBlock(startUTC, endUTC);
			block.attendeeId = attendeeId;
			convertedBlocks.add(block);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return convertedBlocks;
    }
}
