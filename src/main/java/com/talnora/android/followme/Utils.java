package com.talnora.android.followme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: date formats, text and color conversions, translations of
 * conference data, bitmaps and files.
 */
public class Utils {

	/**
	 * A free time span of an exhibitor's staff member (attendeeId, or null for a span merged from
	 * several members), as shown by the meeting schedule.
	 */
	public static class MeetingBlock {
		public Date start;
		public Date end;
		public String attendeeId;

		public MeetingBlock(Date start, Date end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Told when the user picks a meeting time in a schedule view.
	 */
	public interface ScheduleListener {
		void eventScheduled(MeetingBlock block, String exhibitorServerId, String attendeeId);
	}

	// -- dates -----------------------------------------------------------------------------------

	/**
	 * A new format for a day, e.g. "Monday, Mar 3" (string "dateFormatString"). Callers set the
	 * show's time zone on it.
	 */
	public static SimpleDateFormat getDateFormat(Context ctx) {
		return new SimpleDateFormat(SyncEngine.localizeString(ctx, "dateFormatString", "EEEE, MMM d"));
	}

	/**
	 * A new format for a time of day, following the device's 12/24-hour setting (strings
	 * "timeFormatString" / "timeFormatString24").
	 */
	public static SimpleDateFormat getTimeFormat(Context ctx) {
		if (DateFormat.is24HourFormat(ctx)) {
			return new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString24", "HH:mm"));
		}
		return new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString", "h:mm a"));
	}

	/**
	 * A new format for a day and time, following the device's 12/24-hour setting (strings
	 * "dateTimeFormatString" / "dateTimeFormatString24", as MessageDetail uses them).
	 */
	public static SimpleDateFormat getDateTimeFormat(Context ctx) {
		if (DateFormat.is24HourFormat(ctx)) {
			return new SimpleDateFormat(SyncEngine.localizeString(ctx, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));
		}
		return new SimpleDateFormat(SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
	}

	/**
	 * A duration given in minutes in words, e.g. "1 hour 30 minutes", "45 minutes".
	 */
	public static String getDurationAsString(Context ctx, int minutes) {
		int hours = minutes / 60;
		int rest = minutes % 60;
		StringBuilder b = new StringBuilder();
		if (hours > 0) {
			b.append(hours).append(' ').append(SyncEngine.localizeString(ctx, hours == 1 ? "hour" : "hours"));
		}
		// A zero duration still gives "0 minutes". 60 gives only "1 hour", and 90 gives "1 hour 30
		// minutes".
		if (rest > 0 || hours == 0) {
			if (b.length() > 0) {
				b.append(' ');
			}
			b.append(rest).append(' ').append(SyncEngine.localizeString(ctx, rest == 1 ? "minute" : "minutes"));
		}
		return b.toString();
	}

	/**
	 * A time span in words. With allUnits every non-zero unit down to seconds is given ("1 day,
	 * 2 hours, 5 seconds"); without it only the largest of days, hours and minutes ("2 hours").
	 * A span too short to give any unit is justNow.
	 */
	public static String millisToLongDHMS(long duration, boolean allUnits, String justNow) {
		final long second = 1000;
		final long minute = 60 * second;
		final long hour = 60 * minute;
		final long day = 24 * hour;
		long[] sizes = { day, hour, minute, second };
		String[] names = { "day", "hour", "minute", "second" };
		int units = allUnits ? 4 : 3;
		StringBuilder b = new StringBuilder();
		// Example: 93,784,000 ms with allUnits gives "1 day, 2 hours, 3 minutes, 4 seconds", and
		// without it gives "1 day". Zero or negative durations, and spans under the smallest unit
		// counted (a minute, or a second with allUnits), give justNow.
		for (int i = 0; i < units && duration > 0; i++) {
			long count = duration / sizes[i];
			if (count > 0) {
				duration -= count * sizes[i];
				if (b.length() > 0) {
					b.append(", ");
				}
				// The unit names are the English words from names, with "s" added for counts above
				// 1.
				b.append(count).append(' ').append(names[i]).append(count > 1 ? "s" : "");
				if (!allUnits) {
					break;
				}
			}
		}
		return b.length() > 0 ? b.toString() : justNow;
	}

	// -- text ------------------------------------------------------------------------------------

	private static final Pattern HTML_MARKUP = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?>|&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	/**
	 * Text to HTML for Html.fromHtml: plain text has &, < and > escaped and its line breaks made
	 * into <br>; text that already holds HTML tags or entities is returned unchanged. Null gives
	 * "".
	 */
	public static String convertPlainTextToHtml(Context ctx, String text) {
		if (text == null) {
			return "";
		}
		if (HTML_MARKUP.matcher(text).find()) {
			return text;
		}
		// "&" is escaped first, so the "&lt;" and "&gt;" made afterwards are not escaped again.
		String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// "\r\n" is replaced before the single characters, so a CRLF gives one <br>, not two.
		return html.replace("\r\n", "<br>").replace("\r", "<br>").replace("\n", "<br>");
	}

	/**
	 * A 24-bit RGB value written as a decimal number (e.g. 15658734 = #EEEEEE) as an opaque color.
	 */
	public static int getColorFromDecimal(int decimal) {
		// Alpha is always 255, and bits above the lowest 24 are ignored.
		return Color.rgb((decimal >> 16) & 0xFF, (decimal >> 8) & 0xFF, decimal & 0xFF);
	}

	/**
	 * A byte count for people, e.g. "1.5 MB" (si: powers of 1000) or "1.4 MiB" (powers of 1024).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = 0;
		double value = bytes;
		// exp is capped at 6 ("E"), since Long.MAX_VALUE is about 9.2 * 10^18. For example, 1536
		// bytes without si gives 1.5 and "KiB". Negative counts always take the "B" branch.
		while (value >= unit && exp < 6) {
			value /= unit;
			exp++;
		}
		String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// Locale.US keeps "." as the decimal mark whatever the device language.
		return String.format(Locale.US, "%.1f %sB", value, prefix);
	}

	/**
	 * The lowercase hex MD5 of the UTF-8 bytes of text.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Two digits per byte keep leading zeros, so the result is always 32 characters.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 must be present on every Java platform, so these catches only wrap the
			// checked exceptions.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The query parameters of a URI, decoded. A parameter without "=" maps to null; a value may
	 * itself hold "=". A URI without a query gives an empty map.
	 */
	public static HashMap<String, String> getUriParameters(Context ctx, Uri uri) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		String query = uri == null ? null : uri.getEncodedQuery();
		if (query == null || query.length() == 0) {
			return parameters;
		}
		// The query is split while still encoded, so "%26" or "%3D" inside a value do not split
		// it. Empty parts such as in "a=1&&b=2" are skipped. With a repeated name, the last value
		// wins.
		for (String part : query.split("&")) {
			if (part.length() == 0) {
				continue;
			}
			int equals = part.indexOf('=');
			if (equals < 0) {
				parameters.put(Uri.decode(part), null);
			} else {
				parameters.put(Uri.decode(part.substring(0, equals)), Uri.decode(part.substring(equals + 1)));
			}
		}
		return parameters;
	}

	// -- translations ----------------------------------------------------------------------------

	public static String getSessionTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "session", field, defaultValue, language, id);
	}

	public static String getSpeakerTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "speaker", field, defaultValue, language, id);
	}

	public static String getExhibitorTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "exhibitor", field, defaultValue, language, id);
	}

	public static String getProductTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "product", field, defaultValue, language, id);
	}

	public static String getPlaceTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "place", field, defaultValue, language, id);
	}

	public static String getTrackTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "track", field, defaultValue, language, id);
	}

	public static String getCategoryTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "category", field, defaultValue, language, id);
	}

	/**
	 * The name of a track type (tracks.trackType, e.g. "Topic") in the user's language: the
	 * translations row objectType 'trackType', objectId = the type, field 'name'.
	 */
	public static String getTrackTypeTranslation(Context ctx, String trackType) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		// The type is both the id and the default, so an untranslated type shows as stored.
		return getTranslation(ctx, "trackType", "name", trackType, prefs.getString("language", null), trackType);
	}

	/**
	 * A field of a conference object in the given language, from the conference database's
	 * translations table (objectType, objectId = the id the caller uses, field, language, value).
	 * The language is matched exactly, then by its first part ("fr" for "fr-CA"). Without a
	 * language, a row or a database, or for an empty value, the default is returned.
	 */
	private static String getTranslation(Context ctx, String objectType, String field, String defaultValue, String language, String objectId) {
		if (language == null || language.length() == 0 || objectId == null || field == null) {
			return defaultValue;
		}
		try {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			if (db == null) {
				return defaultValue;
			}
			String value = translation(db, objectType, objectId, field, language);
			// Either "-" or "_" splits the language. dash > 0 means a language that starts with a
			// separator gets no fallback.
			int dash = Math.max(language.indexOf('-'), language.indexOf('_'));
			if (value == null && dash > 0) {
				value = translation(db, objectType, objectId, field, language.substring(0, dash));
			}
			// An empty translation counts as missing. Any exception, such as the table not
			// existing, also falls back to the default.
			if (value != null && value.length() > 0) {
				return value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	private static String translation(SQLiteDatabase db, String objectType, String objectId, String field, String language) {
		// LIMIT 1 without ORDER BY means that, if rows are duplicated, any one of them may be
		// returned.
		Cursor c = db.rawQuery("SELECT value FROM translations WHERE objectType = ? AND objectId = ? AND field = ? AND language = ? LIMIT 1",
				new String[] { objectType, objectId, field, language });
		String value = null;
		if (c.moveToFirst()) {
			value = c.getString(0);
		}
		c.close();
		return value;
	}

	// -- bitmaps ---------------------------------------------------------------------------------

	/**
	 * The bitmap resized, keeping its shape, so that its longer side is maxSize pixels (smaller
	 * bitmaps grow).
	 */
	public static Bitmap scaleImage(Bitmap bitmap, float maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: 3000x2000 with maxSize 1024 gives ratio 0.3413, so 1024x683. Math.max keeps
		// very thin images at least 1 px wide.
		float ratio = maxSize / Math.max(width, height);
		int newWidth = Math.max(1, Math.round(width * ratio));
		int newHeight = Math.max(1, Math.round(height * ratio));
		if (newWidth == width && newHeight == height) {
			// The same instance comes back when the size does not change, so a caller must not
			// recycle the input in that case.
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * The bitmap turned upright as the picture at uri says it was taken (the media store's
	 * orientation, else the file's EXIF orientation). Unchanged when nothing says so.
	 */
	public static Bitmap autoRotateBitmap(Context ctx, Bitmap bitmap, Uri uri) {
		if (bitmap == null || uri == null) {
			return bitmap;
		}
		int degrees = 0;
		if ("content".equals(uri.getScheme())) {
			Cursor c = null;
			try {
				c = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
				if (c != null && c.moveToFirst() && !c.isNull(0)) {
					degrees = c.getInt(0);
				}
			} catch (Exception e) {
				// not a media store image
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// EXIF is read only when the media store gave no rotation. Orientations other than the
		// three plain rotations leave the bitmap unturned.
		if (degrees == 0) {
			String path = getRealPathFromURI(ctx, uri);
			// For a content URI the media store does not know, getRealPathFromURI returns a URI
			// path that is not a file. isFile keeps ExifInterface from opening it.
			if (path != null && new File(path).isFile()) {
				try {
					int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						degrees = 90;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						degrees = 180;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						degrees = 270;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// % 360 also treats a stored 360 as upright.
		if (degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * { width, height } of a bitmap resource, without decoding its pixels.
	 */
	public static int[] getDimensionsOfBitmapFromResource(Resources res, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		// Both values are -1 when the resource cannot be decoded.
		return new int[] { options.outWidth, options.outHeight };
	}

	/**
	 * A bitmap resource decoded at the largest power-of-two reduction that still covers
	 * reqWidth x reqHeight, to save memory.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * The image at url, downloaded and decoded like decodeSampledBitmapFromResource. Null when the
	 * data is not an image. A url without a scheme is a local file's path (the shell's show icons).
	 */
	public static Bitmap decodeSampledBitmapFromURL(String url, int reqWidth, int reqHeight) throws IOException {
		// A string without "://" is taken as a local path and read through a file: URL.
		URLConnection c = (url.indexOf("://") < 0 ? new File(url).toURI().toURL() : new URL(url)).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		byte[] data;
		// The whole body is buffered because the bounds pass and the real decode each need the
		// data from the start.
		try {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16 * 1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			data = out.toByteArray();
		} finally {
			// Only HTTP connections have a disconnect. For files, closing the stream is enough.
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).disconnect();
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A non-positive request decodes at full size.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// Both sides must still cover the request after halving. Example: 2000x1500 with a 400x400
		// request gives 2, because 1500/4 = 375 < 400, so it decodes at 1000x750.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	// -- files and device ------------------------------------------------------------------------

	/**
	 * Total size in bytes of the files in a directory and its subdirectories (a file gives its own
	 * size).
	 */
	public static long dirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable directory, which then counts as 0.
		if (files != null) {
			for (File f : files) {
				size += dirSize(f);
			}
		}
		return size;
	}

	/**
	 * The file path of an image URI (a file: URI's path, or the media store's data column), or
	 * the URI's path when the media store does not know it.
	 */
	public static String getRealPathFromURI(Context ctx, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				if (path != null) {
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// For content URIs this path is generally not a file path.
		return uri.getPath();
	}

	/**
	 * Opens an app's store page, in the store app if there is one, else in the browser.
	 */
	public static void openPlayStoreApp(Context ctx, String packageName) {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		if (!(ctx instanceof android.app.Activity)) {
			// Starting an activity from a non-activity context needs NEW_TASK.
			market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(market);
		} catch (ActivityNotFoundException e) {
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			// The browser intent takes the same flags. If no browser exists either,
			// ActivityNotFoundException reaches the caller.
			web.setFlags(market.getFlags());
			ctx.startActivity(web);
		}
	}

	/**
	 * The Wi-Fi MAC address, or "" when it cannot be read.
	 */
	public static String getMacAddress(Context ctx) {
		try {
			WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
