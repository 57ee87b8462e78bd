package com.talnora.android.followme.DataTypes;

/**
 * Where the user is: a point on a place's map (map coordinates, that is booth coordinates less the
 * place offset), how sure the fix is, and what produced it ("gps", "wifi" or a location provider's
 * name).
 */
public class MapLocation {
	/**
	 * This is in the map coordinates of place, so it means nothing without place.
	 */
	public Point location;
	public Place place;
	public float accuracy;
	public String technology;
}
