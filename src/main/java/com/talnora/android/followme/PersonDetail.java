/*
 * Shows one attendee's profile as an HTML template in a WebView. The row comes from the local
 * "people" table, found by the rowid in the launching intent's "id" extra. onCreate fills the
 * template blocks: photo, one row per non-blank field via parseAttribute, the visible
 * personAttributes rows, a combined address, the bio, and optional add-to-contacts and
 * friend-request buttons. Those buttons are links in the app's own URL scheme, which
 * shouldOverrideUrlLoading intercepts. They use the name, email, phone, company, title and
 * attendeeId fields captured in onCreate. addToContacts writes one Contacts provider batch, and
 * FriendRequest sends a GET off the UI thread and reports the result in a dialog.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PersonDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Set only when the friend-request button is rendered; handed to FriendRequest when that link
	 * is pressed.
	 */
	String attendeeId;
	/**
	 * Set by parseAttribute and the address step; decides whether the enclosing "main.attributes"
	 * block is parsed at all.
	 */
	boolean hasAttributes;
	/**
	 * Captured raw, not HTML-encoded, and only when the add-to-contacts feature is enabled; read
	 * later by addToContacts and showConfirmDialog.
	 */
	String email, name, company, phone, title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "person");
		
		// The launching intent must carry extras; the long is the rowid of the person in the
		// "people" table.
		long id = getIntent().getExtras().getLong("id");
		actionBar.setText(SyncEngine.localizeString(this, "Person"));
		
		setTimedAction("Person Detail");
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Every numeric index below is a position in this projection, e.g. 10 is email, 11 phone,
		// 12 photoUrl, 13 attendee_id, 14 serverId, 15 twitter, 16 facebook, 17 linkedin.
		Cursor attendee = db.query("people", new String[] {"name", "title", "company", "bio", "address1", "address2", "city", "state", "zip", "country", "email", "phone","photoUrl","attendee_id", "serverId", "twitter", "facebook", "linkedin"}, "rowid = ?", new String[] {Long.toString(id)}, null, null, null);
		attendee.moveToFirst();
		
		// The person's serverId identifies the timed action started above.
		setTimedId(attendee.getString(14)); //serverId
		
		
		actionBar.setOnItemPressedListener(this);
		
		if(!attendee.isNull(12)) {
			// If a local cached copy already exists its URL is used; otherwise the remote URL is
			// shown directly and caching is started so a later visit can use the local copy.
			if(ImageCaching.localURLForURL(this, attendee.getString(12), false) != null) {
				tpl.assign("PHOTOSRC", ImageCaching.localURLForURL(this, attendee.getString(12), true).toString());
			}
			else {
				tpl.assign("PHOTOSRC", TextUtils.htmlEncode(attendee.getString(12)));
				ImageCaching.cacheURL(this, attendee.getString(12), null);
				
				
			}
			
			
			tpl.parse("main.photo");
		}
		
		
		// The Name row is always added, even when empty, so hasAttributes is already true after
		// this call.
		parseAttribute("Name", TextUtils.htmlEncode(attendee.isNull(0) ? "" : attendee.getString(0)));
		if(!attendee.isNull(1) && attendee.getString(1).trim().length() > 0) {
			parseAttribute("Title", TextUtils.htmlEncode(attendee.getString(1)));
		}
		if(!attendee.isNull(2) && attendee.getString(2).trim().length() > 0) {
			parseAttribute("Company", TextUtils.htmlEncode(attendee.getString(2)));
		}
		if(!attendee.isNull(11) && attendee.getString(11).trim().length() > 0) {
			// Spaces are removed only for the tel: target, so "555 0100" dials tel:5550100 while
			// the text still reads "555 0100".
			String tel = attendee.getString(11).replaceAll(" ", "");
			parseAttribute("Phone", "<a href=\"tel:" + TextUtils.htmlEncode(tel) + "\">" + TextUtils.htmlEncode(attendee.getString(11)) + "</a>");
		}
		if(!attendee.isNull(10) && attendee.getString(10).trim().length() > 0) {
			parseAttribute("Email", "<a href=\"mailto:" + TextUtils.htmlEncode(attendee.getString(10)) + "\">" + TextUtils.htmlEncode(attendee.getString(10)) + "</a>");
		}
		if(!attendee.isNull(15) && attendee.getString(15).trim().length() > 0) {
			// The handle is percent-encoded for the URL path and then HTML-escaped because it sits
			// inside an attribute value.
			parseAttribute("Twitter", "<a href=\"https://twitter.com/" + TextUtils.htmlEncode(Uri.encode(attendee.getString(15))) + "\">" + TextUtils.htmlEncode(attendee.getString(15)) + "</a>");
		}
		
		if(!attendee.isNull(16) && attendee.getString(16).trim().length() > 0) {
			// Facebook and LinkedIn values are treated as HTML, not escaped: they are parsed, bare
			// web URLs are turned into links, and the result is serialized back to HTML.
			Spannable sp = new SpannableString(Html.fromHtml(attendee.getString(16)));
			Linkify.addLinks( sp, Linkify.WEB_URLS );
			
			parseAttribute("Facebook", Html.toHtml(sp));
		}
		
		if(!attendee.isNull(17) && attendee.getString(17).trim().length() > 0) {
			Spannable sp = new SpannableString(Html.fromHtml(attendee.getString(17)));
			Linkify.addLinks( sp, Linkify.WEB_URLS );
			
			parseAttribute("LinkedIn", Html.toHtml(sp));
		}
		
		//custom features live here
		Cursor personAttributes = db.rawQuery("SELECT name, value FROM personAttributes WHERE personId = ? AND visible = 1", new String[] {Long.toString(id)});
		
		// Only rows marked visible are shown; each name is localized by parseAttribute.
		while(personAttributes.moveToNext()) {
			
			//values that are urls need to be linkified, and names need to be localized
			
			String value = personAttributes.getString(1);
			// A null value is parsed as an empty string, which has no scheme and so falls to the
			// plain-text branch.
			Uri uri = Uri.parse(value == null ? "" : value);
			
			if(uri.getScheme() != null && !"javascript".equalsIgnoreCase(uri.getScheme().trim())) {
				parseAttribute(personAttributes.getString(0), "<a href=\"" + TextUtils.htmlEncode(value) + "\">" + TextUtils.htmlEncode(value) + "</a>");
			}
			else {
				// A null value is passed on as null rather than escaped.
				parseAttribute(personAttributes.getString(0), value == null ? null : TextUtils.htmlEncode(value));
			}
			
			
			
		}
		
		// Address parts are escaped and joined with <br>, blank parts skipped; e.g. address1 "1
		// Main St", city "Springfield" and a blank zip give "1 Main St<br>Springfield".
		StringBuilder address = new StringBuilder();
		
		if(!attendee.isNull(4) && attendee.getString(4).trim().length() > 0) {
			address.append(TextUtils.htmlEncode(attendee.getString(4)));
		}
		if(!attendee.isNull(5) && attendee.getString(5).trim().length() > 0) {
			// The separator is added only when something precedes it, so the result never starts
			// with <br>.
			if(address.length() > 0)
				address.append("<br>");
			address.append(TextUtils.htmlEncode(attendee.getString(5)));
		}
		if(!attendee.isNull(6) && attendee.getString(6).trim().length() > 0) {
			if(address.length() > 0)
				address.append("<br>");
			address.append(TextUtils.htmlEncode(attendee.getString(6)));
		}
		if(!attendee.isNull(7) && attendee.getString(7).trim().length() > 0) {
			if(address.length() > 0)
				address.append("<br>");
			address.append(TextUtils.htmlEncode(attendee.getString(7)));
		}
		if(!attendee.isNull(8) && attendee.getString(8).trim().length() > 0) {
			if(address.length() > 0)
				address.append("<br>");
			address.append(TextUtils.htmlEncode(attendee.getString(8)));
		}
		if(!attendee.isNull(9) && attendee.getString(9).trim().length() > 0) {
			if(address.length() > 0)
				address.append("<br>");
			address.append(TextUtils.htmlEncode(attendee.getString(9)));
		}
		
		if(address.length() > 0) {
			hasAttributes = true;
			parseAttribute("Address", address.toString());
		}
		
		
		
		// The enclosing block is parsed after all its rows have been added.
		if(hasAttributes) {
			tpl.parse("main.attributes");
		}
		
		// When this feature is off the contact fields stay null and no copytodevice link is
		// rendered, so addToContacts is not reached from this page.
		if(SyncEngine.isFeatureEnabled(this, "attendeesAddToContacts", true)) {
			// Raw column values, possibly null; addToContacts skips the null ones.
			name = attendee.getString(0);
			email = attendee.getString(10);
			phone = attendee.getString(11);
			company = attendee.getString(2);
			title = attendee.getString(1);
			
			//add to address book button
			tpl.assign("ADDTOADDRURL", SyncEngine.urlscheme(this) + "://copytodevice");
			tpl.parse("main.addtoaddressbook");
		}
		
		
		
		
		
		
		// The button appears only if the person has an attendee_id, it differs from the user's own
		// stored FMID, and no friends row already has that serverId.
		if(!attendee.isNull(13) && 
			!attendee.getString(13).equals(ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getString("FMID", "")) //you can't add yourself 
			&& !UserDatabase.queryHasResults(this, "SELECT rowId FROM friends WHERE serverId = ?",new String[] {attendee.getString(13)}) //they can't be an existing friend
			) {
			//Friend request
			attendeeId = attendee.getString(13);
			
			// This link is intercepted in shouldOverrideUrlLoading rather than loaded.
			tpl.assign("REQUESTFRIENDURL", SyncEngine.urlscheme(this) + "://friendrequest");
			tpl.parse("main.requestfriend");
		}
		
		if(!attendee.isNull(3) && attendee.getString(3).trim().length() > 0) {
			// Round-tripping through fromHtml and toHtml re-serializes the stored bio, so only
			// markup that Html understands reaches the template.
			tpl.assign("BIO", Html.toHtml(new SpannableString(Html.fromHtml(attendee.getString(3)))));
			tpl.parse("main.bio");
		}
		
		// Closed only after every column read, including the contact fields captured above.
		attendee.close();
		
		// Runs last, once every block has been assigned and parsed.
		finishParsingTemplate();
	}
	
	public void openFacebookTest() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/exampleuser"));
		startActivity(i);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
		boolean retVal = true;
		if(url.startsWith(SyncEngine.urlscheme(this) + "://copytodevice")) {
			addToContacts();
		}
		else if(url.startsWith(SyncEngine.urlscheme(this) + "://friendrequest")) {
			// The friends feature needs a filled-out profile; otherwise a dialog offers to open
			// MyProfile.
			if(MyProfile.profileFilledOut(this)) {
				// The request is only started once the connectivity check reports a connection;
				// attendeeId is the value captured in onCreate.
				ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {

					@Override
					public void onConnectionEstablished() {
						new FriendRequest(PersonDetail.this).execute(attendeeId);
					}
					
				});
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage(SyncEngine.localizeString(this, "noProfileText", "You must fill our your profile before you can use the friends feature within this application."))
			    	   .setTitle(SyncEngine.localizeString(this, "mustFillOutProfileTitle", "Profile Empty"))
			           .setCancelable(false)
			           .setTitle(SyncEngine.localizeString(this, "Your Profile"))
			           .setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			               }
			           })
		           .setPositiveButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {  
		           public void onClick(DialogInterface dialog, int id) {  
		        	   // Opens MyProfile; the user stays on this page and can press the button
		        	   // again afterwards.
		        	   final Intent myp = new Intent(getApplicationContext(), MyProfile.class);
		               startActivity(myp);
		           } 
		           });  
			    AlertDialog alert = builder.create();
			    alert.show();
			}
			
		}
		else {
			retVal = super.shouldOverrideUrlLoading(webView, url);
		}
		
		
		return retVal;
	}
	
	private void addToContacts() {
		// The first operation inserts a raw contact with no account; every later insert uses a
		// back reference to result 0 for its raw contact id, so this insert must stay first.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();  
		ContentProviderOperation.Builder builder = ContentProviderOperation
		.newInsert(RawContacts.CONTENT_URI);
		builder.withValue(RawContacts.ACCOUNT_TYPE, null);  
		builder.withValue(RawContacts.ACCOUNT_NAME, null);
		operations.add(builder.build());
		
		// Null fields are skipped, but empty strings for name, phone and email are still inserted.
		if(name != null) {
			builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE,
			StructuredName.CONTENT_ITEM_TYPE);
			// Name of the person
			builder.withValue(StructuredName.DISPLAY_NAME, name);
			operations.add(builder.build());
		}
		
		//phone
		if(phone != null) {
			builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
			builder.withValue(android.provider.ContactsContract.Data.MIMETYPE,
			             Phone.CONTENT_ITEM_TYPE);
			// The phone is stored exactly as read from the database, spaces included, typed as
			// mobile.
			builder.withValue(Phone.NUMBER, phone);
			builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
			operations.add(builder.build());
		}
		
		//email
		if(email != null) {
			builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Email.RAW_CONTACT_ID, 0);
			builder.withValue(android.provider.ContactsContract.Data.MIMETYPE,
			             Email.CONTENT_ITEM_TYPE);
			builder.withValue(Email.DATA, email);
			builder.withValue(Email.TYPE, Email.TYPE_WORK);
			operations.add(builder.build());
		}
		
		
		//company
		if(company != null && company.trim().length() > 0 && title != null && title.trim().length() > 0) {
			builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builder.withValue(Organization.COMPANY, company);
			builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
			builder.withValue(Organization.TITLE, title);
			builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
			operations.add(builder.build());
		}
		
		
		// The batch runs as one call; the confirmation appears only if it returns, and any failure
		// is only printed.
		try
		{
		getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		showConfirmDialog();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Uses the raw name captured in onCreate, followed by the localized message.
		builder.setMessage(name + " " + SyncEngine.localizeString(this, "attendeeMessageAdded", "has been added to your address book"))
		       .setCancelable(false)
		       
		       .setNegativeButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       })
		       .setTitle(SyncEngine.localizeString(this, "Attendee Added"));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Action bar presses are ignored on this screen.
	 */
	@Override
	public void onItemPressed(ActionBar bar, int itemIndex) {
		
	}
	
	
	
	/**
	 * The value is inserted into the template as given, so callers must pass text that is already
	 * HTML-escaped or deliberately built HTML; the label is localized here.
	 */
	private void parseAttribute(String name, String value) {
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, name));
		tpl.assign("ATTRVALUE", value);
		tpl.parse("main.attributes.row");
		hasAttributes = true;
	}
	
	/**
	 * This class is used in the case the user pressed the "friend request" button.
	 *
	 */
	private class FriendRequest extends AsyncTask<String, Void, Void> {
		/**
		 * Kept as a context for preferences, localization and the result dialog.
		 */
		Context ctx;
		int responseCode;
		String responseMessage;
		String attendeeId;
		public FriendRequest(Context context) {
			ctx = context;
		}

		/**
		 * Sends a GET carrying the user's FMID and the other person's id as query parameters, with
		 * a 10 s connect and 60 s read timeout. A non-200 reply stores the error body in
		 * responseMessage. On an exception the stack trace is printed, responseCode stays 0 and
		 * responseMessage stays null, so onPostExecute treats it as a failure.
		 */
		@Override
		protected Void doInBackground(String... params) {
			attendeeId = params[0];
			String FMID = ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE).getString("FMID", null);
			
			try {
				URL u = new URL("https://" + "m.vendor.example/" + SyncEngine.abbreviation(ctx) + "/friends/request?myid="+FMID+"&theirid=" + attendeeId);
				
				HttpURLConnection c = (HttpURLConnection) u.openConnection(); 
			    c.setConnectTimeout(10000);
			    c.setReadTimeout(60000);
			    c.setRequestMethod("GET");
			    c.connect();
			    responseCode = c.getResponseCode();
				if(responseCode != HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder();
					InputStream is = c.getErrorStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
					  sb.append(line);
					}
					responseMessage = sb.toString();
					return null;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread after doInBackground and shows the outcome in a non-cancelable
		 * dialog.
		 */
		@Override
		protected void onPostExecute(Void v) {
			String message;
			// Only an HTTP 200 counts as sent, and only then is the action logged with the
			// person's id.
			if(responseCode == HttpURLConnection.HTTP_OK) {
				message = SyncEngine.localizeString(ctx, "A friend request has been successfully sent.");
				UserDatabase.logAction(ctx, "Friend request sent", attendeeId);
			}
			else {
				// On failure the server's error text is used as the localization key.
				message = SyncEngine.localizeString(ctx, responseMessage);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		    builder.setMessage(message)
		           .setTitle(SyncEngine.localizeString(ctx, "Friend Request"))
		           .setCancelable(false)
		           .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                    
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	}
}
