/*
 * Shows a LinkedIn login page in a web view and ends once the page asks the app to sync. The page
 * URL is built from the sync server, the app abbreviation and the stored FMID, with caching and
 * saved form data turned off. A progress dialog covers each page load. The sync link starts
 * SyncEngine.sync, whose syncDone callback closes the screen with RESULT_OK, while cancelling the
 * dialog closes it with RESULT_CANCELED.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkedinLogin extends HTMLView implements SyncEngine.Delegate {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cookies are allowed on the shared CookieManager before the superclass's onCreate runs.
		CookieManager.getInstance().setAcceptCookie(true);
		super.onCreate(savedInstanceState);
		actionBar.setVisibility(View.GONE);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
		// FMID falls back to an empty string, which leaves the URL ending in a slash.
		String url = "https://" + SyncEngine.getServerUrl() + "/" + SyncEngine.abbreviation(this) + "/linkedin/login/" + prefs.getString("FMID", "");
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
	    webView.getSettings().setAppCacheEnabled(false);
	    webView.clearHistory();
	    webView.clearCache(true);
	    webView.clearFormData();
	    webView.getSettings().setSavePassword(false);
	    webView.getSettings().setSaveFormData(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissDialog();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the web view from loading the app-scheme sync link; any
				// other URL loads normally.
				if (url.startsWith(SyncEngine.urlscheme(LinkedinLogin.this) + "://sync")) {
					dismissDialog();
					SyncEngine.sync(LinkedinLogin.this, LinkedinLogin.this, true);
					return true;
				}
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Showing a dialog can throw BadTokenException when the window is no longer valid;
				// in that case the page load continues without the dialog.
				try {
					setupProgressDialog();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		
		webView.loadUrl(url);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
	}

	private void setupProgressDialog() {
		// Dismissing first keeps at most one dialog on screen across consecutive page loads.
		dismissDialog();
		progressDialog = ProgressDialog.show(this, SyncEngine.localizeString(this, "Loading..."), null, true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void syncDone() {
		setResult(RESULT_OK);
		finish();
	}
	
	private void dismissDialog() {
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
