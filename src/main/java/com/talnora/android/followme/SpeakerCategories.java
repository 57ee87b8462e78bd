/*
 * Lists each distinct speaker type from the local database with its first letter capitalized, and
 * opens the Speakers screen for the chosen type or for all speakers. onCreate sets localized
 * labels, reads an optional speakerType extra, then binds a cursor-backed adapter. The adapter's
 * getView does its own binding so it can change the case of the text.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

public class SpeakerCategories extends TimedListActivity
        implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener {
    /**
     * Stays 0 unless the launching intent carries a speakerType extra.
     */
    long speakerType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTimedAction("Speaker Categories");
        setContentView(R.layout.speaker_categories);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setOnItemPressedListener(this);
        actionBar.setText(SyncEngine.localizeString(this, "Speakers"));
        
        TextView allSpeakers = (TextView) findViewById(R.id.allSpeakersButton);
        allSpeakers.setText(SyncEngine.localizeString(this, "All Speakers"));

        TextView categoriesHeader = (TextView) findViewById(R.id.list_header_title);
        categoriesHeader.setText(SyncEngine.localizeString(this, "Browse by Speaker Type"));
        categoriesHeader.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
        
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("speakerType")) {
            this.speakerType = extras.getLong("speakerType");
            allSpeakers.setText(SyncEngine.localizeString(this, "All Speaker Types ") + extras.getString("speakerType"));
        }

        getListView().setOnItemClickListener(this);
        // GROUP BY gives one row per distinct type, and rowid is aliased to _id because cursor
        // adapters need that column. For a grouped type, SQLite takes rowid from one of the
        // group's rows.
        setListAdapter(new SpeakerCategoryAdapter(this, android.R.layout.simple_list_item_1,
                        FMDatabase.getDatabase(this).rawQuery(
                                "SELECT rowid as _id, type FROM speakerTypes GROUP BY type ORDER BY upper(type)",
                                null), new String[] { "type" }, new int[] { android.R.id.text1 }));

    }

    /**
     * No action-bar item has any effect on this screen.
     */
    @Override
    public void onItemPressed(ActionBar actionBar, int itemId) {
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        Intent i = new Intent(this, Speakers.class);
        // The id is the _id from the query, so Speakers gets a speakerTypes rowid, not the type
        // text.
        i.putExtra("speakerTypeId", id);
        startActivity(i);
        av.clearFocus();
    }

    /**
     * Starts Speakers with no extras, so no type filter is passed.
     */
    public void allSpeakersClicked(View v) {
        Intent i = new Intent(this, Speakers.class);
        startActivity(i);
    }

    private class SpeakerCategoryAdapter extends SimpleCursorAdapter {

        private LayoutInflater inflater;

        public SpeakerCategoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // getView moves the shared cursor to the row itself because it skips the base class
            // binding.
            Cursor c = getCursor();

            c.moveToPosition(position);

            View v;
            if (convertView == null) {
                v = inflater.inflate(android.R.layout.simple_list_item_1, null);
            } else {
                v = convertView;
            }

            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            // Column 1 is type, and only its first character is uppercased, so "keynote" becomes
            // "Keynote". An empty type stays empty and avoids substring(0, 1) on a zero-length
            // string.
            tv.setText(c.getString(1).isEmpty() ? "" : c.getString(1).substring(0, 1).toUpperCase()
                    .concat(c.getString(1).substring(1, c.getString(1).length())));
            
            return v;
        }

    }
}
