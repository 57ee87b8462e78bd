/*
 * Lists all alerts in day sections, with unread ones in bold, and offers a "Mark All as Read"
 * action. setupAlertsList walks the alerts in the order getAllAlerts returns them and starts a new
 * section whenever the formatted day changes. It records each alert's absolute list position in
 * rowIdMap, which is how onItemClick finds the tapped alert. onResume rebuilds the list on every
 * return and restores the scroll position saved in onPause. Marking all read first asks for
 * confirmation, then writes read flags for conference and geofenced alerts and rebuilds the list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.rheum2014.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Alerts extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener { 
	SimpleDateFormat captionFormat, separatorFormat;
    /**
     * Keys are absolute ListView positions, which count section header rows, so header positions
     * have no entry.
     */
    private HashMap<Integer, Alert> rowIdMap;
    /**
     * Shared between setupAlertsList and isCurrentAlertOnNewDay; they hold the dates of the
     * previous and the current alert during the grouping walk.
     */
    private Date previousAlertDate = null;
    private Date currentAlertDate = null;
    int index = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alerts_list);
        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.addRightButton(SyncEngine.localizeString(this, "Mark All as Read", "Mark All as Read"));
		actionBar.setOnItemPressedListener(this);
        setTimedAction("Alerts");
        separatorFormat = Utils.getDateFormat(this);
        separatorFormat.setTimeZone(FMDatabase.getTimeZone(this));
    }
    
    /**
     * Two dates fall on the same day exactly when separatorFormat renders them to the same text in
     * the event time zone; with no previous date the answer is false.
     */
    public boolean isCurrentAlertOnNewDay() {
    	if(previousAlertDate != null && separatorFormat.format(currentAlertDate).compareTo(separatorFormat.format(previousAlertDate)) != 0){
    		return true;
    	}
    	return false;
    }
    @Override
	protected void onResume() {
    	// The list is rebuilt before the scroll position is restored, so read-state changes made
    	// in AlertDetail show up on return.
    	setupAlertsList();
		super.onResume();
		getListView().setSelectionFromTop(index, 0);
	}
	@Override
	public void onPause() {
		super.onPause();
		index = getListView().getFirstVisiblePosition();
	}
	private void setupAlertsList() {
		ArrayList<Alert> allAlerts;
		allAlerts = AlertConveniences.getAllAlerts(this);
        captionFormat = Utils.getDateTimeFormat(this);
        captionFormat.setTimeZone(FMDatabase.getTimeZone(this));
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        ArrayList<Alert> arrAlerts = new ArrayList<Alert>();
        // Starts at 1 because position 0 holds the first section's header, and it skips one more
        // at each new day. For example, alerts A and B on one day and C on the next map to 1, 2
        // and 4, with 3 left for the second header.
        int mapPosition = 1;
        rowIdMap = new HashMap<Integer,Alert>();
        // With no alerts no adapter is set here and rowIdMap stays empty.
        if(0 < allAlerts.size()) {
	        Alert alert = allAlerts.get(0);
	        currentAlertDate = alert.date;
	        arrAlerts.add(alert);
	        previousAlertDate = currentAlertDate;
	        rowIdMap.put(mapPosition, alert);
	        mapPosition++;
	        for (int iter = 1; iter < allAlerts.size(); ++iter) {
	        	alert = allAlerts.get(iter);
				currentAlertDate = alert.date;
	        	if(isCurrentAlertOnNewDay()){
	        		//Date is a new day, add previous section to list then begin a new one.
	            	adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(this, arrAlerts));
	            	arrAlerts = new ArrayList<Alert>();
	            	mapPosition++;
	        	}
	        	previousAlertDate = currentAlertDate;
	        	arrAlerts.add(alert);
	        	rowIdMap.put(Integer.valueOf(mapPosition), alert);
	        	mapPosition++;
	        }
	        // The loop closes a section only on a day change, so the last section is added here.
	        adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(this, arrAlerts));
	        ListView list = (ListView)findViewById(android.R.id.list);
	        list.setAdapter(adapter);
	        list.setOnItemClickListener(this);
        }
	}
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, AlertDetail.class);
        // Only the local rowId is sent, so AlertDetail takes its "id" lookup path with the
        // matching type.
        i.putExtra("id", rowIdMap.get(Integer.valueOf(position)).rowId);
        i.putExtra("type", AlertConveniences.getAlertType(rowIdMap.get(position)));
        startActivity(i);
        parent.clearFocus();
    }

    /**
     * Backs one day section; each row shows the title, a date-time caption and a read or unread
     * indicator icon.
     */
    private class NewAlertAdapter extends BaseAdapter {
        LayoutInflater mLayoutInflater;
        ArrayList<Alert> alerts;
        Context ctx;
        ContentDescriptionManager cdm;
        
        public NewAlertAdapter(Context ctx, ArrayList<Alert> alerts) {
            init(ctx);
            this.alerts = alerts;
        }
        
        /**
         * Takes a list of maps and keeps each map's "alert" entry, in order.
         */
        public NewAlertAdapter(Context ctx, List<Map<String, Alert>> alerts) {
            init(ctx);
            this.alerts = new ArrayList<Alert>();
            for (int i = 0; i < alerts.size(); i++) {
                this.alerts.add(alerts.get(i).get("alert"));
            }
        }
        
        private void init(Context ctx) {
            this.ctx = ctx;
            mLayoutInflater = LayoutInflater.from(ctx);
        }
        
        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Object getItem(int i) {
            return alerts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return alerts.get(i).rowId;
        }

        @Override
        public View getView(int i, View view, ViewGroup container) {
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.generic_list_row, null);
            }
	        // Collects the title, caption and read state for the row's accessibility description;
	        // complete() runs only after all parts are added.
	        cdm = new ContentDescriptionManager(ctx,view);
            Alert alert = alerts.get(i);
            TextView title = (TextView)view.findViewById(R.id.list_complex_title);
            ImageView icon = (ImageView)view.findViewById(R.id.button);
            icon.setVisibility(View.VISIBLE);
            cdm.add(alert.title);
            cdm.add(captionFormat.format(alert.date));
            // Both branches set typeface and icon because a recycled row may still carry the other
            // state.
            if (!alert.read) {
            	title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            	icon.setImageDrawable(ctx.getResources().getDrawable(R.raw.unreadindicator));
            	cdm.addLocalized("Alert Unread");
            } else {
            	title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            	icon.setImageDrawable(ctx.getResources().getDrawable(R.raw.blankalert));
            	cdm.addLocalized("Alert Read");
            }
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)title.getLayoutParams();
            // Clears vertical centering on the title, which leaves room for the caption shown
            // below it.
            rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            title.setLayoutParams(rlp);
            
            title.setText(alert.title);

            TextView subTitle = (TextView)view.findViewById(R.id.list_complex_caption);
            subTitle.setText(captionFormat.format(alert.date));
            subTitle.setVisibility(View.VISIBLE);
            cdm.complete();
            return view;
        }

    }

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(SyncEngine.localizeString(this, "Mark All Read", "Mark All Read"));
    	alert.setMessage(SyncEngine.localizeString(this, "markAllReadMessage", "Would you like to mark all alerts as read?"));
    	alert.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			markAllAsRead();
    		}
    	});
    	alert.setNegativeButton(SyncEngine.localizeString(this, "No", "No"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// Do nothing
    		}
    	});
    	alert.show();
	}
	
    	
	/**
	 * For each conference alert dated before now that has no read row in userReadAlerts, inserts
	 * one with read = 1. A dashboard refresh is queued only if at least one row was inserted.
	 */
	private void markAllConferenceAlertsRead() {
	    SQLiteDatabase db = FMDatabase.getDatabase(this);
		SQLiteDatabase userDb = UserDatabase.getDatabase(this);
		// Alert dates are compared in seconds since the epoch, hence the millisecond time divided
		// by 1000.
		Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?", new String[] {Long.toString(new Date().getTime()/1000)});
		Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
		boolean updated = false;
		while (c.moveToNext()) {
			if (UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { c.getString(0) }) == false) { // if it doesn't exist in the read alerts table
				UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[] { c.getString(0) });
				updated = true;
			}
		}
		c.close();
	    userRead.close();
		// The list is rebuilt so the bold unread rows turn normal at once.
		setupAlertsList();
		if (updated) {
	    	ScreenRenderer.queueDashboardRefresh(this);
		}
	}
	
	/**
	 * Conference alerts are handled first, then geofenced ones; each step rebuilds the list.
	 */
	public void markAllAsRead() {
		markAllConferenceAlertsRead();
		markAllGeofencedAlertsRead();
	}

	/**
	 * Marks each triggered geofenced alert read through its own markAsRead. It then repeats the
	 * conference-alert insert pass and rebuilds the list, but unlike markAllConferenceAlertsRead
	 * it queues no dashboard refresh.
	 */
	private void markAllGeofencedAlertsRead(){
		ArrayList<GeofencedAlert> alerts = AlertConveniences.getTriggeredGeofencedAlerts(this);
		
		for(int i=0; i < alerts.size(); ++i){
			alerts.get(i).markAsRead(this);
		}
		
	    SQLiteDatabase db = FMDatabase.getDatabase(this);
		SQLiteDatabase userDb = UserDatabase.getDatabase(this);
		Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?", new String[] {Long.toString(new Date().getTime()/1000)});
		Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
		while (c.moveToNext()) {
			if (UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { c.getString(0) }) == false) { // if it doesn't exist in the read alerts table
				UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[] { c.getString(0) });
			}
		}
		c.close();
	    userRead.close();
		setupAlertsList();

	}
	
}
