/*
 * Caches guided tours from the local database in static lists, split into standard tours (no
 * product_id) and premium tours (with a lowercased product_id), and tracks in-app purchase state.
 * init loads the lists only when one is missing, while refreshGuidedTours always rebuilds both.
 * Prices arrive later through setPriceMap, which fills any TextView or Button queued under the
 * same product id with addToPriceWaitingList. Purchases are kept as booleans keyed by product id
 * in the "Tours" preferences. All state is static and shared by every caller.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GuidedToursHelper {

	private static ArrayList<GuidedTour> standardTours;
	private static ArrayList<GuidedTour> premiumTours;
	private static List<String> ownedSkus;
	private static HashMap<String,String> priceMap;
	
	public static boolean downloadAllFilesStarted = false;
	public static boolean iapEnabled = true;
	private static HashMap<String,View> priceViewQueue;
	private static ProgressDialog progressDialog = null;
    
	public static void init(Context ctx) {
		// Both lists are assigned together in refreshGuidedTours, so a null in either means no
		// load has happened yet.
		if (standardTours == null || premiumTours == null) {
			refreshGuidedTours(ctx);
		}
	}
	
    public static ArrayList<GuidedTour> getStandardTours() {
		return standardTours;
	}


	public static ArrayList<GuidedTour> getPremiumTours() {
		return premiumTours;
	}


	public static void refreshGuidedTours(Context ctx) {
		
		// The same ordering is appended to both queries, so each list comes back sorted
		// alphabetically by name.
		String queryOrder = "ORDER BY name ASC";
		
		// standard tours
		standardTours = new ArrayList<GuidedTour>();
		// A null product_id is what marks a tour as standard; any non-null value makes it premium
		// in the second query.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, imageURL, rowid FROM guidedTours WHERE product_id IS NULL " + queryOrder, null);
		while (c.moveToNext()) {
			GuidedTour tour = new GuidedTour();
			tour.serverId = c.getString(c.getColumnIndex("serverId"));
			tour.name = c.getString(c.getColumnIndex("name"));
			tour.description = c.getString(c.getColumnIndex("description"));
			tour.rowId = c.getLong(c.getColumnIndex("rowid"));

			if (!c.isNull(c.getColumnIndex("imageURL"))) {
				tour.setTourImageUrl(ctx, c.getString(c.getColumnIndex("imageURL")));
			}
			// Stops are loaded for each tour before it is cached, so callers get complete tours
			// from the lists.
			tour.refreshTourStops(ctx);
			standardTours.add(tour);
		}
		c.close();
		
		// premium tours
		premiumTours = new ArrayList<GuidedTour>();
		c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, imageURL, rowid, product_id FROM guidedTours WHERE product_id IS NOT NULL " + queryOrder, null);
		while (c.moveToNext()) {
			GuidedTour tour = new GuidedTour();
			tour.serverId = c.getString(c.getColumnIndex("serverId"));
			tour.name = c.getString(c.getColumnIndex("name"));
			tour.description = c.getString(c.getColumnIndex("description"));
			tour.rowId = c.getLong(c.getColumnIndex("rowid"));
			if (!c.isNull(c.getColumnIndex("product_id"))) {
				// Ids are lowercased here and in getAllSkus, so the same string serves as the
				// preferences key and the price map key.
				tour.productId = c.getString(c.getColumnIndex("product_id")).toLowerCase();
			}
			if (!c.isNull(c.getColumnIndex("imageURL"))) {
				tour.setTourImageUrl(ctx, c.getString(c.getColumnIndex("imageURL")));
			}			
			tour.refreshTourStops(ctx);
			premiumTours.add(tour);
		}
		c.close();
	}
	
	public static GuidedTour getGuidedTour(Context ctx, String serverId) {
		// The row is read with moveToFirst and no further checks, so the serverId is expected to
		// match a stored tour.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, imageURL, rowid, product_id FROM guidedTours WHERE serverId = ?", new String[]{serverId});
		c.moveToFirst();
		
		GuidedTour tour = new GuidedTour();
		tour.serverId = c.getString(c.getColumnIndex("serverId"));
		tour.name = c.getString(c.getColumnIndex("name"));
		tour.description = c.getString(c.getColumnIndex("description"));
		tour.rowId = c.getLong(c.getColumnIndex("rowid"));
		if (!c.isNull(c.getColumnIndex("product_id"))) {
			tour.productId = c.getString(c.getColumnIndex("product_id")).toLowerCase();
		}
		if (!c.isNull(c.getColumnIndex("imageURL"))) {
			tour.setTourImageUrl(ctx, c.getString(c.getColumnIndex("imageURL")));
		}			
		tour.refreshTourStops(ctx);
		c.close();
		return tour;
	}
	
	public static boolean hasStandardTours() {
		boolean hasTours = false;
		// Reads the cached list, so init or refreshGuidedTours must have run first.
		if (standardTours.size() > 0) {
			hasTours = true;
		}
		return hasTours;
	}
	
	public static SharedPreferences getGuidedTourPrefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Tours", Context.MODE_PRIVATE);
	}
	
	public static void markTourPurchased(Context ctx, GuidedTour tour) {
		SharedPreferences prefs = getGuidedTourPrefs(ctx);
		// commit writes synchronously. The key is the tour's productId, which only premium tours
		// carry.
		prefs.edit().putBoolean(tour.productId, true).commit();
	}
	
	public static interface GuidedTourListListener {
		public void onGuidedTourSelected(String serverId);
		public void onGuidedTourStopSelected(String serverId, int stopNum);
	}
	
	public static interface AudioListener {
		public void loadAudioFile(String url);
		public void loadAudioControls();
		public void stopPlayback();
	}
	
	public static void showProgressDialog(Context ctx) {
		// The dialog is cancelable, so the user may close it before dismissProgressDialog runs.
		progressDialog = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading..."), null, true);
		progressDialog.setCancelable(true);		
	}
	
	public static void dismissProgressDialog(Context ctx) {
		// The isShowing check makes repeat calls, or calls after the user cancelled, do nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();			
		}
	}
	
	public static void setOwnedSkus(List<String> ownedSkus) {
		GuidedToursHelper.ownedSkus = ownedSkus;
	}

	public static List<String> getOwnedSkus() {
		return ownedSkus;
	}
	
	public static void setPriceMap(Context ctx, HashMap<String,String> priceMap) {
		// The map is stored first, because updatePriceViewQueue reads it to fill the queued views.
		GuidedToursHelper.priceMap = priceMap;
		//update price view queue
		updatePriceViewQueue(ctx);
	}
	
	private static void updatePriceViewQueue(Context ctx) {
		
		// Queued views whose product id has no price in the map keep their current text.
		for (String key : priceViewQueue.keySet()) {
			if (priceMap.containsKey(key)) {
				Object v = priceViewQueue.get(key);
				if (v instanceof TextView) {
					TextView tv = (TextView)v;
					tv.setText(priceMap.get(key));
				} else if (v instanceof Button) {
					Button b = (Button)v;
					b.setText(SyncEngine.localizeString(ctx, "Purchase Tour") + " " + priceMap.get(key));
				}
			}
		}
	}
	
	public static String getPrice(String productId) {
		// Returns null before any price map is set, for a null id, or when the id has no price.
		if (productId != null && priceMap != null) {
			return priceMap.get(productId);
		}
		return null;		
	}

	public static void addToPriceWaitingList(String productId, View view) {
		// The queue is created lazily on the first add.
		if (priceViewQueue == null) {
			clearPriceWaitingList();
		}
		
		// A product id holds one view; adding a second view for the same id replaces the first.
		priceViewQueue.put(productId, view);
		
	}
	
	public static void clearPriceWaitingList() {
		// A fresh map is assigned, so views queued earlier are no longer updated.
		priceViewQueue = new HashMap<String, View>();
	}
	
	public static ArrayList<String> getAllSkus(Context ctx) {
		ArrayList<String> allSkus = new ArrayList<String>();
		// Uses the same filter as the premium query but without ordering, so ids come back in
		// database order.
		final Cursor skuCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT product_id FROM guidedTours WHERE product_id IS NOT NULL", null);
		while (skuCursor.moveToNext()) {
			allSkus.add(skuCursor.getString(skuCursor.getColumnIndex("product_id")).toLowerCase());
		}
		skuCursor.close();
		return allSkus;
	}
				
}
