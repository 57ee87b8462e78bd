/*
 * Reads links between route points from the routeConnections table, keeping only rows whose start
 * and end point ids both exist in routePoints. Each kept row becomes a RouteConnection holding its
 * place ids, point ids, weight and one-way flag. The two loaders share the column list and row
 * handling and differ only in the clause after the table name.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;

public class RouteConnection {
    public String startPlaceServerId;
    public String endPlaceServerId;
	public String startPointServerId;
    public String endPointServerId;
	public String serverId;
	/**
	 * Set to 1 by the loaders when the database value is NULL.
	 */
	public int weight;
	public boolean oneWay;

	public RouteConnection(String aStartPlaceServerId, String aEndPlaceServerId, String aStartPointServerId, String aEndPointServerId, String aServerId, int aWeight, boolean aOneWay) {
		startPlaceServerId = aStartPlaceServerId;
        endPlaceServerId = aEndPlaceServerId;
		startPointServerId = aStartPointServerId;
        endPointServerId = aEndPointServerId;
		serverId = aServerId;
		weight = aWeight;
		oneWay = aOneWay;
	}
	
	public RouteConnection()
	{
	}
	
	/**
	 * True when the connection row's startPointId (column 3) and endPointId (column 4) both match
	 * a routePoints serverId.
	 */
	private static boolean bothPointsExist(Context ctx, Cursor connections) {
		return FMDatabase.queryHasResults(ctx, "SELECT rowid FROM routePoints WHERE serverId = ?", new String[] { connections.getString(3) })
				&& FMDatabase.queryHasResults(ctx, "SELECT rowid FROM routePoints WHERE serverId = ?", new String[] { connections.getString(4) });
	}
	
	/**
	 * Each row costs two extra lookups for its point ids, and rows with a missing point are
	 * skipped silently.
	 */
	public static RouteConnection[] getAllRouteConnections(Context ctx) {
		Cursor connections = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay FROM routeConnections ORDER BY serverId", null);
		
		ArrayList<RouteConnection> allConnections = new ArrayList<RouteConnection> ();
		
		while (connections.moveToNext()) {
            // Column 0 (serverId) goes into the fifth constructor argument, so the argument order
            // differs from the SELECT order. A nonzero oneWay value becomes true.
            if (bothPointsExist(ctx, connections))
			    allConnections.add(new RouteConnection(connections.getString(1), connections.getString(2), connections.getString(3),
                                                       connections.getString(4), connections.getString(0),
                                                       connections.isNull(5) ? 1 : connections.getInt(5), 
			    								       connections.getInt(6) != 0));
		}
		
		connections.close();
		
		// Results keep the serverId order of the query, minus any skipped rows.
		return allConnections.toArray(new RouteConnection[allConnections.size()]);
	}
	
	/**
	 * whereClause is appended as-is after the table name, so it must carry its own WHERE and any
	 * ORDER BY; args bind its placeholders.
	 */
	public static RouteConnection[] getRouteConnectionsMatching(Context ctx, String whereClause, String args[]) {
		Cursor connections = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay FROM routeConnections " + whereClause, args);
		
		ArrayList<RouteConnection> allConnections = new ArrayList<RouteConnection> ();
		
		while (connections.moveToNext()) {
            if (bothPointsExist(ctx, connections))
			    allConnections.add(new RouteConnection(connections.getString(1), connections.getString(2), connections.getString(3),
                                                       connections.getString(4), connections.getString(0),
                                                       connections.isNull(5) ? 1 : connections.getInt(5), 
			    								       connections.getInt(6) != 0));
		}
		
		connections.close();
		return allConnections.toArray(new RouteConnection[allConnections.size()]);
	}
}
