package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.talnora.android.followme.rheum2014.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import net.sf.jtpl.Template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail page of one product, picked by the "id" extra (products rowid): picture, name, exhibitor,
 * categories, description and further pictures. The page comes from the theme's "product" template
 * when the show's theme has one, otherwise from the app's own R.raw.product_html.
 */
public class ProductDetail extends FMTheme {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The super class loads the theme's "product" template into tpl, which is null when the
		// theme has none.
		super.onCreate(savedInstanceState, "product");
		if (tpl == null) {
			tpl = loadOwnTemplate();
			if (tpl == null) {
				// With neither template available, the screen closes.
				finish();
				return;
			}
		}

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		String language = prefs.getString("language", null);

		// A click on a section header of Products passes no rowid; that reads as 0 and finds nothing.
		long rowId = getIntent().getLongExtra("id", 0);
		String rowIdString = Long.toString(rowId);
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor product = db.rawQuery("SELECT name, description, image_url, exhibitorId, serverId FROM products WHERE rowid = ?", new String[] { rowIdString });
		// A rowid of 0, or one that no longer exists, closes the screen.
		if (!product.moveToFirst()) {
			product.close();
			finish();
			return;
		}

		actionBar.setText(SyncEngine.localizeString(this, "Product"));
		setTimedAction("Product Detail");
		setTimedId(product.getString(4));

		tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
		tpl.assign("SERVERID", product.isNull(4) ? "" : product.getString(4));
		tpl.assign("NAME", nonNull(Utils.getProductTranslation(this, "name", product.getString(0), language, rowIdString)));

		String imageUrl = product.getString(2);
		if (imageUrl != null && imageUrl.trim().length() > 0) {
			tpl.assign("IMAGE", imageSource(imageUrl));
			tpl.parse("main.image");
		}

		if (!product.isNull(3)) {
			Cursor exhibitor = db.rawQuery("SELECT rowid, name FROM exhibitors WHERE rowid = ?", new String[] { product.getString(3) });
			if (exhibitor.moveToFirst()) {
				tpl.assign("EXHIBITORID", exhibitor.getString(0));
				tpl.assign("EXHIBITORNAME", nonNull(exhibitor.getString(1)));
				tpl.parse("main.exhibitor");
			}
			exhibitor.close();
		}

		// Each category path links to the product list of that path.
		Cursor categories = db.rawQuery("SELECT level1, level2, level3 FROM productCategories WHERE productId = ?", new String[] { rowIdString });
		boolean hasCategories = false;
		while (categories.moveToNext()) {
			StringBuilder name = new StringBuilder();
			StringBuilder url = new StringBuilder(SyncEngine.urlscheme(this) + "://products");
			for (int level = 0; level < 3; level++) {
				// An empty level ends the path, and any deeper level after it is ignored. Example:
				// "Devices", "Pumps" gives "Devices > Pumps" and
				// "<scheme>://products?category1=Devices&category2=Pumps".
				if (categories.isNull(level) || categories.getString(level).length() == 0) {
					break;
				}
				if (level > 0) {
					name.append(" > ");
				}
				name.append(categories.getString(level));
				url.append(level == 0 ? '?' : '&');
				url.append("category" + (level + 1) + "=" + Uri.encode(categories.getString(level)));
			}
			if (name.length() > 0) {
				tpl.assign("CATEGORY", name.toString());
				tpl.assign("CATEGORYURL", url.toString());
				// The inner block is parsed once per path, and the outer block only once, after at
				// least one path, so the header never shows without entries.
				tpl.parse("main.categories.category");
				hasCategories = true;
			}
		}
		categories.close();
		if (hasCategories) {
			tpl.parse("main.categories");
		}

		String description = Utils.getProductTranslation(this, "description", product.getString(1), language, rowIdString);
		if (description != null && description.length() > 0) {
			tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, description));
			tpl.parse("main.description");
		}
		// The product cursor stays open until here because the description is read from it above.
		product.close();

		Cursor pictures = db.rawQuery("SELECT url, thumbnail FROM productPictures WHERE productId = ?", new String[] { rowIdString });
		boolean hasPictures = false;
		while (pictures.moveToNext()) {
			String url = pictures.getString(0);
			if (url == null || url.length() == 0) {
				continue;
			}
			// A picture without a thumbnail uses the full picture as its thumbnail.
			String thumbnail = pictures.isNull(1) || pictures.getString(1).length() == 0 ? url : pictures.getString(1);
			// PICTURE stays the remote URL as the link target; only the thumbnail may come from
			// the cache.
			tpl.assign("PICTURE", url);
			tpl.assign("PICTURETHUMB", imageSource(thumbnail));
			tpl.parse("main.pictures.picture");
			hasPictures = true;
		}
		pictures.close();
		if (hasPictures) {
			tpl.parse("main.pictures");
		}

		finishParsingTemplate();
	}

	/**
	 * The app's own product page, styled with the theme's CSS and its resource files.
	 */
	private Template loadOwnTemplate() {
		Template template;
		try {
			template = new Template(new InputStreamReader(getResources().openRawResource(R.raw.product_html), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String css = SyncEngine.getThemeCSS(this);
		if (css == null) {
			css = "";
		}
		try {
			// A missing or malformed CopernicusTheme string, or one without "resources", ends up
			// in the catch below.
			JSONObject resources = new JSONObject(SyncEngine.localizeString(this, "CopernicusTheme")).getJSONObject("resources");
			Iterator<String> keys = resources.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				css = css.replace("[[" + key + "]]", "file:///" + SyncEngine.getThemeResourceURL(this, key));
			}
		} catch (JSONException e) {
			// No theme resources: the CSS is used as it is.
		}
		template.assign("CSS", css);
		return template;
	}

	/**
	 * The cached copy of an image when there is one; otherwise the remote URL (the lookup has then
	 * queued the image for caching, for next time).
	 */
	private String imageSource(String url) {
		Uri localPath = ImageCaching.localURLForURL(this, url, false);
		return localPath != null ? localPath.toString() : url;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
