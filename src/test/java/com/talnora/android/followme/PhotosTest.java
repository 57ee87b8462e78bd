/*
 * Tests the photo gallery, whose WebView page lists photo URLs from StandInServer, together with
 * uploading a picture picked in an outside app and flagging a photo. gallery reads the page
 * AppDriver reports for that WebView, and served fetches a server URL directly, so each test can
 * compare what the app shows with what the server holds.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	/**
	 * A photo that is in the server's gallery from the start.
	 */
	private static final String PHOTO = "http://m.photoserver.example/rheum2014/photos/photo-1001.jpg";

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}


	private String gallery() {
		return AppDriver.page(AppDriver.find(app.current().getWindow().getDecorView(), WebView.class));
	}

	private static String served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Native graphics mode gives the app real bitmaps to decode and scale the written JPEG; the
	 * upload is expected to arrive 1024 pixels wide.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUploadedPictureReachesTheServerAndShowsInPhotos() throws Exception {
		app.firstStart("rheum2014").tap("Photos");
		assertTrue(gallery().contains(PHOTO));
		assertFalse(gallery().contains("upload1.jpg"));

		// the gallery app the user picks a picture in
		app.tap("Select Picture");
		// A black 1600x1200 JPEG is written into the app's cache dir with desktop ImageIO, to act
		// as the picked picture.
		File picture = new File(app.current().getCacheDir(), "poster-hall.jpg");
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// app.outside holds the intents the app sent outside itself; the last one is the picker.
		// Answering it with RESULT_OK and the file's URI returns the picture as if chosen there.
		app.answer(app.outside.get(app.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(UploadPicture.class, app.current().getClass());

		app.type("Caption", "Poster hall at noon").tap("Upload");
		assertEquals("Your picture has been uploaded.", ShadowToast.getTextOfLatestToast());
		assertEquals(Photos.class, app.current().getClass());
		String feed = served("http://m.photoserver.example/rheum2014/pictures/json");
		// The 1600-pixel-wide picture reaches the server 1024 wide, so the app scaled it before
		// uploading.
		assertTrue(feed, feed.contains("\"caption\":\"Poster hall at noon\"") && feed.contains("\"width\":1024"));

		// The new picture is only in the gallery after a Sync; the server names the first upload
		// upload1.jpg.
		app.tap("Sync");
		String upload = "http://m.photoserver.example/rheum2014/photos/upload1.jpg";
		assertTrue(gallery().contains(upload));
		// openLink follows a link as if touched in the page, and settle lets the Photo screen
		// start.
		app.openLink(AppDriver.find(app.current().getWindow().getDecorView(), WebView.class), upload);
		app.settle();
		assertEquals(Photo.class, app.current().getClass());
		assertTrue(app.describe().contains("Poster hall at noon"));
	}

	@Test
	public void aFlaggedPhotoIsStoredAndLeavesTheGallery() throws Exception {
		app.firstStart("rheum2014").tap("Photos");
		app.openLink(AppDriver.find(app.current().getWindow().getDecorView(), WebView.class), PHOTO);
		app.settle();
		assertEquals(Photo.class, app.current().getClass());

		app.tap("#0").tap("Yes");
		// After confirming with Yes, the flag is stored on the phone and the server's feed no
		// longer lists the photo.
		assertTrue(UserDatabase.isPhotoFlagged(app.current(), PHOTO));
		assertFalse(served("http://m.photoserver.example/rheum2014/pictures/json").contains("photo-1001"));
		app.tap("Sync");
		// The gallery page only loses the photo after a Sync.
		assertFalse(gallery().contains(PHOTO));
	}
}
