package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

/**
 * Shows a special offer's landing page over the whole screen. The "ad" extra is the rowid of the
 * offer in AdEngine's ads table; the vendor's name is the title.
 */
public class FullScreenAdView extends SimpleWebView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long adId = getIntent().getLongExtra("ad", -1);
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL, vendor, serverId FROM ads WHERE rowid = ?", new String[] { Long.toString(adId) });
		// When the ad has no row or no landing page URL, the screen closes before anything is
		// timed or shown. The cursor is closed on both paths.
		if (!ad.moveToFirst() || ad.isNull(0) || ad.getString(0).length() == 0) {
			ad.close();
			finish();
			return;
		}

		setTimedAction("Special Offer");
		setTimedId(ad.getString(2));

		// The vendor name is the title only when it is non-null and non-empty; otherwise the
		// generic localized title is used.
		if (!ad.isNull(1) && ad.getString(1).length() > 0) {
			actionBar.setText(ad.getString(1));
		} else {
			actionBar.setText(SyncEngine.localizeString(this, "Special Offers"));
		}
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.loadUrl(ad.getString(0));
		ad.close();
	}
}
