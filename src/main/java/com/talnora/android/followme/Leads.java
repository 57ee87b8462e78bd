/*
 * Lists captured leads from the local leads table and opens LeadDetail for a tapped row, passing
 * the row id the cursor exposes as _id. The list is rebuilt in onResume, so a lead deleted in
 * LeadDetail is gone on return. Static helpers serve other screens: the scanner settings dialog
 * and isQuickCaptureEnabled share the QuickCapture flag in the "Prefs" preferences, and
 * hasUnsyncedLeads reports whether an exhibitor device holds leads not yet marked synced.
 */
package com.talnora.android.followme;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.rheum2014.R;

public class Leads extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	
	/**
	 * Both reads default to false, so Quick Capture is off until the toggle is first changed.
	 */
	private static final String QUICK_CAPTURE_KEY = "QuickCapture";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Leads");
		setContentView(R.layout.leads_list);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Leads"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupLeadsList();
	}
	

	/**
	 * Intentionally empty; action bar presses do nothing on this screen.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int position) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent detailIntent = new Intent(Leads.this, LeadDetail.class);
		detailIntent.putExtra("id", id);
		startActivity(detailIntent);
	}
	
	public void setupLeadsList(){
		((TextView)findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(this, "No captured leads to display"));
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		// rowid is aliased to _id for the cursor adapter. Indexes used in getView: 2 firstname, 3
		// lastName, 5 badgeId, 6 company; index 3 is also passed as alphaField.
		Cursor cursor = db.rawQuery("SELECT rowid as _id, title, firstname, lastName, date, badgeId, company FROM leads",	null);
		Leads.LeadsAdapter sca = new Leads.LeadsAdapter(this, R.layout.generic_list_row,
				cursor, 3, new String[] {"firstName"}, new int[] {R.id.list_complex_title});
		setListAdapter(sca);
		getListView().setOnItemClickListener(this);
	}
	
	private class LeadsAdapter extends AlphaSimpleCursorAdapter {
		Context ctx;
		
		public LeadsAdapter(Context context, int layout, Cursor c,
				int alphaField, String[] from, int[] to) {
			super(context, layout, c, alphaField, from, to);
			ctx = context;
		}

		/**
		 * Builds each row itself; a recycled view keeps its TextViews in a ListViewHolder tag so
		 * lookups run once per view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ListViewHolder holder;
			if (convertView == null) {
				holder = new ListViewHolder();
				convertView = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder)convertView.getTag();
			}
			
			
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			
			String title, caption;
			// A lead whose first name is "Pending" shows its badgeId with a localized "Pending..."
			// caption; others show first and last name with the company.
			if (cursor.getString(2).equals("Pending")) {
				title = cursor.getString(5);
				caption = SyncEngine.localizeString(ctx, "Pending...");
			} else {
				title = cursor.getString(2) + " " + cursor.getString(3);
				caption = cursor.getString(6);
			}
			
			holder.listTitle.setText(title);
			
			// Once a caption is shown, the title stops being vertically centred so the two stack.
			// A reused view with no new caption hides the caption and centres the title again.
			if (caption != null) {
				holder.listCaption.setText(caption);
				holder.listCaption.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams paramsExisting = (RelativeLayout.LayoutParams)holder.listTitle.getLayoutParams();
				paramsExisting.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				holder.listTitle.setLayoutParams(paramsExisting);
			} else {
				holder.listCaption.setText("");
				holder.listCaption.setVisibility(View.GONE);
				RelativeLayout.LayoutParams paramsExisting = (RelativeLayout.LayoutParams)holder.listTitle.getLayoutParams();
				paramsExisting.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				holder.listTitle.setLayoutParams(paramsExisting);
			}
			
			return (convertView);
		}
		
	}
	
	public interface ScannerCallback
	{
		public void resetScanner();
	}

	
	/**
	 * The toggle writes the preference on every change and confirms with a toast, so the dialog
	 * needs no save button.
	 */
	public static void showScannerSettings(final Context ctx)
	{
		final SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		final Dialog dialog = new Dialog(ctx);
		
		dialog.setContentView(R.layout.scanner_settings);
		dialog.setTitle(SyncEngine.localizeString(ctx, "Lead Scanner Settings"));
		
		TextView text = (TextView)dialog.findViewById(R.id.quickCapture);
		text.setText(SyncEngine.localizeString(ctx, "Quick Capture"));
			
		TextView infoText = (TextView)dialog.findViewById(R.id.quickCaptureInfo);
		infoText.setText(SyncEngine.localizeString(ctx, "When Quick Capture is enabled, you can scan one lead after another. When it is disabled, you will be able to review the lead details after every scan. You can always enter notes by opening the lead from the Leads and Statistics screen."));
		
		ToggleButton toggle = (ToggleButton)dialog.findViewById(R.id.toggle);
		toggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
		toggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
			
		toggle.setChecked(prefs.getBoolean(QUICK_CAPTURE_KEY, false));
		toggle.setOnCheckedChangeListener(new  ToggleButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean(QUICK_CAPTURE_KEY, checked);
				// commit writes synchronously, so isQuickCaptureEnabled sees the new value at
				// once.
				prefsEditor.commit();
				
				String toastText;
				if (checked)
				{
					toastText = SyncEngine.localizeString(ctx, "Quick Capture Enabled");
				}
				else
				{
					toastText = SyncEngine.localizeString(ctx, "Quick Capture Disabled");
				}
				Toast.makeText(ctx, toastText, Toast.LENGTH_SHORT).show();
			}			
		});
		
		dialog.show();
		// Set after show so the dialog fills the screen width while its height wraps its content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Non-exhibitor devices return false without a query. LIMIT 1 suffices since only existence
	 * matters; synced of 0 or NULL counts as unsynced.
	 */
	public static boolean hasUnsyncedLeads(Context ctx){
		boolean result = false;
		
		if (SyncEngine.isExhibitorDevice(ctx))
		{
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			Cursor c = db.rawQuery("SELECT rowid FROM leads WHERE synced = 0 OR synced is null LIMIT 1", null);
			if (c.moveToFirst()) {
				result = true;
			}
			c.close();
		}
		return result;
	}
	
	public static boolean isQuickCaptureEnabled(Context ctx)
	{
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		return prefs.getBoolean(QUICK_CAPTURE_KEY, false);
	}
	

}
