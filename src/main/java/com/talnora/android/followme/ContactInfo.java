/*
 * Plain holder for one contact's display name, email address and phone number. Each field starts
 * null and is read and written only through its getter and setter, with no checks.
 */
package com.talnora.android.followme;

/**
 * A person as read from or written to the phone's contacts.
 */
public class ContactInfo {

	private String displayName;
	private String emailAddress;
	private String phoneNumber;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
