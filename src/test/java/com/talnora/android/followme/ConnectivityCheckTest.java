package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;


import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The connection check before a download: no network at all, and a Wi-Fi that wants a login first. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckTest {

	private AppDriver app;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		StandInServer.reset();
	}

	/** The result of a check is kept for a minute: a while later the app checks again. */
	private void forgetLastCheck() throws Exception {
		// lastCheck is a static cached result kept for a minute. Nulling it forces a real check;
		// otherwise the successful check from the first download would be reused.
		Field f = ConnectivityCheck.class.getDeclaredField("lastCheck");
		f.setAccessible(true);
		f.set(null, null);
	}

	private AppDriver slugStart() {
		app.launch().type("Slug", "rheumgroup");
		return app.tap("OK");
	}

	@Test
	public void behindAWifiLoginTheShowIsNotDownloaded() throws Exception {
		// rheum2014's show config turns on the captured Wi-Fi check
		slugStart().tap("Sample Rheumatology Meeting 2014").tap("Download").back().back();
		// a while later, on a Wi-Fi that wants a login first
		StandInServer.setCapturedWifi(true);
		// The flag must be set before the cache is cleared and the next check runs, or the check
		// sees a normal network.
		forgetLastCheck();
		app.tap("Test Show 2").tap("Download");
		assertTrue(app.describe().contains("Unable to connect to server"));
		assertEquals(ShowDetail.class, app.current().getClass());
		// A failed check leaves the user on the show page and installs nothing.
		assertFalse(ShellUtils.isShowInstalled(ctx, "test-show2"));
	}

	@Test
	public void withoutANetworkTheShowIsNotDownloaded() {
		slugStart().tap("Test Show 2");
		// A null active network means no connectivity. It is set after opening the show page but
		// before Download, so only the download's check sees it.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.tap("Download");
		assertTrue(app.describe().contains("Unable to connect to the internet"));
		assertEquals(ShowDetail.class, app.current().getClass());
		assertFalse(ShellUtils.isShowInstalled(ctx, "test-show2"));
	}
}
