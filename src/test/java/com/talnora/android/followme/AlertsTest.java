/*
 * Runs the alerts feature end to end through AppDriver after a first start of the rheum2014
 * conference: the list and its unread count, the polling alarm that turns a new server alert into
 * a notification, a geofenced alert the sync recorded, and marking all alerts read.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private AppDriver app;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// A new driver and a reset StandInServer for every test, so a revision bumped by one test
		// is not seen by the next.
		app = new AppDriver();
		StandInServer.reset();
	}


	/** The alarm AlertBootReceiver installed goes off: AlertService runs with the intent it carries. */
	private List<Notification> alarmGoesOff() {
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Takes the intent out of the PendingIntent of the next scheduled alarm and hands it
		// straight to the service's handleIntent, in place of the alarm firing.
		Intent poll = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildIntentService(AlertService.class, poll).create().handleIntent();
		// Returns every notification the manager holds, not only those of this run; the second
		// test relies on the first call posting none, so its later count of 1 is the new alert
		// alone.
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void theAlertsListShowsTheSampleAlertsAndReadingOneLowersTheUnreadCount() {
		app.firstStart("rheum2014");
		assertTrue(app.describe().contains("Alerts (4)"));

		app.tap("Alerts (4) 4");
		String list = app.describe();
		assertTrue(list, list.contains("row: Welcome to the Sample Rheumatology Meeting") && list.contains("row: Room change")
				&& list.contains("row: Live demo at booth 101") && list.contains("row: Late-breaking abstracts released"));
		// The alert that must stay out of this list is checked too, so a list that shows every
		// alert fails.
		assertTrue(list, !list.contains("App update for iPhone"));

		app.tap("Live demo at booth 101");
		String alert = app.describe();
		assertTrue(alert, alert.contains("Medix Pharmaceuticals presents the new Urelix tablets at 10:30 at booth 101.") && alert.contains("Exhibitor Medix Pharmaceuticals"));

		// Back from the detail and then from the list; opening one alert lowered the home screen
		// count from 4 to 3.
		app.back().back();
		assertTrue(app.describe().contains("Alerts (3)"));
	}

	@Test
	public void theAlarmFetchesANewAlertAndItsNotificationOpensTheApp() {
		app.firstStart("rheum2014");
		// nothing new since the download: the newest alert was in it
		assertEquals(0, alarmGoesOff().size());

		// The new alert is dated one minute ago, in Unix seconds, and its status column holds the
		// text the notification shows as its title.
		StandInServer.bumpRevision("rheum2014", "INSERT INTO conferenceAlerts (serverId, date, status, description, android) VALUES (?, ?, ?, ?, 1)",
				"alert-shuttle", System.currentTimeMillis() / 1000 - 60, "Shuttle buses", "The last shuttle to the hotels leaves at 18:30.");
		List<Notification> posted = alarmGoesOff();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Shuttle buses", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("The last shuttle to the hotels leaves at 18:30.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the user taps it: the app syncs and the alert is there
		app.launch(shadowOf(n.contentIntent).getSavedIntent());
		// The notification's intent lands on ScreenRenderer, whose home screen then counts the new
		// alert among the unread.
		assertEquals(ScreenRenderer.class, app.current().getClass());
		assertTrue(app.describe(), app.describe().contains("Alerts (5)"));
		app.tap("Alerts (5) 5");
		assertTrue(app.describe().contains("row: Shuttle buses"));
	}

	@Test
	public void aGeofencedAlertTheSyncRecordedIsListedAndReadWhenOpened() {
		app.firstStart("rheum2014").tap("Alerts (4) 4");
		assertTrue(app.describe().contains("row: Welcome to Exhibit Hall A"));

		app.tap("Welcome to Exhibit Hall A");
		assertEquals(AlertDetail.class, app.current().getClass());
		assertTrue(app.describe().contains("Pick up your exhibit hall map at the information desk by the entrance."));
		// Opening the detail set the read column of that alert's row in the user database to 1.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT read FROM triggeredGeofencedAlerts WHERE serverId = ?", new String[] { "6f0b9be3ff1bc23929fdc864e53437c9" });
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void markAllAsReadClearsTheUnreadCount() {
		app.firstStart("rheum2014").tap("Alerts (4) 4").tap("Mark All as Read").tap("Yes");
		// Every alert AlertConveniences returns must be read; its title is the failure message.
		for (Object alert : AlertConveniences.getAllAlerts(ctx)) {
			assertTrue(((com.talnora.android.followme.DataTypes.Alert) alert).title, ((com.talnora.android.followme.DataTypes.Alert) alert).read);
		}
		app.back();
		assertTrue(app.describe().contains("Alerts (0)"));
	}
}
