/*
 * Keeps a process-wide cache of images fetched over HTTP, saved as files in the app's files
 * directory and indexed by a URL-to-file-name table that is serialized to ImageCache.obj after
 * each download. Callers either queue a URL, which one lazily started worker thread drains in
 * order before calling any registered Delegate, or ask for a bitmap, path or Uri directly,
 * downloading on the calling thread when wait is true. Lookups first try a bundled asset under
 * "cache/" with the same hash-derived file name. All state is static and shared, guarded by
 * class-level synchronization plus the queue's own monitor for the worker's sleep.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.http.util.ByteArrayBuffer;

public class ImageCaching {

	/**
	 * Source URL to file name under downloadsPath; filled from persistentCacheFile by initialize
	 * and written back by writeToDisk.
	 */
	private static Hashtable<String, String> downloadedUrls;
	/**
	 * Pending URLs, head at index 0; also the monitor the worker waits on and cacheURL notifies.
	 */
	private static ArrayList<String> urlsToCache;
	/**
	 * Delegates waiting on each URL; an entry is dropped once its download succeeds or returns no
	 * data.
	 */
	private static Hashtable<String, ArrayList<Delegate>> downloadingDelegates;
	/**
	 * Created at most once by fireBackgroundThread and never stopped, so one worker serves the
	 * whole process.
	 */
	private static Thread backgroundThread;
	
	private static File downloadsPath;
	private static File persistentCacheFile;
	
	/**
	 * The worker drains the queue, then sleeps on urlsToCache until cacheURL notifies; the inner
	 * loop rechecks emptiness, so a spurious wakeup or swallowed exception just waits again.
	 */
	static synchronized void fireBackgroundThread(){
		if (ImageCaching.backgroundThread == null) {
			ImageCaching.backgroundThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					while(true){
						downloadQueuedImages();
						// Sleep until a new URL is queued
						while (urlsToCache.isEmpty()){
							try {
								synchronized (urlsToCache) {
									urlsToCache.wait();
								}
							} catch (Exception e) {
							}
						}
					}
				}
			});
			ImageCaching.backgroundThread.start();
		}
		
	}
	public static synchronized void cacheURL(Context ctx, String url, Delegate delegate){
		cacheURL(ctx, url, delegate, false);
	}
	
	public static synchronized void cacheHighPriorityURL(Context ctx, String url, Delegate delegate){
		cacheURL(ctx, url, delegate, true);
	}
	/**
	 * A bundled asset makes this return at once, and a URL already in downloadedUrls is neither
	 * queued nor given the delegate, which is then never called. A URL still pending is queued
	 * again, so it is fetched once per request.
	 */
	private static synchronized void cacheURL(Context ctx, String url, Delegate delegate, boolean highPriority){
		initialize(ctx);
		try {
			String fileName = fileNameFromURL(url);
			// open throws for a missing asset; the empty catch treats that as "not bundled".
			InputStream is = ctx.getAssets().open("cache/" + fileName); 
			if (is != null)
				return;
		} catch (Exception e) { }
		if (ImageCaching.downloadedUrls.get(url) == null) {
			if(highPriority)
			{
				// High priority goes to the front, so the newest urgent URL runs first: queue [a,
				// b] plus urgent c gives [c, a, b].
				urlsToCache.add(0, url);
			}
			else
			{
				urlsToCache.add(url);
			}
			try {
				synchronized (urlsToCache) {
					// notify must hold the queue's monitor; it wakes the worker if it is waiting.
					urlsToCache.notify();
				}
			} catch (Exception e) {
			}
			if (delegate != null) {
				ArrayList<Delegate> theURLsDelegates = ImageCaching.downloadingDelegates.get(url);
				if (theURLsDelegates == null) {
					theURLsDelegates = new ArrayList<ImageCaching.Delegate>();
					ImageCaching.downloadingDelegates.put(url, theURLsDelegates);
				}
				theURLsDelegates.add(delegate);
			}
			fireBackgroundThread();
		}
	}
	
	/**
	 * Returns null on an empty queue, which ends the loop in downloadQueuedImages.
	 */
	private static synchronized String dequeueURL(){
		String url = null;
		if (ImageCaching.urlsToCache.size() > 0) {
			url = ImageCaching.urlsToCache.get(0);
			ImageCaching.urlsToCache.remove(0);
		}
		return url;
	}
	
	/**
	 * Hashes the string's bytes in the default charset into 32 lowercase hex digits; each byte is
	 * shifted into 0..255 and padded to two digits, e.g. -1 becomes 255 and "ff", 10 becomes "a"
	 * and then "0a". Returns null if the digest throws.
	 */
	private static String computeMD5(String input)
	{
		String digest = null;
		
		try
		{
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    md.reset();
		    md.update(input.getBytes());
		    byte[] messageDigest = md.digest();
		
		    StringBuffer hexString = new StringBuffer(md.getDigestLength()*2);
		    for (int i = 0; i < md.getDigestLength(); i++) {
		        String h = Integer.toHexString(messageDigest[i] < 0 ? messageDigest[i] + 0x0100 : messageDigest[i]);
		        if (h.length() == 1) {
		        	hexString.append('0');
		        }
		        hexString.append(h);
		    }
		    digest = hexString.toString();
		}
		catch(Exception nsae)
		{
			
		}
		
		return digest;
	}
	
	private static void downloadQueuedImages(){
		String nextUrl = dequeueURL();
		while (nextUrl != null) {
			downloadImage(nextUrl);
			nextUrl = dequeueURL();
		}
	}
	
	private static String fileNameFromURL(String url)
	{
		String extension = url.substring(url.lastIndexOf(".") + 1).replaceAll("\\?", "");
		if (extension.contains("/")) {
			return computeMD5(url);
		}
		return computeMD5(url) + "." + extension;
	}
	
	/**
	 * Writes the body to downloadsPath, records the mapping, calls delegates, then saves the whole
	 * table, returning the file name. When downloadURL gives null the delegates are dropped
	 * uncalled; any thrown exception also yields null.
	 */
	private static String downloadImage(String url){
		try {
			byte[] imageData = downloadURL(url);
			if (imageData != null) {
				File toFile = new File(downloadsPath, fileNameFromURL(url));
				toFile.createNewFile();
				OutputStream fos = new FileOutputStream(toFile);
				fos.write(imageData);
				fos.close();
				addFileToCache(url, toFile.getName());
				notifyDelegatesOfURL(url);
				writeToDisk();
				return toFile.getName();
			}
			else
			{
				removeDelegatesOfURL(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static synchronized void addFileToCache(String url, String fileName){
		ImageCaching.downloadedUrls.put(url, fileName);
	}
	
	/**
	 * Each delegate runs on the downloading thread while the class lock is held; removing the list
	 * afterwards means a delegate is called at most once per download.
	 */
	private static synchronized void notifyDelegatesOfURL(String url){
		ArrayList<Delegate> theURLsDelegates = ImageCaching.downloadingDelegates.get(url);
		if (theURLsDelegates != null) {
			for(Delegate d: theURLsDelegates){
				d.imageCached(url);
			}
			ImageCaching.downloadingDelegates.remove(url);
		}
	}
	private static synchronized void removeDelegatesOfURL(String url){
		ImageCaching.downloadingDelegates.remove(url);
	}
	/**
	 * Empty lists stay in the table until their URL finishes.
	 */
	static synchronized void removeDelegate(Delegate d){
		Iterator<ArrayList<Delegate>> downloadingDelegatesObjects = ImageCaching.downloadingDelegates.values().iterator();
		while(downloadingDelegatesObjects.hasNext()){
			ArrayList<Delegate> urlDelegates = downloadingDelegatesObjects.next();
			urlDelegates.remove(d);
		}
	}
	private static synchronized String fileFromCache(String url){
		return ImageCaching.downloadedUrls.get(url);
	}
	/**
	 * Tries the bundled asset, then the downloaded file, then either queues the URL and returns
	 * null (wait false) or downloads on this thread. Null or empty URLs, failed downloads and an
	 * OutOfMemoryError while decoding all give null.
	 */
	public static Bitmap imageForURL(Context ctx, String url, boolean wait){
		Bitmap image = null;
		if (url == null || url.length() == 0) {
			return image;
		}
		
		initialize(ctx);
			
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inPurgeable = true;
		
		try {
			InputStream is = ctx.getAssets().open("cache/" + fileNameFromURL(url));
			image = BitmapFactory.decodeStream(is, null, bfo);
		} catch (Exception e) {
			e.fillInStackTrace();
			String file = fileFromCache(url);
			if (file == null) {
				if (!wait) {
					cacheURL(ctx, url, null);
					return image;
				}
				file = ImageCaching.downloadImage(url);
				if (file == null) {
					return image;
				}
			}
			try{
				image = BitmapFactory.decodeFile(new File(downloadsPath, file).getAbsolutePath(), bfo);
			}
			catch (OutOfMemoryError err)
			{
				
			}
			
		}
		return image;
	}
	
	/**
	 * Returns an android_asset Uri for a bundled copy, else a file Uri for the downloaded copy, or
	 * null.
	 */
	static Uri localURLForURL(Context ctx, String url, boolean wait){
		Uri uri = null;
		if (url == null || url.length() == 0) {
			return uri;
		}
		
		initialize(ctx);
		
		String fileName = null;
		try {
			fileName = fileNameFromURL(url);
			InputStream is = ctx.getAssets().open("cache/" + fileName); 
			if (is != null) {
				is.close();
				return Uri.parse("file:///android_asset/cache/" + fileName);
			}
		} catch (Exception e) {
			e.fillInStackTrace();
		}
		
		String path = ImageCaching.localPathForURL(ctx, url, wait);
		if (path != null) {
			uri = Uri.fromFile(new File(path));
		}
		
		return uri;
	}
	
	/**
	 * Only bundled "screens/" assets; null when open throws.
	 */
	static Uri screenImageUri(Context ctx, String fileName){
		try {
			InputStream is = ctx.getAssets().open("screens/" + fileName); 
			if (is != null) {
				is.close();
				return Uri.parse("file:///android_asset/screens/" + fileName);
			}
		} catch (Exception e) { }
		return null;
	}
	
	/**
	 * Consults only the download table, not bundled assets; with wait false an unknown URL is
	 * queued and null returned.
	 */
	static String localPathForURL(Context ctx, String url, boolean wait){
		initialize(ctx);
		
		String path = null;
		String file = fileFromCache(url);
		if (file == null) {
			if (!wait) {
				ImageCaching.cacheURL(ctx, url, null);
				return path;
			}
			// If this blocking download fails, file stays null, and null is returned.
			file = ImageCaching.downloadImage(url);
			if (file == null) {
				return path;
			}
		}
		path = new File(ImageCaching.downloadsPath, file).getAbsolutePath();
		return path;
	}
	
	/**
	 * Returns the body only for status 200; other codes or any exception give null. The body is
	 * read in 1024-byte chunks into a growing buffer.
	 */
	private static byte[] downloadURL(String url){
		byte[] data = null;
		
		try {
			URL myUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)myUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.connect(); 
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			InputStream is = conn.getInputStream();

			if (conn.getResponseCode() == 200)
			{
				byte[] buffer = new byte[1024];
				int len = 0;

				while ((len = is.read(buffer)) > 0) 
				{
					for (int i = 0; i < len; i++)
					{
						baf.append((char)buffer[i]);
					}
				}
				data = baf.toByteArray(); 
			}
		} catch (Exception e) {
		}
		return data;	
	}
	
	/**
	 * Each piece is set up separately on first need. A missing or unreadable ImageCache.obj leaves
	 * an empty table, so a first run starts with no downloads known.
	 */
	private static synchronized void initialize(Context ctx) {
		if (ImageCaching.downloadsPath == null) {
			ImageCaching.downloadsPath = ctx.getFilesDir();
			ImageCaching.persistentCacheFile = ctx.getFileStreamPath("ImageCache.obj");
			ImageCaching.downloadingDelegates = new Hashtable<String, ArrayList<Delegate>>();
		}
		if (ImageCaching.urlsToCache == null) {
			ImageCaching.urlsToCache = new ArrayList<String>();
		}
		if (ImageCaching.downloadedUrls == null) {
			InputStream is = null;
			ObjectInputStream ois = null;
			File cacheFile = ImageCaching.persistentCacheFile;
			try{
				is = new FileInputStream(cacheFile);
				ois = new ObjectInputStream(is);
				Object cacheObject = ois.readObject();
				if (cacheObject instanceof Hashtable) {
					ImageCaching.downloadedUrls = (Hashtable<String, String>)cacheObject;
				}
				ois.close();
				is.close();
			}
			catch(Exception e){
				ImageCaching.downloadedUrls = new Hashtable<String, String>();
			}
		}
	}
	/**
	 * Replaces the file with the full current table; failures are ignored and the in-memory table
	 * stays in use.
	 */
	private static synchronized void writeToDisk()
	{
		try {
			OutputStream os = new FileOutputStream(ImageCaching.persistentCacheFile);
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(ImageCaching.downloadedUrls);
			oos.close();
			os.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * True when the asset opens or the table has an entry; the downloaded file itself is not
	 * checked.
	 */
	public static boolean imageDownloaded(Context ctx, String url)
	{
		initialize(ctx);
		
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inPurgeable = true;
		boolean result = true;
		try {
			InputStream is = ctx.getAssets().open("cache/" + fileNameFromURL(url));
		} catch (Exception e) {
			String file = fileFromCache(url);
			if (file == null) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Context.deleteFile resolves names in getFilesDir, the same folder as downloadsPath. The
	 * removed mapping reaches ImageCache.obj on the next writeToDisk, which runs after a download.
	 */
	public static void deleteImage(Context ctx, String url)
	{
		String localUrl = fileFromCache(url);
		ImageCaching.downloadedUrls.remove(url);
		try{
			ctx.deleteFile(localUrl);
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Called with the source URL once its download has been saved.
	 */
	public interface Delegate {
		public void imageCached(String url);
	}
	
}
