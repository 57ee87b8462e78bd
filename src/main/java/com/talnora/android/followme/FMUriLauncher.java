package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.talnora.android.followme.scanner.ActivityCapture;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Opens the app's own links, "<scheme>://<host>?<parameters>", where the scheme is the app's URL
 * scheme or the show abbreviation (QR codes), and the host names a screen or an action. Dashboard
 * and home buttons name their targets by the same hosts. Links of other schemes are logged and
 * handed to the system, after a web link was matched against the handout, video and document
 * tables.
 *
 * As an activity it receives the VIEW intents of the app's scheme: it dispatches the link when the
 * app is running, or hands it to LaunchScreen ("launch_uri") to open once the show is loaded.
 */
public class FMUriLauncher extends Activity {

	/** The request code under which MyProfile answers a treasure hunt code; its result holds the link to replay. */
	static final int REQUEST_HUNT_PROFILE = 1;
	/** MyProfile's result code when the profile is complete; the extra "uri" holds the hunt link. */
	static final int RESULT_HUNT_CODE = 1;

	/**
	 * Set by huntCodeIntent while MyProfile is open for a hunt code. It keeps this activity until
	 * onActivityResult.
	 */
	private boolean waitingForProfile = false;
	/** Set when the link was dispatched here: a dialog it opened must stay until it is closed. */
	private boolean finishWhenIdle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();
		if (uri != null) {
			if (SyncEngine.slug(this).length() > 0 && ShellUtils.canShellHandleUri(this, uri)) {
				// A link to one of the group's shows switches the shell to that show first
				ShellUtils.launchUri(this, uri);
			} else if (!isAppInitialized(this)) {
				// LaunchScreen syncs and loads the show, then opens the link itself, with no
				// dashboard underneath
				Intent i = new Intent(this, LaunchScreen.class);
				i.putExtra("launch_uri", uri.toString());
				startActivity(i);
			} else {
				// launchUri may already have set waitingForProfile, which the check below
				// respects.
				launchUri(this, uri);
				finishWhenIdle = true;
			}
		}

		// A hunt code that needs the profile keeps this activity until MyProfile answers
		if (!finishWhenIdle && !waitingForProfile) {
			finish();
		}
	}

	/**
	 * After a dispatch this activity regains the focus once a dialog the link opened (a handout's
	 * choices, say) is closed, or at once when there was none.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns as soon as nothing the link opened covers this window.
		if (hasFocus && finishWhenIdle && !waitingForProfile) {
			finish();
		}
	}

	/** The link opened another screen. */
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping means the link's screen now covers this one, so this activity has nothing left
		// to do.
		if (finishWhenIdle && !waitingForProfile) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_HUNT_PROFILE) {
			// Cleared before the replay: if the profile is still incomplete, the replay sets it
			// again and the activity stays.
			waitingForProfile = false;
			// The profile is complete now, so the replayed link records the code
			if (resultCode == RESULT_HUNT_CODE && data != null && data.getStringExtra("uri") != null) {
				launchUri(this, Uri.parse(data.getStringExtra("uri")));
			}
			if (!waitingForProfile) {
				finish();
			}
		}
	}

	/**
	 * The app is running with a loaded show: LaunchScreen has run in this process and the show's
	 * database and config are present.
	 */
	static boolean isAppInitialized(Context ctx) {
		String abbreviation = SyncEngine.abbreviation(ctx);
		// The cheap checks come first. isValidDatabase and the show record read from disk.
		return abbreviation != null && abbreviation.length() > 0
				&& LaunchScreen.getContext() != null
				&& FMDatabase.isValidDatabase(ctx)
				&& SyncEngine.getShowRecord(ctx, false, false) != null;
	}

	public static void launchUri(Context ctx, Uri uri) {
		launchUri(ctx, uri, null);
	}

	/**
	 * secondaryId (the screen's secondary id) is logged with a link's "url" parameter.
	 */
	public static void launchUri(Context ctx, Uri uri, String secondaryId) {
		if (ctx == null || uri == null) {
			return;
		}
		try {
			String scheme = uri.getScheme();
			// A null scheme goes to launchOtherUri, which opens nothing for it.
			if (scheme != null && isOwnScheme(ctx, scheme)) {
				startIntent(ctx, intentForOwnUri(ctx, uri, secondaryId));
			} else {
				launchOtherUri(ctx, uri, secondaryId);
			}
		} catch (RuntimeException e) {
			// A link can come from a scanned code and name rows this show does not have
			e.printStackTrace();
		}
	}

	static boolean isOwnScheme(Context ctx, String scheme) {
		if (scheme.equals(SyncEngine.urlscheme(ctx))) {
			return true;
		}
		String abbreviation = SyncEngine.abbreviation(ctx);
		return abbreviation != null && abbreviation.length() > 0 && scheme.equalsIgnoreCase(abbreviation);
	}

	/**
	 * Starts an intent that names a screen or an action; the null and empty intents handlers return
	 * (nothing found, or they showed their own dialog) start nothing.
	 */
	private static void startIntent(Context ctx, Intent i) {
		// Handlers return new Intent() when they handled the link themselves (a dialog, a toast).
		// It has neither component nor action, so nothing starts.
		if (i == null || (i.getComponent() == null && i.getAction() == null)) {
			return;
		}
		if (!(ctx instanceof Activity)) {
			// Starting an activity from a context that is not an activity needs
			// FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static String param(HashMap<String, String> params, String name) {
		String value = params.get(name);
		// An empty parameter counts as missing, so "?event=" behaves like no event.
		if (value == null || value.length() == 0) {
			return null;
		}
		return value;
	}

	/**
	 * The intent for one of the app's own links, or null when it names nothing this show has.
	 */
	static Intent intentForOwnUri(Context ctx, Uri uri, String secondaryId) {
		String host = uri.getHost();
		if (host == null) {
			return null;
		}
		HashMap<String, String> params = Utils.getUriParameters(ctx, uri);
		if (params == null) {
			// An empty map keeps every params.get below from failing.
			params = new HashMap<String, String>();
		}
		// Logs the link's "url" parameter, if any
		Uri url = UserDatabase.logUrl(ctx, uri, secondaryId);

		// Hosts match in any case. An unknown host falls through to null.
		if (host.equalsIgnoreCase("event")) {
			return eventIntent(ctx, param(params, "event"));
		} else if (host.equalsIgnoreCase("events")) {
			return eventsIntent(ctx, param(params, "track"), param(params, "type"));
		} else if (host.equalsIgnoreCase("exhibitors")) {
			return Exhibitors.handleExhibitorsAction(ctx, params);
		} else if (host.equalsIgnoreCase("exhibitor")) {
			if (param(params, "exhibitor") == null) {
				return null;
			}
			return ExhibitorDetail.handleExhibitorAction(ctx, params);
		} else if (host.equalsIgnoreCase("handout")) {
			return handoutIntent(ctx, param(params, "type"), param(params, "url"));
		} else if (host.equalsIgnoreCase("map")) {
			if (param(params, "map") == null) {
				return Places.handlePlacesAction(ctx, params);
			}
			return Places.handleMapAction(ctx, param(params, "map"), param(params, "booth"));
		} else if (host.equalsIgnoreCase("places") || host.equalsIgnoreCase("maps")) {
			return Places.handlePlacesAction(ctx, params);
		} else if (host.equalsIgnoreCase("speaker")) {
			if (param(params, "speaker") == null) {
				return null;
			}
			return SpeakerDetailHTML.handleSpeakerAction(ctx, params);
		} else if (host.equalsIgnoreCase("speakers")) {
			return Speakers.handleSpeakersAction(ctx, params);
		} else if (host.equalsIgnoreCase("paper")) {
			// The paper's address is not encoded, so it is everything after "url="
			String link = uri.toString();
			int start = link.indexOf("url=");
			return paperIntent(ctx, start < 0 ? null : link.substring(start + "url=".length()));
		} else if (host.equalsIgnoreCase("survey")) {
			if (param(params, "survey") == null) {
				return null;
			}
			ArrayList<String> surveys = new ArrayList<String>(1);
			surveys.add(params.get("survey"));
			Intent i = new Intent(ctx, SurveyActivity.class);
			i.putExtra("surveys", surveys);
			if (param(params, "otherId") != null) {
				i.putExtra("otherId", params.get("otherId"));
			}
			return i;
		} else if (host.equalsIgnoreCase("huntCode")) {
			return huntCodeIntent(ctx, uri, param(params, "hunt"), param(params, "code"));
		} else if (host.equalsIgnoreCase("alert")) {
			if (param(params, "alert") == null) {
				return null;
			}
			return AlertDetail.handleAlertAction(ctx, params);
		} else if (host.equalsIgnoreCase("alerts")) {
			return new Intent(ctx, Alerts.class);
		} else if (host.equalsIgnoreCase("product")) {
			return productIntent(ctx, param(params, "product"));
		} else if (host.equalsIgnoreCase("products")) {
			return Products.handleProductAction(ctx, params);
		} else if (host.equalsIgnoreCase("video")) {
			return videoIntent(ctx, param(params, "url"));
		} else if (host.equalsIgnoreCase("qrLead")) {
			return qrLeadIntent(ctx, params);
		} else if (host.equalsIgnoreCase("url") || host.equalsIgnoreCase("web")) {
			// A null url means there was no "url" parameter to open.
			if (url == null) {
				return null;
			}
			// With a title the page opens in the app's web view; without one the system opens it.
			if (param(params, "title") != null) {
				Intent i = new Intent(ctx, SimpleWebView.class);
				i.putExtra("url", url.toString());
				i.putExtra("title", params.get("title"));
				return i;
			}
			return new Intent(Intent.ACTION_VIEW, url);
		} else if (host.equalsIgnoreCase("abstracts")) {
			// While abstracts are locked, only the dialog appears and nothing starts.
			if (!AbstractsList.areAbstractsUnlocked(ctx)) {
				AbstractsList.showUnlockDialog(ctx);
				return null;
			}
			return AbstractsList.handleAbstractsAction(ctx, params);
		} else if (host.equalsIgnoreCase("abstract")) {
			// The paper must exist before the lock check, so a link to an unknown paper shows no
			// unlock dialog.
			if (param(params, "abstract") == null
					|| !FMDatabase.queryHasResults(ctx, "SELECT rowid FROM papers WHERE serverId = ?", new String[] { params.get("abstract") })) {
				return null;
			}
			if (!AbstractsList.areAbstractsUnlocked(ctx)) {
				AbstractsList.showUnlockDialog(ctx);
				return null;
			}
			return new Intent(ctx, AbstractDetail.class).putExtra("serverId", params.get("abstract"));
		} else if (host.equalsIgnoreCase("people")) {
			return People.handlePeopleAction(ctx);
		} else if (host.equalsIgnoreCase("localbusinesses")) {
			return LocalBusinesses.handleEventsAction(ctx, params);
		} else if (host.equalsIgnoreCase("news")) {
			return News.handleNewsAction(ctx, params);
		} else if (host.equalsIgnoreCase("specialOffers")) {
			return SpecialOffers.handleSpecialOffersAction(ctx, params);
		} else if (host.equalsIgnoreCase("captureLead")) {
			if (param(params, "badgeId") == null) {
				return new Intent(ctx, CaptureLeads.class);
			}
			return CaptureLeads.handleCaptureLeadAction(ctx, params);
		} else if (host.equalsIgnoreCase("leads")) {
			return new Intent(ctx, Leads.class);
		} else if (host.equalsIgnoreCase("ars")) {
			// Ars opens its own screen, so nothing is returned to start.
			Ars.handleArsAction(ctx);
			return null;
		} else if (host.equalsIgnoreCase("document")) {
			if (param(params, "url") == null) {
				return null;
			}
			return ShowDocuments.handleDocumentAction(ctx, params.get("url"));
		} else if (host.equalsIgnoreCase("documents")) {
			String type = param(params, "type");
			// Without a type, the list shows "document" entries.
			return new Intent(ctx, ShowDocuments.class).putExtra("type", type != null ? type : "document");
		} else if (host.equalsIgnoreCase("message")) {
			if (param(params, "message") == null) {
				return null;
			}
			return new Intent(ctx, MessageDetail.class).putExtra("serverId", params.get("message"));
		} else if (host.equalsIgnoreCase("search")) {
			// query may be null here, since params.get is used rather than param.
			FMSearchableActivity.universalSearch(ctx, params.get("query"));
			return null;
		} else if (host.equalsIgnoreCase("screen")) {
			String name = param(params, "name");
			// Without a name, the dashboard screen is rendered.
			return new Intent(ctx, ScreenRenderer.class).putExtra("name", name != null ? name : "dashboard");
		} else if (host.equalsIgnoreCase("schedule")) {
			return new Intent(ctx, MySchedule.class);
		} else if (host.equalsIgnoreCase("library")) {
			return new Intent(ctx, Library.class);
		} else if (host.equalsIgnoreCase("photos")) {
			return new Intent(ctx, Photos.class);
		} else if (host.equalsIgnoreCase("social")) {
			return new Intent(ctx, SocialActivity.class);
		} else if (host.equalsIgnoreCase("guidedTours")) {
			return new Intent(ctx, GuidedToursList.class);
		} else if (host.equalsIgnoreCase("qrHistory")) {
			return new Intent(ctx, QRHistory.class);
		} else if (host.equalsIgnoreCase("scanner")) {
			return new Intent(ctx, ActivityCapture.class);
		} else if (host.equalsIgnoreCase("profile")) {
			return new Intent(ctx, MyProfile.class);
		} else if (host.equalsIgnoreCase("assets")) {
			return new Intent(ctx, Assets.class);
		} else if (host.equalsIgnoreCase("downloads")) {
			return new Intent(ctx, Downloads.class);
		}
		return null;
	}

	/**
	 * A schedule by its serverId; scanned codes may carry the schedule's rowid instead.
	 */
	private static Intent eventIntent(Context ctx, String event) {
		if (event == null) {
			return null;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("event", event);
		Intent i = EventDetail.handleEventAction(ctx, params);
		// The serverId is tried first. An all-digit value then counts as a rowid, but only when
		// that schedule exists.
		if (i == null && event.matches("\\d+")
				&& FMDatabase.queryHasResults(ctx, "SELECT rowid FROM schedules WHERE rowid = ?", new String[] { event })) {
			i = new Intent(ctx, EventDetail.class);
			i.putExtra("id", Long.parseLong(event));
		}
		return i;
	}

	/**
	 * A track link lists that track's sessions day by day; without one the track filter is offered
	 * when the show has tracks.
	 */
	private static Intent eventsIntent(Context ctx, String track, String type) {
		Intent i;
		if (track != null) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks WHERE serverId = ?", new String[] { track });
			// An unknown track opens nothing.
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			// Selected tracks are keyed by track type, "track" for tracks without one
			String trackType = c.isNull(0) || c.getString(0).length() == 0 ? "track" : c.getString(0);
			c.close();
			HashMap<String, String> selectedTracks = new HashMap<String, String>();
			selectedTracks.put(trackType, track);
			i = new Intent(ctx, Events.class);
			i.putExtra("selectedTracks", selectedTracks);
		} else if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM trackSessions LIMIT 1", null)) {
			i = new Intent(ctx, TracksFilterActivity.class);
		} else {
			i = new Intent(ctx, Events.class);
		}
		if (type != null) {
			i.putExtra("type", type);
		}
		return i;
	}

	private static Intent handoutIntent(Context ctx, String type, String url) {
		if (url == null) {
			return null;
		}
		// An explicit type picks the handler. Otherwise an exhibitor handout with this permalink
		// wins, and anything else goes to the event handler.
		if ("exhibitor".equals(type)) {
			return ExhibitorDetail.handleHandoutAction(ctx, url);
		} else if ("event".equals(type)) {
			return EventDetail.handleHandoutAction(ctx, url);
		}
		if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorHandouts WHERE permalink = ?", new String[] { url })) {
			return ExhibitorDetail.handleHandoutAction(ctx, url);
		}
		return EventDetail.handleHandoutAction(ctx, url);
	}

	/**
	 * A product by its serverId; ProductDetail takes the rowid.
	 */
	private static Intent productIntent(Context ctx, String product) {
		if (product == null) {
			return null;
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products WHERE serverId = ?", new String[] { product });
		Intent i = null;
		if (c.moveToFirst()) {
			i = new Intent(ctx, ProductDetail.class);
			i.putExtra("id", c.getLong(0));
		}
		c.close();
		return i;
	}

	/**
	 * An exhibitor's code offers one of its handouts, videos, products or itself, whichever the code
	 * names first in that order.
	 */
	private static Intent qrLeadIntent(Context ctx, HashMap<String, String> params) {
		if (param(params, "handout") != null) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT permalink FROM exhibitorHandouts WHERE serverId = ?", new String[] { params.get("handout") });
			String permalink = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			// An unknown handout serverId opens nothing.
			return permalink == null ? null : ExhibitorDetail.handleHandoutAction(ctx, permalink);
		} else if (param(params, "video") != null) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT permalink FROM exhibitorVideos WHERE serverId = ?", new String[] { params.get("video") });
			String permalink = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			// videoIntent returns null for an unknown video, since permalink is then null.
			return videoIntent(ctx, permalink);
		} else if (param(params, "product") != null) {
			return productIntent(ctx, params.get("product"));
		} else if (param(params, "exhibitor") != null) {
			return ExhibitorDetail.handleExhibitorAction(ctx, params);
		}
		return null;
	}

	/**
	 * A paper's full text: a downloadable paper is opened once downloaded, or queued with the
	 * abstracts downloads; any other is opened by the system.
	 */
	private static Intent paperIntent(Context ctx, String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		String serverId = null;
		String name = null;
		boolean isDownload = false;
		Cursor paper = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, fullPaperIsDownload FROM papers WHERE fullPaper = ?", new String[] { url });
		if (paper.moveToFirst()) {
			serverId = paper.getString(0);
			name = paper.getString(1);
			// A NULL fullPaperIsDownload counts as not downloadable.
			isDownload = !paper.isNull(2) && paper.getInt(2) != 0;
		}
		paper.close();

		if (isDownload) {
			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, localPath FROM userDownloads WHERE url = ?", new String[] { url });
			try {
				if (dl.moveToFirst()) {
					// completed = 1 means the PDF is at localPath. A row without it means the
					// download is still running.
					if (!dl.isNull(0) && dl.getInt(0) == 1) {
						UserDatabase.logAction(ctx, "Opening Abstract", serverId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.fromFile(new File(dl.getString(1))), "application/pdf");
						// The chooser lets the user pick the PDF viewer each time.
						return Intent.createChooser(i, "Open PDF:");
					}
					// still downloading
					return new Intent(ctx, Downloads.class);
				}
			} finally {
				dl.close();
			}
			// With no download row yet, the paper is queued now and the downloads screen shown.
			UserDatabase.logAction(ctx, "Downloading Abstract", serverId);
			DownloadsManager.addDownload(ctx, SyncEngine.localizeString(ctx, "Abstracts"), serverId, name, serverId, name, url);
			return new Intent(ctx, Downloads.class);
		}
		UserDatabase.logAction(ctx, "Opening Abstract Full Paper", serverId);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * A downloaded video plays in the app's player; an exhibitor's video that is not downloaded
	 * yet offers download and streaming; any other is streamed by the system.
	 */
	private static Intent videoIntent(final Context ctx, final String url) {
		if (url == null) {
			return null;
		}
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, localPath FROM userDownloads WHERE url = ?", new String[] { url });
		// Only a completed download plays locally, from its localPath.
		if (dl.moveToFirst() && !dl.isNull(0) && dl.getInt(0) == 1) {
			Intent i = new Intent(ctx, VideoPlayer.class);
			i.setData(Uri.parse(dl.getString(1)));
			dl.close();
			UserDatabase.logAction(ctx, "Opening Video", url);
			return i;
		}
		// A row that is not completed counts as a download in progress.
		boolean downloading = dl.getCount() > 0;
		dl.close();

		final Intent stream = new Intent(Intent.ACTION_VIEW);
		stream.setDataAndType(Uri.parse(url), "video/*");

		Cursor video = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT exhibitorVideos.serverId, exhibitorVideos.name, exhibitors.serverId, exhibitors.name FROM exhibitorVideos " +
				"INNER JOIN exhibitors ON exhibitors.rowid = exhibitorVideos.exhibitorId WHERE exhibitorVideos.permalink = ?", new String[] { url });
		// The choice dialog needs an activity context and an exhibitor video. Without either, the
		// link streams or shows its download.
		if (!video.moveToFirst() || !(ctx instanceof Activity)) {
			video.close();
			return downloading ? new Intent(ctx, Downloads.class) : stream;
		}
		final String videoId = video.getString(0);
		final String videoName = video.getString(1);
		final String exhibitorId = video.getString(2);
		final String exhibitorName = video.getString(3);
		video.close();
		// A video already downloading goes to the downloads screen instead of the dialog.
		if (downloading) {
			return new Intent(ctx, Downloads.class);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with ") + videoName + "?");
		builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(ctx, "Opening Exhibitor Video", exhibitorId, videoId);
				startIntent(ctx, stream);
			}
		});
		builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (SyncEngine.leadsPreventDownload(ctx)) {
					SyncEngine.leadsPreventDownloadDialog(ctx);
					return;
				}
				UserDatabase.logAction(ctx, "Downloading Exhibitor Video", exhibitorId, videoId);
				// Kept under the exhibitor, which ExhibitorDetail shows by its serverId; not as a handout,
				// since DownloadsManager removes handout downloads that name no exhibitor handout
				DownloadsManager.addDownload(ctx, "exhibitorVideo", exhibitorId, exhibitorName, videoId, videoName, url);
				startIntent(ctx, new Intent(ctx, Downloads.class));
			}
		});
		// A null listener only dismisses the dialog.
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
		builder.create().show();
		// The dialog does the rest, so startIntent is given nothing to start.
		return new Intent();
	}

	/**
	 * A treasure hunt code counts once the profile is filled out; otherwise MyProfile is opened for
	 * the code and answers with the link to replay.
	 */
	private static Intent huntCodeIntent(Context ctx, Uri uri, String hunt, String code) {
		if (code == null) {
			return null;
		}
		if (!MyProfile.profileFilledOut(ctx)) {
			// Only this launcher activity can receive MyProfile's result. Any other context goes
			// through it.
			if (ctx instanceof FMUriLauncher) {
				Intent profile = new Intent(ctx, MyProfile.class);
				profile.putExtra("treasureHunt", true);
				if (hunt != null) {
					profile.putExtra("hunt", hunt);
				}
				profile.putExtra("code", code);
				((FMUriLauncher) ctx).waitingForProfile = true;
				((FMUriLauncher) ctx).startActivityForResult(profile, REQUEST_HUNT_PROFILE);
				return new Intent();
			}
			// The launcher activity waits for the profile's answer and replays the link
			Intent self = new Intent(ctx, FMUriLauncher.class);
			self.setData(uri);
			// The launcher's onCreate dispatches this same link again and takes the branch above.
			return self;
		}

		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		Cursor found;
		if (hunt != null) {
			// "huntId = ?" never matches NULL in SQL, so codes without a hunt need the IS NULL
			// query.
			found = db.rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", new String[] { hunt, code });
		} else {
			found = db.rawQuery("SELECT rowid FROM completedGoals WHERE huntId IS NULL AND goalCode = ?", new String[] { code });
		}
		boolean alreadyFound = found.moveToFirst();
		found.close();

		if (alreadyFound) {
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "huntCodeAlreadyFound", "You have already found this code."), Toast.LENGTH_LONG).show();
		} else {
			ContentValues cv = new ContentValues();
			// A null hunt is stored as NULL, matching the IS NULL lookup above.
			cv.put("huntId", hunt);
			cv.put("goalCode", code);
			// Stored in seconds.
			cv.put("date", new Date().getTime() / 1000);
			// synced 0 marks the code to be sent with the next sync.
			cv.put("synced", 0);
			db.insert("completedGoals", null, cv);
			UserDatabase.logAction(ctx, "Treasure Hunt Code Found", code, hunt);
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "huntCodeFound", "Code found! It will be sent with your next sync."), Toast.LENGTH_LONG).show();
		}
		// The toast was the whole answer, so nothing starts.
		return new Intent();
	}

	/**
	 * Links of other schemes: a web link to a handout, video or document of this show gets that
	 * item's choices; tel:// becomes tel:; anything else is logged and viewed by the system. Text
	 * without a scheme (a scanned code that is no link) opens nothing.
	 */
	private static void launchOtherUri(Context ctx, Uri uri, String secondaryId) {
		String scheme = uri.getScheme();
		String link = uri.toString();
		if (scheme == null) {
			// scanned text that is no link
			return;
		}
		if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			if (db != null) {
				// The whole link must match exactly, so "http" against "https" or a trailing slash
				// counts as a different link.
				if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorHandouts WHERE permalink = ?", new String[] { link })) {
					startIntent(ctx, ExhibitorDetail.handleHandoutAction(ctx, link));
					return;
				} else if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM sessionHandouts WHERE permalink = ?", new String[] { link })) {
					startIntent(ctx, EventDetail.handleHandoutAction(ctx, link));
					return;
				} else if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorVideos WHERE permalink = ?", new String[] { link })) {
					startIntent(ctx, videoIntent(ctx, link));
					return;
				} else if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM documents WHERE url = ?", new String[] { link })) {
					startIntent(ctx, ShowDocuments.handleDocumentAction(ctx, link));
					return;
				}
			}
		} else if (scheme.equalsIgnoreCase("tel")) {
			String number = link.substring("tel:".length());
			while (number.startsWith("/")) {
				number = number.substring(1);
			}
			uri = Uri.parse("tel:" + number);
		}

		// logAction is skipped when no show is chosen.
		if (SyncEngine.abbreviation(ctx) != null) {
			UserDatabase.logAction(ctx, "Launched URL", link, secondaryId);
		}
		// This is reached by web links that name nothing of this show, by tel links and by any
		// other scheme.
		startIntent(ctx, new Intent(Intent.ACTION_VIEW, uri));
	}
}
