/*
 * Builds route points from routePoints rows, whose coordinate column holds a JSON object with x
 * and y. loadRoutePoint does the parsing for the three loaders, which return a single point, a map
 * keyed by serverId, or an array in serverId order.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class RoutePoint implements Serializable
{
	public float coordinateX;
	public float coordinateY;
	public String serverId;
	public String placeServerId;
	public String exitType;
	
	public RoutePoint (String aPlaceServerId, float aCoordinateX, float aCoordinateY, String aServerId, String aExitType)
	{
		placeServerId = aPlaceServerId;
		coordinateX = aCoordinateX;
		coordinateY = aCoordinateY;
		serverId = aServerId;
		exitType = aExitType;
	}
	
	public RoutePoint ()
	{
		
	}
	
	/**
	 * Expects the cursor to be on a row with the columns placeId, serverId, coordinate and
	 * exitType, in that order. Any failure, such as text that is not JSON or lacks x or y, is
	 * printed and yields null.
	 */
	public static RoutePoint loadRoutePoint(Cursor points)
	{
		RoutePoint routePoint = null;
		try {
			JSONObject point = new JSONObject(points.getString(2));
			routePoint = new RoutePoint(points.getString(0), (float) point.getDouble("x"), (float) point.getDouble("y"), points.getString(1), points.getString(3));
		} catch (Exception e) { e.printStackTrace(); }
		return routePoint;
	}

    public static RoutePoint getRoutePointMatching(Context ctx, String whereClause, String[] parameters) {
        Cursor points = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeId, serverId, coordinate, exitType FROM routePoints " + whereClause, parameters);
        // Does not check whether a row was found.
        points.moveToFirst();
        RoutePoint routePoint = loadRoutePoint(points);
        points.close();
        return routePoint;
    }
	
	public static HashMap<String,RoutePoint> getRoutePointsMatching(Context ctx, String whereClause, String[] parameters) {
		Cursor points = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeId, serverId, coordinate, exitType FROM routePoints " + whereClause, parameters);
		
		HashMap<String,RoutePoint>  routePoints = new HashMap<String,RoutePoint> (points.getCount());
		
		while (points.moveToNext()) {
			RoutePoint  routePoint = loadRoutePoint(points);
			// Unparsable rows are left out, and if two rows share a serverId the later one wins.
			if (routePoint != null) routePoints.put(routePoint.serverId, routePoint);
		}
		
		points.close();
		
		return routePoints;
	}
	
	public static RoutePoint[] getAllPoints(Context ctx)
	{
		Cursor points = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeId, serverId, coordinate, exitType FROM routePoints ORDER BY serverId", null);
		
		RoutePoint[]  allPoints = new RoutePoint[points.getCount()];
		
		while (points.moveToNext()) {
			// The cursor position indexes the array, so a row that fails to parse leaves a null
			// slot instead of shifting later points.
			int pointIdx = points.getPosition();
			allPoints[pointIdx] = loadRoutePoint(points);
		}
		
		points.close();
		
		return allPoints;
	}
}
