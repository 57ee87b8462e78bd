package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.rheum2014.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: sets up crash reporting, gives code without a context the application
 * context, and keeps the map route the user asked for while the map screens come and go.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash)
public class FMApplication extends Application {

	private static Context context;
	/**
	 * Static, so it lasts only as long as the process.
	 */
	private static MapRoute route;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context, not an activity, so holding it keeps no screen alive. It is
		// null until this runs.
		context = getApplicationContext();
		ACRA.init(this);
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Allows network and disk access on the calling thread; the app loads images and data on the
	 * UI thread in places.
	 */
	public static void disableStrictMode() {
		// StrictMode exists from API 9. Older devices have no policy to relax.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
	}

	/**
	 * The route last shown on the map, or null.
	 */
	public static MapRoute getRoute() {
		return route;
	}

	public static void saveRoute(MapRoute r) {
		route = r;
	}
}
