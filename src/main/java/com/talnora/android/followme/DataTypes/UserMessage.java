/*
 * Adds a message's subject, text, and sender and meeting ids to FMUserData, and overrides its
 * ordering to compare dates in reverse.
 */
package com.talnora.android.followme.DataTypes;

public class UserMessage extends FMUserData {
	
	public String subject;
    public String message;
	public String fromAttendeeId;
    public String fromExhibitorId;
    public String meetingId;
	
	// Newest messages sort first
	@Override
	public int compareTo(FMUserData another) {
		return (another.date.compareTo(date));
	}
}
