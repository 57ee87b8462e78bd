/*
 * Loads map places from the places table and derives a bounding rectangle for each place's
 * content. calculatePlaceBounds reads every place and combines the extents of its booths. It
 * shifts them by the place offset, scales them by the map scale, and replaces the far edges with
 * the cached background image size when that image is available. Results are kept in a static map
 * keyed by place serverId, which getPlaceBounds fills on first use.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.HashMap;

public class Place {
	public long id;
	public String backgroundImageURL;
	public float backgroundImageScale;
	public float scale;
    public float offsetX;
    public float offsetY;
    public float width;
	public float height;
	public String serverId;
	public String name;
	public float equatorialCorrection;
	public String contentType;
	public String locationTechnology;
	public String sortText;
	
	public static void  calculatePlaceBounds(Context ctx)
	{
		HashMap<String, HashMap<String, Float>>  pbounds = new HashMap<String, HashMap<String, Float>> ();
		
		ArrayList<Place> places = Place.getPlacesMatching(ctx, null, null);
		for (Place p : places) {
			HashMap<String, Float>  pb = new HashMap<String, Float> ();
			
			Booth[]  booths = Booth.getBoothsMatching(ctx, "WHERE placeId = ?", new String[] { Long.toString(p.id) });
			
			// Left and top start at Float.MAX_VALUE and right and bottom at 0, so the first booth
			// sets the box. A place with no booths keeps these values, and they are stored as they
			// are.
			RectF  contentArea = new RectF (Float.MAX_VALUE, Float.MAX_VALUE, 0, 0);
			float  topLeftDistanceFromOrigin = Float.MAX_VALUE;
			
			// The show-wide map_scale (1.0 if absent) is used unless the place's own scale is
			// above 0.001, which treats a zero scale as unset.
			float  mapScale = (float) SyncEngine.getShowRecord(ctx).optDouble("map_scale", 1.0);
			if (p.scale > 0.001)
				mapScale = p.scale;
			
			for (Booth booth : booths) {
				float  distanceFromOrigin = (float) Math.sqrt(booth.boundsX * booth.boundsX + 
						                                      booth.boundsY * booth.boundsY);
				
				if (distanceFromOrigin < topLeftDistanceFromOrigin) {
					topLeftDistanceFromOrigin = distanceFromOrigin;
				}
				
				contentArea.left   = Math.min(contentArea.left, booth.boundsX);
				contentArea.top    = Math.min(contentArea.top, booth.boundsY);
				contentArea.right  = Math.max(contentArea.right, booth.boundsX + booth.boundsWidth);
				contentArea.bottom = Math.max(contentArea.bottom, booth.boundsY + booth.boundsHeight);
			}
			
			// Only places with at least one booth are shifted and scaled.
			if (contentArea.left < Float.MAX_VALUE) {
				contentArea.left   -= p.offsetX;
				contentArea.top    -= p.offsetY;
				contentArea.right  -= p.offsetX;
				contentArea.bottom -= p.offsetY;
				
				contentArea.left   *= mapScale;
				contentArea.top    *= mapScale;
				contentArea.right  *= mapScale;
				contentArea.bottom *= mapScale;
				
				Bitmap  backdrop = ImageCaching.imageForURL(ctx, p.backgroundImageURL, false);
				if (backdrop != null) {
					// The image size replaces the booth-derived right and bottom edges. For
					// example, a 2000-pixel-wide image with backgroundImageScale 2 and mapScale
					// 0.5 spans 500 units from the left edge.
					contentArea.right = contentArea.left + (float)backdrop.getWidth() / p.backgroundImageScale * mapScale;
					contentArea.bottom = contentArea.top + (float)backdrop.getHeight() / p.backgroundImageScale * mapScale;
					
					// The bitmap is only needed for its dimensions, so it is recycled at once.
					backdrop.recycle();
				} else {
					// Without a cached image, the booth extent is kept for now and caching of the
					// image is started with no callback.
					ImageCaching.cacheURL(ctx, p.backgroundImageURL, null);
				}               
			}
			
			pb.put("left",   contentArea.left);
			pb.put("top",    contentArea.top);
			pb.put("right",  contentArea.right);
			pb.put("bottom", contentArea.bottom);
			
			pbounds.put(p.serverId, pb);
		}
		
		// The static map is replaced in one assignment after all places are processed.
		pBounds = new HashMap<String, HashMap<String, Float>> (pbounds);
	}
	
	public static HashMap<String, HashMap<String, Float>>  pBounds;
	
	/**
	 * Computes bounds for all places on the first call only; returns null when the place's
	 * serverId has no entry.
	 */
	public static HashMap<String, Float>  getPlaceBounds(Context ctx, Place p)
	{
		if (pBounds == null)
			calculatePlaceBounds(ctx);
		
		HashMap<String, Float>  pb = pBounds.get(p.serverId);
		
		return pb;
	}
	
	/**
	 * Reads columns by position, so the indices must match the SELECT lists below, where scale is
	 * column 10. contentType is not filled.
	 */
	private static Place loadPlace(Cursor pCursor)
	{
		Place p = new Place();
		p.id = pCursor.getLong(0);
		p.backgroundImageURL = pCursor.getString(1);
		p.backgroundImageScale = pCursor.getFloat(2);
		p.scale = pCursor.getFloat(10);
		p.offsetX = pCursor.getFloat(3);
		p.offsetY = pCursor.getFloat(4);
		p.width = pCursor.getFloat(5);
		p.height = pCursor.getFloat(6);
		p.serverId = pCursor.getString(7);
		p.name = pCursor.getString(8);
		p.equatorialCorrection = pCursor.getFloat(9);
		p.locationTechnology = pCursor.getString(11);
		p.sortText = pCursor.getString(12);

		return p;
	}
	
	public static Place getPlaceMatching(Context ctx, String whereClause, String[] parameters) {
		Cursor placeCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, " +
			"width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText FROM places " + whereClause, 
			parameters);
		
		Place place = null;
		if (placeCursor.moveToFirst()) {
			place = loadPlace(placeCursor);
			placeCursor.close();
		}
		
		return place;
	}
	
	/**
	 * A null whereClause selects every place and ignores parameters. Otherwise the clause is
	 * appended after the table name and must include its own WHERE keyword.
	 */
	public static ArrayList<Place> getPlacesMatching(Context ctx, String whereClause, String[] parameters) {

		Cursor placeCursor;
		
		if (whereClause == null) {
			placeCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, " +
					"width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText FROM places"
					, null);
		} else {
			placeCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, " +
				"width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText FROM places " + whereClause, 
				parameters);
		}

		ArrayList<Place> places = new ArrayList<Place>(placeCursor.getCount());
		while (placeCursor.moveToNext()) {
			places.add(loadPlace(placeCursor));
		}
		placeCursor.close();
		
		return places;
	}
	
}
