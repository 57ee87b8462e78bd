/*
 * Shows one place's static map image in a zoomable WebView, titled with the place's name. The
 * place row is read first, which also sets the timing id. The image is pointed at its cached local
 * copy from ImageCaching when there is one, and at its remote URL otherwise. It is wrapped in a
 * small HTML page set to the screen's width.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.rheum2014.R;

/**
 * Shows a static map ("id", a places rowid of type 'static'): the place's background image, which
 * the user pans and zooms.
 */
public class GraphicMap extends TimedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.static_map);
		setTimedAction("Static Map");

		// A missing "id" reads as 0; when no row matches, name and image stay null, so the title
		// falls back to "Maps" and the page has no image.
		long placeId = getIntent().getExtras().getLong("id");
		String name = null;
		String image = null;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name, backgroundImage, serverId FROM places WHERE rowid = ?", new String[] { Long.toString(placeId) });
		if (c.moveToFirst()) {
			String language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
			// The language comes from the "Prefs" preferences and may be null; the place rowid is
			// passed along with the stored name.
			name = Utils.getPlaceTranslation(this, "name", c.getString(0), language, Long.toString(placeId));
			image = c.getString(1);
			setTimedId(c.getString(2));
		}
		c.close();

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		if (name != null) {
			// The name is already translated, so it is set as is; only the fallback goes through
			// SyncEngine.localizeString.
			actionBar.setTextNoLocalization(name);
		} else {
			actionBar.setText(SyncEngine.localizeString(this, "Maps"));
		}

		WebView map = (WebView) findViewById(R.id.static_map);
		map.setWebViewClient(new WebViewClient());
		WebSettings settings = map.getSettings();
		// File access lets the page load the image from the local copy that ImageCaching reports.
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// The image was cached with the show's data; until it is, it is shown from its URL
		String location = image;
		if (image != null && image.length() > 0) {
			Uri local = ImageCaching.localURLForURL(this, image, false);
			if (local != null) {
				location = local.toString();
			}
		}
		// The device-width viewport and the image's width:100% fit the image to the screen at
		// first; the wide viewport and zoom settings let the user zoom in. htmlEncode escapes
		// quotes and ampersands so the URL stays inside the src attribute.
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\" /></head>"
				+ "<body style=\"margin:0;padding:0;background-color:#FFFFFF\">"
				+ (location != null && location.length() > 0 ? "<img src=\"" + TextUtils.htmlEncode(location) + "\" style=\"width:100%\" />" : "")
				+ "</body></html>";
		// Relative references resolve against the app's assets; with no image the page is plain
		// white.
		map.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}
}
