package com.talnora.android.followme.DataTypes;

/**
 * An edge of the routing graph between two nodes, made from a routeConnections row. weight
 * multiplies the walking distance (1 = plain floor); a one-way edge goes from a to b only.
 */
public class MapRouteConnection {
	public MapRouteNode a;
	public MapRouteNode b;
	public float weight;
	public boolean oneWay;

	/**
	 * Does not register itself with a or b; callers add it to both nodes' connection lists.
	 */
	public MapRouteConnection(MapRouteNode a, MapRouteNode b, float weight, boolean oneWay) {
		this.a = a;
		this.b = b;
		this.weight = weight;
		this.oneWay = oneWay;
	}
}
