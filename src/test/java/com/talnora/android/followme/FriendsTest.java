/*
 * Robolectric tests of friends and messages that play both sides: the app, driven through
 * AppDriver, and a second attendee whose phone MariasPhone imitates with raw HTTP calls to the
 * server. openMariasMessage builds the shared starting state. The other attendee syncs a profile
 * and schedule, and the user saves a profile and sends a friend request. That request is accepted
 * with schedule sharing, a message is sent, and the user syncs and opens it by deep link. Each
 * test then acts on that state and checks the screen, toasts, StandInServer's per-device JSON and
 * the user database.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.ContactsContract;
import android.widget.EditText;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.talnora.android.followme.rheum2014.R;

import standin.StandInServer;

/** A friend's message, page and schedule; sending a friend a message; unfriending. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * The Robolectric application context, used for preferences, the content resolver and database
	 * queries outside any activity.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	/** Maria Alvarez's own phone with the app (her fm_id is her attendee id): the calls it makes to the server. */
	private static final class MariasPhone {
		static final String FMID = "att-1001";
		/**
		 * Device and install ids sent on every call after the first sync; they are the same ids
		 * that sync posts.
		 */
		static final String IDS = "device_id=maria-phone&install_id=maria-install";

		/**
		 * Sends a GET when body is null and a POST with the given content type otherwise; any
		 * status other than 200 fails the test with the URL as the message, and the reply is
		 * returned as UTF-8 text.
		 */
		static String call(String url, String type, String body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (body != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			assertEquals(url, 200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}

		/** Her first sync: her profile and the opening plenary in her schedule. */
		static void sync() throws Exception {
			// p carries the profile and si the schedule items: here one session keyed by ssid,
			// with dur 90 and del false so it stays in the schedule.
			JSONObject update = new JSONObject().put("device_id", "maria-phone").put("install_id", "maria-install")
					.put("p", new JSONObject().put("fn", "Maria").put("ln", "Alvarez").put("c", "Lakeshore University School of Medicine").put("v", 1))
					.put("si", new JSONArray().put(new JSONObject().put("n", "Opening Plenary: The Year in Rheumatology").put("l", "Ballroom A")
							.put("ssid", "s101").put("date", "1410181300").put("dur", 90).put("del", false)));
			call("https://m.appserver.example/rheum2014/android/update?si=0&ei=0&fmid=" + FMID, "application/json", update.toString());
		}

		static void acceptFriendRequestFrom(String fmid) throws Exception {
			// Acceptance takes two calls: the request endpoint with both ids, then a friends
			// update listing the user with publish_schedule_to true, which the schedule test
			// relies on.
			call("https://m.vendor.example/rheum2014/friends/request?myid=" + FMID + "&theirid=" + fmid, null, null);
			call("https://m.appserver.example/rheum2014/android/friends?" + IDS + "&ts=1", "application/json",
					new JSONObject().put("friends", new JSONArray().put(new JSONObject().put("id", fmid).put("publish_schedule_to", true))).toString());
		}

		static void sendMessage(String to, String subject, String message) throws Exception {
			// Subject and message are URL-encoded for the form body, while to and IDS go in as
			// they are.
			call("https://m.eventhost.example/rheum2014/android/sendMessage", "application/x-www-form-urlencoded", IDS + "&to=" + to
					+ "&subject=" + URLEncoder.encode(subject, "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8"));
		}

		static void unfriend(String fmid) throws Exception {
			// The defriend call has to answer exactly OK.
			assertEquals("OK", call("https://m.app-vendor.example/rheum2014/android/defriend?" + IDS + "&friend_id=" + fmid, null, null));
		}
	}

	private String myFmid() {
		// Returns an empty string until the app has stored an FMID, so it is called only after
		// firstStart.
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
	}

	/** Maria and the user become friends, she shares her schedule and sends a message; the user syncs and opens it. */
	private String openMariasMessage() throws Exception {
		// The other attendee syncs first, so the attendee list the user opens already has the
		// entry to tap.
		MariasPhone.sync();
		app.firstStart("rheum2014").tap("My Profile").type("etfirstname", "Ann").type("lastname", "Lee").type("email", "ann.lee@clinic.example").tap("Save");
		app.tap("Attendees").tap("All Attendees").tap("Maria Alvarez").tap("Send Friend Request").tap("Ok");
		// Acceptance needs the user's FMID, which exists only once the app has started, so this
		// comes after the request is sent.
		MariasPhone.acceptFriendRequestFrom(myFmid());
		MariasPhone.sendMessage(myFmid(), "Lunch?", "Shall we meet after the plenary?");
		// Three backs return to the screen holding Sync; after the sync, the message id is read
		// from the user's inbox on StandInServer rather than from the screen.
		app.back().back().back().tap("Sync");
		String id = new JSONObject(StandInServer.device("rheum2014", myFmid())).getJSONArray("inbox").getJSONObject(0).getString("_id");
		// Opening by deep link lands on MessageDetail, where every test carries on.
		app.open("rheum2014://message?message=" + id);
		return id;
	}

	@Test
	public void aReceivedMessageLeadsToTheFriendsPageAndSchedule() throws Exception {
		openMariasMessage();
		assertEquals(MessageDetail.class, app.current().getClass());
		String page = app.describe();
		assertTrue(page, page.contains("From Maria Alvarez Subject Lunch?") && page.contains("Shall we meet after the plenary?"));

		page = app.tap("Maria Alvarez").describe();
		assertEquals(FriendDetail.class, app.current().getClass());
		assertTrue(page, page.contains("Company Lakeshore University School of Medicine") && page.contains("Remove Friend"));

		app.tap("View Schedule");
		assertEquals(FriendSchedule.class, app.current().getClass());
		assertTrue(app.describe().contains("Your Friend's scheduled items are displayed in red."));
		app.tap("Ok");
		ScheduleView day = (ScheduleView) app.current().findViewById(R.id.schedule);
		String friends = "";
		// Concatenates the names of items flagged friend with no separator, so the assert passes
		// only if exactly the shared session is flagged and nothing else.
		for (ScheduleView.ScheduleItem item : day.loadItems()) {
			friends += item.friend ? item.name : "";
		}
		assertEquals("Opening Plenary: The Year in Rheumatology", friends);
	}

	@Test
	public void aMessageToAFriendArrivesInTheirInbox() throws Exception {
		openMariasMessage();
		app.tap("Maria Alvarez").tap("#0");
		assertEquals(SendMessage.class, app.current().getClass());
		assertTrue(app.describe().contains("To: Maria Alvarez"));
		app.type("etSubject", "Poster hall").type("etBody", "See you at poster 12 at noon.").tap("Send");
		assertEquals(FriendDetail.class, app.current().getClass());
		assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
		// The sent message is checked on the receiving side: it is the first item in the friend's
		// inbox on StandInServer, with the user's FMID as sender.
		JSONObject got = new JSONObject(StandInServer.device("rheum2014", MariasPhone.FMID)).getJSONArray("inbox").getJSONObject(0);
		assertEquals("Poster hall", got.getString("subject"));
		assertEquals("See you at poster 12 at noon.", got.getString("message"));
		assertEquals(myFmid(), got.getString("from_attendee_id"));
	}

	@Test
	public void aReplyToSomeoneNoLongerAFriendFails() throws Exception {
		openMariasMessage();
		// Unfriending happens on the other side with no sync in the app, so the reply goes to
		// someone who is no longer a friend.
		MariasPhone.unfriend(myFmid());
		app.tap("#0");
		// The reply screen fills the subject with Re: followed by the original subject.
		assertEquals("Re: Lunch?", ((EditText) app.current().findViewById(R.id.etSubject)).getText().toString());
		app.type("etBody", "Sure!").tap("Send");
		assertEquals(MessageDetail.class, app.current().getClass());
		assertEquals("There was an error sending your message", ShadowToast.getTextOfLatestToast());
		// the message shows once when its page comes back
		String page = app.describe();
		// Equal first and last positions mean the message text is not shown twice after the failed
		// send returns to its page.
		assertEquals(page, page.indexOf("Shall we meet"), page.lastIndexOf("Shall we meet"));
		// The failed reply must not reach the friend's inbox.
		assertEquals(0, new JSONObject(StandInServer.device("rheum2014", MariasPhone.FMID)).getJSONArray("inbox").length());
	}

	@Test
	public void aMessageFromSomeoneNoLongerAFriendStillOpensAndTakesAReply() throws Exception {
		String id = openMariasMessage();
		MariasPhone.unfriend(myFmid());
		// The sync after unfriending refreshes the app before the same message is opened again by
		// id; the sender's name is then expected to be gone while the message stays.
		app.back().tap("Sync").open("rheum2014://message?message=" + id);
		assertEquals(MessageDetail.class, app.current().getClass());
		String page = app.describe();
		assertTrue(page, page.contains("Subject Lunch?") && page.contains("Shall we meet after the plenary?") && !page.contains("Maria Alvarez"));
		app.tap("#0");
		assertEquals(SendMessage.class, app.current().getClass());
		assertEquals("Re: Lunch?", ((EditText) app.current().findViewById(R.id.etSubject)).getText().toString());
	}

	@Test
	public void aFriendCanBeAddedToThePhonesContacts() throws Exception {
		openMariasMessage();
		app.tap("Maria Alvarez").tap("Add to Address Book").tap("Yes");
		assertEquals("Exported to Address Book", ShadowToast.getTextOfLatestToast());
		// Robolectric's shadow content resolver records the operations applied under the contacts
		// authority; their text is searched for the friend's name.
		String written = shadowOf(ctx.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
		assertTrue(written, written.contains("Maria Alvarez"));
	}

	@Test
	public void removingAFriendEndsTheFriendship() throws Exception {
		openMariasMessage();
		app.tap("Maria Alvarez").tap("Remove Friend").tap("Yes");
		assertTrue(app.describe(), app.describe().contains("This friend has been successfully removed."));
		app.tap("OK");
		// After OK the friend page has to have closed, whatever screen comes next.
		assertFalse(app.current() instanceof FriendDetail);
		// Removal is checked on both sides: the user's friends list on StandInServer and the local
		// friends table must both be empty.
		assertEquals(0, new JSONObject(StandInServer.device("rheum2014", myFmid())).getJSONArray("friends").length());
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends", null));
	}
}
