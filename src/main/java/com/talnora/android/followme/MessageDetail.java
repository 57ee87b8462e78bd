package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MessageDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener {
	
	String serverId;
	/**
	 * Replaced by the row id of the message actually found, so a reply works even when the screen
	 * was opened by server id alone.
	 */
	private long rowid;
	private String fromAttendee;
	/**
	 * Set only when the sender matches a friend, which is also the only case where the friend link
	 * is shown.
	 */
	private String friendRowId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "message");
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Message"));
		actionBar.setOnItemPressedListener(this);
		actionBar.addRightButton(getResources().getDrawable(R.drawable.messages));
		setTimedAction("Message View");
    	Bundle extras = getIntent().getExtras();
		rowid = 0;
  	  	// Bundle.getLong yields 0 when the "id" extra is absent.
  	  	rowid = extras.getLong("id");
  	  	serverId = "";
  	  	if (extras.getString("serverId") != null) {
  	  		serverId = extras.getString("serverId");
  	  	}

    	// Built once: parsing the template again on a later resume would show the message twice.
    	// A message is found by either its local rowid or its server id, since the caller may know
    	// only one. An empty serverId is passed when none was given.
    	UserDatabase.getDatabase(this).execSQL(
    			"UPDATE userMessages SET read = 1 WHERE rowId = ? OR serverId = ?",
    			new String[] { Long.toString(rowid) , serverId});
  	  	
    	Cursor message = UserDatabase.getDatabase(this).rawQuery("SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid, serverId FROM userMessages WHERE rowid = ? OR serverId = ?", new String[] { Long.toString(rowid), serverId });
  	  	// Expects at least one matching row; if both ids match different rows, the first returned
  	  	// is shown.
  	  	message.moveToFirst();
  	  	fromAttendee = message.getString(0);
  	  	rowid = message.getLong(5);
  	  	setTimedId(message.getString(6));
  	  	// The sender is looked up among friends. With no matching friend, the From row is left
  	  	// out.
  	  	Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[] { "firstName", "lastName", "rowId" }, "serverId = ?", new String[] { message.getString(0) }, null, null, null);
  	  	if (friend.moveToFirst()) {
  	  		friendRowId = friend.getString(2);
  	  	
  	  		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "From"));
  	  		// Both the sender's attendee id in the link and the friend's name are HTML-encoded
  	  		// before entering the page.
  	  		tpl.assign("ATTRVALUE", "<a href=\"friend://" + TextUtils.htmlEncode(message.getString(0)) + "\">" + TextUtils.htmlEncode(friend.getString(0) + " " + friend.getString(1)) + "</a>");
  	  		tpl.parse("main.attributes.row");
  	  	}
  	  	
  	  	// The subject row appears only for a non-blank subject.
  	  	if (!message.isNull(4) && message.getString(4).trim().trim().length() > 0) {
  	  	tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Subject"));
  	  	tpl.assign("ATTRVALUE", TextUtils.htmlEncode(message.getString(4)));
  	  	tpl.parse("main.attributes.row");
  	  	}
  	  	SimpleDateFormat dateFormat;
  	  	if (DateFormat.is24HourFormat(this)) {
  	  		// The pattern follows the device's 24-hour setting, with localized patterns falling
  	  		// back to the given defaults; the literal "Date: " prefix is part of the value.
  	  		dateFormat = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));
  	  	} else {
  	  		dateFormat = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
  	  	}
  	  	
  	  	dateFormat.setTimeZone(FMDatabase.getTimeZone(this));
  	  	tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Date"));
  	  	// the stored date is in seconds
  	  	tpl.assign("ATTRVALUE", dateFormat.format(new Date(message.getLong(1) * 1000)));
  	  	tpl.parse("main.attributes.row");
  	  	// The attributes block is emitted only after all its rows have been parsed.
  	  	tpl.parse("main.attributes");
  	  	// only show the body when there is one
  	  	if (!message.isNull(3) && message.getString(3).trim().length() > 0){
  	  		tpl.assign("MSGBODY", TextUtils.htmlEncode(message.getString(3)));
  	  		tpl.parse("main.msgbody");
			}
				finishParsingTemplate();
	}
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 is the single right button added in onCreate.
		if (index == 0) {
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
				public void onConnectionEstablished() {
					messageReply(rowid);
				}
			});
		}
	}
	
	/**
	 * Prefixes the localized "Re: " only when the subject lacks it, so "Lunch" becomes "Re: Lunch"
	 * while "Re: Lunch" stays the same; a null subject becomes just "Re: ".
	 */
	public void messageReply(long rowId) {
		Cursor friend = UserDatabase.getDatabase(this).rawQuery("SELECT fromAttendeeId, subject, message, date FROM userMessages WHERE rowId = ?", new String[] {String.valueOf(rowId)});
		friend.moveToFirst();
		String friendId = friend.getString(friend.getColumnIndex("fromAttendeeId"));
		String friendMessageSubject = friend.getString(friend.getColumnIndex("subject"));
		if (friendMessageSubject == null) {
			friendMessageSubject = "";
		}
		Intent i = new Intent(this, SendMessage.class);
		i.putExtra("id", friendId);
		String subject = "";
		
		if (!friendMessageSubject.startsWith(SyncEngine.localizeString(this, "Re") + ": ")) {
			subject = SyncEngine.localizeString(this, "Re") + ": ";
		}
		subject += friendMessageSubject;
		i.putExtra("subject", subject);
		startActivityForResult(i, 0);
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// SendMessage is read as returning 1 on success and -1 on error; -1 is also the value of
		// Activity.RESULT_OK, and any other code does nothing.
		if (resultCode == 1) {
			message("Message sent successfully");
		} else if (resultCode == -1) {
			message("There was an error sending your message");
		}
	}
	
	/**
	 * Localizes the text before showing it, then syncs friends with no listener.
	 */
	private void message(String message) {
		Toast.makeText(this, SyncEngine.localizeString(this, message), Toast.LENGTH_SHORT).show();
		SyncEngine.updateFriendsSync(this, null);
	}
	/**
	 * Catches the "friend" scheme built in onCreate and opens that friend's detail screen; every
	 * other URL goes to the superclass.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean shouldOverride = false;
		
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("friend")) {
			shouldOverride = true;
			Intent i = new Intent(this, FriendDetail.class);
			i.putExtra("id", Long.parseLong(this.friendRowId));
			startActivity(i);
		} else {
			shouldOverride = super.shouldOverrideUrlLoading(view, url);
		}
		
		return shouldOverride;
	}
}
