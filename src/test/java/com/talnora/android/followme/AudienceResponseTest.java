/*
 * Drives the app's audience response screens against the server state that StandInServer holds.
 * The tests cover listing a running poll session, answering it, submitting a question, and the
 * message shown when nothing is running. setUp builds a fresh AppDriver and resets StandInServer;
 * the poll tests then move the show's schedule so the practice session is current before opening
 * the screens. Results are checked on screen, by activity class and toast text, and in the device
 * record the server keeps for the app's FMID, read back through ars().
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudienceResponseTest {

	/**
	 * The exact session row title the tests tap, so it must match the session name in the show
	 * data.
	 */
	private static final String PRACTICE = "Audience Response Practice (open all day)";

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		// Resetting here keeps one test's answers and questions out of the next test's ars()
		// record.
		StandInServer.reset();
	}

	/** The all-day practice session (from Sun 2014-10-19 00:00 CDT) began an hour ago. */
	private void practiceSessionRunsNow() {
		// Shifts every schedule date by one offset in seconds: now, minus an hour, minus the base
		// constant. A row stored exactly at the base lands one hour before now, and a row at
		// base+86400 lands 23 hours ahead.
		StandInServer.bumpRevision("rheum2014", "UPDATE schedules SET date = date + ?", System.currentTimeMillis() / 1000 - 3600 - 1413694800L);
	}

	@Test
	public void aSessionWithAPollListsItAndAnAnswerIsCountedOnTheServer() throws Exception {
		practiceSessionRunsNow();
		app.firstStart("rheum2014").tap("Audience Response");
		assertEquals(ArsSessionList.class, app.current().getClass());
		app.tap(PRACTICE);
		assertEquals(ArsMultipleChoice.class, app.current().getClass());
		// the screen polls the server for the open question, then takes the answer
		Thread.sleep(1000);
		app.settle().tap("B");
		assertEquals("Your answer has been received. You may change your answer while the question remains open.", ShadowToast.getTextOfLatestToast());
		// The answer is read from the server record rather than the screen, which shows that the
		// submit reached StandInServer.
		assertEquals("B", ars().getJSONObject("answers").getString("poll-201-1"));
	}

	@Test
	public void anEmptyQuestionIsRefusedAndAQuestionIsStoredOnTheServer() throws Exception {
		practiceSessionRunsNow();
		app.firstStart("rheum2014").tap("Audience Response").tap(PRACTICE).tap("Ask the Speaker a Question");
		assertEquals(ArsSubmitQuestion.class, app.current().getClass());
		WebView web = AppDriver.find(app.current().getWindow().getDecorView(), WebView.class);

		// the page's Submit link carries the typed text
		app.openLink(web, "submit://?question=");
		app.settle();
		assertEquals("Please enter a question to ask.", ShadowToast.getTextOfLatestToast());
		// This is checked before the real question is submitted, so the later getJSONObject(0) can
		// only be that second submit.
		assertEquals(0, ars().getJSONArray("questions").length());

		// Uri.encode escapes the spaces and the question mark, so the whole question stays in the
		// single query value.
		app.openLink(web, "submit://?question=" + Uri.encode("Is methotrexate safe in pregnancy?"));
		app.settle();
		assertEquals("Your question has been received.", ShadowToast.getTextOfLatestToast());
		JSONObject asked = ars().getJSONArray("questions").getJSONObject(0);
		assertEquals("s201", asked.getString("schedule"));
		assertEquals("Is methotrexate safe in pregnancy?", asked.getString("question"));
	}

	@Test
	public void withNoSessionRunningTheUserIsToldSo() {
		// Without practiceSessionRunsNow the schedule keeps its stored dates, and the expected
		// message shows that no session counts as running.
		app.firstStart("rheum2014").tap("Audience Response");
		assertEquals(ScreenRenderer.class, app.current().getClass());
		assertTrue(app.describe().contains("No audience response session is running right now."));
	}

	private JSONObject ars() throws Exception {
		// Reads the device id the app stored under FMID in Prefs, then takes that device's ars
		// object from the server record.
		String fmid = ShellUtils.getSharedPreferences(app.current(), "Prefs", 0).getString("FMID", "");
		return new JSONObject(StandInServer.device("rheum2014", fmid)).getJSONObject("ars");
	}
}
