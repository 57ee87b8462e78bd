package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * Something the user received (an alert, a message): when it was sent, its ids, and whether the
 * user has read it. Subclasses decide the sort order.
 */
public abstract class FMUserData implements Comparable<FMUserData> {
	public Date date;
	public String serverId;
	/**
	 * rowId addresses the local user database row; serverId ties the item to server-side data.
	 */
	public long rowId;
	public boolean read;
}
