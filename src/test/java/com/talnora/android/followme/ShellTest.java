package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;

import com.talnora.android.followme.rheum2014.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The multi-show shell: a group slug at the first start, the list of its shows, a show's detail, switching shows. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	private static final String RHEUM2014 = "Sample Rheumatology Meeting 2014";
	private AppDriver app;
	/**
	 * The application context is shared across activities, so the file paths and install checks
	 * below do not depend on which screen is open.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		app = new AppDriver();
		StandInServer.reset();
	}

	private AppDriver slugStart() {
		app.launch().type("Slug", "rheumgroup");
		return app.tap("OK");
	}

	/** The list as the screen shows it, from its first section header on. */
	private String list() {
		String screen = app.describe();
		int start = screen.indexOf("row: Installed Shows");
		if (start < 0) start = screen.indexOf("row: Upcoming Shows");
		// If neither header is on screen, start stays -1 and substring throws, so a missing list
		// fails the test at once.
		return screen.substring(start);
	}

	private AppDriver install(String show) {
		return app.tap(show).tap("Download");
	}

	@Test
	public void aGroupSlugOpensTheShellWithTheGroupsShowsInSections() {
		slugStart();
		assertEquals(Shell.class, app.current().getClass());
		String list = list();
		// the featured 2014 meeting is past, so it goes with the past shows
		assertTrue(list, list.matches("(?s)row: Upcoming Shows\n  row: Test Show 2 \\|[^\n]*\n  row: Past Shows\n  row: " + RHEUM2014
				+ " \\|[^\n]*\n  row: Sample Rheumatology Meeting 2013 \\|.*"));
		SimpleSectionAdapter<FMShow> adapter = ((Shell) app.current()).sectionAdapter;
		// the header is drawn in the group's upcomingShowColor, the row shows the show's downloaded icon
		assertEquals(0xFF2E7D32, ((GradientDrawable) adapter.getView(0, null, null).getBackground()).getColors()[0]);
		ImageView icon = (ImageView) adapter.getView(1, null, null).findViewById(R.id.button);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aWrongSlugIsRefused() {
		app.launch().type("Slug", "nosuchgroup").tap("OK");
		assertEquals("Invalid slug", ShadowToast.getTextOfLatestToast());
		assertEquals(LaunchScreen.class, app.current().getClass());
		assertTrue(app.describe().contains("Which Show"));
	}

	@Test
	public void aSearchNarrowsTheShows() {
		slugStart().type("Search", "york");
		String list = list();
		assertTrue(list, list.contains("Test Show 2"));
		// Both past shows in this group are titled Meeting 20xx. Excluding that text and the Past
		// Shows header shows that the search removed the whole past section.
		assertFalse(list, list.contains("Past Shows") || list.contains("Meeting 20"));
	}

	@Test
	public void pullToRefreshReloadsTheShowsFromTheServer() {
		slugStart();
		install(RHEUM2014).back().back();
		// The number before the title is the installed show's unread alert count. Adding one alert
		// on the server and pulling must raise it from 4 to 5.
		assertTrue(list(), list().contains("row: 4 | " + RHEUM2014));
		StandInServer.bumpRevision("rheum2014", "INSERT INTO conferenceAlerts (serverId, date, status, description, android) VALUES (?, ?, ?, ?, 1)",
				"alert-new", 1413900000, "Shuttle times", "Buses leave every 15 minutes.");
		app.pull();
		assertTrue(list(), list().contains("row: 5 | " + RHEUM2014));
	}

	@Test
	public void aShowsDetailDownloadsItAndOpensItsDashboard() {
		slugStart().tap(RHEUM2014);
		String detail = app.describe();
		assertTrue(detail, detail.contains("Download") && detail.contains("Est. Download Size: 2.1 MB") && detail.contains("Featured"));
		app.tap("Download");
		assertEquals(ScreenRenderer.class, app.current().getClass());
		assertTrue(app.describe().contains("Title: " + RHEUM2014));
		app.back().back();
		String list = list();
		// installed and featured, it is listed once, with its unread alerts
		assertTrue(list, list.startsWith("row: Installed Shows\n  row: 4 | " + RHEUM2014));
		// The title's first and last positions are equal only if it appears once. Being both
		// installed and featured must not list it twice.
		assertEquals(list, list.indexOf(RHEUM2014), list.lastIndexOf(RHEUM2014));
		app.tap(RHEUM2014);
		assertTrue(app.describe().contains("Open") && app.describe().contains("Installed"));
	}

	@Test
	public void aSecondShowIsInstalledBesideTheFirstAndEitherOpens() {
		slugStart();
		install(RHEUM2014).back().back();
		install("Test Show 2");
		assertEquals(Main.class, app.current().getClass());
		app.back().back();
		String list = list();
		// The second install keeps the first: both shows are under Installed Shows, in this order,
		// before the past section.
		assertTrue(list, list.matches("(?s)row: Installed Shows\n  row: 4 \\| " + RHEUM2014 + " \\|[^\n]*\n  row: Test Show 2 \\|[^\n]*\n  row: Past Shows.*"));
		// back to the first show: its own configuration and data, not the second's
		app.tap(RHEUM2014).tap("Open");
		assertEquals(ScreenRenderer.class, app.current().getClass());
		assertTrue(app.describe().contains("Title: " + RHEUM2014));
	}

	@Test
	public void aLinkToAnInstalledShowSwitchesToThatShow() {
		slugStart();
		install(RHEUM2014).back().back();
		install("Test Show 2");
		app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("rheum2014://exhibitor?exhibitor=ex-medix")));
		assertEquals(ScreenRenderer.class, app.current().getClass());
		assertTrue(app.describe().contains("Title: " + RHEUM2014));
		// Following the rheum2014 link makes that show the current abbreviation again, even though
		// Test Show 2 was installed last.
		assertEquals("rheum2014", SyncEngine.abbreviation(ctx));
	}

	@Test
	public void uninstallRemovesTheShowWithItsData() {
		slugStart();
		install("Test Show 2").back().back();
		File db = FMDatabase.getDatabasePath(ctx);
		assertTrue(db.exists());
		// press is a long press on the row, which offers Uninstall, and Yes confirms it.
		app.press("Test Show 2").tap("Uninstall").tap("Yes");
		assertTrue(list(), list().startsWith("row: Upcoming Shows\n  row: Test Show 2"));
		assertFalse(ShellUtils.isShowInstalled(ctx, "test-show2"));
		// Uninstalling removes the show's database file and its folder under the files directory,
		// and the show returns to Upcoming Shows.
		assertFalse(db.exists());
		assertFalse(new File(ctx.getFilesDir(), "test-show2").exists());
	}

	@Test
	public void aShowInPreviewNeedsItsCodeAndAWrongOneIsRefused() throws Exception {
		slugStart();
		// the group gives the show a preview code (this device's own copy of the group's answer)
		File shell = new File(ctx.getFilesDir(), "shell.json");
		JSONObject group = new JSONObject(new String(Files.readAllBytes(shell.toPath()), StandardCharsets.UTF_8));
		JSONArray shows = group.getJSONArray("shows");
		for (int i = 0; i < shows.length(); i++) {
			// Only test-show2 gets the in_preview value. The other shows in the saved group answer
			// are written back unchanged.
			if (shows.getJSONObject(i).getString("abbreviation").equals("test-show2")) shows.getJSONObject(i).put("in_preview", "code-from-the-group");
		}
		Files.write(shell.toPath(), group.toString().getBytes(StandardCharsets.UTF_8));
		// the app reads its copy again after writing it, as its sync does
		ReflectionHelpers.setStaticField(ShellUtils.class, "shellData", null);

		app.tap("Test Show 2").tap("Coming Soon");
		assertEquals(ShowDetail.class, app.current().getClass());
		// Holding the show icon for 5000 ms is what opens the preview-code prompt on the detail
		// screen.
		app.hold("show_icon", 5000);
		assertTrue(app.describe().contains("Preview code required"));
		app.type("Code", "guess").tap("OK");
		assertTrue(app.describe().contains("Incorrect Preview Code"));
		app.tap("OK");
		assertEquals(ShowDetail.class, app.current().getClass());
		// After the wrong code and its dismissal the detail stays open and nothing is installed.
		assertFalse(ShellUtils.isShowInstalled(ctx, "test-show2"));
	}

	@Test
	public void aLockedShowAsksForItsLoginAndTheServerRefusesIt() {
		slugStart().tap("Sample Rheumatology Meeting 2012");
		assertTrue(app.describe().contains("Locked"));
		app.tap("Download");
		assertTrue(app.describe().contains("Login"));
		app.type("Username", "member").type("Password", "1234").tap("Done");
		// The login prompt is still shown after Done, so the credentials were refused. The null
		// database confirms no show data was created.
		assertTrue(app.describe().contains("Login"));
		assertNull(FMDatabase.getDatabase(app.current()));
		app.tap("Cancel");
		assertEquals(ShowDetail.class, app.current().getClass());
		assertFalse(ShellUtils.isShowInstalled(ctx, "rheum2012"));
	}

	@Test
	public void withoutInternetTheFirstShellStartTellsSoAndCloses() {
		app.launch().type("Slug", "rheumgroup");
		// The network is removed after the slug is typed but before OK, so the missing connection
		// is seen only when the shell starts.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.tap("OK");
		assertTrue(app.describe().contains("Internet is required to initialize this app"));
		app.tap("OK");
		// After the message is dismissed, no activity is current, meaning the app closed.
		assertNull(app.current());
	}
}
