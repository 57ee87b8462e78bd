/*
 * Shows a template-driven multiple-choice answer screen for one schedule, whose server id is the
 * inherited scheduleId. Six template links, A to F, use the arsmulti scheme.
 * shouldOverrideUrlLoading catches a tap on one and sends it as the answer to the question id most
 * recently reported by a poll. onPollComplete keeps that id and colors the connectivity indicator,
 * so answers tapped before any poll has returned a question id are dropped.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.rheum2014.R;

public class ArsMultipleChoice extends ArsTemplate
{
    /**
     * Replaced only by a non-null poll value, so it outlives polls that report no question or
     * fail.
     */
    private String currentQuestionId;
    String multiChoiceUrlScheme;
    int i = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, "ars_multchoice");

        actionBar.setText(SyncEngine.localizeString(this, "Audience Response"));

        setTimedAction("ARS Clicker View");
        setTimedId(scheduleId);

        // Looks up the schedule by server id. moveToFirst's result is not checked, so a row must
        // exist; column 2 is questionsEnabled.
        Cursor arsSession = FMDatabase.getDatabase(this).rawQuery("SELECT sessions.title, sessions.locationDescription, questionsEnabled, audienceResponseEnabled FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] { scheduleId });
        arsSession.moveToFirst();

        // Declares a local ActionBar that hides the inherited actionBar field for the rest of
        // onCreate.
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, arsSession.getString(0)));

        multiChoiceUrlScheme = "arsmulti";

        tpl.assign("URLA", multiChoiceUrlScheme + "://A");
        tpl.assign("LABELA", "A");

        tpl.assign("URLB", multiChoiceUrlScheme + "://B");
        tpl.assign("LABELB", "B");

        tpl.assign("URLC", multiChoiceUrlScheme + "://C");
        tpl.assign("LABELC", "C");

        tpl.assign("URLD", multiChoiceUrlScheme + "://D");
        tpl.assign("LABELD", "D");

        tpl.assign("URLE", multiChoiceUrlScheme + "://E");
        tpl.assign("LABELE", "E");

        tpl.assign("URLF", multiChoiceUrlScheme + "://F");
        tpl.assign("LABELF", "F");

        // The ask button block is parsed only when questions are enabled for this schedule.
        if (arsSession.getInt(2) != 0) {
            tpl.assign("ASKQUESTIONURL", "askquestion://");
            tpl.parse("main.askbutton");
        }

        finishParsingTemplate();

        arsSession.close();
    }

    @Override
    public void onPollComplete(String status, String currentQuestionId, String currentQuestionText) {
        if (currentQuestionId != null)
            this.currentQuestionId = currentQuestionId;
        // Sentinel statuses are checked first: no open question shows yellow, and no network shows
        // red.
        if (Ars.NO_OPEN_QUESTIONS.equals(status)) {
            setConnectivityStatus(true, false);
        }
        else if (Ars.NO_NETWORK_CONNECTION.equals(status)) {
            setConnectivityStatus(false, false);
        }
        else {
            // A null status, as from a failed poll, fails the equality test and shows red. Status
            // OK with an empty or null id shows yellow.
            setConnectivityStatus(Ars.POLLING_STATUS_OK.equalsIgnoreCase(status), (currentQuestionId != null && currentQuestionId.length() > 0));
        }
    }

    public void setConnectivityStatus(boolean connectedToServer, boolean validQuestionLive) {
        if (connectedToServer) {
            if (validQuestionLive)
                setConnectivityIndicatiorGreen("Question Available");
            else
                setConnectivityIndicatiorYellow("Waiting for question");
        }
        else
            setConnectivityIndicatiorRed("Disconnected");
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean handled = true;
        Uri uri = Uri.parse(url);
        String urlScheme = uri.getScheme();
        if (urlScheme.equals(multiChoiceUrlScheme))
        {
            // When the feature flag requires a profile and it is incomplete, the tap only shows
            // the profile dialog and sends nothing.
            if (SyncEngine.isFeatureEnabled(this, "arsProfileRequired", false) && !MyProfile.profileFilledOut(this)) {
                displayMyProfileRequiredDialog();
            }
            else {
                String response = uri.getHost();
                submitResponse(response);
            }
        }
        else if (urlScheme.equals("askquestion")) {
            // Opens the question form for the same schedule.
            Intent i = new Intent(this, ArsSubmitQuestion.class);
            i.putExtra("scheduleId", scheduleId);
            startActivity(i);
        }
        else {
            // Any other scheme is left to the superclass to decide.
            handled = super.shouldOverrideUrlLoading(view, url);
        }

        return handled;
    }

    private void submitResponse(String response) {
        // Without a current question id the tap does nothing.
        if (this.currentQuestionId != null && this.currentQuestionId.length() > 0)
            Ars.submitResponse(this, this.currentQuestionId, response);
    }
}
