package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the webview layout (R.id.webview), which FMTheme screens use through the plain
 * WebView API.
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this constructor, which is what lets the webview layout name this
	 * class.
	 */
	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
