// Stand-in for the push registration helper (GCMRegistrar of Google Cloud Messaging), placed in
// the package its caller SyncEngine names. There is no push service here, so the device is never
// registered.
package com.talnora.android.followme;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	/** The push registration id, or "" when the device is not registered (always, here). */
	public static String getRegistrationId(Context context) {
		// Always "", unlike GCM's GCMRegistrar, which reads the stored id from shared preferences.
		return "";
	}
}
