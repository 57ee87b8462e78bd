/*
 * On open, the stored note for linkedId is loaded into the editor and kept as savedText. savedText
 * is the baseline that Revert restores and that the back key compares against. The title's name
 * comes from the linkedName extra, then from the stored row, then from lookUpName by type.
 * saveNote keeps one userNotes row per linkedId, updating it if present and inserting it
 * otherwise, and then moves savedText to the text just saved.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talnora.android.followme.rheum2014.R;

import java.util.Date;

/**
 * Edits the user's note on one item: "linkedId" (the item's serverId, or a lead's badge id) and
 * "type" (event, exhibitor, friend or lead), with the optional "linkedName" and "exhibitorId". The
 * note is kept in userNotes and marked for the next sync when saved.
 */
public class Notes extends TimedActivity implements View.OnClickListener {

	private String linkedId;
	private String noteType;
	private String linkedName;
	/**
	 * The text as last loaded or saved; it stays empty while there is no note yet.
	 */
	private String savedText = "";
	private EditText noteEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);

		Bundle extras = getIntent().getExtras();
		linkedId = extras.getString("linkedId");
		noteType = extras.getString("type");
		linkedName = extras.getString("linkedName");
		setTimedAction("Notes");
		setTimedId(linkedId);

		// saveNote keeps one row per linkedId by updating an existing one, and only the first row
		// is read here.
		Cursor note = UserDatabase.getDatabase(this).rawQuery("SELECT notes, linkedName FROM userNotes WHERE linkedId = ?", new String[] { linkedId });
		if (note.moveToFirst()) {
			if (!note.isNull(0)) {
				savedText = note.getString(0);
			}
			// The stored name is used only when the caller gave none.
			if ((linkedName == null || linkedName.length() == 0) && !note.isNull(1)) {
				linkedName = note.getString(1);
			}
		}
		note.close();
		// ExhibitorDetail hands on an empty name
		if (linkedName == null || linkedName.length() == 0) {
			// The exhibitorId extra is read untyped and passed on as is; lookUpName turns it into
			// a string for a rowid lookup.
			linkedName = lookUpName(extras.get("exhibitorId"));
		}

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		if (linkedName != null && linkedName.length() > 0) {
			actionBar.setTextNoLocalization(SyncEngine.localizeString(this, "Notes") + ": " + linkedName);
		} else {
			actionBar.setText(SyncEngine.localizeString(this, "Notes"));
		}

		noteEditText = (EditText) findViewById(R.id.noteEditText);
		noteEditText.setHint(SyncEngine.localizeString(this, "Enter your notes here"));
		noteEditText.setText(savedText);

		Button done = (Button) findViewById(R.id.done_btn);
		done.setText(SyncEngine.localizeString(this, "Save"));
		done.setOnClickListener(this);
		Button revert = (Button) findViewById(R.id.revert_btn);
		revert.setText(SyncEngine.localizeString(this, "Revert"));
		revert.setOnClickListener(this);
	}

	/**
	 * The name the note is shown and uploaded under, when the caller gave none: the exhibitor's,
	 * the session's, the friend's or the lead's.
	 */
	private String lookUpName(Object exhibitorId) {
		Cursor c = null;
		// When an exhibitorId is given, it is matched against rowid; otherwise linkedId is matched
		// against serverId.
		if ("exhibitor".equals(noteType)) {
			if (exhibitorId != null) {
				c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE rowid = ?", new String[] { exhibitorId.toString() });
			} else {
				c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { linkedId });
			}
		} else if ("event".equals(noteType)) {
			c = FMDatabase.getDatabase(this).rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] { linkedId });
		} else if ("friend".equals(noteType)) {
			// In SQLite, concatenating with a NULL first or last name gives NULL. Such a friend or
			// lead therefore yields no name, and the title shows plain Notes.
			c = UserDatabase.getDatabase(this).rawQuery("SELECT firstName || ' ' || lastName FROM friends WHERE serverId = ?", new String[] { linkedId });
		} else if ("lead".equals(noteType)) {
			c = UserDatabase.getDatabase(this).rawQuery("SELECT firstName || ' ' || lastName FROM leads WHERE badgeId = ?", new String[] { linkedId });
		}
		// An unknown type runs no query and returns null.
		String name = null;
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.done_btn) {
			// Save always writes, even when nothing changed, and so refreshes the stored date.
			saveNote();
			finish();
		} else if (v.getId() == R.id.revert_btn) {
			// Revert only resets the editor to the last saved text; nothing is written.
			noteEditText.setText(savedText);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving keeps what was typed
		if (!noteEditText.getText().toString().equals(savedText)) {
			saveNote();
		}
		super.onBackPressed();
	}

	private void saveNote() {
		String text = noteEditText.getText().toString();
		ContentValues cv = new ContentValues();
		cv.put("notes", text);
		cv.put("linkedName", linkedName);
		cv.put("noteType", noteType);
		cv.put("synced", 0);
		// Stored in seconds since the epoch, not milliseconds.
		cv.put("date", new Date().getTime() / 1000);
		// Updates when a row for this linkedId exists and inserts otherwise. linkedId is added to
		// the values only for the insert, since the update matches on it.
		if (UserDatabase.queryHasResults(this, "SELECT rowid FROM userNotes WHERE linkedId = ?", new String[] { linkedId })) {
			UserDatabase.getDatabase(this).update("userNotes", cv, "linkedId = ?", new String[] { linkedId });
		} else {
			cv.put("linkedId", linkedId);
			UserDatabase.getDatabase(this).insert("userNotes", null, cv);
		}
		// A lead's notes are uploaded with the lead
		if ("lead".equals(noteType)) {
			UserDatabase.getDatabase(this).execSQL("UPDATE leads SET synced = 0 WHERE badgeId = ?", new String[] { linkedId });
		}
		// With the baseline moved, a later back press without edits skips saving, and Revert
		// returns to this text.
		savedText = text;
		UserDatabase.logAction(this, "Saved Notes", linkedId);
	}
}
