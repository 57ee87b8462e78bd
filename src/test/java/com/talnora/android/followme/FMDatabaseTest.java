/*
 * Checks how FMDatabase reads a conference database file that each test writes itself. The tests
 * cover whether the file counts as valid, which time zone applies, and how schedule rows become a
 * first day, a day count and show start and end dates. They also cover how embargoed abstracts are
 * unlocked. setUp stores the show abbreviation in Prefs, clears the cached state of FMDatabase and
 * SyncEngine, and writes an empty show.json. tearDown clears those caches again, so nothing one
 * test opened is reused by the next. createDatabase builds only the tables these tests read, so
 * each test's rows alone decide FMDatabase's answers.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The conference database's validity, the show's time zone and schedule days, and the embargo
 * unlock of abstracts.
 */
@RunWith(RobolectricTestRunner.class)
public class FMDatabaseTest {

	/**
	 * The show zone is used both in the inserted show rows and by seconds(), so expected instants
	 * line up with the zone FMDatabase applies.
	 */
	private static final String CHICAGO = "America/Chicago";
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// commit writes the preference synchronously, before FMDatabase reads anything.
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "h1-test").commit();
		// Caches are cleared before any file is written, so nothing cached from an earlier test
		// can answer for this one.
		FMDatabase.resetDatabase();
		SyncEngine.clearShowRecordCache();
		// An empty config gives the other tests no fallback zone;
		// unknownZoneFallsBackToTheShowConfig overwrites it with its own.
		writeShowConfig("{}");
	}

	@After
	public void tearDown() {
		FMDatabase.resetDatabase();
		SyncEngine.clearShowRecordCache();
	}

	private void writeShowConfig(String json) throws Exception {
		FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "show.json"));
		os.write(json.getBytes("UTF-8"));
		os.close();
	}

	/** A conference database file holding the given statements, as a sync would leave it. */
	private void createDatabase(String... statements) {
		// Writes at the path FMDatabase itself opens, so getDatabase finds this file.
		File path = FMDatabase.getDatabasePath(ctx);
		// On a fresh run the parent folder may not exist yet.
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE shows (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, currentRevision INTEGER NOT NULL, timeZone TEXT, startDate REAL, endDate REAL)");
		db.execSQL("CREATE TABLE schedules (rowid INTEGER PRIMARY KEY, serverId TEXT, date REAL, duration REAL)");
		// encryptedAsJson holds the locked fields; unlocking copies them into body and authors and
		// then nulls it.
		db.execSQL("CREATE TABLE papers (rowid INTEGER PRIMARY KEY, name TEXT, body TEXT, serverId TEXT, authors TEXT, embargoDate REAL, embargoType TEXT, encryptedAsJson TEXT)");
		for (String sql : statements) {
			db.execSQL(sql);
		}
		// The file is closed so FMDatabase opens it afresh with every row committed.
		db.close();
	}

	private static long seconds(int year, int month, int day, int hour, int minute) {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(CHICAGO));
		// clear() drops the current time's seconds and milliseconds, so the result is exactly the
		// given minute. Months are zero-based, hence Calendar.NOVEMBER.
		cal.clear();
		cal.set(year, month, day, hour, minute);
		// Returns seconds, the unit the date columns hold in these tests.
		return cal.getTimeInMillis() / 1000;
	}

	@Test
	public void noFileMeansNoDatabase() {
		// With no file written there is no database and the file is not valid.
		assertNull(FMDatabase.getDatabase(ctx));
		assertFalse(FMDatabase.isValidDatabase(ctx));
	}

	@Test
	public void aDatabaseWithoutShowRecordIsNotValid() {
		// The tables exist but the shows table is empty, and that alone makes the file invalid.
		createDatabase();
		assertFalse(FMDatabase.isValidDatabase(ctx));
	}

	@Test
	public void aDatabaseWithShowRecordIsValid() {
		createDatabase("INSERT INTO shows (currentRevision, timeZone) VALUES (7, 'America/Chicago')");
		assertTrue(FMDatabase.isValidDatabase(ctx));
	}

	@Test
	public void timeZoneComesFromTheShowRecord() {
		createDatabase("INSERT INTO shows (currentRevision, timeZone) VALUES (1, 'America/Chicago')");
		assertEquals(CHICAGO, FMDatabase.getTimeZone(ctx).getID());
	}

	@Test
	public void unknownZoneFallsBackToTheShowConfig() throws Exception {
		writeShowConfig("{\"time_zone\":\"Europe/Berlin\"}");
		// TimeZone cannot resolve this id, which triggers the fallback to the time_zone in
		// show.json.
		createDatabase("INSERT INTO shows (currentRevision, timeZone) VALUES (1, 'Mars/Olympus')");
		assertEquals("Europe/Berlin", FMDatabase.getTimeZone(ctx).getID());
	}

	@Test
	public void scheduleDaysAreCountedInTheShowZone() {
		// The last session starts at 23:30 in Chicago, already the next day in UTC.
		createDatabase("INSERT INTO shows (currentRevision, timeZone) VALUES (1, 'America/Chicago')",
				"INSERT INTO schedules (date, duration) VALUES (" + seconds(2014, Calendar.NOVEMBER, 15, 8, 0) + ", 60)",
				"INSERT INTO schedules (date, duration) VALUES (" + seconds(2014, Calendar.NOVEMBER, 17, 23, 30) + ", 30)");
		// The earliest date is the first session's day at midnight in Chicago, not its 08:00
		// start.
		assertEquals(new Date(seconds(2014, Calendar.NOVEMBER, 15, 0, 0) * 1000), FMDatabase.getEarliestScheduleDate(ctx));
		// 15, 16 and 17 November give 3 days, although the 23:30 session already falls on the 18th
		// in UTC; counting in UTC would give 4.
		assertEquals(3, FMDatabase.getNumberOfDays(ctx));
	}

	@Test
	public void pastShowOpensOnItsFirstDayAndEndsAfterItsLast() {
		createDatabase("INSERT INTO shows (currentRevision, timeZone) VALUES (1, 'America/Chicago')",
				"INSERT INTO schedules (date, duration) VALUES (" + seconds(2014, Calendar.NOVEMBER, 15, 8, 0) + ", 60)",
				"INSERT INTO schedules (date, duration) VALUES (" + seconds(2014, Calendar.NOVEMBER, 16, 9, 0) + ", 60)");
		// For a show wholly in the past, the effective date is its first day: midnight on 15
		// November.
		assertEquals(FMDatabase.getEarliestScheduleDate(ctx), FMDatabase.getEffectiveDate(ctx));
		assertEquals(FMDatabase.getEarliestScheduleDate(ctx), FMDatabase.getShowStartDate(ctx));
		// The end is midnight after the last schedule day, so a session on the 16th gives 17
		// November at 00:00.
		assertEquals(new Date(seconds(2014, Calendar.NOVEMBER, 17, 0, 0) * 1000), FMDatabase.getShowEndDate(ctx));
	}

	@Test
	public void runningShowOpensOnToday() {
		// Schedules three days on either side of now keep the show running whatever day the test
		// runs.
		long now = System.currentTimeMillis() / 1000;
		createDatabase("INSERT INTO shows (currentRevision, timeZone) VALUES (1, 'America/Chicago')",
				"INSERT INTO schedules (date, duration) VALUES (" + (now - 3 * 86400) + ", 60)",
				"INSERT INTO schedules (date, duration) VALUES (" + (now + 3 * 86400) + ", 60)");
		// The expected value is today's midnight in the show zone, not in the device zone.
		Calendar today = new GregorianCalendar(TimeZone.getTimeZone(CHICAGO));
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		assertEquals(today.getTime(), FMDatabase.getEffectiveDate(ctx));
	}

	@Test
	public void showDatesOfTheShowRecordWin() {
		// These dates fall outside the single session's day, so the equality shows that the show
		// row's dates are used instead of dates derived from the schedule.
		long start = seconds(2014, Calendar.NOVEMBER, 14, 12, 0);
		long end = seconds(2014, Calendar.NOVEMBER, 19, 18, 0);
		createDatabase("INSERT INTO shows (currentRevision, timeZone, startDate, endDate) VALUES (1, 'America/Chicago', " + start + ", " + end + ")",
				"INSERT INTO schedules (date, duration) VALUES (" + seconds(2014, Calendar.NOVEMBER, 15, 8, 0) + ", 60)");
		assertEquals(new Date(start * 1000), FMDatabase.getShowStartDate(ctx));
		assertEquals(new Date(end * 1000), FMDatabase.getShowEndDate(ctx));
	}

	private String paperColumn(String column) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT " + column + " FROM papers WHERE serverId = 'p1'", null);
		// Each test inserts exactly one paper with serverId p1, so the first row is the one under
		// test.
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static String locked(String json) throws Exception {
		// Only Base64-encodes the JSON; unlocking is expected to read its body and authors keys
		// into the matching columns.
		return java.util.Base64.getEncoder().encodeToString(json.getBytes("UTF-8"));
	}

	@Test
	public void abstractUnlocksOnceItsEmbargoHasPassed() throws Exception {
		// The embargo ended a minute ago, in seconds.
		long past = System.currentTimeMillis() / 1000 - 60;
		createDatabase("INSERT INTO shows (currentRevision) VALUES (1)",
				"INSERT INTO papers (name, serverId, embargoDate, encryptedAsJson) VALUES ('Title', 'p1', " + past + ", '"
						+ locked("{\"body\":\"Full text\",\"authors\":\"A. Author\"}") + "')");
		FMDatabase.unlockAbstract(ctx, "p1");
		assertEquals("Full text", paperColumn("body"));
		assertEquals("A. Author", paperColumn("authors"));
		assertNull(paperColumn("encryptedAsJson"));
	}

	@Test
	public void abstractStaysLockedBeforeItsEmbargo() throws Exception {
		// The embargo is still an hour away when unlockAbstracts runs.
		long future = System.currentTimeMillis() / 1000 + 3600;
		createDatabase("INSERT INTO shows (currentRevision) VALUES (1)",
				"INSERT INTO papers (name, serverId, embargoDate, embargoType, encryptedAsJson) VALUES ('Title', 'p1', " + future + ", 'body', '"
						+ locked("{\"body\":\"Full text\"}") + "')");
		// unlockAbstracts handles all papers, yet this one keeps a null body because its embargo
		// has not passed.
		FMDatabase.unlockAbstracts(ctx);
		assertNull(paperColumn("body"));
	}
}
