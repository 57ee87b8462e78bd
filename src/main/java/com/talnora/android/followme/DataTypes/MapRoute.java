/*
 * Models a candidate path through route nodes, with an accumulated distance score that route
 * search compares. Routes grow without changing the original: routeByAddingConnection copies the
 * node list, appends the connection's far end and adds the connection's length times its weight.
 * The effective score adds a penalty for each sharp turn and is cached on first use. compareTo
 * orders routes so that higher effective scores come first.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;

import java.util.LinkedList;

public class MapRoute implements Comparable<MapRoute> {

	public float score;
	int routeTurns;
	float cachedEffectiveScore;

	public LinkedList<MapRouteNode> points;
	public Booth startBooth, endBooth;
	
	public MapRoute() {
		points = new LinkedList<MapRouteNode>();
		cachedEffectiveScore = -1;
	}
	
	/**
	 * Returns the angle swept from ray vertex→a to ray vertex→b in degrees, wrapped into [0, 360).
	 * Example: a (0,0), vertex (1,0), b (1,1) gives aV = π and bV = π/2, which is raised to 5π/2,
	 * so the result is 270; a straight line gives 180.
	 */
	private static float innerAngle(RoutePoint a, RoutePoint vertex, RoutePoint b) {
		float aV = (float) Math.atan2(a.coordinateY - vertex.coordinateY, a.coordinateX - vertex.coordinateX);
		float bV = (float) Math.atan2(b.coordinateY - vertex.coordinateY, b.coordinateX - vertex.coordinateX);
		if (bV < aV)
			bV += 2 * Math.PI;
		float angle = (bV - aV) * 180 / (float) Math.PI;
		return angle;
	}
	
	public float effectiveScore() {
		if (cachedEffectiveScore < 0) {
			int turns = 0;
			// Checks vertices 1 through size-3. A vertex counts as a turn when its angle is more
			// than 30 degrees away from straight (180): 270 deviates by 90 and counts, while 200
			// deviates by 20 and does not.
			for (int i = 1; i < points.size() - 2; i++) {
				RoutePoint a = points.get(i - 1).point, b = points.get(i).point, c = points.get(i + 1).point;
				float angle = innerAngle(a, b, c);
				angle = Math.abs(angle);
				if (Math.abs(180 - angle) > 30.0f)
					turns += 1;
			}
			
			routeTurns = turns;
			// Example: score 100 with 2 turns and the fallback penalty 20 gives 140. The result is
			// kept, so later edits to points or score do not change it.
			cachedEffectiveScore = score + routeTurns * SyncEngine.positiveFloatNamed(FMApplication.getContext(), "routingTurnPenalty", 20.0f);
		}
		return cachedEffectiveScore;
	}
	
	public void setScore(float p) {
		score = p;
	}

	/**
	 * Euclidean length between the two nodes times the weight; a (0,0), b (3,4) with weight 2
	 * gives 5 × 2 = 10.
	 */
	public static float calculateConnectionScore(MapRouteConnection connection) {
		MapRouteNode a = connection.a, b = connection.b;
		float weight = connection.weight;
		float distance = (float) Math.sqrt((a.point.coordinateX - b.point.coordinateX)*(a.point.coordinateX - b.point.coordinateX) + (a.point.coordinateY - b.point.coordinateY)*(a.point.coordinateY - b.point.coordinateY));
		return distance * weight;
	}
	
	public static MapRoute routeWithPoint(MapRouteNode point) {
		MapRoute route = new MapRoute();
		route.points.add(point);
		return route;
	}
	
	public MapRoute routeByAddingConnection(MapRouteConnection connection) {
		// The appended node is whichever end of the connection is not the current last node,
		// compared by reference.
		MapRouteNode last = connection.a == points.getLast() ? connection.b : connection.a;
		
		MapRoute result = new MapRoute();
		result.points.addAll(points);
		result.points.add(last);
		
		result.setScore(score + calculateConnectionScore(connection));
		
		return result;
	}
	
	@Override
	public int compareTo(MapRoute another) {
		// Reversed ordering: a lower effective score compares as greater, so an ascending sort
		// puts the highest scores first. The exception branch is reached only when a score is NaN.
		if (effectiveScore() < another.effectiveScore())
			return 1;
		else if (effectiveScore() == another.effectiveScore())
			return 0;
		else if (effectiveScore() > another.effectiveScore())
			return -1;
		else
			throw new IllegalArgumentException();
	}
	
	public MapRouteNode getStartPoint() {
		return points.getFirst();
	}
	
	public MapRouteNode getEndPoint() {
		return points.getLast();
	}
}
