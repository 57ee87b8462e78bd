package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}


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
		assertTrue(wall, wall.indexOf("@dreyes_md") < wall.indexOf("Ultrasound demo") && wall.indexOf("Ultrasound demo") < wall.indexOf("Day two:"));
	}

	@Test
	public void withNoNetworkTheWallShowsWhatItHad() {
		app.firstStart("rheum2014").tap("Social");
		String before = app.describe();
		app.back();

		StandInServer.offline(true);
		app.tap("Social");
		assertEquals(SocialActivity.class, app.current().getClass());
		assertEquals(before, app.describe());
	}

	@Test
	public void aTweetAsksForTwitterSignInWhichCannotReachTwitter() {
		app.firstStart("rheum2014").tap("Social").tap("Post").tap("Tweet");
		assertEquals(TwitterAuthorization.class, app.current().getClass());
		assertTrue(app.describe().contains("Unable to connect to Twitter. Please check your connection and try again."));

		app.tap("OK");
		assertEquals(SocialActivity.class, app.current().getClass());
		assertEquals("", ShellUtils.getSharedPreferences(app.current(), "FM_Profile", 0).getString(Twitter.CONSUMER_KEY, ""));
	}

	@Test
	public void aSignedInUsersTweetIsSentToTwitterWhichCannotBeReached() {
		app.firstStart("rheum2014").tap("Social");
		// the user signed in to Twitter before
		ShellUtils.getSharedPreferences(app.current(), "FM_Profile", 0).edit().putString(Twitter.CONSUMER_KEY, "user-token").putString(Twitter.SECRET, "user-secret").commit();

		app.tap("Post").tap("Tweet");
		assertEquals(TwitterPost.class, app.current().getClass());
		app.type("What's happening?", "Great plenary #rheum2014").tap("Post");
		assertTrue(app.describe().contains("Unable to connect to Twitter. Please check your connection and try again."));
		assertEquals(TwitterPost.class, app.current().getClass());
	}
}
