package com.talnora.android.followme.DataTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the routing graph: a route point and the connections that touch it (in both
 * directions; a one-way connection is walked only from its a end). Nodes are compared by
 * identity.
 */
public class MapRouteNode {
	public RoutePoint point;
	/**
	 * Includes one-way edges that end here, which a walk must not follow from this node.
	 */
	public List<MapRouteConnection> connections;

	public MapRouteNode(RoutePoint point) {
		this.point = point;
		this.connections = new ArrayList<MapRouteConnection>();
	}
}
