// Stand-in for com.facebook.Session (Facebook Android SDK 3.x, not served by any Maven registry).
// A plain stand-in for the sign-in service: there is no login screen here, so a login opens the session at once,
// signed in to the one sample account that graph.facebook.com (the stand-in back end, through stubs/hosts) serves.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/** No permission can be granted without the service. */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** The user signs in at once: the session opens and the callback is told so. */
	public void openForRead(OpenRequest openRequest) {
		// Opens at once with no login screen or token, unlike the SDK, whose openForRead starts a
		// login activity and opens on its result.
		state = SessionState.OPENED;
		if (openRequest.callback != null) {
			openRequest.callback.call(this, state, null);
		}
	}

	/** No login screen is ever started, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** No token is stored on the device, so closing is all there is to do. */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}
}
