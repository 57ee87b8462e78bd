/*
 * Chooses between a remote page and inline HTML in onCreate, using the webView and actionBar that
 * SimpleWebView provides. The one Close button ends the screen.
 */
package com.talnora.android.followme;

import android.os.Bundle;

/**
 * The privacy policy linked from the profile: the page at the localized "privacyPolicyURL" when
 * the show sets one, otherwise the localized "privacyPolicyText".
 */
public class PrivacyPolicy extends SimpleWebView implements ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Shown only when the show supplies no localized privacyPolicyText.
	 */
	static final String DEFAULT_POLICY = "<html><body style=\"font-family:sans-serif;padding:8px\">"
			+ "<h3>Privacy Policy</h3>"
			+ "<p>Your profile is kept on this device. When you save it, it is sent to the event's server; "
			+ "other attendees see it only if you choose to publish it.</p>"
			+ "<p>Your schedule, bookmarks, notes, ratings, survey answers and which screens you use are sent "
			+ "to the event's server when the app syncs.</p>"
			+ "<p>If the event offers maps with location, your position at the venue may be sent as well.</p>"
			+ "</body></html>";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Privacy Policy");

		actionBar.setText(SyncEngine.localizeString(this, "Privacy Policy"));
		actionBar.addRightButton(SyncEngine.localizeString(this, "Close"), SyncEngine.localizeString(this, "Close"));
		actionBar.setOnItemPressedListener(this);

		String url = SyncEngine.localizeString(this, "privacyPolicyURL", "");
		// Any value starting with http, including https, is loaded as a page. The empty default
		// falls through to the inline text.
		if (url.startsWith("http")) {
			webView.loadUrl(url);
		} else {
			webView.loadDataWithBaseURL(null, SyncEngine.localizeString(this, "privacyPolicyText", DEFAULT_POLICY), "text/html", "UTF-8", null);
		}
	}

	public void onItemPressed(ActionBar bar, int index) {
		// Close is the only button added, so any index ends the screen.
		finish();
	}
}
