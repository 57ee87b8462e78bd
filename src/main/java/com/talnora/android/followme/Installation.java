package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The id of this installation of the app: a random UUID written to a private file the first time
 * it is asked for, so it stays the same until the app's data is cleared.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * Synchronized so two first calls in this process cannot write two different ids.
	 */
	public static synchronized String id(Context ctx) {
		File installation = new File(ctx.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				writeInstallationFile(installation);
			}
			return readInstallationFile(installation);
		} catch (IOException e) {
			// Callers get an unchecked exception; there is no fallback id.
			throw new RuntimeException(e);
		}
	}

	private static String readInstallationFile(File installation) throws IOException {
		FileInputStream in = new FileInputStream(installation);
		try {
			byte[] bytes = new byte[(int) installation.length()];
			int read = 0;
			while (read < bytes.length) {
				int len = in.read(bytes, read, bytes.length - read);
				// A file shorter than its reported length ends the loop; only the bytes actually
				// read make the string.
				if (len < 0) {
					break;
				}
				read += len;
			}
			return new String(bytes, 0, read, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
