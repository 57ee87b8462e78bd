package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The show's ads (coupons and banners of exhibitors), kept in their own database ads.sqlite3 beside
 * the user database, in table ads (rowid, serverId, type, live, vendor, bannerImageURL,
 * landingPageURL, exhibitorId = an exhibitor's serverId). synchronize copies the server's list.
 */
public class AdEngine {

	static SQLiteDatabase database;
	static String dbAbbr;

	private static final ReentrantLock lock = new ReentrantLock();

	public static SQLiteDatabase getDatabase(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx);
		// Reopened when nothing is open or the show has changed, as UserDatabase does.
		if (database == null || dbAbbr == null || !dbAbbr.equals(abbr)) {
			lock.lock();
			try {
				// The check is repeated under the lock, since another thread may have opened the
				// database while this one waited.
				if (database == null || dbAbbr == null || !dbAbbr.equals(abbr)) {
					File path = ShellUtils.getDatabasePath(ctx, "ads.sqlite3");
					// SQLite creates the file but not missing folders, so the folder is made
					// first.
					path.getParentFile().mkdirs();
					database = SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
					database.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, type TEXT, live INTEGER, vendor TEXT, bannerImageURL TEXT, landingPageURL TEXT, exhibitorId TEXT)");
					dbAbbr = abbr;
				}
			} catch (SQLiteException e) {
				// When opening fails, dbAbbr is not updated, so the next call tries again. This
				// call returns whatever database then holds, which may be null.
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		return database;
	}

	/**
	 * Closes and forgets the handle, so the next getDatabase opens the current show's file.
	 */
	public static void resetDatabase() {
		lock.lock();
		try {
			if (database != null) {
				database.close();
			}
			database = null;
			dbAbbr = null;
		} finally {
			lock.unlock();
		}
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] params) {
		Cursor c = getDatabase(ctx).rawQuery(sql, params);
		// moveToFirst is true only when the query gave at least one row.
		boolean r = c.moveToFirst();
		c.close();
		return r;
	}

	/**
	 * Downloads the show's ads and makes the table equal to them: new ads are added, known ones
	 * (by serverId) updated, and ads the server no longer lists deleted. Then the banners of live
	 * ads are queued for caching. When the download fails, the table stays as it was.
	 */
	public static void synchronize(Context ctx) {
		try {
			URL u = new URL("https://" + SyncEngine.getServerUrl() + "/" + SyncEngine.abbreviation(ctx) + "/ads/json");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			// The connection gets 10 s to connect and 60 s between reads of the body.
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");
			c.connect();
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String oneLine;
			while ((oneLine = br.readLine()) != null) {
				sb.append(oneLine).append('\n');
			}
			br.close();
			JSONArray ads = new JSONObject(sb.toString()).getJSONArray("ads");

			SQLiteDatabase db = getDatabase(ctx);
			HashSet<String> serverIds = new HashSet<String>();
			ArrayList<String> banners = new ArrayList<String>();
			// All inserts, updates and deletions share one transaction. An error partway never
			// reaches setTransactionSuccessful, so the table stays as it was.
			db.beginTransaction();
			try {
				for (int i = 0; i < ads.length(); i++) {
					JSONObject ad = ads.getJSONObject(i);
					String serverId = text(ad, "id");
					// An ad without an id cannot be matched later, so it is skipped. It is also
					// left out of serverIds.
					if (serverId == null) {
						continue;
					}
					// live may arrive as a boolean or as a number. For example, "live": true gives
					// 1, "live": 2 gives 1, and "live": 0 gives 0.
					boolean live = ad.optBoolean("live", false) || ad.optInt("live", 0) != 0;
					ContentValues cv = new ContentValues();
					cv.put("serverId", serverId);
					cv.put("type", text(ad, "type"));
					cv.put("live", live ? 1 : 0);
					cv.put("vendor", text(ad, "vendor"));
					cv.put("bannerImageURL", text(ad, "bannerImageURL"));
					cv.put("landingPageURL", text(ad, "landingPageURL"));
					cv.put("exhibitorId", text(ad, "exhibitorId"));
					// The code updates first and inserts only when no row has this serverId, so a
					// known ad keeps its rowid. An id listed twice leaves one row holding the
					// later values.
					if (db.update("ads", cv, "serverId = ?", new String[] { serverId }) == 0) {
						db.insert("ads", null, cv);
					}
					serverIds.add(serverId);
					if (live && cv.getAsString("bannerImageURL") != null) {
						banners.add(cv.getAsString("bannerImageURL"));
					}
				}
				// Rows are gathered and then deleted after the cursor is closed, not while it is
				// being read. A stored row with no serverId is never in the set, so it is deleted
				// too.
				ArrayList<String> gone = new ArrayList<String>();
				Cursor known = db.rawQuery("SELECT rowid, serverId FROM ads", null);
				while (known.moveToNext()) {
					if (!serverIds.contains(known.getString(1))) {
						gone.add(known.getString(0));
					}
				}
				known.close();
				for (String rowid : gone) {
					db.delete("ads", "rowid = ?", new String[] { rowid });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Banners are fetched after the transaction ends, so network calls do not hold it
			// open.
			for (String banner : banners) {
				ImageCaching.cacheURL(ctx, banner, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception occurred while downloading ads: " + e.toString());
		}
	}

	/**
	 * A string field of the answer; missing, JSON null and empty give null.
	 */
	private static String text(JSONObject o, String name) {
		if (o.isNull(name)) {
			return null;
		}
		String value = o.optString(name, null);
		return value == null || value.length() == 0 ? null : value;
	}
}
