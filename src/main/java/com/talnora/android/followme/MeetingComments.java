/*
 * Lists the comments on one meeting, each joined with the commenter's attendee name and a
 * formatted date. The action bar button opens MeetingNewComment for a result. A non-empty returned
 * comment is stored locally as unsynced under this device's identifier, the meeting response is
 * marked unsynced too, and the list is rebuilt from the database.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MeetingComments extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener {

    private String meetingId;
    private String FMID;
    private boolean newComments;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_comments_list);
        // The intent must carry extras with "meetingid"; getExtras() is dereferenced directly.
        meetingId = getIntent().getExtras().getString("meetingid");
        UserDatabase.logAction(this, "Viewing meeting comments", meetingId);
        // Device identifier used as the attendeeId of comments written here; null when none is
        // stored.
        FMID =  ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("FMID", null);
        setupList();
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText("Comments");
        actionBar.setOnItemPressedListener(this);
        setTimedAction("Meeting Comments");
        setTimedId(meetingId);
    }
    
    private void setupList() {
        SQLiteDatabase mDB = UserDatabase.getDatabase(this);
        // The join drops comments whose attendeeId has no attendee row, and GROUP BY mc.text folds
        // comments with identical text into a single row.
        Cursor cursor = mDB.rawQuery("SELECT mc.date, ma.name, mc.text FROM meetingComments mc, " +
                "meetingAttendees ma WHERE mc.meetingServerId = ? AND mc.attendeeId = ma.attendeeId " +
                "GROUP BY mc.text ORDER BY mc.date", new String[] {meetingId});
        
        // Three parallel arrays sized by the row count and filled at the same index i, which the
        // adapter reads back by position.
        String[] commentNames = new String[cursor.getCount()];
        String[] days = new String[cursor.getCount()];
        String[] texts = new String[cursor.getCount()];
        int i = 0;

        SimpleDateFormat mDateTimeFormat = Utils.getDateTimeFormat(this);
        while(cursor.moveToNext()){
            commentNames[i] = cursor.getString(1);
            try {
                // The stored date text goes through the Date(String) parser. Text it cannot parse,
                // such as the "Just Now" inserted below, is shown as stored.
                Date date = new Date(cursor.getString(0));
                days[i] = mDateTimeFormat.format(date);
            } catch (java.lang.IllegalArgumentException e) {
                days[i] = cursor.getString(0);
            }   
            texts[i] = cursor.getString(2);
            i++;
        }
        cursor.close();

        // The names array is handed to the ArrayAdapter superclass, so its length sets the row
        // count.
        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, commentNames, days, texts);
        this.getListView().setAdapter(adapter);
    }
    
  public class MySimpleArrayAdapter extends ArrayAdapter<String> {
      private final Context ctx;
      private final String[] names;
      private final String[] dates;
      private final String[] texts;

      public MySimpleArrayAdapter(Context context, String[] names, String[] dates, String[] texts) {
          super(context, R.layout.meeting_comments_row, names);
          this.ctx = context;
          this.names = names;
          this.dates = dates;
          this.texts = texts;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

          // Inflate the layout
          LayoutInflater inflater = (LayoutInflater) ctx
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // Each row is inflated fresh and filled from the three arrays at the same position.
          View rowView = inflater.inflate(R.layout.meeting_comments_row, parent,
                  false);

          // Get all the views
          TextView tvName = (TextView) rowView.findViewById(R.id.tvNameComment);
          TextView tvDate = (TextView) rowView.findViewById(R.id.tvDateComment);
          TextView tvText = (TextView) rowView.findViewById(R.id.tvTextComment);

          // Populate some views
          tvName.setText(names[position]);
          tvDate.setText(dates[position]);
          tvText.setText(texts[position]);

          return rowView;
      }
  }

    @Override
    public void onItemPressed(ActionBar actionBar, int itemId) {
        // Perform action for item
        Intent intent = new Intent(this, MeetingNewComment.class);
        // Request code 0; the typed comment comes back in onActivityResult.
        startActivityForResult(intent, 0);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result is handled, and its intent must carry extras with a "comments" string;
        // empty text is ignored.
        if (resultCode == Activity.RESULT_OK) {
            String comments = data.getExtras().getString("comments");
            if (comments.length() > 0) {
                ContentValues values = new ContentValues();
                values.put("attendeeId", FMID);
                values.put("text", comments);
                values.put("meetingServerId", meetingId);
                // synced 0 marks the comment as not yet uploaded, and "Just Now" stands in as its
                // date text.
                values.put("synced", 0);
                values.put("date", "Just Now");
                UserDatabase.getDatabase(this).insert("meetingComments", null, values);
                // The meeting's response row is also marked unsynced alongside the new comment.
                UserDatabase.getDatabase(this).execSQL("UPDATE meetingResponses SET synced = 0 WHERE meetingId = ?", new String[] {meetingId});
                setupList();
                newComments = true;
            }
        }
    }
}
