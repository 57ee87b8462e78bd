// Stand-in for com.facebook.Request (Facebook Android SDK 3.x, not served by any Maven registry).
// A plain stand-in for the sign-in service's profile request: it asks graph.facebook.com (the stand-in back end,
// through stubs/hosts) for the signed-in user's profile.
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Request {

	private static final String ME_URL = "https://graph.facebook.com/me";

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Asks for the signed-in user's profile off the main thread; the callback runs on the main thread. Without an
	 * open session, or when the request fails, there is no user, so the callback gets null.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new AsyncTask<Void, Void, GraphUser>() {
			@Override
			protected GraphUser doInBackground(Void... params) {
				if (session == null || !session.isOpened()) {
					return null;
				}
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(ME_URL).openConnection();
					try (InputStream in = c.getInputStream()) {
						final JSONObject me = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
						return new GraphUser() {
							public String getId() {
								return (String) getProperty("id");
							}

							public String getFirstName() {
								return (String) getProperty("first_name");
							}

							public String getLastName() {
								return (String) getProperty("last_name");
							}

							public String getLink() {
								return (String) getProperty("link");
							}

							public String getUsername() {
								return (String) getProperty("username");
							}

							public Object getProperty(String propertyName) {
								// Every value comes back as its text, unlike the SDK, where
								// getProperty gives the JSON value itself, such as a JSONObject.
								return me.isNull(propertyName) ? null : me.optString(propertyName);
							}
						};
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(GraphUser user) {
				if (callback != null) {
					callback.onCompleted(user, new Response());
				}
			}
		}.execute();
	}
}
