package com.talnora.android.followme;

import android.content.Context;

import java.io.File;

/**
 * Kept in its own class so that Context.getExternalFilesDir (API level 8) is only loaded on
 * devices that have it.
 */
public class WeakExternalStorage {

	/** The app's own directory on external storage, made if missing; null when none is mounted. */
	public static File getExternalStorage(Context ctx) {
		// A null dir comes straight back, so callers must check for null before using it; the
		// directory is only made when it is not there yet.
		File dir = ctx.getExternalFilesDir(null);
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
