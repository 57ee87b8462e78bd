package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.talnora.android.followme.rheum2014.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jtpl.Template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders a screen of the show's "screens" table (extra "name", the home screen is "dashboard")
 * with the dashboard template. Its JSON holds blocks; a "buttonGrid" block holds buttons
 * {target, image, title}, and a button opens "<scheme>://<target>" through FMUriLauncher. An
 * "alerts" button carries the unread alert count.
 */
public class ScreenRenderer extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, ImageCaching.Delegate, SyncEngine.Delegate {

	static final int HOME_SEARCH = 0;
	static final int HOME_SETTINGS = 1;
	static final int HOME_SYNC = 2;

	/** Set by queueDashboardRefresh; the screen renders again when it is next shown. */
	private static boolean refreshQueued = false;
	/** The screen in the foreground, if any; cleared in onPause. */
	private static ScreenRenderer visibleScreen;

	private String screenName;
	private ArrayList<Integer> homeButtons;
	private final Handler handler = new Handler();
	private final Runnable renderLater = new Runnable() {
		public void run() {
			if (!isFinishing()) {
				render();
			}
		}
	};

	/**
	 * Called when data behind the dashboard changed (sync, alerts read, leads captured). It may run
	 * before any dashboard exists and off the UI thread: a visible dashboard renders again at once,
	 * any other when it is next resumed.
	 */
	public static void queueDashboardRefresh(Context ctx) {
		refreshQueued = true;
		final ScreenRenderer screen = visibleScreen;
		if (screen != null) {
			screen.runOnUiThread(new Runnable() {
				public void run() {
					if (refreshQueued && visibleScreen == screen) {
						screen.render();
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		screenName = extras != null && extras.getString("name") != null ? extras.getString("name") : "dashboard";
		setTimedAction("Screen");
		setTimedId(screenName);

		actionBar.setTextNoLocalization(SyncEngine.getShowName(this));
		homeButtons = addHomeButtons(this, actionBar);
		actionBar.setOnItemPressedListener(this);

		render();
	}

	@Override
	protected void onResume() {
		super.onResume();
		visibleScreen = this;
		if (refreshQueued) {
			render();
		}
	}

	@Override
	protected void onPause() {
		if (visibleScreen == this) {
			visibleScreen = null;
		}
		handler.removeCallbacks(renderLater);
		super.onPause();
	}

	public void onItemPressed(ActionBar bar, int index) {
		if (index >= 0 && index < homeButtons.size()) {
			homeButtonPressed(this, homeButtons.get(index), this);
		}
	}

	/**
	 * The home screens' buttons: search (when global search is on), settings and sync. Returns what
	 * each right-button index does.
	 */
	static ArrayList<Integer> addHomeButtons(Context ctx, ActionBar actionBar) {
		ArrayList<Integer> buttons = new ArrayList<Integer>();
		if (SyncEngine.isFeatureEnabled(ctx, "globalSearch", true)) {
			actionBar.addRightSearchButton(ctx, ctx.getResources().getDrawable(R.drawable.search_ab));
			buttons.add(HOME_SEARCH);
		}
		actionBar.addRightSettingsButton(ctx, ctx.getResources().getDrawable(R.drawable.settings_small));
		buttons.add(HOME_SETTINGS);
		actionBar.addRightSyncButton(ctx, ctx.getResources().getDrawable(R.drawable.sync_ab));
		buttons.add(HOME_SYNC);
		return buttons;
	}

	static void homeButtonPressed(Activity act, int button, SyncEngine.Delegate delegate) {
		switch (button) {
		case HOME_SEARCH:
			FMSearchableActivity.universalSearch(act, null);
			break;
		case HOME_SETTINGS:
			act.startActivity(new Intent(act, MyProfile.class));
			break;
		case HOME_SYNC:
			SyncEngine.sync(act, delegate, true);
			break;
		}
	}

	public void syncDone() {
		render();
	}

	/**
	 * Called on the image worker thread once a button image is cached; renders again shortly, so
	 * several images arriving together cause one render.
	 */
	public void imageCached(String url) {
		handler.removeCallbacks(renderLater);
		handler.postDelayed(renderLater, 300);
	}

	/**
	 * Conference alerts already sent to Android devices that this device has not read.
	 */
	static int unreadAlertCount(Context ctx) {
		int unread = 0;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? AND android <> 0",
				new String[] { Long.toString(new Date().getTime() / 1000) });
		while (c.moveToNext()) {
			if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userReadAlerts WHERE alertServerId = ?", new String[] { c.getString(0) })) {
				unread++;
			}
		}
		c.close();
		return unread;
	}

	private JSONObject loadScreen() {
		JSONObject screen = null;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { screenName });
		if (c.moveToFirst() && !c.isNull(0)) {
			try {
				screen = new JSONObject(c.getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		return screen;
	}

	/**
	 * A button image bundled under assets/screens, else the cached copy of its URL; an image not
	 * cached yet is shown from its URL and cached for the next render.
	 */
	private String imageLocation(String image) {
		if (image == null || image.length() == 0) {
			return "";
		}
		Uri bundled = ImageCaching.screenImageUri(this, image.substring(image.lastIndexOf('/') + 1));
		if (bundled != null) {
			return bundled.toString();
		}
		if (image.startsWith("http")) {
			if (ImageCaching.imageDownloaded(this, image)) {
				Uri local = ImageCaching.localURLForURL(this, image, false);
				if (local != null) {
					return local.toString();
				}
			} else {
				ImageCaching.cacheURL(this, image, this);
			}
		}
		return image;
	}

	/**
	 * The link a button opens: its target as a host of the app's scheme, or the target itself when
	 * it is already a full link.
	 */
	private String targetLink(String target) {
		if (target.contains("://")) {
			return target;
		}
		return SyncEngine.urlscheme(this) + "://" + target;
	}

	void render() {
		refreshQueued = false;
		Template tpl;
		try {
			tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.dashboard), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		tpl.assign("CSS", prefs.getString("dashboardCSS", ""));
		tpl.assign("BUTTONCOLOR", prefs.getString("themeButtonColor", CustomButton.DEFAULT_BUTTON_COLOR));
		String background = prefs.getString("themeBackground", null);
		File backgroundFile = background != null ? new File(ShellUtils.getFilesDir(this), background) : null;
		if (backgroundFile != null && backgroundFile.exists()) {
			tpl.assign("BACKGROUND", Uri.fromFile(backgroundFile).toString());
			tpl.assign("BODYCLASS", "themed");
		} else {
			tpl.assign("BODYCLASS", "");
		}

		int unreadAlerts = unreadAlertCount(this);
		JSONObject screen = loadScreen();
		JSONArray blocks = screen != null ? screen.optJSONArray("content") : null;
		for (int i = 0; blocks != null && i < blocks.length(); i++) {
			JSONObject block = blocks.optJSONObject(i);
			if (block == null || !block.optString("type").equals("buttonGrid")) {
				continue;
			}
			JSONArray grid = block.optJSONArray("content");
			for (int j = 0; grid != null && j < grid.length(); j++) {
				JSONObject button = grid.optJSONObject(j);
				if (button == null || button.optString("target").length() == 0) {
					continue;
				}
				String target = button.optString("target");
				tpl.assign("URL", TextUtils.htmlEncode(targetLink(target)));
				tpl.assign("IMAGE", TextUtils.htmlEncode(imageLocation(button.optString("image"))));
				String title = button.optString("title");
				tpl.assign("TITLE", title.length() > 0 ? TextUtils.htmlEncode(SyncEngine.localizeString(this, title)) : "");
				if (title.length() > 0) {
					tpl.parse("main.grid.button.title");
				}
				String host = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
				if (host.equalsIgnoreCase("alerts") && unreadAlerts > 0) {
					tpl.assign("BADGE", Integer.toString(unreadAlerts));
					tpl.parse("main.grid.button.badge");
				}
				tpl.parse("main.grid.button");
			}
			tpl.parse("main.grid");
		}

		JSONObject show = SyncEngine.getShowRecord(this, false, false);
		if (show != null && show.optString("sponsor_logo_url").length() > 0
				&& ImageCaching.imageDownloaded(this, show.optString("sponsor_logo_url"))) {
			Uri logo = ImageCaching.localURLForURL(this, show.optString("sponsor_logo_url"), false);
			if (logo != null) {
				tpl.assign("SPONSORIMAGE", TextUtils.htmlEncode(logo.toString()));
				tpl.parse("main.sponsor");
			}
		}

		tpl.parse("main");
		webView.loadDataWithBaseURL("file:///android_asset/", tpl.out(), "text/html", "UTF-8", null);
	}
}
