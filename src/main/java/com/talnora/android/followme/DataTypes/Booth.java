/*
 * Models one booth on a floor map and answers geometry questions about its shape. Rectangular
 * booths use their bounds box. Other booths use the ordered vertices in points, which a
 * ray-casting point-in-polygon test checks with linesIntersect. calculateCaptionRect uses that
 * test to fit the largest of three candidate rectangles inside the shape and caches the winner in
 * captionRect. The static loaders read booth rows through FMDatabase in one fixed column order,
 * shared by getBoothMatching, getBoothsMatching and loadBooth, then fill placeServerId and points
 * with two more queries per booth.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Path;
import android.graphics.RectF;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Booth implements Serializable {
	public String number;
	
	public HashSet<String> exhibitorIds;
	public String primaryExhibitorId;
	
	public String placeServerId;
	
	public long rowid;
	public int backgroundColor;
	public String requiredCaption;
	public String fullCaption;
	public float boundsX;
	public float boundsY;
	public float boundsWidth;
	public float boundsHeight;
	public float captionX;
	public float captionY;
	public float captionWidth;
	public float captionHeight;
	public boolean isRectangular;
	public String image;
	public String actionUrl;
	public Path path;
	public String serverId;
	public String type;
	public long z;
	
	
	/**
	 * Polygon vertices in orderNumber order, with the last one joined back to the first. It stays
	 * null for rectangular booths and for booths that have no coordinate rows.
	 */
	public List<Point> points;
	/**
	 * Marked transient so it is not serialized; after deserialization it is null, and the next
	 * calculateCaptionRect call computes it again.
	 */
	public transient RectF captionRect;
	
	/**
	 * Returns true only when the two segments cross at a single point that lies on both of them;
	 * zero-length and parallel segments return false.
	 */
	public static boolean linesIntersect(Point pointA1, Point pointA2, Point pointB1, Point pointB2) {
	
		// Check for a degenerate case of one of the segments being zero length
		if ((pointA1.x == pointA2.x && pointA1.y == pointA2.y) ||
		    (pointB1.x == pointB2.x && pointB1.y == pointB2.y)) 
		{
			return false;
		}
		
		float xDiffA = pointA2.x - pointA1.x;
		float xDiffB = pointB2.x - pointB1.x;
		float yDiffB = pointB2.y - pointB1.y;
		float yDiffA = pointA2.y - pointA1.y;
		float xDiffBA = pointA1.x - pointB1.x;
		float yDiffBA = pointA1.y - pointB1.y;
		
		// Calculate vector magnitude (used for determining if 2 vectors are parallel)
		float n = (float)Math.sqrt(xDiffA * xDiffA + yDiffA * yDiffA);
		float m = (float)Math.sqrt(xDiffB * xDiffB + yDiffB * yDiffB);
		// Calculate dot product (used for determining if 2 vectors are parallel)
		float dot = (xDiffA * xDiffB + yDiffA * yDiffB);
		// Calculate ratio of dot product values (used for determining if 2 vectors are parallel)
		float crossParallel = dot / (n * m);
		// Parallel vectors have no single intersect point
		if (Math.abs(crossParallel) == 1) { 
			return false;
		}
		
		Point intersectionPoint = new Point(0,0);
		
		// These values are used to calculate the intersect point
		float denominator = yDiffB * xDiffA - xDiffB * yDiffA;		
		// uA is the parameter along A where the two infinite lines meet, from solving A1 +
		// uA·(A2−A1) = B1 + uB·(B2−B1) by Cramer's rule; the point is then rebuilt from uA alone.
		float uA = (xDiffB * yDiffBA - yDiffB * xDiffBA) / denominator;
		float uB = (xDiffA * yDiffBA - yDiffA * xDiffBA) / denominator;

		intersectionPoint.x = pointA1.x + uA * (pointA2.x - pointA1.x);
		intersectionPoint.y = pointA1.y + uA * (pointA2.y - pointA1.y);

		// Calculate accumulated length of a line formed from the intersect point to both ends of vector A
		float aXDiff1 = intersectionPoint.x - pointA1.x;
		float aXDiff2 = intersectionPoint.x - pointA2.x;
		float aYDiff1 = intersectionPoint.y - pointA1.y;
		float aYDiff2 = intersectionPoint.y - pointA2.y;
		float a = (float)Math.sqrt(aXDiff1 * aXDiff1 + aYDiff1 * aYDiff1) + 
				(float)Math.sqrt(aXDiff2 * aXDiff2 + aYDiff2 * aYDiff2);
		
		// Calculate accumulated length of a line formed from the intersect point to both ends of vector B
		float bXDiff1 = intersectionPoint.x - pointB1.x;
		float bXDiff2 = intersectionPoint.x - pointB2.x;
		float bYDiff1 = intersectionPoint.y - pointB1.y;
		float bYDiff2 = intersectionPoint.y - pointB2.y;
		float b = (float)Math.sqrt(bXDiff1 * bXDiff1 + bYDiff1 * bYDiff1) + 
				(float)Math.sqrt(bXDiff2 * bXDiff2 + bYDiff2 * bYDiff2);
		
		// If the accumulated length does not equal the original vector lengths then the
		// intersect point lies somewhere outside the length of the vectors.
		if (Math.abs(n - a) > 0.00001 * Math.max(n, 1) || 
		    Math.abs(m - b) > 0.00001 * Math.max(m, 1)) 
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Rectangular booths use RectF.contains, which includes the left and top edges but not the
	 * right and bottom. Other booths need points to be set.
	 */
	public boolean pointIsInside(Point point) {
		if (isRectangular) {
			RectF boothRect = new RectF(boundsX, boundsY, boundsX + boundsWidth, boundsY + boundsHeight);
			return boothRect.contains(point.x, point.y);
		}
		
		// Casts a horizontal segment from the point to x = 0 and counts the polygon edges it
		// crosses; an odd count means inside. Example: for a square with corners (10,10) and
		// (20,20), (15,15) crosses only the x = 10 edge, giving 1, so inside. (25,15) crosses x =
		// 20 and x = 10, giving 2, so outside. Horizontal edges are parallel to the ray and never
		// count.
		Point pointExtended = new Point(0, point.y);
		int intersections = 0;
		for (int i=0; i<points.size(); i++) {
			Point coordinate = points.get(i);
			Point coordinate2;
			// Wraps the last vertex to the first so the polygon is closed.
			if (i + 1 == points.size()) {
				coordinate2 = points.get(0);
			} else {
				coordinate2 = points.get(i + 1);
			}
			
			if (linesIntersect(point, pointExtended, new Point(coordinate.x, coordinate.y), new Point(coordinate2.x, coordinate2.y))) {
				intersections++;
			}
		}
		
		return (intersections % 2) != 0;
	}
	
	/**
	 * Shrinks the bounds until they fit the polygon. Left and right are narrowed first, so top and
	 * bottom are then sampled across the narrower width. Each edge moves in 3 units at a time
	 * until sample points at a quarter, half and three quarters along it lie inside. Every loop
	 * stops once opposite edges meet, so the result can be empty or inverted.
	 */
	public RectF idealRectShrinkingWidth(RectF rect) {
		float left = rect.left;
		float top = rect.top;
		float right = rect.left + rect.width();
		float bottom = rect.top + rect.height();
		
		int testDistance = 3;
		
		//Shrink from the left. Sample 3 spots
		float y = top + .50f * (bottom - top);
		while (pointIsInside(new Point(left,y)) == false && right > left) {
			left += testDistance;
		}
		y = top + .25f * (bottom - top);
		while (pointIsInside(new Point(left,y)) == false && right > left) {
			left += testDistance;
		}
		y = top + .75f * (bottom - top);
		while (pointIsInside(new Point(left,y)) == false && right > left) {
			left += testDistance;
		}
		
		//Shrink from the right. Sample 3 spots
		y = top + .50f * (bottom - top);
		while (pointIsInside(new Point(right,y)) == false && right > left) {
			right -= testDistance;
		}
		y = top + .25f * (bottom - top);
		while (pointIsInside(new Point(right,y)) == false && right > left) {
			right -= testDistance;
		}
		y = top + .75f * (bottom - top);
		while (pointIsInside(new Point(right,y)) == false && right > left) {
			right -= testDistance;
		}
		
		float x = left + .50f * (right - left);
		while (pointIsInside(new Point(x,top)) == false && bottom > top) {
			top += testDistance;
		}
		x = left + .25f * (right - left);
		while (pointIsInside(new Point(x,top)) == false && bottom > top) {
			top += testDistance;
		}
		x = left + .75f * (right - left);
		while (pointIsInside(new Point(x,top)) == false && bottom > top) {
			top += testDistance;
		}
		
		x = left + .50f * (right - left);
		while (pointIsInside(new Point(x,bottom)) == false && bottom > top) {
			bottom -= testDistance;
		}
		x = left + .25f * (right - left);
		while (pointIsInside(new Point(x,bottom)) == false && bottom > top) {
			bottom -= testDistance;
		}
		x = left + .75f * (right - left);
		while (pointIsInside(new Point(x,bottom)) == false && bottom > top) {
			bottom -= testDistance;
		}
		
		//Diagonals
		testDistance = 1;
		while (pointIsInside(new Point(left, top)) == false && bottom > top && right > left) {
			left += testDistance;
			top += testDistance;
		}
		while (pointIsInside(new Point(right, top)) == false && bottom > top && right > left) {
			right -= testDistance;
			top += testDistance;
		}
		while (pointIsInside(new Point(right, bottom)) == false && bottom > top && right > left) {
			right -= testDistance;
			bottom -= testDistance;
		}
		while (pointIsInside(new Point(left, bottom)) == false && bottom > top && right > left) {
			left += testDistance;
			bottom -= testDistance;
		}
		
		// Finally, all four sides move in by one unit until rectIsInside accepts the whole rect,
		// which also rules out any polygon vertex poking into it.
		while (right > left && bottom > top &&
				rectIsInside(new RectF(left, top, left + (right - left), top + (bottom - top))) == false) {
			left += testDistance;
			right -= testDistance;
			top += testDistance;
			bottom -= testDistance;
		}
		
		return new RectF(left, top, left + (right - left), top + (bottom - top));
	}
	
	/**
	 * Same steps as idealRectShrinkingWidth, but top and bottom are trimmed first, so left and
	 * right are sampled over the reduced height; for some shapes the two orders give different
	 * areas.
	 */
	public RectF idealRectShrinkingHeight(RectF rect) {
		float left = rect.left;
		float top = rect.top;
		float right = rect.left + rect.width();
		float bottom = rect.top + rect.height();
		
		int testDistance = 3;
		
		//Shrink from the top
		float x = left + .50f * (right - left);
		while (pointIsInside(new Point(x, top)) == false && bottom > top) {
			top += testDistance;
		}
		x = left + .25f * (right - left);
		while (pointIsInside(new Point(x, top)) == false && bottom > top) {
			top += testDistance;
		}
		x = left + .75f * (right - left);
		while (pointIsInside(new Point(x, top)) == false && bottom > top) {
			top += testDistance;
		}
		
		//Shrink from the bottom
		x = left + .50f * (right - left);
		while (pointIsInside(new Point(x, bottom)) == false && bottom > top) {
			bottom -= testDistance;
		}
		x = left + .25f * (right - left);
		while (pointIsInside(new Point(x, bottom)) == false && bottom > top) {
			bottom -= testDistance;
		}
		x = left + .75f * (right - left);
		while (pointIsInside(new Point(x, bottom)) == false && bottom > top) {
			bottom -= testDistance;
		}
		
		//Shrink from the left. Sample 3 spots
		float y = top + .50f * (bottom - top);
		while (pointIsInside(new Point(left,y)) == false && right > left) {
			left += testDistance;
		}
		y = top + .25f * (bottom - top);
		while (pointIsInside(new Point(left,y)) == false && right > left) {
			left += testDistance;
		}
		y = top + .75f * (bottom - top);
		while (pointIsInside(new Point(left,y)) == false && right > left) {
			left += testDistance;
		}
		
		//Shrink from the right. Sample 3 spots
		y = top + .50f * (bottom - top);
		while (pointIsInside(new Point(right,y)) == false && right > left) {
			right -= testDistance;
		}
		y = top + .25f * (bottom - top);
		while (pointIsInside(new Point(right,y)) == false && right > left) {
			right -= testDistance;
		}
		y = top + .75f * (bottom - top);
		while (pointIsInside(new Point(right,y)) == false && right > left) {
			right -= testDistance;
		}
		
		//Diagonals
		testDistance = 1;
		while (pointIsInside(new Point(left, top)) == false && bottom > top && right > left) {
			left += testDistance;
			top += testDistance;
		}
		while (pointIsInside(new Point(right, top)) == false && bottom > top && right > left) {
			right -= testDistance;
			top += testDistance;
		}
		while (pointIsInside(new Point(right, bottom)) == false && bottom > top && right > left) {
			right -= testDistance;
			bottom -= testDistance;
		}
		while (pointIsInside(new Point(left, bottom)) == false && bottom > top && right > left) {
			left += testDistance;
			bottom -= testDistance;
		}
		
		while (right > left && bottom > top &&
				rectIsInside(new RectF(left, top, left + (right - left), top + (bottom - top))) == false) {
			left += testDistance;
			right -= testDistance;
			top += testDistance;
			bottom -= testDistance;
		}
		
		return new RectF(left, top, left + (right - left), top + (bottom - top));
	}
	
	/**
	 * Runs only the uniform shrink: every side moves in one unit per pass until rectIsInside
	 * succeeds or the sides meet. For a diamond with vertices (50,0), (100,50), (50,100) and
	 * (0,50) and bounds 0..100, it stops close to 25..75 on both axes, where the corners reach the
	 * diamond's edges.
	 */
	public RectF idealRectShrinkingDiagonals(RectF rect) {
		float left = rect.left;
		float top = rect.top;
		float right = rect.left + rect.width();
		float bottom = rect.top + rect.height();
		
		int testDistance = 1;
		
		// Shrink evenly from all sides until the rect fits inside the booth
		while (right > left && bottom > top &&
				rectIsInside(new RectF(left, top, left + (right - left), top + (bottom - top))) == false) {
			left += testDistance;
			right -= testDistance;
			top += testDistance;
			bottom -= testDistance;
		}
		
		return new RectF(left, top, left + (right - left), top + (bottom - top));
	}
	
	/**
	 * Rejects the rect if any vertex lies strictly inside it, which catches concave notches
	 * between the corners, then requires all four corners to be inside the polygon. points must be
	 * non-null here, as it is not checked.
	 */
	public boolean rectIsInside(RectF rect) {
		for (int i=0; i<points.size(); i++) {
			//Check if vertex is anywhere within rect
			if (rect.left < points.get(i).x && rect.left + rect.width() > points.get(i).x) {
				if (rect.top < points.get(i).y && rect.top + rect.height() > points.get(i).y) {
					return false;
				}
			}
		}
		
		return (pointIsInside(new Point(rect.left, rect.top)) &&
				pointIsInside(new Point(rect.left + rect.width(), rect.top)) &&
				pointIsInside(new Point(rect.left + rect.width(), rect.top + rect.height())) &&
				pointIsInside(new Point(rect.left, rect.top + rect.height())));
	}
	
	/**
	 * Computes captionRect once; while it is non-null, later calls do nothing. Rectangular booths
	 * copy their bounds. Polygons with no points or fewer than 4 vertices leave it null. Otherwise
	 * the candidate with the largest area wins, and ties go first to the width-first result, then
	 * to the height-first result; for example, areas 120, 120 and 90 pick shrinkingWidth.
	 */
	public void calculateCaptionRect() {
		RectF bounds = new RectF(boundsX, boundsY, boundsX + boundsWidth, boundsY + boundsHeight);
		
		if (captionRect == null) {
			if (isRectangular) {
				captionRect = new RectF(bounds);
			} else if (points == null || points.size() < 4) {
				return;
			} else {
				RectF shrinkingWidth = idealRectShrinkingWidth(bounds);
				RectF shrinkingHeight = idealRectShrinkingHeight(bounds);
				RectF shrinkingDiagonals = idealRectShrinkingDiagonals(bounds);
				
				float w1 = shrinkingWidth.width() * shrinkingWidth.height();
				float w2 = shrinkingHeight.width() * shrinkingHeight.height();
				float w3 = shrinkingDiagonals.width() * shrinkingDiagonals.height();
				
				if (w1 >= w2 && w1 >= w3) {
					captionRect = new RectF(shrinkingWidth);
				} else if (w2 >= w1 && w2 >= w3) {
					captionRect = new RectF(shrinkingHeight);
				} else {
					captionRect = new RectF(shrinkingDiagonals);
				}
			}
		}
	}
	
	/**
	 * Reads the current row of a cursor whose columns follow the SELECT in getBoothMatching: 0
	 * rowid through 14 image, then 15 type, 16 exhibitorId, 17 serverId and 18 placeId. It neither
	 * moves nor closes boothsc.
	 */
	public static Booth loadBooth(Context context, Cursor boothsc) {
		final Booth b = new Booth();
		
		b.rowid = boothsc.getInt(0);
		b.number = boothsc.getString(1);
		b.backgroundColor = boothsc.getInt(2);
		b.requiredCaption = boothsc.getString(3);
		// A SQLiteException while reading fullCaption is logged and leaves fullCaption null, so
		// loading carries on.
		try {
			b.fullCaption = boothsc.getString(4);
		} catch (SQLiteException exc) {
			exc.printStackTrace();
		}
		b.boundsX = boothsc.getFloat(5);
		b.boundsY = boothsc.getFloat(6);
		b.boundsWidth = boothsc.getFloat(7);
		b.boundsHeight = boothsc.getFloat(8);
		b.captionX = boothsc.getFloat(9);
		b.captionY = boothsc.getFloat(10);
		b.captionWidth = boothsc.getFloat(11);
		b.captionHeight = boothsc.getFloat(12);
		b.isRectangular = (boothsc.getInt(13) != 0);
		b.image = boothsc.getString(14);
		if (!boothsc.isNull(16)) {
			b.primaryExhibitorId = boothsc.getString(16);
		}
		b.serverId = boothsc.getString(17);
		// A null type is stored as an empty string.
		if (boothsc.getString(15) != null) {
			b.type = boothsc.getString(15);
		} else {
			b.type = "";
		}
		// Column 18 holds the place's rowid; its serverId is looked up separately, and
		// placeServerId stays null if no place row matches.
		Cursor placeServerId = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM places WHERE rowid = ?", new String[] { boothsc.getString(18) });
		if (placeServerId.moveToFirst()) {
			b.placeServerId = placeServerId.getString(0);
		}
		placeServerId.close();
		
		// Only non-rectangular booths yield coordinate rows, ordered by orderNumber so that points
		// follow the outline.
		final Cursor boothCoordinates = FMDatabase.getDatabase(context).rawQuery("SELECT boothCoordinates.boothId, boothCoordinates.x, boothCoordinates.y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.rowid = ? ORDER BY boothId, orderNumber", new String[] { Long.toString(b.rowid) });
		while (boothCoordinates.moveToNext()) {
			// The list is created on the first row, so a booth without coordinates keeps points
			// null.
			if (b.points == null) {
				b.points = new ArrayList<Point>();
			}
			
			// Coordinates are read as strings and parsed, so a non-numeric value throws
			// NumberFormatException.
			float x = Float.valueOf(boothCoordinates.getString(1));
			float y = Float.valueOf(boothCoordinates.getString(2));
			b.points.add(new Point(x, y));
		}
		boothCoordinates.close();
		
		return b;
	}
	
	
	/**
	 * whereClause is appended as-is after FROM booths and may hold ? placeholders bound from
	 * parameters. Only the first matching row is loaded. When nothing matches, the cursor is not
	 * on a row and reading it in loadBooth throws, which GuidedTour.refreshTourStops catches.
	 */
	public static Booth getBoothMatching(Context context, String whereClause, String[] parameters) {
		final Cursor boothsc = FMDatabase.getDatabase(context).rawQuery("SELECT booths.rowid, booths.number, booths.backgroundColor, booths.requiredCaption, booths.fullCaption, booths.boundsX, booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX, booths.captionY, booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type, booths.exhibitorId, booths.serverId, booths.placeId FROM booths " + whereClause, parameters);
		boothsc.moveToFirst();
		Booth b = loadBooth(context, boothsc);
		boothsc.close();
		return b;
	}
	
	/**
	 * Returns one booth per matching row, in query order, each stored at its cursor position; no
	 * match gives an empty array. Each booth costs two more queries inside loadBooth.
	 */
	public static Booth[] getBoothsMatching(Context context, String whereClause, String[] parameters) {
		final Cursor boothsc = FMDatabase.getDatabase(context).rawQuery("SELECT booths.rowid, booths.number, booths.backgroundColor, booths.requiredCaption, booths.fullCaption, booths.boundsX, booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX, booths.captionY, booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type, booths.exhibitorId, booths.serverId, booths.placeId FROM booths " + whereClause, parameters);
		
		Booth[] booths = new Booth[boothsc.getCount()];
		while (boothsc.moveToNext()) {
			booths[boothsc.getPosition()] = loadBooth(context, boothsc);
		}
		boothsc.close();
		return booths;
	}
	
	/**
	 * Builds a booth that carries only a position: the bounds origin is the location shifted by
	 * its place's offset, with zero size, no points and no row data.
	 */
	public static Booth loadBoothFromLocation(MapLocation location) {
		Booth b = new Booth();
		b.boundsX = location.location.x + location.place.offsetX;
		b.boundsY = location.location.y + location.place.offsetY;
		b.placeServerId = location.place.serverId;
		
		return b;
	}
}
