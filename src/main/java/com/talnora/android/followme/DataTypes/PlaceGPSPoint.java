/*
 * Loads every row of placeGPSPoints, pairing actual coordinates with map coordinates, and resolves
 * each point's Place with one extra query per row.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;

public class  PlaceGPSPoint 
{
	public long     rowid;
	public float    actualCoordinateX;
	public float    actualCoordinateY;
	public String   placeId;
	public Place    place;
	public String   serverId;
	public double   mapCoordinateX;
	public double   mapCoordinateY;
	
	public static ArrayList<PlaceGPSPoint>  getAllPlaceGPSPoints(Context ctx)
	{
		ArrayList<PlaceGPSPoint>  result = new ArrayList<PlaceGPSPoint> ();
		
		Cursor  c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, actualCoordinateX, actualCoordinateY, placeId, serverId, mapCoordinateX, mapCoordinateY FROM placeGPSPoints", null);
		while (c.moveToNext()) {
			PlaceGPSPoint  p = new PlaceGPSPoint ();
			p.rowid = c.getLong(0);
			// Actual coordinates are narrowed to float, while map coordinates stay double.
			p.actualCoordinateX = (float) c.getDouble(1);
			p.actualCoordinateY = (float) c.getDouble(2);
			p.placeId = c.getString(3);
			// place is null when no Place has a serverId equal to placeId.
			p.place = Place.getPlaceMatching(ctx, "WHERE serverId = ?", new String[] { p.placeId });
			p.serverId = c.getString(4);
			p.mapCoordinateX = c.getDouble(5);
			p.mapCoordinateY = c.getDouble(6);
			result.add(p);
		}
		c.close();
		
		return result;
	}
}
