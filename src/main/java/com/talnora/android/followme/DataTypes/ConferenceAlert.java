/*
 * Alert that records the id of the exhibitor it came from, sorts in reverse date order, and is
 * marked read through AlertConveniences by its serverId.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

public class ConferenceAlert extends Alert {
	public String fromExhibitorId;
	
	@Override
	public int compareTo(FMUserData another) {
		return another.date.compareTo(this.date);
	}

    @Override
    public void markAsRead(Context context) {
        AlertConveniences.markConferenceAlertRead(context, this.serverId);
    }
}
