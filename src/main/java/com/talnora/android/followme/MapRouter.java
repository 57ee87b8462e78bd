package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteConnection;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;

/**
 * Finds walking routes between booths over the graph of routePoints (nodes) and routeConnections
 * (edges). Route points share the booths' coordinates; a connection may join points of two places
 * (stairs, lifts, exits), so a route can cross places. The graph is read once and kept until
 * reloadRoutes.
 */
public class MapRouter {
	/**
	 * Guarded by the class lock. reloadRoutes only drops the reference, so a search already
	 * running keeps the graph it started with.
	 */
	private static HashMap<String, MapRouteNode> nodes;

	/**
	 * Drops the cached graph, so the next route reads the routing tables again (after a sync, or
	 * when a map opens).
	 */
	public static synchronized void reloadRoutes() {
		nodes = null;
	}

	private static synchronized HashMap<String, MapRouteNode> getNodes(Context ctx) {
		if (nodes == null) {
			HashMap<String, MapRouteNode> graph = new HashMap<String, MapRouteNode>();
			for (RoutePoint point : RoutePoint.getAllPoints(ctx)) {
				// Points whose coordinate did not parse are left out.
				if (point != null) {
					// Points sharing a serverId: the later one replaces the earlier.
					graph.put(point.serverId, new MapRouteNode(point));
				}
			}
			for (RouteConnection connection : RouteConnection.getAllRouteConnections(ctx)) {
				MapRouteNode a = graph.get(connection.startPointServerId);
				MapRouteNode b = graph.get(connection.endPointServerId);
				// Connections to unknown points and loops back to the same point are skipped.
				if (a != null && b != null && a != b) {
					connect(a, b, connection.weight, connection.oneWay);
				}
			}
			// Published only once complete, so no caller sees a half-built graph.
			nodes = graph;
		}
		return nodes;
	}

	/**
	 * Joins two nodes; a one-way connection may only be walked from a to b.
	 */
	static MapRouteConnection connect(MapRouteNode a, MapRouteNode b, float weight, boolean oneWay) {
		MapRouteConnection connection = new MapRouteConnection(a, b, weight, oneWay);
		// Listed at both ends; findRoute skips a one-way connection when it is reached from b.
		a.connections.add(connection);
		b.connections.add(connection);
		return connection;
	}

	/**
	 * The best route from the route point nearest the start booth to the one nearest the end
	 * booth, or null when either booth's place has no route points or no route joins them. Runs
	 * on a background thread (FMDatabaseConveniences.GetRouteTask).
	 */
	public static MapRoute routeFromBooth(Context ctx, Booth start, Booth end) {
		Collection<MapRouteNode> graph = getNodes(ctx).values();
		MapRouteNode from = nearestNode(graph, start);
		MapRouteNode to = nearestNode(graph, end);
		if (from == null || to == null) {
			return null;
		}
		return findRoute(from, to);
	}

	/**
	 * The node on the booth's place closest to the middle of its bounds. A booth made from a map
	 * location (Booth.loadBoothFromLocation) has no size, so its middle is the location.
	 */
	static MapRouteNode nearestNode(Collection<MapRouteNode> graph, Booth booth) {
		// Middle of the bounds: boundsX 10 and width 4 give x 12.
		float x = booth.boundsX + booth.boundsWidth / 2;
		float y = booth.boundsY + booth.boundsHeight / 2;
		MapRouteNode nearest = null;
		float nearestDistance = Float.MAX_VALUE;
		for (MapRouteNode node : graph) {
			// A booth with no place matches no node, so its route is null.
			if (booth.placeServerId == null || !booth.placeServerId.equals(node.point.placeServerId)) {
				continue;
			}
			float dx = node.point.coordinateX - x;
			float dy = node.point.coordinateY - y;
			// Squared distance orders the same as distance, without a square root.
			float distance = dx * dx + dy * dy;
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = node;
			}
		}
		return nearest;
	}

	/**
	 * Best-first search. MapRoute.compareTo ranks the lower effective score (length times weight,
	 * plus a penalty per turn) as the greater, so a reverse-order queue hands out the best partial
	 * route first. Each node is expanded once, from the best route that reaches it.
	 */
	static MapRoute findRoute(MapRouteNode from, MapRouteNode to) {
		PriorityQueue<MapRoute> open = new PriorityQueue<MapRoute>(11, Collections.reverseOrder());
		HashSet<MapRouteNode> expanded = new HashSet<MapRouteNode>();
		open.add(MapRoute.routeWithPoint(from));
		while (!open.isEmpty()) {
			MapRoute route = open.poll();
			MapRouteNode last = route.getEndPoint();
			// Checked when popped rather than when queued, so the best queued route to the target
			// wins; from == to returns the one-point route.
			if (last == to) {
				return route;
			}
			// A node can be queued by several routes; only the first popped, best one is expanded.
			if (!expanded.add(last)) {
				continue;
			}
			for (MapRouteConnection connection : last.connections) {
				if (connection.oneWay && connection.a != last) {
					continue;
				}
				MapRouteNode next = connection.a == last ? connection.b : connection.a;
				if (!expanded.contains(next)) {
					open.add(route.routeByAddingConnection(connection));
				}
			}
		}
		return null;
	}
}
