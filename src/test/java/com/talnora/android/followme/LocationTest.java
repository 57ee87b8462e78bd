package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServer;

/** Where am I: a GPS fix and a Wi-Fi scan put the user on the floor map. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
		// the device has both GPS and network location on
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both location providers are on, so the app can listen to either.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}


	private TileMapView map() {
		return AppDriver.find(app.current().getWindow().getDecorView(), TileMapView.class);
	}

	/**
	 * Note the argument order: longitude comes before latitude.
	 */
	private static Location fix(double longitude, double latitude, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(longitude);
		l.setLatitude(latitude);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * The device reports a fix. Robolectric keeps location listeners per LocationManager object, one per Context, so
	 * the fix goes to the one the app's location provider registered with.
	 */
	private void gps(Location l) throws Exception {
		// The app's location provider keeps its own LocationManager in a private field, and the
		// fix has to go to that object's shadow.
		Field manager = MapsLocationProvider.class.getDeclaredField("mLocationManager");
		manager.setAccessible(true);
		// a while after the last fix, or the platform holds it back (updates are asked for at most once a second)
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		// The timestamp is taken after the clock moves on, so this fix is newer than the last one.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) manager.get(MapsLocationProvider.instance)).simulateLocation(l);
		app.settle();
		// the fix is turned into a map position on a thread of its own
		for (int i = 0; i < 20 && MapsLocationProvider.instance.getCurrentLocation() == null; i++) {
			Thread.sleep(50);
		}
		app.settle();
	}

	@Test
	public void aGpsFixInTheHallShowsTheUserOnItsMap() throws Exception {
		app.firstStart("rheum2014").tap("Maps");
		// half way between the hall's west and east reference points, a quarter of the way south
		gps(fix(-87.616, 41.8515, 10));

		// Reopening Maps rebuilds the list, so it now marks the hall the user is in.
		app.back().tap("Maps");
		ListView places = (ListView) app.current().findViewById(android.R.id.list);
		TextView hall = (TextView) places.getAdapter().getView(0, null, places).findViewById(R.id.list_complex_title);
		assertEquals("Exhibit Hall A", hall.getText().toString());
		// The first row is the hall holding the user, and its title is drawn in 0xFF0000B3.
		assertEquals(0xFF0000B3, hall.getCurrentTextColor());

		app.tap("Exhibit Hall A").tap("OK");
		assertNotNull(map().currentMapLocation);
		assertEquals(1, map().currentMapLocation.place.id);
		assertEquals(500, map().currentMapLocation.location.x, 2);
		assertEquals(250, map().currentMapLocation.location.y, 2);
	}

	@Test
	public void aFixTooVagueOrOffTheMapsIsIgnored() throws Exception {
		app.firstStart("rheum2014").tap("Maps");
		// An accuracy of 500 m is too vague, and the second fix falls outside every map, so
		// neither gives a position.
		gps(fix(-87.616, 41.8515, 500));
		gps(fix(-87.5, 41.9, 10));
		assertNull(MapsLocationProvider.instance.getCurrentLocation());
	}

	@Test
	public void aWifiScanDuringTheShowPlacesTheUserAtTheSpotItMatches() {
		long now = System.currentTimeMillis() / 1000;
		// The show runs from a day before to a day after now, counted in seconds (86400 per day),
		// so Wi-Fi placement is active.
		StandInServer.bumpRevision("rheum2014", "UPDATE shows SET startDate = ?, endDate = ?", now - 86400, now + 86400);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		ScanResult heard = new ScanResult();
		// A single access point is heard at -48 dBm, and the spot it matches puts the user at
		// (150, 220) with certainty 100.
		heard.BSSID = "00:1A:2B:3C:4D:01";
		heard.level = -48;
		shadowOf(wifi).setScanResults(Arrays.asList(heard));

		app.firstStart("rheum2014").tap("Maps").tap("Exhibit Hall A").tap("OK");
		assertEquals(100, map().currentLocationCertainty, 0.01);
		assertEquals(150, map().currentLocationX, 0.01);
		assertEquals(220, map().currentLocationY, 0.01);
	}
}
