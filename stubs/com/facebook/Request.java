// Stand-in for com.facebook.Request (Facebook Android SDK 3.x, not served by any Maven registry).
// A plain stand-in for the sign-in service's profile request.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Asks for the signed-in user's profile. Without an open session there is no user, so the
	 * callback gets null, as for a failed request.
	 */
	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		if (callback != null) {
			callback.onCompleted(null, new Response());
		}
	}
}
