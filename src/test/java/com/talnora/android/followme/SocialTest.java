/*
 * Checks the Social screen through AppDriver and StandInServer. It covers the wall's rows from
 * Twitter, Instagram and Facebook in newest-first order, the wall kept while offline, and the
 * Twitter PIN sign-in with a wrong PIN and then the right one. It also covers the no-network
 * sign-in error and a token Twitter refuses being cleared from the FM_Profile preferences. The
 * wall's relative ages are computed with daysSince, so the expected rows follow the current clock.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}


	/**
	 * Counts whole days from a GMT 'yyyy-MM-dd HH:mm' time to now; integer division truncates, so
	 * 36 hours gives 129600000 / 86400000 = 1, the number expected before ' days ago'.
	 */
	private static long daysSince(String gmt) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return (System.currentTimeMillis() - f.parse(gmt).getTime()) / 86400000L;
	}

	@Test
	public void theWallShowsTheShowsTweetsPicturesAndPostsNewestFirst() throws Exception {
		app.firstStart("rheum2014").tap("Social");
		String wall = app.describe();
		assertTrue(wall, wall.contains("row: TWITTER | " + daysSince("2014-10-20 18:00") + " days ago | @dreyes_md | Congratulations to all award winners."));
		assertTrue(wall, wall.contains("row: INSTAGRAM | Ultrasound demo at booth 204 | " + daysSince("2014-10-19 16:00") + " days ago"));
		assertTrue(wall, wall.contains("row: FACEBOOK | Lakeside Rheumatology Society | Day two: interactive case challenges at 8:00 in Ballroom A."));
		// The indexOf positions in the described screen check the order: the tweet first, then the
		// picture, then the post.
		assertTrue(wall, wall.indexOf("@dreyes_md") < wall.indexOf("Ultrasound demo") && wall.indexOf("Ultrasound demo") < wall.indexOf("Day two:"));
	}

	@Test
	public void withNoNetworkTheWallShowsWhatItHad() {
		app.firstStart("rheum2014").tap("Social");
		String before = app.describe();
		// back leaves the wall so that the next tap on Social opens it again.
		app.back();

		// With the network off, the wall can only come from what the first visit stored, so the
		// screen must match the earlier description exactly.
		StandInServer.offline(true);
		app.tap("Social");
		assertEquals(SocialActivity.class, app.current().getClass());
		assertEquals(before, app.describe());
	}

	/** Social, Post, Tweet: Twitter's authorization page, with the PIN it shows. */
	private String twitterPin() {
		app.tap("Post").tap("Tweet");
		assertEquals(TwitterAuthorization.class, app.current().getClass());
		// The PIN is read from the authorization screen's text; if no 'PIN: digits' appears, find
		// fails the test.
		Matcher shown = Pattern.compile("PIN: (\\d+)").matcher(app.describe());
		assertTrue(shown.find());
		return shown.group(1);
	}

	@Test
	public void aTweetWithTheShowsHashtagIsPostedAndShowsOnTheWall() {
		app.firstStart("rheum2014").tap("Social");
		// Typing the shown PIN into the pin field and submitting signs in and opens TwitterPost.
		app.type("pin", twitterPin()).tap("Submit");
		assertEquals(TwitterPost.class, app.current().getClass());
		app.type("What's happening?", "Great plenary on gout #rheum2014").tap("Post");
		assertEquals(SocialActivity.class, app.current().getClass());
		// ShadowToast keeps the text of the latest toast, so the confirmation can be checked after
		// the screen has changed.
		assertEquals("Your tweet has been posted.", ShadowToast.getTextOfLatestToast());
		app.back().tap("Social");
		// A freshly posted tweet shows 'Just Now' as its age.
		assertTrue(app.describe().contains("row: TWITTER | Just Now | @gokafor_md | Great plenary on gout #rheum2014"));
	}

	@Test
	public void aWrongPinIsRefusedAndTheRightOneCanBeTypedAfterIt() {
		app.firstStart("rheum2014").tap("Social");
		String pin = twitterPin();
		// A PIN of '1' is expected to be refused, leaving the sign-in screen open and nothing
		// stored under Twitter.CONSUMER_KEY.
		app.type("pin", "1").tap("Submit");
		assertEquals(TwitterAuthorization.class, app.current().getClass());
		assertEquals("Twitter did not accept this PIN. Please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ShellUtils.getSharedPreferences(app.current(), "FM_Profile", 0).getString(Twitter.CONSUMER_KEY, ""));
		app.type("pin", pin).tap("Submit");
		assertEquals(TwitterPost.class, app.current().getClass());
	}

	@Test
	public void withoutNetworkTheTwitterSignInEnds() {
		app.firstStart("rheum2014").tap("Social");
		// Going offline after the wall has loaded makes the sign-in request fail; OK on the error
		// dialog returns to SocialActivity.
		StandInServer.offline(true);
		app.tap("Post").tap("Tweet");
		assertTrue(app.describe().contains("Unable to connect to Twitter. Please check your connection and try again."));
		app.tap("OK");
		assertEquals(SocialActivity.class, app.current().getClass());
	}

	@Test
	public void aTokenTwitterNoLongerAcceptsIsForgotten() {
		app.firstStart("rheum2014").tap("Social");
		// the user signed in to Twitter before, with a token Twitter has since revoked
		ShellUtils.getSharedPreferences(app.current(), "FM_Profile", 0).edit().putString(Twitter.CONSUMER_KEY, "user-token").putString(Twitter.SECRET, "user-secret").commit();

		// With a token already stored, Tweet goes straight to TwitterPost with no PIN step.
		app.tap("Post").tap("Tweet");
		assertEquals(TwitterPost.class, app.current().getClass());
		app.type("What's happening?", "Great plenary #rheum2014").tap("Post");
		assertTrue(app.describe().contains("Twitter did not accept your authorization. Please sign in to Twitter again."));
		// After Twitter refuses the token, the stored value under Twitter.CONSUMER_KEY is reset to
		// empty.
		assertEquals("", ShellUtils.getSharedPreferences(app.current(), "FM_Profile", 0).getString(Twitter.CONSUMER_KEY, ""));
	}
}
