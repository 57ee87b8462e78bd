/*
 * Posts a system notification for the newest alert that SyncEngine.getNewestAlert returns, working
 * on the IntentService background thread. Tapping the notification opens LaunchScreen with a
 * forced sync, and nothing is posted when there is no alert.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talnora.android.followme.rheum2014.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {
    public AlertService() {
        super("Follow Me Alerter");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	JSONObject alert = SyncEngine.getNewestAlert(this);
        if (alert != null) {
            try {
                Notification not = new Notification(R.drawable.icon, "New Alert from " + getString(R.string.app_name), System.currentTimeMillis() + 5000);
                NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent i = new Intent(this, LaunchScreen.class);
                i.putExtra("force_sync", true);
                // The PendingIntent opens LaunchScreen with "force_sync" set to true, so opening
                // the notification starts a sync.
                not.setLatestEventInfo(this, alert.getString("title"), alert.getString("description"), PendingIntent.getActivity(this, 0, i, Intent.FLAG_ACTIVITY_NEW_TASK));
                not.defaults = Notification.DEFAULT_ALL;
                // Auto-cancel removes the notification when it is tapped; the fixed id 0 means
                // each new alert replaces the previous notification.
                not.flags = Notification.FLAG_AUTO_CANCEL;
                manager.notify(0,not);
            } catch (JSONException e) {
            }
        }
    }
}
