/*
 * Shows one captured lead as a templated page and handles the page's notes, survey and delete
 * links. onCreate takes the row id from the intent; onStart loads that row, adds a template row
 * for each non-empty field and keeps the badgeId. The link handler then uses badgeId, not the row
 * id, to open notes, start the lead survey or delete the lead.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LeadDetail extends FMTheme {
	
	/**
	 * Row id from the intent extra "id", as passed by Leads.
	 */
	private long leadId;
	/**
	 * Set in onStart; shouldOverrideUrlLoading needs it, so links work only after onStart has run.
	 */
	private String badgeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "lead");
		Bundle extras = getIntent().getExtras();
		this.leadId = extras.getLong("id");
		setTimedAction("Lead Detail");
	}
	
	/**
	 * Null or empty values add no row; the label is localized before being shown.
	 */
	private void assignAttribute(String name, String value) {
		if (value == null || value.length() <= 0) return;
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, name));
		tpl.assign("ATTRVALUE", value);
		tpl.parse("main.attributes.row");
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		SimpleDateFormat sdf = Utils.getDateTimeFormat(this);
		sdf.setTimeZone(FMDatabase.getTimeZone(this));
		
		actionBar.setText(SyncEngine.localizeString(this, "Lead"));
		
		SQLiteDatabase readDb = UserDatabase.getDatabase(this);
		// Column indexes below follow this select list: 0 badgeId, 1-2 names, 3 title, 4 company,
		// 5 phone, 6 date, 7 email.
		Cursor leads = readDb.rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email FROM leads WHERE rowId = ?", new String[]{Long.toString(leadId)} );
		
		leads.moveToFirst();
		this.badgeId = leads.getString(0);
		assignAttribute("Name", leads.getString(1) + " " + leads.getString(2));
		assignAttribute("Title", leads.getString(3));
		assignAttribute("Company", leads.getString(4));
		assignAttribute("Email", leads.getString(7));
		if (!leads.isNull(5)){
			if (leads.getString(5).length() > 0){
				assignAttribute("Phone", "<a href=\"tel://" + leads.getString(5).trim() + "\">" + leads.getString(5).trim() + "</a>");
			}
		}
		// The date column holds seconds, so it is scaled by 1000 to the milliseconds Date expects.
		assignAttribute("Capture Date", sdf.format(new Date(leads.getLong(6) * 1000)));
		
		
		tpl.assign("NOTESURL", "notes://");
		tpl.parse("main.attributes.editnotes");
		
		// The survey link appears only when the show record has lead_survey_id.
		if (SyncEngine.getShowRecord(this).has("lead_survey_id")) {
			tpl.assign("LEADSURVEYURL", SyncEngine.getShowRecord(this).optString("lead_survey_id"));
			tpl.parse("main.attributes.leadsurvey");
		}
		
		tpl.parse("main.attributes");
		
		finishParsingTemplate();
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = true;
		if (url.startsWith("notes://")) {
			Intent notesIntent = new Intent(this, Notes.class);
			notesIntent.putExtra("type", "lead");			
			notesIntent.putExtra("linkedId", badgeId);
			startActivity(notesIntent);
		} else if (url.startsWith("survey://")) {
			ArrayList<String> surveys = new ArrayList<String>(1);
			surveys.add(SyncEngine.getShowRecord(this).optString("lead_survey_id"));
			Intent sdIntent = new Intent(this, SurveyActivity.class);
			sdIntent.putExtra("surveys", surveys);
			sdIntent.putExtra("otherId", badgeId);
			startActivity(sdIntent);
		} else if (url.startsWith("delete://")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Delete %%Lead%%"));
			builder.setMessage(SyncEngine.localizeString(this, "Would you like to delete this %%lead%%?"));
			builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					SQLiteDatabase db = UserDatabase.getDatabase(LeadDetail.this);
					// Deletes by badgeId, so every row with this badge goes, then the screen
					// closes.
					db.delete("leads", "badgeId = ?", new String[]{badgeId});
					finish();
				}
			});
			builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
			builder.show();
		} else handled = false;
		return handled;
	}

}
