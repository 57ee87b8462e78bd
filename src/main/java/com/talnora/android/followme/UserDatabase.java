/*
 * Keeps the app's per-user SQLite store (bookmarks, visits, ratings, scanned codes, leads,
 * registrants, downloads, locations and usage statistics) behind one static connection shared by
 * every method. getDatabase opens the file, creates every table, adds columns that older files
 * lack and runs a one-time tag conversion; every other method reaches the connection through it,
 * directly or via queryHasResults and logAction. Many methods also read FMDatabase's content
 * tables (schedules, sessions, exhibitors, papers, premiumDocuments) to turn content row ids into
 * server ids or names before touching the user tables. Several removals only set an isDeleted or
 * deleted flag, usually with synced reset to 0, so a later add can revive the same row. logAction
 * and stopTimingAction append rows to userStatistics; timeAction keeps start times in memory
 * between the two calls.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Registrant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class UserDatabase {

	/**
	 * The shared connection. It is null until the first getDatabase call and again after
	 * resetDatabase, and callers are expected to go through getDatabase rather than read it
	 * directly.
	 */
	static SQLiteDatabase database;
	/**
	 * The SyncEngine abbreviation that was current when getDatabase last ran. getDatabase compares
	 * it with the current abbreviation, and a mismatch makes it reopen the file and rerun all
	 * schema steps.
	 */
	static String dbAbbr;
	/**
	 * Maps an action name to its start time in milliseconds. It is created lazily by timeAction
	 * and read by stopTimingAction. The key is the action alone, so id and subId do not separate
	 * timings, and a second timeAction for the same action replaces the earlier start.
	 */
	static HashMap<String, Long> sTimedActions;

	/**
	 * Held only around the open, schema and upgrade block in getDatabase. The path that returns an
	 * already open connection does not take it.
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	/**
	 * Uses the default file user.sqlite3, whose location ShellUtils.getDatabasePath resolves.
	 */
	public static SQLiteDatabase getDatabase(Context ctx) {
		return getDatabase(ctx, ShellUtils.getDatabasePath(ctx, "user.sqlite3"));
	}
	
	/**
	 * Closes the connection and clears both fields, so the next getDatabase call reopens the file
	 * and reruns every schema step. Nothing happens when no connection is open.
	 */
	public static void resetDatabase() {
		if(database != null) {
			database.close();
			database = null;
			dbAbbr = null;
		}
	}

	/**
	 * Returns the cached connection unless there is none, no abbreviation has been recorded, or
	 * the abbreviation has changed; in those cases it opens the file and brings the schema up to
	 * date first. An SQLiteException inside the block is printed and swallowed, and the method
	 * then returns whatever the field holds. If the open call itself throws, the field keeps its
	 * previous value, which is null on a first call.
	 */
	public static SQLiteDatabase getDatabase(Context ctx, File path) {
		if(database == null || dbAbbr == null || !dbAbbr.equals(SyncEngine.abbreviation(ctx))) {
			lock.lock();
			try {
				// CREATE_IF_NECESSARY makes a missing file, OPEN_READWRITE allows the writes
				// below, and NO_LOCALIZED_COLLATORS skips Android's locale collator setup.
				database = SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
				
				// All CREATE TABLE IF NOT EXISTS statements run in one transaction, so a new file
				// gets the whole schema together. Tables that already exist are left exactly as
				// they are, which is why the column probes further down are needed for files made
				// with an older schema.
				database.beginTransaction();
				// One row per bookmarked schedule item, found by scheduleServerId. isDeleted marks
				// removal, synced is reset to 0 on every change, and color is written by bookmark
				// and by the migration below.
				database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleItems (rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT COLLATE NOCASE, location TEXT COLLATE NOCASE, color INTEGER, duration REAL, isFromServer INTEGER, date REAL, isExternal INTEGER, scheduleServerId TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, isDeleted INTEGER, prepopulated INTEGER, exhibitorServerId TEXT COLLATE NOCASE, serverId INTEGER, synced INT, exported INT, calendarEventId TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, hasVisited INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
				// Written by logAction and stopTimingAction. date holds epoch seconds and duration
				// holds elapsed seconds, or -1 for untimed entries.
				database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorVisits (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
				// Also filled by cachePreloadedHandouts, which uses the preloaded column to mark
				// rows for bundled handouts.
				database.execSQL("CREATE TABLE IF NOT EXISTS userDownloads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, name TEXT, url TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL, preloaded TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, profileThumbUrl TEXT, twitterProfile TEXT, firstName TEXT, title TEXT, lastName TEXT, company TEXT, scheduleSharedByFriend INT, profileImageUrl TEXT, statusExhibitorId TEXT, phone TEXT, timeStamp INT, statusDate REAL, serverId TEXT COLLATE NOCASE, shareSchedule INT, email TEXT facebookProfile TEXT, linkedinProfile TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS friendRequests(rowiid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, profileThumbUrl TEXT, key TEXT, ignored INTEGER, attendeeId TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, read INTEGER, fromAttendeeId TEXT, date REAL, serverId TEXT, fromExhibitorId TEXT, message TEXT, subject TEXT, meetingId TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS friendScheduleItems(rowId INTEGER PRIMARY KEY AUTOINCREMENT, scheduleId INTEGER, deleted INTEGER, name TEXT, color TEXT, notes TEXT, duration REAL, isFromServer INTEGER, date REAL, isDeleted INTEGER, location TEXT, exhibitorId INTEGER, serverId INTEGER, isExternal INTEGER, scheduleServerId TEXT, friendId INTEGER, exhibitorServerId TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS completedGoals (rowid INTEGER PRIMARY KEY AUTOINCREMENT, huntId TEXT, goalCode TEXT, goalId TEXT, date REAL, synced INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS survey_responses (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyServerId TEXT, otherId TEXT, date REAL, synced INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS survey_response_answers (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyId INTEGER, questionId INTEGER, value TEXT, speakerId TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userAssets(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, serverId TEXT, name TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userReadAlerts(rowid INTEGER PRIMARY KEY AUTOINCREMENT, alertServerId TEXT, read INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userNotes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, linkedName TEXT, notes TEXT, linkedId TEXT, noteType TEXT, synced INT, date REAL)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocuments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, orderId TEXT, productId TEXT, state TEXT, purchaseTime TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, documentServerId TEXT, isDeleted INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDownloads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, serverId TEXT, url TEXT, name TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL)");
				database.execSQL("CREATE TABLE IF NOT EXISTS leads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, badgeId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, date REAL, email TEXT, synced INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS registrants(rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS meetings(rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, name TEXT, boothServerId TEXT, synced INTEGER , duration REAL, location TEXT, date TEXT, serverId TEXT, exhibitorServerId TEXT, attendeeId TEXT, notes TEXT, topic TEXT, hidden INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS meetingResponses(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingId INTEGER, response INTEGER, comment TEXT, date TEXT, synced INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS meetingAttendees(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingServerId TEXT, pictureUrl TEXT, accepted INTEGER, attendeeId TEXT, name TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, serverId TEXT, staff INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS meetingComments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, attendeeId TEXT, text TEXT, meetingServerId TEXT, synced INTEGER)");
				// Written by saveQRCode. Rows for codes of other events have no type.
				database.execSQL("CREATE TABLE IF NOT EXISTS userScannedCodes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fullUri TEXT, date REAL)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT, synced INTEGER, deleted INTEGER, isFromServer INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userPersonTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractVisits(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userFlaggedPhotos(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
				// At most one row per scheduleId, because rateSession deletes before it inserts;
				// uploaded starts at 0.
				database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleRatings (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, scheduleId TEXT, rating INTEGER, q1 INTEGER, q2 INTEGER, q3 INTEGER, q4 INTEGER, q5 INTEGER, comments TEXT, uploaded INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS triggeredGeofencedAlerts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, serverId TEXT, read INTEGER)");
				database.execSQL("CREATE TABLE IF NOT EXISTS userLocations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, x REAL, placeServerId TEXT COLLATE NOCASE, y REAL, accuracy REAL)");
				database.setTransactionSuccessful();
				database.endTransaction();

				// schedule bookmark color change
				Cursor c = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '12607520'", null);

				// Rows with color 12607520 become 8385 and rows with 8384 become 12607521, with
				// one UPDATE per row. The column has INTEGER affinity, so SQLite converts the
				// quoted literal to a number before comparing. The new values match neither source
				// value, so running both passes on every open changes only rows that still hold an
				// old value. New bookmarks are written with 12607521 and are never touched here.
				while(c.moveToNext()) {
					database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] {Integer.toString(8385), c.getString(0)});
				}
				c.close();

				c = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '8384'", null);

				while(c.moveToNext()) {
					database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] {Integer.toString(12607521), c.getString(0)});
				}
				c.close();

				// Probe pattern used from here on: rawQuery compiles the SELECT, which throws when
				// a named column is missing, and the catch adds the column with ALTER TABLE. Files
				// created by the CREATE statements above already have the columns, so for them the
				// probes succeed and no ALTER runs. Here both columns are tested and added as one
				// unit.
				try {
					c = database.rawQuery("SELECT exported, calendarEventId FROM userScheduleItems", null);
					c.close();
				} catch(SQLiteException e) {
					database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN exported INT");
					database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN calendarEventId TEXT");
				}

				// The probes from here on catch any Exception, not only SQLiteException. LIMIT 1
				// keeps each probe cheap when the table has rows.
				try {
					c = database.rawQuery("SELECT subId FROM userStatistics LIMIT 1", null);
					c.close();
				} catch(Exception e) {
					database.execSQL("ALTER TABLE userStatistics ADD COLUMN subId TEXT");
				}

				try {
					c = database.rawQuery("SELECT location FROM userScheduleItems LIMIT 1", null);
					c.close();
				} catch(Exception e) {
					database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN location TEXT");
				}

				// q1 stands in for all six rating columns, so a file that lacks q1 gets q1 to q5
				// and comments added together.
				try {
					c = database.rawQuery("SELECT q1 FROM userScheduleRatings LIMIT 1", null);
					c.close();
				} catch(Exception e) {
					database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q1 INTEGER");
					database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q2 INTEGER");
					database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q3 INTEGER");
					database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q4 INTEGER");
					database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q5 INTEGER");
					database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN comments TEXT");
				}

				// The probe on userScheduleItems.serverId also drives adding synced to
				// userScheduleItems and synced to userExhibitorTags. The three columns are treated
				// as having arrived together.
				try {
					c = database.rawQuery("SELECT serverId FROM userScheduleItems LIMIT 1", null);
					c.close();
				} catch(Exception e) {
					database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN serverId INTEGER");
					database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN synced INTEGER");

					database.execSQL("ALTER TABLE userExhibitorTags ADD COLUMN synced INTEGER");
				}
				try {
					c = database.rawQuery("SELECT synced FROM meetingResponses LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE meetingResponses ADD COLUMN synced INTEGER");
				}

				try {
					c = database.rawQuery("SELECT meetingId FROM userMessages LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE userMessages ADD COLUMN meetingId TEXT");
				}

				try {
					c = database.rawQuery("SELECT hidden FROM meetings LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE meetings ADD COLUMN hidden INTEGER");
				}
				
				try {
					c = database.rawQuery("SELECT staff FROM meetingAttendees LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN staff INTEGER");
				}

				try {
					c = database.rawQuery("SELECT phone FROM meetingAttendees LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN phone TEXT");
				}

				try {
					c = database.rawQuery("SELECT title FROM meetingAttendees LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN title TEXT");
				}

				try {
					c = database.rawQuery("SELECT company FROM meetingAttendees LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN company TEXT");
				}

				try {
					c = database.rawQuery("SELECT email FROM meetingAttendees LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN email TEXT");
				}

				// Missing speakerId also triggers adding surveyServerId to the same table.
				try {
					c = database.rawQuery("SELECT speakerId FROM survey_response_answers LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN speakerId TEXT");
					database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN surveyServerId TEXT");
				}

				try {
					c = database.rawQuery("SELECT synced FROM userNotes LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE userNotes ADD COLUMN synced INTEGER");
				}

				// Files upgraded here get date declared TEXT, while new files declare it REAL.
				// SQLite stores any value type in either.
				try {
					c = database.rawQuery("SELECT date FROM userNotes LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE userNotes ADD COLUMN date TEXT");
				}

				try {
					c = database.rawQuery("SELECT preloaded FROM userDownloads LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE userDownloads ADD COLUMN preloaded TEXT");
				}

				try {
					c = database.rawQuery("SELECT synced FROM userAbstractTags limit 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN synced INTEGER");
				}

				try {
					c = database.rawQuery("SELECT deleted FROM userAbstractTags limit 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN deleted INTEGER");
				}

				try {
					c = database.rawQuery("SELECT isFromServer FROM userAbstractTags limit 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN isFromServer INTEGER");
				}

				// The same probe pattern covers the two profile columns in friends.
				try {
					c = database.rawQuery("SELECT facebookProfile FROM friends LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE friends ADD COLUMN facebookProfile TEXT");
				}

				try {
					c = database.rawQuery("SELECT linkedinProfile FROM friends LIMIT 1", null);
					c.close();
				} catch (Exception e) {
					database.execSQL("ALTER TABLE friends ADD COLUMN linkedinProfile TEXT");
				}

				// One-time conversion, guarded by the tagUpgradeCompleted flag in the USER_DB
				// preferences. Each userExhibitorTags row whose isDeleted is not 1 and not NULL
				// has its exhibitorServerId looked up as an exhibitors rowid in the content
				// database. When a match is found, a new tag row holding that exhibitor's serverId
				// is inserted and the old row is marked deleted. For example, a row holding "42"
				// where exhibitors rowid 42 has serverId "abc" yields a new row "abc" with
				// isDeleted 0, and the old row gets isDeleted 1. Rows without a match stay as they
				// are.
				SharedPreferences s = ShellUtils.getSharedPreferences(ctx, "USER_DB", Context.MODE_PRIVATE);

				if(!s.getBoolean("tagUpgradeCompleted", false)) {
					// When the content database is not available yet, nothing is converted and the
					// flag stays false, so the conversion is tried again on a later open.
					if(FMDatabase.getDatabase(ctx) == null) {
						// database not ready yet
					} else {
						SQLiteDatabase cmsDb = FMDatabase.getDatabase(ctx);
						Cursor exhibitorTagsToUpdate = database.rawQuery("SELECT exhibitorServerId, rowid FROM userExhibitorTags WHERE isDeleted <> 1", null);
						while(exhibitorTagsToUpdate.moveToNext()) {
							String oldRowId = exhibitorTagsToUpdate.getString(0);
							Cursor newExhibitorTag = cmsDb.rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[] { oldRowId });

							if(newExhibitorTag.moveToFirst()) {
								database.execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[] { newExhibitorTag.getString(0), "0" });
								database.execSQL("UPDATE userExhibitorTags SET isDeleted = 1 WHERE rowid = ?", new String[] { Long.toString(exhibitorTagsToUpdate.getLong(1)) });
							}

							newExhibitorTag.close();
						}

						// The flag is set only after the loop finishes. commit writes it
						// synchronously, so a crash before this point reruns the conversion on the
						// next open.
						s = ShellUtils.getSharedPreferences(ctx, "USER_DB", Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = s.edit();
						ed.putBoolean("tagUpgradeCompleted", true);
						ed.commit();
					}
				}
			} catch (SQLiteException sqlcode) {
				sqlcode.printStackTrace();
			} finally {
				lock.unlock();
			}
		}

		// Recorded on every call, including calls that reused the connection. A later change of
		// abbreviation therefore makes the next call reopen the file.
		dbAbbr = SyncEngine.abbreviation(ctx);

		return database;
	}

	public static boolean isPhotoFlagged(Context ctx, String url) {
		// Exact match on the full url string.
		return queryHasResults(ctx, "SELECT rowid FROM userFlaggedPhotos WHERE url = ?", new String[] {url});
	}

	/**
	 * Inserts without checking for an existing row. Flagging the same url twice gives two rows,
	 * and isPhotoFlagged still returns true.
	 */
	public static void flagPhoto(Context ctx, String url) {
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		getDatabase(ctx).insert("userFlaggedPhotos", null, cv);
	}

	public static boolean isAbstractBookmarked(Context ctx, String abstractId) {
		// A NULL deleted counts as bookmarked, because rows inserted by addAbstractBookmark leave
		// deleted unset.
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ? AND (deleted IS NULL or deleted = 0)", new String[] { abstractId });
	}

	public static void toggleAbstractBookmark(Context ctx, String serverId) {
		// The name comes from the content papers table and is null when no paper has that
		// serverId.
		toggleAbstractBookmark(ctx, getAbstractName(ctx, serverId), serverId);
	}

	public static void toggleAbstractBookmark(Context ctx, String name, String abstractId) {
		if(isAbstractBookmarked(ctx, abstractId)) {
			removeAbstractBookmark(ctx, abstractId);
		} else {
			addAbstractBookmark(ctx, name, abstractId);
		}
	}
	
	/**
	 * Reads the content database rather than the user file, and returns null when no paper
	 * matches.
	 */
	public static String getAbstractName(Context ctx, String abstractId) {
		String name = null;
		SQLiteDatabase parser = null;
		Cursor c = null;
		parser = FMDatabase.getDatabase(ctx);
		c = parser.rawQuery("SELECT name FROM papers WHERE serverId = ?", new String[] { abstractId });

		if(c.moveToFirst()) {
			name = c.getString(0);
		}

		c.close();
		return name;
	}

	public static void addAbstractBookmark(Context ctx, String abstractId) {
		addAbstractBookmark(ctx, getAbstractName(ctx, abstractId), abstractId);
	}

	/**
	 * Logs the action first. If any row exists for the abstract, deleted or not, it is revived
	 * with deleted 0, synced 0 and the current name. Otherwise a row is inserted with only name
	 * and serverId, which leaves deleted and synced NULL; isAbstractBookmarked still treats that
	 * row as bookmarked.
	 */
	private static void addAbstractBookmark(Context ctx, String name, String abstractId) {
		logAction(ctx, "Added abstract bookmark");
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT rowId FROM userAbstractTags WHERE serverId = ?", new String[] { abstractId });

		if(c.moveToFirst()) {
			db.execSQL("UPDATE userAbstractTags SET deleted = 0, synced = 0, name = ? WHERE serverId = ?", new String[] { name, abstractId });
		} else {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("serverId", abstractId);
			db.insert("userAbstractTags", null, values);
		}

		c.close();
	}

	/**
	 * Soft delete that also resets synced to 0. If no row exists for the id, nothing changes
	 * except the logged action.
	 */
	private static void removeAbstractBookmark(Context ctx, String abstractId) {
		logAction(ctx, "Removed abstract bookmark");
		SQLiteDatabase db = getDatabase(ctx);
		db.execSQL("UPDATE userAbstractTags SET deleted = 1, synced = 0 WHERE serverId = ?", new String[] { abstractId });
	}

	public static void saveQRCode(Context ctx, String scannedCode) {
		ContentValues cv = new ContentValues();
		Uri uri = Uri.parse(scannedCode);

		// Epoch seconds, stored as a string.
		String currentDate = Long.toString(new Date().getTime() / 1000);
		cv.put("date", currentDate);
		cv.put("fullUri", scannedCode);

		// Only codes starting with the event abbreviation and naming a host are parsed for a type.
		// Other codes are stored with date and fullUri only.
		if(scannedCode.startsWith(SyncEngine.abbreviation(ctx)) && uri.getHost() != null && uri.getHost().length() > 0) {
			HashMap<String, String> parameters = new HashMap<String, String>();

			String query = uri.getQuery();
			String uriHost = uri.getHost();

			if(query != null) {
				// Pairs are split on '&' and then on '='. "a=1&b" gives a="1" and b=null. For
				// "a=x=y" only "x" is kept, because parts after the second '=' are dropped. Only
				// the value is passed through Uri.decode.
				String[] parts = query.split("&");


				for(String part : parts) {
					String[] pparts = part.split("=");

					if(pparts.length > 1) {
						parameters.put(pparts[0], Uri.decode(pparts[1]));
					} else {
						parameters.put(pparts[0], null);
					}
				}

				Cursor c = null;

				// The host picks the content table to search. For qrLead the parameters are
				// checked in the order handout, video, product, exhibitor, and the first one
				// present wins. For event, the id is a schedules rowId joined to its session
				// title.
				if(uriHost.equals("exhibitor")) {
					c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { parameters.get("exhibitor") });
				} else if(uriHost.equals("product")) {
					c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[] { parameters.get("product") });
				} else if(uriHost.equals("video")) {
					c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorVideos WHERE permalink = ?", new String[] { parameters.get("url") });
				} else if(uriHost.equals("qrLead")) {
					if(parameters.containsKey("handout")) {
						c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorHandouts WHERE serverId = ?", new String[] { parameters.get("handout") });
					} else if(parameters.containsKey("video")) {
						c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorVideos WHERE serverid = ?", new String[] { parameters.get("video") });
					} else if(parameters.containsKey("product")) {
						c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[] { parameters.get("product") });
					} else if(parameters.containsKey("exhibitor")) {
						c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { parameters.get("exhibitor") });
					}
				} else if(uriHost.equals("event")) {
					c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM schedules, sessions WHERE schedules.sessionId = sessions.rowId AND schedules.rowId = ?", new String[] { parameters.get("event") });
				}

				// The type is the first column of the first row found. When no table applies or no
				// row matches, type stays unset and the fallback below supplies it.
				if(c != null) {
					if(c.moveToFirst()) {
						cv.put("type", c.getString(0));
						c.close();
					}
				}
			}

			// When no name was found, the type falls back to the host with its first letter
			// capitalised. For example, "exhibitor" becomes "Exhibitor".
			if(!cv.containsKey("type")) {
				// substring(0, 1) cannot fail here, because the enclosing condition already
				// requires a non-empty host.
				cv.put("type", uriHost.substring(0, 1).toUpperCase() + uriHost.substring(1));
			}
		}

		// Inserted in every case. Codes that do not start with the event abbreviation, or that
		// have no host, get a row with only date and fullUri.
		getDatabase(ctx).insert("userScannedCodes", null, cv);
	}

	public static boolean isQRCodeScanned(Context ctx, String scannedCode) {
		boolean result = false;
		// Exact match on the stored fullUri. Any earlier scan counts, whatever type it was given.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userScannedCodes WHERE fullUri = ?", new String[] { scannedCode });
		if(c.moveToFirst()) {
			result = true;
			c.close();
		} else {
			c.close();
		}
		return result;
	}

	/**
	 * Refreshes name, date and duration of every schedule bookmark from the content database,
	 * matched by schedules.serverId. Bookmarks whose schedule no longer exists are deleted
	 * outright, not soft-deleted. Rows with a NULL or empty scheduleServerId are never touched.
	 * The date is read with getLong, so any fractional part is dropped before it is written back.
	 */
	public static void updateBookmarks(Context ctx) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL AND scheduleServerId != ''", null);
		while(c.moveToNext()) {
			Cursor session = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] { c.getString(1) });
			if(session.moveToFirst()) {
				db.execSQL("UPDATE userScheduleItems SET name = ?, date = ?, duration = ? WHERE rowid = ?", new String[] { session.getString(0), Long.toString(session.getLong(1)), session.getString(2), c.getString(0) });
			} else {
				db.delete("userScheduleItems", "rowId = ?", new String[] { c.getString(0) });
			}

			session.close();
		}

		c.close();
	}

	/**
	 * allowAddToSchedule decides what happens. Any value above 0 adds the bookmark, and 2 also
	 * shows a registration warning toast. A value of 0 or below only shows an explanatory dialog.
	 * Because it shows a Toast and an AlertDialog, the caller needs a Context and thread that can
	 * display UI. The schedule is expected to exist in the content database.
	 */
	static void bookmark(Context ctx, String scheduleId, String name, double date, double duration, String location) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.allowAddToSchedule FROM schedules WHERE schedules.serverId = ?", new String[] { scheduleId });
		c.moveToFirst();

		if(c.getInt(0) > 0) {
			if(c.getInt(0) == 2) {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "addWarningMessage", "We have added this %%event%% to your schedule, but it requires registration."), Toast.LENGTH_LONG).show();
			}

			c.close();
			// New bookmarks always get this color, which is also the value the migration in
			// getDatabase writes over 8384.
			Integer color = 12607521;

			// Matches a row whatever its isDeleted value. An existing row is only revived; its
			// stored name, date, duration and location are left unchanged.
			Cursor x = getDatabase(ctx).rawQuery("SELECT rowId FROM userScheduleItems WHERE scheduleServerId = ?", new String[] { scheduleId });
			if(x.moveToFirst()) {
				getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 0, synced = 0 WHERE scheduleServerId = ?", new String[] { scheduleId });
			} else {
				getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, name, date, duration, color, isDeleted, location) VALUES (?, ?, ?, ?, ?, ?, ?)",
						new String[] { scheduleId, name, Double.toString(date), Double.toString(duration), Integer.toString(color), "0", location });
			}

			// Logged only when the add was allowed.
			logAction(ctx, "Added Event to Schedule", scheduleId);
		} else {
			c.close();
			new AlertDialog.Builder(ctx).setMessage(SyncEngine.localizeString(ctx , "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen."))
					.setTitle(SyncEngine.localizeString(ctx, "Unable to add to your schedule" ))
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Hard delete of every row with that name, so duplicates inserted earlier are removed as well.
	 */
	public static void removePersonBookmark(Context ctx, String name) {
		logAction(ctx, "Deleted person bookmark");
		getDatabase(ctx).execSQL("DELETE FROM userPersonTags WHERE name = ?", new String[] { name });
	}

	/**
	 * Inserts without checking first; togglePersonBookmark is what prevents duplicates.
	 */
	public static void addPersonBookmark(Context ctx, String name) {
		logAction(ctx, "Added person bookmark");
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		getDatabase(ctx).insert("userPersonTags", null, cv);
	}

	public static boolean isPersonBookmarked(Context ctx, String name) {
		return queryHasResults(ctx, "SELECT name FROM userPersonTags WHERE name = ?", new String[] { name });
	}

	public static void togglePersonBookmark(Context ctx, String name) {
		if(isPersonBookmarked(ctx, name)) {
			removePersonBookmark(ctx, name);
		} else {
			addPersonBookmark(ctx, name);
		}
	}

	/**
	 * state and purchaseTime are numbers written into TEXT-declared columns. SQLite keeps them as
	 * the values given.
	 */
	public static void addPremiumDocument(Context ctx, String orderId, String productId, int state, long purchaseTime) {
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("productId", productId);
		values.put("state", state);
		values.put("purchaseTime", purchaseTime);
		getDatabase(ctx).insert("userPremiumDocuments", null, values);
	}


	/**
	 * Soft delete keyed by the schedule's server id. synced is reset so the change is not lost.
	 */
	static void removeScheduleBookmark(Context ctx, String scheduleId) {
		getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE scheduleServerId = ?", new String[] { scheduleId });

		logAction(ctx, "Removed Event from Schedule", scheduleId);
	}

	/**
	 * Takes a content rowid, not a server id. The result is true when allowAddToSchedule is
	 * nonzero, so both 1 and 2 allow it.
	 */
	public static boolean canUnbookmarkSchedule(Context ctx, long scheduleId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT allowAddToSchedule FROM schedules WHERE rowId = ?", new String[] { Long.toString(scheduleId) });
		c.moveToFirst();

		boolean allowAdd = c.getInt(0) != 0;

		c.close();
		return allowAdd;
	}

	/**
	 * Takes a content schedules rowid and fetches server id, title, date, duration and both
	 * location fields in one join. The location prefers schedules.locationDescription and falls
	 * back to sessions.locationDescription when the first is NULL or empty. For example, "" with a
	 * session location "Hall B" bookmarks with "Hall B".
	 */
	public static void toggleScheduleBookmark(Context ctx, long scheduleId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, sessions.locationDescription FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?", new String[] { Long.toString(scheduleId) });
		c.moveToFirst();

		if(isScheduleBookmarked(ctx, scheduleId)) {
			removeScheduleBookmark(ctx, c.getString(0));
		} else {
			String location = c.getString(4);
			if (location == null || location.length() == 0)
				location = c.getString(6);
			bookmark(ctx, c.getString(0), c.getString(1), c.getDouble(2), c.getDouble(3), location);
		}

		c.close();
	}

	/**
	 * Maps the content rowid to its server id, then checks the user row. getInt returns 0 for a
	 * NULL isDeleted, so such a row counts as bookmarked; only 1 means removed, and a missing row
	 * means not bookmarked.
	 */
	public static boolean isScheduleBookmarked(Context ctx, long scheduleId) {
		Cursor serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId FROM schedules WHERE schedules.rowid = ?", new String[] { Long.toString(scheduleId)});
		serverId.moveToFirst();

		Cursor c = getDatabase(ctx).rawQuery("SELECT isDeleted FROM userScheduleItems WHERE scheduleServerId = ?", new String[] { serverId.getString(0) });
		boolean result = false;

		if(c.moveToFirst()) {
			if(c.getInt(0) != 1) {
				result = true;
			}
		}

		serverId.close();
		c.close();
		return result;
	}

	/**
	 * Both branches map the content rowid to the document's serverId, because the user tag table
	 * is keyed by server id.
	 */
	public static void toggleDocumentBookmark(Context ctx, long documentId) {
		if(isDocumentBookmarked(ctx, documentId)) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
			c.moveToFirst();

			removeDocumentBookmark(ctx, c.getString(0));

			c.close();
		} else {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
			c.moveToFirst();

			bookmarkDocument(ctx, c.getString(0));

			c.close();
		}
	}

	/**
	 * Content-rowid overload. It returns false when no exhibitor has that rowid, and otherwise
	 * checks for a tag whose isDeleted is NULL or 0.
	 */
	public static boolean isExhibitorBookmarked(Context ctx, long exhibitorId) {
		Cursor serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[] { Long.toString(exhibitorId)});
		boolean result = false;
		if(serverId.moveToFirst()) {
			Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { serverId.getString(0) });

			result = c.getCount() > 0;

			serverId.close();
			c.close();
		}
		return result;
	}

	static void removeExhibitorBookmark(Context ctx, String exhibitorId) {
		getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] { exhibitorId });
		logAction(ctx, "Untagged Exhibitor", exhibitorId);
	}

	static void removeExhibitorVisited(Context ctx, String exhibitorServerId) {
		getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] { exhibitorServerId });
		logAction(ctx, "Unvisit Exhibitor", exhibitorServerId);
	}

	/**
	 * The argument is a String, so this calls the server-id overload of isExhibitorBookmarked, not
	 * the rowid one.
	 */
	public static void toggleExhibitorBookmark(Context ctx, String exhibitorServerId) {
		if(isExhibitorBookmarked(ctx, exhibitorServerId)) {
			removeExhibitorBookmark(ctx, exhibitorServerId);
		} else {
			bookmarkExhibitor(ctx, exhibitorServerId);
		}
	}

	public static boolean isDocumentBookmarked(Context ctx, long documentId) {
		Cursor serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId)});
		serverId.moveToFirst();
		// NULL and 0 in isDeleted both count as bookmarked, so rows inserted by bookmarkDocument
		// without isDeleted qualify.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { serverId.getString(0) });
		boolean result = c.getCount() > 0;
		serverId.close();
		c.close();
		return result;
	}

	/**
	 * The lookup only finds rows that are not deleted, so the update branch rewrites a row that is
	 * already active. A document whose only row was removed gets a fresh row instead of having the
	 * old one revived.
	 */
	public static void bookmarkDocument(Context ctx, String serverId) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted = 0 OR isDeleted IS NULL)", new String[] { serverId });
		if(c.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("isDeleted", "0");
			getDatabase(ctx).update("userPremiumDocTags", values, "rowid = ?", new String[] { c.getString(0) });
		} else {
			ContentValues values = new ContentValues();
			values.put("documentServerId", serverId);
			getDatabase(ctx).insert("userPremiumDocTags", null, values);
		}

		c.close();
		logAction(ctx, "Tagged Premium Document", serverId);
	}

	public static void removeDocumentBookmark(Context ctx, String serverId) {
		// Sets only isDeleted and leaves synced unchanged.
		getDatabase(ctx).execSQL("UPDATE userPremiumDocTags SET isDeleted = 1 WHERE documentServerId = ?", new String[] { serverId });
		logAction(ctx, "Untagged Premium Document", serverId);
	}

	public static void toggleExhibitorVisited(Context ctx, String exhibitorServerId) {
		if(isExhibitorVisited(ctx, exhibitorServerId)) {
			removeExhibitorVisited(ctx, exhibitorServerId);
		} else {
			visitExhibitor(ctx, exhibitorServerId);
		}
	}

	public static boolean isExhibitorBookmarked(Context ctx, String exhibitorServerId) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { exhibitorServerId });
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	public static boolean isExhibitorVisited(Context ctx, String exhibitorServerId) {
		boolean result = false;
		// Unlike the tag checks, a NULL isDeleted counts as not visited. visitExhibitor always
		// writes 0, so the rows it creates qualify.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted IS NOT NULL AND isDeleted <> 1", new String[] { exhibitorServerId });

		if(c.moveToFirst()) {
			result = true;
			c.close();
		} else {
			c.close();
		}

		return result;
	}

	/**
	 * Like bookmarkDocument, only non-deleted rows are found. An exhibitor whose tag was removed
	 * gets a new row with hasVisited and isDeleted set to 0.
	 */
	static void bookmarkExhibitor(Context ctx, String exhibitorId) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { exhibitorId });
		if(c.moveToFirst()) {
			getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 0, synced = 0 WHERE rowid = ?", new String[] { c.getString(0) });
		} else {
			getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, hasVisited, isDeleted) VALUES (?, ?, ?)", new String[] { exhibitorId, "0", "0" });
		}

		c.close();
		logAction(ctx, "Tagged Exhibitor", exhibitorId);
	}

	/**
	 * Matches rows in any state and revives all of them for that exhibitor. Otherwise it inserts a
	 * row with isDeleted set to the string "0".
	 */
	static void visitExhibitor(Context ctx, String exhibitorId) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[] { exhibitorId });
		if(c.moveToFirst()) {
			c.close();
			getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isDeleted = 0, synced = 0 WHERE exhibitorServerId = ?", new String[] { exhibitorId });
		} else {
			c.close();
			getDatabase(ctx).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[] { exhibitorId, "0" });
		}

		c.close();
		logAction(ctx, "Visited Exhibitor", exhibitorId);
	}

	/**
	 * The shorter overloads pass null for id and subId.
	 */
	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null);
	}

	public static void logAction(Context ctx, String action, String id) {
		logAction(ctx, action, id, null);
	}

	/**
	 * date is stored in epoch seconds. duration is -1 for these untimed entries, while
	 * stopTimingAction stores elapsed seconds.
	 */
	static void logAction(Context ctx, String action, String id, String subId) {
		getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)",
				new String[] { Long.toString(new Date().getTime() / 1000), action, id, subId });
	}

	static void timeAction(Context ctx, String action) {
		timeAction(ctx, action, null);
	}

	static void timeAction(Context ctx, String action, String id) {
		timeAction(ctx, action, id, null);
	}

	/**
	 * Only the action name and the current time in milliseconds are kept. id and subId are ignored
	 * here and supplied again to stopTimingAction.
	 */
	static void timeAction(Context ctx, String action, String id, String subId) {
		if (sTimedActions == null) {
			sTimedActions = new HashMap<String, Long>();
		}

		sTimedActions.put(action, new Date().getTime());
	}

	static void stopTimingAction(Context ctx, String action) {
		stopTimingAction(ctx, action, null);
	}

	static void stopTimingAction(Context ctx, String action, String id) {
		stopTimingAction(ctx, action, id, null);
	}

	/**
	 * The elapsed time is (end - start) / 1000 in seconds. A start of 10000 ms and an end of 12500
	 * ms store 2.5. The start entry is not removed, so calling again measures from the same start.
	 * id and subId come from this call.
	 */
	static void stopTimingAction(Context ctx, String action, String id, String subId) {
		long startTime = sTimedActions.get(action);
		long endTime   = new Date().getTime();
		double duration = ((double)(endTime - startTime)) / 1000.0;

		getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)",
				new String[] { Long.toString(new Date().getTime() / 1000), action, id, subId, Double.toString(duration) });
	}

	/**
	 * Maps a content schedules rowid to its serverId, the key used by the user rating table.
	 */
	private static String getScheduleServerId(Context ctx, long id) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM schedules WHERE rowid = ?", new String[] { Long.toString(id) });
		c.moveToFirst();

		String sid = c.getString(0);

		c.close();

		return sid;
	}

	/**
	 * Returns -1 when the session has no stored rating.
	 */
	static int getSessionRating(Context ctx, long id) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT rating FROM userScheduleRatings WHERE scheduleId = ?", new String[] { getScheduleServerId(ctx, id) });

		int rating = -1;

		if(c.moveToFirst()) {
			rating = c.getInt(0);
		}

		c.close();

		return rating;
	}

	/**
	 * Deleting before inserting keeps at most one rating row per schedule. Each new rating also
	 * resets uploaded to 0.
	 */
	static void rateSession(Context ctx, String sid, int rating, int q1, int q2, int q3, int q4, int q5, String comments) {
		getDatabase(ctx).execSQL("DELETE FROM userScheduleRatings WHERE scheduleId = ?", new String[] {sid});
		getDatabase(ctx).execSQL("INSERT INTO userScheduleRatings (date, scheduleId, rating, q1, q2, q3, q4, q5, comments, uploaded) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
				new String[] { Long.toString(new Date().getTime() / 1000), sid, Integer.toString(rating), Integer.toString(q1), Integer.toString(q2), Integer.toString(q3), Integer.toString(q4), Integer.toString(q5), comments });
	}

	/**
	 * True when the query returns at least one row; the cursor is closed before returning.
	 */
	public static boolean queryHasResults(Context ctx, String sql, String[] params) {
		Cursor c = getDatabase(ctx).rawQuery(sql, params);
		boolean r = c.moveToFirst();
		c.close();
		return r;
	}

	/**
	 * serverId is stored as given. getRegistrant looks rows up by a hash of abbreviation plus
	 * badge id, so callers must store that same hash here for lookups to match.
	 */
	public static void addRegistrant(Context ctx, String firstName, String lastName, String serverId, String data) {
		ContentValues values = new ContentValues();
		values.put("firstName", firstName);
		values.put("lastName", lastName);
		values.put("serverId", serverId);
		values.put("data", data);
		getDatabase(ctx).insert("registrants", null, values);
	}

	/**
	 * The key is SyncEngine.abbreviation followed by the badge id, passed through
	 * SecurityUtils.md5 and compared with serverId. The badgeId in the result comes from the
	 * argument, because the table has no badge column. Returns null when no row matches.
	 */
	public static Registrant getRegistrant(Context ctx, String badgeId) {
		String key = SyncEngine.abbreviation(ctx) + badgeId;
		String hashedKey = SecurityUtils.md5(key);
		Registrant r = null;

		Cursor registrant = getDatabase(ctx).rawQuery("SELECT rowId, firstName, lastName, serverId, data FROM registrants WHERE serverId = ?", new String[] { hashedKey });
		if(registrant.moveToFirst()) {
			r = new Registrant();
			r.badgeId = badgeId;
			r.rowId = registrant.getLong(0);
			r.firstName = registrant.getString(1);
			r.lastName = registrant.getString(2);
			r.serverId = registrant.getString(3);
			r.data = registrant.getString(4);
		}

		return r;
	}

	public static long addLead(Context ctx, Lead l) {
		// Leads added from a Lead object always start with synced 0.
		return addLead(ctx, l.badgeId, l.firstName, l.lastName, l.title, l.company, l.phone, l.date, l.email, 0);
	}

	/**
	 * After inserting, it looks up the rowid by badgeId, firstName and lastName. The result is the
	 * first row matching all three, or -1 when none matches.
	 */
	public static long addLead(Context ctx, String badgeId, String firstName, String lastName, String title, String company, String phone, long date, String email, int synced) {
		ContentValues values = new ContentValues();
		values.put("badgeId", badgeId);
		values.put("firstName", firstName);
		values.put("lastName", lastName);
		values.put("title", title);
		values.put("company", company);
		values.put("phone", phone);
		values.put("date", date);
		values.put("email", email);
		values.put("synced", synced);

		getDatabase(ctx).insert("leads", null, values);

		Cursor c = getDatabase(ctx).rawQuery("SELECT rowId FROM leads WHERE badgeId = ? AND firstName = ? AND lastName = ?", new String[] { badgeId, firstName, lastName });
		return c.moveToFirst() ? c.getLong(0) : -1;
	}

	public static ArrayList<Lead> getPendingLeads(Context ctx) {
		ArrayList<Lead> pendingLeads = new ArrayList<Lead>();
		// Pending means synced is 0 or NULL. Rows whose firstName is 'Pending' are skipped, and so
		// are rows with a NULL firstName, because != with NULL is not true in SQL.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, badgeId, date, firstName, lastName, title, company, phone, email FROM leads WHERE (synced = 0 OR synced is null) AND firstName != 'Pending' ", null);
		while(c.moveToNext()) {
			Lead l = new Lead();
			l.rowId     = c.getLong(0);
			l.badgeId   = c.getString(1);
			l.date      = c.getLong(2);
			l.firstName = c.getString(3);
			l.lastName  = c.getString(4);
			l.title     = c.getString(5);
			l.company   = c.getString(6);
			l.phone     = c.getString(7);
			l.email     = c.getString(8);

			pendingLeads.add(l);
		}

		return pendingLeads;
	}

	public static boolean isAbstractVisited(Context ctx, String abstractServerId) {
		boolean result = false;
		// Any row for the server id counts; this table has no deleted flag.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[] { abstractServerId });

		if(c.moveToFirst()) {
			result = true;
			c.close();
		} else {
			c.close();
		}

		return result;
	}

	public static void toggleAbstractVisit(Context ctx, String abstractServerId) {
		if(isAbstractVisited(ctx, abstractServerId)) {
			removeAbstractVisited(ctx, abstractServerId);
		} else {
			addAbstractVisited(ctx, abstractServerId);
		}
	}

	/**
	 * Hard delete, so toggling back inserts a new row.
	 */
	public static void removeAbstractVisited(Context ctx, String abstractServerId) {
		getDatabase(ctx).execSQL("DELETE FROM userAbstractVisits WHERE serverId = ?", new String[] { abstractServerId });
	}

	/**
	 * The name defaults to an empty string when no paper matches, whereas getAbstractName returns
	 * null in that case.
	 */
	public static void addAbstractVisited(Context ctx, String abstractServerId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM papers WHERE serverId = ?", new String[] { abstractServerId });

		String name = "";

		if(c.moveToFirst()) {
			name = c.getString(0);
		}

		c.close();

		ContentValues cv = new ContentValues();
		cv.put("serverId", abstractServerId);
		cv.put("name", name);
		getDatabase(ctx).insert("userAbstractVisits", null, cv);
	}


	/**
	 * Copies each file in the bundled "handouts" asset folder into a handouts folder under the
	 * app's external files directory. Files already present are skipped, and an IOException on one
	 * file is printed while the loop moves on to the next.
	 */
	private static void copyAssets(Context ctx) {
		AssetManager assetManager = ctx.getAssets();
		String[] files = null;
		try {
			files = assetManager.list("handouts");
		} catch (IOException e) {
			e.printStackTrace();
		}
		for(String filename : files) {
			InputStream in;
			OutputStream out;
			try {
				in = assetManager.open("handouts" + File.separator + filename);

				File f = new File(ctx.getExternalFilesDir(null) + File.separator + "handouts/");
				// mkdir runs on every pass; it changes nothing once the folder exists.
				f.mkdir();

				File outFile = new File(ctx.getExternalFilesDir(null) + File.separator + "handouts", filename);

				if(!outFile.exists() || !outFile.isFile()) {
					out = new FileOutputStream(outFile);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. The streams are left open, and the caller
	 * closes them.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * After copying, records a completed download row for every file in the handouts folder. url
	 * and localPath both hold the local absolute path, completed is 100 and preloaded is set. Rows
	 * are inserted without checking for existing ones, so each call adds one row per file present.
	 */
	public static void cachePreloadedHandouts(Context ctx) {
		copyAssets(ctx);

		File handoutDirectory = new File(ctx.getExternalFilesDir(null) + "/handouts/");

		SQLiteDatabase db = getDatabase(ctx);

		// Only a directory is listed, which also covers the case where external storage gave no
		// usable folder.
		if(handoutDirectory.isDirectory() && handoutDirectory.exists()) {
			File[] allHandouts = handoutDirectory.listFiles();

			for(File f : allHandouts) {
				ContentValues cv = new ContentValues();

				cv.put("name", f.getName());
				cv.put("localPath", f.getAbsolutePath());
				cv.put("url", f.getAbsolutePath());
				cv.put("completed", 100);
				cv.put("preloaded", true);

				db.insert("userDownloads", null, cv);
			}
		}
	}
	
	/**
	 * Records one position sample with the time in epoch seconds, the x and y of the location, the
	 * place's serverId and the reported accuracy.
	 */
	public static void addUserLocation(Context ctx, MapLocation location) {
		ContentValues cv = new ContentValues();
		cv.put("date", new Date().getTime() / 1000);
		cv.put("x", location.location.x);
		cv.put("y", location.location.y);
		cv.put("placeServerId", location.place.serverId);
		cv.put("accuracy", location.accuracy);
		
		getDatabase(ctx).insert("userLocations", null, cv);
	}

	/**
	 * Reads the uri's parameters through Utils.getUriParameters. When a "url" parameter exists, it
	 * logs "Launched URL" with that value as id and secondaryId as subId, then returns the value
	 * parsed as a Uri. For example, a uri carrying url=page logs "page" and returns
	 * Uri.parse("page"). Returns null when there are no parameters or no url key.
	 */
	public static Uri logUrl(Context ctx, Uri uri, String secondaryId) {
		Uri result = null;
		HashMap<String, String> params = Utils.getUriParameters(ctx, uri);

		// log the url, then hand it back to the caller
		if(params != null) {
			if(params.containsKey("url")) {
				logAction(ctx, "Launched URL", params.get("url"), secondaryId);
				result = Uri.parse(params.get("url"));
			}
		}
		
		return result;
	}
}
