/*
 * Lists the session titles scheduled for one booth, with the booth id taken from the "id" extra;
 * tapping a row opens EventDetail for that schedule.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.rheum2014.R;

public class RoomSessionsList extends TimedListActivity implements AdapterView.OnItemClickListener {
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTimedAction("Room Sessions");
        setContentView(R.layout.room_schedule_list);

        long boothId = 0;
        
        Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("id")) {
				// The id is read as an int extra and widened to long; without the extra, boothId
				// stays 0.
				boothId = extras.getInt("id");				
			}
		}
        
        getListView().setOnItemClickListener(this);

        SQLiteDatabase db = FMDatabase.getDatabase(this);

        // Joins schedules to the booth through boothSchedules and to sessions for the title; _id
        // is the schedule rowid.
        Cursor schedules = db.rawQuery("SELECT schedules.rowid as _id, sessions.title as title " +
        		"FROM schedules " +
        		"INNER JOIN boothSchedules ON schedules.rowid = boothSchedules.scheduleid " +
        		"INNER JOIN sessions ON sessions.rowid = schedules.sessionid " + 
        		"WHERE boothschedules.boothid = ?", new String[] {Long.toString(boothId)});
        
        int[] to = new int[] { R.id.list_complex_title };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.generic_list_row, schedules, new String[]{"title"}, to);
        setListAdapter(adapter);
    }   
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    Intent sc = new Intent(this, EventDetail.class);
	    // id comes from the _id column, so EventDetail receives the schedule rowid rather than the
	    // session's.
	    sc.putExtra("id", id);
	    startActivity(sc);  		    	
	}
}
