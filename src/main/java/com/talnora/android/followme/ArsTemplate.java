/*
 * Base for audience-response screens. It reads the schedule id from the launching intent, polls
 * the server on a timer while the screen is visible, and paints a status light and text in the
 * page through JavaScript. Subclasses receive the poll results and call the red, yellow or green
 * setters. The last painted color and message are static, so every instance shares them, and
 * onStart clears them so the first result after a start always repaints. A lock-guarded buffer
 * also collects JavaScript until getPendingJS drains it.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ArsTemplate extends FMTheme implements Ars.ArsPollListener {

    private final String RED = "RED";
    private final String YELLOW = "YELLOW";
    private final String GREEN = "GREEN";
    protected String scheduleId;
    private StringBuilder mPendingJS;
    /**
     * execJS and getPendingJS both synchronize on this, so a fragment appended during a drain is
     * neither lost nor returned twice.
     */
    private final Object LOCK = new Object();

    /**
     * Null whenever polling is stopped; onResume checks this to decide whether to start a new
     * timer.
     */
    Timer timer;

    private static String connectivityColor = "";
    private static String connectivityMessage = "";

    protected void stopPollingTimer() {
        timer.cancel();
        timer = null;
    }

    public void onCreate(Bundle savedInstanceState, String tplName) {
        super.onCreate(savedInstanceState, tplName);
        // The intent must carry extras; the "scheduleId" string found there is sent with every
        // poll.
        scheduleId = getIntent().getExtras().getString("scheduleId");
    }

    @Override
    public void onStart() {
        super.onStart();
        resetConnectivityStatus();
        startPollingTimer();
    }

    @Override
    public void onPause() {
        stopPollingTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling stopped by onPause when the screen comes back without a new onStart.
        if (timer == null) startPollingTimer();
    }

    protected void startPollingTimer() {

        timer = new Timer();
        // The first poll runs at once (delay 0), then repeats every Ars.POLLING_TIMER milliseconds
        // on the timer's own background thread rather than the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Ars.pollServer(ArsTemplate.this, ArsTemplate.this, scheduleId, false);
            }
        }, 0, Ars.POLLING_TIMER);
    }

    private void resetConnectivityStatus() {
        connectivityColor = "";
        connectivityMessage = "";
    }

    protected void setConnectivityIndicatiorRed(String message) {

        // The page is reloaded only when the message or color changes; the check uses the
        // unlocalized message while the page gets the localized text. For example, two
        // "Disconnected" results in a row run the script once.
        if (!connectivityMessage.equals(message) || !connectivityColor.equals(RED)) {
            webView.loadUrl("javascript:" + "$('.box-ars-status')" + ".find('.status-text')" + ".text('" + SyncEngine.localizeString(this, message) + "');" + "$('.status-light').addClass('red');" +
                    "$('.status-light').removeClass('green');" + "$('.status-light').removeClass('yellow');");
            connectivityMessage = message;
            connectivityColor = RED;
        }
    }

    protected void setConnectivityIndicatiorYellow(String message) {

        // Same change check as the red setter, here against yellow.
        if (!connectivityMessage.equals(message) || !connectivityColor.equals(YELLOW)) {
            webView.loadUrl("javascript:" + "$('.box-ars-status')" + ".find('.status-text')" + ".text('" + SyncEngine.localizeString(this, message) + "');" + "$('.status-light').addClass('yellow');" +
                    "$('.status-light').removeClass('green');" + "$('.status-light').removeClass('red');");
            connectivityMessage = message;
            connectivityColor = YELLOW;
        }
    }

    protected void setConnectivityIndicatiorGreen(String message) {

        // Same change check, here against green; both "Online" and "Accepting Questions" use this
        // color.
        if (!connectivityMessage.equals(message) || !connectivityColor.equals(GREEN)) {
            webView.loadUrl("javascript:" + "$('.box-ars-status')" + ".find('.status-text')" + ".text('" + SyncEngine.localizeString(this, message) + "');" + "$('.status-light').addClass('green');" +
                    "$('.status-light').removeClass('yellow');" + "$('.status-light').removeClass('red');");
            connectivityMessage = message;
            connectivityColor = GREEN;
        }
    }

    /**
     * The neutral button opens MyProfile; the negative button has no listener and only dismisses
     * the dialog.
     */
    protected void displayMyProfileRequiredDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(SyncEngine.localizeString(this, "Profile Empty"));
        b.setMessage(SyncEngine.localizeString(this, "You must fill out your profile before using ARS"));
        b.setNeutralButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(ArsTemplate.this, MyProfile.class));
            }
        });
        b.setNegativeButton(SyncEngine.localizeString(this, "OK"), null);
        b.create().show();
    }


    /**
     * Returns everything queued since the last call as one string and empties the buffer, so each
     * command is handed out once; the result is "" if nothing was ever queued.
     */
    public String getPendingJS() {
        synchronized(LOCK) {
            if (mPendingJS == null) return "";
            String pendingCommands = mPendingJS.toString();
            mPendingJS.setLength(0);
            return pendingCommands;
        }
    }

    /**
     * Fragments are joined with no separator, so each must end its own statement; the buffer is
     * created on first use.
     */
    public void execJS(String js) {
        synchronized (LOCK) {
            if (mPendingJS == null) mPendingJS = new StringBuilder();
            mPendingJS.append(js);
        }
    }




}
