package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

/**
 * An alert fired when the user entered an area: one row of the user database's
 * triggeredGeofencedAlerts (rowId, date, serverId, read). Its title and text come from the
 * conference database's geofencedAlerts row with the same serverId (see AlertConveniences).
 */
public class GeofencedAlert extends Alert {

	/**
	 * Newest first, like the other alerts, so a mixed list sorts one way.
	 */
	@Override
	public int compareTo(FMUserData another) {
		// The operands are reversed to sort dates in descending order; a null date on either side
		// throws.
		return another.date.compareTo(this.date);
	}

	/**
	 * Marks this trigger, not every trigger of the same alert, as read.
	 */
	@Override
	public void markAsRead(Context ctx) {
		// This updates by rowid, so only this trigger changes. The in-memory flag is set only
		// after the write.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredGeofencedAlerts SET read = 1 WHERE rowid = ?", new String[] { Long.toString(rowId) });
		read = true;
	}
}
