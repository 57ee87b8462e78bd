/*
 * Lists the ARS sessions open right now, built from Ars.getOngoingSessionsCursor. Each row shows
 * the session title and a localized end time computed from its start and duration. Tapping a row
 * queries the open sessions again and reads the row at the same position. It then opens the
 * question form for sessions that accept questions but not answers, and otherwise the
 * multiple-choice screen, passing the schedule's server id as scheduleId. Each onStart also starts
 * a new round of Ars polls.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.text.DateFormat;
import java.util.ArrayList;

public class ArsSessionList extends TimedListActivity implements AdapterView.OnItemClickListener {
    public final String TAG = "ArsSessionList";

    ArrayList<String> arsScheduleIds;
    Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        updateSessionsList();

        setContentView(R.layout.generic_list_with_search);
        getListView().setOnItemClickListener(this);

        EditText searchText = (EditText) findViewById(R.id.searchText);
        // Search and the empty-state text are both hidden, so with no open sessions the list area
        // stays blank.
        searchText.setVisibility(View.GONE);

        TextView nothing = (TextView) findViewById(android.R.id.empty);
        nothing.setVisibility(View.GONE);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "ARS"));
    }

    private void updateSessionsList() {

        // Resets the shared current time, and starts polls, so the cursor below reflects the
        // moment the screen opens.
        Ars.updateAvailableSessions(this);

        // Get the cursor to details about the sessions
        Cursor openSessions = Ars.getOngoingSessionsCursor(this);
        // With no open sessions no adapter is set. Otherwise the adapter reads this cursor for
        // every row, so it is not closed here.
        if (openSessions != null && openSessions.getCount() > 0) {

            ArsSessionListAdapter adapter = new ArsSessionListAdapter(
                this,
                R.layout.generic_list_row,
                openSessions,
                new String[] { "title" },
                new int[] {R.id.list_complex_title}
            );
            setListAdapter(adapter);
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // A fresh cursor is queried and the tapped position applied to it. This assumes the open
        // sessions and their date order are unchanged since the list was built. The cursor is
        // closed before the next activity starts.
        Cursor c = Ars.getOngoingSessionsCursor(this);
        c.moveToPosition(position);
        // Column 6 is questionsEnabled, and each flag counts as on only when it equals exactly 1.
        boolean questionSubmittal = c.getInt(6) == 1;
        boolean responseEnabled = c.getInt(c.getColumnIndex("audienceResponseEnabled")) == 1;

        Intent i;

        // Only question-only sessions go to the question form; every other combination opens the
        // multiple-choice screen.
        if (questionSubmittal && !responseEnabled) {
            i = new Intent(this, ArsSubmitQuestion.class);
        }
        else {
            i = new Intent(this, ArsMultipleChoice.class);
        }
        // Column 0 is the schedule's server id, which the next screens use to look the session up.
        i.putExtra("scheduleId", c.getString(0));
        c.close();
        startActivity(i);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible, starting polls for all open schedules.
        Ars.refreshOpenQuestions(this);
    }


    private class ArsSessionListAdapter extends SimpleCursorAdapter {
        private LayoutInflater inflater;
        private Context ctx;
        /**
         * Set to the time zone from FMDatabase, so end times are shown in that zone rather than
         * the device's default.
         */
        DateFormat timeFormatter;

        public ArsSessionListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);

            inflater = LayoutInflater.from(context);
            ctx = context;
            timeFormatter = Utils.getTimeFormat(ctx);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
        }

        @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

            View row;
            if (convertView == null) {
                // New rows come from ListUtils.getListLayout, and recycled rows are reused as they
                // are.
                row = ListUtils.getListLayout(ctx);
            } else {
                row = convertView;
            }

            // getView fills the row itself from the adapter's cursor, so the from/to mapping given
            // to the constructor is not applied here.
            Cursor c = getCursor();
            c.moveToPosition(position);

            TextView title = (TextView) row.findViewById(R.id.list_complex_title);
            title.setText(c.getString(1));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            // Adding the rule with 0 turns off vertical centering for the title, since this row
            // also shows a caption.
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            title.setLayoutParams(params);

            TextView subTitle = (TextView) row.findViewById(R.id.list_complex_caption);
            // Duration is in minutes and date in epoch seconds: a date of 7200 and a duration of
            // 45 give 7200000 + 2700000 = 9900000 ms.
            long durationInMs = c.getLong(4) * 60 * 1000;
            long sessionEndTime = (c.getLong(3) * 1000) + durationInMs;
            subTitle.setVisibility(View.VISIBLE);
            // The %@ placeholder in the localized string is replaced by the formatted end time.
            subTitle.setText(SyncEngine.localizeString(ctx, "Ends at %@").replace("%@", timeFormatter.format(sessionEndTime)));

            return row;
        }
    }
}
