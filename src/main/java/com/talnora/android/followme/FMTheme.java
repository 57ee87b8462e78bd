package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.rheum2014.R;

import java.util.Iterator;

import net.sf.jtpl.Template;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FMTheme extends TimedActivity {

	/**
	 * Each FMTheme screen holds its own WebView, assigned in onCreate.
	 */
	protected WebViewMod webView;
	/**
	 * Set in onCreate from the layout's action bar view.
	 */
	protected ActionBar actionBar;
	/**
	 * Saved in onPause and reapplied by scrollTo when the next page finishes loading.
	 */
	protected int scrollPosition;
	/**
	 * Becomes true when a load finishes or fails, never reset to false here.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Per-instance counter behind createUniqueImageName, starting at 0 so the first name is img1.
	 */
	private int imgCounter;
	/**
	 * Built in onCreate; stays null if the theme JSON cannot be read, so finishParsingTemplate
	 * then fails.
	 */
	protected Template tpl;
	protected String src;
	/**
	 * Shared by onPageStarted, which shows it, and dismissProgressDialog, which dismisses it and
	 * clears it.
	 */
	protected ProgressDialog progressDialog;

	public class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A true result means the outer method handled the link, so the WebView does not
			// navigate.
			if (FMTheme.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Prepare the loading screen
			try {
				// If the activity window cannot host the dialog, BadTokenException is caught and
				// the page loads without a loading screen.
				progressDialog = ProgressDialog.show(FMTheme.this,
						SyncEngine.localizeString(FMTheme.this, "Loading..."),
						null, true);
				progressDialog.setCancelable(true);
			} catch (WindowManager.BadTokenException e) {
				// Unable to show loading dialog.
				e.printStackTrace();
			}
			super.onPageStarted(view, url, favicon);
		}
		
		/**
		 * Clearing the field after dismissing makes repeat calls do nothing. An
		 * IllegalArgumentException from dismiss, raised when the dialog's window is already
		 * detached, is only logged.
		 */
		public void dismissProgressDialog() {
			try{
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			super.onPageFinished(view, url);
			fullyLoaded = true;
			// Restores the offset recorded in onPause, so returning to the screen keeps the
			// reader's place.
			webView.scrollTo(0, scrollPosition);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissProgressDialog();
			// The error path clears the dialog and marks loading done, like onPageFinished, but
			// does not restore the scroll position.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * Returns true when the link is consumed and false only for file: URLs, which the WebView then
	 * loads itself. A URL with no scheme is swallowed with no action.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null) {
			return true;
		}
		if (uri.getScheme().equals("schedule")) {
			// Handle event detail link click
			String serverId = url.substring(11);
			SQLiteDatabase db = FMDatabase.getDatabase(this);
			Cursor c = db.rawQuery(
					"SELECT rowid FROM schedules WHERE serverId = ?",
					new String[] { serverId });
			// If no row matches, nothing opens, but the link is still consumed by the final return
			// true.
			if (c.moveToFirst()) {
				// Found the event detail in the db, so go to it.
				Intent i = new Intent(FMTheme.this, EventDetail.class);
				i.putExtra("id", c.getLong(0));
				startActivity(i);
			}
			c.close();

		} else if (uri.getScheme().equals("speaker")) {
			// Handle speaker detail link click
			String serverId = url.substring(10);
			SQLiteDatabase db = FMDatabase.getDatabase(this);
			Cursor c = db.rawQuery(
					"SELECT rowid FROM speakers WHERE serverId = ?",
					new String[] { serverId });
			if (c.moveToFirst()) {
				// Found the speaker detail in db, so go to it.
				Intent i = new Intent(FMTheme.this, SpeakerDetailHTML.class);
				i.putExtra("id", c.getLong(0));
				startActivity(i);
			}
			c.close();

		} else if (uri.getScheme().equals("exhibitor")) {
			// Handle exhibitor detail link click
			Intent i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", Long.parseLong(uri.getHost()));
			startActivity(i);
		} else if (uri.getScheme().equals("event")) {
			Intent i = new Intent(this, EventDetail.class);
			i.putExtra("id", Long.parseLong(uri.getHost()));
			startActivity(i);
		} else if (url.startsWith(SyncEngine.urlscheme(this))) {
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		} else if (url.startsWith("file:")) {
			return false;
		} else if (uri.getScheme().equals("mailto")){
			// A mailto link becomes a plain-text ACTION_SEND intent carrying its recipient,
			// subject and body.
			MailTo mt = MailTo.parse(uri.toString());
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { mt.getTo() });
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
			i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
			startActivity(i);

		} else if (uri.getScheme().equals("exhibitorcategory")) {
			Intent i = new Intent(this, Exhibitors.class);
			i.putExtra("categoryId", Long.parseLong(uri.getHost()));
			startActivity(i);
		}
		else if (uri.getScheme().equals("attendee")) {
			Intent i = new Intent(this, MeetingAttendeeDetail.class);
			// Unlike the other detail links, the attendee id is passed on as a string.
			i.putExtra("attendeeId", uri.getHost());
			startActivity(i);
		}
		else {
			// Any other scheme, such as http, also goes to FMUriLauncher.
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		}
		return true;
	}
	
	protected void finishParsingTemplate() {
		tpl.parse("main");
		String html = tpl.out();
		webView.getSettings()
				.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	public void onCreate(Bundle savedInstanceState, String template) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.webview);

		webView = (WebViewMod) findViewById(R.id.webview);
		webView.setBackgroundColor(0);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);

		actionBar = (ActionBar) findViewById(R.id.action_bar);
		
		try {
			JSONObject tplSource = new JSONObject(
					SyncEngine.localizeString(this, "CopernicusTheme"));
			String footer = tplSource.getString("footer");
			String css = SyncEngine.getThemeCSS(this);

			JSONObject templates = tplSource.getJSONObject("templates");
			String header = tplSource.getString("header");
			
			// A template name missing from "templates" throws JSONException, which is caught below
			// and leaves tpl null.
			String body = templates.getString(template);
			
			src = header + body + footer;
			
			JSONObject resources = tplSource.getJSONObject("resources");
			Iterator<String> iter = resources.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String newUrl = SyncEngine.getThemeResourceURL(this, key);
				newUrl = "file:///" + newUrl;
				src = src.replace("[[" + key + "]]", newUrl);
				css = css.replace("[[" + key + "]]", newUrl);
			}

			tpl = new Template(src);
			tpl.assign("CSS", css);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Recorded here and applied again in onPageFinished.
		scrollPosition = webView.getScrollY();
	}

	/**
	 * imageUrl is not used; successive calls return img1, img2 and so on.
	 */
	protected String createUniqueImageName(String imageUrl) {
		imgCounter++;
		String id = "img";
		id += Integer.toString(imgCounter);
		return id;
	}

	protected void scrollToBottom() {
		webView.pageDown(true);
	}

	protected void updateImageWithSrcURL(String name, String imageUrl) {
		// name is inserted verbatim inside the brackets, so it must already be a JavaScript
		// expression such as 'img1' in quotes.
		webView.loadUrl("javascript:document[" + name + "].src='" + imageUrl
				+ "';");
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Page console output goes to standard output; returning true marks the message as
			// handled.
			System.out.println(cm.message());
			return true;
		}
	}

}
