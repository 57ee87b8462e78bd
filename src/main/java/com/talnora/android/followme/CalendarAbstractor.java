package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Copies schedule items into the phone's calendar (CalendarContract) and removes them again. The
 * calendar event's id is kept on the userScheduleItems row (calendarEventId, exported = 1), so a
 * second export of the same row updates its event instead of adding another.
 */
public class CalendarAbstractor {

	private static CalendarAbstractor instance;

	/**
	 * The method is synchronized, so two threads cannot each create an instance.
	 */
	public static synchronized CalendarAbstractor getInstance() {
		if (instance == null) {
			instance = new CalendarAbstractor();
		}
		return instance;
	}

	/**
	 * Updates the event this row was exported to; if there is none (or it was deleted from the
	 * calendar), adds a new event to info.calendarId or, when that is 0, to the first calendar
	 * that can take events. Nothing is written when the phone has no such calendar.
	 */
	public void saveEvent(Context ctx, EventInfo info) {
		ContentResolver resolver = ctx.getContentResolver();
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);

		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.TITLE, info.title);
		values.put(CalendarContract.Events.DTSTART, info.dtstart);
		values.put(CalendarContract.Events.DTEND, info.dtend);
		values.put(CalendarContract.Events.EVENT_LOCATION, info.location);
		// Calendar events require EVENT_TIMEZONE. The phone's zone is used, and dtstart and dtend
		// are stored as given.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

		// A rowid of 0 or below means there is no userScheduleItems row, so the event is always
		// new and nothing is recorded.
		if (info.rowid > 0) {
			long eventId = 0;
			Cursor exported = db.rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE rowid = ? AND exported = 1",
					new String[] { Long.toString(info.rowid) });
			if (exported.moveToFirst() && !exported.isNull(0)) {
				eventId = parseEventId(exported.getString(0));
			}
			exported.close();
			// update returns 0 when the user deleted the event in the calendar. The code then
			// falls through and adds a new one.
			if (eventId > 0 && resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null) > 0) {
				return;
			}
		}

		long calendarId = info.calendarId > 0 ? info.calendarId : findCalendarId(resolver);
		if (calendarId <= 0) {
			return;
		}
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		Uri event = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
		if (event == null) {
			return;
		}
		// The insert Uri ends in the new event's id. For example, .../events/42 gives 42.
		long eventId = parseEventId(event.getLastPathSegment());
		if (info.rowid > 0 && eventId > 0) {
			ContentValues row = new ContentValues();
			// The id is kept as text, and deleteEvent matches rows by that exact string.
			row.put("calendarEventId", Long.toString(eventId));
			row.put("exported", 1);
			db.update("userScheduleItems", row, "rowid = ?", new String[] { Long.toString(info.rowid) });
		}
	}

	/** Removes the calendar event and marks the rows exported to it as no longer exported. */
	public void deleteEvent(Context ctx, String calendarEventId) {
		long eventId = parseEventId(calendarEventId);
		// An id that does not parse deletes no event, but rows holding that exact text are still
		// cleared.
		if (eventId > 0) {
			ctx.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
		}
		if (calendarEventId != null) {
			ContentValues row = new ContentValues();
			row.put("exported", 0);
			row.putNull("calendarEventId");
			UserDatabase.getDatabase(ctx).update("userScheduleItems", row, "calendarEventId = ?", new String[] { calendarEventId });
		}
	}

	private static long parseEventId(String calendarEventId) {
		if (calendarEventId == null) {
			return 0;
		}
		try {
			// The value is trimmed, so " 42 " reads as 42. Anything unparsable gives 0, which
			// counts as no event.
			return Long.parseLong(calendarEventId.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The first calendar the user may add events to, or 0. */
	private static long findCalendarId(ContentResolver resolver) {
		Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID },
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
				new String[] { Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
				CalendarContract.Calendars._ID + " ASC");
		// query returns null when the calendar provider cannot be reached.
		if (calendars == null) {
			return 0;
		}
		try {
			return calendars.moveToFirst() ? calendars.getLong(0) : 0;
		} finally {
			calendars.close();
		}
	}
}
