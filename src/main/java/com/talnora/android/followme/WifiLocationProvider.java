package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Wi-Fi positioning by fingerprints. placeWifiSignals holds, for reference spots (x, y) on a place
 * (placeId = places rowid), the level in dBm of every access point (bssid) heard there; x and y
 * are map coordinates, as MapLocation.location (booth coordinates less the place offset). Each
 * scan is compared with every spot, and the nearest spots in signal space give the position.
 * The delegate is called on the UI thread.
 */
public class WifiLocationProvider {
	/** Seconds between scans while started. */
	static final int SCAN_INTERVAL = 5;
	/** Level counted for an access point that one side does not hear. */
	static final float MISSING_LEVEL = -100;
	/** How many of the closest spots are averaged. */
	static final int SPOTS_TO_AVERAGE = 3;

	public interface WifiLocationProviderDelegate {
		void wifiLocationUpdated(int placeId, float mapX, float mapY, float certainty);
	}

	/** One reference spot with the levels heard there, by lower-case BSSID. */
	static class Fingerprint {
		int placeId;
		float x, y;
		HashMap<String, Float> levels = new HashMap<String, Float>();
	}

	Context ctx;
	WifiLocationProviderDelegate delegate;
	WifiManager wifiManager;
	/**
	 * Bound to the looper of the thread that builds the provider, so it must be built on a thread
	 * that has one, normally the UI thread.
	 */
	Handler handler = new Handler();
	ArrayList<Fingerprint> fingerprints;
	boolean started = false;

	/**
	 * The next scan is set only once results come in, so scans never overlap. A broadcast that
	 * arrives after stop is dropped.
	 */
	BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!started) {
				return;
			}
			locate(wifiManager.getScanResults());
			// Removing first keeps at most one scan pending, even when results come in faster than
			// the interval, for example from scans other apps start.
			handler.removeCallbacks(scan);
			handler.postDelayed(scan, SCAN_INTERVAL * 1000);
		}
	};

	Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (started) {
				wifiManager.startScan();
			}
		}
	};

	public WifiLocationProvider(Context ctx, WifiLocationProviderDelegate delegate) {
		this.ctx = ctx;
		this.delegate = delegate;
		wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void start() {
		if (started) {
			return;
		}
		// Read once per provider: rows added to placeWifiSignals later are seen only by a new
		// provider.
		if (fingerprints == null) {
			fingerprints = loadFingerprints(ctx);
		}
		started = true;
		// Registered on ctx, so stop must run on this same ctx before it goes away.
		ctx.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		handler.removeCallbacks(scan);
		ctx.unregisterReceiver(scanReceiver);
	}

	static ArrayList<Fingerprint> loadFingerprints(Context ctx) {
		HashMap<String, Fingerprint> spots = new HashMap<String, Fingerprint>();
		ArrayList<Fingerprint> result = new ArrayList<Fingerprint>();
		// Rows with a null bssid are skipped. Rows sharing placeId, x and y make one spot, and
		// spots keep the query's order.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeId, x, y, bssid, level FROM placeWifiSignals ORDER BY placeId, x, y", null);
		while (c.moveToNext()) {
			if (c.isNull(3)) {
				continue;
			}
			// For example, place 2 at (10.5, 3.0) gives the key "2:10.5:3.0".
			String key = c.getInt(0) + ":" + c.getFloat(1) + ":" + c.getFloat(2);
			Fingerprint spot = spots.get(key);
			if (spot == null) {
				spot = new Fingerprint();
				spot.placeId = c.getInt(0);
				spot.x = c.getFloat(1);
				spot.y = c.getFloat(2);
				spots.put(key, spot);
				result.add(spot);
			}
			// A bssid listed twice at one spot keeps the level of its last row.
			spot.levels.put(c.getString(3).toLowerCase(), c.getFloat(4));
		}
		c.close();
		return result;
	}

	/**
	 * Root mean square difference in dB between a scan and a spot, over every access point either
	 * of them hears; negative when they share none.
	 */
	static float signalDistance(HashMap<String, Float> scan, Fingerprint spot) {
		// Example: scan {a: -50, b: -70}, spot {a: -60, c: -80}. The differences 10, 30 and -20
		// give sqrt((100 + 900 + 400) / 3) ≈ 21.6.
		HashSet<String> bssids = new HashSet<String>(scan.keySet());
		bssids.addAll(spot.levels.keySet());
		boolean shared = false;
		float sum = 0;
		for (String bssid : bssids) {
			Float heard = scan.get(bssid);
			Float known = spot.levels.get(bssid);
			if (heard != null && known != null) {
				shared = true;
			}
			float difference = (heard == null ? MISSING_LEVEL : heard) - (known == null ? MISSING_LEVEL : known);
			sum += difference * difference;
		}
		// -1 is never a real distance: the spot shares no access point with the scan, and locate
		// leaves it out instead of ranking it.
		return shared ? (float) Math.sqrt(sum / bssids.size()) : -1;
	}

	void locate(List<ScanResult> results) {
		// An empty scan or no fingerprints leaves the delegate uncalled, so the last position
		// stands.
		if (results == null || results.isEmpty() || fingerprints.isEmpty()) {
			return;
		}
		HashMap<String, Float> scan = new HashMap<String, Float>();
		for (ScanResult result : results) {
			if (result.BSSID != null) {
				// Lower-cased to match the fingerprint keys. A BSSID listed twice keeps its last
				// level.
				scan.put(result.BSSID.toLowerCase(), (float) result.level);
			}
		}

		// The closest spots, nearest first.
		ArrayList<Fingerprint> closest = new ArrayList<Fingerprint>();
		ArrayList<Float> distances = new ArrayList<Float>();
		for (Fingerprint spot : fingerprints) {
			float distance = signalDistance(scan, spot);
			if (distance < 0) {
				continue;
			}
			int i = 0;
			// The new spot goes after every spot at an equal or smaller distance, so on a tie the
			// spot seen first stays ahead.
			while (i < distances.size() && distances.get(i) <= distance) {
				i++;
			}
			// Both lists stay sorted and in step and never grow past SPOTS_TO_AVERAGE. A spot that
			// would land past the end is not added.
			if (i < SPOTS_TO_AVERAGE) {
				closest.add(i, spot);
				distances.add(i, distance);
				if (closest.size() > SPOTS_TO_AVERAGE) {
					closest.remove(SPOTS_TO_AVERAGE);
					distances.remove(SPOTS_TO_AVERAGE);
				}
			}
		}
		if (closest.isEmpty()) {
			return;
		}

		// The best spot names the place; the spots of that place among the closest are averaged,
		// each weighted by the inverse of its distance.
		int placeId = closest.get(0).placeId;
		float x = 0, y = 0, weights = 0;
		for (int i = 0; i < closest.size(); i++) {
			if (closest.get(i).placeId != placeId) {
				continue;
			}
			// The +1 keeps a perfect match (distance 0) from dividing by zero. Distances 0, 4 and
			// 9 weigh 1, 0.2 and 0.1.
			float weight = 1 / (distances.get(i) + 1);
			x += closest.get(i).x * weight;
			y += closest.get(i).y * weight;
			weights += weight;
		}
		// 100 for a perfect match, 50 when the best spot is 10 dB off on average.
		float certainty = 100 / (1 + distances.get(0) / 10);
		// weights is always above zero, since the first spot always has this placeId. A distance
		// of 30 gives a certainty of 25.
		delegate.wifiLocationUpdated(placeId, x / weights, y / weights, certainty);
	}
}
