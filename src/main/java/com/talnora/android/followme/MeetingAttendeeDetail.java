/*
 * Shows one meeting attendee as an HTML page built from a template and fills only the sections
 * whose database fields have usable values. Name, phone and email are kept in static fields so the
 * "add to contacts" link handled in shouldOverrideUrlLoading can save them as a device contact.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.io.InputStreamReader;

import net.sf.jtpl.Template;

public class MeetingAttendeeDetail extends HTMLView {

    /**
     * Static fields, so their values outlive this screen and are shared across all instances.
     * Contact fields are cleared on each create and set only when present for the current attendee.
     */
    static String name;
    static String email;
    static String phoneNumber;
    static String attendeeId;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        name = null;
        email = null;
        phoneNumber = null;
        Bundle b = this.getIntent().getExtras();  
        // Without extras, attendeeId keeps the value from the last attendee shown.
        if (b != null) {
            attendeeId = b.getString("attendeeId");
        }
        actionBar.setText(SyncEngine.localizeString(this, "Attendee"));

        try {
		// The template's optional blocks are parsed one by one, and only for fields present;
		// "main" is parsed last so it includes them.
		Template tpl = new Template(new InputStreamReader(this.getResources().openRawResource(R.raw.attendee_html)));
        SQLiteDatabase mDB = UserDatabase.getDatabase(this);
        Cursor cursor = mDB.rawQuery("SELECT name, title, company, phone, email, pictureUrl FROM meetingAttendees WHERE attendeeId = ?", new String[] {attendeeId});
        // When no attendee row matches, nothing is loaded and the web view stays empty.
        if (cursor.moveToFirst()) {
            tpl.assign("NAME", htmlText(cursor.getString(0)));
            name = cursor.getString(0);
            tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
            
            if ((cursor.getString(1) != null) && (cursor.getString(1).length() > 0)) {
                tpl.assign("TITLE", htmlText(cursor.getString(1)));
                tpl.parse("main.title");
            }
            // The photo is skipped if its URL contains the text "null" anywhere, not only when it
            // equals it.
            if ((cursor.getString(5) != null) && (cursor.getString(5).trim().length() > 0)
                        && !(cursor.getString(5).contains("null"))) {

                tpl.assign("PHOTO", "<img src=\"" + htmlText(cursor.getString(5)) + "\">");
                tpl.parse("main.photo");
            }
            if ((cursor.getString(2) != null) && (cursor.getString(2).trim().length() > 0)) {
                tpl.assign("COMPANY", htmlText(cursor.getString(2)));
                tpl.parse("main.company");
            }
            // A phone value equal to the text "null" is treated as absent.
            if ((cursor.getString(3) != null) && (cursor.getString(3).trim().length() > 0) &&
                        !"null".equals(cursor.getString(3))) {
                tpl.assign("PHONE", htmlText(cursor.getString(3)));
                tpl.parse("main.phone");
                phoneNumber = cursor.getString(3);
            }
            if ((cursor.getString(4) != null) && (cursor.getString(4).trim().length() > 0)) {
                tpl.assign("EMAIL", htmlText(cursor.getString(4)));
                tpl.parse("main.email");
                email = cursor.getString(4);
            }
            tpl.assign("ADDCONTACT", SyncEngine.localizeString(this, "Add to Contacts"));
            tpl.parse("main");
            // The asset base URL lets relative links and resources in the page resolve against the
            // app's assets folder.
            this.webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any URL containing "addToContacts" is handled here; fields absent for this attendee are
        // passed as null.
        if (url.contains("addToContacts")) {
            ContactInfo contact = new ContactInfo();
            contact.setDisplayName(name);
            contact.setEmailAddress(email);
            contact.setPhoneNumber(phoneNumber);

            addToContacts(contact);
            return true;
        }
        
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Null becomes an empty string, and HTML special characters are escaped so database text
     * cannot change the page markup.
     */
    private static String htmlText(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * The confirmation toast is shown once saveContact returns, without checking any result.
     */
    public void addToContacts(ContactInfo contact) {
        ContactAbstractor mAbstractor = ContactAbstractor.getInstance();
        mAbstractor.saveContact(this, contact);
        Toast.makeText(this, SyncEngine.localizeString(this, "Saved to contacts!"), Toast.LENGTH_SHORT).show();
    }
}
