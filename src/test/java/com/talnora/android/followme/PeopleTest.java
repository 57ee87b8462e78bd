/*
 * Each test starts the rheum2014 show through AppDriver and checks screen text from describe(). It
 * also checks what leaves the app: the contact operations recorded by Robolectric's content
 * resolver, and the friend list StandInServer keeps for this device's FMID.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Attendees by group, the attendee list and search, an attendee's page, adding them to the contacts, friend requests. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * The application context reaches the shadowed content resolver and the app's shared
	 * preferences.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void aGroupListsItsAttendeesAndAPageShowsThem() {
		app.firstStart("rheum2014").tap("Attendees");
		assertEquals(PeopleGroups.class, app.current().getClass());
		String list = app.tap("Exhibitor Staff").describe();
		// The group list puts a one-letter section row before each initial, in alphabetical order.
		// Karen Holt is an attendee outside this group, so she must be missing.
		assertTrue(list, list.contains("  row: B\n  row: Julia Brandt\n  row: D\n  row: Mark Donovan\n  row: P\n  row: Kevin Park\n"));
		assertFalse(list, list.contains("Karen Holt"));

		String page = app.tap("Mark Donovan").describe();
		assertEquals(PersonDetail.class, app.current().getClass());
		// Visible attributes reach the person page; crm_contact stands for an attribute that is
		// not visible.
		assertTrue(page, page.contains("Regional Sales Manager") && page.contains("Territory Midwest"));
		// attributes that are not visible stay off the page
		assertFalse(page, page.contains("crm_contact"));
	}

	@Test
	public void aSearchThatMatchesNothingShowsAnEmptyList() {
		app.firstStart("rheum2014").tap("Attendees").tap("All Attendees").type("searchText", "Holt");
		String list = app.describe();
		// Searching "Holt" leaves the H section with Karen Holt and no W rows.
		assertTrue(list, list.contains("  row: H\n  row: Karen Holt\n") && !list.contains("row: W"));
		// Typing replaces the query; with no match there are no rows at all, only the empty-list
		// message.
		list = app.type("searchText", "zzzz").describe();
		assertFalse(list, list.contains("row:"));
		assertTrue(list, list.contains("There are currently no people available"));
	}

	@Test
	public void addToContactsWritesThePersonToThePhone() {
		app.firstStart("rheum2014").tap("Attendees").tap("All Attendees").tap("Karen Holt").tap("Add to Contacts");
		assertTrue(app.describe().contains("Karen Holt has been added to your address book"));
		// The operations applied under ContactsContract.AUTHORITY are matched through their
		// toString, so the test checks only that name, phone, e-mail and company appear somewhere
		// in the batch.
		List<ContentProviderOperation> ops = shadowOf(ctx.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
		String written = ops.toString();
		assertTrue(written, written.contains("Karen Holt") && written.contains("+1 608 555 0133")
				&& written.contains("karen.holt@riverside-clinic.example") && written.contains("Riverside Clinic"));
	}

	@Test
	public void aFriendRequestNeedsTheProfileThenGoesToTheServer() throws Exception {
		app.firstStart("rheum2014").tap("Attendees").tap("All Attendees").tap("Karen Holt").tap("Send Friend Request");
		// With no profile saved, the request is refused with a prompt that points to My Profile.
		assertTrue(app.describe().contains("You must fill our your profile"));
		app.tap("My Profile").type("etfirstname", "Ann").type("lastname", "Lee").type("email", "ann.lee@clinic.example").tap("Save");
		// Saving the profile returns to the person page, where the request is sent again.
		assertEquals(PersonDetail.class, app.current().getClass());

		app.tap("Send Friend Request");
		assertTrue(app.describe(), app.describe().contains("A friend request has been successfully sent."));
		// The FMID kept in the "Prefs" preferences is this device's id on the server; an empty
		// default means none was stored.
		String fmid = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
		// Karen accepts every request at once
		assertEquals("att-1003", new JSONObject(StandInServer.device("rheum2014", fmid)).getJSONArray("friends").getString(0));

		// the server's refusal is shown as it words it
		app.tap("Ok").tap("Send Friend Request");
		// A second request to someone already a friend gets the server's own refusal text.
		assertTrue(app.describe(), app.describe().contains("You are already friends."));
	}
}
