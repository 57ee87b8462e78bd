package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The current show's conference database (db.sqlite3 from the server, saved by SyncEngine at
 * getDatabasePath), with the show's time zone and schedule days worked out from it.
 *
 * One handle is shared. It is opened read-write but never created: without a usable file there is
 * no database and getDatabase returns null. It is reopened when the show abbreviation changes and
 * when the file on disk is no longer the one that was opened (a sync replaces it).
 *
 * Embargoed abstracts: a paper whose text may not be shown before its embargo date has
 * encryptedAsJson set. Its value is the Base64 (standard alphabet) of the UTF-8 text of a JSON
 * object whose keys are papers columns, e.g. {"name":"…","body":"…","authors":"…","keywords":"…"}.
 * Once the embargo date has passed, unlockAbstract(s) writes those columns and clears
 * encryptedAsJson.
 */
public class FMDatabase {

	static SQLiteDatabase database;
	static String dbAbbr;
	// lastModified and length of the file when it was opened, to notice a replaced file
	static long dbModified;
	static long dbLength;

	private static final ReentrantLock lock = new ReentrantLock();

	private static volatile TimeZone timeZone;
	// start of the first schedule day (ms) and the number of days; -1 = not computed yet
	private static volatile long earliestDay = -1;
	private static volatile int numberOfDays = -1;

	// papers columns an unlocked abstract may not overwrite
	private static final String[] PROTECTED_PAPER_COLUMNS = { "rowid", "serverId", "encryptedAsJson", "embargoDate", "embargoType" };

	public static File getDatabasePath(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx);
		if (abbr == null) {
			// The "_" separates the abbreviation from the file name, so an "_" in the abbreviation
			// becomes "-": "abc_2014" gives "abc-2014_db.sqlite3".
			abbr = "";
		}
		return ShellUtils.getDatabasePath(ctx, abbr.replace("_", "-") + "_db.sqlite3");
	}

	/**
	 * The open conference database, or null when there is none (no show chosen, no file yet, an
	 * empty file, or a file SQLite cannot open). Never throws.
	 */
	public static SQLiteDatabase getDatabase(Context ctx) {
		try {
			String abbr = SyncEngine.abbreviation(ctx);
			if (abbr == null || abbr.length() == 0) {
				return null;
			}
			File path = getDatabasePath(ctx);
			SQLiteDatabase db = database;
			// This is the fast path without the lock. The handle is read into db once, so all
			// checks see the same handle.
			if (db != null && db.isOpen() && abbr.equals(dbAbbr) && path.lastModified() == dbModified && path.length() == dbLength) {
				return db;
			}
			lock.lock();
			try {
				// Checked again under the lock, since another thread may have reopened the file
				// while this one waited.
				if (database != null && database.isOpen() && abbr.equals(dbAbbr) && path.lastModified() == dbModified && path.length() == dbLength) {
					return database;
				}
				// The old handle is dropped, not closed: another thread may still read a cursor
				// of it.
				database = null;
				dbAbbr = null;
				// The time zone and days come from the old file, so they are cleared with it.
				clearCaches();
				if (!path.exists() || path.length() == 0) {
					return null;
				}
				// The file's stats are read before opening. If a sync replaces the file meanwhile,
				// the next call sees a mismatch and reopens.
				long modified = path.lastModified();
				long length = path.length();
				// Read-write without CREATE_IF_NECESSARY, so a missing file is never created.
				// NO_LOCALIZED_COLLATORS means the file needs no android_metadata table.
				database = SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				dbModified = modified;
				dbLength = length;
				dbAbbr = abbr;
				return database;
			} finally {
				lock.unlock();
			}
		} catch (Exception e) {
			// This catches a corrupt or unreadable file too, which keeps getDatabase from
			// throwing.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Closes and forgets the handle (before the file is replaced, or when the show changes).
	 */
	public static void resetDatabase() {
		lock.lock();
		try {
			if (database != null) {
				// Unlike getDatabase, this closes the handle: open cursors of it stop working.
				database.close();
			}
			database = null;
			dbAbbr = null;
			clearCaches();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * True when the query gives at least one row. False when there is no database.
	 */
	public static boolean queryHasResults(Context ctx, String sql, String[] params) {
		SQLiteDatabase db = getDatabase(ctx);
		if (db == null) {
			return false;
		}
		Cursor c = db.rawQuery(sql, params);
		boolean r = c.moveToFirst();
		c.close();
		return r;
	}

	/**
	 * A database is usable when it opens and holds its show record (the revision that the update
	 * check compares).
	 */
	public static boolean isValidDatabase(Context ctx) {
		try {
			return queryHasResults(ctx, "SELECT currentRevision FROM shows LIMIT 1", null);
		} catch (Exception e) {
			return false;
		}
	}

	public static void clearTimeZoneCache() {
		clearCaches();
	}

	private static void clearCaches() {
		timeZone = null;
		earliestDay = -1;
		numberOfDays = -1;
	}

	/**
	 * The show's time zone: shows.timeZone (an Olson id), else the show config's "time_zone",
	 * else the device's zone. An id Java does not know counts as missing.
	 */
	public static TimeZone getTimeZone(Context ctx) {
		// The field is read once, because clearCaches may null it at any time.
		TimeZone tz = timeZone;
		if (tz != null) {
			return tz;
		}
		String id = null;
		SQLiteDatabase db = getDatabase(ctx);
		if (db != null) {
			try {
				Cursor c = db.rawQuery("SELECT timeZone FROM shows LIMIT 1", null);
				if (c.moveToFirst() && !c.isNull(0)) {
					id = c.getString(0);
				}
				c.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		tz = knownTimeZone(id);
		if (tz == null) {
			try {
				JSONObject show = SyncEngine.getShowRecord(ctx);
				if (show != null) {
					tz = knownTimeZone(show.optString("time_zone", null));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		// Cached until the database is reopened, reset or clearTimeZoneCache runs.
		timeZone = tz;
		return tz;
	}

	private static TimeZone knownTimeZone(String id) {
		if (id == null || id.trim().length() == 0) {
			return null;
		}
		TimeZone tz = TimeZone.getTimeZone(id.trim());
		// getTimeZone answers GMT for an id it does not know
		if (!tz.getID().equals(id.trim())) {
			return null;
		}
		return tz;
	}

	/**
	 * 00:00 in the show's zone of the day of the earliest schedule, or of today when nothing is
	 * scheduled.
	 */
	public static Date getEarliestScheduleDate(Context ctx) {
		computeDays(ctx);
		return new Date(earliestDay);
	}

	/**
	 * Calendar days (show zone) from the earliest to the latest schedule's day, both included;
	 * at least 1.
	 */
	public static int getNumberOfDays(Context ctx) {
		computeDays(ctx);
		return numberOfDays;
	}

	/**
	 * The schedule day to show first: today's start when today is one of the show days, else the
	 * first day. It is always one of the day starts made by adding calendar days to
	 * getEarliestScheduleDate in the show's zone.
	 */
	public static Date getEffectiveDate(Context ctx) {
		computeDays(ctx);
		long now = System.currentTimeMillis();
		Calendar cal = new GregorianCalendar(getTimeZone(ctx));
		cal.setTimeInMillis(earliestDay);
		// Days are stepped with calendar days, not 24 hours, so a 23- or 25-hour daylight-saving
		// day still ends at the next midnight.
		for (int i = 0; i < numberOfDays; i++) {
			long dayStart = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			// The day is half-open: its start is included, the next midnight is not.
			if (now >= dayStart && now < cal.getTimeInMillis()) {
				return new Date(dayStart);
			}
		}
		// Before or after the show days, the first day is shown.
		return new Date(earliestDay);
	}

	/**
	 * shows.startDate when set, else the start of the first schedule day.
	 */
	public static Date getShowStartDate(Context ctx) {
		long start = showDate(ctx, 0);
		if (start > 0) {
			return new Date(start);
		}
		return getEarliestScheduleDate(ctx);
	}

	/**
	 * shows.endDate when set, else the end of the last schedule day.
	 */
	public static Date getShowEndDate(Context ctx) {
		long end = showDate(ctx, 1);
		if (end > 0) {
			return new Date(end);
		}
		computeDays(ctx);
		Calendar cal = new GregorianCalendar(getTimeZone(ctx));
		cal.setTimeInMillis(earliestDay);
		// This is the start of the day after the last one. Earliest Mon 00:00 with 3 days gives
		// Thu 00:00.
		cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
		return cal.getTime();
	}

	/**
	 * The show record's startDate (index 0) or endDate (index 1) in milliseconds, or 0 when it is
	 * missing.
	 */
	private static long showDate(Context ctx, int index) {
		SQLiteDatabase db = getDatabase(ctx);
		long result = 0;
		if (db != null) {
			try {
				Cursor c = db.rawQuery("SELECT startDate, endDate FROM shows LIMIT 1", null);
				if (c.moveToFirst() && !c.isNull(index)) {
					// Stored in seconds, possibly fractional, so ×1000 gives ms: 1400000000.5
					// becomes 1400000000500.
					result = (long) (c.getDouble(index) * 1000);
				}
				c.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static void computeDays(Context ctx) {
		// Both fields must be set for the cache to count. clearCaches sets both back to -1.
		if (earliestDay >= 0 && numberOfDays > 0) {
			return;
		}
		TimeZone tz = getTimeZone(ctx);
		// With no database or no dated schedules, first and last stay at now, which gives today as
		// the only day.
		long first = System.currentTimeMillis();
		long last = first;
		SQLiteDatabase db = getDatabase(ctx);
		if (db != null) {
			try {
				// Schedules with date 0, negative or NULL are left out.
				Cursor c = db.rawQuery("SELECT MIN(date), MAX(date) FROM schedules WHERE date > 0", null);
				if (c.moveToFirst() && !c.isNull(0)) {
					first = (long) (c.getDouble(0) * 1000);
					last = (long) (c.getDouble(1) * 1000);
				}
				c.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		long firstDay = startOfDay(first, tz);
		long lastDay = startOfDay(last, tz);
		Calendar cal = new GregorianCalendar(tz);
		cal.setTimeInMillis(firstDay);
		int days = 1;
		// Mon to Wed: Tue ≤ Wed gives 2, Wed ≤ Wed gives 3, Thu > Wed stops, so 3 days.
		while (true) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			if (cal.getTimeInMillis() > lastDay) {
				break;
			}
			days++;
		}
		earliestDay = firstDay;
		numberOfDays = days;
	}

	private static long startOfDay(long time, TimeZone tz) {
		Calendar cal = new GregorianCalendar(tz);
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Unlocks one paper (by serverId) if it is locked and its embargo date has passed.
	 */
	public static void unlockAbstract(Context ctx, String paperServerId) {
		try {
			SQLiteDatabase db = getDatabase(ctx);
			if (db == null || paperServerId == null) {
				return;
			}
			Cursor c = db.rawQuery("SELECT rowid, encryptedAsJson FROM papers WHERE serverId = ? AND encryptedAsJson IS NOT NULL AND (embargoDate IS NULL OR embargoDate <= ?)",
					new String[] { paperServerId, Long.toString(System.currentTimeMillis() / 1000) });
			if (c.moveToFirst()) {
				// Only the first matching row is unlocked.
				unlock(db, paperColumns(db), c.getLong(0), c.getString(1));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlocks every locked paper whose embargo date has passed, in one transaction.
	 */
	public static void unlockAbstracts(Context ctx) {
		try {
			SQLiteDatabase db = getDatabase(ctx);
			if (db == null) {
				return;
			}
			// The columns are read once for all papers.
			HashSet<String> columns = paperColumns(db);
			// All unlocks commit together at the end.
			db.beginTransaction();
			try {
				Cursor c = db.rawQuery("SELECT rowid, encryptedAsJson FROM papers WHERE encryptedAsJson IS NOT NULL AND (embargoDate IS NULL OR embargoDate <= ?)",
						new String[] { Long.toString(System.currentTimeMillis() / 1000) });
				while (c.moveToNext()) {
					try {
						unlock(db, columns, c.getLong(0), c.getString(1));
					} catch (Exception e) {
						// a paper that does not decode stays locked; the others go on
						e.printStackTrace();
					}
				}
				c.close();
				// Marked successful even when some papers failed. Those papers stay locked.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			// A failure outside the per-paper catch ends the transaction unsuccessful, which rolls
			// back every unlock of this call.
			e.printStackTrace();
		}
	}

	/**
	 * The papers columns that an unlocked abstract may fill.
	 */
	private static HashSet<String> paperColumns(SQLiteDatabase db) {
		HashSet<String> columns = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(papers)", null);
		// table_info returns one row per column, and its "name" field holds the column name.
		int nameIndex = c.getColumnIndex("name");
		while (c.moveToNext()) {
			columns.add(c.getString(nameIndex));
		}
		c.close();
		// This keeps the JSON from overwriting a paper's identity or its lock state.
		for (String column : PROTECTED_PAPER_COLUMNS) {
			columns.remove(column);
		}
		return columns;
	}

	private static void unlock(SQLiteDatabase db, HashSet<String> columns, long rowid, String encrypted) throws Exception {
		// Bad Base64, bad UTF-8 or bad JSON throws here, and the paper is left unchanged.
		JSONObject fields = new JSONObject(new String(Base64.decode(encrypted), "UTF-8"));
		ContentValues cv = new ContentValues();
		Iterator<?> keys = fields.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// keys that are not papers columns are ignored
			if (!columns.contains(key)) {
				continue;
			}
			Object value = fields.get(key);
			if (value == JSONObject.NULL) {
				cv.putNull(key);
			} else if (value instanceof Integer || value instanceof Long) {
				cv.put(key, ((Number) value).longValue());
			} else if (value instanceof Number) {
				cv.put(key, ((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				cv.put(key, ((Boolean) value).booleanValue() ? 1 : 0);
			} else {
				// Strings are stored as they are. Nested objects and arrays are stored as their
				// JSON text.
				cv.put(key, value.toString());
			}
		}
		// The columns and the lock are cleared in one update, so a paper is either fully unlocked
		// or still locked.
		cv.putNull("encryptedAsJson");
		db.update("papers", cv, "rowid = ?", new String[] { Long.toString(rowid) });
	}
}
