/*
 * Shows each distinct paper type from the local papers table as a list row, and opens
 * AbstractsList either for a tapped type or with no type. onCreate fills arrayList once, and
 * onItemClick reads the same list so that a tapped position maps back to the stored type string.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractTypes extends TimedListActivity implements AdapterView.OnItemClickListener {
    List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Abstract Types");
        setContentView(R.layout.abstract_categories);

        // Set up action bar
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText("Abstracts");

        TextView all = (TextView) findViewById(R.id.allAbstractsButton);
        all.setText(SyncEngine.localizeString(this, "All Abstracts"));

        TextView browse = (TextView) findViewById(R.id.list_header_title);
        browse.setText(SyncEngine.localizeString(this, "Browse by Type"));
        browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

        getListView().setOnItemClickListener(this);
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // GROUP BY yields one row per distinct paperType, and NULL types are excluded. The _id is
        // the rowid of one row in each group. Sorting ignores case, so "oral" and "Poster" sort
        // together alphabetically.
        Cursor listItems = db.rawQuery("SELECT rowid as _id, paperType FROM papers WHERE paperType IS NOT NULL GROUP BY paperType ORDER BY paperType COLLATE NOCASE", null);
        while (listItems.moveToNext()) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("_id", listItems.getString(0));
            // Upper-cases only the first character for display, so "poster" becomes "Poster". An
            // empty type stays empty rather than failing in substring.
            String str = listItems.getString(1).isEmpty() ? "" : listItems.getString(1).substring(0, 1).toUpperCase().concat(listItems.getString(1).substring(1, listItems.getString(1).length()));
            item.put("paperType", str);
            // The unaltered value is kept separately because the display string may differ from
            // what is stored in papers.
            item.put("type", listItems.getString(1));
            arrayList.add(item);
        }
        setListAdapter(new SimpleAdapter(this, arrayList, R.layout.generic_list_row, new String[] {"paperType"}, new int[] {R.id.list_complex_title}));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes arrayList directly, which works because the adapter was built from this
        // list in the same order.
        String type = arrayList.get(position).get("type");
        Intent i = new Intent(this, AbstractsList.class);
        i.putExtra("type", type);
        startActivity(i);
    }

    /**
     * Starts AbstractsList without a "type" extra.
     */
    public void allAbstractsClicked(View v) {
        Intent i = new Intent(this, AbstractsList.class);
        startActivity(i);
    }
}
