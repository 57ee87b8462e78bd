/*
 * Shows HTML in a WebView, given either as a string in the "html" extra or as a page at the "url"
 * extra, and routes link taps by scheme to app screens, a mail intent or FMUriLauncher. The inner
 * WebViewClient sends each URL through the activity's shouldOverrideUrlLoading. It also shows one
 * static progress dialog while a page loads and dismisses it when loading finishes or fails.
 * onPause stores the scroll offset that onPageFinished restores. When the activity is opened for
 * session verification, checkinSuccess and checkinFailure links under the app's own scheme log the
 * outcome, and a success returns RESULT_OK to the caller.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

public class HTMLView extends TimedActivity {

	protected ActionBar actionBar;
	protected WebView webView;
	protected int scrollPosition;
	protected boolean fullyLoaded = false;
	
	/**
	 * Returns true when the app has handled the URL and the WebView must not load it; only file:
	 * URLs return false. The scheme checks run in order, so the check-in hosts are tested before
	 * the general app-scheme branch.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		
		if (sessionVerification && uri.getScheme().equals(SyncEngine.urlscheme(this))) {
			if (uri.getHost().equals("checkinSuccess")) {
				sessionCheckin(true);
				return true;
			} else if (uri.getHost().equals("checkinFailure")) {
				sessionCheckin(false);	
				return true;
			}
		}
		
		if(uri.getScheme().equals("schedule")) {
			String serverId = url.substring(11);
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {serverId});
			if(c.moveToFirst()) {
				Intent i = new Intent(this, EventDetail.class);
				i.putExtra("id", c.getLong(0));
				startActivity(i);
			}
			c.close();
		}else if(uri.getScheme().equals("speaker")){
			String serverId = url.substring(10);
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] {serverId});
			if(c.moveToFirst()) {
				Intent i = new Intent(this, SpeakerDetailHTML.class);
				i.putExtra("id", c.getLong(0));
				startActivity(i);
			}		
			c.close();
		} else if (url.startsWith(SyncEngine.urlscheme(this))) {
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
			return true;
		} else if (url.startsWith("file:")) {		
			return false;
		} else if (uri.getScheme().equals("mailto")) {
			// Turns a mailto link into a plain-text send intent carrying the recipient, subject
			// and body from the link.
			MailTo mt = MailTo.parse(uri.toString());
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
			i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			startActivity(i);
		} else{
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
			return true;
		}
		return true;
	}
	
	/**
	 * Static, so one dialog is shared by every HTMLView instance and by each page-start and
	 * page-finish callback.
	 */
	protected static ProgressDialog progressDialog;
	
    public class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (HTMLView.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				// Opens a dialog only if none is showing, so several loads in a row don't stack
				// dialogs.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(HTMLView.this, SyncEngine.localizeString(HTMLView.this, "Loading..."), null, true);
					progressDialog.setCancelable(true);
				}
			}
			catch(WindowManager.BadTokenException bte) {
				bte.printStackTrace();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			super.onPageFinished(view, url);
			// Restores the offset saved in onPause, so a page loaded again reopens at the same
			// place.
			fullyLoaded = true;
			webView.scrollTo(0, scrollPosition);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissProgressDialog();
			// Marks loading as ended on error too, the same as onPageFinished does.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

    }
    
    private int imgCounter;
	/**
	 * The src is not used: names come from a per-activity counter, so the first call returns img1
	 * and the second img2.
	 */
	protected String createUniqueImageName(String src) { //converts urls to unique html-embeddable identifiers
		imgCounter++;
		String id = "img" + Integer.toString(imgCounter);
		return id;
	}
	protected void scrollToBottom(){
		webView.pageDown(true);
	}
	protected void updateImageWithSrcURL(String name, String src){
		// Runs a JavaScript statement in the page that sets the src of the document entry indexed
		// by name; name is inserted as it is inside the brackets.
		webView.loadUrl("javascript:document[" + name + "].src='" + src + "';");
	}
	
	private boolean sessionVerification;
	private String eventId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());

		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		
		if(SyncEngine.isFeatureEnabled(this, "scaleScreenTextSize", true)) {
			Configuration config = getResources().getConfiguration();
			float scale = config.fontScale;
			if(scale > 1.0f) {
				// Scales the current zoom by the system font scale: a zoom of 100 with fontScale
				// 1.3 becomes 130. Scales at or below 1 leave the zoom unchanged.
				int textSize = Math.round(webView.getSettings().getTextZoom() * scale);
				webView.getSettings().setTextZoom(textSize);
			}
		}
		
		actionBar = (ActionBar) findViewById(R.id.action_bar);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("html")) {
			String html = extras.getString("html");
			// The base URL gives the HTML a file location to resolve relative references against;
			// in this string mode a Close button is also added that finishes the activity.
			webView.loadDataWithBaseURL("file://android_assets/index.html", html,"text/html", "UTF-8", null);
			
			actionBar.setText(extras.getString("title"));
			
			actionBar.addRightButton(SyncEngine.localizeString(this, "Close"), SyncEngine.localizeString(this, "Close"));
			actionBar.setOnItemPressedListener(new ActionBar.ActionBarOnItemPressedListener() {
				@Override
				public void onItemPressed(ActionBar actionBar, int whichItem) {
					HTMLView.this.finish();
				}			
			});
			
		}
		
		if (extras != null && extras.containsKey("sessionVerification")) {
			sessionVerification = extras.getBoolean("sessionVerification");
			eventId = extras.getString("eventId");
		}
		
		// URL mode needs both the url and the title extras.
		if (extras != null && extras.containsKey("url") && extras.containsKey("title")) {
			actionBar.setText(extras.getString("title"));
			webView.loadUrl(extras.getString("url"));
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saved here so onPageFinished can scroll back after the page is loaded again.
		scrollPosition = webView.getScrollY();
	}
	
	/**
	 * On success, logs the check-in, returns RESULT_OK with the result to the caller and closes.
	 * On failure, logs it and shows a toast while the page stays open for another try.
	 */
	private void sessionCheckin(boolean result) {
		if (result) {
			UserDatabase.logAction(this, "Check-in successful", eventId);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("sessionVerificationResult", result);
			setResult(RESULT_OK,returnIntent);
			finish();
		} else {
			UserDatabase.logAction(this, "Check-in failed", eventId);
			//show toast letting them know it failed.
			
			Toast.makeText(this, SyncEngine.localizeString(this, "checkinGeneralError", "There was an error checking you in. Please make sure you have entered the proper code."), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// Cleared after dismissing, so the next onPageStarted creates a new dialog.
				progressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
}
