/*
 * Shows an audience-response screen where the user types a question and sends it to Ars. The web
 * view client catches navigation to a submit-scheme URL, reads its question parameter, rejects
 * empty text with a toast and otherwise passes it to Ars. When Ars calls onQuestionReceived, the
 * text area is cleared, and inherited poll results drive the status light.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

public class ArsSubmitQuestion extends ArsTemplate implements Ars.ArsQuestionListener {

    private String currentQuestionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,"ars_question");

        actionBar.setText(SyncEngine.localizeString(this, "Audience Response"));
		setTimedAction("ARS Question View");
		setTimedId(scheduleId);

		// Whatever link the template builds from this value carries the submit scheme that the
		// client below intercepts.
		tpl.assign("URLSUBMITQUESTION", "submit://");

		webView.setWebViewClient(new ArsSubmitQuestionWebViewClient());

		finishParsingTemplate();

        // Runs after the template is finished, replacing the generic title set above with the
        // session's title.
        actionBar.setText(Ars.getArsSessionTitle(this, scheduleId));
	}
	
	//-----------------------------------
    //		ArsPollListener

	public void onPollComplete(String error, String sessionId, String questionId) {
        currentQuestionId = questionId;
		// "noopenquestions" shows green with "Accepting Questions"; otherwise only "OK", in any
		// letter case, gives green "Online", and any other result gives red "Disconnected".
		if (error.equals("noopenquestions")) {
            setConnectivityStatus(true, SyncEngine.localizeString(this, "Accepting Questions"));
		} else {
            setConnectivityStatus(error.equalsIgnoreCase("OK"));
		}
	}

	public void setConnectivityStatus(boolean online, String message) {
		if (online) {
            setConnectivityIndicatiorGreen(message);
		} else {
            setConnectivityIndicatiorRed(message);
		}
	}

    public void setConnectivityStatus(boolean online) {
        if (online) {
            setConnectivityIndicatiorGreen("Online");
        } else {
            setConnectivityIndicatiorRed("Disconnected");
        }
    }
	
	private void submitQuestion(String questionText) {
		if (questionText.length() == 0) {
			Toast.makeText(this, SyncEngine.localizeString(ArsSubmitQuestion.this, "arsEmptyQuestionError", "Please enter a question to ask."), Toast.LENGTH_SHORT).show();
            return;
		}
		
        Ars.submitQuestion(this, scheduleId, questionText, this);
	}
	
    public void onQuestionReceived() {
        clearText();
    }

    private void clearText() {
        webView.loadUrl("javascript:$('.ars-textarea').val('')");
    }


    private class ArsSubmitQuestionWebViewClient extends HTMLViewWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri u = Uri.parse(url);

            if (u.getScheme().equals("submit")) {
                submitQuestion(u.getQueryParameter("question"));
            }

            // Returning true for every URL stops the web view from navigating by itself, for
            // submit links and any others.
            return true;
        }

	}

}
