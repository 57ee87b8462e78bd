/*
 * Tests the guided tours screens end to end. It covers the tour list, a tour's numbered stops, and
 * a stop page that leads to its exhibitor, then downloaded audio playback and a paid tour that
 * stays locked until the billing helper reports it bought. Each test resets the server and clears
 * recorded purchases first, so one test's purchase cannot unlock a tour in another.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.talnora.android.followme.billing.IabHelper;
import com.talnora.android.followme.rheum2014.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GuidedToursTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
		// Purchases added by a test are cleared here, so the paid-tour test starts with nothing
		// bought.
		IabHelper.clearPurchases();
	}


	@Test
	public void aToursStopsShowAndAStopOpensWithItsExhibitor() {
		app.firstStart("rheum2014").tap("Guided Tours");
		String list = app.describe();
		assertTrue(list, list.contains("New Therapies Tour") && list.contains("Patient Advocacy Walk"));

		app.tap("New Therapies Tour");
		String tour = app.describe();
		// describe() renders each stop row as "row: number. stop title | exhibitor name".
		assertTrue(tour, tour.contains("row: 1. Urate Lowering Today | Medix Pharmaceuticals")
				&& tour.contains("row: 2. Biosimilars | Biosimilar Partners")
				&& tour.contains("row: 3. Rapid Diagnostics | Precision Lab Diagnostics"));

		app.tap("1. Urate Lowering Today");
		String stop = app.describe();
		assertTrue(stop, stop.contains("Medix Pharmaceuticals - Booth 101") && stop.contains("Medix shows its gout program."));
		app.tap("Medix Pharmaceuticals - Booth 101");
		assertEquals(ExhibitorDetail.class, app.current().getClass());
	}

	@Test
	public void aStopsDownloadedAudioPlays() {
		app.firstStart("rheum2014").tap("Guided Tours").tap("Patient Advocacy Walk").tap("Download Audio");
		// The download finishes before any stop is opened, so the stop page finds its audio; the
		// message counts files, here 2 of 2.
		assertTrue(app.describe().contains("2 of 2 audio files downloaded"));
		app.tap("1. Support Groups");
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.seekLayout).getVisibility());
		SeekBar seek = (SeekBar) app.current().findViewById(R.id.seekBar1);
		// A positive maximum shows the audio's length was read.
		assertTrue(seek.getMax() > 0);

		app.tap("Play");
		assertTrue(app.describe().contains("Pause"));
		// Progress has already moved when tap() returns, so playback really started.
		assertTrue(seek.getProgress() > 0);
		app.tap("Pause");
		int at = seek.getProgress();
		// settle() lets pending work run; an unchanged progress afterwards shows Pause stopped
		// playback rather than only swapping the button label.
		app.settle();
		assertEquals(at, seek.getProgress());
		assertTrue(app.describe().contains("Play"));
	}

	@Test
	public void aPaidTourStaysClosedUntilTheStoreReportsItBought() {
		// Gives tour-2 a product id on the server before first start, so the first sync already
		// marks the tour as paid.
		StandInServer.bumpRevision("rheum2014", "UPDATE guidedTours SET product_id = ? WHERE serverId = ?", "Tour.Advocacy", "tour-2");
		app.firstStart("rheum2014");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), GuidedTourDetail.class).putExtra("tourId", "tour-2");
		app.launch(open).tap("1. Support Groups");
		assertEquals("Purchase this tour to open its stops.", ShadowToast.getTextOfLatestToast());

		// the button is in the list's header
		app.tap("Purchase Tour");
		// The purchase fails with the billing helper's reason appended to the message, and the
		// button stays for another try.
		assertEquals("The purchase could not be completed. (Billing service unavailable on device.)", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.purchaseButton).getVisibility());

		// The purchase is added in lower case while the server's id is "Tour.Advocacy", and the
		// tour still opens, so product ids are matched without regard to case.
		IabHelper.addPurchase("tour.advocacy");
		// Leaving and relaunching makes the detail screen read purchases again; the button is then
		// gone and stops open.
		app.back().launch(open);
		assertEquals(View.GONE, app.current().findViewById(R.id.purchaseButton).getVisibility());
		app.tap("1. Support Groups");
		assertTrue(app.describe().contains("Arthritis Patient Alliance - Booth 301"));
	}
}
