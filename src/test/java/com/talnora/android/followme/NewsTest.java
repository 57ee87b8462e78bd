/*
 * Tests that the News screen shows the show's news, all feeds by default and one feed when a deep
 * link names feedName. newsPage takes the URL the screen's WebView was last told to load and
 * fetches that page itself, so the tests can check the text the app pointed the view at.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}


	/** The page the news screen's web view shows (Robolectric's WebView loads nothing itself). */
	private String newsPage() throws Exception {
		// Only the most recent load counts, so the page read is the one the screen asked for last.
		String url = shadowOf(AppDriver.find(app.current().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void newsShowsTheShowsNewsPage() throws Exception {
		app.firstStart("rheum2014").tap("News");
		assertEquals(News.class, app.current().getClass());
		String page = newsPage();
		assertTrue(page, page.contains("Meeting opens with record attendance") && page.contains("Day 2 highlights"));
	}

	@Test
	public void aNewsLinkWithAFeedShowsThatFeedOnly() throws Exception {
		// With feedName=Daily, the Daily feed's story must be on the page and the opening story
		// from the full news must not.
		app.firstStart("rheum2014").open("rheum2014://news?feedName=Daily");
		String page = newsPage();
		assertTrue(page, page.contains("Day 1 highlights"));
		assertFalse(page, page.contains("Meeting opens with record attendance"));
	}
}
