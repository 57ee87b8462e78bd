/*
 * Finds audience-response schedules in the local database that are open right now, and talks to
 * the server about them. A static currentTime fixes the moment that every open-schedule query
 * compares against. updateAvailableSessions sets it, getOpenScheduleIds fills it lazily, and
 * callers refresh it first when they need fresh results. Three AsyncTasks send HTTPS requests on a
 * background thread and report on the UI thread. Polls report back through ArsPollListener, while
 * answer and question submissions show a progress dialog, then a toast on success or the
 * connectivity dialog on failure. Poll results for the open schedules build up in a static list as
 * responses arrive.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Ars {
    /**
     * The two sentinel statuses here take the place of a server status in ArsPollListener calls,
     * and listeners compare them against the status string.
     */
    public static final String NO_OPEN_QUESTIONS = "noopenquestions";
    public static final String NO_NETWORK_CONNECTION = "nonetconnection";
    public static final int POLLING_TIMER = 5000;
    /**
     * This is the only server status that refreshOpenQuestions counts as an open question;
     * ArsMultipleChoice compares it ignoring case.
     */
    public static final String POLLING_STATUS_OK = "OK";

    /**
     * Acts only once ConnectivityCheck reports a connection. It refreshes the time window, which
     * also starts background polls, then either shows a dialog that only dismisses when no session
     * is open or opens ArsSessionList.
     */
    public static void handleArsAction(final Context ctx) {
        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
            public void onConnectionEstablished() {
                updateAvailableSessions(ctx);

                // The cursor is queried once and closed as soon as its count is read.
                Cursor openSessions = getOngoingSessionsCursor(ctx);
                // A null cursor means getOngoingSessionsCursor found no open schedule ids, so it
                // counts the same as an empty one.
                boolean hasNone = openSessions == null || openSessions.getCount() == 0;
                if (openSessions != null)
                    openSessions.close();
                if (hasNone) {
                    AlertDialog.Builder noSessions = new AlertDialog.Builder(ctx);
                    noSessions.setTitle(SyncEngine.localizeString(ctx, "Audio Response System"));
                    noSessions.setMessage(SyncEngine.localizeString(ctx, "arsNoOpenSessionsMessage"))
                            .setCancelable(true)
                            .setNeutralButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) { /* Do nothing. */ }
                            });
                    noSessions.create().show();
                }
                else {
                    Intent i = new Intent(ctx, ArsSessionList.class);
                    ctx.startActivity(i);
                }
            }
        });
    }

    /**
     * This is the moment used by every open-schedule check. It stays fixed between calls to
     * updateAvailableSessions, so a screen left open keeps judging sessions against the time of
     * its last refresh.
     */
    private static Date currentTime;

    /**
     * The time is captured before polling so the polls and any later getOpenScheduleIds call use
     * the same moment.
     */
    public static void updateAvailableSessions(Context ctx) {
        currentTime = new Date();
        refreshOpenQuestions(ctx);
    }

    /**
     * Replaced by a new empty list on each refresh and then filled by poll callbacks, so a reader
     * may see a partial list while polls are still running.
     */
    private static ArrayList<String> schedulesWithOpenQuestions;

    /**
     * Polls each open schedule by its local row id, and each poll adds that id when the server
     * answers with status OK. Results arrive in any order and after this method returns. The
     * two-argument pollServer is used, so an unknown-host failure shows the connectivity dialog
     * once per schedule instead of calling the listener.
     */
    public static void refreshOpenQuestions(final Context ctx) {
        ArrayList<String> openSchedules = getOpenScheduleIds(ctx);
        schedulesWithOpenQuestions = new ArrayList<String>();
        for (final String schedule : openSchedules) {
            ArsPollListener focResponse = new ArsPollListener() {
                @Override
                public void onPollComplete(String pollStatus, String currentQuestionId, String currentQuestion) {
                    // The callback adds to whichever list the field holds when it fires, so a poll
                    // that finishes after a newer refresh lands in the newer list.
                    if (POLLING_STATUS_OK.equals(pollStatus))
                        schedulesWithOpenQuestions.add(schedule);
                }
            };
            Ars.pollServer(ctx, focResponse, schedule);
        }
    }

    /**
     * Returns the live list, not a copy; it is null until refreshOpenQuestions has run once.
     */
    public static ArrayList<String> getSchedulesWithOpenQuestions() {
        return schedulesWithOpenQuestions;
    }

    // Refreshes the current time, then returns the open schedule ids.
    public static ArrayList<String> getOpenScheduleIdsAfterRefresh(Context ctx) {
        // Besides refreshing the time, this starts a new round of server polls for the schedules
        // open at that moment.
        updateAvailableSessions(ctx);
        return getOpenScheduleIds(ctx);
    }

    // Returns the row ids of ARS-enabled schedules that have started and end *AFTER* the current time.
    public static ArrayList<String> getOpenScheduleIds(Context ctx) {
        // currentTime is set before refreshOpenQuestions calls back into this method, so that
        // nested call skips this branch and the recursion stops after one level.
        if (currentTime == null)
            updateAvailableSessions(ctx);

        Calendar c = Calendar.getInstance();

        ArrayList<String> openScheduleIds = new ArrayList<String>();

        // The SQL keeps only schedules that have already started and have either ARS feature
        // switched on. The date column is in epoch seconds, hence the division, and the end-time
        // test is done in Java below.
        Cursor schedules = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.date, schedules.duration, schedules.rowId FROM schedules INNER JOIN sessions ON sessions.rowId = schedules.sessionId WHERE date < ? AND (questionsEnabled <> 0 OR audienceResponseEnabled <> 0) ORDER BY DATE desc",
                new String[]{Long.toString(currentTime.getTime() / 1000)});
        while (schedules.moveToNext()) {
            // For each schedule, check if currentTime is between schedules.date and schedules.date+schedules.duration
            c.setTime(new Date((long) (schedules.getDouble(0) * 1000)));
            c.add(Calendar.MINUTE, schedules.getInt(1));
            // The test is strictly greater, so a schedule ending exactly now is already closed.
            // Together with date < now, the open window excludes both its start and its end
            // instant.
            if (c.getTimeInMillis() > currentTime.getTime())
                openScheduleIds.add(schedules.getString(2));
        }
        schedules.close();

        return openScheduleIds;
    }

    // Returns a cursor over the open ARS sessions, or null if there are none.
    public static Cursor getOngoingSessionsCursor(Context ctx) {
        ArrayList<String> arsScheduleIds = getOpenScheduleIds(ctx);
        Cursor session = null;

        // With no ids the WHERE clause would be empty, so null is returned instead. Callers must
        // handle null and close a non-null cursor.
        if (arsScheduleIds.size() != 0) {
            // Callers read these columns by index: 0 is serverId aliased as _id for cursor
            // adapters, 1 title, 2 locationDescription, 3 date, 4 duration, 5
            // audienceResponseEnabled, 6 questionsEnabled, 7 rowId.
            StringBuilder query = new StringBuilder(
                    "SELECT schedules.serverId as _id, sessions.title as title, sessions.locationDescription, schedules.date, schedules.duration, schedules.audienceResponseEnabled, questionsEnabled, schedules.rowId FROM schedules " +
                            "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE ");
            // Joins one equality test per id with OR; for ids 3 and 7 the clause reads
            // schedules.rowId = '3'  OR schedules.rowId = '7' .
            for (int i = 0; i < arsScheduleIds.size(); i++) {
                query.append("schedules.rowId = '" + arsScheduleIds.get(i) + "' ");
                if (i != arsScheduleIds.size() - 1)
                    query.append(" OR ");
            }
            query.append(" ORDER BY date asc");
            session = FMDatabase.getDatabase(ctx).rawQuery(query.toString(), null);
        }

        return session;
    }

    public interface ArsPollListener {
        public void onPollComplete(String pollStatus, String currentQuestionId, String currentQuestion);
    }

    public static void pollServer(Context ctx, ArsPollListener listener, String scheduleId) {
        // Defaults to showing the connectivity dialog on a host-lookup failure.
        pollServer(ctx, listener, scheduleId, true);
    }

    /**
     * When showConnectionError is false, a host-lookup failure reaches the listener as
     * NO_NETWORK_CONNECTION instead of opening a dialog.
     */
    public static void pollServer(Context ctx, ArsPollListener listener, String scheduleId, boolean showConnectionError) {
        new PollArs(ctx, listener, scheduleId, showConnectionError).execute();
    }

    public static void submitResponse(Context ctx, String questionId, String response) {
        new SubmitArsResponse(ctx, questionId, response).execute();
    }

    private static void showArsConnectionError(Context ctx) {
        ConnectivityCheck.showConnectivityRequiredDialog(ctx);
    }

    // PollArs is an AsyncTask to retrieve ARS data in the background so that the UI remains responsive.
    private static class PollArs extends AsyncTask<Void, Void, JSONObject> {

        private ArsPollListener listener;
        private Context ctx;
        private String fmid, scheduleId;
        /**
         * Set only for host-lookup failures, which onPostExecute treats separately from every
         * other failure.
         */
        private UnknownHostException connectionError;
        private boolean showConnectionError; // Whether to show a connection error dialog to the user if a connection error occurs.

        public PollArs(Context ctx, ArsPollListener listener, String scheduleId) {
            this.ctx = ctx;
            this.listener = listener;
            this.scheduleId = scheduleId;
            // fmid is read when the task is created, not when it runs.
            this.fmid = SyncEngine.getFmid(ctx);
            this.showConnectionError = true;
        }

        public PollArs(Context ctx, ArsPollListener listener, String scheduleId, boolean showConnectionError) {
            this.ctx = ctx;
            this.listener = listener;
            this.scheduleId = scheduleId;
            this.fmid = SyncEngine.getFmid(ctx);
            this.showConnectionError = showConnectionError;
        }

        /**
         * Runs off the UI thread, and lines are joined without separators, which does not matter
         * for JSON. Any failure leaves result null. Only UnknownHostException is recorded, so
         * onPostExecute can tell a missing network from other errors.
         */
        protected JSONObject doInBackground(Void... response) {
            JSONObject result = null;
            try {
                String urlString = "https://m.eventapp.example/" + SyncEngine.abbreviation(ctx) + "/ars_poll?fmid=" + fmid + "&schedule_id=" + scheduleId;
                URL url = new URL(urlString);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // Waits up to 10 seconds to connect and 60 seconds for data.
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                c.setRequestMethod("GET");
                c.connect();

                StringBuilder sb = new StringBuilder();
                InputStream in = c.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null)
                    sb.append(line);
                String value = sb.toString();

                result = new JSONObject(value);
            }
            catch (UnknownHostException e) {
                connectionError = e;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the UI thread and turns the background result into either the connectivity
         * dialog or a listener call.
         */
        public void onPostExecute(JSONObject result) {
            try {
                if (connectionError != null) {
                    if (showConnectionError)
                        showArsConnectionError(ctx);
                    else
                        listener.onPollComplete(NO_NETWORK_CONNECTION, null, null);
                }
                else if (result.has("error"))
                    listener.onPollComplete(NO_OPEN_QUESTIONS, null, null);
                else
                    listener.onPollComplete(result.optString("status", null), result.optString("question_id", null), result.optString("title", null));
            }
            catch (Exception e) {
                listener.onPollComplete(null, null, null);
            }
        }
    }

    public interface ArsQuestionListener {
        public void onQuestionReceived();
    }

    /**
     * The listener may be null; it is called only after the server confirms success.
     */
    public static void submitQuestion(Context ctx, String scheduleId, String question, ArsQuestionListener listener) {
        new SubmitArsQuestion(ctx, scheduleId, question, listener).execute();
    }

    // SubmitArsQuestion submits ARS questions to the server.
    public static class SubmitArsQuestion extends AsyncTask<Void, Void, JSONObject> {

        private Context ctx;
        private String fmid, question, scheduleId;
        private UnknownHostException connectionError;
        private ArsQuestionListener listener;
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so the dialog
         * covers the whole request.
         */
        ProgressDialog pd;

        public void onPreExecute() {
            pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Submitting Question"), SyncEngine.localizeString(ctx, "Please wait..."), false);
        }

        public SubmitArsQuestion(Context ctx, String scheduleId, String question, ArsQuestionListener listener) {
            this.ctx = ctx;
            this.question = question;
            this.scheduleId = scheduleId;
            fmid = SyncEngine.getFmid(ctx);

            this.listener = listener;
        }

        protected JSONObject doInBackground(Void... response) {
            try {
                // The question is percent-encoded, then encoded plus signs become encoded spaces,
                // so a plus in the text arrives as a space: a+b becomes a%2Bb and then a%20b.
                String urlString = "https://m.eventapp.example/" + SyncEngine.abbreviation(ctx) + "/ars_ask_question?fmid=" + fmid + "&schedule_id=" + scheduleId + "&question=" + android.net.Uri.encode(question, "utf-8").replace("%2B", "%20");
                URL url = new URL(urlString);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                // The data goes in the query string even though the method is POST; no body is
                // written.
                c.setRequestMethod("POST");
                c.connect();

                StringBuilder sb = new StringBuilder();
                InputStream in = c.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null)
                    sb.append(line);
                String value = sb.toString();

                JSONObject result = new JSONObject(value);
                return result;
            }
            catch (UnknownHostException e) {
                connectionError = e;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // Dismissed first so the toast or dialog that follows is not hidden behind it.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // Success needs an explicit success:true. A missing key, a false value, an unparsable
            // body or a network error all show the connectivity dialog.
            if (connectionError != null || result == null || !result.optBoolean("success", false)) {
                showArsConnectionError(ctx);
            }
            else {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedQuestionConfirmation", "Your question has been received."),
                        Toast.LENGTH_SHORT).show();
                if (listener != null)
                    listener.onQuestionReceived();
            }
        }
    }

    // SubmitArsResponse submits ARS answers to questions to the server.
    public static class SubmitArsResponse extends AsyncTask<Void, Void, JSONObject> {

        private Context ctx;
        private String fmid, response, questionId;
        private UnknownHostException connectionError;
        ProgressDialog pd;

        public void onPreExecute() {
            pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Submitting Answer"), SyncEngine.localizeString(ctx, "Please wait..."), false);
        }

        public SubmitArsResponse(Context ctx, String questionId, String response) {
            this.ctx = ctx;
            this.response = response;
            this.questionId = questionId;
            fmid = SyncEngine.getFmid(ctx);
        }

        protected JSONObject doInBackground(Void... response) {
            try {
                // The answer is appended as given, without encoding, and the question id alone
                // says what it answers; no schedule id is sent.
                String urlString = "https://m.eventapp.example/" + SyncEngine.abbreviation(ctx) + "/ars_submit?fmid=" + fmid + "&id=" + questionId + "&response=" + this.response;
                URL url = new URL(urlString);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                c.setRequestMethod("POST");
                c.connect();

                StringBuilder sb = new StringBuilder();
                InputStream in = c.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null)
                    sb.append(line);
                String value = sb.toString();

                JSONObject result = new JSONObject(value);
                return result;
            }
            catch (UnknownHostException e) {
                connectionError = e;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if (pd != null && pd.isShowing())
                pd.dismiss();

            // Uses the same success rule as question submission: anything but success:true shows
            // the connectivity dialog.
            if (connectionError != null || result == null || !result.optBoolean("success", false))
                showArsConnectionError(ctx);
            else {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedAnswerConfirmation", "Your answer has been received. You may change your answer while the question remains open."), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Returns the title of the ARS session with serverId scheduleId.
    public static String getArsSessionTitle(Context ctx, String scheduleId) {
        String title = null;
        // Matches on the server id, unlike getOpenScheduleIds, which yields local row ids. Returns
        // null when no schedule has that server id.
        Cursor session = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM sessions INNER JOIN schedules ON sessions.rowId = schedules.sessionId WHERE schedules.serverId = ?",
                new String[]{scheduleId});
        if (session.moveToFirst())
            title = session.getString(0);
        session.close();
        return title;
    }
}
