/*
 * Runs the app under Robolectric in the same JVM as if on one device, keeping its own back stack
 * of ActivityControllers in place of Android's. Each step (tap, type, press, open, back) acts on
 * the topmost dialog or Activity and then calls settle, which runs the main looper and, through
 * follow, turns the Activities and services the app asked for into real instances, removes
 * finished Activities and hands their results to the one below. A new AppDriver stands for a fresh
 * device: its constructor ends the previous driver's screens and services and clears the app's
 * static state before anything launches. describe, texts and views read the screen back for
 * assertions and failure messages.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import standin.StandInServer;

/**
 * Drives the app under Robolectric, its host here, the way a user would: Android starts LaunchScreen, and every
 * Activity that the app starts is created on top of the one that started it, finished ones are taken off and hand
 * back their results. Steps tap a text, type into a field, open an app URI or go back; describe() tells what the
 * screen shows. Used by the start command (Start) and the job tests.
 */
public class AppDriver {

	/**
	 * Robolectric's application; its shadow records every Activity and service the app starts or
	 * stops, which follow reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Index 0 is the bottom of the back stack. It runs parallel to requestCodes: both lists have
	 * the same length and every add or remove on one is matched on the other at the same index.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** The request code of each Activity on the stack that was started for a result, else -1. */
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	/**
	 * The driver of the previous device, which the constructor quits before this one takes over.
	 */
	private static AppDriver last;
	/** Services the app started and has not stopped; a new driver (a new device) ends those of the last one. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** Intents the app handed to other apps (browser, phone, mail, ...). */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * The toast describe last reported, so each toast is reported once.
	 */
	private Toast lastToast;
	/** The pages loaded from URLs, by WebView and URL. */
	private final Map<String, String> loaded = new HashMap<String, String>();

	public AppDriver() {
		StandInServer.start();
		// the app shares the host's JVM: ACRA's crash handler would end it, so reports stay off here
		ACRA.getErrorReporter().setEnabled(false);
		// a device has an Android id and 1 GB free on its data partition
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
		// a new device: nothing of the last one runs, and the app's process starts with none of what it kept in
		// static fields (open databases, the shell's data, the last connection check, location updates, the alarm)
		if (last != null) last.quit();
		last = this;
		// The previous device's services are destroyed before the static resets below, so none of
		// them runs against cleared state.
		for (ServiceController<? extends Service> c : services.values()) c.destroy();
		services.clear();
		ShellUtils.resetDatabases(app);
		setField(ShellUtils.class, "shellData", null);
		SocialServices.database = null;
		MapsLocationProvider.instance = null;
		AlertBootReceiver.installed = false;
		setField(ConnectivityCheck.class, "lastCheck", null);
		// the device's media player reads an audio file's duration from the file (or stream) it is given
		ShadowMediaPlayer.setMediaInfoProvider(AppDriver::audioInfo);
	}

	/** Audio at 128 kbit/s: its duration from its size, on disk or as the server sends it; none when there is no file. */
	private static ShadowMediaPlayer.MediaInfo audioInfo(DataSource source) {
		// The path or URL is read through reflection from the DataSource's "dataSource" field. For
		// a URL the size comes from the response's content length when the answer is 200; for a
		// local file it is the file's length; otherwise it stays -1.
		String where = (String) field(source, "dataSource");
		long bytes = -1;
		try {
			if (where.matches("https?://.*")) {
				HttpURLConnection c = (HttpURLConnection) new URL(where).openConnection();
				bytes = c.getResponseCode() == 200 ? c.getContentLengthLong() : -1;
				c.disconnect();
			} else if (new File(where).isFile()) {
				bytes = new File(where).length();
			}
		} catch (Exception e) {
			// no such stream
		}
		// At 128 kbit/s, 16 bytes play per millisecond: a 480,000-byte file gives 30,000 ms. A
		// size of zero or less gives no media info.
		return bytes > 0 ? new ShadowMediaPlayer.MediaInfo((int) (bytes / 16), 0) : null;
	}

	/** A new user's first start: the show is chosen by its abbreviation, then the app syncs and shows its home screen. */
	public AppDriver firstStart(String abbreviation) {
		// Launching shows the abbreviation prompt; typing and tapping OK each settle before the
		// next step.
		launch();
		type("Show Abbreviation", abbreviation);
		return tap("OK");
	}

	/** Android starts the app's launcher Activity. */
	public AppDriver launch() {
		return launch(new Intent(app, LaunchScreen.class));
	}

	public AppDriver launch(Intent intent) {
		// Launched Activities get request code -1, so their results go nowhere.
		push(intent);
		return settle();
	}

	/** Closes every screen of the app and starts it again; what the app stored stays. */
	public AppDriver restart() {
		quit();
		return launch();
	}

	/** Closes every screen of the app, as when its process ends; what it stored stays. */
	public void quit() {
		while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
		requestCodes.clear();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper and follows started and finished Activities until the app is quiet. */
	public AppDriver settle() {
		// The loop ends once nothing has changed for 800 ms of real time: the same stack,
		// finishing flags, dialog and toast, with the looper idle. It never ends on LaunchScreen
		// without a dialog, only at the 60 s deadline.
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 60000;
		String last = state();
		while (System.currentTimeMillis() < deadline) {
			// Advances the main looper's clock by 100 ms and runs every task due in that time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			follow();
			String now = state();
			if (!now.equals(last) || !shadowOf(Looper.getMainLooper()).isIdle()) {
				last = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 800 && !(current() instanceof LaunchScreen && openDialog() == null)) {
				break;
			}
			SystemClock.sleep(0);
			try {
				// Real time passes between rounds so the app's background threads (network,
				// downloads) can make progress.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		return this;
	}

	private String state() {
		StringBuilder s = new StringBuilder();
		// Each Activity's identity string plus its finishing flag, so a new, replaced or finishing
		// screen changes the snapshot.
		for (ActivityController<? extends Activity> c : stack) s.append(c.get()).append(c.get().isFinishing());
		s.append(openDialog()).append(ShadowToast.getLatestToast());
		return s.toString();
	}

	private void follow() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
			int requestCode = -1;
			// The started-for-result queue is only peeked, and consumed when its head is this very
			// intent object; other starts get -1 and later hand back no result.
			if (forResult != null && forResult.intent == next) {
				requestCode = shadowOf(app).getNextStartedActivityForResult().requestCode;
			}
			push(next, requestCode);
		}
		// Stops are handled before starts, so a stop and a start queued in the same round end the
		// old instance and create a fresh one.
		while ((next = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(next.getComponent().getClassName());
			if (c != null) c.destroy();
		}
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// Android creates a service once and hands it each start
			ServiceController<? extends Service> c = services.get(next.getComponent().getClassName());
			if (c == null) {
				try {
					c = Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(next.getComponent().getClassName(), c);
			}
			c.withIntent(next).startCommand(0, services.size());
		}
		// Walks from the top down so removing index i cannot shift the entries still to be
		// checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).get().isFinishing()) pop(i);
		}
	}

	private void push(Intent intent) {
		push(intent, -1);
	}

	private void push(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		ActivityInfo info = null;
		// An intent without a component is resolved through the package manager, and only a match
		// among the app's own classes is made explicit; anything else counts as a hand-off to
		// another app.
		if (component == null) {
			ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
			if (resolved != null && resolved.activityInfo.name.startsWith("com.talnora.android.followme")) {
				info = resolved.activityInfo;
				component = new ComponentName(info.packageName, info.name);
				intent.setComponent(component);
			}
		}
		if (component == null) {
			outside.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity top = current();
		// Clearing the task destroys the whole stack and hands back no results.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
			requestCodes.clear();
			top = null;
		} else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i) {
						destroy(stack.remove(stack.size() - 1));
						requestCodes.remove(requestCodes.size() - 1);
					}
					top = current();
					break;
				}
			}
		}
		// A singleTop Activity already on top receives the intent through onNewIntent instead of a
		// second instance.
		if (top != null && top.getClass() == cls && launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TOP) {
			stack.get(stack.size() - 1).newIntent(intent);
			return;
		}
		// Android's order: the old top pauses, the new one is created, started and resumed by
		// setup, and only then the old one stops.
		if (top != null && !top.isFinishing()) stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		if (top != null && !top.isFinishing()) stack.get(stack.size() - 1).stop();
		stack.add(controller);
		requestCodes.add(requestCode);
	}

	private int launchMode(ComponentName component) {
		try {
			return app.getPackageManager().getActivityInfo(component, 0).launchMode;
		} catch (Exception e) {
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	private void pop(int index) {
		ActivityController<? extends Activity> finished = stack.remove(index);
		// The request code comes off at the same index to keep both lists aligned.
		int requestCode = requestCodes.remove(index);
		boolean wasTop = index == stack.size();
		if (wasTop) finished.pause();
		// A result goes to the Activity directly below, and only when the finished one was started
		// for a result.
		if (index > 0 && requestCode >= 0) {
			shadowOf(stack.get(index - 1).get()).callOnActivityResult(requestCode, shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
		}
		// When the finished one was on top, the one now on top goes through restart, start and
		// resume, after it has received any result.
		if (wasTop && !stack.isEmpty() && !current().isFinishing()) stack.get(stack.size() - 1).restart().start().resume();
		destroy(finished);
	}

	private void destroy(ActivityController<? extends Activity> c) {
		try {
			// Activities in any state are driven to destroyed; one that never reached a state
			// throws when moved through it, and that is ignored.
			c.pause().stop().destroy();
		} catch (RuntimeException alreadyGone) {
			// an Activity that never got past a state throws when moved through it
		}
	}

	/** The dialog on top, if one shows. */
	public Dialog openDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Taps the first thing that shows the text: a dialog's button or list item, a view, a list row, an action bar or menu item, a link in a page. */
	public AppDriver tap(String text) {
		if (!tapSomewhere(text)) throw new AssertionError("Nothing shows \"" + text + "\" on\n" + describe());
		return settle();
	}

	/**
	 * A showing dialog takes every tap: its buttons, then its list items, then any view in it.
	 * Without a dialog the Activity's views are tried first and then its options menu.
	 */
	private boolean tapSomewhere(String text) {
		Dialog d = openDialog();
		if (d != null) {
			if (d instanceof AlertDialog) {
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
					Button b = ((AlertDialog) d).getButton(which);
					if (b != null && b.getVisibility() == View.VISIBLE && text.equals(b.getText().toString())) {
						return b.performClick();
					}
				}
				CharSequence[] items = shadowOf((AlertDialog) d).getItems();
				for (int i = 0; items != null && i < items.length; i++) {
					if (text.equals(items[i].toString())) {
						shadowOf((AlertDialog) d).clickOnItem(i);
						return true;
					}
				}
			}
			return tapIn(d.getWindow().getDecorView(), text);
		}
		Activity a = current();
		return tapIn(a.getWindow().getDecorView(), text) || tapMenu(a, text);
	}

	/**
	 * The first pass covers lists, action bars, page links and clickable views with exactly this
	 * text; the second finds any view with the text and clicks its nearest ancestor that has a
	 * click listener.
	 */
	private boolean tapIn(View root, String text) {
		for (View v : views(root)) {
			if (v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				ListAdapter adapter = (ListAdapter) list.getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					// Rows are built fresh through the adapter, so rows scrolled off screen can be
					// tapped too; the row handed to performItemClick is that fresh view.
					View row = adapter.getView(i, null, list);
					// a button in the row (or in a list header) takes the finger, not the row
					for (View b : views(row)) {
						if (b instanceof Button && b.getVisibility() == View.VISIBLE && b.isEnabled() && b.hasOnClickListeners() && text.equals(textOf(b))) {
							return b.performClick();
						}
					}
					// Disabled positions, such as a header added as not selectable, are never
					// clicked as rows.
					if (adapter.isEnabled(i) && texts(row).contains(text)) {
						list.performItemClick(row, i, adapter.getItemId(i));
						return true;
					}
				}
			} else if (v instanceof ActionBar) {
				if (tapActionBar((ActionBar) v, text)) return true;
			} else if (v instanceof WebView) {
				// Captures each link's href and its inner HTML; the inner HTML is compared as
				// plain text, and "&amp;" in the href is restored to "&" before following it.
				Matcher m = Pattern.compile("<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(page((WebView) v));
				while (m.find()) {
					if (plain(m.group(2)).equals(text)) {
						openLink((WebView) v, m.group(1).replace("&amp;", "&"));
						return true;
					}
				}
			} else if (text.equals(textOf(v)) && (v.isClickable() || v.hasOnClickListeners())) {
				return v.performClick();
			}
		}
		for (View v : views(root)) {
			if (text.equals(textOf(v))) {
				for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
					if (p.hasOnClickListeners()) return p.performClick();
				}
			}
		}
		return false;
	}

	/** Follows a link of a page as the WebView would: the app's client decides first. */
	public void openLink(WebView web, String url) {
		ShadowWebView shadow = shadowOf(web);
		// The page's WebViewClient decides first; the WebView loads the URL itself only when there
		// is no client or the client declines it.
		if (shadow.getWebViewClient() == null || !shadow.getWebViewClient().shouldOverrideUrlLoading(web, url)) {
			web.loadUrl(url);
		}
	}

	private boolean tapActionBar(ActionBar bar, String text) {
		// Drawing makes the bar fill in its right button widths, which are then read through
		// reflection; the bitmap is at least 480 by 48 so a bar never laid out still draws.
		bar.draw(new Canvas(Bitmap.createBitmap(Math.max(bar.getWidth(), 480), Math.max(bar.getHeight(), 48), Bitmap.Config.ARGB_8888)));
		List<?> buttons = (List<?>) field(bar, "rightButtons");
		List<?> descriptions = (List<?>) field(bar, "rightButtonDescriptions");
		@SuppressWarnings("unchecked")
		List<Integer> widths = (List<Integer>) field(bar, "rightButtonWidths");
		float x = bar.getWidth();
		// Right buttons are laid out from the right edge leftwards: in a 480-wide bar with widths
		// [60, 80], button 1 spans 400 to 480 and button 0 spans 340 to 400, and each is touched
		// at its middle.
		for (int i = buttons.size() - 1; i >= 0; i--) {
			x -= widths.get(i);
			Object b = buttons.get(i);
			boolean described = i < descriptions.size() && text.equals(descriptions.get(i));
			// A button matches by its localized label, by its description, or by "#" and its
			// index; "#-1" picks the left button.
			if (b instanceof String && text.equals(SyncEngine.localizeString(app, (String) b)) || described || text.equals("#" + i)) {
				touch(bar, x + widths.get(i) / 2f);
				return true;
			}
		}
		Object left = field(bar, "leftButton");
		if (left instanceof String && text.equals(SyncEngine.localizeString(app, (String) left)) || text.equals("#-1") && left != null) {
			touch(bar, 1);
			return true;
		}
		return false;
	}

	private static void touch(View v, float x) {
		// Only a finger lift is sent, at half the view's height.
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0);
		v.onTouchEvent(up);
		up.recycle();
	}

	private boolean tapMenu(Activity a, String text) {
		// The menu is rebuilt each time through onCreateOptionsMenu and onPrepareOptionsMenu, so
		// it reflects the screen's current state.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle() != null && text.equals(item.getTitle().toString())) {
				return a.onOptionsItemSelected(item);
			}
		}
		return false;
	}

	/** Presses and holds the first list row that shows the text (a long press). */
	public AppDriver press(String text) {
		Dialog d = openDialog();
		View root = d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
		for (View v : views(root)) {
			// Only lists that have a long-click listener are searched.
			if (v instanceof AdapterView && ((AdapterView<?>) v).getOnItemLongClickListener() != null) {
				AdapterView<?> list = (AdapterView<?>) v;
				ListAdapter adapter = (ListAdapter) list.getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					if (adapter.isEnabled(i) && texts(adapter.getView(i, null, list)).contains(text)) {
						list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(i, null, list), i, adapter.getItemId(i));
						return settle();
					}
				}
			}
		}
		throw new AssertionError("No row \"" + text + "\" to press on\n" + describe());
	}

	/** Taps the row at this position of the first list on the screen (for rows that show only a picture). */
	public AppDriver tapRow(int position) {
		// Uses the first list in views order, on the Activity even when a dialog shows.
		AdapterView<?> list = find(current().getWindow().getDecorView(), AdapterView.class);
		View row = ((ListAdapter) list.getAdapter()).getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return settle();
	}

	/** Touches the view with this id name and keeps the finger on it for the given time before letting go. */
	public AppDriver hold(String idName, long millis) {
		for (View v : views(current().getWindow().getDecorView())) {
			if (idName.equals(idName(v)) && v.isShown()) {
				long t = SystemClock.uptimeMillis();
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				// Advancing the looper between press and lift lets timed callbacks, such as
				// long-press detection, run while the finger is down.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
				t = SystemClock.uptimeMillis();
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
				return settle();
			}
		}
		throw new AssertionError("No view \"" + idName + "\" on\n" + describe());
	}

	/** Pulls the screen's pull-to-refresh list down from its top by a thumb's length and lets go. */
	public AppDriver pull() {
		PullToRefreshBase<?> view = find(current().getWindow().getDecorView(), PullToRefreshBase.class);
		if (view == null) throw new AssertionError("Nothing to pull on\n" + describe());
		float x = view.getWidth() / 2f;
		// Ten moves of 20 dp, 20 ms apart, pull 200 dp in all: at density 2 that is 40 px a move
		// and 400 px overall, with the lift at 220 ms.
		float step = 20 * view.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 1 + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 1 + 10 * step, 0));
		return settle();
	}

	/** Taps the first block a schedule view draws with the given name, e.g. a free meeting slot ("Available"). */
	public AppDriver tapScheduleItem(String name) {
		ScheduleView view = find(current().getWindow().getDecorView(), ScheduleView.class);
		if (view == null) throw new AssertionError("No schedule on\n" + describe());
		// Drawing fills the view's cache with its blocks and their rectangles; each block is
		// tapped at its centre.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888)));
		for (ScheduleView.ScheduleItem item : view.cache == null ? new ArrayList<ScheduleView.ScheduleItem>() : view.cache) {
			if (name.equals(item.name)) {
				MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, item.rect.centerX(), item.rect.centerY(), 0);
				MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, item.rect.centerX(), item.rect.centerY(), 0);
				view.onTouchEvent(down);
				view.onTouchEvent(up);
				down.recycle();
				up.recycle();
				return settle();
			}
		}
		throw new AssertionError("The schedule shows no \"" + name + "\" on\n" + describe());
	}

	/** Touches a view at a point (in the view) and holds until the view takes it as a long press, then lets go. */
	public AppDriver touchAndHold(View v, float x, float y) {
		long down = SystemClock.uptimeMillis();
		MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		v.dispatchTouchEvent(press);
		press.recycle();
		// Waits past the long-press timeout plus the tap timeout, with a 100 ms margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
		MotionEvent release = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(release);
		release.recycle();
		return settle();
	}

	/** Types into the field whose hint, text or id name is the given one. */
	public AppDriver type(String field, String value) {
		Dialog d = openDialog();
		View root = d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
		for (View v : views(root)) {
			// Only shown fields are matched, by hint or by id name; a field's current text is not
			// compared.
			if (v instanceof EditText && v.isShown() && (field.equals(String.valueOf(((EditText) v).getHint())) || field.equals(idName(v)))) {
				((EditText) v).setText(value);
				return settle();
			}
		}
		throw new AssertionError("No field \"" + field + "\" on\n" + describe());
	}

	/** Taps the shown view with the given id name, for views that show no text (a picture button). */
	public AppDriver tapView(String idName) {
		Dialog d = openDialog();
		View root = d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
		for (View v : views(root)) {
			if (v.isShown() && idName.equals(idName(v))) {
				v.performClick();
				return settle();
			}
		}
		throw new AssertionError("No view \"" + idName + "\" on\n" + describe());
	}

	/** Another app (a picker) hands back its answer to what the screen on top asked of it for a result. */
	public AppDriver answer(Intent request, int resultCode, Intent data) {
		// Delivers the result to the Activity on top for that request, as if the other app had
		// finished.
		shadowOf(current()).receiveResult(request, resultCode, data);
		return settle();
	}

	/** The last intent the app handed to another app. */
	public Intent lastOutside() {
		return outside.isEmpty() ? null : outside.get(outside.size() - 1);
	}

	/** Picks the item with that title in the context menu that shows (as a long press opens it). */
	public AppDriver contextItem(String title) {
		Dialog d = openDialog();
		// Only an AlertDialog's list is searched, and only items that are MenuItems match.
		ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MenuItem && title.equals(String.valueOf(((MenuItem) item).getTitle()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return settle();
			}
		}
		throw new AssertionError("No menu item \"" + title + "\" on\n" + describe());
	}

	/** Picks the item that shows the text in a drop-down list (Spinner) on the screen or dialog. */
	public AppDriver select(String text) {
		Dialog d = openDialog();
		View root = d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
		for (View v : views(root)) {
			if (v instanceof Spinner && v.isShown() && ((Spinner) v).getAdapter() != null) {
				Spinner spinner = (Spinner) v;
				for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
					if (texts(spinner.getAdapter().getView(i, null, spinner)).contains(text)) {
						spinner.setSelection(i);
						return settle();
					}
				}
			}
		}
		throw new AssertionError("No list offers \"" + text + "\" on\n" + describe());
	}

	/** Opens one of the app's own scheme links the way LaunchScreen's launch_uri does. */
	public AppDriver open(String uri) {
		// Uses the Activity on top as context when one exists, else the application.
		FMUriLauncher.launchUri(current() != null ? current() : app, Uri.parse(uri));
		return settle();
	}

	public AppDriver back() {
		// A showing dialog takes the Back press before the Activity.
		Dialog d = openDialog();
		if (d != null) {
			d.onBackPressed();
		} else if (current() != null) {
			current().onBackPressed();
		}
		return settle();
	}

	/** What the screen shows: activity, dialog, texts, list rows, a page's text and the latest toast. */
	public String describe() {
		StringBuilder s = new StringBuilder();
		Activity a = current();
		s.append("Screen: ").append(a == null ? "(app closed)" : a.getClass().getSimpleName()).append('\n');
		if (a != null) {
			ActionBar bar = find(a.getWindow().getDecorView(), ActionBar.class);
			if (bar != null && field(bar, "text") != null) s.append("Title: ").append(field(bar, "text")).append('\n');
			describe(a.getWindow().getDecorView(), s);
		}
		Dialog d = openDialog();
		if (d != null) {
			s.append("Dialog:");
			if (d instanceof AlertDialog) {
				if (shadowOf((AlertDialog) d).getTitle() != null) s.append(" [").append(shadowOf((AlertDialog) d).getTitle()).append(']');
				if (shadowOf((AlertDialog) d).getMessage() != null) s.append(' ').append(shadowOf((AlertDialog) d).getMessage());
			}
			s.append('\n');
			describe(d.getWindow().getDecorView(), s);
		}
		Toast t = ShadowToast.getLatestToast();
		// The same toast object is reported only once across calls.
		if (t != null && t != lastToast) s.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		lastToast = t;
		return s.toString();
	}

	private void describe(View root, StringBuilder s) {
		for (View v : views(root)) {
			if (!v.isShown()) continue;
			if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
				AdapterView<?> list = (AdapterView<?>) v;
				ListAdapter adapter = (ListAdapter) list.getAdapter();
				// At most 40 rows of each list are described.
				for (int i = 0; i < adapter.getCount() && i < 40; i++) {
					List<String> row = texts(adapter.getView(i, null, list));
					if (!row.isEmpty()) s.append("  row: ").append(String.join(" | ", row)).append('\n');
				}
			} else if (v instanceof WebView) {
				String text = plain(shown((WebView) v));
				s.append("  page: ").append(text.length() > 2000 ? text.substring(0, 2000) + "..." : text).append('\n');
			} else if (textOf(v) != null && textOf(v).length() > 0 && !inList(v)) {
				s.append("  ").append(v instanceof EditText ? "field " + hintOf(v) + ": " : "").append(textOf(v)).append('\n');
			}
		}
	}

	private static String hintOf(View v) {
		return "[" + (((EditText) v).getHint() != null ? ((EditText) v).getHint() : "") + "]";
	}

	private static boolean inList(View v) {
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
			if (p instanceof AdapterView) return true;
		}
		return false;
	}

	/** The HTML a WebView was last given. */
	public static String page(WebView web) {
		ShadowWebView shadow = shadowOf(web);
		// Order of preference: HTML given with a base URL, then plain HTML data, then the last URL
		// loaded, else an empty string.
		if (shadow.getLastLoadDataWithBaseURL() != null) return shadow.getLastLoadDataWithBaseURL().data;
		if (shadow.getLastLoadData() != null) return shadow.getLastLoadData().data;
		return shadow.getLastLoadedUrl() != null ? shadow.getLastLoadedUrl() : "";
	}

	/**
	 * What a WebView shows: the HTML it was given, or for a URL the URL and the text of the page it loads (fetched
	 * once per load, as the WebView loads it; a page that cannot be had, or is no text, shows as its URL).
	 */
	private String shown(WebView web) {
		String page = page(web);
		if (!page.matches("https?://\\S+")) return page;
		String key = System.identityHashCode(web) + " " + page;
		if (!loaded.containsKey(key)) {
			// The URL is stored before the fetch, so a failed or non-text answer shows as the URL
			// and is not fetched again.
			loaded.put(key, page);
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
				// Only answers below 400 with a text content type have their body shown.
				if (c.getResponseCode() < 400 && c.getContentType() != null && c.getContentType().startsWith("text/")) {
					try (InputStream in = c.getInputStream()) {
						loaded.put(key, page + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			} catch (Exception e) {
				// the page shows as its URL
			}
		}
		return loaded.get(key);
	}

	public static String plain(String html) {
		// Scripts and styles are removed with their contents, then every tag, two entities are
		// replaced and whitespace is collapsed: "<b>Hi</b>&nbsp;&amp; you" becomes "Hi & you".
		return html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replace("&nbsp;", " ")
				.replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}

	/** Saves a picture of the screen as a PNG. */
	public void shot(String file) throws Exception {
		View v = openDialog() != null ? openDialog().getWindow().getDecorView() : current().getWindow().getDecorView();
		// A screen that has not been laid out has no size to draw, and nothing is saved.
		if (v.getWidth() == 0 || v.getHeight() == 0) return;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static List<View> views(View root) {
		List<View> all = new ArrayList<View>();
		all.add(root);
		for (int i = 0; i < all.size(); i++) {
			View v = all.get(i);
			// Breadth first from the root. Lists and WebViews are not entered: list rows are read
			// through adapters and pages through their HTML.
			if (v instanceof ViewGroup && !(v instanceof AdapterView) && !(v instanceof WebView)) {
				for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
			}
		}
		return all;
	}

	public static <T extends View> T find(View root, Class<T> type) {
		for (View v : views(root)) {
			// Returns the first match in views order, or null.
			if (type.isInstance(v)) return type.cast(v);
		}
		return null;
	}

	/** The texts a view (and its children) show. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (View v : views(root)) {
			String t = textOf(v);
			// Only the view's own visibility is checked, not its parents'.
			if (t != null && t.length() > 0 && v.getVisibility() == View.VISIBLE) texts.add(t);
		}
		return texts;
	}

	private static String textOf(View v) {
		if (v instanceof CustomButton) {
			// CustomButton's text is read from its "text" field through reflection.
			Object t = field(v, "text");
			return t == null ? null : t.toString();
		}
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	private String idName(View v) {
		try {
			// Views without an id, or whose id is not a resource, have no name.
			return v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void setField(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// Only static fields: the value is set with a null instance.
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object field(Object o, String name) {
		// Walks up the superclasses to the first declaring class; null when none declares the
		// field, the same as a field holding null.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}
}
