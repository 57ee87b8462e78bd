/*
 * Tests Utils' formatters and translation lookups against a small database built in setUp. setUp
 * stores the show abbreviation, resets FMDatabase and SyncEngine's show record cache, and writes
 * an empty show.json. It then creates the shows, strings and translations tables, holding one show
 * and two French translations. tearDown resets both caches again, so other tests do not see this
 * database.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Utils' text, number and date formats, and the translations of conference data.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// The show abbreviation is stored before any FMDatabase call runs.
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "h1-test").commit();
		FMDatabase.resetDatabase();
		SyncEngine.clearShowRecordCache();
		// Writes '{}' so the show record file exists but holds no fields.
		FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "show.json"));
		os.write("{}".getBytes("UTF-8"));
		os.close();

		// mkdirs creates the database's folder first, since openOrCreateDatabase needs its parent
		// directory to exist.
		File path = FMDatabase.getDatabasePath(ctx);
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE shows (rowid INTEGER PRIMARY KEY, currentRevision INTEGER NOT NULL, timeZone TEXT)");
		db.execSQL("CREATE TABLE strings (rowid INTEGER PRIMARY KEY, name TEXT NOT NULL, value TEXT, language TEXT NOT NULL DEFAULT 'en', showAbbreviation TEXT)");
		db.execSQL("CREATE TABLE translations (rowid INTEGER PRIMARY KEY, objectType TEXT, objectId TEXT, field TEXT, language TEXT, value TEXT)");
		// One show at revision 1; rowid becomes 1 and timeZone stays null.
		db.execSQL("INSERT INTO shows (currentRevision) VALUES (1)");
		// Translations are keyed by object type, id, field and language: session 12's title and
		// trackType Topic's name, both in 'fr'.
		db.execSQL("INSERT INTO translations (objectType, objectId, field, language, value) VALUES ('session', '12', 'title', 'fr', 'Séance plénière')");
		db.execSQL("INSERT INTO translations (objectType, objectId, field, language, value) VALUES ('trackType', 'Topic', 'name', 'fr', 'Thème')");
		db.close();
	}

	@After
	public void tearDown() {
		FMDatabase.resetDatabase();
		SyncEngine.clearShowRecordCache();
	}

	@Test
	public void plainTextBecomesEscapedHtmlWithLineBreaks() {
		// & becomes &amp;, < becomes &lt; and the newline becomes <br>.
		assertEquals("Q&amp;A<br>Times &lt; 5 min", Utils.convertPlainTextToHtml(ctx, "Q&A\nTimes < 5 min"));
	}

	@Test
	public void htmlStaysAsItIs() {
		String html = "<p dir=\"ltr\">Hall A<br>\nfloor 2</p>";
		// Text that already holds HTML comes back unchanged, newline included.
		assertEquals(html, Utils.convertPlainTextToHtml(ctx, html));
	}

	@Test
	public void decimalColorIsOpaqueRgb() {
		// 15658734 is 0xEEEEEE, so red, green and blue are each 0xEE, with full alpha.
		assertEquals(Color.rgb(0xEE, 0xEE, 0xEE), Utils.getColorFromDecimal(15658734));
	}

	@Test
	public void byteCountsReadAsUnits() {
		// true uses steps of 1000 (1500000 gives 1.5 MB) and false uses steps of 1024 (1024 gives
		// 1.0 KiB); a count below one step stays in bytes.
		assertEquals("999 B", Utils.humanReadableByteCount(999, true));
		assertEquals("1.5 MB", Utils.humanReadableByteCount(1500000, true));
		assertEquals("1.0 KiB", Utils.humanReadableByteCount(1024, false));
	}

	@Test
	public void spansGiveTheirLargestUnitOrJustNow() {
		// With false only the largest unit shows, so 2 h 5 min gives '2 hours'; true lists every
		// non-zero unit down to seconds; 30 s gives the passed text.
		assertEquals("2 hours", Utils.millisToLongDHMS(2 * 3600000L + 5 * 60000L, false, "Just Now"));
		assertEquals("1 day, 2 seconds", Utils.millisToLongDHMS(86400000L + 2000L, true, "Just Now"));
		assertEquals("Just Now", Utils.millisToLongDHMS(30000L, false, "Just Now"));
	}

	@Test
	public void durationsAreInHoursAndMinutes() {
		// 90 minutes splits into 1 hour and 30 minutes; under an hour, only minutes are shown.
		assertEquals("1 hour 30 minutes", Utils.getDurationAsString(ctx, 90));
		assertEquals("45 minutes", Utils.getDurationAsString(ctx, 45));
	}

	@Test
	public void uriParametersAreDecoded() {
		// Percent-escapes in values are decoded, and a key with no '=' is kept with a null value,
		// so the map holds 3 entries.
		HashMap<String, String> p = Utils.getUriParameters(ctx, Uri.parse("fm://notes?event=12&url=http%3A%2F%2Fx.example%2F%3Fa%3Db&flag"));
		assertEquals("12", p.get("event"));
		assertEquals("http://x.example/?a=b", p.get("url"));
		assertNull(p.get("flag"));
		assertEquals(3, p.size());
	}

	@Test
	public void md5IsLowercaseHex() {
		// The known MD5 of 'abc', written as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
	}

	@Test
	public void dateFormatDefaultsToDayName() {
		// With no format stored, the pattern is the full weekday, the short month and the day.
		assertEquals("EEEE, MMM d", Utils.getDateFormat(ctx).toPattern());
	}

	@Test
	public void translationMatchesTheLanguageOrItsFirstPart() {
		// fr-CA has no row of its own and falls back to its 'fr' part.
		assertEquals("Séance plénière", Utils.getSessionTranslation(ctx, "title", "Plenary", "fr", "12"));
		assertEquals("Séance plénière", Utils.getSessionTranslation(ctx, "title", "Plenary", "fr-CA", "12"));
	}

	@Test
	public void missingTranslationGivesTheDefault() {
		// Both 'de' and a null language give the default. Place 12 gets no translation although
		// session 12 has one, because the object type is part of the key.
		assertEquals("Plenary", Utils.getSessionTranslation(ctx, "title", "Plenary", "de", "12"));
		assertEquals("Plenary", Utils.getSessionTranslation(ctx, "title", "Plenary", null, "12"));
		assertEquals("Hall A", Utils.getPlaceTranslation(ctx, "name", "Hall A", "fr", "12"));
	}

	@Test
	public void trackTypeIsTranslatedIntoTheUsersLanguage() {
		// The user's language is read from the Prefs preferences; 'Track' has no translation row,
		// so it comes back as given.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("language", "fr").commit();
		assertEquals("Thème", Utils.getTrackTypeTranslation(ctx, "Topic"));
		assertEquals("Track", Utils.getTrackTypeTranslation(ctx, "Track"));
	}
}
