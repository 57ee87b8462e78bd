package com.talnora.android.followme.DataTypes;

/**
 * A captured lead, as a row of the user database's leads table. date is in epoch seconds; synced
 * is 0 until the lead has been uploaded.
 */
public class Lead {
	public long rowId;
	public String badgeId;
	public String firstName;
	public String lastName;
	public String title;
	public String company;
	public String phone;
	public String email;
	/**
	 * This is in seconds, not milliseconds; Registrant sets it from currentTimeMillis / 1000.
	 */
	public long date;
	public int synced;
}
