/*
 * Runs a background Android service that downloads the files queued in the userDownloads table one
 * at a time, and removes downloaded handouts whose event record is gone or past its removeAfter
 * time. A Timer started in onStart calls checkForDownloads once a minute. That call starts the
 * next pending download when currentDownloadRowid is 0, then prunes the exhibitor and session
 * handout rows. Each download runs on its own thread: it resumes partial files with an HTTP Range
 * request, writes progress into the row, and on completion or exception clears
 * currentDownloadRowid and chains to the next download. addDownload inserts a row, notifies the
 * static listeners, starts the service and, when an instance is live, checks for downloads right
 * away.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadsManager extends Service {
	
	/**
	 * Set in onStart and cleared in onDestroy; addDownload uses it to reach the live instance.
	 */
	static DownloadsManager runningService;
	
	public static interface DownloadListener {
		public void downloadsChanged();
	}

	/**
	 * Shared by all callers; listeners run on whichever thread calls notifyListeners, which
	 * includes the download thread after a file completes.
	 */
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	
	static public void addListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}
	
	static public void removeListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}

	static void notifyListeners() {
		for (DownloadListener listener : downloadListeners) {
			listener.downloadsChanged();
		}
	}

	/**
	 * Set true in onStart and false in onDestroy; startServiceIfNeeded and stopService test it to
	 * avoid redundant start and stop requests.
	 */
	static boolean sRunning = false; 
	Timer updateTimer = new Timer();
	static public boolean isRunning() {
		return sRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
  
  
  @Override
  public void onStart(Intent intent, int startId) {
	  super.onStart(intent, startId);
	  sRunning = true; 
	  runningService = this;
	  // The first check runs immediately (delay 0), then every 60000 ms, i.e. once a minute.
	  updateTimer.schedule(new TimerTask() {
		@Override
		public void run() {
			checkForDownloads();
		}
		}, 0, 60000);
  }
  
  public static void deleteDownloadedFile(String rowid, Context ctx) {
	  // Expects the rowid to exist, since the result of moveToFirst is not checked; the file is
	  // deleted before its row so the path is still readable.
	  Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] {rowid});
	  cursor.moveToFirst();
	  File file = new File(cursor.getString(0));
	  file.delete();
	  UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] {rowid});
  }
  
  private void checkForDownloads() {
	  try {
		  // Zero means idle; the int field defaults to 0, so the first pass starts a download.
		  if (currentDownloadRowid == 0) {
			  startNextDownload();
		  }
		  // A download matches a handout by the owner's serverId (owningServerId) and the
		  // handout's serverId (id); removeAfter is compared with the current time in seconds,
		  // milliseconds divided by 1000.
		  Cursor cursor = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'exhibitorHandout'", null);
		  while (cursor.moveToNext()) {
			  Cursor handCursor = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitorHandouts.rowid FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId WHERE exhibitors.serverId = ? AND exhibitorHandouts.serverId = ? AND (exhibitorHandouts.removeAfter IS NULL OR exhibitorHandouts.removeAfter > ?)", new String[] {cursor.getString(2), cursor.getString(1), Long.toString(new Date().getTime() / 1000)});
			  // No live match means the handout was removed or has expired; a failed file delete
			  // is ignored so the row is still dropped.
			  if (!handCursor.moveToFirst()) {
				  try {
					  File file = new File(cursor.getString(3)); 
					  file.delete();
				  } catch (Exception ex) {}
				  
				  UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] {cursor.getString(0)});
			  }
			  handCursor.close();
		  }
		  cursor.close();
		  // Repeats the pruning for session handouts, matched through the sessions table.
		  cursor = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'sessionHandout'", null);
		  while (cursor.moveToNext()) {
			  Cursor handCursor = FMDatabase.getDatabase(this).rawQuery("SELECT sessionHandouts.rowid FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId WHERE sessions.serverId = ? AND sessionHandouts.serverId = ? AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?)", new String[] {cursor.getString(2), cursor.getString(1), Long.toString(new Date().getTime() / 1000)});
			  if (!handCursor.moveToFirst()) {
				  try {
					  File file = new File(cursor.getString(3)); 
					  file.delete();
				  } catch (Exception ex) {}
				  
				  UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] {cursor.getString(0)});
			  }
			  handCursor.close();
		  }
		  cursor.close();
	  } catch (Exception ex) {
		  ex.printStackTrace();
	  }
  }
  
  
  private String getFileName(Integer rowid, String url) {
	  // Uses the text after the last dot as the extension, e.g. row 7 and ".../a.pdf" give
	  // "7.pdf"; when that text contains a slash the name is just the row id.
	  String[] parts = url.split("\\.");
	  if (parts[parts.length-1].contains("/")) {
		  return Integer.toString(rowid);
	  }
	  return Integer.toString(rowid) + '.' + parts[parts.length-1];
  }
  
  /**
   * Row id of the download in progress, or 0 when none; both the timer thread and the download
   * threads write it.
   */
  private int currentDownloadRowid;
  
  private void startNextDownload() {
	  SQLiteDatabase db = UserDatabase.getDatabase(this);
	  // Picks unfinished rows not tried in the last 30 minutes (1000*60*30 = 1,800,000 ms);
	  // never-tried rows have NULL lastAttempt, and SQLite sorts NULL first in ascending order.
	  String sql = "SELECT rowid, url, lastAttempt FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?) ORDER BY lastAttempt";
	  Cursor cursor = db.rawQuery(sql, new String[] {Long.toString(new Date().getTime()-1000*60*30)});
	  if (cursor.moveToNext()) {
		  currentDownloadRowid = cursor.getInt(0);
		  String url = cursor.getString(1);
		  long bytesAlreadyRead = cursor.getLong(2);
		  File fileToWrite = null;
		  try {
			  // On SDK 8 and later the file goes to WeakExternalStorage; older versions use a
			  // folder named by SyncEngine.abbreviation on external storage. If either path
			  // throws, the app-private file from getFileStreamPath is used instead.
			  if (Build.VERSION.SDK_INT >= 8) {
				  fileToWrite = new File(WeakExternalStorage.getExternalStorage(this), getFileName(currentDownloadRowid, url));
			  } else {
				  File rootStorage = new File(Environment.getExternalStorageDirectory(), SyncEngine.abbreviation(this));
				  if (!rootStorage.exists()) {
					  rootStorage.mkdir();
				  }
				  fileToWrite = new File(rootStorage, getFileName(currentDownloadRowid, url));
			  }
		  } catch (Exception ex) {}
		  if (fileToWrite == null) {
			  fileToWrite = getFileStreamPath(getFileName(currentDownloadRowid, url));
		  }
		 final File existingFile = fileToWrite;
		  
		  // Stamps lastAttempt in milliseconds before the thread starts, so the 30-minute window
		  // keeps this row from being picked again.
		  db.execSQL("UPDATE userDownloads SET lastAttempt = ? WHERE rowid = ?", new Object[] {new Date().getTime(), currentDownloadRowid});
		  Thread downloadThread = new Thread(new Runnable() { public void run() {
			  FileOutputStream writerOutputStream = null;
			  
			  try {
				  HttpClient client = new DefaultHttpClient();
				  HttpGet getRequest = new HttpGet(url);
				  // The file's current length is the resume offset; for example, 5000 bytes on
				  // disk sends "Range: bytes=5000-".
				  long bytesRead = existingFile.length();
				  // resume a partially downloaded file
				  if (bytesRead > 0) {
					  getRequest.setHeader("Range", "bytes=" +  Long.toString(bytesRead) + "-");
				  }
				  HttpResponse response = client.execute(getRequest);
				  // A non-2xx response clears currentDownloadRowid so the timer can start the
				  // next download.
				  if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299) {
					  HttpEntity entity = response.getEntity();
					  InputStream inputStream = entity.getContent();
					  Header contentRangeHeader = response.getFirstHeader("Content-Range");
					  Header contentLengthHeader = response.getFirstHeader("Content-Length");
					  Boolean append = false;
					  // A Content-Range header means the server honoured the range, so bytes are
					  // appended. Otherwise the full body was sent, so the file is overwritten and
					  // the count restarts at 0.
					  if (contentRangeHeader != null) {
						  append = true;
					  } else {
						  bytesRead = 0;
					  }
					  writerOutputStream = new FileOutputStream(existingFile, append);
					  byte[] buf = new byte[1024];
					  int amountRead = inputStream.read(buf);
					  int counter = 0;
					  long lastUpdated = System.currentTimeMillis();
					  while (amountRead > 0) {
						  writerOutputStream.write(buf, 0, amountRead);
						  bytesRead = bytesRead + amountRead;
						  // Progress is written on every 100th chunk, and only when more than 300
						  // ms have passed since the last write, which keeps database writes rare.
						  if ((counter++) % 100 == 0 && 300 + lastUpdated < System.currentTimeMillis()) {
							  lastUpdated = System.currentTimeMillis();
							  db.execSQL("UPDATE userDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?", new Object [] {contentLengthHeader != null ? contentLengthHeader.getValue() : 0, bytesRead, currentDownloadRowid});
						  }
						  amountRead = inputStream.read(buf);
					  }
					  writerOutputStream.close();
					  // Marks the row complete and stores the absolute path that pruning and
					  // deleteDownloadedFile later delete.
					  db.execSQL("UPDATE userDownloads SET completed = 1, localPath = ? WHERE rowid = ?", new Object[] {existingFile.getAbsolutePath(), currentDownloadRowid});
					  DownloadsManager.notifyListeners();
					  // Clearing the id before chaining lets startNextDownload pick the next row
					  // on this same thread.
					  currentDownloadRowid = 0;
					  startNextDownload();
				  } else {
					  currentDownloadRowid = 0;
				  }
			  } catch (Exception ex) {
				  // The partial file stays on disk, so a later attempt resumes from its length
				  // once the 30-minute window passes.
				  currentDownloadRowid = 0;
				  if (writerOutputStream != null) {
					  try {
						writerOutputStream.close();
					} catch (IOException e) {}
				  }
				  startNextDownload();
			  }
		  }});
		  downloadThread.start();
	  }		  
	  cursor.close();
  }
  
  
  
  
  @Override
  public void onDestroy() {
	sRunning = false;
	runningService = null;
    // Cancelling the timer stops future checks; a download thread already running is not stopped.
    updateTimer.cancel();
    super.onDestroy();
  }
  
  public static void addDownload(Context ctx, String type, String owningId, String owningName, String id, String name, String url) {
	  // New rows have NULL completed and lastAttempt, so they can be picked at once.
	  UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userDownloads (type, owningServerId, owningName, id, name, url) values (?, ?, ?, ?, ?, ?)", new String[] {type, owningId, owningName, id, name, url});
	  DownloadsManager.notifyListeners();
	  DownloadsManager.startServiceIfNeeded(ctx);
	  // An immediate check happens only when an instance exists and the abbreviation is non-empty;
	  // otherwise the timer's next run picks the row up.
	  if (DownloadsManager.runningService != null && SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() > 0) {
		  DownloadsManager.runningService.checkForDownloads();
	  }
  }
  
  public static void stopService(Context ctx) {
	  if (DownloadsManager.isRunning())  {
		  ctx.stopService(new Intent(ctx, DownloadsManager.class));
	  }
  }
  
  public static void startServiceIfNeeded(Context ctx) {
	  if (!DownloadsManager.isRunning()) {
		  ctx.startService(new Intent(ctx, DownloadsManager.class));
	  }
  }
	
	
  public static boolean hasActiveDownload(Context ctx) {
	  // True when any row is unfinished, including rows waiting out the 30-minute retry window.
	  return UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userDownloads WHERE completed IS NULL LIMIT 1", null);
  }
  
}
