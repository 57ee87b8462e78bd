// Stand-in for com.facebook.Session (Facebook Android SDK 3.x, not served by any Maven registry).
// A plain stand-in for the sign-in service: there is no Facebook here, so every login attempt ends
// as CLOSED_LOGIN_FAILED and the callback gets an exception.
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

	/** The sign-in service is not reachable, so the login fails at once. */
	public void openForRead(OpenRequest openRequest) {
		state = SessionState.CLOSED_LOGIN_FAILED;
		if (openRequest.callback != null) {
			openRequest.callback.call(this, state, new Exception("Facebook login is not available"));
		}
	}

	/** No login screen is ever started, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** No token is ever stored, so closing is all there is to do. */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}
}
