/*
 * Tests the floor maps: the Maps list, a tile map's booths, a static map's picture, centring on an
 * exhibitor's booth, routing between two booths and drawing the route, and the search and filter
 * screens opened from a map. It also checks that the compass listener lives only as long as the
 * map. Helpers find the TileMapView in the current window, look up a booth by its number, and turn
 * a booth's centre into view coordinates with toView, so touches and pixel reads land on the right
 * spot.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.rheum2014.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}


	private TileMapView map() {
		// Searches the window's view tree by type, so no layout id is needed.
		return AppDriver.find(app.current().getWindow().getDecorView(), TileMapView.class);
	}

	private Booth booth(String number) {
		for (Booth b : map().booths) {
			// Booth numbers are compared as text, so "Posters" and "Cafe" can be looked up as
			// well.
			if (number.equals(b.number)) return b;
		}
		// An unknown number fails the test at once instead of returning null.
		throw new AssertionError("No booth " + number);
	}

	private float[] centreOnScreen(Booth b) {
		// toView turns the booth's map point into view coordinates, the space that touches and
		// drawn bitmaps use.
		return map().toView(map().centreX(b), map().centreY(b));
	}

	@Test
	public void theMapsButtonListsThePlacesAndAFloorMapShowsItsBooths() {
		app.firstStart("rheum2014").tap("Maps");
		String screen = app.describe();
		assertTrue(screen, screen.contains("Exhibit Hall A") && screen.contains("Meeting Rooms, Level 2") && screen.contains("Convention Center Overview"));

		app.tap("Exhibit Hall A").tap("OK");
		assertEquals(TileMap.class, app.current().getClass());
		assertTrue(app.describe().contains("Title: Exhibit Hall A"));
		HashSet<String> numbers = new HashSet<String>();
		for (Booth b : map().booths) numbers.add(b.number);
		// Named spaces such as "Posters" and "Cafe" count as booths alongside the numbered ones.
		assertEquals(new HashSet<String>(Arrays.asList("101", "103", "105", "107", "201", "203", "205", "301", "305", "Posters", "Cafe")), numbers);
	}

	@Test
	public void aStaticMapShowsItsPicture() {
		app.firstStart("rheum2014").tap("Maps").tap("Convention Center Overview");
		assertEquals(GraphicMap.class, app.current().getClass());
		String page = AppDriver.page((WebView) app.current().findViewById(R.id.static_map));
		Matcher img = Pattern.compile("<img src=\"file://([^\"]*)\"").matcher(page);
		assertTrue(page, img.find());
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Decoding only the bounds gives the width and height without loading the pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(img.group(1), size);
		assertEquals(800, size.outWidth);
		assertEquals(600, size.outHeight);
	}

	@Test
	public void anExhibitorsBoothLinkCentresTheMapOnItsBooth() {
		app.firstStart("rheum2014").open("rheum2014://exhibitor?exhibitor=ex-clearview").tap("Booth 203").tap("OK");
		assertEquals(TileMap.class, app.current().getClass());
		float[] centre = centreOnScreen(booth("203"));
		// The booth's centre must land within one pixel of the view's middle.
		assertEquals(map().getWidth() / 2f, centre[0], 1);
		assertEquals(map().getHeight() / 2f, centre[1], 1);
		// Centring on a booth also zooms in past the scale that fits the whole map.
		assertTrue(map().currentScale() > map().fitScale());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRouteBetweenTwoBoothsIsFoundAndDrawn() {
		app.firstStart("rheum2014").tap("Maps").tap("Exhibit Hall A").tap("OK");
		TileMapView map = map();
		float[] from = centreOnScreen(booth("107"));
		float[] to = centreOnScreen(booth("301"));
		// the route leaves booth 107 at the aisle point nearest to it (rp-a3)
		float[] aisle = map.toView(600, 220);
		// The pixel under the aisle point is read before any route exists, to compare with
		// afterwards.
		int before = pixel(map, aisle);

		// A long press on a booth offers a menu; choosing the start and then the destination makes
		// the map find a route.
		app.touchAndHold(map, from[0], from[1]).tap("Set as Current Location");
		app.touchAndHold(map, to[0], to[1]).tap("Set as Destination");

		assertNotNull(app.describe(), map.route);
		assertEquals("107", map.route.startBooth.number);
		assertEquals("301", map.route.endBooth.number);
		// The route's ends are the aisle points nearest each booth, not the booths themselves.
		assertEquals("rp-a3", map.route.getStartPoint().point.serverId);
		assertEquals("rp-b1", map.route.getEndPoint().point.serverId);
		int after = pixel(map, aisle);
		assertNotEquals(before, after);
		// Once the route is drawn the aisle pixel turns mostly blue; its hex value is shown if the
		// check fails.
		assertTrue(Integer.toHexString(after), Color.blue(after) > 180 && Color.red(after) < 100);
	}

	private static int pixel(TileMapView map, float[] at) {
		// Draws the whole view into a new bitmap and reads one pixel, with the point cut to whole
		// numbers.
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		return b.getPixel((int) at[0], (int) at[1]);
	}

	@Test
	public void directionsToABoothRouteFromTheExhibitorPickedAsTheStart() {
		// Directions to a booth first ask which exhibitor is nearest; the chosen exhibitor's booth
		// becomes the route's start and this one its end.
		app.firstStart("rheum2014").open("rheum2014://exhibitor?exhibitor=ex-apa").tap("Directions to this Booth");
		assertTrue(app.describe().contains("Select the exhibitor nearest to you"));
		app.tap("Biosimilar Partners");
		assertEquals(TileMap.class, app.current().getClass());
		assertNotNull(app.describe(), map().route);
		assertEquals("107", map().route.startBooth.number);
		assertEquals("301", map().route.endBooth.number);
	}

	@Test
	public void aBoothSearchThatMatchesNothingShowsAnEmptyList() {
		app.firstStart("rheum2014").tap("Maps").tap("Meeting Rooms, Level 2").tap("OK").tap("#0");
		assertEquals(ExhibitorSearchList.class, app.current().getClass());
		ListView list = (ListView) app.current().findViewById(android.R.id.list);
		assertTrue(list.getAdapter().getCount() > 0);

		app.type("Search Exhibitors", "zzz");
		// A search that matches nothing leaves an empty list rather than the full one.
		assertEquals(0, ((ListView) app.current().findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void aFilterCategoryMarksTheBoothsOfItsExhibitors() {
		app.firstStart("rheum2014").tap("Maps").tap("Exhibit Hall A").tap("OK").tap("#0");
		assertEquals(FilterSelection.class, app.current().getClass());
		((Spinner) app.current().findViewById(R.id.spinner1)).setSelection(Arrays.asList(((FilterSelection) app.current()).cats).indexOf("Pharmaceuticals"));
		app.settle().back();

		assertEquals(TileMap.class, app.current().getClass());
		assertEquals(new HashSet<String>(Arrays.asList("ex-medix", "ex-biosim")), map().filteredExhibitors);
	}

	@Test
	public void leavingTheMapStopsTheCompass() {
		// the device has a compass; the hall's map turns its north arrow with it
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager starts without this sensor; adding an orientation sensor lets
		// the map register a listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		app.firstStart("rheum2014").tap("Maps").tap("Exhibit Hall A").tap("OK");
		assertEquals(1, shadowOf(sensors).getListeners().size());

		app.back();
		assertEquals(Places.class, app.current().getClass());
		// Leaving the map unregisters its listener, so none remains.
		assertEquals(0, shadowOf(sensors).getListeners().size());
	}
}
