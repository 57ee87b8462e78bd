package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Reads the user's alerts. Two kinds:
 * - "conferenceAlert": a conferenceAlerts row of the conference database (status is its title),
 *   shown once its date has passed and unless android = 0; read when userReadAlerts holds its
 *   serverId with read = 1.
 * - "geofencedAlert": a triggeredGeofencedAlerts row of the user database (one per trigger),
 *   whose title and text are the geofencedAlerts row (serverId, title, description) of the
 *   conference database with the same serverId; a trigger without that row is not shown.
 */
public class AlertConveniences {

	static final String CONFERENCE_ALERT = "conferenceAlert";
	static final String GEOFENCED_ALERT = "geofencedAlert";

	private static final String CONFERENCE_COLUMNS = "SELECT rowid, serverId, date, status, description, fromExhibitorId FROM conferenceAlerts ";
	private static final String TRIGGER_COLUMNS = "SELECT rowid, serverId, date, read FROM triggeredGeofencedAlerts ";

	/**
	 * Every alert to show, newest first.
	 */
	public static ArrayList<Alert> getAllAlerts(Context ctx) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		// Without a conference database, only geofenced alerts are listed.
		if (db != null) {
			// Dates are Unix seconds, so now is divided by 1000, and an alert dated exactly now is
			// not yet shown. A NULL in android also fails <> 0, because SQL treats that comparison
			// as unknown.
			Cursor c = db.rawQuery(CONFERENCE_COLUMNS + "WHERE date < ? AND android <> 0", new String[] { Long.toString(new Date().getTime() / 1000) });
			while (c.moveToNext()) {
				alerts.add(loadConferenceAlert(ctx, c));
			}
			c.close();
		}
		alerts.addAll(getTriggeredGeofencedAlerts(ctx));
		Collections.sort(alerts);
		return alerts;
	}

	/**
	 * The alert of the given kind with that serverId (for a geofenced alert, its latest trigger),
	 * or null.
	 */
	public static Alert getAlert(Context ctx, String serverId, String type) {
		if (GEOFENCED_ALERT.equals(type)) {
			// CAST sorts dates as numbers even when they are stored as text, so "99" does not land
			// after "100".
			return loadGeofencedAlert(ctx, "WHERE serverId = ? ORDER BY CAST(date AS INTEGER) DESC LIMIT 1", new String[] { serverId });
		}
		return loadConferenceAlert(ctx, "WHERE serverId = ?", new String[] { serverId });
	}

	/**
	 * The alert of the given kind with that rowid (conferenceAlerts or triggeredGeofencedAlerts),
	 * or null.
	 */
	public static Alert getAlert(Context ctx, long rowId, String type) {
		if (GEOFENCED_ALERT.equals(type)) {
			return loadGeofencedAlert(ctx, "WHERE rowid = ?", new String[] { Long.toString(rowId) });
		}
		return loadConferenceAlert(ctx, "WHERE rowid = ?", new String[] { Long.toString(rowId) });
	}

	public static String getAlertType(Alert alert) {
		return alert instanceof GeofencedAlert ? GEOFENCED_ALERT : CONFERENCE_ALERT;
	}

	/**
	 * The geofenced alerts that have fired for this user, each trigger once.
	 */
	public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx) {
		ArrayList<GeofencedAlert> alerts = new ArrayList<GeofencedAlert>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(TRIGGER_COLUMNS + "ORDER BY CAST(date AS INTEGER) DESC", null);
		while (c.moveToNext()) {
			GeofencedAlert alert = loadGeofencedAlert(ctx, c);
			if (alert != null) {
				alerts.add(alert);
			}
		}
		c.close();
		return alerts;
	}

	public static void markConferenceAlertRead(Context ctx, String serverId) {
		// The row is inserted only once, so marking the same alert twice adds no second row.
		if (!UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { serverId })) {
			UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[] { serverId });
		}
	}

	private static ConferenceAlert loadConferenceAlert(Context ctx, String where, String[] params) {
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		if (db == null) {
			return null;
		}
		ConferenceAlert alert = null;
		Cursor c = db.rawQuery(CONFERENCE_COLUMNS + where, params);
		if (c.moveToFirst()) {
			alert = loadConferenceAlert(ctx, c);
		}
		c.close();
		return alert;
	}

	/**
	 * The alert at the cursor's row; the columns are those of CONFERENCE_COLUMNS.
	 */
	private static ConferenceAlert loadConferenceAlert(Context ctx, Cursor c) {
		ConferenceAlert alert = new ConferenceAlert();
		alert.rowId = c.getLong(0);
		alert.serverId = c.getString(1);
		// date holds seconds while Date takes milliseconds. For example, 60 becomes 60000 ms.
		alert.date = new Date(c.getLong(2) * 1000);
		alert.title = c.getString(3);
		alert.description = c.getString(4);
		alert.fromExhibitorId = c.isNull(5) ? null : c.getString(5);
		// The read state comes from the user database, at one query per alert.
		alert.read = UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { alert.serverId });
		return alert;
	}

	private static GeofencedAlert loadGeofencedAlert(Context ctx, String where, String[] params) {
		GeofencedAlert alert = null;
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(TRIGGER_COLUMNS + where, params);
		if (c.moveToFirst()) {
			alert = loadGeofencedAlert(ctx, c);
		}
		c.close();
		return alert;
	}

	/**
	 * The trigger at the cursor's row (columns of TRIGGER_COLUMNS) with its title and text, or
	 * null when the conference database does not define the alert.
	 */
	private static GeofencedAlert loadGeofencedAlert(Context ctx, Cursor c) {
		// Without a conference database no trigger can be shown, so the result is null.
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		if (db == null) {
			return null;
		}
		GeofencedAlert alert = null;
		try {
			// c.getString(1) is the trigger's serverId, which names its definition.
			Cursor definition = db.rawQuery("SELECT title, description FROM geofencedAlerts WHERE serverId = ?", new String[] { c.getString(1) });
			if (definition.moveToFirst()) {
				alert = new GeofencedAlert();
				alert.rowId = c.getLong(0);
				alert.serverId = c.getString(1);
				alert.date = new Date(c.getLong(2) * 1000);
				// A NULL read counts as unread, and only exactly 1 marks the alert read.
				alert.read = !c.isNull(3) && c.getInt(3) == 1;
				alert.title = definition.getString(0);
				alert.description = definition.getString(1);
			}
			definition.close();
		} catch (SQLiteException e) {
			// a conference database without geofencedAlerts defines none
		}
		return alert;
	}
}
