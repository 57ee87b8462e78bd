/*
 * Shows the show's mobile news page in the inherited web view, optionally narrowed to one named
 * feed. handleNewsAction turns a parameter map into a launch Intent, and the action bar's sync
 * button relaunches the activity with the same feed.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnora.android.followme.rheum2014.R;

import java.net.URLEncoder;
import java.util.HashMap;

public class News extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	String feedName;
	
	/**
	 * Only the feedName key is copied from the map; any other parameters are ignored.
	 */
	public static Intent handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, News.class);
		
		if (parameters.containsKey("feedName")) {
			i.putExtra("feedName", parameters.get("feedName"));
		}
		
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity may start with no extras, in which case feedName stays null.
		if(getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("feedName")) {
				feedName = getIntent().getExtras().getString("feedName");
			}
		}
		
		actionBar.setText("News");
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.setOnItemPressedListener(this);
		
		setTimedAction("News");
		
		// Color 0 is fully transparent, so the activity's background shows through the page.
		webView.setBackgroundColor(0);
		
		// A null or empty feedName loads the unfiltered page, and a non-empty name is URL-encoded
		// into the query string.
		if (feedName != null && feedName.length() > 0) {
			webView.loadUrl("http://m.eventhost.example/"+SyncEngine.abbreviation(this)+"/news/android?feedName="+URLEncoder.encode(feedName));
		}
		else {
			webView.loadUrl("http://m.eventhost.example/"+SyncEngine.abbreviation(this)+"/news/android");
		}
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Reloads by starting a new instance with the same feed and finishing this one.
		Intent i = new Intent(this, News.class);
		if (feedName != null) {
			i.putExtra("feedName", feedName);
		}
		startActivity(i);
		finish();
	}
}
