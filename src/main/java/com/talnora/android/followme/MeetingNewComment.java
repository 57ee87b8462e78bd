/*
 * Collects one free-text comment and hands it back to the caller through the activity result; it
 * writes nothing itself. The result is preset in onCreate, and only onItemPressed replaces it.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

/**
 * Composes a comment on a meeting. "Save" returns RESULT_OK with the text in the "comments" extra,
 * which MeetingComments stores; "Cancel" and the back key return RESULT_CANCELED.
 */
public class MeetingNewComment extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_new_comment);
		setTimedAction("New Meeting Comment");

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "New Comment"));
		actionBar.addRightButton(SyncEngine.localizeString(this, "Save"));
		actionBar.setLeftButton(SyncEngine.localizeString(this, "Cancel"));
		actionBar.setOnItemPressedListener(this);

		TextView tvTo = (TextView) findViewById(R.id.tvTo);
		tvTo.setText(SyncEngine.localizeString(this, "To") + ": " + SyncEngine.localizeString(this, "Meeting Attendees"));
		TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
		tvSubject.setText(SyncEngine.localizeString(this, "Comment") + ":");

		// Set before any button is pressed, so leaving by the back key still reports a cancel,
		// because that path never touches the result.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Index 0 is "Save", -1 the left "Cancel" button.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Any other index is ignored and the screen stays open.
		if (index == 0) {
			EditText etBody = (EditText) findViewById(R.id.etBody);
			Intent data = new Intent();
			// The text is trimmed. An empty body is not rejected; it comes back as an empty string
			// with RESULT_OK.
			data.putExtra("comments", etBody.getText().toString().trim());
			setResult(Activity.RESULT_OK, data);
			finish();
		} else if (index == -1) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}
