/*
 * Wraps two contacts-provider tasks behind one shared instance: reading a picked contact into a
 * ContactInfo, and adding a ContactInfo as a new phone contact. loadContact first queries the
 * contact Uri for its id and name, then looks up email and phone rows by that id through
 * firstValue. saveContact builds one batch whose first operation inserts the raw contact and whose
 * later data rows point back to it; it adds only the fields that hasText accepts.
 */
package com.talnora.android.followme;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;

/**
 * Reads and writes people in the phone's contacts (ContactsContract).
 */
public class ContactAbstractor {

	/**
	 * Created lazily by getInstance; synchronized keeps two threads from each making one.
	 */
	private static ContactAbstractor instance;

	public static synchronized ContactAbstractor getInstance() {
		if (instance == null) {
			instance = new ContactAbstractor();
		}
		return instance;
	}

	/** An intent that lets the user pick a contact; its result data is the contact's Uri. */
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * The display name, primary (else first) email address and phone number of the contact at
	 * contactUri. Fields the contact lacks stay null; the result is never null.
	 */
	public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {
		ContactInfo info = new ContactInfo();
		if (contactUri == null) {
			return info;
		}
		String contactId = null;
		// The id found here is what the email and phone lookups below filter on; a Uri that
		// matches no row leaves every field null.
		Cursor contact = resolver.query(contactUri,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (contact != null) {
			try {
				if (contact.moveToFirst()) {
					contactId = contact.getString(0);
					info.setDisplayName(contact.getString(1));
				}
			} finally {
				contact.close();
			}
		}
		if (contactId != null) {
			info.setEmailAddress(firstValue(resolver, Email.CONTENT_URI, Email.DATA, Email.CONTACT_ID, contactId));
			info.setPhoneNumber(firstValue(resolver, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID, contactId));
		}
		return info;
	}

	private static String firstValue(ContentResolver resolver, Uri uri, String column, String contactIdColumn, String contactId) {
		// Sorting by IS_PRIMARY descending puts a primary row first, so the result is the primary
		// value when one exists, else whichever row the provider returns first; no rows gives
		// null.
		Cursor c = resolver.query(uri, new String[] { column }, contactIdColumn + " = ?", new String[] { contactId },
				ContactsContract.Data.IS_PRIMARY + " DESC");
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Adds the person as a new contact on the phone (not tied to an account). */
	public void saveContact(Context ctx, ContactInfo info) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Operation 0 creates the raw contact with no account; each data insert below takes its
		// RAW_CONTACT_ID from this operation's result by back-reference, so it must stay first.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		if (hasText(info.getDisplayName())) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, info.getDisplayName())
					.build());
		}
		if (hasText(info.getPhoneNumber())) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, info.getPhoneNumber())
					.withValue(Phone.TYPE, Phone.TYPE_WORK)
					.build());
		}
		if (hasText(info.getEmailAddress())) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, info.getEmailAddress())
					.withValue(Email.TYPE, Email.TYPE_WORK)
					.build());
		}
		// Failures are only printed; the caller gets no sign that nothing was saved.
		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	private static boolean hasText(String value) {
		// Treats null, blank text and the literal text "null" as no value; for example "  " and
		// "null" give false, while " 555" gives true.
		return value != null && value.trim().length() > 0 && !value.equals("null");
	}
}
