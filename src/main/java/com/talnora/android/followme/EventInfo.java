package com.talnora.android.followme;

/**
 * One schedule item to put into the phone's calendar. rowid is the userScheduleItems row it comes
 * from (0 if none); calendarId is the calendar to use (0 lets CalendarAbstractor pick one); times
 * are in milliseconds.
 */
public class EventInfo {
	public long rowid;
	public int calendarId;
	public String title;
	public long dtstart;
	public long dtend;
	public String location;
}
