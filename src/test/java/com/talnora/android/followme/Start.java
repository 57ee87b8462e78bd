package com.talnora.android.followme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: Android (here Robolectric) starts LaunchScreen against the stand-in server, then the steps run
 * one after the other, as a user would take them. After the start and after each step it prints the screen and
 * saves a picture of it as target/screen-N.png.
 *
 *   mvn test -Dtest=Start -Dsteps='type:Show Abbreviation=rheum2014;tap:OK;tap:Sessions'
 *
 * Steps, separated by ';': tap:TEXT (a view, list row, button in a list row or header, dialog button, action bar
 * button, menu item or page link showing it), type:FIELD=VALUE (FIELD is a hint or an id name), open:URI (an app
 * URI, as LaunchScreen's launch_uri opens it), back, restart (the app is closed and started again, keeping what it stored), press:TEXT (a long press
 * on a list row), hold:ID=MILLIS (a finger kept on the view with that id name), pull (pull to refresh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver().launch();
		show(app, 0, "start");
		String steps = System.getProperty("steps", "");
		int n = 0;
		for (String step : steps.split(";")) {
			if (step.trim().length() == 0) continue;
			String s = step.trim();
			if (s.startsWith("tap:")) {
				app.tap(s.substring(4));
			} else if (s.startsWith("type:")) {
				int eq = s.indexOf('=');
				app.type(s.substring(5, eq), s.substring(eq + 1));
			} else if (s.startsWith("press:")) {
				app.press(s.substring(6));
			} else if (s.startsWith("hold:")) {
				int eq = s.indexOf('=');
				app.hold(s.substring(5, eq), Long.parseLong(s.substring(eq + 1)));
			} else if (s.equals("pull")) {
				app.pull();
			} else if (s.startsWith("open:")) {
				app.open(s.substring(5));
			} else if (s.equals("back")) {
				app.back();
			} else if (s.equals("restart")) {
				app.restart();
			} else {
				throw new IllegalArgumentException("Unknown step: " + s);
			}
			show(app, ++n, s);
		}
	}

	private static void show(AppDriver app, int n, String step) throws Exception {
		System.out.println("=== " + n + ". " + step + "\n" + app.describe());
		app.shot("target/screen-" + n + ".png");
	}
}
