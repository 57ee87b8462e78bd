package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
		// setUp must run in this order. The driver exists before the server is reset, and only
		// then is the show started, so every test begins from the same installed data.
		app.firstStart("rheum2014");
	}

	private void openMedix() {
		app.tap("Exhibitors").tap("All Exhibitors").tap("Medix Pharmaceuticals");
	}

	private void fillProfile() {
		app.tap("My Profile").type("etfirstname", "Ann").type("lastname", "Lee").type("email", "ann@example.com").tap("Save");
	}

	/** The serverId of the meeting the last sync brought back, with its topic. */
	private String meeting(String topic) {
		// Only rows with synced = 1 match, so a request still waiting on the upload is not found.
		// If several rows share the topic, the first row's serverId is returned.
		Cursor c = UserDatabase.getDatabase(app.current()).rawQuery("SELECT serverId FROM meetings WHERE topic = ? AND synced = 1", new String[] { topic });
		// If no row matches, the test fails here with the topic in its message, instead of failing
		// later on a null id.
		assertTrue("no meeting " + topic, c.moveToFirst());
		String id = c.getString(0);
		c.close();
		return id;
	}

	@Test
	public void aMeetingRequestReachesTheServerComesBackAndTakesAComment() {
		fillProfile();
		openMedix();
		app.tap("Request a Meeting").tap("Ok");
		// Tapping Ok on the prompt leads to the staff list only because fillProfile ran first.
		// Without it the prompt shown is the one tested in aMeetingNeedsAFilledOutProfile.
		assertEquals(MeetingEmployeeList.class, app.current().getClass());
		String staff = app.describe();
		assertTrue(staff, staff.contains("row: Any Available Staff Member") && staff.contains("row: Mark Donovan | Regional Sales Manager"));
		app.tap("Mark Donovan").tapScheduleItem("Available");
		assertTrue(app.describe(), app.describe().contains("Mark Donovan"));
		// a request needs a topic
		app.tap("Request Meeting");
		assertEquals(MeetingRequestDetail.class, app.current().getClass());
		app.type("etTopic", "Gout trial data").tap("Request Meeting");
		assertEquals(ExhibitorDetail.class, app.current().getClass());
		assertEquals("Your meeting request has been sent.", ShadowToast.getTextOfLatestToast());
		// the upload's answer brings it back as the server's meeting, also in My Schedule
		String id = meeting("Gout trial data");
		// The mtg prefix shows that the stored id came from the server's answer and was not made
		// on the device.
		assertTrue(id, id.startsWith("mtg"));
		// The same serverId must appear in the schedule items, tied to the Medix exhibitor, and
		// among the meeting's staff attendees.
		assertTrue(UserDatabase.queryHasResults(app.current(), "SELECT rowid FROM userScheduleItems WHERE serverId = ? AND exhibitorServerId = 'ex-medix'", new String[] { id }));
		assertTrue(UserDatabase.queryHasResults(app.current(), "SELECT rowid FROM meetingAttendees WHERE meetingServerId = ? AND attendeeId = 'att-2001' AND staff = 1", new String[] { id }));

		// in My Schedule the meeting opens its comments
		app.back().back().back().tap("My Schedule");
		app.tapScheduleItem("Gout trial data");
		assertEquals(MeetingComments.class, app.current().getClass());
		// The comment is saved in the meetings row with index 0. It is expected back with the
		// profile's name from fillProfile and a relative time.
		app.tap("#0").type("etBody", "Can we meet at booth 103?").tap("Save");
		String comments = app.describe();
		assertTrue(comments, comments.contains("row: Can we meet at booth 103? | Ann Lee | Just Now"));
	}

	@Test
	public void aMeetingNeedsAFilledOutProfile() {
		openMedix();
		app.tap("Request a Meeting");
		assertTrue(app.describe(), app.describe().contains("You must complete your profile before you can request a meeting"));
		app.tap("My Profile");
		assertEquals(MyProfile.class, app.current().getClass());
	}

	@Test
	public void anyAvailableStaffMemberAsksEveryoneAndShowsTheAttendees() {
		fillProfile();
		openMedix();
		app.tap("Request a Meeting").tap("Ok").tap("Any Available Staff Member").tapScheduleItem("Available");
		assertTrue(app.describe(), app.describe().contains("Any Available Staff Member"));
		app.type("etTopic", "Biologic autoinjector").tap("Request Meeting");
		String id = meeting("Biologic autoinjector");
		assertTrue(UserDatabase.queryHasResults(app.current(), "SELECT rowid FROM meetingAttendees WHERE meetingServerId = ? AND attendeeId = 'att-2002' AND staff = 1", new String[] { id }));

		// attendee:// links of a meeting's page open the attendee (no page of the app has them yet)
		app.launch(new Intent(app.current(), MeetingAttendeeDetail.class).putExtra("attendeeId", "att-2002"));
		String attendee = app.describe();
		assertTrue(attendee, attendee.contains("Julia Brandt") && attendee.contains("Medical Science Liaison") && attendee.contains("jbrandt@medix-pharma.example"));
		app.tap("Add to Contacts");
		assertEquals("Saved to contacts!", ShadowToast.getTextOfLatestToast());
	}

	private static Utils.MeetingBlock block(int fromHour, int toHour) {
		// Hours are turned into milliseconds since the epoch. The long literal keeps the product
		// from overflowing int; for example, 12 becomes 43,200,000 ms.
		Utils.MeetingBlock b = new Utils.MeetingBlock(new Date(fromHour * 3600000L), new Date(toHour * 3600000L));
		b.attendeeId = "att-2001";
		return b;
	}

	@Test
	public void aBusyBlockOverTheStartOfAFreeSlotTrimsItAndOneOverAWholeSlotDropsIt() {
		// The free slots are 9–12 and 13–15, and the busy blocks are 8–10 and 12–16. 8–10 covers
		// the start of 9–12 and trims it to 10–12, while 12–16 covers all of 13–15 and drops it.
		// One block remains, which the next lines check.
		ArrayList<Utils.MeetingBlock> free = MeetingSchedule.handleConflicts(new ArrayList<Utils.MeetingBlock>(Arrays.asList(block(9, 12), block(13, 15))),
				new ArrayList<Utils.MeetingBlock>(Arrays.asList(block(8, 10), block(12, 16))), "att-2001");
		assertEquals(1, free.size());
		assertEquals(new Date(10 * 3600000L), free.get(0).start);
		assertEquals(new Date(12 * 3600000L), free.get(0).end);
	}
}
