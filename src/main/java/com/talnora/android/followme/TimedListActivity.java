package com.talnora.android.followme;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Base list activity that times a named action over each resumed period and owns a text-to-speech
 * helper; the list twin of TimedActivity. The helper of the screen in front can be reached
 * statically, so list adapters can speak.
 */
public class TimedListActivity extends ListActivity {

	private String timedAction;
	private String timedId;
	private String timedSubId;
	private String secondaryId;
	private FMTextToSpeech textToSpeech;
	// the helper of the list screen that was resumed last
	private static FMTextToSpeech currentTextToSpeech;

	protected void setTimedAction(String action) { timedAction = action; }
	protected String getTimedAction() { return timedAction; }
	protected void setTimedId(String id) { timedId = id; }
	protected void setTimedSubId(String id) { timedSubId = id; }
	protected void setSecondaryId(String id) { secondaryId = id; }
	/**
	 * Falls back to the timed id when no secondary id is set.
	 */
	public String getSecondaryId() { return secondaryId != null ? secondaryId : timedId; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textToSpeech = new FMTextToSpeech(this);
	}

	@Override
	protected void onResume() {
		// Timing starts on resume and stops on pause, so set the action and ids in onCreate before
		// the first resume.
		UserDatabase.timeAction(this, timedAction, timedId, timedSubId);
		// Set on every resume, not in onCreate, so a screen that comes back to the front is again
		// the one speakText uses.
		currentTextToSpeech = textToSpeech;
		super.onResume();
	}

	@Override
	protected void onPause() {
		UserDatabase.stopTimingAction(this, timedAction, timedId, timedSubId);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clear the static helper only if it is still this screen's; the next screen's onResume
		// runs before this onStop, and it must keep the helper it just set.
		if (currentTextToSpeech == textToSpeech) {
			currentTextToSpeech = null;
		}
		textToSpeech.stop();
	}

	/**
	 * Speaks the (localized) text through the list screen in front; does nothing when there is
	 * none or speech is off.
	 */
	public static void speakText(String text) {
		// Read once, so the null check and the call see the same helper.
		FMTextToSpeech tts = currentTextToSpeech;
		if (tts != null) {
			tts.speakText(text);
		}
	}
}
