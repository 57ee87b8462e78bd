/*
 * Sets up a list screen on the shared list-with-search layout, with its action bar titled by the
 * localized audience response label.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.rheum2014.R;

public class ArsListActivity extends TimedListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.generic_list_with_search);
        ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
        ab.setText(SyncEngine.localizeString(this, "Audience Response System"));
	}
}
