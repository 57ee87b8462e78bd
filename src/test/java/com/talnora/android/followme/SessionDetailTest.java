/*
 * Robolectric tests of a session's page, driven through AppDriver against StandInServer. They
 * cover what the page shows, ratings and survey answers that go up with the next sync, a cancelled
 * sync, the rule that a session can't be rated before it starts, adding to the phone's calendar,
 * handouts, and checking in from a web page. Server-side results are read by polling: fmid waits
 * for the device id that the first sync stores in the Prefs preferences, and received uses that id
 * to wait for what the server got. PhoneCalendar is registered as the calendar provider, and its
 * static events list is how the calendar test sees what the app inserted.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.talnora.android.followme.rheum2014.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailTest {

	/**
	 * Session s102's start in epoch milliseconds, as written to the phone's calendar; the expected
	 * end adds the 90-minute duration shown on the page.
	 */
	private static final long S102_START = 1413644400000L;

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		// StandInServer keeps its settings, such as the current time or offline mode, in static
		// state, so it is reset before every test.
		StandInServer.reset();
	}

	@Test
	public void theSessionPageShowsTitleTimeRoomAndSpeakers() {
		openSession("Rheumatoid Arthritis: Biologic Therapy Update");
		String page = app.describe();
		assertTrue(page, page.contains("Rheumatoid Arthritis: Biologic Therapy Update Saturday, Oct 18 10:00 AM Room 201"));
		assertTrue(page, page.contains("Duration 1 hour 30 minutes"));
		assertTrue(page, page.contains("James Whitfield, MD Chair") && page.contains("Aiko Tanaka, MD Speaker"));
	}

	@Test
	public void aRatingIsStoredAndGoesUpWithTheNextSync() throws Exception {
		openSession("Rheumatoid Arthritis: Biologic Therapy Update").tap("Rate this Session");
		((RatingBar) app.current().findViewById(R.id.overall_rating)).setRating(4);
		app.type("comments", "Clear and useful").tap("Save").tap("OK");
		assertEquals(EventDetail.class, app.current().getClass());
		syncFromTheDashboard();
		JSONObject rating = received("r").getJSONObject(0);
		assertEquals(4, rating.getInt("r"));
		assertEquals("Clear and useful", rating.getString("c"));
	}

	@Test
	public void aSyncCancelledWhileTheAnswerIsReadLeavesTheUserDataFree() {
		openSession("Rheumatoid Arthritis: Biologic Therapy Update");
		// The cancelled flag is static, so the finally block clears it even if the send throws;
		// otherwise later syncs in the same JVM would see a cancelled run.
		SyncEngine.cancelled = true;
		try {
			SyncEngine.sendUserInformation(app.current());
		} finally {
			SyncEngine.cancelled = false;
		}
		// A cancelled send must not leave a transaction open on the user database, since that
		// would block further writes to it.
		assertFalse(UserDatabase.getDatabase(app.current()).inTransaction());
	}

	@Test
	public void aSurveyAnswerIsStoredAndGoesUpWithTheNextSync() throws Exception {
		openSession("Opening Plenary: The Year in Rheumatology").tap("Rate this Session");
		assertEquals(SurveyActivity.class, app.current().getClass());
		((EditText) app.current().getWindow().getDecorView().findViewWithTag("surv-session_8_text")).setText("More time for questions");
		app.tap("Save").tap("OK");
		syncFromTheDashboard();
		JSONArray surveys = received("survey");
		// The server may receive several surveys, so the loop looks for the one whose sid is
		// surv-session and checks it belongs to s101, the session that was rated.
		for (int i = 0; i < surveys.length(); i++) {
			JSONObject survey = surveys.getJSONObject(i);
			if (survey.getString("sid").equals("surv-session")) {
				assertEquals("s101", survey.getString("oid"));
				assertTrue(survey.toString(), survey.getJSONArray("a").toString().contains("{\"idx\":8,\"v\":\"More time for questions\"}"));
				return;
			}
		}
		throw new AssertionError("No session survey in " + surveys);
	}

	@Test
	public void aSessionThatHasNotBegunCannotBeRatedYet() {
		app.firstStart("rheum2014");
		// Schedule dates in this table are in seconds, so now / 1000 + 86400 moves the row one day
		// into the future; bumping the revision makes the following Sync pull in the change before
		// s102 is opened by its deep link.
		StandInServer.bumpRevision("rheum2014", "UPDATE schedules SET date = ? WHERE rowid = 2", Long.toString(System.currentTimeMillis() / 1000 + 86400));
		app.tap("Sync").open("rheum2014://event?event=s102").tap("Rate this Session");
		assertEquals(EventDetail.class, app.current().getClass());
		assertTrue(app.describe(), app.describe().contains("You can rate this session once it has started."));
	}

	@Test
	public void addToCalendarPutsTheSessionIntoThePhonesCalendarAndBookmarksIt() {
		// PhoneCalendar answers for the calendar authority, and a package under the calendar
		// provider's name is installed so the package manager reports that one exists.
		Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
		PackageInfo calendar = new PackageInfo();
		calendar.packageName = "com.android.providers.calendar";
		calendar.applicationInfo = new ApplicationInfo();
		calendar.applicationInfo.packageName = calendar.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(calendar);
		openSession("Rheumatoid Arthritis: Biologic Therapy Update").tap("Add to Calendar");
		assertTrue(app.describe().contains("Rheumatoid Arthritis: Biologic Therapy Update has been added to your calendar"));
		ContentValues event = PhoneCalendar.events.get(0);
		assertEquals("Rheumatoid Arthritis: Biologic Therapy Update", event.getAsString(CalendarContract.Events.TITLE));
		assertEquals(S102_START, (long) event.getAsLong(CalendarContract.Events.DTSTART));
		// The event ends 90 × 60000 ms after it starts, matching the page's "Duration 1 hour 30
		// minutes".
		assertEquals(S102_START + 90 * 60000L, (long) event.getAsLong(CalendarContract.Events.DTEND));
		assertEquals("Room 201", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
		// Adding to the calendar must also leave a live bookmark (isDeleted = 0) marked exported =
		// 1 for s102.
		assertTrue(UserDatabase.queryHasResults(app.current(), "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted = 0 AND exported = 1", new String[] { "s102" }));
	}

	@Test
	public void aHandoutCanBeQueuedForDownloadOrSentByEmail() {
		String handout = "http://m.appserver.example/rheum2014/handouts/biologics-slides.pdf";
		// The handout row is tapped by its full described text, and the chosen action follows.
		openSession("Rheumatoid Arthritis: Biologic Therapy Update").tap("Biologic Therapy Update Slides downloading downloaded").tap("Download");
		assertTrue(UserDatabase.queryHasResults(app.current(), "SELECT rowid FROM userDownloads WHERE type = ? AND url = ?", new String[] { "sessionHandout", handout }));
		app.tap("Biologic Therapy Update Slides downloading downloaded").tap("Email");
		// app.outside collects intents sent out of the app, so the most recent one is the mail the
		// Email action just sent.
		Intent mail = app.outside.get(app.outside.size() - 1);
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getDataString(), mail.getDataString().contains(Uri.encode(handout)));
	}

	@Test
	public void checkingInWhileTheSessionRunsIsConfirmed() throws Exception {
		// The server's clock is set 30 minutes past a fixed epoch-millisecond instant, and the
		// check-in is judged against this time.
		StandInServer.setNow(1413637200000L + 30 * 60000L);
		openSession("Opening Plenary: The Year in Rheumatology");
		// Waiting here for the device id makes sure the first sync has finished before the
		// check-in page asks the server.
		fmid();
		app.tap("Check In");
		assertEquals(HTMLView.class, app.current().getClass());
		// the web view shows the server's check-in page, whose link hands back to the app
		WebView web = AppDriver.find(app.current().getWindow().getDecorView(), WebView.class);
		// The check-in page is fetched again over HTTP so that its first anchor's href can be
		// found and then followed inside the web view, the way a tap on the link would be.
		Matcher link = Pattern.compile("<a href=\"([^\"]*)\">").matcher(fetch(AppDriver.page(web)));
		assertTrue(link.find());
		app.openLink(web, link.group(1));
		app.settle();
		assertEquals(EventDetail.class, app.current().getClass());
		assertEquals("Session Check-In Successful!", ShadowToast.getTextOfLatestToast());
		assertTrue(new JSONObject(StandInServer.device("rheum2014", fmid())).getJSONArray("checkins").toString().contains("s101"));
	}

	private AppDriver openSession(String title) {
		return app.firstStart("rheum2014").tap("Sessions").tap("Browse by Day").tap(title);
	}

	private void syncFromTheDashboard() {
		// This backs out screen by screen until the ScreenRenderer dashboard is on top, because
		// Sync is tapped from there.
		while (!(app.current() instanceof ScreenRenderer)) {
			app.back();
		}
		app.tap("Sync");
	}

	/** The device's id at the server, once its first sync has told it. */
	private String fmid() {
		// The id appears only once a sync has stored it, so this polls up to 100 times and settles
		// the app between tries; an empty stored value means not yet.
		for (int i = 0; i < 100; i++) {
			String fmid = ShellUtils.getSharedPreferences(app.current(), "Prefs", 0).getString("FMID", "");
			if (fmid.length() > 0) {
				return fmid;
			}
			app.settle();
		}
		throw new AssertionError("The device has no fm_id");
	}

	/** What the server got from this device under the key, once it has some. */
	private JSONArray received(String key) throws Exception {
		for (int i = 0; i < 100; i++) {
			String device = StandInServer.device("rheum2014", fmid());
			// While the server knows nothing of the device, or has nothing under the key, got
			// stays null or empty and the loop settles and tries again.
			JSONArray got = device == null ? null : new JSONObject(device).getJSONObject("received").optJSONArray(key);
			if (got != null && got.length() > 0) {
				return got;
			}
			app.settle();
		}
		throw new AssertionError("The server got no " + key);
	}

	private static String fetch(String url) throws Exception {
		// Try-with-resources closes the stream, and all of the bytes are decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The phone's calendar: one calendar the user may add events to, and the events added. */
	public static class PhoneCalendar extends ContentProvider {
		/**
		 * Static so the test can read what the app inserted; onCreate clears it, so each provider
		 * set up for a test starts with no events.
		 */
		static final List<ContentValues> events = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			events.clear();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only paths starting with /calendars get a row: _id is 1 and every other requested
			// column is "Phone", so projection {_id, name} gives {1, "Phone"}. Any other path gets
			// an empty cursor with the same columns.
			MatrixCursor calendars = new MatrixCursor(projection);
			if (uri.getPath().startsWith("/calendars")) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = projection[i].equals("_id") ? (Object) 1 : "Phone";
				}
				calendars.addRow(row);
			}
			return calendars;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			events.add(values);
			// The id appended to the URI is the list size after the add, so the first event
			// inserted gets id 1.
			return ContentUris.withAppendedId(uri, events.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Updates and deletes change no rows and report 0.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
