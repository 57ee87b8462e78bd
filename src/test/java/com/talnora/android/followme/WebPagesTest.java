/*
 * Checks two web-page screens. The check-in page opens in HTMLView, is fetched to read its text,
 * and its Continue link is followed back into the app. A dashboard button opens SimpleWebView on
 * its page.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Plain web pages: HTMLView (the session check-in page) and SimpleWebView. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void theCheckInPageChecksTheUserInToTheRunningSession() throws Exception {
		// the opening plenary (Sat 2014-10-18 08:00 CDT) began half an hour ago
		StandInServer.bumpRevision("rheum2014", "UPDATE schedules SET date = date + ?", System.currentTimeMillis() / 1000 - 1800 - 1413637200L);
		// open takes the app URI straight to the session's EventDetail.
		app.firstStart("rheum2014").open("rheum2014://event?event=s101");
		app.tap("Check In");
		assertEquals(HTMLView.class, app.current().getClass());
		WebView web = AppDriver.find(app.current().getWindow().getDecorView(), WebView.class);
		String url = AppDriver.page(web);

		// the page the web view shows ends with a link back into the app
		String html;
		// The test fetches the page's HTML itself so it can read the text and the link.
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(html, html.contains("You are checked in to Opening Plenary"));
		// Captures the href of the Continue link.
		Matcher next = Pattern.compile("<a href=\"([^\"]*)\">Continue</a>").matcher(html);
		assertTrue(html, next.find());
		// openLink hands that href to the WebView as a followed link, which leads back to
		// EventDetail.
		app.openLink(web, next.group(1));
		app.settle();

		assertEquals(EventDetail.class, app.current().getClass());
		assertEquals("Session Check-In Successful!", ShadowToast.getTextOfLatestToast());
		String fmid = ShellUtils.getSharedPreferences(app.current(), "Prefs", 0).getString("FMID", "");
		// The server's record for this device, found by the FMID stored in Prefs, lists s101 among
		// its check-ins.
		assertTrue(StandInServer.device("rheum2014", fmid).contains("\"checkins\":[\"s101\"]"));
	}

	@Test
	public void aWebPageButtonOpensThePageInTheApp() {
		app.firstStart("rheum2013").tap("Meeting Highlights");
		// rheum2013's dashboard has a Meeting Highlights button that opens SimpleWebView.
		assertEquals(SimpleWebView.class, app.current().getClass());
		assertTrue(app.describe().contains("Title: Meeting Highlights"));
		WebView web = AppDriver.find(app.current().getWindow().getDecorView(), WebView.class);
		assertEquals("http://m.appserver.example/rheum2013/highlights.html", AppDriver.page(web));
	}
}
