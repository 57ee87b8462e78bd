/*
 * Drives the app through AppDriver on StandInServer's rheum2014 show to check the sessions
 * screens: the browse menu, filtering by track, paging through days, search, and listing the
 * sessions held in a room picked on the map. Each test starts with firstStart and chains taps. It
 * then reads the screen as text through describe() and checks which activity is current. setUp
 * resets StandInServer before each test, so one test's state cannot leak into the next.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.rheum2014.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void theSessionsButtonListsTracksAndDaysAndATrackListsItsSessions() {
		app.firstStart("rheum2014").tap("Sessions");
		String screen = app.describe();
		// The described screen is passed as the assertion message, so a failure prints everything
		// that was shown.
		assertTrue(screen, screen.contains("Browse by Day") && screen.contains("Browse by Track") && screen.contains("Browse by Audience"));
		app.tap("Browse by Track");
		assertTrue(app.describe().contains("Pediatric Rheumatology"));
		// Picking a track and then Browse by Day opens Events limited to that track, so sessions
		// from other tracks, such as the opening plenary, must be absent.
		app.tap("Pediatric Rheumatology").tap("Browse by Day");
		screen = app.describe();
		assertEquals(Events.class, app.current().getClass());
		assertTrue(screen, screen.contains("Title: Pediatric Rheumatology") && screen.contains("Pediatric Rheumatology Forum | 2:30 PM - 4:00 PM  Room 202"));
		assertFalse(screen, screen.contains("Opening Plenary"));
		app.tap("Pediatric Rheumatology Forum");
		assertEquals(EventDetail.class, app.current().getClass());
	}

	@Test
	public void theDayButtonsStepThroughTheShowsDays() {
		app.firstStart("rheum2014").tap("Sessions").tap("Browse by Day");
		assertTrue(app.describe().contains("Saturday, Oct 18"));
		// The first day has no earlier day, so the left button is hidden.
		assertFalse(app.current().findViewById(R.id.leftButton).isShown());
		// Two clicks step from the first shown day to the third; that is the last day, so the
		// right button hides.
		app.current().findViewById(R.id.rightButton).performClick();
		app.current().findViewById(R.id.rightButton).performClick();
		String screen = app.describe();
		assertTrue(screen, screen.contains("Monday, Oct 20") && screen.contains("Late-Breaking Abstracts"));
		assertFalse(screen, screen.contains("Opening Plenary"));
		assertFalse(app.current().findViewById(R.id.rightButton).isShown());
	}

	@Test
	public void aSearchThatMatchesNothingEmptiesTheListAndClearingItBringsTheSessionsBack() {
		// A query that matches nothing leaves no lines starting with 'row:' in describe() and
		// shows the empty-day text instead.
		app.firstStart("rheum2014").tap("Sessions").tap("Browse by Day").type("Search Events", "zzzq");
		String screen = app.describe();
		assertFalse(screen, screen.contains("row:"));
		assertTrue(screen, screen.contains("No events on this day."));
		// Search matches room text regardless of case: 'room 20' finds the sessions in Room 201
		// and Room 202 but not the plenary.
		app.type("Search Events", "room 20");
		screen = app.describe();
		assertTrue(screen, screen.contains("Biologic Therapy Update") && screen.contains("Pediatric Rheumatology Forum"));
		assertFalse(screen, screen.contains("Opening Plenary"));
		// An empty query brings back the day's full list.
		app.type("Search Events", "");
		assertTrue(app.describe().contains("Opening Plenary: The Year in Rheumatology"));
	}

	@Test
	public void aRoomOnTheMapListsTheSessionsHeldThere() {
		// Opens the level 2 meeting-rooms map and dismisses its dialog with OK before any booth is
		// tapped.
		app.firstStart("rheum2014").tap("Maps").tap("Meeting Rooms, Level 2").tap("OK");
		tapBooth("Room 201");
		assertEquals(RoomSessionsList.class, app.current().getClass());
		String screen = app.describe();
		assertTrue(screen, screen.contains("Rheumatoid Arthritis: Biologic Therapy Update") && screen.contains("Gout and Crystal Arthritis: Abstract Session"));
		assertFalse(screen, screen.contains("Pediatric Rheumatology Forum"));
		app.tap("Gout and Crystal Arthritis: Abstract Session");
		assertEquals(EventDetail.class, app.current().getClass());
		assertTrue(app.describe().contains("Gout and Crystal Arthritis: Abstract Session"));
	}

	/** A tap on the middle of the booth with that number on the shown map. */
	private void tapBooth(String number) {
		TileMapView map = (TileMapView) app.current().findViewById(R.id.mapview);
		for (Booth booth : map.booths) {
			if (number.equals(booth.number)) {
				// The booth's centre is in map coordinates; map.matrix.mapPoints turns it into the
				// view coordinates that onTouchEvent reads.
				float[] point = { map.centreX(booth), map.centreY(booth) };
				map.matrix.mapPoints(point);
				long now = SystemClock.uptimeMillis();
				// A down and an up at the same point, 50 ms apart, make one short tap.
				MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0);
				MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0);
				map.onTouchEvent(down);
				map.onTouchEvent(up);
				// Events taken from MotionEvent.obtain are recycled once they have been delivered.
				down.recycle();
				up.recycle();
				// app.settle() runs before returning, because the caller checks app.current()
				// straight after the tap.
				app.settle();
				return;
			}
		}
		// Reached only when no booth on the shown map carries that number.
		throw new AssertionError("No booth " + number);
	}
}
