/*
 * Captures leads from a typed or scanned badge ID and stores them in the local leads table. The
 * activity's button, handleCaptureLeadAction and the static captureLead overloads all lead into
 * decryptData. It first rejects a badge already captured, unless updating. It then builds a key
 * from the show abbreviation plus the badge ID, finds the registrant row whose serverId is the MD5
 * of that key, and decrypts its Base64 data with the SHA-256 of the same key. A decrypted record
 * goes to saveLead, either directly or after a name-verification dialog, while an unknown badge
 * offers to save a placeholder lead. saveScannedLead is a separate path that stores fields already
 * read by the scanner, and all the static paths share the ctx, db and savedCallback fields.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.rheum2014.R;
import com.talnora.android.followme.scanner.ActivityCapture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the capture button, as listener for the action bar's Scan button, and
 * as sync delegate so the licence is re-checked after a background update.
 */
public class CaptureLeads extends Activity implements View.OnClickListener, ActionBar.ActionBarOnItemPressedListener, SyncEngine.Delegate
{
	/**
	 * Each captureLead overload, handleCaptureLeadAction, onCreate and onClick overwrite this.
	 * Dialogs, toasts and activity launches in the static helpers use whichever context was set last.
	 */
	static Context ctx;
	EditText badgeIdTxt;
	/**
	 * Set in onCreate and handleCaptureLeadAction; the decrypt path queries registrants through it.
	 */
	static SQLiteDatabase db;
	/**
	 * Used only in onCreate, to probe whether a camera can be opened.
	 */
	private Camera cameraDevice;
	int nextSinceValue = 0;
	/**
	 * Cleared when the camera probe throws; onCreate then removes the Scan button and asks for the
	 * badge number to be typed.
	 */
	boolean qrCodeCapture = true;
	
	/**
	 * Handle Leads "action" stub. Handles launching the Lead capture activity.
	 * @param ctx
	 * @param parameters
	 * @return    The Intent to launch CaptureLeads
	 */
	public static Intent handleCaptureLeadAction(Context ctx, HashMap<String, String> parameters) {
		String badgeId = parameters.get("badgeId");
		CaptureLeads.ctx = ctx;
		db = UserDatabase.getDatabase(ctx);
		// The lead package is a licence: only an exhibitor's device looks the badge up, as onClick does
		if (SyncEngine.isExhibitorDevice(ctx)) decryptData(badgeId);
		
		// The intent is only built here; the caller starts it, and any lookup above has already
		// run by then.
		Intent i = new Intent(ctx, CaptureLeads.class);
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.capture_leads);
		ActionBar actionBar = (ActionBar) this.findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Leads"));
		
		actionBar.addRightButton(SyncEngine.localizeString(this, "Scan"));
		ctx = this;
		
		// Opening and releasing at once only tests that a camera can be acquired; Camera.open
		// throws a RuntimeException when none is usable.
		try {
			cameraDevice = Camera.open();
			cameraDevice.release();
		} catch (RuntimeException e) {
			qrCodeCapture = false;
		}
		
		if (!qrCodeCapture) {
			actionBar.removeRightButtons();
			TextView helpText = (TextView)findViewById(R.id.helpText);
			helpText.setText(SyncEngine.localizeString(this, "Enter Badge ID number below"));  
		}
		db = UserDatabase.getDatabase(getApplicationContext());
	
		badgeIdTxt = (EditText) this.findViewById(R.id.badge_id);
		
		Button captureBtn = (Button)(Button) this.findViewById(R.id.searchBtn);
		captureBtn.setOnClickListener(this);
		captureBtn.setBackgroundColor(Color.GREEN);

		actionBar.setOnItemPressedListener(this);
		
		// For a device that is not an exhibitor device, checkExhibitorDevice shows the disabled
		// dialog and returns false, so no background user update starts.
		if (checkExhibitorDevice()) SyncEngine.backgroundUpdateUserInformation(this, this);
	}
	
	public void onClick(View v) {
		ctx = this;
		// Trimming keeps stray spaces out of the key, so " 1234 " and "1234" match the same
		// registrant.
		String badgeId = badgeIdTxt.getText().toString().trim();
		
		if (SyncEngine.isExhibitorDevice(this)) {
			decryptData(badgeId);
			// The field is cleared as soon as decryptData returns, which can be before the user
			// answers a dialog it opened.
			this.clearInput();
		} else {
			Toast.makeText(this, SyncEngine.localizeString(this, "Error"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * With update true, the duplicate check and the name check are skipped, and the existing leads
	 * row is rewritten instead of a new one inserted.
	 */
	public static void captureLead(String badgeId, Context context, boolean update) {
		ctx = context;
		decryptData(badgeId, update, null);
	}
	
	public static void captureLead(String badgeId, Context context) {
		ctx = context;
		decryptData(badgeId);
	}
	
	public static void captureLead (String badgeId, Context context, final Leads.ScannerCallback callback) {
		ctx = context;
		decryptData(badgeId, false, callback);
	}
	
	/**
	 * Needs ctx and db set beforehand. For example, abbreviation "ABC" and badge "1234" give the
	 * key "ABC1234", whose MD5 is the registrant's serverId and whose SHA-256 is the decryption
	 * key.
	 */
	private static void decryptData (String badgeId, boolean update, final Leads.ScannerCallback callback) {	
		if (!update && UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] { badgeId })) {
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead previously captured"), Toast.LENGTH_LONG).show();
			return;
		}
		String key = SyncEngine.abbreviation(ctx) + badgeId;
		String hashedKey = SecurityUtils.md5(key);
		
		Cursor cursor = db.rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[] { hashedKey });
		if (cursor.moveToFirst()) {
			String data = cursor.getString(2);
			
			byte[] base64Result = null;
			try {
				// On a decode error base64Result stays null and the error is only printed.
				base64Result = Base64.decode(data);
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}
			byte[] sha256Key = SecurityUtils.SHAHash(key);
			
			try {
				// Any exception from decrypting, parsing or saving is caught below and only
				// printed, so no lead is stored and no message is shown.
				byte [] output = SecurityUtils.decrypt(sha256Key, base64Result);
				
				JSONObject obj = new JSONObject(new String(output, "UTF-8"));
				// The plain name columns of the registrant row overwrite any names in the
				// decrypted JSON.
				obj.put("firstName", cursor.getString(0));
				obj.put("lastName", cursor.getString(1));
				
				// Check if it is supposed to do fishing check
				if (!update && SyncEngine.isFeatureEnabled(ctx, "leadFishingCheck", true)) {
					phishingCheck(obj, badgeId, callback);
				} else {
					saveLead(obj, obj.optString("firstName"), obj.optString("lastName"), badgeId, update);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else { // No registrant found, lead will be saved as pending.
			// Unknown badges are not stored until the user picks Save in the dialog.
			savePendingLead(badgeId, callback);
		}
	}
	
	/**
	 * show() returns at once; all saving happens later in the button handlers, which read the
	 * static ctx as it is then.
	 */
	private static void savePendingLead(final String badgeId, final Leads.ScannerCallback callback) {
		// Keep a copy of the callback here in case it is needed later
		saveCallback(callback);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "Lead Not Found"));
		builder.setMessage(SyncEngine.localizeString(ctx, "This ID is not recognized, what would you like to do?"));
		
		builder.setNeutralButton(SyncEngine.localizeString(ctx, "Re-Enter ID"), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Just log the action
				UserDatabase.logAction(ctx, "Invalid Lead", badgeId);
			}
		});
		
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "Save"), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				try {
					UserDatabase.logAction(ctx, "Captured Pending Lead", badgeId);
					JSONObject obj = new JSONObject();
					obj.put("badgeId", badgeId);
					obj.put("firstName", "Pending");
					obj.put("lastName", "Lead");
					// The placeholder first name "Pending" makes saveLead skip its "Captured Lead"
					// log, since "Captured Pending Lead" was logged just above.
					saveLead(obj, badgeId);
					
					// Reset scanner if needed
					if (Leads.isQuickCaptureEnabled(ctx) && getCallback() != null) {
						// The callback comes from the shared field, so it is the one from the most
						// recent saveCallback call.
						getCallback().resetScanner();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		builder.show();
	}
	
	private static void decryptData(String badgeId) {
		decryptData(badgeId, false, null);
	}
	
	/**
	 * Unlike the captureLead overloads, this does not set ctx; it uses whatever context was stored
	 * last.
	 */
	public static void decryptdata(String badgeId, Leads.ScannerCallback callback) {
		decryptData(badgeId, false, callback);
	}
	
	/**
	 * One slot shared by every dialog; each savePendingLead or phishingCheck call replaces it.
	 */
	private static Leads.ScannerCallback savedCallback = null;
	private static void saveCallback(Leads.ScannerCallback callback) {
		savedCallback = callback;
	}
	private static Leads.ScannerCallback getCallback() {
		return savedCallback;
	}
	
	/**
	 * Builds four choices: the true name plus three decoys, each pairing a random first name with
	 * a separately drawn random last name, shuffled together. Only a tap on the true name saves
	 * the lead.
	 */
	public static void phishingCheck (final JSONObject obj, final String badgeId, final Leads.ScannerCallback callback) {
		// Keep a copy of the callback here in case it is needed later
		saveCallback(callback);
		
		String[] phishingFirstNames = new String[3], phishingLastNames = new String[3];
		final String fullName = obj.optString("firstName") + " " + obj.optString("lastName");
		
		Cursor names = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName FROM registrants ORDER BY random() LIMIT 3", null);
		while (names.moveToNext()) {
			// getPosition runs 0 to 2 because of LIMIT 3; with fewer registrants the unfilled
			// slots stay null and appear as "null" in the joined names.
			phishingFirstNames[names.getPosition()] = names.getString(0);
		}
		
		names = UserDatabase.getDatabase(ctx).rawQuery("SELECT lastName FROM registrants ORDER BY random() LIMIT 3", null);
		while (names.moveToNext()) {
			phishingLastNames[names.getPosition()] = names.getString(0);
		}
		
		ArrayList<String> phishingFullNames = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			phishingFullNames.add(phishingFirstNames[i] + " " + phishingLastNames[i]);
		}

		phishingFullNames.add(fullName);
		Collections.shuffle(phishingFullNames);
		
		final String[] fullNamesArray = phishingFullNames.toArray(new String[4]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "verifyLeadName", "Verify %%Lead%% Name"));
		builder.setItems(fullNamesArray, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Choices are matched by text, so a decoy that spells the same as the true name
				// also saves.
				if (fullName.equals(fullNamesArray[which])) {
					saveLead(obj, badgeId);
				} else {
					dialog.dismiss();
					Toast.makeText(ctx, SyncEngine.localizeString(ctx, "fishingAlert", "You have selected the wrong %%lead%%."), Toast.LENGTH_LONG).show();
				}
				
				// Reset scanner if needed
				if (Leads.isQuickCaptureEnabled(ctx) && getCallback() != null) {
					getCallback().resetScanner();
				}
			}
			
		});
		builder.show();
	}
	

	public void scanBarcode()
	{
		Intent i = new Intent(this, ActivityCapture.class);
		// The smart-source scan option is passed on only when its feature flag is on, defaulting
		// to off.
		i.putExtra("allowSmartSourceScan", SyncEngine.isFeatureEnabled(this, "leadsSmartSource", false));
		this.startActivity(i);
	}
	
	
	private static void saveLead(JSONObject json, String badgeId, final Leads.ScannerCallback callback) {
		// Always inserts (update false), taking the names from the JSON.
		saveLead(json, json.optString("firstName"), json.optString("lastName"), badgeId, false);
	}
	
	private static void saveLead(JSONObject json, String badgeId) {
		saveLead(json, badgeId, null);
	}
	
	private static void saveLead(JSONObject json, String firstName, String lastName, String badgeId, boolean update) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		ContentValues cv = new ContentValues();
		cv.put("firstName", firstName);
		cv.put("lastName", lastName);
		cv.put("badgeId", badgeId);
		
		// optString with a null fallback gives null for a missing key and "null" for a JSON null.
		// So {"title": null} is skipped, while a missing title is stored as the empty string from
		// the one-argument optString.
		if (!"null".equals(json.optString("title", null)))
		    cv.put("title", json.optString("title"));
		if (!"null".equals(json.optString("company", null)))
		    cv.put("company", json.optString("company"));
		if (!"null".equals(json.optString("phone", null)))
			cv.put("phone", json.optString("phone"));
		if (!"null".equals(json.optString("email", null)))
			cv.put("email", json.optString("email"));
		// Every save, insert or update, marks the row as not yet synced.
		cv.put("synced", 0);
		
		if (update) {
			// The capture date is left unchanged on update, because date is only added on the
			// insert path.
			db.update("leads", cv, "badgeId = ?", new String[] {badgeId});
			
			// Make sure that the dashboard is refreshed if necessary
			ScreenRenderer.queueDashboardRefresh(ctx);
			
		} else {
			// Seconds since the epoch; for example, 1700000000123 ms is stored as 1700000000.
			cv.put("date", System.currentTimeMillis() / 1000);
			// With CONFLICT_REPLACE, a constraint conflict replaces the existing row instead of
			// failing the insert.
			db.insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			// The rowid is read back by badge ID so LeadDetail can be opened on the stored row.
			Cursor leadRowid = db.rawQuery("SELECT rowid FROM leads WHERE badgeId = ?", new String[] { badgeId });
			if (leadRowid.moveToFirst()) {
				if (!firstName.equals("Pending")) {
					UserDatabase.logAction(ctx, "Captured Lead", badgeId);
				}
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Successfully captured lead"), Toast.LENGTH_LONG).show();
				// In quick-capture mode the user stays on the scanner; otherwise the new lead's
				// detail screen opens.
				if (!Leads.isQuickCaptureEnabled(ctx)) {
					Intent i = new Intent(ctx, LeadDetail.class);
					i.putExtra("id", leadRowid.getLong(0));
					ctx.startActivity(i);
				}
				// This is to ensure that lead counter updates.
				ScreenRenderer.queueDashboardRefresh(ctx);
			} else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error capturing lead"), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Uses its own context parameter rather than the static ctx, and reads the map keys "id",
	 * "first", "last", "title", "company", "email" and "phone".
	 */
	public static void saveScannedLead (Context ctx, HashMap<String, String> lead, Leads.ScannerCallback callback) {
		if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] { lead.get("id") })) {
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead previously captured"), Toast.LENGTH_LONG).show();
		} else {
			Registrant registrant = UserDatabase.getRegistrant(ctx, lead.get("id"));
			
			long leadRowId;
			// If registrant hasn't been syncd yet, simpler method.
			if (registrant == null) {
				Lead newLead = new Lead();
				newLead.badgeId = lead.get("id");
				newLead.firstName = lead.get("first");
				newLead.lastName = lead.get("last");
				newLead.title = lead.get("title");
				newLead.company = lead.get("company");
				newLead.email = lead.get("email");
				newLead.phone = lead.get("phone");
				newLead.synced = 0;
				newLead.date = System.currentTimeMillis()/1000;
				
				leadRowId = UserDatabase.addLead(ctx, newLead);
			} 
			// If registrant exists, need to decrypt custom data points.
			else {
				registrant.decryptData(ctx);
				leadRowId = UserDatabase.addLead(ctx, registrant);
			}
			
			// A negative row id from addLead is treated as a failed capture.
			if (leadRowId >= 0) {
				if (Leads.isQuickCaptureEnabled(ctx)) {
					Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead Successfully Captured"), Toast.LENGTH_SHORT).show();
					if (callback != null) {
						callback.resetScanner();
					}
				} else {
					ScreenRenderer.queueDashboardRefresh(ctx);
					Intent i = new Intent(ctx, LeadDetail.class);
					i.putExtra("id", leadRowId);
					ctx.startActivity(i);				}
			} else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error capturing lead"), Toast.LENGTH_LONG).show();
				// Reset scanner if needed
				if (callback != null) {
					callback.resetScanner();
				}
			}
		}
	}

	public void onItemPressed(ActionBar ab, int index)
	{
		// Index 0 is the Scan button added in onCreate, the only right button.
		if (index == 0) scanBarcode();
	}

	private void clearInput()
	{
		if (badgeIdTxt != null)
			badgeIdTxt.setText("");
	}

	public void syncDone() {
		checkExhibitorDevice();
	}
	
	/**
	 * Returns true for an exhibitor device. Otherwise it queues a dashboard refresh and shows a
	 * dialog whose OK finishes the activity; errors while building the dialog are only printed,
	 * and false is returned either way.
	 */
	public boolean checkExhibitorDevice () {
		if (!SyncEngine.isExhibitorDevice(this)) {
			try {
				ScreenRenderer.queueDashboardRefresh(ctx);
				
				new AlertDialog.Builder(this)
				.setTitle(SyncEngine.localizeString(this, "packageDisabled", "Package Disabled"))
				.setMessage(SyncEngine.localizeString(this, "leadsDisabled", "The lead capture package has been disabled on your account."))
				.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) { 
				    	finish();
				    }
				 }).show(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		return true;
	}
}
