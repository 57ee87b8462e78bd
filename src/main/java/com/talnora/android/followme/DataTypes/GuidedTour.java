/*
 * Holds one guided tour's metadata and lazily loads its stops from the tourStops table, ordered by
 * position, each with its Booth resolved by serverId. The tour image URL is cached through
 * ImageCaching as soon as it is set with a context. The audio counts and audio caching walk the
 * loaded stops, so getTourStops or refreshTourStops must run first, or tourStops is null. Premium
 * status, ownership and price come from productId and GuidedToursHelper.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.GuidedToursHelper;
import com.talnora.android.followme.ImageCaching;

import java.util.ArrayList;
import java.util.List;

public class GuidedTour {
    public long rowId;
    public String serverId;
    public String name;
    public String description;
    public String productId;

    private String imageUrl;
    private ArrayList<GuidedTourStop> tourStops;

    /**
     * Stores the URL and, when both context and URL are non-null, starts caching it with no
     * delegate.
     */
    public void setTourImageUrl(Context ctx, String url) {
        imageUrl = url;
        if ( ctx != null && imageUrl != null) {
            ImageCaching.cacheURL(ctx, imageUrl, null);
        }
    }

    /**
     * Returns false when no URL is set, without checking the cache.
     */
    public boolean isTourImageCached(Context ctx) {
        boolean ret = false;
        if ( imageUrl != null) {
            ret = ImageCaching.imageDownloaded(ctx, imageUrl);
        }
        return ret;
    }

    public Bitmap getTourImage(Context ctx) {
        return ImageCaching.imageForURL(ctx, imageUrl, false);
    }

    /**
     * Loads stops only on the first call; later calls return the same list until refreshTourStops
     * replaces it.
     */
    public ArrayList<GuidedTourStop> getTourStops(Context ctx) {
        if ( tourStops == null ) {
            refreshTourStops(ctx);
        }
        return tourStops;
    }

    /**
     * Builds a new list from a fresh query on every call, matching tourStops.tourId against this
     * tour's serverId.
     */
    public void refreshTourStops(Context ctx) {
        tourStops = new ArrayList<GuidedTourStop>();
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT serverId, name, description, submissionId, position, exhibitorId, boothId, rowId " +
                "FROM tourStops WHERE tourId = ? ORDER BY position",
                new String[] {serverId});
        while ( c.moveToNext() ) {
            GuidedTourStop tourStop = new GuidedTourStop();
            tourStop.serverId = c.getString(c.getColumnIndex("serverId"));
            tourStop.name = c.getString(c.getColumnIndex("name"));
            tourStop.description = c.getString(c.getColumnIndex("description"));
            tourStop.submissionId = c.getString(c.getColumnIndex("submissionId"));
            tourStop.position = c.getString(c.getColumnIndex("position"));
            tourStop.exhibitorId = c.getString(c.getColumnIndex("exhibitorId"));
            tourStop.boothId = c.getString(c.getColumnIndex("boothId"));
            // When no booth matches, or reading it fails, getBoothMatching throws; the stop then
            // keeps no booth and its boothId is cleared.
            if ( (tourStop.boothId != null) ) {
                try {
                    tourStop.booth = Booth.getBoothMatching(ctx, "WHERE serverId = ?", new String[]{tourStop.boothId});
                } catch (Exception e) {
                    tourStop.boothId = null;
                }
            }
            tourStop.refreshTourStopAssets(ctx);
            tourStops.add(tourStop);
        }

        c.close();
    }

    /**
     * Sums the per-stop counts, giving zero for a tour with no stops.
     */
    public int getAudioFileCount() {
        int ret = 0;
        for ( GuidedTourStop tourStop : tourStops ) {
            ret += tourStop.getAudioFileCount();
        }
        return ret;
    }

    public int getCachedAudioFileCount(Context ctx) {
        int ret = 0;
        for ( GuidedTourStop tourStop : tourStops ) {
            ret += tourStop.getCachedAudioFileCount(ctx);
        }
        return ret;
    }

    public void cacheAudioFiles(Context ctx, ImageCaching.Delegate delegate)  {
        for ( GuidedTourStop tourStop : tourStops ) {
            tourStop.cacheAudioFiles(ctx, delegate);
        }
    }

    public boolean isPremium() {
        return (productId != null) && ( productId.length() > 0 );
    }

    public int getTourStopCount() {
        return (tourStops != null) ? tourStops.size() : 0;
    }

    /**
     * A null productId counts as owned. Any other productId, even an empty one that isPremium
     * treats as free, is owned only if GuidedToursHelper lists it among the owned SKUs; a null
     * list means not owned.
     */
    public boolean isTourOwned() {
        boolean isOwned = true;
        if ( productId != null ) {
            List<String> ownedSkus = GuidedToursHelper.getOwnedSkus();
            if ( ownedSkus == null || !ownedSkus.contains(productId) ) {
                isOwned = false;
            }
        }
        return isOwned;
    }

    /**
     * Returns null for tours that are not premium; otherwise returns the price GuidedToursHelper
     * reports for productId.
     */
    public String getPrice() {
        return ( isPremium() ) ? GuidedToursHelper.getPrice(productId) : null;
    }

}
