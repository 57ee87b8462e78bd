/*
 * Checks spoken and described feedback on the bookmark buttons in the exhibitors list, switching
 * Robolectric's AccessibilityManager on or off through screenReader. row builds list rows straight
 * from the adapter, and speech returns the last TextToSpeech that Robolectric saw created.
 * Together they let the tests read both what was spoken and each button's content description.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.rheum2014.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.StandInServer;

/** Spoken feedback in the lists for a user with touch exploration (a screen reader) on. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {

	private AppDriver app;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	private void screenReader(boolean on) {
		// The enabled flag and touch exploration are both set to the same value.
		AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		shadowOf(am).setEnabled(on);
		shadowOf(am).setTouchExplorationEnabled(on);
	}

	/** The row of the exhibitors list that shows the name, as the list draws it. */
	private View row(String name) {
		ListView list = ((ListActivity) app.current()).getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, carrying the adapter's click
			// handling, so tests can click its button directly.
			View v = adapter.getView(i, null, list);
			if (AppDriver.texts(v).contains(name)) return v;
		}
		// The failure message includes the whole described screen.
		throw new AssertionError(name + " not in\n" + app.describe());
	}

	private static TextToSpeech speech() {
		// Null when no TextToSpeech has been created, which withoutAScreenReaderNothingIsSpoken
		// relies on.
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	@Test
	public void bookmarkingAnExhibitorInTheListIsSpokenAndDescribed() {
		screenReader(true);
		app.firstStart("rheum2014").tap("Exhibitors").tap("All Exhibitors");
		View medix = row("Medix Pharmaceuticals");
		// with a video and a handout
		assertEquals("Not Bookmarked. Booths 101, 103. Medix Pharmaceuticals. Video. Handout. ", medix.getContentDescription());

		// Clicking the row's button bookmarks the exhibitor; app.settle() runs before the spoken
		// text is read.
		medix.findViewById(R.id.button).performClick();
		app.settle();
		assertEquals("Exhibitor Bookmarked", shadowOf(speech()).getLastSpokenText());
		// After the toggle, the button's description gives only its own state.
		assertEquals("Bookmarked. ", medix.findViewById(R.id.button).getContentDescription());

		medix.findViewById(R.id.button).performClick();
		app.settle();
		assertEquals("Exhibitor Unbookmarked", shadowOf(speech()).getLastSpokenText());
		assertEquals("Not Bookmarked. ", medix.findViewById(R.id.button).getContentDescription());

		// each button tells its own state
		View clearView = row("ClearView Imaging");
		// Bookmarking a second exhibitor must leave the first button's description unchanged.
		clearView.findViewById(R.id.button).performClick();
		app.settle();
		assertEquals("Bookmarked. ", clearView.findViewById(R.id.button).getContentDescription());
		assertEquals("Not Bookmarked. ", medix.findViewById(R.id.button).getContentDescription());
	}

	@Test
	public void withoutAScreenReaderNothingIsSpoken() {
		screenReader(false);
		app.firstStart("rheum2014").tap("Exhibitors").tap("All Exhibitors");
		row("Medix Pharmaceuticals").findViewById(R.id.button).performClick();
		app.settle();
		// With the reader off, no TextToSpeech is ever created.
		assertNull(speech());
	}
}
