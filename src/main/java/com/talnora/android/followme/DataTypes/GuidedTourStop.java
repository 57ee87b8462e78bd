/*
 * Represents one stop on a guided tour and loads its media assets from the local database on
 * demand. The asset list is read from the tourStopAssets table by this stop's serverId, and image
 * caching is started for each asset as it is read. The audio caching and counting methods then
 * walk that same list. Exhibitor names are looked up by exhibitorId with a separate query on each
 * call.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;

import java.util.ArrayList;

public class GuidedTourStop {
	public String boothId;
	public String exhibitorId;
	public String serverId;
	public String position;
	public String name;
	public String description;

	public String submissionId;
	public Booth  booth;
	
	/**
	 * Null until the first getTourStopAssets or refreshTourStopAssets call; the audio methods
	 * below iterate it directly and expect it to be loaded already.
	 */
	private ArrayList<GuidedTourStopAsset>  tourStopAssets;
	
	public ArrayList<GuidedTourStopAsset> getTourStopAssets(Context ctx)
	{
		if (tourStopAssets == null)
			refreshTourStopAssets(ctx);
		   
		return tourStopAssets;
	}
	
	public void  refreshTourStopAssets(Context ctx)
	{	
		// A fresh list replaces the old one, so a refresh drops assets that are no longer in the
		// table instead of appending duplicates.
		tourStopAssets = new ArrayList<GuidedTourStopAsset> ();
		
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, description, imageURL, audioURL FROM tourStopAssets WHERE tourStopId = ?", 
				new String[] { serverId });
		
		while (c.moveToNext()) {
			GuidedTourStopAsset  asset = new GuidedTourStopAsset ();
			
			asset.serverId = c.getString(c.getColumnIndex("serverId"));
			asset.description = c.getString(c.getColumnIndex("description"));
			if (!c.isNull(c.getColumnIndex("imageURL"))) {
				asset.imageURL = c.getString(c.getColumnIndex("imageURL"));
                // Spaces are percent-encoded so the stored URL can be fetched; no other characters
                // are escaped.
                try { asset.imageURL = asset.imageURL.replace(" ", "%20"); } catch (Exception e) {}
            }
			if (!c.isNull(c.getColumnIndex("audioURL"))) {
				asset.audioURL = c.getString(c.getColumnIndex("audioURL"));
                try { asset.audioURL = asset.audioURL.replace(" ", "%20"); } catch (Exception e) {}
            }
			
			// Image caching is started for every asset at load time.
			asset.cacheImage(ctx);
			
			tourStopAssets.add(asset);
		}
		c.close();
	}
	
	public void  cacheAudioFiles(Context ctx, ImageCaching.Delegate callback)
	{
		for (GuidedTourStopAsset  asset : tourStopAssets) {
			asset.cacheAudioFile(ctx, callback);
		}
	}
	
	public int  getCachedAudioFileCount(Context ctx)
	{
		int  cachedAudioFileCount = 0;
		
		for (GuidedTourStopAsset  asset : tourStopAssets) {
			if (asset.isAudioFileCached(ctx)) 
				cachedAudioFileCount++;
		}
		
		return cachedAudioFileCount;
	}
	
	public int  getAudioFileCount()
	{
		int  audioFileCount = 0;
		
		for (GuidedTourStopAsset  asset : tourStopAssets) {
			if (asset.hasAudioFile()) 
				audioFileCount++;
		}
		
		return audioFileCount;
	}
	
	public GuidedTourStop ()
	{
		;
	}
	
	public boolean  hasBooth()
	{
		return (booth != null);
	}
	
	public String  getBoothName(Context ctx)
	{
		// Returns the booth's number field; ctx is not used.
		return (booth != null) ? booth.number : null;
	}
	
	public boolean  hasExhibitor()
	{
		return (exhibitorId != null) && (exhibitorId.length() != 0);
	}
	
	public String  getExhibitorName(Context ctx)
	{
		String  exhName = "";
		
		// Yields an empty string when exhibitorId is null or no exhibitor row matches.
		if (exhibitorId != null) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", 
					new String[] { exhibitorId });
			
			if (c.moveToFirst())
				exhName = c.getString(c.getColumnIndex("name"));
			c.close();
		}
		
		return exhName;
	}
}
