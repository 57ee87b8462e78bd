/*
 * Times a named action while the activity is in the foreground and provides text-to-speech.
 * Subclasses set the action, id and sub-id, and onResume starts timing in UserDatabase with them
 * while onPause stops it. The speech helper is created in onCreate and stopped in onStop.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class TimedActivity extends FragmentActivity {

	private String timedAction; 
	private String timedId;
	private String timedSubId;
	private String secondaryId;
	private FMTextToSpeech textToSpeech;
	
	protected void setTimedAction(String action) { timedAction = action; }
	protected void setTimedId(String id) { timedId = id; }
	protected void setTimedSubId(String id) { timedSubId = id; }
	protected void setSecondaryId(String id){ secondaryId = id; }
	/**
	 * Falls back to the timed id when no secondary id was set.
	 */
	public String getSecondaryId(){ return secondaryId != null ? secondaryId : timedId; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textToSpeech = new FMTextToSpeech(this);
	}
	
	@Override
	protected void onResume() {
		// The timing values are read here, so subclasses must set them before their first resume,
		// as TileMap does in onCreate.
		UserDatabase.timeAction(this, timedAction, timedId, timedSubId);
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
		textToSpeech.stop();
	}
	
	protected void speakText(String text) {
		if (textToSpeech != null) {
			textToSpeech.speakText(text);
		}
	}
	
	
}
