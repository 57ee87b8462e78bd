// Stand-in for com.facebook.SessionState (Facebook Android SDK 3.x, not served by any Maven registry).
// A plain stand-in for the sign-in service.
package com.facebook;

/** The life cycle of a Session. */
public enum SessionState {
	/**
	 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED states.
	 */
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
