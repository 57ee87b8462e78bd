/*
 * Lists the map places stored in the local database and opens the chosen one, using GraphicMap for
 * places of type "static" and TileMap for every other type, with the place rowid passed as the
 * "id" extra. The static helpers build the same kind of intent for callers outside this screen.
 * onCreate and onResume both rebuild the list adapter. onResume also restarts location updates and
 * may show a filter button, and onPause restarts the updates with a different flag. The adapter
 * colours the row of the place where the user currently is.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.rheum2014.R;

import java.util.HashMap;

public class Places extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
    /**
     * Static so that the nested static adapter can read it; it is reloaded from preferences in
     * both onCreate and onResume before each new adapter is built.
     */
    private static String language;
    
    public static Intent handlePlacesAction(Context ctx, HashMap<String, String> parameters) {

        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, type FROM places", null);
        Intent i = null;
        
        // With exactly one place the list is skipped and its map opens directly through its
        // serverId; with zero or several places (for example three) the list screen opens instead.
        if(c.getCount() == 1) {
            c.moveToFirst();
            // If that single place has an empty or null serverId, or ctx is null, no intent is
            // built and null is returned.
            if (c.getString(1) != null && c.getString(1).length() > 0 && ctx != null) {
                UserDatabase.logAction(ctx, "Places");
                i = handleMapAction(ctx, c.getString(1), null);
            }
        } else {
            i = new Intent(ctx, Places.class);
        }
    	c.close();
    	return i;
    }
    
    public static Intent handlePlacesAction(Context ctx, long rowId) {
        // Chooses the map screen the same way as onItemClick, but the caller supplies the rowid
        // and the intent is returned rather than started.
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type FROM Places WHERE rowId=?", new String[]{Long.toString(rowId)});
        c.moveToFirst();
        
        Intent i;
        if("static".equals(c.getString(0))) {
            i = new Intent(ctx, GraphicMap.class);
        } else {
            i = new Intent(ctx, TileMap.class);
        }
        
        i.putExtra("id", rowId);
        return i;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Places");
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
    	language = prefs.getString("language", null);
    	
        SQLiteDatabase db = FMDatabase.getDatabase(this);
    	// Sorts on sortText when it is set and on name otherwise, ignoring case: a row with no
    	// sortText and the name "hall b" sorts as "HALL B".
    	Cursor exhibitors = db.query("places", 
    			new String[] {"rowid as _id", "name"}, 
    			null, null, null, null, "UPPER(coalesce(sortText, name))");
    	
    	setContentView(R.layout.places_list);
    	setListAdapter(new PlacesListAdapter(this, R.layout.generic_list_row, exhibitors, 2, new String[] {"name"}, new int[] {R.id.list_complex_title}));
    	getListView().setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id here is the row's _id, which is the rowid, so this looks up the place that was
        // tapped.
        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM Places WHERE rowid=?", new String[]{Long.toString(id)});
        c.moveToFirst();
        
        Intent i;
        if("static".equals(c.getString(0))) {
            i = new Intent(this, GraphicMap.class);
        } else {
            i = new Intent(this, TileMap.class);
        }
        
        c.close();
        
        i.putExtra("id", id);
        startActivity(i);
        parent.clearFocus();
    }
    
    public static Intent handleMapAction(Context ctx, String placeId, String boothId) {
        Intent i;
        // Looks the place up by serverId rather than rowid, and the rowid read from column 1
        // becomes the "id" extra.
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeId});
        c.moveToFirst();
        if("static".equals(c.getString(0))) {
            i = new Intent(ctx, GraphicMap.class);
        } else {
            i = new Intent(ctx, TileMap.class);
            // A booth id is only passed to tile maps; static maps ignore it.
            if(boothId != null) {
                i.putExtra("initialBoothServerId", boothId);
                // If booth flag is passed, put flag to show the you are here icon on map by default
                if (!(ctx instanceof EventDetail) && !(ctx instanceof ExhibitorDetail)) {
                	i.putExtra("showYouAreHere", true);
                }
            }
        }
        
        i.putExtra("id", c.getLong(1));
        c.close();
        
        return i;
    }

    public static int getExhibitMapsCount(Context ctx) {
		int count = 0;
    	
    	// Counts only dynamic places whose contentType is missing or equals "exhibits".
    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT count(rowid) FROM places WHERE type = ? AND (contentType IS NULL OR contentType = ?)", new String[] {"dynamic", "exhibits"});

		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		
		c.close();
		
		return count;
 	}

	public void onItemPressed(ActionBar actionBar, int index) {
		Intent i = new Intent(this, FilterSelection.class);
    	startActivity(i);
		
	}

    @Override
	protected void onResume() {
    	super.onResume();
    	
        // Location updates are stopped and then started again with false, either when some place
        // uses gps or when the server provides the location; onPause does the same with true.
        if(FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null) || SyncEngine.isFeatureEnabled(this, "locationServerProvided", false)) {
            MapsLocationProvider provider = MapsLocationProvider.getInstance(this);
            provider.stopUpdatingLocation();
            provider.startUpdatingLocation(false);
        }
        
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
    	language = prefs.getString("language", null);

        SQLiteDatabase db = FMDatabase.getDatabase(this);
    	Cursor exhibitors = db.query("places", 
    			new String[] {"rowid as _id", "name"}, 
    			null, null, null, null, "UPPER(coalesce(sortText, name))");

    	setListAdapter(new PlacesListAdapter(this, R.layout.generic_list_row, exhibitors, 2, new String[] {"name"}, new int[] {R.id.list_complex_title}));
    	getListView().setOnItemClickListener(this);
    	
    	SharedPreferences prefFilters = ShellUtils.getSharedPreferences(this, "FM_Filters", 0);
    	// The stored category defaults to 0, so the funnel icon shows as active only after a
    	// category above 0 has been saved.
    	int filterSet = prefFilters.getInt("FMPrimaryCategory", 0);
    	
    	// The filter button appears only when the feature is enabled (it is enabled when unset)
    	// and there are more than one exhibit maps: a count of 2 shows it, a count of 1 does not.
    	if (SyncEngine.isFeatureEnabled(this, "mapFilters", true) && getExhibitMapsCount(this) > 1) {
    		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
    		if (filterSet > 0) {
    			actionBar.setRightButton(getResources().getDrawable(R.drawable.funnel_small_active), 0);
    		} else {
    			actionBar.setRightButton(getResources().getDrawable(R.drawable.funnel_small), 0);
    		}
    		actionBar.setOnItemPressedListener(this);
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	if(FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null)) {
    		MapsLocationProvider provider = MapsLocationProvider.getInstance(this);
    		provider.stopUpdatingLocation();
    		provider.startUpdatingLocation(true);
    	}
    }

    private static class PlacesListAdapter extends AlphaSimpleCursorAdapter {
        boolean placesHaveGps;
        MapLocation currentLocation;
        Context ctx;

        public PlacesListAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
            super(ctx, layout, c, alphaColumn, from, to);
            this.ctx = ctx;
            // Both the gps check and the location are read once, when the adapter is built, so the
            // highlighted row only changes when onResume builds a new adapter.
            this.placesHaveGps = FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null) || MapsLocationProvider.getInstance(ctx).isLocationServerProvided();
            if(this.placesHaveGps) {
                currentLocation = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            
            Cursor c = this.getCursor();
            TextView txt1 = (TextView) view.findViewById(R.id.list_complex_title);
            
            // Column 1 is the name and column 0 the _id rowid, as in the query projection; the
            // name is translated into the stored language.
            txt1.setText(Utils.getPlaceTranslation(ctx, "name", c.getString(1), language, c.getString(0)));

            if (currentLocation != null ){
                // The row whose rowid equals the place of the current location gets dark blue
                // text, and every other row gets black text.
                if(currentLocation.place.id == c.getLong(0)) {
                    txt1.setTextColor(Color.argb(0xFF, 0x00, 0x00, 0xB3));
                } else {
                    txt1.setTextColor(Color.BLACK);
                }
            } else {
                // With no known location the row's text colour is left as set and only the
                // background is made transparent.
                view.setBackgroundColor(0x00000000);
            }
            return view;
        }
    }
}
