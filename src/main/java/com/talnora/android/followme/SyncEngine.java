/*
 * Keeps a conference app's local data in step with its server through one all-static class, so
 * every caller shares the same sync state. sync() and autosync() store the context and callback,
 * then run doSync on a background thread. doSync refreshes the show database and the show config,
 * exchanges user data and friends, caches theme files and images, and updates calendar exports. It
 * then posts postSync to a Handler made on the caller's thread, which stamps the sync time and
 * calls the callback. The cached show record (showRecord) backs the feature, colour, caption and
 * localisation helpers. Feature unlocking passes handleUnlock, callUnlockAPI, UnlockAPITask and
 * finishUnlock through static fields, so only one unlock can be in flight.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is one sync context, one callback, one cached show record and
 * one unlock request for the whole process; a second call to sync() before the first finishes
 * overwrites syncCallback and syncContext.
 */
public class SyncEngine {

	private static final int NO_RESULT = 1;
	/**
	 * Host name joined with the show abbreviation to build the https endpoints for settings,
	 * updates, friends, registrants, unlocks and uploads; getServerUrl hands it out unchanged.
	 */
	private static String SERVERURL = "m.appserver.example";
	/**
	 * Set by doSync and downloadDatabase; postSync writes the last sync date and version to
	 * preferences only while this is true, and autosync reads those values to decide when to sync
	 * again.
	 */
	private static boolean downloadedUpdates;
	/**
	 * Set to true only inside checkForUpdate, when the server's required version is newer than the
	 * installed build.
	 */
	private static boolean updateRequired;
	/**
	 * Cleared by autosync before each run and set again by checkForUpdate when the server's
	 * current version is newer than the installed version code.
	 */
	private static boolean updateAvailable;
	/**
	 * Stored by sync(); postSync calls syncDone on it and then nulls it, so sync() must always be
	 * given a non-null callback.
	 */
	private static Delegate syncCallback;
	/**
	 * Created lazily by sync() or autosync() with the no-argument Handler constructor, so it is
	 * bound to the Looper of the first thread that calls them; postSync and the progress dialog
	 * are posted through it.
	 */
	private static Handler handler;
	/**
	 * Holds the array most recently parsed by getMeetingJSON, replaced on each successful read.
	 */
	static JSONArray meetingJSON;
	/**
	 * Context of the sync in progress; doSync, displayProgressDialog and the registrant helpers
	 * read it, and postSync nulls it once the sync ends.
	 */
	private static Context syncContext;
	private static final String PREFS_NAME = "LeadPreferences";
	/**
	 * Preference key for the registrants "since" marker kept in the LeadPreferences file.
	 */
	private static final String PREFS_ID = "NextSince";
	/**
	 * Marker sent as the since parameter when fetching registrants; restorePreferences loads it
	 * and updatePreferences stores the server's next_since after a successful import.
	 */
	private static int nextSinceValue = 0;
	/**
	 * Theme template parsed once from the localized string "CopernicusTheme" and then reused by
	 * the theme caching methods.
	 */
	static JSONObject tplSource;
	/**
	 * Set when the user cancels the progress dialog and reset at the start of each doSync; every
	 * download loop and each doSync step checks it so a cancel stops work between chunks or steps.
	 */
	static boolean cancelled = false;
	/**
	 * Estimated uncompressed size of the last database download: three times the gzip length the
	 * server reported.
	 */
	private static long databaseSize;
	/**
	 * Dialog created by displayProgressDialog; on cancel it is replaced by an indeterminate
	 * "Cancelling" dialog, and postSync dismisses whichever one is showing.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Weak reference so that holding a progress listener does not keep it alive; postSync drops
	 * the reference after each sync.
	 */
	private static WeakReference<ProgressDelegate> progressDelegate;
    /**
     * The next four fields carry one unlock request from callUnlockAPI through UnlockAPITask to
     * finishUnlock, and unsetAllUnlockVariables clears them after a success.
     */
    private static Context unlockContext;
    private static String unlockCode;
    private static UnlockDelegate unlockDelegate;
    private static String featureName;
    /**
     * Universal Image Loader configuration, built once by getImageLoaderConfig.
     */
    private static ImageLoaderConfiguration config;
    /**
     * Display options used by cacheFullScreenImage; stays null until createDisplayImageOptions
     * runs, which sync() does before starting doSync.
     */
    private static DisplayImageOptions options;
	/**
	 * Kept in a static field so the upload thread started by uploadProfilePicture can reach the
	 * bitmap decoded and scaled on the calling thread.
	 */
	static Bitmap uploadingBitmap;

	/**
	 * Runs on the Handler's thread after doSync finishes, whether or not the sync was cancelled.
	 */
	private static Runnable postSync = new Runnable() {
		public void run() {
			// The time and version are stamped only when an update was pulled, and autosync
			// compares exactly these two values to decide whether the next launch needs a full
			// sync.
			if (downloadedUpdates && syncContext != null) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				Date d = new Date();
				editor.putLong("last_sync_date", d.getTime());
				try {
					PackageInfo pInfo = syncContext.getPackageManager().getPackageInfo(syncContext.getPackageName(), PackageManager.GET_META_DATA);
					editor.putLong("last_sync_version", pInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				editor.commit();
			}

			// The callback and context are cleared after the callback runs, so a later sync must
			// supply both again through sync().
			syncCallback.syncDone();
			syncCallback = null;
			syncContext = null;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (progressDelegate != null) {
				progressDelegate = null;
			}
		}
	};
	/**
	 * Single Timer used by setScheduleUpdateTimer; each call cancels the old Timer and makes a new
	 * one.
	 */
	static Timer timer;
	private static ArrayList<SyncLogEntry> syncLog;
    /**
     * Cleared by doSync before it forces a fresh show config, and set to true when
     * downloadShowConfig starts.
     */
    static boolean hasTriedDownloadingShowConfig;
    /**
     * In-memory copy of the show config; getShowRecord fills it from disk, bundled assets or the
     * server, and clearShowRecordCache empties it.
     */
    static JSONObject showRecord;

	/**
	 * Keeps only the newest 50 entries instead of emptying the log; with 53 entries the three
	 * oldest are removed, and a log that was never created is left null.
	 */
	private static void clearSyncLog() {
		if (syncLog != null) {
			while (syncLog.size() > 50) {
				syncLog.remove(0);
			}
		}
	}

	/**
	 * The log list is created on first use, so getSyncLog returns an empty string until something
	 * has been logged.
	 */
	private static void addToSyncLog(String message) {
		if (syncLog == null) {
			syncLog = new ArrayList<SyncLogEntry>();
		}
		syncLog.add(new SyncLogEntry(message));
	}

	/**
	 * Each entry becomes "time: message" with times formatted in UTC and a blank line between
	 * entries.
	 */
	public static String getSyncLog() {
		if (syncLog == null) {
			return "";
		} else {
			StringBuilder log = new StringBuilder();
			SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mm a");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (SyncLogEntry entry : syncLog) {
				log.append(df.format(entry.date));
				log.append(": ");
				log.append(entry.message);
				log.append("\n\n");
			}
			return log.toString();
		}
	}

	private static class SyncLogEntry {
		public Date date;
		public String message;

		public SyncLogEntry(String message) {
			date = new Date();
			this.message = message;
		}
	}

	/**
	 * Returns the shared flag set by the progress dialog's cancel listener.
	 */
	private static boolean wasCancelled() {
		return cancelled;
	}

	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public static boolean isUpdateRequired() {
		return updateRequired;
	}

	/**
	 * 
	 * Check to see if android version number has increased on server,
	 * and if so, let shell know to prompt user to download new version on next
	 * app load.
	 */
	private static void checkForUpdate(Context ctx) {
		// Missing version keys default to 0, so they never flag an update; the required version
		// counts only when the current version is also newer. With installed 12, current 14 and
		// required 13, both flags are set; with required 11, only updateAvailable is set.
		try {
			JSONObject showRecord = getShowRecord(ctx);
			int serverVersion = showRecord.optInt("current_android_version", 0);
			int requiredServerVersion = showRecord.optInt("required_android_version", 0);
			try {
				PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
						PackageManager.GET_META_DATA);
				if (serverVersion > pInfo.versionCode) {
					updateAvailable = true;
					if (requiredServerVersion > pInfo.versionCode) {
						updateRequired = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		} catch (Exception exc) {
			// Any failure here, including a null show record, is written to the sync log and the
			// update flags stay as they were.
			addToSyncLog("Exception occurred while downloading android version: " + exc.toString());
			System.out.println("Exception occurred while downloading android version.");
		}
	}

	/**
	 * 
	 * Find the size of the database on the server.
	 * 
	 * @return
	 */

	public static long getDatabaseSize() {
		// Returns the value from the last downloadDatabase call; it stays 0 until a download has
		// connected.
		return databaseSize;
	}

	public static long getStorageSpace() {
		// The free byte count is block size times available blocks on the data partition; both are
		// cast to long before multiplying, because 4096-byte blocks times a million blocks would
		// overflow an int.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		stat.restat(Environment.getDataDirectory().getPath());
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return bytesAvailable;
	}

	public static long getLocalDatabaseSize(Context ctx) {
		// Returns 0 when the database file is missing, since File.length gives 0 for a file that
		// does not exist, and also when looking up the path throws.
		long l = 0;
		try {
			File dbFile = FMDatabase.getDatabasePath(ctx);
			l = dbFile.length();
		} catch (Exception exc) {
		}
		return l;
	}

	/**
    	 * Returns the size of the local database, or asks the server for the
    	 * size of the database file if there is no local one yet.
    	 * 
    	 * @param ctx
    	 */

	public static long getDatabaseSize(Context ctx) {
		long l = getLocalDatabaseSize(ctx);
		// Only a missing local database triggers the HEAD request; otherwise the local file length
		// is returned as is.
		if (l == 0) {
			// The estimate is kept if the connection fails, but a reply without a Content-Length
			// makes getContentLength return -1, and that replaces it.
			l = 10 * 1024 * 1024; //10 MB in bytes, a reasonable estimate to start off
			try {
				URL u = new URL("http://api.appdata.example/" + abbreviation(ctx) + "/data/db.sqlite3");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(5000);
				c.setRequestMethod("HEAD");
				c.connect();
				l = c.getContentLength();
			} catch (Exception exc) {
			}
		}
		return l;
	}

	/**
    	 * Gets employee availability for the specified exhibitor
    	 * @param ctx
    	 * @param exhibitorServerId
    	 * @return
    	 */

	public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			// Each exhibitor has its own cache file; it is downloaded only when absent, so later
			// calls read the existing copy.
			File meetingsFile = new File(ShellUtils.getFilesDir(ctx), "meetings-" + exhibitorServerId
					+ ".json");
			if (!meetingsFile.exists()) {
				// If the download fails no file is written, so opening the stream below throws and
				// the method returns null.
				downloadMeetingJSON(ctx, exhibitorServerId);
			}
			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(meetingsFile),
					"UTF-8"));
			StringBuilder b = new StringBuilder();
			String oneLine;
			while ((oneLine = stream.readLine()) != null) {
				b.append(oneLine).append( '\n' );
			}
			stream.close();
			String jsonString = b.toString();
			meetingJSON = new JSONArray(jsonString);
			return meetingJSON;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	/**
    	 * Checks to see if the device is an exhibitor device.
    	 * @param ctx
    	 * @return
    	 */

	public static boolean isExhibitorDevice(Context ctx) {
		// The exhibitor module counts as locked unless the show config or the unlocked-features
		// list says otherwise; any exception, such as a missing show record, is treated as not an
		// exhibitor device.
		try {
			return isFeatureLocked(ctx, "exhibitorModule", true) == false;
		} catch (Exception exc) {
			return false;
		}
	}

	/**
	 * Downloads and caches employee availability for the specified exhibitor
	 * 
	 * @param exhibitorServerId
	 */

	public static void downloadMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			// Fetches the staff availability for one exhibitor with Apache HttpClient and writes
			// the body to the same file name that getMeetingJSON reads.
			String url = "https://" + SERVERURL + "/" + abbreviation(ctx) + "/exhibitors_staff/" + exhibitorServerId;
			HttpClient httpclient = new DefaultHttpClient();

			// Prepare a request object
			HttpGet httpget = new HttpGet(url); 

			// Execute the request
			HttpResponse response;
			response = httpclient.execute(httpget);

			// A Simple JSON Response Read
			InputStream instream = response.getEntity().getContent();
			StringBuilder sb = new StringBuilder();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			// Each byte is widened to one char, so ASCII bodies pass through unchanged before
			// being written out as UTF-8.
			while ( (len1 = instream.read(buffer)) > 0 ) {
				for (int j = 0; j < len1; j++) {
					sb.append((char)buffer[j]);
				}
			}
			FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "meetings-"
					+ exhibitorServerId + ".json"));
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
		} catch (Exception exc) {
			exc.printStackTrace();
			// Failures are printed and recorded as a user action; the caller sees no exception.
			UserDatabase.logAction(ctx, "Error downloading employee availability", exhibitorServerId);
		}

	}

	/**
	 * Downloads the latest gzipped database file from the server.
	 */

	private static void downloadDatabase(Context ctx) {
		try {
			// Streams the gzip-compressed database through a GZIPInputStream into a temporary file
			// next to the real database, and renames it into place only after a download that was
			// not cancelled.
			addToSyncLog("Downloading database");
			URL u = new URL("https://api.appdata.example/" + abbreviation(ctx) + "/data/db.sqlite3.gz");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(240000); /* 4 minutes */
			c.setRequestMethod("GET");
			c.connect();
			// The uncompressed size is taken as three times the compressed length, so a 4 MB gzip
			// reports 12 MB; a missing length (-1) gives -3.
			databaseSize = c.getContentLength() * 3;
			if (cancelled != true) {
				// FMDatabase.resetDatabase is called before any file is written, so this step runs
				// even if the download later fails.
				FMDatabase.resetDatabase();
				File dbFile = FMDatabase.getDatabasePath(ctx);
				dbFile.getParentFile().mkdirs();
				// Writing to a separate tmp file keeps the existing database file whole while
				// bytes arrive; a failure or cancel leaves the old file in place.
				File dbtmp = new File(dbFile.getParentFile(), "tmp.sqlite3");
				dbtmp.createNewFile();
				FileOutputStream f = new FileOutputStream(dbtmp.getAbsolutePath());
				InputStream in = c.getInputStream();
				GZIPInputStream gz = new GZIPInputStream(in);

				//Read file 
				byte[] buffer = new byte[16*1024];
				int len1 = 0;
				int downloadedSize = 0;
				while ( (len1 = gz.read(buffer)) > 0 ) {
					f.write(buffer, 0, len1);
					downloadedSize += len1;
					// The cancel flag is checked after every 16 KB chunk, so a cancel stops the
					// download within one chunk.
					if (cancelled == true) {
						break;
					}
				}
				//Close the file 
				f.close();
				// The old file is deleted before the rename because renameTo on Android does not
				// overwrite an existing target reliably; downloadedUpdates is set only on this
				// path.
				if (cancelled == false) {
					downloadedUpdates = true;
					dbFile.delete();
					dbtmp.renameTo(dbFile);
				}
			}
		} catch (Exception exc) {
			exc.fillInStackTrace();
			addToSyncLog("Exception occurred while downloading new database: " + exc.toString());
			System.out.println("Exception occurred while downloading database.");
		}
	}

	/**
    * Checks the show api to see if there's a newer version of the database.
    * @return
    */

	public static boolean serverHasUpdates(Context ctx) {
		// Returns true whenever it cannot prove the local copy is current: no local database, a
		// network or parse error, or a cancel during the read all count as updates available.
		try {
			addToSyncLog("Checking for updates: checking for local database");
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			if (db != null) {
				addToSyncLog("Checking for updates: pinging server for current revision");
				// Takes the revision number from the first row of shows; if the table is empty,
				// getInt throws and the catch below returns true.
				Cursor version = db.rawQuery("SELECT currentRevision FROM shows LIMIT 1", null);
				version.moveToFirst();
				int localVersion = version.getInt(0);
				version.close();
				URL u = new URL("http://api.appdata.example/" + abbreviation(ctx) + "/data/currentVersion");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(240000); /* 4 minutes */
				c.setRequestMethod("GET");
				c.connect();
				//We'll read the body
				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ( (len1 = in.read(buffer)) > 0 ) {
					for (int i = 0; i < len1; i++) {
						sb.append((char)buffer[i]);
					}
					// Returning true on cancel is harmless, because doSync checks the cancel flag
					// again before downloading.
					if (cancelled == true) {
						return true;
					}
				}
				String value = sb.toString();
				// The body must be a bare integer; anything else, including a trailing newline,
				// makes parseInt throw, and the method then reports that updates exist.
				int serverVersion = Integer.parseInt(value);
				return serverVersion > localVersion;
			} else {
				return true;
			}
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading current version: " + exc.toString());
			System.out.println("Exception occurred while downloading current version.");
		}
		return true;
	}

	public static void clearShowRecordCache() {
        // The next getShowRecord call rereads the config from disk or assets.
        showRecord = null;
	}

	/**
	 * Looks at the app installer package to see if the app was downloaded from the Google Play store 
	 * 
	 * @param ctx
	 * @return
	 */

	public static boolean checkIfMarketAccess(Context ctx) {
		// Sideloaded installs have no installer package (null), which counts as no store access;
		// any installer name containing "com.google" counts as access.
		PackageManager pm = ctx.getPackageManager();
		String installSource = pm.getInstallerPackageName(ctx.getPackageName());
		return installSource != null && installSource.contains("com.google");
	}
    
    public static boolean isAmazonInstall(Context ctx) {
        // True only when the package manager exists and the installer package name contains
        // "amazon".
        return ctx.getPackageManager() != null && ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()) != null ? ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()).contains("amazon") : false;
    }
    
	/**
	 * Checks the database to see if it already has the hierarchical columns needed for track sort order,
	 * and creates them if not present.
	 * 
	 * @param ctx
	 */

	public static void checkForFixedTracks(Context ctx) {
		try {
			// Probes for the column by selecting it; an SQLiteException means it is missing, and
			// both hierarchy columns are then added together.
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT upperHierarchyTest FROM tracks LIMIT 1", null);
			c.close();
		} catch (SQLiteException e) {
			FMDatabase.getDatabase(ctx).execSQL("ALTER TABLE tracks ADD COLUMN upperHierarchyTest INTEGER");
			FMDatabase.getDatabase(ctx).execSQL("ALTER TABLE tracks ADD COLUMN lowerHierarchyTest INTEGER");
		}
	}
	public static void updateTrack(Context ctx, String serverId, int lowerHierarchyTest, int upperHierarchyTest) {
		// Writes both bounds of one track's numbering range, matching the row by serverId with
		// bound arguments.
		ContentValues cv = new ContentValues();
		cv.put("lowerHierarchyTest", lowerHierarchyTest);
		cv.put("upperHierarchyTest", upperHierarchyTest);
		FMDatabase.getDatabase(ctx).execSQL("UPDATE tracks SET lowerHierarchyTest = ? WHERE serverId = ?", new String[] {String.valueOf(lowerHierarchyTest), serverId});
		FMDatabase.getDatabase(ctx).execSQL("UPDATE tracks SET upperHierarchyTest = ? WHERE serverId = ?", new String[] {String.valueOf(upperHierarchyTest), serverId});
	}
	public static int fixTracks(Context ctx, String parentServerId, int start) {
		// Numbers the track tree depth-first so every track's lower/upper range encloses its
		// children's ranges. For root A with leaf children B and C, startFixTracks gives B 1..2, C
		// 3..4 and A 0..5. The return value is the next free number after the subtree. The column
		// check runs on every recursive call, so the columns exist before updateTrack writes to
		// them.
		checkForFixedTracks(ctx);
		int current = start;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ?", new String[] { parentServerId });
		while (c.moveToNext()) {
			int lowerHierarchyTest = current;
			// The child's subtree is numbered first, and the value returned is the first number
			// after it, which becomes this track's upper bound.
			current = fixTracks(ctx, c.getString(0), current + 1);
			int upperHierarchyTest = current;
			updateTrack(ctx, c.getString(0), lowerHierarchyTest, upperHierarchyTest);
			// Skips one number after each upper bound so the next sibling starts with a fresh
			// lower bound.
			current++;
		}
		return current;
	}
	public static void startFixTracks(Context ctx) {
		// Starts numbering at 0 from the tracks with no parent, using the same steps as fixTracks,
		// so root ranges follow one another without overlap.
		int current = 0;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId IS NULL", null);
		while (c.moveToNext()) {
			int lowerHierarchyTest = current;
			current = fixTracks(ctx, c.getString(0), current + 1);
			int upperHierarchyTest = current;
			updateTrack(ctx, c.getString(0), lowerHierarchyTest, upperHierarchyTest);
			current++;
		}
	}

    /**
    * Downloads latest show configuration from server.  Stuffs the JSON into a cache file for later retrieval.
    * @param ctx
    * @return
    */

    private static boolean downloadShowConfig(Context ctx) {
        // Marks that a download was tried and clears FMDatabase's time zone cache before fetching
        // the show settings JSON.
        hasTriedDownloadingShowConfig = true;
        FMDatabase.clearTimeZoneCache();
        System.out.println("Downloading show config");
        try {
            addToSyncLog("Downloading show config");
            URL u = new URL("https://" + SyncEngine.SERVERURL + "/" + abbreviation(ctx) + "/settings/json");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000); /* 1 min */
            c.setRequestMethod("GET");
            c.connect();
            StringBuilder sb = new StringBuilder();
            InputStream in = c.getInputStream();
            String oneLine;
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // readLine drops the line breaks, which does not change the parsed JSON.
            while ((oneLine = br.readLine()) != null) {
                sb.append(oneLine);
                // A cancel returns false before the cache or the file is touched.
                if (cancelled == true) {
                    return false;
                }
            }
            String value = sb.toString();
            // The body is parsed before show.json is written, so an unparseable reply throws here
            // and never replaces the saved copy.
            showRecord = new JSONObject(value);
            FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "show.json"));
            os.write(value.getBytes("UTF-8"));
            os.close();
            //if the language has never been set in prefs, take it from the show config.
            try {
                SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                // The app language is seeded from the config's locale only if the user has never
                // had one set; later config changes do not override it.
                if (prefs.getString("language", null) == null) {
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString("language", showRecord.getString("locale"));
                    e.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        } catch (Exception exc) {
            addToSyncLog("Exception occurred while downloading show config: " + exc.toString());

            System.out.println("Exception occurred while downloading show config: " + exc.toString());
        }
        return false;
    }

    public static JSONObject getShowRecord(Context ctx) {
        // The default lookup tries the memory cache, then show.json on disk, then the bundled
        // asset copy, and finally the server.
        return getShowRecord(ctx, true, false);
    }

    /**
     * Progress runs 0–100; sendUserInformation reports 5–70 and doSync reports 80 and 90, to the
     * dialog and to the delegate if it is still alive.
     */
    private static void updateProgressDialog(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
        if (progressDelegate != null && progressDelegate.get() != null) {
            progressDelegate.get().setCurrentProgress(progress);
        }
    }

    /**
    * Gets the show config record, which is in JSON format.
    * @param ctx
    * @param tryToDownload
    * @param forceDownload whether to download the record from the server instead of reading it locally
    * @return
    */

    public static JSONObject getShowRecord(Context ctx, boolean tryToDownload, boolean forceDownload) {
        // The disk copy wins over the bundled asset, and each successful read fills showRecord and
        // returns at once.
        if (showRecord == null && forceDownload == false) {
            try {
                File showFile = new File(ShellUtils.getFilesDir(ctx), "show.json");
                BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(showFile),
                        "UTF-8"));
                StringBuilder b = new StringBuilder();
                String oneLine;
                while ((oneLine = stream.readLine()) != null) {
                    b.append(oneLine).append('\n');
                }
                stream.close();
                String jsonString = b.toString();
                showRecord = new JSONObject(jsonString);
                return showRecord;
            } catch (Exception exc) {
                addToSyncLog("Exception occurred while loading show config from disk: " + exc.toString());

                exc.printStackTrace();
            }
            try {
                BufferedReader stream = new BufferedReader(new InputStreamReader(ctx.getAssets().open("cache/show.json"), "UTF-8"));
                StringBuilder b = new StringBuilder();
                String oneLine;
                while ((oneLine = stream.readLine()) != null) {
                    b.append(oneLine).append('\n');
                }
                stream.close();
                String jsonString = b.toString();
                showRecord = new JSONObject(jsonString);
                return showRecord;
            } catch (Exception exc) {
                addToSyncLog("Exception occurred while loading show config from cache: " + exc.toString());

                exc.printStackTrace();
            }
        }
        // On a forced download showRecord is replaced only if downloadShowConfig succeeds; on
        // failure the previous value, possibly null, is returned.
        if (forceDownload) {
            downloadShowConfig(ctx);
        }
        if (showRecord == null && forceDownload == false) {
            // Retries once with forceDownload true; that call skips both local reads, so the
            // recursion stops there, and it can still return null when the server fails.
            return getShowRecord(ctx, false, true);
        }

        return showRecord;
    }
    
	static SimpleDateFormat serverDf1;
	static SimpleDateFormat serverDf2;
	static SimpleDateFormat serverDf3;

	/**
	 * Parses a date sent by the server, trying each of the date formats the server uses.
	 * @return the date, or null if none of the formats matched
	 */
	private static Date dateFromServerString(Context ctx, String date) {
		// The three parsers are created once on first use and then kept; all parse in GMT.
		if (serverDf1 == null) {
			serverDf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
			serverDf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if (serverDf2 == null) {
			serverDf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			serverDf2.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if (serverDf3 == null) {
			serverDf3 = new SimpleDateFormat("yyyy-MM-dd");
			serverDf3.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		// Tries the patterns from most to least specific: slash-separated with a zone,
		// dash-separated with a zone, then a date alone, which parses as midnight GMT. Returns
		// null when none match.
		Date value = null;
		try {
			value = serverDf1.parse(date);
		} catch (Exception e) {
			try {
				value = serverDf2.parse(date);
			} catch (Exception e1) {
				try {
					value = serverDf3.parse(date);
				} catch (Exception e2) {
				}
			}
		}
		return value;
	}

	public static String serverShortDate(Date date) {
		// Formats to ten digits (two-digit year, month, day, hour, minute) in GMT, so seconds are
		// dropped.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmm");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return simpleDateFormat.format(date);
	}

	/**
	 * Asks the server to delete the user's profile picture.
	 * @param context
	 */
	public static void deleteProfilePicture(Context context) {
		final Context ctx = context;
		// The request runs on its own thread and the result is only printed, so the caller gets no
		// confirmation that the picture was removed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Builds the multipart body by hand: a device_id part, an install_id part and
					// a delete=true part, each opened by the boundary line, and a closing boundary
					// line with a trailing "--".
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
					body.write("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n".getBytes("UTF8"));
					body.write(android.provider.Settings.Secure.getString(ctx.getContentResolver(), 
							android.provider.Settings.Secure.ANDROID_ID).getBytes());
					body.write("\r\n".getBytes());
					body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
					body.write("Content-Disposition: form-data; name=\"install_id\"\r\n\r\n".getBytes("UTF8"));
					body.write(Installation.id(ctx).getBytes());
					body.write("\r\n".getBytes());
					body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
					body.write("Content-Disposition: form-data; name=\"delete\"\r\n\r\ntrue".getBytes("UTF8"));
					body.write("\r\n".getBytes());
					body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
					byte[] fullBody = body.toByteArray();
					System.out.println("Creating client");
					HttpClient client = new DefaultHttpClient();
					// Sent to the same endpoint as uploads; the delete field tells the two
					// requests apart.
					HttpPost post = new HttpPost("https://" + SERVERURL + "/" + abbreviation(ctx) + "/android/uploadProfilePicture");
					post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
					post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
					System.out.println("Encoding data");
					post.setEntity(new ByteArrayEntity(fullBody));
					System.out.println("Executing");
					HttpResponse response = client.execute(post);
					System.out.println(response.getStatusLine().getStatusCode());
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Scales the picture down to at most 300 pixels and uploads it to the server as the user's profile picture.
	 * @param context
	 * @param pictureUri
	 */
	public static void uploadProfilePicture(Context context, Uri pictureUri) {
		// Decoding and scaling happen on the calling thread before the upload thread starts, and
		// strict mode is turned off first because that work reads the content stream there.
		FMApplication.disableStrictMode();
		final Context ctx = context;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// If the stream cannot be decoded, decodeStream returns null, getWidth then throws,
			// and the outer catch ends the call without starting an upload.
			uploadingBitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(pictureUri), null, options);
			if (Math.max(uploadingBitmap.getWidth(), uploadingBitmap.getHeight()) > MyProfile.PROFILE_PIC_MAX_SIZE) {
				uploadingBitmap = Utils.scaleImage(uploadingBitmap, MyProfile.PROFILE_PIC_MAX_SIZE);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						System.out.println("Got bitmap");
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						System.out.println("Compressing");
						// The image is re-encoded as JPEG at quality 80 whatever its original
						// format.
						uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
						byte[] data = os.toByteArray();
						os.close();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						body.write("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n".getBytes("UTF8"));
						body.write(android.provider.Settings.Secure.getString(ctx.getContentResolver(), 
								android.provider.Settings.Secure.ANDROID_ID).getBytes());
						body.write("\r\n".getBytes());
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						body.write("Content-Disposition: form-data; name=\"install_id\"\r\n\r\n".getBytes("UTF8"));
						body.write(Installation.id(ctx).getBytes());
						body.write("\r\n".getBytes());
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						// The picture part carries a fixed file name and an image content type,
						// after the same device_id and install_id parts the delete request sends.
						body.write("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpg\r\n\r\n".getBytes("UTF8"));
						body.write(data);
						body.write("\r\n".getBytes());
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
						byte[] fullBody = body.toByteArray();
						System.out.println("Creating client");
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost("https://" + SERVERURL + "/" + abbreviation(ctx) + "/android/uploadProfilePicture");
						post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
						post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
						System.out.println("Encoding data");
						post.setEntity(new ByteArrayEntity(fullBody));
						System.out.println("Executing");
						HttpResponse response = client.execute(post);
						System.out.println(response.getStatusLine().getStatusCode());
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Runnable doSync = new Runnable() {
		@Override
		public void run() {
			// Clears any cancel left from a previous run so this sync is not aborted before it
			// starts.
			cancelled = false;
			addToSyncLog("Synchronizing");
			UserDatabase.timeAction(syncContext, "Synchronization");
			downloadedUpdates = false;
			if (serverHasUpdates(syncContext)) {
				// A new database is followed by a forced show config download, because the stored
				// config may be as old as the replaced database.
				if (cancelled == false) {
					downloadDatabase(syncContext);
				}
                hasTriedDownloadingShowConfig = false;

				//get the show config again because the current one could be out of date, too.
				if (cancelled == false) {
					getShowRecord(syncContext, true, true);
				}
				// Set to true whenever the server reported an update, whatever downloadDatabase
				// did, so postSync records this run's time and version.
				downloadedUpdates = true;
			} else {
				downloadedUpdates = false;
			}
			if (cancelled == false) {
				// Only devices with the exhibitor module unlocked pull registrant data.
				if (isExhibitorDevice(syncContext)) {
					getRegistrants();
				}
			}

			if (cancelled == false) {
				sendUserInformation(syncContext);
			}
			if (cancelled == false) {
				updateFriends(syncContext);
			}
			if (cancelled == false) {
				cacheThemeResources(syncContext);
			}
			if (cancelled == false) {
                try {
                    // cacheOnly true only starts the image loader download so the launch image is
                    // on disk next time; OutOfMemoryError is caught separately because it is not
                    // an Exception.
                    fullScreenImage(syncContext, "launch", getShowRecord(syncContext).optJSONObject("graphics"), true);
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                } catch (OutOfMemoryError e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                }
			}
			if (cancelled == false) {
                try {
                    fullScreenImage(syncContext, "sponsor", getShowRecord(syncContext).optJSONObject("graphics"), true);
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                } catch (OutOfMemoryError e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                }
			}
			if (cancelled == false) {
				// Ad data is refreshed after the images; AdEngine's own work is not in this class.
				AdEngine.synchronize(syncContext);
			}

			//check for android update
			if (cancelled == false) {
				checkForUpdate(syncContext);
			}
			updateProgressDialog(80);
			//Unlock any locked papers.
			if (cancelled == false && FMDatabase.isValidDatabase(syncContext)
			&& FMDatabase.queryHasResults(syncContext, "SELECT rowid FROM papers WHERE encryptedAsJson IS NOT NULL LIMIT 1", null)) {
				FMDatabase.unlockAbstracts(syncContext);
			}
			// The calendar export preference picks between pushing schedule items to the device
			// calendar and removing items pushed earlier.
			boolean exportingEvents = ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE).getBoolean("exportEventsToCalendar", false);
			if (cancelled == false && FMDatabase.isValidDatabase(syncContext) && exportingEvents) {
				syncEventsToCalendar(syncContext);
			}
			if (cancelled == false && FMDatabase.isValidDatabase(syncContext) && exportingEvents == false
			&& UserDatabase.queryHasResults(syncContext, "SELECT rowid FROM userScheduleItems WHERE exported = 1", null)) {
				removeAllExportedScheduleItems(syncContext);
			}
			updateProgressDialog(90);
			if (cancelled == false && FMDatabase.isValidDatabase(syncContext)) {
				// Prepopulated events and exhibitor logos need the show database, so both are
				// skipped when it is invalid.
				syncPrePopulatedEvents(syncContext);
				cacheExhibitorLogos(syncContext);
			}

			// Timing stops even on a cancelled run so the timed action is always closed.
			UserDatabase.stopTimingAction(syncContext, "Synchronization");
			if (cancelled == false) {
				UserDatabase.cachePreloadedHandouts(syncContext);
			}
			addToSyncLog("Done syncing");
			// postSync is posted on every run, cancelled or not, so the callback always fires on
			// the Handler's thread.
			handler.post(postSync);
		}

	};

	/**
	 * When true, localizeString rotates ASCII letters by 13 in every string it returns.
	 */
	static boolean rot = false;
    
    /**
    * Uploads any newly bookmarked information, as well as previous ratings, statistics, 
    * profile information, etc. to the server, and downloads and stores information about 
    * notifications and other registrants from the server.
    * @param ctx
    */
    
    public static void sendUserInformation(Context ctx) {
		Lock lock = new ReentrantLock();
		if (lock.tryLock()) {
			// Reads every unsynced user row into one JSON payload, remembering rowids per table.
			// It posts the payload and, on HTTP 200, marks or deletes exactly those rows and
			// merges the server's reply, all inside one UserDatabase transaction. Rows are marked
			// only after a 200 reply, so a failed post leaves them for the next run.
			JSONObject fullObject = new JSONObject();
			String jsonSource = null;
			ArrayList<Long> statisticsUploaded = new ArrayList<Long>();
			ArrayList<Long> ratingsUploaded = new ArrayList<Long>();
			ArrayList<Long> unsyncedScheduleItems = new ArrayList<Long>();
			ArrayList<Long> unsyncedExhibitorVisits = new ArrayList<Long>();
			ArrayList<Long> unsyncedExhibitorBookmarks = new ArrayList<Long>();
			ArrayList<Long> unsyncedSurveys = new ArrayList<Long>();
			ArrayList<Long> unsyncedHuntCodes  = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingRequestsOut = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingResponses = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingComments = new ArrayList<Long>();

			ArrayList<Long> unsyncedLeads = new ArrayList<Long>();
			ArrayList<Long> unsyncedAbstractBookmarks = new ArrayList<Long>();
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			Cursor c;
			db.beginTransaction();
			try {
				addToSyncLog("Updating server information");
				// packaging up the JSON stuff
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				// Device identity fields let the server match this install with earlier uploads.
				fullObject.put("device_id", android.provider.Settings.System.getString(ctx.getContentResolver(), 
						android.provider.Settings.Secure.ANDROID_ID));
				fullObject.put("install_id", Installation.id(ctx));
				fullObject.put("device_model", Build.MODEL);
				fullObject.put("device_brand", Build.BRAND);
				fullObject.put("system_version", Build.VERSION.RELEASE);
				fullObject.put("schedule_blocks_availability", prefs.getBoolean("schedule_blocks_availability", false));
				try {
					JSONObject gcmId = new JSONObject();
					// A failed GCM registration lookup only drops the gcm field; the rest of the
					// payload is still sent.
					gcmId.put("id", GCMRegistrar.getRegistrationId(ctx));
					fullObject.put("gcm", gcmId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Stored timestamps are seconds, so each is multiplied by 1000 before formatting
				// in this GMT yyMMddHHmm form.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmm");
				dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

				
				// stringMap and sidMap shrink the payload by replacing repeated strings with
				// indices. Actions "View", "Open", "View" become 0, 1, 0. sidMap is shared by
				// statistics, locations and ratings, so one server id gets one index everywhere.
				// Both maps are sent as name-to-index objects under "sn" and "i".
				HashMap<String, Integer> stringMap = new HashMap<String, Integer>();
				HashMap<String, Integer> sidMap = new HashMap<String, Integer>();

				JSONArray statistics = new JSONArray();
				c = db.rawQuery("SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
				updateProgressDialog(5);
				while (c.moveToNext()) {
					JSONObject oneStat = new JSONObject();
					statisticsUploaded.add(c.getLong(0));
					// Rows with a null action are left out of the payload but their rowids are
					// already listed, so a successful upload deletes them as well.
					if (c.getString(1) != null) {
						Integer actionIndex = stringMap.get(c.getString(1));
						if (actionIndex == null) {
							actionIndex = stringMap.size();
							stringMap.put(c.getString(1),actionIndex);
						}
						oneStat.put("n", actionIndex);
						oneStat.put("d", dateFormatter.format(new Date(c.getLong(3) * 1000)));
						if (c.isNull(2) == false) {
							Integer idIndex = sidMap.get(c.getString(2));
							if (idIndex == null) {
								idIndex = sidMap.size();
								sidMap.put(c.getString(2), idIndex);
							}
							oneStat.put("o", idIndex);
						}
						if (c.isNull(5) == false) {
							Integer subidIndex = sidMap.get(c.getString(5));
							if (subidIndex == null) {
								subidIndex = sidMap.size();
								sidMap.put(c.getString(5), subidIndex);
							}
							oneStat.put("i", subidIndex);
						}
						// Duration is sent only when positive; zero or negative durations are left
						// out.
						if (c.getFloat(4) > 0) {
							oneStat.put("s", c.getFloat(4));
						}
						statistics.put(oneStat);
					}
				}
				c.close();

				JSONArray locations = new JSONArray();
				// Every stored location is sent, and after a 200 reply the whole userLocations
				// table is emptied.
				c = db.rawQuery("SELECT rowid, x, y, placeServerId, date, accuracy FROM userLocations", null);
				while (c.moveToNext()) {
					Integer sidKey = sidMap.get(c.getString(3));
					if (sidKey == null) {
						sidKey = sidMap.size();
						sidMap.put(c.getString(3), sidKey);
					}
					JSONObject loc = new JSONObject();
					loc.put("p", sidKey);
					loc.put("x", c.getInt(1));
					loc.put("y", c.getInt(2));
					loc.put("a", c.getInt(5));
					loc.put("d", serverShortDate(new Date(c.getLong(4) * 1000)));
					locations.put(loc);
				}

				JSONArray ratings = new JSONArray();
				// Only ratings not yet uploaded are read; they are flagged uploaded rather than
				// deleted after success.
				c = db.rawQuery("SELECT rowid, scheduleId, date, rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE uploaded = 0", null);
				while (c.moveToNext()) {
					JSONObject oneRating = new JSONObject();
					oneRating.put("d", dateFormatter.format(new Date(c.getLong(2) * 1000)));
					Integer idIndex = sidMap.get(c.getString(1));
					if (idIndex == null) {
						idIndex = sidMap.size();
						sidMap.put(c.getString(1), idIndex);
					}
					oneRating.put("s", idIndex);
					oneRating.put("r", c.getInt(3));
					oneRating.put("q1", c.getInt(4));
					oneRating.put("q2", c.getInt(5));
					oneRating.put("q3", c.getInt(6));
					oneRating.put("q4", c.getInt(7));
					oneRating.put("q5", c.getInt(8));
					oneRating.put("c", c.getString(9));
					ratings.put(oneRating);
					ratingsUploaded.add(c.getLong(0));
				}
				c.close();
				updateProgressDialog(10);

				// The order of this cursor matters: the server's new_schedule_ids reply is matched
				// to these rows by position.
				c = db.rawQuery("SELECT rowid, name, location, notes, scheduleServerId, exhibitorServerId, date, duration, color, isExternal, isFromServer, isDeleted, serverId FROM userScheduleItems WHERE synced = 0 OR synced is null", null);

				JSONArray scheduleItems = new JSONArray();
				while (c.moveToNext()) {
					JSONObject obj = new JSONObject();
					unsyncedScheduleItems.add(c.getLong(0));
					obj.put("n", c.getString(1));
					obj.put("l", c.getString(2));
					obj.put("not", c.getString(3));
					obj.put("ssid", c.getString(4));
					obj.put("esid", c.getString(5));
					obj.put("date", dateFormatter.format(new Date(c.getLong(6) * 1000)));
					obj.put("dur", c.getFloat(7));
					obj.put("c", c.getInt(8));
					obj.put("ex", c.getInt(9) != 0);
					obj.put("s", c.getInt(10) != 0);
					obj.put("del", c.getInt(11) != 0);
					// A serverId of 0 means the server has not assigned one yet, so no id is sent
					// and the server creates a new item.
					if (c.getInt(12) != 0) {
						obj.put("id", c.getInt(12));
					}
					scheduleItems.put(obj);
				}
				c.close();

				c = db.rawQuery("SELECT rowid, exhibitorServerId, isDeleted FROM userExhibitorTags WHERE synced = 0 OR synced is null", null);

				JSONArray exhibitorBookmarks = new JSONArray();
				while (c.moveToNext()) {
					unsyncedExhibitorBookmarks.add(c.getLong(0));
					JSONObject obj = new JSONObject();
					obj.put("esi", c.getString(1));
					obj.put("del", c.getInt(2) != 0);
					exhibitorBookmarks.put(obj);
				}
				c.close();

				c = db.rawQuery("SELECT rowId, serverId, deleted FROM userAbstractTags WHERE synced = 0 OR synced is null", null);

				JSONArray abstractBookmarks = new JSONArray();
				while (c.moveToNext()) {
					unsyncedAbstractBookmarks.add(c.getLong(0));
					JSONObject obj = new JSONObject();
					obj.put("asi", c.getString(1));
					obj.put("del", c.getInt(2) != 0);
					abstractBookmarks.put(obj);
				}
				c.close();

				c = db.rawQuery("SELECT rowid, exhibitorServerId, isDeleted FROM userExhibitorVisits WHERE synced = 0 OR synced is null", null);

				JSONArray exhibitorVisits = new JSONArray();
				while (c.moveToNext()) {
					unsyncedExhibitorVisits.add(c.getLong(0));
					JSONObject obj = new JSONObject();
					obj.put("esi", c.getString(1));
					obj.put("del", c.getInt(2) != 0);
					exhibitorVisits.put(obj);
				}
				c.close();
				c = db.rawQuery("SELECT rowid, badgeId, date, firstName, lastName, title, company, phone, email FROM leads WHERE (synced = 0 OR synced is null)", null);
				JSONArray capturedLeads = new JSONArray();
				while (c.moveToNext()) {
					unsyncedLeads.add(c.getLong(0));
					JSONObject obj = new JSONObject();
					// A lead's note is found through the badge id stored as the note's linkedId
					// and travels inside the lead object.
					Cursor leadNotes = db.rawQuery("SELECT notes FROM userNotes WHERE linkedId = ?", new String[] { c.getString(1)});
					if (leadNotes.moveToFirst()) {
						obj.put("notes", leadNotes.getString(0));
					}
					leadNotes.close();
					obj.put("rid", c.getString(1));
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmm");
					obj.put("date", simpleDateFormat.format(new Date(c.getLong(2) * 1000)));
					if (c.isNull(3) == false) {
						obj.put("first_name", c.getString(3));
					}
					if (c.isNull(4) == false) {
						obj.put("last_name", c.getString(4));
					}
					if (c.isNull(5) == false) {
						obj.put("title", c.getString(5));
					}
					if (c.isNull(6) == false) {
						obj.put("company", c.getString(6));
					}
					if (c.isNull(7) == false) {
						obj.put("phone", c.getString(7));
					}
					if (c.isNull(8) == false) {
						obj.put("email", c.getString(8));
					}
					capturedLeads.put(obj);
				}
				c.close();
				// Unsynced meeting rows are this device's outgoing requests; after success they
				// are deleted, and the server's meetings list adds them back with server ids.
				c = db.rawQuery("SELECT rowid, status, name, boothServerId, duration, location, date, serverId, exhibitorServerId, attendeeId, topic FROM meetings WHERE (synced = 0 OR synced is null)", null);
				JSONArray meetingRequestsOut = new JSONArray();
				while (c.moveToNext()) {
					unsyncedMeetingRequestsOut.add(c.getLong(0));
					JSONObject obj = new JSONObject();
					obj.put("date", c.getString(6));
					obj.put("duration", c.getString(4));
					obj.put("location", c.getString(5));
					obj.put("exhibitor_id", c.getString(8));
					obj.put("topic", c.getString(10));
					obj.put("attendee_id", c.getString(9));
					meetingRequestsOut.put(obj);
				}
				updateProgressDialog(15);
				c.close();
				c = db.rawQuery("SELECT meetingId, response, rowId, comment, date FROM meetingResponses WHERE synced = 0 or synced is null", null);
				JSONArray meetingResponses = new JSONArray();
				while (c.moveToNext()) {
					unsyncedMeetingResponses.add(c.getLong(2));
					JSONObject obj = new JSONObject();
					obj.put("meeting_id", c.getString(0));
					if (c.isNull(1)) {
						// The stored response 1 maps to accept, 0 to decline_and_hide and null to
						// an empty string; any other value sends no response key.
						obj.put("response", "");
					} else if (c.getString(1).equals("1")) {
						obj.put("response", "accept");
					} else if (c.getString(1).equals("0")) {
						obj.put("response", "decline_and_hide");
					}
					// Unsynced comments for the same meeting are sent inside the response object.
					Cursor comments = db.rawQuery("SELECT rowId, text FROM meetingComments WHERE synced = 0 AND meetingServerId = ?", new String[] { c.getString(0) });
					if (comments.getCount() > 0) {
						JSONArray commentsJSON = new JSONArray();
						while (comments.moveToNext()) {
							JSONObject oneComment = new JSONObject();
							oneComment.put("text", comments.getString(1));
							commentsJSON.put(oneComment);
						}
						obj.put("comments", commentsJSON);
					}
					if (c.getString(4) != null) {
						obj.put("date", c.getString(4));
					}
					meetingResponses.put(obj);
				}
				c.close();
				JSONObject profile = new JSONObject();

				SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
				// The profile is sent only after a local edit, with version one above the stored
				// version; the server's pversion reply decides below whether its copy replaces the
				// local one.
				if (myPrefs.getBoolean("FM_Profile_Edited", false)) {
					profile.put("fn", myPrefs.getString("FM_First_Name", null));
					profile.put("ln", myPrefs.getString("FM_Last_Name", null));
					profile.put("e", myPrefs.getString("FM_Email", null));
					profile.put("t", myPrefs.getString("FM_Job_Title", null));
					profile.put("c", myPrefs.getString("FM_Company", null));
					profile.put("p", myPrefs.getString("FM_Phone", null));
					profile.put("tp", myPrefs.getString("FM_Twitter", null));
					profile.put("fp", myPrefs.getString("FM_Facebook", null));
					profile.put("lp", myPrefs.getString("FM_LinkedIn", null));
					profile.put("v", myPrefs.getInt("FM_Profile_Version", 0) + 1);
                    profile.put("s", myPrefs.getString("FM_STATUS", null));
					profile.put("pub", myPrefs.getBoolean("FM_Publish_Profile", false));
					profile.put("language_code", getLanguageCode(ctx));
				}

				JSONArray surveys = new JSONArray();
				c = db.rawQuery("SELECT rowid, surveyServerId, otherId, date FROM survey_responses WHERE synced = 0", null);
				while (c.moveToNext()) {
					unsyncedSurveys.add(c.getLong(0));
					JSONObject survey = new JSONObject();
					survey.put("sid", c.getString(1));
					survey.put("oid", c.getString(2));
					survey.put("d", dateFormatter.format(new Date(c.getLong(3) * 1000)));

					Cursor answers;
					// Answers go out in two passes: general answers keyed "v", then
					// speaker-specific answers keyed by the speaker id. Each pass is sorted by
					// questionId.
					answers = db.rawQuery("SELECT questionId, value FROM survey_response_answers WHERE surveyId = ? AND speakerId IS NULL ORDER BY questionId ASC", new String[] { Long.toString(c.getLong(0)) });
					JSONArray answersJson = new JSONArray();

					while (answers.moveToNext()) {
						JSONObject obj = new JSONObject();
						obj.put("idx", answers.getLong(0));
						obj.put("v", answers.getString(1));
						answersJson.put(obj);
					}
					answers.close();
					answers = db.rawQuery("SELECT questionId, value, speakerId FROM survey_response_answers WHERE surveyId = ? AND speakerId IS NOT NULL ORDER BY questionId ASC", new String[] { Long.toString(c.getLong(0)) });
					while (answers.moveToNext()) {
						JSONObject obj = new JSONObject();
						obj.put("idx", answers.getLong(0));
						obj.put(answers.getString(2), answers.getString(1));
						answersJson.put(obj);
					}


					survey.put("a", answersJson);
					surveys.put(survey);
				}
				c.close();
				updateProgressDialog(20);
				c = UserDatabase.getDatabase(ctx).rawQuery("SELECT huntId, goalCode, date, rowid FROM completedGoals WHERE synced = 0 OR synced IS NULL", null);
				JSONArray hunts = new JSONArray();
				while (c.moveToNext()) {
					unsyncedHuntCodes.add(c.getLong(3));
					JSONObject obj = new JSONObject();
					obj.put("id", c.getString(0));
					obj.put("code", c.getString(1));
					obj.put("date", dateFormatter.format(new Date(c.getLong(2) * 1000)));
					hunts.put(obj);
				}
				c.close();
				// Lead notes are left out here because they already travel inside each lead
				// object.
				c = UserDatabase.getDatabase(ctx).rawQuery("SELECT linkedName, notes, linkedId, noteType, rowId, date FROM userNotes WHERE (synced = 0 OR synced IS NULL) AND noteType != 'lead' ", null);
				JSONArray notes = new JSONArray();
				while (c.moveToNext()) {
					JSONObject obj = new JSONObject();
					obj.put("name", c.getString(0));
					obj.put("text", c.getString(1));
					obj.put("model_id", c.getString(2));
					obj.put("type", c.getString(3));
					obj.put("timestamp", c.getString(5));
					notes.put(obj);
				}
				c.close();
				// Short keys keep the payload small; "sn" and "i" are the lookup tables that the
				// indices in s, l and r refer to.
				fullObject.put("sn", new JSONObject(stringMap));
				fullObject.put("s", statistics);
				fullObject.put("i", new JSONObject(sidMap));
				fullObject.put("r", ratings);
				if (profile != null) fullObject.put("p", profile);
				fullObject.put("si", scheduleItems);
				fullObject.put("eb", exhibitorBookmarks);
				fullObject.put("ab", abstractBookmarks);
				fullObject.put("ev", exhibitorVisits);
				fullObject.put("requestMeetings", meetingRequestsOut);
				fullObject.put("meetingResponses", meetingResponses);
				fullObject.put("survey", surveys);
				fullObject.put("hunt", hunts);
				fullObject.put("notes", notes);
				fullObject.put("leads", capturedLeads);
				fullObject.put("l", locations);
				fullObject.put("mac", Utils.getMacAddress(ctx));
				jsonSource = fullObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsonSource != null) {
				InputStream in;
				try {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
					byte[] data = jsonSource.getBytes("UTF-8");
					// si and ei echo the markers from the previous reply. fmid is added when the
					// device has never synced or already has an id, so a first sync sends an empty
					// fmid.
					String urlString = "https://" + SERVERURL + "/" + abbreviation(ctx) + "/android/update" + "?si=";
					urlString += Integer.toString(prefs.getInt("SSI", 0)) + "&ei=" + Integer.toString(prefs.getInt("EI", 0));
					String fmid = "&fmid=";
					if (prefs.getLong("last_sync_date", -1) < 0 || getFmid(ctx).length() > 0) {
						urlString += fmid;
						urlString += getFmid(ctx);
					}
					URL u = new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) u.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(60000); /* 1 min */
					conn.setRequestMethod("POST");
					conn.addRequestProperty("Content-Type", "application/json");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.connect();
					OutputStream upload = conn.getOutputStream();
					upload.write(data);
					upload.close();

					// Any status other than 200 only prints a message; no rows are marked, and the
					// transaction is still closed as successful below.
					if (conn.getResponseCode() == 200) {
						in = conn.getInputStream();
						String oneLine;
						BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						StringBuilder b = new StringBuilder();
						while ((oneLine = br.readLine()) != null) {
							b.append(oneLine).append( '\n' );
							// Ending the transaction without marking it successful rolls it back,
							// and no rows have been changed yet at this point, so nothing is
							// marked synced.
							if (cancelled == true) {
								db.endTransaction();
								lock.unlock();
								return;
							}
						}
						br.close();
						// Rows are marked before the reply is parsed; an exception later is caught
						// below and the transaction is still committed, so these marks stay.
						for (Long id : statisticsUploaded) {
							db.execSQL("DELETE FROM userStatistics WHERE rowid=?", new String[] { Long.toString(id) });
						}
						for (Long id : ratingsUploaded) {
							db.execSQL("UPDATE userScheduleRatings SET uploaded = 1 WHERE rowid=?", new String[] { Long.toString(id) });
						}
						for (Long id : unsyncedExhibitorBookmarks) {
							db.execSQL("UPDATE userExhibitorTags SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(id) });
						}
						for (Long id : unsyncedAbstractBookmarks) {
							db.execSQL("UPDATE userAbstractTags SET synced = 1 WHERE rowId = ?", new String[] {Long.toString(id) });
						}
						for (Long id : unsyncedExhibitorVisits) {
							db.execSQL("UPDATE userExhibitorVisits SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(id) });
						}
						for (Long id : unsyncedScheduleItems) {
							db.execSQL("UPDATE userScheduleItems SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(id) });
						}
						for (Long id: unsyncedSurveys) {
							db.execSQL("UPDATE survey_responses SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(id) });
						}
						for (Long id: unsyncedHuntCodes) {
							db.execSQL("UPDATE completedGoals SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(id) });
						}
						for (Long id: unsyncedMeetingRequestsOut) {
							db.execSQL("DELETE FROM meetings WHERE rowid = ?", new String[] {Long.toString(id) });
						}
						for (Long id: unsyncedMeetingResponses) {
							db.execSQL("UPDATE meetingResponses set synced = 1 WHERE rowId = ?", new String[] {Long.toString(id) });
						}
						for (Long id : unsyncedMeetingComments) {
							db.execSQL("UPDATE meetingComments set synced = 1 WHERE rowId = ?", new String[] { Long.toString(id) });
						}
						for (Long id: unsyncedLeads) {
							db.execSQL("UPDATE leads SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(id) });
						}
						db.execSQL("DELETE FROM userLocations");


						String jsonString = b.toString();
						JSONObject jsonResponse = new JSONObject(jsonString);
						SharedPreferences.Editor timeEditor = prefs.edit();
						// serverTime is required; getLong throws without it and the remaining
						// merge steps are skipped.
						timeEditor.putLong("serverTime", jsonResponse.getLong("serverTime"));
						timeEditor.commit();
						System.out.println("Device ID: " + android.provider.Settings.Secure.getString(ctx.getContentResolver(), 
								android.provider.Settings.Secure.ANDROID_ID));
						System.out.println("Installation ID: " + Installation.id(ctx));
						System.out.println("SSI: " + String.valueOf(prefs.getInt("SSI", 0)));
						System.out.println("EI: " + String.valueOf(prefs.getInt("EI", 0)));
						updateProgressDialog(30);
						// Server meetings are upserted by serverId; the hidden flag is written
						// only when updating an existing row.
						JSONArray meetings = jsonResponse.optJSONArray("meetings");
						if (meetings != null) {
							for (int i = 0; i < meetings.length(); i++) {
								JSONObject oneMeeting = meetings.getJSONObject(i);
								String meetingServerId = oneMeeting.optString("_id");
								Cursor cur = db.rawQuery("SELECT rowId FROM meetings WHERE  serverId = ?", new String[] { meetingServerId });
								if (cur.moveToFirst()) {
									ContentValues values = new ContentValues();
									values.put("topic", oneMeeting.optString("topic"));
									values.put("duration", oneMeeting.optInt("duration"));
									values.put("status", oneMeeting.optString("status"));
									values.put("location", oneMeeting.optString("location"));
									values.put("exhibitorServerId", oneMeeting.optString("exhibitor_id"));
									values.put("date", oneMeeting.optString("date"));
									values.put("notes", oneMeeting.optString("comments"));
									values.put("synced", 1);
									if (oneMeeting.optString("hidden").equals("true")) {
										values.put("hidden", 1);
									} else {
										values.put("hidden", 0);
									}
									db.update("meetings", values, "serverId = ?", new String[] { meetingServerId });
								} else {
									ContentValues values = new ContentValues();
									values.put("topic", oneMeeting.optString("topic"));
									values.put("duration", oneMeeting.optInt("duration"));
									values.put("serverId", oneMeeting.optString("_id"));
									values.put("status", oneMeeting.optString("status"));
									values.put("location", oneMeeting.optString("location"));
									values.put("exhibitorServerId", oneMeeting.optString("exhibitor_id"));
									values.put("date", oneMeeting.optString("date"));
									values.put("notes", oneMeeting.optString("comments"));
									values.put("synced", 1);
									db.insert("meetings", null, values);


								}
								cur.close();
								boolean allAttendeesAccepted  = true;
								// A non-empty attendee list replaces the stored one; an empty list
								// leaves the stored attendees and counts as not all accepted.
								JSONArray attendees = oneMeeting.getJSONArray("attendees");
								if (attendees.length() > 0) {
									UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingAttendees WHERE meetingServerId = ?", new String[] { meetingServerId });
									for (int j = 0; j < attendees.length(); j++) {
										JSONObject oneAttendee = attendees.getJSONObject(j);
										ContentValues v = new ContentValues();
										v.put("name", oneAttendee.optString("name"));
										v.put("attendeeId", oneAttendee.optString("attendee_id"));
										v.put("pictureUrl", oneAttendee.optString("picture_url"));
										v.put("title", oneAttendee.optString("title"));
										v.put("phone", oneAttendee.optString("phone"));
										v.put("company", oneAttendee.optString("company"));
										v.put("email", oneAttendee.optString("email"));
										v.put("meetingServerId", meetingServerId);
										if (oneAttendee.optString("accepted").equals("true")) {
											v.put("accepted", 1);
										} else {
											v.put("accepted", 0);
											allAttendeesAccepted = false;
										}
										if (oneAttendee.optBoolean("staff")) {
											v.put("staff",1);
										} else {
											v.put("staff", 0);
										}
										UserDatabase.getDatabase(ctx).insert("meetingAttendees", null, v);
									}
								} else {
									allAttendeesAccepted = false;
								}
								// The calendar event id is read before the schedule row is
								// deleted, so a recreated row keeps its link to the exported
								// calendar event.
								long calendarEventId = 0;
								Cursor cachedEventId = db.rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE serverId = ?", new String[] { meetingServerId });
								if (cachedEventId.moveToFirst()) {
									calendarEventId = cachedEventId.getLong(0);
								}
								db.execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] {meetingServerId });
								// Only meetings whose hidden value is the string "false" become
								// schedule items; every other value leaves the meeting out of the
								// schedule.
								if (oneMeeting.getString("hidden").equals("false")) {


									String name = oneMeeting.optString("topic");
									String location = oneMeeting.optString("location");
									String duration = oneMeeting.optString("duration");
									String isFromServer = "1";
									String comments = "";
									String exhibitorServerId = oneMeeting.optString("exhibitor_id");
									String serverId = meetingServerId;
									String synced = "1";
									ContentValues cv = new ContentValues();
									cv.put("name", name);
									cv.put("location", location);
									cv.put("duration", duration);
									cv.put("isFromServer", isFromServer);
									// The meeting date string is parsed with the Date(String)
									// constructor and stored as seconds, like other schedule
									// dates.
									Date d = new Date(oneMeeting.optString("date"));
									cv.put("date", Long.toString(d.getTime() / 1000));
									cv.put("notes", comments);
									cv.put("exhibitorServerId", exhibitorServerId);
									cv.put("serverId", serverId);
									cv.put("synced", synced);
									if (calendarEventId != 0) {
										cv.put("calendarEventId", calendarEventId);
										cv.put("exported", 1);
									}
									Cursor x = db.rawQuery("SELECT rowId FROM userScheduleItems WHERE exhibitorServerId = ? AND serverId = ?", new String[] { exhibitorServerId, serverId });
									if (x.moveToFirst()) {
										db.update("userScheduleItems", cv, "where serverId = ?", new String[] { serverId});
									} else {
										db.insert("userScheduleItems", null, cv);
									}
									x.close();
								} else {
									db.execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] { meetingServerId});
								}
								updateProgressDialog(40);
								// A meeting is marked accepted only when every attendee in the
								// reply accepted.
								if (allAttendeesAccepted) {
									db.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[] { meetingServerId });
								}
								// Every meeting must carry a comments array; getJSONArray throws
								// without one. A non-empty array replaces the stored comments.
								JSONArray meetingComments = oneMeeting.getJSONArray("comments");
								if (meetingComments.length() > 0) {
									db.execSQL("DELETE FROM meetingComments WHERE meetingServerId = ?", new String[] { meetingServerId });
								}
								for (int j = 0; j < meetingComments.length(); j++) {
									JSONObject oneComment = meetingComments.getJSONObject(j);
									ContentValues v = new ContentValues();
									v.put("date", oneComment.optString("date"));
									v.put("attendeeId", oneComment.optString("attendee_id"));
									v.put("text", oneComment.optString("text"));
									v.put("meetingServerId", meetingServerId);
									v.put("synced", 1);
									UserDatabase.getDatabase(ctx).insert("meetingComments", null,v);
								}
							}
						}
						JSONArray newScheduleIds = jsonResponse.optJSONArray("new_schedule_ids");
						// Server ids are assigned by position and only when the counts match. With
						// three unsynced items and three ids, item i gets id i; with two ids none
						// are assigned.
						if (newScheduleIds != null && newScheduleIds.length() == unsyncedScheduleItems.size()) {
							for (int i = 0; i < unsyncedScheduleItems.size(); i++) {
								db.execSQL("UPDATE userScheduleItems SET synced = 1, serverId = ? WHERE rowid = ?", new String[] {Integer.toString(newScheduleIds.getInt(i)), Long.toString(unsyncedScheduleItems.get(i)) });
							}
						}
						JSONArray schedules = jsonResponse.optJSONArray("schedule");
						if (schedules != null) {
							for (int i = 0; i < schedules.length(); i++) {
								JSONObject schedule = schedules.getJSONObject(i);

								//Check for an existing item with that schedule id.
								c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ?", new String[] {schedule.optString("schedule_id", "")});
								// Session bookmarks from the server are upserted by
								// scheduleServerId and always written with the same fixed color
								// value.
								Integer deleted = schedule.getBoolean("is_deleted") ? 1 : 0;
								if (c.moveToFirst()) {
									UserDatabase.getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isFromServer = 1, isDeleted = ?, color= 12607521 WHERE rowid = ?", new Object[] {deleted, c.getLong(0)});
								} else {
									UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, isFromServer, isDeleted, color) values (?, 1, ?, 12607521)",
											new Object[] { schedule.optString("schedule_id"), deleted });
								}
								c.close();
							}
						}
						schedules = jsonResponse.optJSONArray("custom_schedule");
						if (schedules != null) {
							for (int i = 0; i < schedules.length(); i++) {
								JSONObject schedule = schedules.getJSONObject(i);
								ContentValues values = new ContentValues();
								// Custom items with a start the date parser rejects are skipped;
								// the rest are upserted by server id, with color defaulting to
								// 8385.
								Date dt = dateFromServerString(ctx, schedule.getString("start"));
								if (dt != null) {
									values.put("date", dt.getTime() / 1000);
									values.put("duration", schedule.getInt("minutes_long"));
									values.put("name", schedule.getString("title"));
									values.put("scheduleServerId", schedule.getString("schedule_id"));
									values.put("isExternal", schedule.getBoolean("is_external") ? 1 : 0);
									values.put("location", schedule.getString("location_description"));
									values.put("notes", schedule.getString("notes"));
									values.put("color", schedule.optInt("color", 8385));
									values.put("exhibitorServerId", schedule.getString("exhibitor_id"));
									values.put("synced", 1);
									values.put("isFromServer", 1);
									values.put("isDeleted", schedule.getBoolean("deleted") ? 1 : 0);
									values.put("serverId", schedule.getInt("id"));
									Cursor existingItem = db.rawQuery("SELECT rowid FROM userScheduleItems WHERE serverId = ?", new String[] { Integer.toString(schedule.getInt("id"))});
									if (existingItem.moveToFirst()) {
										// SQLite table names are case-insensitive, so
										// "UserScheduleItems" names the same table as
										// userScheduleItems.
										db.update("UserScheduleItems", values, "rowid = ?", new String[] {Long.toString(existingItem.getLong(0))});
									} else {
										db.insert("UserScheduleItems", "", values);
									}
									existingItem.close();
								}
							}
						}
						UserDatabase.updateBookmarks(ctx);
						updateProgressDialog(50);
						JSONArray exhibitors = jsonResponse.optJSONArray("exhibitors");
						if (exhibitors != null) {
							for (int i = 0; i < exhibitors.length(); i++) {		
								JSONObject exhibitor = exhibitors.getJSONObject(i);
								c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ?", new String[] { exhibitor.getString("exhibitor_id")});
								// Exhibitor bookmarks, abstract bookmarks and visits below are
								// each upserted by their server id with the reply's deleted flag.
								Integer deleted = exhibitor.getBoolean("deleted") ? 1 : 0;
								if (c.moveToFirst()) {
									UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isFromServer = 1, isDeleted = ? WHERE rowid = ?", new Object[] {deleted, c.getLong(0)});
								} else {
									UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isFromServer, isDeleted) values (?, 1, ?)",
											new Object[] { exhibitor.getString("exhibitor_id"), deleted });
								}
								c.close();
							}
						}
						JSONArray abstractBookmarksFromServer = jsonResponse.optJSONArray("abstracts");
						if (abstractBookmarksFromServer != null) {
							for (int i = 0; i < abstractBookmarksFromServer.length(); i++) {
								JSONObject abstractBookmark = abstractBookmarksFromServer.getJSONObject(i);
								c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userAbstractTags WHERE serverId = ?", new String[] { abstractBookmark.getString("abstract_id")});
								Integer deleted = abstractBookmark.getBoolean("deleted") ? 1 : 0;
								// The is_external flag is stored in isFromServer, and the
								// abstract's name is looked up locally to be stored with the
								// bookmark.
								Integer fromServer = abstractBookmark.getBoolean("is_external") ? 1 : 0;
								String name = UserDatabase.getAbstractName(ctx, abstractBookmark.getString("abstract_id"));
								if (c.moveToFirst()) {
									UserDatabase.getDatabase(ctx).execSQL("UPDATE userAbstractTags SET deleted = ?, synced = 1, name = ?, isFromServer = ? WHERE serverId = ?",
											new Object[] { deleted, name, fromServer, abstractBookmark.getString("abstract_id")});
								} else {
									UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userAbstractTags (serverId, name, synced, deleted, isFromServer) values (?,?,1,?,?)",
											new Object[] { abstractBookmark.getString("abstract_id"), name, deleted, fromServer});
								}
								c.close();
							}
						}
						JSONArray exhibitorsVisited = jsonResponse.optJSONArray("exhibitors_visited");
						if (exhibitorsVisited != null) {
							for (int i = 0; i < exhibitorsVisited.length(); i++) {
								JSONObject exhibitor = exhibitorsVisited.getJSONObject(i);
								c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[] { exhibitor.getString("exhibitor_id")});
								Integer deleted = exhibitor.getBoolean("deleted") ? 1 : 0;
								if (c.moveToFirst()) {
									UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isFromServer = 1, isDeleted = ? WHERE rowid = ?", new Object[] {deleted, c.getLong(0)});
								} else {
									UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isFromServer, isDeleted) values (?, 1, ?)",
											new Object[] { exhibitor.getString("exhibitor_id"), deleted });
								}
								c.close();
							}
						}
						JSONArray assets = jsonResponse.optJSONArray("assets");
						if (assets != null) {
							for (int i = 0; i < assets.length(); i++) {
								JSONObject asset = assets.getJSONObject(i);
								// Assets flagged deleted are removed; the rest are inserted or
								// have their url updated by server id.
								if (asset.has("deleted") && asset.getBoolean("deleted")) {
									UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userAssets WHERE serverId = ?", new String[] { asset.getString("id")});
								} else {
									c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userAssets WHERE serverId = ?", new String[] { asset.getString("id")});
									if (c.moveToNext()) {
										UserDatabase.getDatabase(ctx).execSQL("UPDATE userAssets SET url = ? WHERE rowid = ?", new String[] { asset.getString("image_url"), Long.toString(c.getLong(0))});
									} else {
										UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userAssets (url, serverId) VALUES (?, ?)", new String[] { asset.getString("image_url"), asset.getString("id")});
									}
								}
							}
						}
						JSONArray allNotes = jsonResponse.optJSONArray("notes");
						if (allNotes != null) {
							for (int j = 0; j < allNotes.length(); j++) {
								JSONObject oneNote = allNotes.getJSONObject(j);
								// Notes are matched by linkedId, updated or inserted, and flagged
								// synced either way.
								if (UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userNotes WHERE linkedId = ?", new String[] { oneNote.optString("model_id")})) {
									UserDatabase.getDatabase(ctx).execSQL("UPDATE userNotes SET linkedName = ?, notes = ?, noteType = ?, synced = 1 WHERE linkedId = ?", new String[] { oneNote.optString("name"), oneNote.optString("text"), oneNote.optString("type"), oneNote.optString("model_id")});
								} else {
									UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName, synced) VALUES(?,?,?,?,?)", new String[] { oneNote.optString("model_id"), oneNote.optString("type"), oneNote.optString("text"), oneNote.optString("name"), "1"});
								}
							}
						}

						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putBoolean("beta", jsonResponse.optBoolean("beta", false));
						// SSI and EI are the markers sent back on the next update request; FMID is
						// the server's id for this user, also attached to crash reports.
						prefsEditor.putInt("SSI", jsonResponse.optInt("si"));
						prefsEditor.putInt("EI", jsonResponse.optInt("ei"));
						prefsEditor.putString("FMID", jsonResponse.optString("fm_id"));
						if (jsonResponse.has("quick_checkin_image_url") && jsonResponse.getString("quick_checkin_image_url") != null) {
							prefsEditor.putString("QuickCheckinImage", jsonResponse.getString("quick_checkin_image_url"));
						}
						ErrorReporter.getInstance().putCustomData("fmid", jsonResponse.optString("fm_id"));
						prefsEditor.commit();
						JSONObject newProfile = jsonResponse.optJSONObject("profile");
						SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
						prefsEditor = myPrefs.edit();
						// The reply must carry a profile object; without one the exception handler
						// below takes over.
						if (newProfile.has("language_code")) {
							prefsEditor.putString("language_code", newProfile.optString("language_code"));
						}
						int version = jsonResponse.optInt("pversion", 0);
						int curVersion = myPrefs.getInt("FM_Profile_Version", 0);
						updateProgressDialog(55);
						// The server profile replaces the local one only when its version is
						// newer. With a local version of 3 and pversion 4, every field is
						// overwritten and the edited flag is cleared.
						if (version > curVersion) {
							prefsEditor.putString("FM_First_Name", newProfile.getString("first_name"));
							prefsEditor.putString("FM_Last_Name", newProfile.getString("last_name"));
							prefsEditor.putString("FM_Email", newProfile.getString("email"));
							prefsEditor.putString("FM_Job_Title", newProfile.getString("title"));
							prefsEditor.putString("FM_Company", newProfile.getString("company"));
							prefsEditor.putString("FM_Phone", newProfile.getString("phone"));
							prefsEditor.putString("FM_Twitter", newProfile.getString("twitter_profile"));
							prefsEditor.putString("FM_Facebook", newProfile.getString("facebook_profile"));
							prefsEditor.putString("FM_LinkedIn", newProfile.getString("linkedin_profile"));
							prefsEditor.putInt("FM_Profile_Version", version);
							prefsEditor.putBoolean("FM_Profile_Edited", false);
							String profilePicUrl = newProfile.getString("profile_image_url");
							// Escaped slashes are restored before the picture URL is resolved to a
							// local cache path.
							profilePicUrl = profilePicUrl.replace("\\/", "/");
							if (profilePicUrl != null) {
								try {
									String profilePicLocalPath = ImageCaching.localPathForURL(ctx, profilePicUrl, true);
									if (profilePicLocalPath != null && profilePicLocalPath.length() > 0) {
										File f = new File(profilePicLocalPath);
										prefsEditor.putString("FM_Profile_Picture", f.getAbsolutePath());
									}
								} catch (Exception exc) {
                                                                    exc.printStackTrace();
								}
							}
						}
						StringBuilder featuresb = new StringBuilder();
						// The server's unlocked feature names are joined with commas (for example
						// "leads,exhibitorModule") and replace the stored list that
						// isFeatureLocked reads; a reply without them stores an empty list.
						JSONObject featuresObject = jsonResponse.optJSONObject("unlocked_features");
						if (featuresObject != null) {
							JSONArray features = featuresObject.names();
							for (int i = 0; i < features.length(); i++) {
								if (featuresb.length() > 0) {
									featuresb.append(',');
								}
								featuresb.append(features.getString(i));
							}
						}
						prefsEditor.putString("features",featuresb.toString());
						prefsEditor.commit();
						if (isExhibitorDevice(ctx)) {
							// Exhibitor devices refresh registrants here; the call also points
							// syncContext at this context.
							getRegistrants(ctx);
						}
						JSONArray messages = jsonResponse.optJSONArray("inbox");
						if (messages != null) {
							for (int i = 0; i < messages.length(); i++) {
								JSONObject message = messages.getJSONObject(i);
								c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userMessages WHERE serverId = ?", new String[] { message.getString("_id")});
								// A message date that fails to parse throws here, and the
								// remaining merge steps are skipped.
								Long dateLong = dateFromServerString(ctx, message.getString("date")).getTime() / 1000;
								if (c.moveToFirst()) {
									UserDatabase.getDatabase(ctx).execSQL("UPDATE userMessages SET fromAttendeeId = ?, date = ?, fromExhibitorId = ?, message = ?, subject = ?, meetingId = ?  WHERE rowid = ?", new Object[] { message.getString("from_attendee_id"), dateLong, message.getString("from_exhibitor_id"), message.getString("message"), message.getString("subject"), message.getString("meeting_id"), c.getLong(0) });
								} else {
									UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userMessages (serverId, fromAttendeeId, date, fromExhibitorId, message, subject, meetingId) values (?, ?, ?, ?, ?, ?, ?)", new Object[] { message.getString("_id"), message.getString("from_attendee_id"), dateLong, message.getString("from_exhibitor_id"), message.getString("message"), message.getString("subject"), (message.has("meeting_id") && message.getString("meeting_id") != null ? message.getString("meeting_id") : null) });
								}
								c.close();
							}
						}
						updateProgressDialog(60);
						String newLinkedId = jsonResponse.optString("linked_staff_id", "");
						String previousLinkedId = prefs.getString("linkedStaffId", "");
						SharedPreferences.Editor editor = prefs.edit();
						// A linked staff id that was present before and is now empty means this
						// user was unlinked: the flag is set, and all data of the first meeting
						// where this user is an attendee is purged.
						if (newLinkedId.equals("") && previousLinkedId.equals("") == false) {
							editor.putBoolean("unlinked", true);
							Cursor meeting = db.rawQuery("SELECT meetingServerId FROM meetingAttendees WHERE attendeeId = ?", new String[] { SyncEngine.getFmid(ctx) });
							if (meeting.moveToFirst()) {
								db.execSQL("DELETE FROM meetingComments WHERE meetingServerId = ?", new String[] { meeting.getString(0) });
								db.execSQL("DELETE FROM meetingAttendees WHERE meetingServerId = ?", new String[] { meeting.getString(0) });
								db.execSQL("DELETE FROM meetings WHERE serverId = ?", new String[] { meeting.getString(0) });
								db.execSQL("DELETE FROM meetingResponses WHERE meetingId = ?", new String[] { meeting.getString(0) });
								db.execSQL("DELETE FROM userMessages WHERE meetingId = ?", new String[] { meeting.getString(0) });
							}
						} else {
							editor.putBoolean("unlinked", false);
						}
						editor.putString("linkedStaffId", jsonResponse.optString("linked_staff_id"));
						editor.commit();
						// Alerts come from getTestGeofencedData, and each (timestamp, alert id)
						// pair is inserted only once, as unread.
						JSONArray receivedGeofencedAlerts = getTestGeofencedData();
						if (receivedGeofencedAlerts != null && receivedGeofencedAlerts.length() > 0) {
							for (int i = 0; i < receivedGeofencedAlerts.length(); i++) {
								JSONObject alert = receivedGeofencedAlerts.getJSONObject(i);
								String serverId = alert.getString("geofenced_alert_id");
								JSONArray timestamps = alert.optJSONArray("timestamps");
								if (timestamps != null) {
									for (int j = 0; j < timestamps.length(); j++) {
										Cursor existing = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM triggeredGeofencedAlerts WHERE date = ? and serverId = ?", new String[] { Integer.toString(timestamps.getInt(j)), serverId});
										if (!existing.moveToFirst()) {
											ContentValues values = new ContentValues();
											values.put("date", timestamps.getInt(j));
											values.put("serverId", serverId);
											values.put("read", 0);
											UserDatabase.getDatabase(ctx).insert("triggeredGeofencedAlerts", null, values);
										}
										existing.close();
									}
								}
							}
						}
					} else {
						System.out.println("Invalid response code");
					}
				} catch (Exception exc) {
					// The exception is also reported silently through ACRA, and the failure is
					// written to the sync log.
					ACRA.getErrorReporter().handleSilentException(exc);
					exc.printStackTrace();
					exc.fillInStackTrace();
					addToSyncLog("Exception occurred while updating server information: " + exc.toString());
				}
				updateProgressDialog(70);
				// The transaction is committed even after an exception, so any marks and merges
				// made before the failure are kept.
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			lock.unlock();

		}
	}

	/**
	 * At most one background update runs at a time; the slot is cleared in onPostExecute, and
	 * calls made while a task runs are ignored.
	 */
	static BackgroundUpdateUserInformationTask sCurrentBackgroundUpdateTask;

	static void backgroundUpdateUserInformation(Context ctx, Delegate deleg) {
		if (sCurrentBackgroundUpdateTask == null) {
			sCurrentBackgroundUpdateTask = new BackgroundUpdateUserInformationTask(ctx, deleg);
			sCurrentBackgroundUpdateTask.execute();
		}

	}

	private static class BackgroundUpdateUserInformationTask extends AsyncTask<Void, Void, Void> {

		Context ctx;
		Delegate deleg;
		public BackgroundUpdateUserInformationTask(Context ctx, Delegate deleg) {
			this.ctx = ctx;
			this.deleg = deleg;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs the full upload-and-merge off the main thread; the delegate is called on the
			// main thread after it ends.
			sendUserInformation(ctx);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			sCurrentBackgroundUpdateTask = null;
			if (deleg != null) deleg.syncDone();
		}

	}

	static String getFmid(Context ctx) {
		// Returns an empty string until an update reply has stored fm_id.
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
	}

	public interface UpdateFriendsCompleted {
		public void onUpdateFriendsCompleted();
	}
	public static void updateFriendsSync(Context ctx, UpdateFriendsCompleted listener) {
		new UpdateFriendsTask(ctx, listener).execute();
	}

	/**
	 * Gets the latest information on friends from the server.
	 * @param ctx
	 */

	public static void updateFriends(Context ctx) {
		// Sends every known friend's id, schedule-sharing flag and timestamp with the last ts
		// marker. When the reply has a friends list, the friends and friend schedule tables are
		// rebuilt from it. Friend requests are cleared on every 200 reply and refilled from it.
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

		JSONObject fullObject = new JSONObject();
		try {
			JSONArray friendsArray = new JSONArray();
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, shareSchedule, timestamp FROM friends", null);
			while (c.moveToNext()) {
				JSONObject oneFriend = new JSONObject();
				oneFriend.put("id", c.getString(0));
				boolean publishSchedule = false;
				if (c.getInt(1) == 1) {
					publishSchedule = true;
				}
				oneFriend.put("publish_schedule_to", publishSchedule);
				oneFriend.put("timestamp", c.getInt(2));
				friendsArray.put(oneFriend);
			}
			fullObject.put("friends", friendsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonSource = fullObject.toString();
		InputStream in;
		addToSyncLog("Updating friends");
		String uid = android.provider.Settings.System.getString(ctx.getContentResolver(), 
				android.provider.Settings.Secure.ANDROID_ID);
	    
		try {
			byte[] data = jsonSource.getBytes("UTF-8");
			// The friend timestamp marker starts at "1" before the first successful reply.
			String urlString = "https://" + SERVERURL + "/" + abbreviation(ctx) + "/android/friends?device_id=" + uid + "&ts=" + prefs.getString("friendTSKey", "1") + "&install_id=" + Installation.id(ctx);
			URL u = new URL(urlString);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000); /* 1 min */
			c.setRequestMethod("POST");
			c.addRequestProperty("Content-Type", "application/json");
			c.setDoOutput(true);
			c.setDoInput(true);
			c.connect();
			OutputStream upload = c.getOutputStream();
			upload.write(data);
			upload.close();

			if (c.getResponseCode() == 200) {
				in = c.getInputStream();
				String oneLine;
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder b = new StringBuilder();
				while ((oneLine = br.readLine()) != null) {
					b.append(oneLine).append( '\n' );
					// A cancel returns before the new ts marker or any table is written.
					if (cancelled == true) {
						return;
					}
				}
				br.close();
				String jsonString = b.toString();
				JSONObject jsonResponse = new JSONObject(jsonString);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("friendTSKey", jsonResponse.optString("ts"));
				editor.commit();
				JSONObject f;
				JSONArray newFriends = jsonResponse.optJSONArray("friends");
				if (newFriends != null) {
					UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friends WHERE 1");
					UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friendScheduleItems WHERE 1");
					for (int i = 0; i < newFriends.length(); i++) {
						f = newFriends.getJSONObject(i);
						JSONArray newFriendsSchedule = f.optJSONArray("schedule");
						if (newFriendsSchedule != null) {
							for (int j = 0; j < newFriendsSchedule.length(); j++) {
								JSONObject friendSchedule = newFriendsSchedule.getJSONObject(j);
								// Deleted schedule entries and entries whose start date cannot be
								// parsed are skipped. optString returns "null" for JSON nulls, so
								// those description and location values are replaced with empty
								// strings.
								if (!friendSchedule.optBoolean("deleted")) {
									Date dt = dateFromServerString(ctx, friendSchedule.optString("start"));
									if (dt != null)	{
										ContentValues values = new ContentValues();
										values.put("scheduleId", friendSchedule.optString("schedule_id"));
										values.put("deleted", friendSchedule.optInt("deleted"));
										values.put("color", "12601010");
										values.put("name", friendSchedule.optString("title"));
										String desc = friendSchedule.optString("description");
										if (desc.equals("null")) desc = "";
										values.put("notes", desc);
										values.put("duration", friendSchedule.optString("minutes_long"));
										values.put("isFromServer", 1);
										values.put("date", dt.getTime() / 1000);
										values.put("serverId", friendSchedule.optString("id"));
										String loc = friendSchedule.optString("location_description");
										if (loc.equals("null")) loc = "";
										values.put("location", loc);
										values.put("friendId", f.optString("id"));
										values.put("exhibitorId", friendSchedule.optString("exhibitor_id"));
										UserDatabase.getDatabase(ctx).insert("friendScheduleItems", null, values);
									}
								}
							}
						}
						Cursor existingFriend = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM friends WHERE serverId = ?", new String[] { f.optString("id") });
						int receivingSch = 0;
						// sharing_schedule means the friend shares with this user
						// (scheduleSharedByFriend); sending_schedule means this user shares with
						// the friend (shareSchedule).
						if (f.optBoolean("sharing_schedule")) {
							receivingSch = 1;
						}
						int sendingSch = 0;
						if (f.optBoolean("sending_schedule")) {
							sendingSch = 1;
						}
						if (existingFriend.moveToFirst()) {
							UserDatabase.getDatabase(ctx).execSQL("UPDATE friends SET firstName = ?, lastName = ?, title = ?, company = ?, email = ?, twitterProfile = ?, profileImageUrl = ?,profileThumbUrl = ?, status = ?, statusDate = ?, statusExhibitorId = ?, phone = ?, shareSchedule = ?, scheduleSharedByFriend = ?, timeStamp = ?, facebookProfile = ?, linkedinProfile = ? WHERE rowid = ?", new Object[] { f.optString("first_name"), f.optString("last_name"), f.optString("title"), f.optString("company"), f.optString("email"), f.optString("twitter_profile"), f.optString("profile_image_url"), f.optString("profile_thumb_url"), f.optString("status"), f.optDouble("status_date"), f.optString("status_exhibitor_id"), f.optString("phone"), sendingSch, receivingSch, f.optInt("ts"), f.optString("facebook_profile"), f.optString("linkedin_profile"), existingFriend.getLong(0) });
						} else {
							UserDatabase.getDatabase(ctx).execSQL("INSERT INTO friends(firstName, lastName, title, company, email, twitterProfile, profileImageUrl, profileThumbUrl, status, statusDate, statusExhibitorId, phone, shareSchedule, scheduleSharedByFriend, timeStamp, serverId, facebookProfile, linkedinProfile) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { f.optString("first_name"), f.optString("last_name"), f.optString("title"), f.optString("company"), f.optString("email"), f.optString("twitter_profile"), f.optString("profile_image_url"), f.optString("profile_thumb_url"), f.optString("status"), f.optDouble("status_date"), f.optString("status_exhibitor_id"), f.optString("phone"), sendingSch, receivingSch, f.optInt("ts"), f.optString("id"), f.optString("facebook_profile"), f.optString("linkedin_profile") });
						}
						existingFriend.close();
					}
				}
				JSONArray friendRequests = jsonResponse.optJSONArray("requests");
				// Requests are cleared even when the reply has no requests array.
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friendRequests WHERE 1");
				if (friendRequests != null && friendRequests.length() > 0) {
					for (int i = 0; i < friendRequests.length(); i++) {
						JSONObject friendRequest = friendRequests.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("firstName", friendRequest.optString("first_name"));
						values.put("lastName", friendRequest.optString("last_name"));
						values.put("title", friendRequest.optString("title"));
						values.put("company", friendRequest.optString("company"));
						values.put("key", friendRequest.optString("key"));
						values.put("profileThumbUrl", friendRequest.optString("profile_image_url"));
						values.put("attendeeId", friendRequest.optString("id"));
						if (friendRequest.optBoolean("ignored")) {
							values.put("ignored", 1);
						} else {
							values.put("ignored", 0);
						}
						UserDatabase.getDatabase(ctx).insert("friendRequests", null, values);
					}
				}
			} else {
				addToSyncLog("Bad response code from server on friend sync: " + c.getResponseCode());
			}
		} catch (Exception exc) {
			exc.fillInStackTrace();
			exc.printStackTrace();
			addToSyncLog("Exception occurred while updating friends information: " + exc.toString());
		}
	}

	private static class UpdateFriendsTask extends AsyncTask<Void, Void, Boolean> {

		Context ctx;
		UpdateFriendsCompleted listener;

		public UpdateFriendsTask(Context ctx, UpdateFriendsCompleted listener) {
			this.ctx = ctx;
			this.listener = listener;
		}

		@Override
		public Boolean doInBackground(Void ... params) {
			updateFriends(ctx);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (listener != null) {
				listener.onUpdateFriendsCompleted();
			}
		}

	}

	/**
	 * Sets up a timer for uploading user information two minutes from now.
	 * @param ctx
	 */
	public static void setScheduleUpdateTimer(Context ctx) {
		// Each call cancels any pending upload and schedules a new one two minutes out. Calls at 0
		// s and 90 s give one upload at 210 s. The upload runs on the Timer's own thread.
		if (timer == null) {
			System.out.println("Setting new update timer");
			timer = new Timer("scheduleUpdate");
		} else {
			System.out.println("Cancelling old timer, creating new one");
			timer.cancel();
			timer = new Timer("scheduleUpdate");
		}
		final Context timerContext = ctx;
		TimerTask updateTask = new TimerTask() {
			@Override
			public void run() {
				System.out.println("Sending user information");
				sendUserInformation(timerContext);
			}
		};
		System.out.println("Scheduling task");
		timer.schedule(updateTask, 2 * 60 * 1000);
	}

	/**
	 * Compares auto-sync to see if enough time has passed, and if so,
	 * does a full sync.
	 * @param ctx
	 * @param callback
	 */

	public static void autosync(Context ctx, Delegate callback, boolean displayDialog) {
		// A full sync starts when the last sync is older than forcedSyncHours (default 8), the
		// database is invalid, or the app version changed since the last stamped sync. Nine hours
		// after a sync, 9 h is beyond 8 h and sync runs. A last date of -1 always triggers. The
		// sync starts without a progress dialog.
		clearSyncLog();
		addToSyncLog("Autosyncing");
		if (handler == null) {
			handler = new Handler();
		}

		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		long lastSyncDate = prefs.getLong("last_sync_date", -1);
		long lastSyncVersion = prefs.getLong("last_sync_version", -1);
		long currentVersion = -1;
		long now = new Date().getTime();
		ScreenRenderer.queueDashboardRefresh(ctx);
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			currentVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		updateAvailable = false;
		// The interval is hours × 3,600,000 ms; the default 8 gives 28,800,000 ms.
		if (lastSyncDate + (positiveFloatNamed(ctx, "forcedSyncHours", 8) * 60 * 60 * 1000) < now 
				|| FMDatabase.isValidDatabase(ctx) == false 
				|| lastSyncVersion != currentVersion) {
			sync(ctx, callback, false);
		} else {
			// When no sync is needed, the callback runs at once on the calling thread instead of
			// through postSync.
			callback.syncDone();
		}
	}

	public static void setProgressDelegate(Context ctx, ProgressDelegate deleg) {
		// Progress is always scaled to 0–100, matching the values updateProgressDialog sends.
		progressDelegate = new WeakReference<ProgressDelegate>(deleg);
		deleg.setMaxProgress(100);
		deleg.updateStatus(SyncEngine.localizeString(ctx, "Downloading Updates"));
	}

	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}

	/**
	 * If the setting for it is on, exports calendar info to the
	 * native device calendar.
	 * 
	 * @param ctx
	 */
	public static void syncEventsToCalendar(Context ctx) {
		CalendarAbstractor abstractor = CalendarAbstractor.getInstance();
		// Every schedule item not marked deleted is saved to the device calendar; the end is start
		// plus duration in minutes, so a 30-minute item at 1000 s gets 1,000,000 ms to 2,800,000
		// ms.
		Cursor events = UserDatabase.getDatabase(ctx).rawQuery("SELECT name, duration, date, rowid, location FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted = 0)", null);
		while (events.moveToNext()) {
			EventInfo info = new EventInfo();
			info.title = events.getString(0);
			info.dtstart = events.getLong(2) * 1000;
			info.dtend = events.getLong(2) * 1000 + events.getLong(1) * 60 * 1000;
			info.rowid = events.getLong(3);
			info.location = events.getString(4);
			abstractor.saveEvent(ctx, info);
		}
		// Items that were exported and then deleted are removed from the calendar by their stored
		// event id.
		Cursor deletedEvents = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE isDeleted = 1 AND exported = 1", null);
		while (deletedEvents.moveToNext()) {
			abstractor.deleteEvent(ctx, deletedEvents.getString(0));
		}
	}

	/**
	 * If the setting for exporting calendar info is off, removes
	 * previously exported events.
	 * @param ctx
	 */
	public static void removeAllExportedScheduleItems(Context ctx) {
		CalendarAbstractor abstractor = CalendarAbstractor.getInstance();
		// Removes every exported event from the calendar; the rows' exported flags are not changed
		// here.
		Cursor events = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE exported = 1", null);
		while (events.moveToNext()) {
			abstractor.deleteEvent(ctx, events.getString(0));
		}
	}

	/**
	 * Retrieves the latest alert from the server
	 * @param ctx
	 * @return the latest alert
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		// Returns each alert only once: the alert's _id is compared with the last id stored, and a
		// new id is saved before the alert is returned. An unchanged id or any failure returns
		// null.
		JSONObject result = null;
		try {
			URL u = new URL("http://api.appdata.example/" + abbreviation(ctx) + "/data/alert.android.json");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.connect();
			StringBuilder sb = new StringBuilder();
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ( (len1 = in.read(buffer)) > 0 ) {
				for (int i = 0; i < len1; i++) {
					sb.append((char)buffer[i]);
				}
			}
			String value = sb.toString();
			result = new JSONObject(value);
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			String latestAlert = prefs.getString("LatestAlertId", null);
			if (latestAlert == null || latestAlert.equals(result.getString("_id")) == false) {
				//newer alert
				SharedPreferences.Editor pedit = prefs.edit();
				pedit.putString("LatestAlertId", result.getString("_id"));
				pedit.commit();
			} else {
				result = null;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Marked items in the FM database can be "prepopulated" and automatically replaced
	 * into the user's schedule table, this grabs them.
	 * @param ctx
	 */
	public static void syncPrePopulatedEvents(Context ctx) {
		try {
			// Adds the prepopulated column if the probe fails, then rebuilds the prepopulated
			// items. Rows the user deleted (isDeleted = 1) survive the purge, and their
			// scheduleServerId then blocks reinsertion, so a deleted prepopulated event stays
			// deleted.
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT prepopulated FROM userScheduleItems LIMIT 1", null);
			c.close();
		} catch (Exception e) {
			UserDatabase.getDatabase(ctx).execSQL("ALTER TABLE userScheduleItems ADD COLUMN prepopulated INTEGER");
		}
		UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE prepopulated = 1 AND isDeleted != 1");
		Cursor event = FMDatabase.getDatabase(ctx).rawQuery("SELECT sc.date, sc.duration, sc.serverID, sc.locationDescription, s.title FROM schedules sc, sessions s WHERE sc.sessionId = s.rowid AND prepopulate = 1", null);
		while (event.moveToNext()) {
			Cursor cur = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userScheduleItems WHERE scheduleServerId = ?", new String[] { event.getString(2) });
			if (cur.moveToFirst() == false) {
				Integer color = 12607521;
				UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (location, color, duration, isFromServer, date, scheduleServerId, prepopulated, name, isDeleted) VALUES(?,?,?,?,?,?,?,?,?)", new String[] { event.getString(3), Integer.toString(color), event.getString(1), "1", Double.toString(event.getDouble(0)), event.getString(2), "1", event.getString(4), "0"});
			}
		}
	}

	/**
	 * Displays the progress dialog during a sync.
	 */
	public static void displayProgressDialog() {
			// Built on the Handler's thread because sync() may be called from anywhere, and the
			// dialog uses syncContext.
			handler.post(new Runnable() {
				public void run() {
                                    progressDialog = new ProgressDialog(syncContext);
                                    progressDialog.setMessage(localizeString(syncContext, "Downloading Updates", "Downloading Updates") + "\n" 
                                        + localizeString(syncContext, "Please wait...", "Please wait...") 
                                        + "\n" + localizeString(syncContext, "backButtonCancel", "Press back to cancel."));
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setCancelable(true);
                                    progressDialog.setMax(100);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    	@Override
                                    	public void onCancel(DialogInterface arg0) {
                                    		// Cancelling sets the shared flag and replaces the
                                    		// dialog with an indeterminate "Cancelling" one, which
                                    		// postSync dismisses when doSync ends.
                                    		cancelled = true;
                                    		progressDialog = ProgressDialog.show(
                                    				syncContext,
                                    				localizeString(syncContext, "Please wait...", "Please wait..."),
                                    				localizeString(syncContext, "Cancelling...", "Cancelling..."), true);
                                    	}
                                    });

                                    progressDialog.show();
				}
			});
		
	}

	/**
	 * Retrieves the latest registrant information from the server so that badge
	 * numbers captured as leads can be matched to registrants.
	 * @param ctx
	 */
	public static void getRegistrants(Context ctx) {
		// Sets the shared sync context first, because the no-argument version reads it.
		syncContext = ctx;
		getRegistrants();
	}

	public static void restorePreferences() {
		// Loads the registrants marker from LeadPreferences; 0 means fetch from the start.
		SharedPreferences preferences = ShellUtils.getSharedPreferences(syncContext, PREFS_NAME, Context.MODE_PRIVATE);
		nextSinceValue = preferences.getInt(PREFS_ID, 0);
	}

	public static void updatePreferences(int sync) {
		// Keeps the marker in memory and in LeadPreferences.
		nextSinceValue = sync;
		SharedPreferences sharedPreferences = ShellUtils.getSharedPreferences(syncContext, PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(PREFS_ID, nextSinceValue);
		editor.commit();
	}

	/**
	 * Downloads the registrants changed since the stored marker and stores them.
	 */
	private static void getRegistrants()
	{
		// Fetches registrants changed since the stored marker, upserts them in one transaction and
		// re-checks leads for each. The new marker is stored only after the commit, so a failed
		// run fetches the same range again.
		restorePreferences();
		SQLiteDatabase db = UserDatabase.getDatabase(syncContext);
		// The registrants table is created here on demand.
		db.execSQL("CREATE TABLE IF NOT EXISTS registrants (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)");
		String authURL = "https://" + SERVERURL + "/" + abbreviation(syncContext) + "/registrants?since=" + nextSinceValue ;
		try {
			URL url = new URL(authURL);  
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000); /* 1 min */
			c.setRequestMethod("GET");
			c.connect();
			StringBuilder sb = new StringBuilder();
			InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8");
			char[] buffer = new char[1024];
			int len1 = 0;
			while ( (len1 = in.read(buffer)) > 0 ) {
				sb.append(buffer, 0, len1);
			}
			JSONObject jsonResult = new JSONObject(sb.toString());
			int newNextSince = jsonResult.getInt("next_since");    	
			JSONArray registrantsArray = jsonResult.getJSONArray("registrants");
			db.beginTransaction();
			for(int i = 0; i < registrantsArray.length(); i++ ) {
				JSONObject registrant = (JSONObject) registrantsArray.get(i);
				ContentValues cv = new ContentValues();
				cv.put("firstName", registrant.getString("first_name"));
				cv.put("lastName", registrant.getString("last_name"));
				cv.put("serverId", registrant.getString("id"));
				cv.put("data", registrant.getString("data"));
				if (UserDatabase.queryHasResults(syncContext, "SELECT rowid FROM registrants WHERE serverId = ?", new String[] { registrant.optString("id") })) {
					db.update("registrants", cv, "serverId = ?", new String[] { registrant.optString("id") });
				} else {    	        		
					db.insertWithOnConflict("registrants", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}    	                
				// Every registrant triggers a scan of all leads, so the work grows with
				// registrants times leads.
				updateLead(cv,syncContext);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db = UserDatabase.getDatabase(syncContext);
			// update PREFS_ID w/ next_since value
			updatePreferences(newNextSince);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * call the captureLeads action on the given lead, given its content values
	 * @param cv
	 * @param ctx
	 */
	public static void updateLead(ContentValues cv, Context ctx) {
		// A lead matches a registrant when the MD5 of the show abbreviation plus the lead's badge
		// id equals the registrant's serverId; matches are captured again with registrant data.
		String serverId = cv.getAsString("serverId");
		Cursor leads = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId FROM leads", null);
		while (leads.moveToNext()) {
			String hashedKey = Utils.md5(abbreviation(ctx) + leads.getString(0));
			if (serverId.equals(hashedKey)) {
				CaptureLeads.captureLead(leads.getString(0),ctx, true);
			}
		}
		leads.close();
	}

	/**
	 * Inserts one registrant.
	 * @param db
	 * @param firstName
	 * @param lastName
	 * @param serverId
	 * @param data
	 */
	public static void addRegistrant(SQLiteDatabase db, String firstName, String lastName, String serverId, String data) {
		// A plain insert with no duplicate check, unlike the upsert in getRegistrants.
		ContentValues values = new ContentValues();
		values.put("firstName", firstName);
		values.put("lastName", lastName);
		values.put("serverId", serverId);
		values.put("data", data);
		db.insert("registrants", null, values);
	}

	public static long bannerRefreshPeriod(Context ctx) {
		// Seconds between banner rotations, taken from features.bannerRotationTime and defaulting
		// to 30.
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		long bannerRotationTime = 30L;
		if (features != null) {
			bannerRotationTime = features.optLong("bannerRotationTime", 30);
		}
		return bannerRotationTime;
	}

	public static boolean showRecordExists(Context ctx) {
		return getShowRecord(ctx) != null;
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		// A feature that is off in features can still be on as a beta feature, but only for
		// devices the server flagged as beta.
		JSONObject showRecord = getShowRecord(ctx);
		JSONObject features = showRecord.optJSONObject("features");
		JSONObject betaFeatures = showRecord.optJSONObject("betaFeatures");
		boolean enabled = defaultValue;
		if (features != null) {
			enabled = features.optBoolean(name, defaultValue);
		}
		if (enabled == false && betaFeatures != null && betaFeatures.optBoolean(name, false)) {
			enabled = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("beta", false);
		}
		return enabled;
	}

	public static int colorNamed(Context ctx, String name, int defaultColor) {

		// Reads an integer colour from the features block; the default is used when the block or
		// the key is missing.
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		int color = defaultColor;
		if (features != null) {
			color = features.optInt(name, defaultColor);
		}
		return color;
	}

	public static float positiveFloatNamed(Context ctx, String name, float defaultFloat) {
		// Values that are zero, negative, NaN or missing fall back to the default, since !(value >
		// 0) also catches NaN; -1 gives the default.
		try {
			JSONObject showRecord = getShowRecord(ctx);
			float value = (float) showRecord.optDouble(name, defaultFloat);
			if (!(value > 0)) {
				value = defaultFloat;
			}
			return value;
		} catch (Exception exc) {
		}
		return defaultFloat;
	}

	public static String[] buttonOrder(Context ctx) {
		// Android-specific order wins over the shared one; the features block must exist, and with
		// no order defined the result is an empty array.
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		JSONObject androidFeatures = features.optJSONObject("android");
		JSONArray buttonOrder = null;
		if (androidFeatures != null && androidFeatures.has("buttonOrder")) {
			buttonOrder = androidFeatures.optJSONArray("buttonOrder");
		} else if (features.has("buttonOrder")) {
			buttonOrder = features.optJSONArray("buttonOrder");
		}
		String result[];
		if (buttonOrder != null) {
			result = new String[buttonOrder.length()];
			for (int i = 0; i < result.length; i++) {
				result[i] = buttonOrder.optString(i);
			}
		} else {
			result = new String[] { };
		}
		return result;
	}

	public static void sync(Context ctx, Delegate callback, boolean displayDialog) {
		// The callback and context are stored before the thread starts, so doSync sees them; the
		// Handler is created here on the calling thread so postSync returns to it.
		clearSyncLog();
		addToSyncLog("Sync");
		if (handler == null) {
			handler = new Handler();
		}
		syncCallback = callback;
		syncContext = ctx;
		ScreenRenderer.queueDashboardRefresh(ctx);
        createDisplayImageOptions();
		Thread thread = new Thread(null, doSync, "Synchronizer");
		thread.start();
		if (displayDialog) {
			displayProgressDialog();
		}
		
	}

	public static String localizeString(Context ctx, String original) {
		// Uses the key itself as the fallback text.
		return localizeString(ctx, original, original);
	}
    
    private static String transmogrifyCaption(Context ctx, String key, String original) {
        // Show builds take custom captions from the show record; builds with a slug take them from
        // the shell's settings. Without an override the original text is returned.
        if (abbreviation(ctx) != null) {
            JSONObject show = getShowRecord(ctx);
            if (show != null && show.has("custom_captions")) {
                JSONObject captions = show.optJSONObject("custom_captions");
                String s = captions.optString(key);
                if (s != null && s.length() > 0) {
                    return s;
                }
            }
        } else if (slug(ctx) != null) {
            JSONObject shell = ShellUtils.getShellData(ctx);
            if (shell != null) {
                JSONObject settings = shell.optJSONObject("settings");
                if (settings != null) {
                    JSONObject captions = settings.optJSONObject("custom_captions");
                    if (captions != null) {
                        String s = captions.optString(key);
                        if (s != null && s.length() > 0) {
                            return s;
                        }
                    }
                }
            }

        }
        return original;
    }

	public static String localizeString(Context ctx, String key, String original) {
        // Caption overrides apply both to the fallback text and to the key that is looked up.
        original = transmogrifyCaption(ctx, key, original);
        key = transmogrifyCaption(ctx, key, key);
        String localizedVersion = localizedStringResource(ctx, key);
        if (localizedVersion == null || localizedVersion.length() == 0) {
            localizedVersion = original;
        }
        // Text between "%%" markers is a token, and the split alternates literal and token parts.
        // "Hi %%ABOUTSHOW%%!" gives ["Hi ", "ABOUTSHOW", "!"]; the token expands to the localized
        // "About %@" with the show name.
        String[] parts = localizedVersion.split("%%");
        if (parts.length == 1) {
            if (rot) {
                StringBuilder rotted = new StringBuilder();
                for (int i = 0; i < localizedVersion.length(); i++) {
                    char c = localizedVersion.charAt(i);
                    if (c >= 'a' && c <= 'm') {
                        c = (char) (c + 13);
                    } else if (c >= 'n' && c <= 'z') {
                        c = (char) (c - 13);
                    } else if (c >= 'A' && c <= 'M') {
                        c = (char) (c + 13);
                    } else if(c >= 'A' && c <= 'Z') {
                        c = (char) (c - 13);
                    }
                    rotted.append(c);
                }
                localizedVersion = rotted.toString();
            }
            return localizedVersion;
        } else {
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                output.append(parts[i]);
                // Advancing i inside the loop as well steps through the parts in pairs: literal,
                // then token.
                i++;
                if (i < parts.length) {
                    if ("SCHEME".equals(parts[i])) {
                        output.append(urlscheme(ctx));
                    } else if ("ABOUTSHOW".equals(parts[i])) {
                        output.append(localizeString(ctx, "About %@").replace("%@", getShowName(ctx)));
                    } else if ("ALERTCOUNT".equals(parts[i])) {
                        Cursor c;
                        // The alert count includes only alerts dated before now, flagged for
                        // Android and not yet in userReadAlerts.
                        c = FMDatabase.getDatabase(ctx)
                                .rawQuery(
                                "SELECT serverId FROM conferenceAlerts WHERE date < ? and android <> 0",
                                new String[] { Long.toString(new Date().getTime() / 1000)});
                        int unreadCount = 0;
                        while (c.moveToNext()) {
                                        //check to see if the alerts have already been read
                                if (UserDatabase.queryHasResults(
                                                ctx,
                                                "SELECT rowId FROM userReadAlerts WHERE alertServerId = ?",
                                                new String[] { c.getString(0) }) == false) {
                                unreadCount++;
                                        }
                        }

                        output.append(unreadCount);
                    } else {
                        // Unknown tokens are localized recursively as keys of their own.
                        output.append(localizeString(ctx, parts[i]));
                    }
                }
            }
            StringBuilder rotted = new StringBuilder();
            if (rot) {
                for (int i = 0; i < output.toString().length(); i++) {
                    char c = output.charAt(i);
                    if (c >= 'a' && c <= 'm') {
                        c = (char) (c + 13);
                    } else if (c >= 'n' && c <= 'z') {
                        c = (char) (c - 13);
                    } else if (c >= 'A' && c <= 'M') {
                        c = (char) (c + 13);
                    } else if (c >= 'A' && c <= 'Z') {
                        c = (char) (c - 13);
                    }
                    rotted.append(c);
                }
                output = rotted;
            }
            return output.toString();
        }
	}


	public static String localizedStringResource(Context ctx, String key) {
		try {
			String languageCode = getLanguageCode(ctx);
			// Tries four lookups in order: this show in the user's language, this show in English,
			// the generic string in the user's language, then generic English. Returns an empty
			// string when none match or the query fails.
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation = ? AND language = ?", new String[] { key, abbreviation(ctx), languageCode});
			if (c.moveToFirst()) {
				String value = c.getString(0);
				c.close();
				return value;
			}
			c.close();
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation = ? AND language = 'en'", new String[] { key, abbreviation(ctx)});
			if (c.moveToFirst()) {
				String value = c.getString(0);
				c.close();
				return value;
			}
			c.close();
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation is null AND language = ?", new String[] { key, languageCode});
			if (c.moveToFirst()) {
				String value = c.getString(0);
				c.close();
				return value;
			}
			c.close();
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation is null AND language = 'en'", new String[] { key});
			if (c.moveToFirst()) {
				String value = c.getString(0);
				c.close();
				return value;
			}
			c.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return "";
	}


	public static boolean isFeatureLocked(Context ctx, String name, boolean defaultValue) {

		// A feature the config marks locked is treated as unlocked if its name is in the
		// comma-separated list in FM_Profile. With "leads,exhibitorModule" stored, exhibitorModule
		// reads as unlocked; with no list stored, the config value stands.
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		boolean locked = defaultValue;
		if (features != null) {
			JSONObject lockedFeatures = features.optJSONObject("locked");
			if (lockedFeatures != null) {
				locked = lockedFeatures.optBoolean(name, defaultValue);
			}
		}
		if (locked) {
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
			if (myPrefs.contains("features") == false) {
				return locked;
			}
			String[] enabledFeatures = myPrefs.getString("features", "").split(",");
			for (String feature : enabledFeatures) {
				if (feature.equals(name)) {
					return false;
				}
			}
		}

		return locked;
	}

	private static class UnlockAPITask extends AsyncTask<Void, Void, JSONObject> {
		ProgressDialog pd;

		public void onPreExecute () {
			// Shows a blocking spinner on the unlock context until the server replies.
			pd = ProgressDialog.show(
					unlockContext,
					localizeString(unlockContext, "Loading..."),
					localizeString(unlockContext, "Please wait..."), true);
		}

		public JSONObject doInBackground (Void... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// The code is URL-encoded into the path, and the device and install ids are added
				// as query parameters.
				HttpGet method = new HttpGet(
						new URI(
								"https://" + SERVERURL + "/" + abbreviation(unlockContext) + "/unlock/" + Uri.encode(unlockCode))
								+ "?device_id=" + android.provider.Settings.System.getString(unlockContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
								+ "&android_install_id=" + Installation.id(unlockContext)
						);
				HttpResponse response = httpClient.execute(method);

				// A Simple JSON Response Read
				InputStream instream = response.getEntity().getContent();
				StringBuilder sb = new StringBuilder();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ( (len1 = instream.read(buffer)) > 0 ) {
					for (int j = 0; j < len1; j++) {
						sb.append((char)buffer[j]);
					}
				}
				String value = sb.toString();
				JSONObject result = new JSONObject(value);
				return result;
			} catch (Exception exc) {
				exc.printStackTrace();
				// Any failure yields null, which finishUnlock treats as a failed unlock.
				return null;
			}
		}

		public void onPostExecute(JSONObject result) {
			// Runs on the main thread, so finishUnlock can show dialogs and toasts.
			pd.dismiss();
			finishUnlock(result);
		}
	}

	/**
	 * Finish feature unlock.  Saves the list of unlocked features into the FM profile SharedPrefs
	 * file under the key "features" as a comma-separated list.
	 * 
	 * Also calls the callback.
	 * 
	 * @param result
	 */

	public static void finishUnlock(JSONObject result) {
		try {
			// A null result throws here; the catch then leads to handleUnlock reopening the code
			// dialog.
			if (result.optString("result").equals("OK")) {
				boolean foundFeature = false;
				JSONArray features = result.optJSONArray("features");
				String[] featuresArray = null;
				if (features != null) {
					SharedPreferences myPrefs = ShellUtils.getSharedPreferences(unlockContext, "FM_Profile", Context.MODE_PRIVATE);
					String existingFeatures = myPrefs.getString("features", "");
					featuresArray = new String[features.length()];
					for (int i = 0; i < features.length(); i++) {
						String feature = features.getString(i);
						// New feature names are added to the end of the stored list, which keeps
						// earlier unlocks.
						if (existingFeatures.length() > 0) existingFeatures += ",";
						existingFeatures += feature;
						featuresArray[i] = feature;
						if (featureName != null) {
							// Once the requested feature has been seen it stays found for the rest
							// of the loop.
							if (foundFeature || featureName.equals(feature)) {
								foundFeature = true;
							} else {
								foundFeature = false;
							}
						}
					}
					SharedPreferences.Editor editor = myPrefs.edit();
					editor.putString("features", existingFeatures);
					editor.commit();
				}
				if (unlockDelegate != null) {
					unlockDelegate.unlockFinished(unlockContext, true, featuresArray);
				}
				if (foundFeature == false && featureName != null) {
					// A valid code that did not unlock the requested feature still succeeds, but
					// the user is told to try another code.
					new AlertDialog.Builder(unlockContext).setTitle(localizeString(unlockContext, "Code Accepted")).setMessage(localizeString(unlockContext, "validCodeWrongFeature", "The code entered is valid, but did not unlock the feature you were trying to use. If you have another code, please try it.")).setNeutralButton(localizeString(unlockContext, "OK"), null).create().show();
				}
				// Only a successful unlock clears the request and returns; failures fall through
				// and reopen the code dialog.
				unsetAllUnlockVariables();
				return;
			} else {
				if (unlockDelegate != null) {
					unlockDelegate.unlockFinished(unlockContext, false, new String[] {});
				}			
				Toast.makeText(unlockContext, localizeString(unlockContext, "Error Unlocking Features") + ": " + localizeString(unlockContext, result.getString("message")), Toast.LENGTH_SHORT).show();
			}


		} catch (Exception exc) {
			exc.printStackTrace();
		}
		// Reopens the code entry with the same feature and delegate, so the user can retry after a
		// rejected code.
		handleUnlock(unlockContext, featureName, unlockDelegate);
	}

	/**
	 * Once we're done with the unlock code, reset it to null
	 */

	public static void unsetAllUnlockVariables() {
		unlockCode = null;
		unlockContext = null;
		unlockDelegate = null;
		featureName = null;
	}

	/**
	 * Calls the unlock API.
	 * @param ctx
	 * @param code
	 * @param name
	 * @param delegate
	 */
	public static void callUnlockAPI(
			Context ctx,
			String code,
			String name,
			UnlockDelegate delegate) {
		// The request is held in static fields, so a second call before the task finishes
		// overwrites the first.
		unlockContext = ctx;
		unlockCode = code;
		featureName = name;
		unlockDelegate = delegate;
		new UnlockAPITask().execute();
	}

	public interface UnlockDelegate {
		public void unlockFinished(Context ctx, Boolean result, String[] unlockedCapabilities);
	}

	public interface ProgressDelegate {
		public void setCurrentProgress(int progress);

		public void setMaxProgress(int maxProgress);

		public void updateStatus(String status);
	}

	public interface Delegate {
		public void syncDone();
	}

	public static void handleUnlock(final Context ctx, final String featureName, final UnlockDelegate delegate) {
		// The code dialog appears only once connectivity is confirmed. A feature-specific
		// explanation ("lockedFeature:" plus the name) is tried before the generic one.
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
			public void onConnectionEstablished() {
				String localized = localizeString(ctx, "lockedFeature:" + featureName, "");
				if (localized.length() == 0) {
					localized = localizeString(ctx, "lockedFeature", "This feature requires permissions to use. If you have an access code, please enter it below.");
				}
				View textEntryView = LayoutInflater.from(ctx).inflate(
						R.layout.unlock_dialog, null);
				TextView explanationField = (TextView) textEntryView.findViewById(android.R.id.text1);
				explanationField.setText(localized);
				EditText un = (EditText) textEntryView.findViewById(R.id.username);
				un.setVisibility(View.GONE);
				final EditText tv = (EditText) textEntryView
						.findViewById(R.id.unlock_code);
				AlertDialog passwordDialog = new AlertDialog.Builder(ctx)
						.setTitle(localizeString(ctx, "Enter Code"))
						.setView(textEntryView)
						.setPositiveButton(localizeString(ctx, "OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String code = tv.getText().toString();
										callUnlockAPI(ctx, code, featureName, delegate);
									}
								}
								)
								.setNegativeButton(localizeString(ctx, "Cancel"), null).create();
				passwordDialog.show();
			}
		});
	}

	public static String abbreviation(Context ctx) {
		String abbreviation;
		// A non-empty build resource wins; otherwise the abbreviation comes from preferences and
		// may be null.
		if (ctx.getString(R.string.fm_abbreviation).length() == 0) {
			abbreviation = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null);
		} else {
			abbreviation = ctx.getString(R.string.fm_abbreviation);
		}
		return abbreviation;
	}
    
    public static String urlscheme(Context ctx) {
        return ctx.getString(R.string.fm_shortcode);
    }
    
    public static String slug(Context ctx) {
        String slug;
		// As with the abbreviation, a non-empty resource wins, but the preference fallback
		// defaults to an empty string.
		if (ctx.getString(R.string.fm_slug) != null && ctx.getString(R.string.fm_slug).length() == 0) {
			slug = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_slug", "");
		} else {
			slug = ctx.getString(R.string.fm_slug);
		}
		return slug;
    }

	public static String getServerUrl() {
		return SERVERURL;
	}

	public static void cacheThemeResources(final Context ctx) {
		try {
			// The theme template comes from the localized "CopernicusTheme" string. After the
			// update check, every resource whose file is missing is downloaded on its own thread;
			// a URL without a "." throws and ends the loop.
			if (tplSource == null) {
				tplSource = new JSONObject(localizeString(ctx, "CopernicusTheme"));
			}
			checkForThemeUpdates(ctx, tplSource);
			final JSONObject resources = tplSource.getJSONObject("resources");
			Iterator<String> iter = resources.keys();
			while (iter.hasNext()) {
				final String key = iter.next();
				String fileExtension = resources.getString(key).substring(resources.getString(key).lastIndexOf("."));
				File f = new File(ShellUtils.getFilesDir(ctx), key + fileExtension);
				if (f.exists() == false) {

					new Thread(new Runnable() {
						@Override
						public void run() {
							downloadResource(ctx, resources.optString(key), resources.optString(key).substring(resources.optString(key).lastIndexOf("/"), resources.optString(key).length()));
						}
					}).start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Downloads resources and saves them to internal storage
	public static void downloadResource(Context ctx, String fileUrl, String fileName) {
		try {
			URL url = new URL(fileUrl);

			URLConnection connection = url.openConnection();
			InputStream is = connection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			FileOutputStream fos = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), fileName));

			int read;
			byte[] buffer = new byte[1024];
			while ((read = bis.read(buffer)) > 0) {
				fos.write(buffer, 0, read);
			}

			fos.flush();
			fos.close();
			bis.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	private static void checkForThemeUpdates(Context ctx, JSONObject tplSource) {
		try {
			long ts;
			// The effective theme time is the later of the template's timestamp and the show
			// config's themeSettings timestamp. With 100, 120 and a stored 110, 120 is newer and a
			// refresh runs. A refresh also runs when the CSS file or either theme preference is
			// missing.
			long jsonThemeTs = tplSource.getLong("timestamp");
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			long srThemeTs = 0L;
			try {
				// A missing features or themeSettings block throws NullPointerException here and
				// leaves the show timestamp at 0.
				srThemeTs = showRecord.optJSONObject("features").optJSONObject("themeSettings").optLong("timestamp");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (jsonThemeTs >= srThemeTs) {
				ts = jsonThemeTs;
			} else {
				ts = srThemeTs;
			}
			File css = new File(ShellUtils.getFilesDir(ctx), "theme.css");
			if (ts > prefs.getLong("themets", 0L) || css.exists() == false || prefs.getString("themeBackground", null) == null || prefs.getString("themeButtonColor", null) == null) {
				// The timestamp is stored before downloading, so a failed download is not retried
				// until a newer timestamp arrives or a file is missing.
				prefs.edit().putLong("themets", ts).commit();
				cacheThemeCSS(ctx, css);
				cacheNativeResources(ctx, showRecord.getJSONObject("features").getJSONObject("themeSettings"), tplSource.getJSONObject("resources"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	private static void cacheNativeResources(Context ctx, JSONObject themeSettings, JSONObject resources) {
		try {
			SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
			// The button colour is always stored with a leading "#". The dashboard image name is
			// the text between "[[" and "]]" plus ".png", so "url([[bg-img]])" gives "bg-img.png".
			String rgb = themeSettings.getString("btn-color");
			if (rgb.startsWith("#")) {
				editor.putString("themeButtonColor", rgb);
			} else {
				editor.putString("themeButtonColor", "#" + rgb);
			}
			if (themeSettings.has("dashboard-img")) {
				String dashboardImg = themeSettings.getString("dashboard-img");
				String name = dashboardImg.substring(dashboardImg.indexOf("[[") + 2, dashboardImg.indexOf("]]"));
				editor.putString("themeBackground", name + ".png");
			} else {
				editor.putString("themeBackground", "bg-body-img.png");
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//cache product images
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT url, thumbnail FROM productPictures WHERE url IS NOT NULL", null);
		while (c.moveToNext()) {
			try {


				ImageCaching.cacheURL(ctx, c.getString(0), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ImageCaching.cacheURL(ctx, c.getString(1), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
 
	private static void cacheThemeCSS(Context ctx, File f) {
		try {
			// Writes the raw CSS to the file, then replaces each "[[name]]" placeholder with the
			// resource's local path or remote URL and stores that result under dashboardCSS. Lines
			// are joined without breaks.
			URL u = new URL("https://" + SERVERURL + "/" + abbreviation(ctx) + "/settings/css");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000); /* 1 min */
			c.setRequestMethod("GET");
			c.connect();
			StringBuilder sb = new StringBuilder();
			InputStream in = c.getInputStream();
			BufferedReader stream = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			String oneLine;
			while ((oneLine = stream.readLine()) != null) {
				sb.append(oneLine);
			}
			String downloadedCSS = sb.toString();
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(downloadedCSS.getBytes("UTF-8"));
			fos.close();
			if (tplSource == null) {
				tplSource = new JSONObject(localizeString(ctx, "CopernicusTheme"));
			}
			JSONObject resources = tplSource.getJSONObject("resources");
			Iterator<String> iter = resources.keys();

			//substitute the resource placeholders with the cached paths
			while (iter.hasNext()) {
				String key = iter.next();
				String localUrl = getThemeResourceURL(ctx, key);
				downloadedCSS = downloadedCSS.replace("[[" + key + "]]", localUrl);
			}
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("dashboardCSS", downloadedCSS);
			e.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the raw downloaded CSS, still with placeholders, or null when the file is missing.
	 */
	public static String getThemeCSS(Context ctx) {
		try {
			File cssFile = new File(ShellUtils.getFilesDir(ctx), "theme.css");
			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(cssFile),
					"UTF-8"));
			StringBuilder b = new StringBuilder();
			String oneLine;
			while ((oneLine = stream.readLine()) != null) {
				b.append(oneLine).append( '\n' );
			}
			stream.close();
			return b.toString();
		}catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}
 
	public static String getThemeResourceURL(final Context ctx, final String resourceName) {
		// Returns the cached file's absolute path if it exists; otherwise it returns the remote
		// URL and starts a background download so the local copy is there next time.
		try {
			if (tplSource == null) {
				try {
					tplSource = new JSONObject(SyncEngine.localizeString(ctx, "CopernicusTheme"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			final JSONObject resources = tplSource.getJSONObject("resources");
			String url = resources.getString(resourceName);
			// The name keeps its leading "/", and File(dir, "/x.png") resolves to x.png inside
			// dir.
			final String fileName = url.substring(url.lastIndexOf("/"), url.length());
			File f = new File(ShellUtils.getFilesDir(ctx), fileName);
			if (f.exists()) {
				url = f.getAbsolutePath();
			} else {
				final String s = url;
				new Thread(new Runnable() {
					@Override
					public void run() {
						downloadResource(ctx, s, fileName);
					}
				}).start();
			}
			return url;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void cacheExhibitorLogos(Context ctx) {
		// Each distinct exhibitor logo URL is handed to ImageCaching; unlike the product loop, one
		// failure ends the loop.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT logoURL, name FROM exhibitors WHERE logoURL IS NOT NULL", null);
		while (c.moveToNext()) {
			ImageCaching.cacheURL(ctx, c.getString(0), null);
		}
	}

	public static void cacheProductImages(Context ctx) {
		// Caches product images, then each product picture and its thumbnail, catching failures
		// per URL.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT image_url FROM products WHERE image_url IS NOT NULL", null);
		while (c.moveToNext()) {
			try {
				ImageCaching.cacheURL(ctx, c.getString(0), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT url, thumbnail FROM productPictures WHERE url IS NOT NULL", null);
		while (c.moveToNext()) {
			try {

				ImageCaching.cacheURL(ctx, c.getString(0), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ImageCaching.cacheURL(ctx, c.getString(1), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String getLanguageCode(Context ctx) {
		// The stored preference wins, then the show config's language_code, then "en", which is
		// also returned on any error.
		try {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			if (prefs.getString("language_code", null) != null) {
				return prefs.getString("language_code", null);
			}
			return getShowRecord(ctx).optString("language_code", "en");
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return "en";
	}

	public static String getLocale(Context ctx) {
		// Falls back to "en-US" when the config has no locale.
		return getShowRecord(ctx).optString("locale", "en-US");
	}
 
	public static String getLanguage(Context ctx) {
		// Reads the user's language preference, set from the config's locale on first config
		// download; "en-US" otherwise.
		try {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			if (prefs.getString("language", null) != null) {
				return prefs.getString("language", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "en-US";
	}
 
	public static String getShowName(Context ctx) {
		//check language here, grab the proper name if necessary
		String name = null;
		JSONObject showRecord = getShowRecord(ctx);
		String language = getLanguage(ctx);
		try {
			if (language.equals(showRecord.optString("locale", "")) == false) {
				JSONArray extendedAttribs = showRecord.getJSONArray("extended_attributes");
				for (int i = 0; i < extendedAttribs.length(); i++) {
					JSONObject oneAttrib = extendedAttribs.getJSONObject(i);
					if (oneAttrib.optString("name", "").equals("name_" + language)) {
						return oneAttrib.getString("value");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		name = getShowRecord(ctx).optString("name");

		return name;
	}

	/**
	 * Returns a fixed sample of geofenced alert data.
	 * @return
	 */

	private static JSONArray getTestGeofencedData() {
		// Builds a one-element array: one alert object holding a fixed alert id and a one-entry
		// timestamps array.
		JSONArray timestamp = new JSONArray();
		try {
			timestamp.put(0, 1383945833);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject geofenced_alert_id = new JSONObject();
		try {
			geofenced_alert_id.put("geofenced_alert_id", "6f0b9be3ff1bc23929fdc864e53437c9");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			geofenced_alert_id.put("timestamps", timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray array = new JSONArray();
		try {
			array.put(0, geofenced_alert_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	public static Object cacheFullScreenImage(Context ctx, int screenWidth, int screenHeight, String image, JSONObject graphics, boolean cacheOnly) {
        // Looks up the image URL under "image_WIDTHxHEIGHT", e.g. "launch_1080x1920", and starts
        // an asynchronous load to fill the disc cache. Unless cacheOnly, it returns the decoded
        // Bitmap if the file is already cached, or the URL string if not. Otherwise it only warms
        // the swapped-orientation key and returns null.
        Object result = null;
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(getImageLoaderConfig(ctx));
        String key = image + "_" + Integer.toString(screenWidth) + "x" + Integer.toString(screenHeight);
        String imageUrl = graphics.optString(key);
        if (imageUrl != null && imageUrl.length() > 0) {
            imageLoader.loadImage(imageUrl, getDisplayImageOptions(), null);
            if (cacheOnly == false) {
                File f = DiscCacheUtil.findInCache(imageUrl, imageLoader.getDiscCache());
                if (f != null) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inPurgeable = true;
                        
                        result = BitmapFactory.decodeFile(f.getPath(), options);
                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                 }
                // Returning the URL tells fullScreenImage the image exists for this size but is
                // not on disk yet, which stops any fallback.
                return imageUrl;
            }

        }
        key = image + "_" + Integer.toString(screenHeight) + "x" + Integer.toString(screenWidth);
        imageUrl = graphics.optString(key);
        if (imageUrl != null && imageUrl.length() > 0) {
            imageLoader.loadImage(imageUrl, getDisplayImageOptions(), null);
        }
        return null;
	}
    
    /**
     * Tries an exact-size asset first, then a 1080p asset scaled to 1280 for 720p screens, then a
     * 2048-pixel square asset scaled and cropped to the screen.
     */
    public static Bitmap fullScreenImage(Context ctx, String image, JSONObject graphics, boolean cacheOnly) {
        Object result;
        if (graphics == null) {
        	result = null;
        } else {
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
            // On API 16+ with an Activity, the real display size including system bars replaces
            // the metrics size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ctx instanceof Activity) {
                Activity actx = (Activity) ctx;
                Point pt = new Point();
                actx.getWindowManager().getDefaultDisplay().getRealSize(pt);
                screenWidth = pt.x;
                screenHeight = pt.y;
            }
            result = cacheFullScreenImage(ctx, screenWidth, screenHeight, image, graphics, cacheOnly);

            if (result instanceof String || result instanceof Bitmap) {
                if (result instanceof Bitmap) {
                    return (Bitmap) result;
                }
            } else {
                Object result1;
                if ((screenWidth == 720 && screenHeight == 1280) || (screenWidth == 1280 && screenHeight == 720)) {
                    
                    int tmpScreenWidth;
                    if (screenWidth == 720) {
                        tmpScreenWidth = 1080;
                    } else {
                        tmpScreenWidth = 1920;
                    }
                    int tmpScreenHeight;
                    if (screenHeight == 720) {
                        tmpScreenHeight = 1080;
                    } else {
                        tmpScreenHeight = 1920;
                    }
                    result1 = cacheFullScreenImage(ctx, tmpScreenWidth, tmpScreenHeight, image, graphics, cacheOnly);
                    if (result1 instanceof String || result1 instanceof Bitmap) {
                        if (result1 instanceof Bitmap) {
                            return Utils.scaleImage((Bitmap) result1, 1280);
                        }
                        return null;
                    }
                }

                result1 = cacheFullScreenImage(ctx, 2048, 2048, image, graphics, cacheOnly);
                if (result1 instanceof String || result1 instanceof Bitmap) {
                    if (result1 instanceof Bitmap) {
                        Bitmap r = (Bitmap) result1;
                        // The 2048 asset is scaled by the screen's short side over 1152; a
                        // 1080×1920 screen gives 0.9375, i.e. 1920. If that gives a 1920 square,
                        // the crop starts 420 pixels in horizontally and 0 vertically.
                        float scaleRatio = Math.min(screenWidth, screenHeight) / 1152.0f;
                        r = Utils.scaleImage(r, 2048 * scaleRatio);
                        return Bitmap.createBitmap(r, (r.getWidth()-screenWidth)/2, (r.getHeight()-screenHeight)/2, screenWidth, screenHeight);
                    }
                } else {
                    return null;
                }
            }
        }
        return null;
    
    }

	public static boolean leadsPreventDownload(Context ctx) {
		// Downloads are blocked only when the profile is incomplete and both the
		// leadsPreventDownload and leads features are on.
		return MyProfile.profileFilledOut(ctx) == false && isFeatureEnabled(ctx, "leadsPreventDownload", false) && isFeatureEnabled(ctx, "leads", false);
	}

	public static void leadsPreventDownloadDialog(final Context ctx) {
		// The positive button opens MyProfile so the user can complete the profile.
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setMessage(localizeString(ctx, "needsProfileMessage", "This feature requires a completed profile."));
		b.setNegativeButton(localizeString(ctx, "OK"), null);
		b.setPositiveButton(localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent myp = new Intent(ctx, MyProfile.class);
				ctx.startActivity(myp);
			}

		});
		b.create().show();
	}

    public static DisplayImageOptions getDisplayImageOptions() {
        return options;
    }

    public static void createDisplayImageOptions() {
        // Images are cached on disc only, scaled exactly and decoded as RGB_565; the Handler is
        // bound to the thread that calls this, which is sync()'s caller.
        SyncEngine.options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisc(true)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(new Handler())
                .build();
    }

    private static ImageLoaderConfiguration getImageLoaderConfig(Context ctx) {
        // Built once with a pool of three loader threads and reused for every init call.
        if (config == null) {
            config = new ImageLoaderConfiguration.Builder(ctx)
                    .threadPoolSize(3)
                    .build();
        }

        return config;
    }
}
