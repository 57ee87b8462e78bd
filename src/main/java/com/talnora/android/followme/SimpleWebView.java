/*
 * Shows a web page in a WebView, with the page and the action-bar title taken from the "url" and
 * "title" extras. JavaScript is enabled, and the plain WebViewClient keeps followed links inside
 * the view.
 */
package com.talnora.android.followme;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.rheum2014.R;

public class SimpleWebView extends TimedActivity {

	protected WebView webView;
	protected ActionBar actionBar;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		webView = (WebView)findViewById(R.id.webview);
		// A fully transparent background lets the layout behind the page show through.
		webView.setBackgroundColor(0x00000000);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

        // scale text size to font scale
        if(SyncEngine.isFeatureEnabled(this, "scaleScreenTextSize", true)) {
            Configuration config=getResources().getConfiguration();
            final float fontScale = config.fontScale;
            // Text is only ever enlarged; for example, a zoom of 100 with fontScale 1.3 becomes
            // 130.
            if (fontScale > 1.0) {
                webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom()*fontScale));
            }
        }

		actionBar = (ActionBar)findViewById(R.id.action_bar);
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// Nothing loads unless both extras are present.
			if (extras.containsKey("url") && extras.containsKey("title")) {
				actionBar.setText(extras.getString("title"));
				webView.loadUrl(extras.getString("url"));
			}
		}
	}
}
