/*
 * Builds the registration page from a localized template string. The page shows an optional
 * quick-checkin image with help text, taken from the "QuickCheckinImage" preference, then every
 * stored user asset sorted by name except that image. Each image uses its cached local URL when
 * there is one; otherwise the remote URL is shown and caching starts. The sync button deletes and
 * re-caches the check-in image, and imageCached rebuilds the page once it is done.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.rheum2014.R;

import net.sf.jtpl.Template;

public class Assets extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, ImageCaching.Delegate {
	String image;
	String cachedImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar.setText(SyncEngine.localizeString(this, "Registration"));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.setOnItemPressedListener(this);

		updateUi();

	}

	private void updateUi() {

        String src = SyncEngine.localizeString(this, "Registration Template");

		Template tpl = new Template(src);

		FMApplication.disableStrictMode();

		if (ShellUtils.getSharedPreferences(this, "Prefs", 0).contains("QuickCheckinImage")) {
			image = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("QuickCheckinImage", null);
			if (image != null) {
				// If the lookup returns null or throws, the exception is caught and cachedImage
				// keeps its earlier value, which the branch below then tests.
				try {
					cachedImage = ImageCaching.localURLForURL(this, image, false).toString();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (cachedImage != null) {
					tpl.assign("CHECKINIMAGE", cachedImage);
				}
				else {
					tpl.assign("CHECKINIMAGE", image);
					try {
						ImageCaching.cacheURL(this, image, null);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				tpl.assign("HELPTEXT", SyncEngine.localizeString(this, "quickCheckinHelp", "To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration"));
				tpl.parse("main.checkin");
			}
		}

		Cursor assets;
		if (image != null) {
			// Leaves out the check-in image's URL so it is not listed a second time among the
			// assets.
			assets = UserDatabase.getDatabase(this).rawQuery("SELECT url, name FROM userAssets WHERE url <> ? ORDER BY name ASC", new String[] {image});
		}
		else {
			assets = UserDatabase.getDatabase(this).rawQuery("SELECT url, name FROM userAssets ORDER BY name ASC", null);
		}
		while (assets.moveToNext()) {
			if (ImageCaching.localURLForURL(this, assets.getString(0), false) != null) {
				tpl.assign("ASSETURL", ImageCaching.localURLForURL(this, assets.getString(0), false).toString());
			}
			else {
				tpl.assign("ASSETURL", assets.getString(0));
				ImageCaching.cacheURL(this, assets.getString(0), null);
			}
			// Each row fills one copy of the inner asset block; the outer assets block is parsed
			// only when at least one row came back, so no empty section is emitted.
			tpl.parse("main.assets.asset");
		}
		if (assets.getCount() > 0) {
			tpl.parse("main.assets");
		}
		tpl.parse("main");

		String html = tpl.out();

        // The base URL lets relative paths in the generated HTML resolve against the app's bundled
        // asset files.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
		
	}

	public void onItemPressed(ActionBar actionBar, int which) {
		// Acts only when an earlier lookup found a local copy; passing this as delegate leads to
		// imageCached and a rebuilt page.
		if (cachedImage != null) {
			ImageCaching.deleteImage(this, image);
			ImageCaching.cacheURL(this, image, this);
		}
		
	}

	public void imageCached(String url) {
		if (image != null) {
			// Only completion of the check-in image triggers a rebuild; other cached URLs are
			// ignored.
			if (url != null && url.equals(image)) {
				updateUi();
			}
		}
		
	}

}
