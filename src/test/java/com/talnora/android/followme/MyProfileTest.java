/*
 * Tests the My Profile screen: saving sends the fields to the server, an incomplete form is
 * refused, and a picked picture is uploaded. The form can also be filled from the phone's
 * contacts, from a LinkedIn sign-in page the server serves, or from a Facebook sign-in, and the
 * privacy policy opens from it. serverProfile reads what the server stored for this device, keyed
 * by the FMID the app keeps in its preferences, and field reads a text view by its resource name.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** My profile: saving it, its picture, importing it from the contacts, LinkedIn and Facebook, the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	private JSONObject serverProfile() throws Exception {
		// The FMID comes from the app's "Prefs" preferences, so call this only after firstStart
		// has stored it.
		String fmid = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
		return new JSONObject(StandInServer.device("rheum2014", fmid)).getJSONObject("profile");
	}

	private String field(String idName) {
		// Resolves the view id from its name at run time, so tests can name fields as strings.
		int id = ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName());
		return ((android.widget.TextView) app.current().findViewById(id)).getText().toString();
	}

	@Test
	public void savedProfileFieldsGoUpToTheServer() throws Exception {
		app.firstStart("rheum2014").tap("My Profile");
		app.type("etfirstname", "Ann").type("lastname", "Lee").type("email", "ann.lee@clinic.example").type("company", "Lakeview Clinic");
		app.tap("Save");
		// A complete save closes the profile and returns to the home screen.
		assertEquals(ScreenRenderer.class, app.current().getClass());
		JSONObject p = serverProfile();
		assertEquals("Ann", p.getString("first_name"));
		assertEquals("Lee", p.getString("last_name"));
		assertEquals("Lakeview Clinic", p.getString("company"));
		// the next sync keeps what was saved
		app.tap("Sync").tap("My Profile");
		// After a sync the form still shows the saved email, so the sync did not replace the
		// profile with older data.
		assertEquals("ann.lee@clinic.example", field("email"));
	}

	@Test
	public void anIncompleteProfileIsRefusedAndNotSent() throws Exception {
		app.firstStart("rheum2014").tap("My Profile").type("etfirstname", "Ann").tap("Save");
		assertEquals(MyProfile.class, app.current().getClass());
		// The form stays open with a message instead of closing.
		assertTrue(app.describe().contains("You must complete filling out your profile before leaving this activity."));
		// optString gives "" when the key is absent, so this passes whether the server holds no
		// first name or an empty one.
		assertEquals("", serverProfile().optString("first_name"));
	}

	@Test
	public void aPickedPictureIsUploadedWithTheProfile() throws Exception {
		// A 640x480 PNG is served for the picked image's content Uri through the shadow content
		// resolver.
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] bytes = png.toByteArray();
		Uri image = Uri.parse("content://media/external/images/media/7");
		shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(bytes));

		app.firstStart("rheum2014").tap("My Profile").tapView("profilePictureSelectButton");
		// The picker is an outside intent; answer() replies RESULT_OK with the image Uri, as a
		// gallery app would.
		Intent pick = app.lastOutside();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		app.answer(pick, Activity.RESULT_OK, new Intent().setData(image)).tap("Use");
		app.type("etfirstname", "Ann").type("lastname", "Lee").type("email", "ann.lee@clinic.example").tap("Save");
		// the picture goes up on its own thread
		String url = "";
		// Polls up to 100 times, 100 ms apart, about ten seconds, until the server records an
		// image url.
		for (int i = 0; i < 100 && url.isEmpty(); i++) {
			Thread.sleep(100);
			url = serverProfile().optString("profile_image_url");
		}
		// The stored url ends in .jpg even though a PNG was picked.
		assertTrue(url, url.endsWith(".jpg"));
	}

	/** The phone's contacts: one contact, Ann Lee. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Columns follow the caller's projection, and addRow needs as many values as there are
			// columns, so contact queries must ask for two columns and email or phone queries for
			// one.
			MatrixCursor c = new MatrixCursor(projection);
			String path = uri.getPath();
			if (path.equals("/contacts/1")) {
				c.addRow(new Object[] { "1", "Ann Lee" });
			} else if (path.equals("/data/emails") && "1".equals(args[0])) {
				c.addRow(new Object[] { "ann.lee@clinic.example" });
			} else if (path.equals("/data/phones") && "1".equals(args[0])) {
				c.addRow(new Object[] { "+1 555 0100" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aContactFillsTheProfile() {
		// Registers the provider under the contacts authority, so the app's contact queries reach
		// PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// A job title is typed first to show that the import clears fields the contact does not
		// fill.
		app.firstStart("rheum2014").tap("My Profile").type("jobtitle", "Nurse").tap("Import Profile").tap("Contacts");
		Intent pick = app.lastOutside();
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// The returned Uri's path is /contacts/1, the one PhoneContacts answers.
		app.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertEquals("Ann", field("etfirstname"));
		assertEquals("Lee", field("lastname"));
		assertEquals("ann.lee@clinic.example", field("email"));
		assertEquals("+1 555 0100", field("phone"));
		// the import starts the form afresh
		assertEquals("", field("jobtitle"));
	}

	/**
	 * Sends a GET when form is null and a url-encoded POST otherwise, then returns the response
	 * body as UTF-8 text, all outside the app.
	 */
	private static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void linkedInSignInThroughTheServerPageImportsTheProfile() throws Exception {
		app.firstStart("rheum2014").tap("My Profile").tap("Import Profile").tap("Linkedin");
		assertEquals(LinkedinLogin.class, app.current().getClass());
		WebView web = AppDriver.find(app.current().getWindow().getDecorView(), WebView.class);
		String url = AppDriver.page(web);
		// the web view's part: the server's sign-in form, sent, hands back to the app
		assertTrue(http(url, null).contains("<form"));
		String done = http(url, "first_name=Priya&last_name=Natarajan&email=pnatarajan%40lakeshore-med.example&company=Lakeshore+University+Hospital");
		// The reply holds a link ending in "://sync" that hands control back to the app; any
		// scheme is accepted.
		Matcher next = Pattern.compile("href=\"([^\"]*://sync)\"").matcher(done);
		assertTrue(done, next.find());
		// Following that link in the web view returns to the profile, which is then filled from
		// the submitted fields.
		app.openLink(web, next.group(1));
		app.settle();
		assertEquals(MyProfile.class, app.current().getClass());
		assertEquals("Priya", field("etfirstname"));
		assertEquals("Lakeshore University Hospital", field("company"));
	}

	@Test
	public void facebookSignInFillsTheProfileWithItsPicture() throws Exception {
		app.firstStart("rheum2014").tap("My Profile").tap("Import Profile").tap("Facebook");
		assertEquals(MyProfile.class, app.current().getClass());
		assertEquals("Grace", field("etfirstname"));
		assertEquals("Okafor", field("lastname"));
		assertEquals("http://www.facebook.example/grace.okafor", field("facebook"));
		// the account's picture, scaled as a picked one
		assertEquals(MyProfile.PROFILE_PIC_MAX_SIZE, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) app.current()
				.findViewById(com.talnora.android.followme.rheum2014.R.id.profilePictureSelectButton)).getDrawable()).getBitmap().getWidth());
		app.tap("Save");
		JSONObject p = serverProfile();
		assertEquals("Grace", p.getString("first_name"));
		assertEquals("grace.okafor@northside-rheum.example", p.getString("email"));
		// After saving, the Facebook account counts as linked.
		assertTrue(FacebookLogin.isLinked(ctx));
	}

	@Test
	public void thePrivacyPolicyOpensFromTheProfile() {
		app.firstStart("rheum2014").tap("My Profile").tap("Privacy Policy");
		assertEquals(PrivacyPolicy.class, app.current().getClass());
		assertTrue(app.describe().contains("other attendees see it only if you choose to publish it"));
		app.tap("Close");
		// Close returns to the profile rather than to the home screen.
		assertEquals(MyProfile.class, app.current().getClass());
	}
}
