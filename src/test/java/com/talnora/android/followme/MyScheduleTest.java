/*
 * Robolectric tests drive the app through AppDriver, starting from a first start of the rheum2014
 * show, to check the My Schedule screen. They cover a bookmarked session, removing a bookmark by
 * long press, adding, opening and removing a personal event, the day a late event lands on, and a
 * visit to an exhibitor. The schedule is a custom-drawn ScheduleView rather than a list. So shown
 * draws it onto a bitmap to fill its cache of items, and tapItem and pressItem use the cached
 * rectangles to touch an item at its centre.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talnora.android.followme.rheum2014.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyScheduleTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		// Resetting the server before every test keeps what one test sent (bookmarks, events,
		// synced rows) from being seen by the next.
		StandInServer.reset();
	}

	@Test
	public void aBookmarkedSessionShowsInMyScheduleAndOpensFromThere() {
		app.firstStart("rheum2014").tap("Sessions").tap("Browse by Day").tap("Rheumatoid Arthritis: Biologic Therapy Update").tap("Favorite");
		app.back().back().back().tap("My Schedule");
		assertTrue(shown().contains("Rheumatoid Arthritis: Biologic Therapy Update"));
		tapItem("Rheumatoid Arthritis: Biologic Therapy Update");
		// A bookmarked session opens its EventDetail page from the schedule, unlike a personal
		// event, which opens in EditEvent.
		assertEquals(EventDetail.class, app.current().getClass());
	}

	@Test
	public void aLongPressOffersToRemoveABookmark() {
		app.firstStart("rheum2014").tap("Sessions").tap("Browse by Day").tap("Rheumatoid Arthritis: Biologic Therapy Update").tap("Favorite");
		app.back().back().back().tap("My Schedule");
		// Holding for 1000 ms lets the view's long-press handling run and open the context menu;
		// tapItem's 50 ms hold counts as a plain tap.
		pressItem("Rheumatoid Arthritis: Biologic Therapy Update", 1000);
		app.contextItem("Remove Bookmark");
		assertFalse(shown().contains("Rheumatoid Arthritis: Biologic Therapy Update"));
		// Removing a bookmark keeps the row for server id s102, marked isDeleted = 1 and synced =
		// 0; it only leaves what the view draws.
		assertTrue(UserDatabase.queryHasResults(app.current(), "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted = 1 AND synced = 0", new String[] { "s102" }));
	}

	@Test
	public void aPersonalEventMadeInEditEventShowsInMySchedule() {
		app.firstStart("rheum2014").tap("My Schedule").tap("Add").type("Event Name", "Lunch with Ana").type("Location", "Hall Cafe").tap("Save");
		assertEquals(MySchedule.class, app.current().getClass());
		assertTrue(shown().contains("Lunch with Ana"));
	}

	@Test
	public void anOwnEventOpensForEditingAndIsRemovedUntilTheNextSync() {
		app.firstStart("rheum2014").tap("My Schedule").tap("Add").type("Event Name", "Lunch with Ana").tap("Save");
		tapItem("Lunch with Ana");
		// An event the user made opens in EditEvent, where Remove Event is offered.
		assertEquals(EditEvent.class, app.current().getClass());
		app.tap("Remove Event");
		assertFalse(shown().contains("Lunch with Ana"));
		// The removed event keeps its row, so its two flags can be read back: isDeleted must be 1
		// and synced 0.
		Cursor c = UserDatabase.getDatabase(app.current()).rawQuery("SELECT isDeleted, synced FROM userScheduleItems WHERE name = ?", new String[] { "Lunch with Ana" });
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		assertEquals(0, c.getInt(1));
		c.close();
	}

	@Test
	public void anEventSavedAfterTheShowShowsItsLastDay() {
		app.firstStart("rheum2014").tap("My Schedule").tap("Add").type("Event Name", "Flight home");
		// The date button shows the form's starting date, Saturday, Oct 18; tapping it opens a
		// DatePickerDialog, which is set to Oct 25 directly.
		app.tap("Saturday, Oct 18");
		((DatePickerDialog) app.openDialog()).updateDate(2014, Calendar.OCTOBER, 25);
		app.tap("OK").tap("Save");
		assertEquals(MySchedule.class, app.current().getClass());
		// Oct 25 lies after the show, so the saved event is expected under Monday, Oct 20, the
		// show's last day; describe() is the failure message.
		assertTrue(app.describe(), app.describe().contains("Monday, Oct 20"));
	}

	@Test
	public void aVisitToAnExhibitorIsNamedAfterItAndKeepsItsExhibitor() {
		// The deep link opens the exhibitor page straight away; its Add a Visit button opens the
		// event form with the exhibitor's name as Event Name and an Exhibitor field.
		app.firstStart("rheum2014").open("rheum2014://exhibitor?exhibitor=ex-medix").tap("Add a Visit to My Schedule");
		String screen = app.describe();
		assertTrue(screen, screen.contains("field [Event Name]: Medix Pharmaceuticals") && screen.contains("Exhibitor") && screen.contains("Medix Pharmaceuticals"));
		app.tap("Save");
		// Saving a visit returns to the exhibitor page, not to My Schedule, and stores the
		// exhibitor's server id with the new unsynced row.
		assertEquals(ExhibitorDetail.class, app.current().getClass());
		assertTrue(UserDatabase.queryHasResults(app.current(), "SELECT rowid FROM userScheduleItems WHERE name = ? AND exhibitorServerId = ? AND synced = 0",
				new String[] { "Medix Pharmaceuticals", "ex-medix" }));
	}

	/** The names of the items the schedule view draws for its day. */
	private List<String> shown() {
		// Math.max keeps the bitmap at least 1x1, because a view that was never laid out has zero
		// width or height and createBitmap rejects a zero size. Drawing is what refills
		// view.cache, so the names come back in cache order.
		ScheduleView view = (ScheduleView) app.current().findViewById(R.id.schedule);
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
		List<String> names = new ArrayList<String>();
		for (ScheduleView.ScheduleItem item : view.cache) {
			names.add(item.name);
		}
		return names;
	}

	/** A tap on the drawn item of that name. */
	private void tapItem(String name) {
		pressItem(name, 50);
	}

	/** A touch on the drawn item of that name, held for the time given. */
	private void pressItem(String name, long millis) {
		ScheduleView view = (ScheduleView) app.current().findViewById(R.id.schedule);
		// shown() is called first so the cache matches what the view shows now, before an item is
		// searched for by name.
		shown();
		for (ScheduleView.ScheduleItem item : view.cache) {
			if (name.equals(item.name)) {
				long now = SystemClock.uptimeMillis();
				// Both events share the downTime now. idleFor advances the main looper's clock by
				// millis, so callbacks the view posted, such as a long press, run before the up
				// event arrives; with 1000 ms the up event's time is now + 1000.
				MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, item.rect.centerX(), item.rect.centerY(), 0);
				view.onTouchEvent(down);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
				MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, item.rect.centerX(), item.rect.centerY(), 0);
				view.onTouchEvent(up);
				// Obtained MotionEvents are returned to the pool once the view has handled them.
				down.recycle();
				up.recycle();
				// settle lets any screen or menu opened by the touch come up before the test goes
				// on.
				app.settle();
				return;
			}
		}
		// Reached only when no drawn item has that name, which fails the test with the name.
		throw new AssertionError(name + " is not in the schedule");
	}
}
