package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.RoutePoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapRouterTest {

	@Before
	public void emptyShowRecord() throws Exception {
		// MapRoute's turn penalty reads the show record; an empty one gives the default.
		Context ctx = RuntimeEnvironment.getApplication();
		File dir = ShellUtils.getFilesDir(ctx);
		dir.mkdirs();
		// show.json in the app's files directory holds an empty object before every test.
		FileOutputStream out = new FileOutputStream(new File(dir, "show.json"));
		out.write("{}".getBytes("UTF-8"));
		out.close();
	}

	private static MapRouteNode node(String id, float x, float y) {
		// Every node is on "hall" and carries no extra data.
		return new MapRouteNode(new RoutePoint("hall", x, y, id, null));
	}

	/**
	 * A square A(0,0) B(10,0) C(10,10) D(0,10): A-B-C is 20 long, A-D-C 60 (A-D weighs 5), and a
	 * one-way C->A shortcut may not be walked from A.
	 */
	@Test
	public void takesTheCheapestWayAndKeepsOneWayEdges() {
		MapRouteNode a = node("A", 0, 0), b = node("B", 10, 0), c = node("C", 10, 10), d = node("D", 0, 10);
		// The arguments are weight, then one-way; cost is length times weight, so A-B is 10 × 1
		// and A-D is 10 × 5.
		MapRouter.connect(a, b, 1, false);
		MapRouter.connect(b, c, 1, false);
		MapRouter.connect(a, d, 5, false);
		MapRouter.connect(d, c, 1, false);
		MapRouter.connect(c, a, 1, true);

		MapRoute route = MapRouter.findRoute(a, c);
		// The route lists both ends, so A-B-C has three points.
		assertEquals(3, route.points.size());
		assertEquals("A", route.getStartPoint().point.serverId);
		assertEquals("B", route.points.get(1).point.serverId);
		assertEquals("C", route.getEndPoint().point.serverId);

		// The one-way edge does lead from C to A directly.
		assertEquals(2, MapRouter.findRoute(c, a).points.size());
		// A node with no connections cannot be reached.
		assertNull(MapRouter.findRoute(a, node("E", 5, 5)));
	}
}
