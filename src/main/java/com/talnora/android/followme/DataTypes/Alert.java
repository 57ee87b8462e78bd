package com.talnora.android.followme.DataTypes;

import android.content.Context;

/**
 * An alert shown in the alerts list: a title and a text; each kind records its read state in its
 * own way.
 */
public abstract class Alert extends FMUserData {
	public String title;
	public String description;

	/**
	 * GeofencedAlert's version writes its database row first and then sets read on the object.
	 */
	public abstract void markAsRead(Context ctx);
}
