/*
 * Robolectric tests of handout and document downloads. Each test reaches a session, an exhibitor
 * or the Documents list and starts a download. It then polls the user database until the row for
 * that URL is marked completed, and compares the file byte for byte with a fresh fetch of the same
 * URL. A PDF counts as opened through the chooser intent AppDriver records in its outside list, a
 * video through the VideoPlayer activity's intent data. Deletion is checked both on disk and by
 * the completed row going away.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Handouts and show documents: download, open, the downloads list and the video player. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

	/**
	 * Each URL is both what the app downloads and the key of its userDownloads row, so localPath
	 * and served use the same string unchanged.
	 */
	private static final String SLIDES = "http://m.appserver.example/rheum2014/handouts/plenary-slides.pdf";
	private static final String BROCHURE = "http://m.appserver.example/rheum2014/handouts/medix-gout-brochure.pdf";
	private static final String VIDEO = "http://m.appserver.example/rheum2014/handouts/medix-mechanism.mp4";
	private static final String PROGRAM = "http://m.appserver.example/rheum2014/handouts/final-program.pdf";

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	@Test
	public void aSessionHandoutDownloadsShowsInDownloadsAndOpens() throws Exception {
		app.firstStart("rheum2014");
		// Opens the session page by deep link rather than through menus; tapLink then follows a
		// handout link inside its WebView.
		app.open("rheum2014://event?event=s101");
		tapLink("Opening Plenary Slides");
		app.tap("Download");
		waitForDownload(SLIDES);

		app.back().tap("My Downloads");
		assertEquals(Downloads.class, app.current().getClass());
		assertTrue(app.describe().contains("Opening Plenary: The Year in Rheumatology"));
		app.tap("Opening Plenary Slides");
		// The file the app offered to open has to equal a fresh fetch of the same URL, so a
		// truncated or wrong file fails here.
		assertArrayEquals(served(SLIDES), Files.readAllBytes(openedFile()));
	}

	@Test
	public void anExhibitorVideoDownloadsAndPlaysInTheAppsPlayer() throws Exception {
		app.firstStart("rheum2014");
		app.open("rheum2014://exhibitor?exhibitor=ex-medix");
		tapLink("How Urate Lowering Works");
		app.tap("Download");
		// Download on the exhibitor page lands on the Downloads list before the file is done, so
		// the wait comes after this check.
		assertEquals(Downloads.class, app.current().getClass());
		waitForDownload(VIDEO);

		app.tap("How Urate Lowering Works").tap("Open");
		assertEquals(VideoPlayer.class, app.current().getClass());
		// The player's intent data is a file URI, and its path is read straight from disk.
		File played = new File(app.current().getIntent().getData().getPath());
		assertArrayEquals(served(VIDEO), Files.readAllBytes(played.toPath()));
	}

	@Test
	public void aShowDocumentDownloadsOpensAndALongPressDeletesIt() throws Exception {
		app.firstStart("rheum2014");
		app.tap("Documents").tap("Final Program").tap("Download");
		waitForDownload(PROGRAM);
		app.tap("Final Program").tap("Open");
		File file = openedFile().toFile();
		assertArrayEquals(served(PROGRAM), Files.readAllBytes(file.toPath()));

		app.press("Final Program").tap("Delete");
		assertFalse(file.exists());
		// localPath gives null once no completed row is left for the URL, so the database is
		// checked as well as the file.
		assertEquals(null, localPath(PROGRAM));
	}

	@Test
	public void aDownloadThatBrokeOffIsResumed() throws Exception {
		app.firstStart("rheum2014").tap("Documents").tap("Final Program").tap("Download");
		waitForDownload(PROGRAM);
		File file = new File(localPath(PROGRAM));
		byte[] whole = served(PROGRAM);
		// the app was closed while the download was under way: the first part of the file is there
		DownloadsManager.stopService(app.current());
		// Clearing completed and lastAttempt makes the row look unfinished and untried, so
		// localPath returns null until the app downloads it again.
		UserDatabase.getDatabase(app.current()).execSQL("UPDATE userDownloads SET completed = NULL, lastAttempt = NULL WHERE url = ?", new Object[] { PROGRAM });
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Keeps only the first 1000 bytes of the served file; the check after restart needs
			// the whole file back.
			out.write(Arrays.copyOf(whole, 1000));
		}

		// After the restart the row can only become completed again if the app takes up the
		// unfinished download by itself.
		app.restart();
		waitForDownload(PROGRAM);
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aLongPressDeletesThePressedDownload() throws Exception {
		app.firstStart("rheum2014");
		app.open("rheum2014://event?event=s101");
		tapLink("Opening Plenary Slides");
		app.tap("Download");
		waitForDownload(SLIDES);
		app.back().open("rheum2014://exhibitor?exhibitor=ex-medix");
		tapLink("Gout Treatment Brochure");
		app.tap("Download");
		waitForDownload(BROCHURE);
		app.back().back().tap("My Downloads");

		File slides = new File(localPath(SLIDES));
		app.press("Opening Plenary Slides").tap("Delete");
		assertFalse(slides.exists());
		assertEquals(null, localPath(SLIDES));
		// The other download has to survive, so Delete acts on the pressed item only.
		assertTrue(new File(localPath(BROCHURE)).exists());
		String list = app.describe();
		assertFalse(list, list.contains("Opening Plenary Slides"));
		assertTrue(list, list.contains("Gout Treatment Brochure"));
	}

	@Test
	public void aHandoutTheServerNoLongerHasDoesNotHoldUpTheNextDownload() {
		app.firstStart("rheum2014");
		// Queues a handout the server no longer has, directly through DownloadsManager, ahead of
		// the program download.
		DownloadsManager.addDownload(app.current(), "eventHandout", "s101", "Opening Plenary: The Year in Rheumatology", "h-gone", "Withdrawn Slides",
				"http://m.appserver.example/rheum2014/handouts/withdrawn-slides.pdf");
		app.settle();
		app.tap("Documents").tap("Final Program").tap("Download");
		// Passing means the failing handout did not block the queue within the 30-second wait.
		waitForDownload(PROGRAM);
	}

	/** Follows the page's link whose text starts with the given one (handout links carry status words after it). */
	private void tapLink(String text) {
		WebView web = AppDriver.find(app.current().getWindow().getDecorView(), WebView.class);
		// DOTALL lets link text span lines, and the lazy text group stops at the first closing
		// tag, so each match is exactly one anchor.
		Matcher m = Pattern.compile("<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(AppDriver.page(web));
		while (m.find()) {
			// Link text is stripped of markup by AppDriver.plain and matched by prefix, so a link
			// reading the title followed by a status word still matches; the first match wins.
			if (AppDriver.plain(m.group(2)).startsWith(text)) {
				// The href comes HTML-escaped from the page, so &amp; is turned back into & before
				// the link is opened.
				app.openLink(web, m.group(1).replace("&amp;", "&"));
				app.settle();
				return;
			}
		}
		// The failure message carries the described screen, so the missing link can be seen.
		fail("No link \"" + text + "\" on\n" + app.describe());
	}

	private void waitForDownload(String url) {
		// Polls for up to 30 seconds of wall time, settling the app between checks so its queued
		// work can run; a download that never completes fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (localPath(url) != null) return;
			app.settle();
		}
		fail("Not downloaded: " + url);
	}

	/** Where the finished download of the URL is, or null. */
	private String localPath(String url) {
		// Only rows with completed = 1 count, so a queued row, or one cleared as in the resume
		// test, yields null.
		Cursor c = UserDatabase.getDatabase(app.current()).rawQuery("SELECT localPath FROM userDownloads WHERE url = ? AND completed = 1", new String[] { url });
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	/** The file of the last PDF the app offered to open. */
	private java.nio.file.Path openedFile() {
		// Takes the last intent the app sent outside itself; it has to be a chooser wrapping an
		// application/pdf view intent, whose data path is the opened file.
		Intent chooser = app.outside.get(app.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		return new File(view.getData().getPath()).toPath();
	}

	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies until read returns a non-positive count; n is the number of bytes filled into
			// buf in each round.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}
}
