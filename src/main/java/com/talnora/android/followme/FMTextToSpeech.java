/*
 * Speaks localized strings aloud, but only when accessibility with touch exploration was on at
 * construction. The engine is created then and switched to the default locale once it initializes.
 * Each speakText call queues its text after any speech still pending.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityManager;

import java.util.Locale;

public class FMTextToSpeech implements TextToSpeech.OnInitListener {
	
	Context ctx;
	boolean ttsEnabled;
	TextToSpeech textToSpeech;
	
	public FMTextToSpeech(Context ctx) {
		this.ctx = ctx;
		AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		ttsEnabled = (am.isEnabled() && am.isTouchExplorationEnabled());
		if(ttsEnabled) textToSpeech = new TextToSpeech(ctx, this);
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.ERROR) {
			textToSpeech.setLanguage(Locale.getDefault());
		}
	}
	
	public void stop() {
		if(textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
	}
	
	public void speakText(String text) {
		if(ttsEnabled && textToSpeech != null) {
			textToSpeech.speak(SyncEngine.localizeString(ctx, text), TextToSpeech.QUEUE_ADD, null);
		}
	}

}
