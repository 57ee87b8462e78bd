/*
 * Shows one friend's stored record as an HTML template in the inherited web view and turns taps on
 * the page's custom-scheme links into actions. onCreate reads the friends row for the rowid in the
 * intent's "id" extra and fills template blocks for the photo, attribute rows, share toggle,
 * notes, schedule, export and remove links, then finishes the template. shouldOverrideUrlLoading
 * picks an action by URL prefix, reusing the name, email, phone, friendId and friendServerId
 * fields that onCreate set. Removal asks for confirmation, then RemoveFriendTask calls the server
 * off the main thread and reports the outcome in a dialog.
 */
package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FriendDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener {
	/**
	 * Static, so every instance shares ctx and friendServerId; onCreate sets both, and the action
	 * bar callback and RemoveFriendTask read them later.
	 */
	static Context ctx;
	static String friendServerId;
	/**
	 * Local rowid from the intent; the shareschedule link and its update query use this, while
	 * every other link carries the server id.
	 */
	long friendId;
	/**
	 * name is always set in onCreate, but email and phone are set only when their columns are
	 * non-blank, so exportFriends can pass null for them.
	 */
	String name;
	String email;
	String phone;
	/**
	 * The caller must pass attrValue already HTML-encoded or as ready markup, because it is
	 * assigned as is; each call parses one row block, and rows pile up until "main.attributes" is
	 * parsed.
	 */
	private void parseAttribute(String attrName, String attrValue) {
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, attrName));
		tpl.assign("ATTRVALUE", attrValue);
		
		tpl.parse("main.attributes.row");
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "friend");
        ctx = this;
		actionBar.setText(SyncEngine.localizeString(this,"Friend"));
		actionBar.setOnItemPressedListener(this);
		actionBar.addRightButton(getResources().getDrawable(R.drawable.messages));
		setTimedAction("Friend");
		// getExtras() must be non-null and hold a long "id"; this runs outside the try, so a
		// missing bundle ends onCreate with an exception.
		friendId = getIntent().getExtras().getLong("id");
		// The getString and getInt indices below follow this select list: 0 firstName, 1 lastName,
		// 2 company, 3 title, 4 phone, 5 email, 6 twitterProfile, 8 serverId, 9 profileThumbUrl,
		// 10 scheduleSharedByFriend, 11 shareSchedule.
		Cursor friend = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName, company, title, phone, email, twitterProfile, status, serverId, profileThumbUrl, scheduleSharedByFriend, shareSchedule, facebookProfile, linkedinProfile FROM friends WHERE rowid = ?", new String[] {Long.toString(friendId)});
		
		// The moveToFirst result is not checked; with no matching row, the getString on the next
		// line throws before the try is entered.
		friend.moveToFirst();
		friendServerId = friend.getString(8);
		
		setTimedId(friendServerId);
		try {
			// The photo block is added only for a non-blank thumbnail URL that does not contain
			// the text "null" anywhere.
			if (friend.getString(9) != null && friend.getString(9).trim().length() > 0 && !friend.getString(9).contains("null")) {
				tpl.assign("IMG", TextUtils.htmlEncode(friend.getString(9)));
				tpl.parse("main.photo");
			}
			
			// Java string concatenation turns a null part into the text "null", so first name
			// "Ann" with a null last name gives "Ann null".
			name = friend.getString(0) + " " + friend.getString(1);
			parseAttribute("Name",TextUtils.htmlEncode(name));
			// Each optional row is added only when its column is non-null and non-blank; the order
			// of these calls fixes the row order on the page: Name, Title, Company, Phone, Email,
			// Twitter, Facebook, LinkedIn.
			if (friend.getString(3) != null && friend.getString(3).trim().length() > 0) {
				parseAttribute("Title",TextUtils.htmlEncode(friend.getString(3)));
			}
			if (friend.getString(2) != null && friend.getString(2).trim().length() > 0) {
				parseAttribute("Company",TextUtils.htmlEncode(friend.getString(2)));
			}
			if (friend.getString(4) != null && friend.getString(4).trim().length() > 0) {
				parseAttribute("Phone",TextUtils.htmlEncode(friend.getString(4)));
				phone = friend.getString(4);
			}
			if (friend.getString(5) != null && friend.getString(5).trim().length() > 0) {
				parseAttribute("Email",TextUtils.htmlEncode(friend.getString(5)));
				email = friend.getString(5);
			}
			if (friend.getString(6) != null && friend.getString(6).trim().length() > 0) {
				parseAttribute("Twitter",TextUtils.htmlEncode(friend.getString(6)));
			}
			// The profile text is parsed as HTML, bare web URLs in it are turned into links, and
			// it is converted back to markup, so it goes in unescaped as clickable links; the
			// literal "null" is skipped.
			if (!friend.isNull(friend.getColumnIndex("facebookProfile")) && friend.getString(friend.getColumnIndex("facebookProfile")).length() > 0 && !friend.getString(friend.getColumnIndex("facebookProfile")).equals("null")) {
				Spannable spFb = new SpannableString(Html.fromHtml(friend.getString(friend.getColumnIndex("facebookProfile"))));
				Linkify.addLinks(spFb, Linkify.WEB_URLS);
				parseAttribute("Facebook",Html.toHtml(spFb));
			}
			if (!friend.isNull(friend.getColumnIndex("linkedinProfile")) && friend.getString(friend.getColumnIndex("linkedinProfile")).length() > 0 && !friend.getString(friend.getColumnIndex("linkedinProfile")).equals("null")) {
				Spannable spLn = new SpannableString(Html.fromHtml(friend.getString(friend.getColumnIndex("linkedinProfile"))));
				Linkify.addLinks(spLn, Linkify.WEB_URLS);
				parseAttribute("LinkedIn",Html.toHtml(spLn));
			}
			
			tpl.parse("main.attributes");
			tpl.assign("SHARETEXT", SyncEngine.localizeString(this, "Share Schedule", "Share your schedule"));
			tpl.assign("SHAREURL", "shareschedule://"+Long.toString(friendId));
			// A stored shareSchedule of 1 gives the toggle the "active" class, and any other value
			// leaves it plain.
			if (friend.getInt(11) == 1) {
				tpl.assign("ACTIVE", "active");
			} else {
				tpl.assign("ACTIVE", "");
			}
			tpl.parse("main.sharetoggle");
			tpl.assign("FRIENDNOTEURL", "notes://"+friendServerId);
			tpl.parse("main.friendnotes");
			// The View Schedule link needs both the friend's sharing flag and at least one
			// non-deleted friendScheduleItems row for this server id.
			if (friend.getInt(10) == 1) {
				if (UserDatabase.queryHasResults(FriendDetail.this, "SELECT rowId FROM friendScheduleItems WHERE friendId = ? AND deleted != 1 LIMIT 1", new String[] {friendServerId})) {
					tpl.assign("VIEWSCHURL","viewschedule://"+friendServerId);
					tpl.parse("main.viewschedule");
				}
			}
			tpl.assign("ADDTOADDRURL", "export://" + friendServerId);
			tpl.parse("main.addtoaddressbook");
			tpl.assign("REMOVEURL", "remove://" + friendServerId);
			tpl.parse("main.removefriend");
			finishParsingTemplate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		friend.close();
	}
    @Override
	public void downloadsChanged() {
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 is the messages button added in onCreate. SendMessage opens only once
		// connectivity is confirmed, and its result returns to onActivityResult.
		if (index == 0) {
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
				@Override
				public void onConnectionEstablished() {
					Intent i = new Intent(FriendDetail.ctx, SendMessage.class);
					i.putExtra("id", friendServerId);
					startActivityForResult(i, 0);
				}
			});
			
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only 1 (success) and -1 (error) produce a toast; any other result code, such as 0, shows
		// nothing.
		if (resultCode == 1) {
			message("Message sent successfully");
		} else if (resultCode == -1) {
			message("There was an error sending your message");
		}
	}
	private void message(String message) {
		android.widget.Toast.makeText(this, SyncEngine.localizeString(this, message), Toast.LENGTH_SHORT).show();
		// After the toast, a friends sync is started with a null second argument.
		SyncEngine.updateFriendsSync(this, null);
	}
	
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Every branch except the last returns true, so the web view never tries to load these
		// custom links itself.
		boolean handled = true;
		System.out.println(url);
		if (url.startsWith("message://")) {
			String[] parts = url.substring("message://".length()).split(":");
			String serverId = parts[0];
			Intent i = new Intent(this, SendMessage.class);
			i.putExtra("id", serverId);
			startActivityForResult(i, 0);
		} else if (url.startsWith("remove://")) {
			removeFriend(url);
		} else if (url.startsWith("notes://")) {
			Intent i = new Intent(ctx, Notes.class);
			i.putExtra("linkedId", friendServerId);
			i.putExtra("linkedName", name);
			i.putExtra("type", "friend");
			startActivity(i);
		} else if (url.startsWith("mailto:")) {
			// The address in the mailto link is ignored and the stored email field is used; the
			// send chooser needs at least one account of type "com.google", and otherwise an
			// explanatory dialog is shown.
			Account[] account = AccountManager.get(this).getAccountsByType("com.google");
			if (account.length > 0) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/html");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
				startActivity(Intent.createChooser(i, "Email:"));
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Email Account Needed");
				builder.setMessage("You need an email account configured on your device to email your friends.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.setCancelable(true);
				builder.show();
			}
		} else if (url.startsWith("notes://")) {
			Intent i = new Intent(ctx, Notes.class);
			i.putExtra("linkedId", friendServerId);
			i.putExtra("type", "friend");
			startActivity(i);
		} else if (url.startsWith("viewschedule://")) {
			Intent i = new Intent(ctx, FriendSchedule.class);
			i.putExtra("friendserverid", friendServerId);
			startActivity(i);
		} else if (url.startsWith("shareschedule://")) {
			// The current value is read again from the database instead of the page, so the toggle
			// stays correct after repeated taps: 0 becomes 1, and any other value becomes 0.
			Cursor friend = UserDatabase.getDatabase(this).rawQuery("SELECT shareSchedule FROM friends WHERE rowId = ?", new String[] {Long.toString(friendId)});
			friend.moveToFirst();
			if (friend.getInt(0) == 0) {
				UserDatabase.getDatabase(this).execSQL("UPDATE friends SET shareSchedule = 1 WHERE rowId = ?", new String[] {Long.toString(friendId)});
				// JavaScript updates the toggle's class in place, so the page is not rebuilt.
				webView.loadUrl("javascript:$('#toggle-share').addClass('active');");
			} else {
				UserDatabase.getDatabase(this).execSQL("UPDATE friends SET shareSchedule = 0 WHERE rowId = ?", new String[] {Long.toString(friendId)});
				webView.loadUrl("javascript:$('#toggle-share').removeClass('active');");
			}
			friend.close();
		} else if (url.startsWith("export://")) {
			exportDialog();
		} else {
			handled = super.shouldOverrideUrlLoading(view, url);
		}
		return handled; 
	}
	/**
	 * OK finishes this activity, so the removed friend's screen is closed.
	 */
	private void showRemovalSuccess() {
		AlertDialog.Builder present = new AlertDialog.Builder(FriendDetail.this);
		present.setTitle(SyncEngine.localizeString(FriendDetail.this,"Success"));
		present.setMessage(SyncEngine.localizeString(FriendDetail.this, "friendRemoved", "This friend has been successfully removed."));
		present.setNegativeButton(SyncEngine.localizeString(FriendDetail.this, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FriendDetail.this.finish();
			}
		});
		present.create().show();
	}
	private void showRemovalError() {
		AlertDialog.Builder present = new AlertDialog.Builder(FriendDetail.this);
		present.setTitle(SyncEngine.localizeString(FriendDetail.this, "Error"));
		present.setMessage(SyncEngine.localizeString(FriendDetail.this, "Error communicating it with the server, please try again."));
		present.setNegativeButton(SyncEngine.localizeString(FriendDetail.this, "OK"), null);
		present.create().show();
	}
	private void exportDialog() {
		AlertDialog.Builder exportDialog = new AlertDialog.Builder(this);
		exportDialog.setTitle(SyncEngine.localizeString(this, "Add to Address Book"));
		exportDialog.setMessage(SyncEngine.localizeString(this, "addContactCheck", "Would you like to add this friend to your address book?"));
		exportDialog.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				exportFriends();
				
			}
			
		});
		
		exportDialog.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
		
		exportDialog.show();
	}
	
	/**
	 * The toast is shown after saveContact returns, whatever it did; email or phone may be null
	 * when the friend has none.
	 */
	private void exportFriends() {
		ContactInfo info = new ContactInfo();
		info.setDisplayName(name);
		info.setEmailAddress(email);
		info.setPhoneNumber(phone);
		ContactAbstractor.getInstance().saveContact(this, info);
		android.widget.Toast.makeText(this, SyncEngine.localizeString(this, "Exported to Address Book"), Toast.LENGTH_SHORT).show();
		
	}
	private void removeFriend(String url) {
		String serverId = url.substring("remove://".length()).split(":")[0];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SyncEngine.localizeString(this, "Remove Friend"));
		builder.setMessage(SyncEngine.localizeString(this, "friendRemovalCheck", "Would you like to remove this friend?"));
		builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new RemoveFriendTask(serverId).execute();
				
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
		
		builder.create().show();
	}
	
	/**
	 * The HTTP call runs in doInBackground on a worker thread, and the dialogs are shown from
	 * onPostExecute on the main thread.
	 */
	private class RemoveFriendTask extends AsyncTask<Void, Void, Boolean> {
		private String serverId;
		public RemoveFriendTask(String serverId) {
			super();
			this.serverId = serverId;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String uid = Settings.System.getString(FriendDetail.this.getContentResolver(),
	                Settings.System.ANDROID_ID);
			String requestUrl = "https://m.app-vendor.example/" + SyncEngine.abbreviation(FriendDetail.this) + "/android/defriend?" + "device_id=" + uid + "&friend_id=" + serverId + "&install_id=" + Installation.id(FriendDetail.this);
			URL url;
			try {
				url = new URL(requestUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Connect waits up to 10 seconds and each read up to 60, so a stalled server still
				// ends in the error dialog.
				connection.setConnectTimeout(10000);
		        connection.setReadTimeout(60000); // milliseconds
		        connection.setRequestMethod("GET");
		        connection.connect();
		        StringBuilder sb = new StringBuilder();
				InputStream input = connection.getInputStream();
		        byte[] buffer = new byte[1024];
		        int len = 0;
		        // Each byte is cast to a char, which only suits an ASCII reply; success needs a
		        // body of exactly "OK", with no trailing newline or spaces.
		        while((len = input.read(buffer)) >0) {
		        	for (int i = 0; i < len; i++) {
		        		sb.append( (char)buffer[i] );
		        	}
		        }
		        if (sb.toString().equals("OK")) {
		        	// Friends are refreshed while still on the worker thread, before the success
		        	// dialog appears.
		        	SyncEngine.updateFriends(ctx);
		        	return true;
		        }
		        else  {
		        	return false;
		        }
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showRemovalSuccess();
			}
			else {
				showRemovalError();
			}
		}
	}
}
