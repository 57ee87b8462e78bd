/*
 * Runs the app's launch screen. It shows a sponsor or launch image, checks connectivity and free
 * storage, and may ask for a show abbreviation or group slug and an unlock login. It then starts a
 * SyncEngine sync and, once both the sync and a minimum display delay are over, opens a deep-link
 * URI, the dashboard or Main. Control runs onStart → connectivity callback → storage check →
 * showAbbreviationDialog or initializeApp → handleUnlock/checkUnlock or handleSync → SyncEngine
 * callbacks (progress methods, then syncDone) → launchMainActivity. syncDone and the delay timer
 * share launchNewActivity, syncFinished and artificialDelayTimer, so whichever of them finishes
 * last does the launch.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Implements both SyncEngine delegates so handleSync can register this activity for progress
 * updates (updateStatus, setMaxProgress, setCurrentProgress) and for the final syncDone call.
 */
public class LaunchScreen extends Activity implements SyncEngine.Delegate, SyncEngine.ProgressDelegate {
	
	/**
	 * Non-null only from scheduling in handleSync until the task runs and clears it, so syncDone
	 * reads null as "the minimum delay is over, or was never started".
	 */
	private Timer artificialDelayTimer;
	/**
	 * Fires one sponsor_resume_duration after handleSync to swap the launch image for the cached
	 * sponsor image.
	 */
	private Timer sponsorLaunchTimer;
	/**
	 * True only while a finished sync may still launch; each launch path clears it or checks it so
	 * only one of them starts the next activity.
	 */
	private boolean launchNewActivity;
	/**
	 * Set false at the start of handleSync and true in syncDone, so the delay timer knows whether
	 * to launch or to reveal the progress bar.
	 */
	private boolean syncFinished;
	/**
	 * Set to the current instance in onCreate and read by dialogs, callbacks and getContext, so it
	 * always refers to the most recently created LaunchScreen.
	 */
	static Context ctx;
	/**
	 * Refreshed from SyncEngine.isExhibitorDevice on every handleSync call.
	 */
	public static boolean isExhDevice= false;
	public static Context getContext(){
		return ctx;
	}
	/**
	 * Holds the bitmap shown by onResume's launch branch. onResume clears it before loading and
	 * onStop drops it. The sponsor branches use a local variable of the same name, so a sponsor
	 * bitmap is never stored here.
	 */
	static Bitmap scaledImage;
	/**
	 * Created in onResume; handleSync builds its own local Handler for the timer callbacks.
	 */
	private Handler handler;
	
	/**
	 * Called by SyncEngine when a sync ends. It records the slug flag, reloads map routes and may
	 * show an update dialog, which blocks the automatic launch. With a valid database and show
	 * record it refreshes caches, stores the latest alert id, pre-caches images and launches if
	 * the delay timer is gone. Otherwise it shows the non-cancelable error dialog.
	 */
	public void syncDone() {
		// Store the information for this abbrev/slug
		if (SyncEngine.slug(this)!=null && SyncEngine.slug(this).length()>0) {
			// Saves a true flag in "SlugPrefs", keyed by the current fm_abbreviation from "Prefs".
			// This happens only when a slug is set.
			android.content.SharedPreferences.Editor e = ctx.getSharedPreferences("SlugPrefs", 0).edit();
			e.putBoolean(ctx.getSharedPreferences("Prefs", 0).getString("fm_abbreviation", ""), true);
			e.commit();
		}
		
		
		// Both flags are set before any dialog; the update branch clears launchNewActivity again
		// at the end so neither the later block nor the timer launches behind the dialog.
		launchNewActivity = true;
		syncFinished = true;
		MapRouter.reloadRoutes();
		
		// Amazon installs never see the update prompt and go straight on to the cache and launch
		// steps.
		if (SyncEngine.isUpdateAvailable() && !SyncEngine.isAmazonInstall(this)) {
			// The required-update dialog has only a Download button and cannot be cancelled, so
			// from here the app never reaches launchMainActivity.
			if (SyncEngine.isUpdateRequired()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "updateRequiredTitle", "An update is required"));
				builder.setMessage(SyncEngine.localizeString(this, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"))
					   .setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        		Intent i;
					        	   
					        	   // Opens the market search for this package when
					        	   // checkIfMarketAccess is true; otherwise opens a web page built
					        	   // from the show abbreviation.
					        	   if (SyncEngine.checkIfMarketAccess(ctx)) {
					        		   i = new Intent(
					        					   Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:"+LaunchScreen.this.getPackageName()));
										startActivity(i);
					        	   }
					        	   else {
					        		   	i = new Intent(
					        					Intent.ACTION_VIEW, Uri.parse("http://m.vendor.example/"+SyncEngine.abbreviation(LaunchScreen.this)+"/android"));
					        		   	startActivity(i);
					        	   }
					           }			                
					       })
					   .setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				// The optional-update dialog differs from the required one by its Not Now button,
				// which launches the main activity directly.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "updatedAvailableTitle", "An update is available"));
				builder.setMessage(SyncEngine.localizeString(this, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"))
					   .setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   // See if there is a market in the phone
					        	   Intent i;
					        	   
					        	   if (SyncEngine.checkIfMarketAccess(ctx)) {
					        		   i = new Intent(
					        					   Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:"+LaunchScreen.this.getPackageName()));
										startActivity(i);
					        	   }
					        	   else {
					        		   	i = new Intent(
					        					Intent.ACTION_VIEW, Uri.parse("http://m.vendor.example/"+SyncEngine.abbreviation(LaunchScreen.this)+"/android"));
					        		   	startActivity(i);
					        	   }
					           }
					       })
					   .setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   // User cancelled the dialog
							   launchMainActivity();
							   dialog.cancel();
						   }
					   })
					   .setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			}
			// From now on only Not Now can launch, because both syncDone's launch check and the
			// timer test launchNewActivity.
			launchNewActivity = false;
		}
		
		// A valid database together with a show record means the sync left usable data. Otherwise
		// the error dialog is shown.
		if (FMDatabase.isValidDatabase(this) && SyncEngine.getShowRecord(this)!=null) {
			// Cached track and session-type data are reset because the sync may have replaced the
			// tables they were read from.
			FMDatabaseConveniences.resetTrackCache();
			FMDatabaseConveniences.resetCachedSessionType();	
			
			SQLiteDatabase db = FMDatabase.getDatabase(this);
			
			// Only when this sync downloaded updates: stores the serverId of the newest alert
			// whose date is earlier than now.
			if (SyncEngine.downloadedUpdates()) {
				// The date is compared in whole seconds; getTime() returns milliseconds, so 5,432
				// ms becomes the argument "5".
				Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[]{
						Long.toString((new Date()).getTime() / 1000L)
				});
				if (c.moveToFirst()) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
					SharedPreferences.Editor pedit = prefs.edit();
					pedit.putString("LatestAlertId", c.getString(0));
					pedit.commit();
				}
				c.close();
			}

			// Pre-caches every non-null place background image so later screens can load them from
			// the cache.
			Cursor c = db.rawQuery("SELECT backgroundImage FROM places", null);
			while(c.moveToNext()) {
				if (!c.isNull(0)) {
					ImageCaching.cacheURL(this, c.getString(0), null);
				}
			}
			c.close();
			JSONObject show =SyncEngine.getShowRecord(this);
			
			// The sponsor images are cached here for later launches, because onResume and
			// handleSync show a sponsor image only when ImageCaching already holds it.
			if (show.has("sponsor_launch_url")) {
				ImageCaching.cacheURL(this, show.optString("sponsor_launch_url"), null);
			}
			
			if (show.has("sponsor_logo_url")) {
				ImageCaching.cacheURL(this, show.optString("sponsor_logo_url"), null);
			}
			
			
			// Launch only once the artificial delay timer has already fired; otherwise the timer launches
			if (launchNewActivity && artificialDelayTimer == null) {
				// artificialDelayTimer is also null when handleSync skipped the delay because of
				// the no_delay extra, so in that case the launch happens right here.
				launchNewActivity = false;
				launchMainActivity();
			} else {
				// Also reached after an update dialog cleared launchNewActivity. Then neither this
				// method nor the timer launches, and the dialog buttons decide what happens.
				System.out.println("Sync finished, but timer appears to be alive");
			}
		} else {
			// Sync produced no usable data. OK closes the activity, and Email opens a mail draft
			// carrying the sync log before closing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "internetRequiredTitle", "Internet is required to initialize this app"));
			builder.setMessage(SyncEngine.localizeString(this, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."))
			.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The subject is the localized prefix plus the app name, and the body is a
					// prompt, blank lines, "Error Log" and SyncEngine.getSyncLog(). Each part is
					// Uri.encode'd before it goes into the mailto URI.
					i.setData(Uri.parse("mailto:support%2Bandroid@vendor.example?subject="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "Error Downloading Updates on Android for ")+LaunchScreen.this.getString(R.string.app_name))+"&body="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "If you have any information that may help us, please add a message before the error log")+":\n\n\n\n"+SyncEngine.localizeString(LaunchScreen.this, "Error Log")+":\n"+SyncEngine.getSyncLog()) ));
					startActivity(i);
					finish();
				}
			})
			.setCancelable(false);
			AlertDialog dlg = builder.create();
			dlg.show();
			// With syncFinished true and launchNewActivity false, a still-pending delay timer only
			// prints a message: it neither launches nor reveals the progress bar.
			syncFinished = true;
			launchNewActivity = false;
		}

		
	}
	
	/**
	 * Reached from syncDone, the delay timer or the Not Now button. It starts the alert alarm and
	 * background services, starts location updates when needed, then opens launch_uri or the
	 * dashboard or Main, and always finishes this activity.
	 */
	private void launchMainActivity() {
		// AlertBootReceiver.installed guards against installing the alarm twice.
		if (AlertBootReceiver.installed == false) {
			AlertBootReceiver.installAlarm(this);
		}
		DownloadsManager.startServiceIfNeeded(this);
		ConnectivityCheck.startServiceIfNeeded(this);
		// The location start is posted to the UI thread because the delay timer calls this method
		// from its own Timer thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// && binds tighter than ||, so updates start when (the database is valid AND some
				// place uses gps) OR the location provider reports a server-provided location.
				if (FMDatabase.isValidDatabase(LaunchScreen.ctx) && FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null) || (MapsLocationProvider.getInstance(LaunchScreen.ctx)).isLocationServerProvided()) {
					MapsLocationProvider.getInstance(LaunchScreen.ctx).startUpdatingLocation(true);
				}
			}
		});
		
		// Start either the dashboard screen renderer or the Main activity

		Bundle extras = this.getIntent().getExtras();
		
		// A launch_uri extra takes priority: FMUriLauncher handles the URI and neither the
		// dashboard nor Main is opened.
		if (extras != null && extras.containsKey("launch_uri")) {
			Uri uri = Uri.parse(extras.getString("launch_uri"));
			FMUriLauncher.launchUri(ctx, uri);
			
			finish();
		} else {		
			// The "screens" feature defaults to enabled, so the dashboard ScreenRenderer is the
			// normal target and Main is used only when the feature is switched off.
			if (SyncEngine.isFeatureEnabled(this, "screens", true)) {
				Intent sr = new Intent(this, ScreenRenderer.class);
				sr.putExtra("name", "dashboard");
				// CLEAR_TOP removes any activities above an existing dashboard instance instead of
				// stacking a new copy on top of them.
				sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(sr);
			
			} else {
				Intent main = new Intent(this, Main.class);
				main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(main);
			}
			
			finish();
		}
	}
	
    /**
     * Applies the same no-title and fullscreen window settings as onCreate each time a managed
     * dialog is prepared.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	
    }
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ctx is assigned first because the static getContext and later callbacks read it.
        // requestWindowFeature must run before setContentView, as Android requires.
        super.onCreate(savedInstanceState);
        ctx = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.launch_screen);
        
        
    }
    
    @SuppressLint("NewApi")
	public void onResume() {
    	super.onResume();
    	
    	FMApplication.disableStrictMode();

    	Bundle extras = this.getIntent().getExtras();
		// Same test as in onStart, which returns early in this case so no connectivity check or
		// sync starts.
		if (SyncEngine.slug(this).length() != 0 && (SyncEngine.abbreviation(this)==null || SyncEngine.abbreviation(this).length() ==0)) {
			Intent i = new Intent(this, Shell.class);
			if (extras != null && extras.containsKey("shellRefresh")) {
				i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
			}
			startActivity(i);
			finish();
		} else {

			JSONObject show = SyncEngine.getShowRecord(this, false, false);
			
			
			// handleSync creates its own local Handler rather than using this field.
			handler = new Handler();
			
			scaledImage = null;

			// Hiding the navigation bar needs API 14 or later, so older devices keep it visible.
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}

			ImageView image = (ImageView) findViewById(R.id.image);
			float screenWidth = getResources().getDisplayMetrics().widthPixels;
			float screenHeight = getResources().getDisplayMetrics().heightPixels;
			
			float bitmapWidth;
			float bitmapHeight;
			
			// The target size feeds only the bundled-resource decode. If the shorter side is under
			// 1152, the width becomes 1152 and the height width/height×1152; a 720×1280 screen
			// gives 1152×648. Otherwise the height becomes 2048; a 1536×2048 screen gives
			// 1536×2048.
			if (Math.min(screenWidth, screenHeight) < 1152) {
				bitmapWidth = 1152;
				bitmapHeight = screenWidth / screenHeight * bitmapWidth;
			} else {
				bitmapHeight = 2048;
				bitmapWidth = screenWidth / screenHeight * bitmapHeight;
			}

			// Set once a sponsor image is on screen, so the launch-image branch below is skipped.
			boolean gotSponsor = false;
			// First, let's see if we have the sponsor launch image for this and if so, that needs to be the launch screen
			if (extras != null && extras.containsKey("force_sync") && ImageCaching.imageForURL(this, show.optString("sponsor_launch_url"), false) != null) {
				Bitmap scaledImage = null;
				try {
					scaledImage = SyncEngine.fullScreenImage(this, "sponsor", show.optJSONObject("graphics"), false);
				} catch (Exception e) {
					// Exceptions and OutOfMemoryError are both reported silently to ACRA, and the
					// screen just keeps its current image.
					ACRA.getErrorReporter().handleSilentException(e);
				} catch (OutOfMemoryError e) {
					ACRA.getErrorReporter().handleSilentException(e);
				}

				if (scaledImage != null) {
					image.setScaleType(ScaleType.CENTER);
					image.setImageBitmap(scaledImage);
					UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
					
					gotSponsor = true;
				}
			}
			
			// No sponsor image was shown: try the server's "launch" graphic first and the bundled
			// launch_screen drawable second.
			if (!gotSponsor) {
				// Get the appropriate launch screen
				Utils.getDimensionsOfBitmapFromResource(this.getResources(), R.drawable.launch_screen);
			
				// Stays true for the server graphic, which is centred at its own size; the bundled
				// fallback clears it and is shown with CENTER_INSIDE.
				boolean centerAndCrop = true;
				try {
					scaledImage = SyncEngine.fullScreenImage(this, "launch", show.optJSONObject("graphics"), false);
				} catch (Exception e) {
					ACRA.getErrorReporter().handleSilentException(e);
				} catch (OutOfMemoryError e) {
					ACRA.getErrorReporter().handleSilentException(e);
				}

				if (scaledImage == null) {
					try {
						// Decoded with sampling toward the size computed above, to keep memory use
						// near the screen's scale.
						scaledImage = Utils.decodeSampledBitmapFromResource(this.getResources(), R.drawable.launch_screen, (int) bitmapWidth, (int) bitmapHeight);
						centerAndCrop = false;
					} catch (Exception e) {
						ACRA.getErrorReporter().handleSilentException(e);
					} catch (OutOfMemoryError e) {
						ACRA.getErrorReporter().handleSilentException(e);
					}
				}

				if (scaledImage != null) {
					if (centerAndCrop) {
						image.setScaleType(ScaleType.CENTER);
					} else {
						image.setScaleType(ScaleType.CENTER_INSIDE);
					}
					image.setImageBitmap(scaledImage);
				}
			}
		}
    }
    
    /**
     * Drops the static reference to the launch bitmap when the screen is no longer visible.
     */
    public void onStop() {
    	super.onStop();
    	
    	if (scaledImage != null) {
    		scaledImage = null;
    	}
    }
    
    /**
     * Starts the sync and sets the minimum display time. Unless the intent carries no_delay, it
     * schedules artificialDelayTimer and hides the progress view; with a cached sponsor image the
     * delay is doubled and the sponsor image replaces the launch image halfway through. It then
     * chooses a forced sync or an autosync.
     */
    public void handleSync() {
		Bundle extras = this.getIntent().getExtras();
		// Reset before any timer is scheduled, so a timer firing before syncDone reveals the
		// progress bar instead of launching.
		syncFinished = false;
		

		JSONObject show = SyncEngine.getShowRecord(this, false, false);
		boolean hasSponsorLaunch = false;
		
		if (show != null && show.has("sponsor_launch_url")) {
			Bitmap img = ImageCaching.imageForURL(this, show.optString("sponsor_launch_url"), false);
			if (img !=null) {
				hasSponsorLaunch = true;
			}
		}
		
		boolean hideProgress = false;
		// Created on the UI thread, so Runnables posted from the Timer threads run there and may
		// touch views.
		final Handler handler = new Handler();
		// No extras, or extras without no_delay, both mean the artificial delay applies.
		if (extras == null || extras.containsKey("no_delay") == false) {
			artificialDelayTimer = new Timer();
			hideProgress = true;

			// Runs on the Timer's thread. Clearing the field tells syncDone the delay is over. If
			// the sync already finished and is allowed to launch, the launch happens here; if the
			// sync is still running, the progress bar is revealed through the handler.
			artificialDelayTimer.schedule(new TimerTask() {
				public void run() {		
					artificialDelayTimer = null;
					if (syncFinished) {
						if (launchNewActivity) {
							launchMainActivity();						
							System.out.println("Launching main activity from timer");
						} else {
							System.out.println("Sync finished, but launchNewActivity is false");
						}						
					} else {
						// Show the hidden progress view
						System.out.println("Displaying progress bar...");
						// View changes must run on the UI thread, so the visibility change is
						// posted instead of being made on the Timer thread.
						handler.post(new Runnable() {
							public void run() {
								findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}, hasSponsorLaunch ? (long)  (SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 2 * 1000) : (long) (SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 1000));
			
			// Show the sponsor launch image if appropriate
		
			if (hasSponsorLaunch) {
				// Start the sponsor launch timer
				sponsorLaunchTimer = new Timer();
				
				// sponsor_resume_duration defaults to 1.5 s. With a sponsor image the delay timer
				// waits 1.5×2×1000 = 3000 ms and this one fires at 1500 ms, so each image stays on
				// screen for about half the wait. Without one the delay is 1500 ms.
				sponsorLaunchTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// The show record is read again when the timer fires rather than
								// captured, so it reflects any change made since handleSync.
								JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);
								if (show != null && show.has("sponsor_launch_url")) {
									ImageView image = (ImageView) LaunchScreen.this.findViewById(R.id.image);
									Bitmap scaledImage = null;
									try {
										scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "sponsor", show.optJSONObject("graphics"), false);
									} catch (Exception e) {
										ACRA.getErrorReporter().handleSilentException(e);
									} catch (OutOfMemoryError e) {
										ACRA.getErrorReporter().handleSilentException(e);
									}

									if (scaledImage != null) {
										image.setScaleType(ScaleType.CENTER);
										image.setImageBitmap(scaledImage);
										UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
									}
								}
							}
							
						});
					}
					
				}, (long) (SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 1000));
			}
		}
		
		// A forceSync flag in the "GCM" preferences forces a full sync just as the force_sync
		// extra does.
		SharedPreferences gcmPrefs = ShellUtils.getSharedPreferences(this, "GCM", 0);
		
		// The progress delegate is registered before the sync starts, so its first updates already
		// reach this activity.
		SyncEngine.setProgressDelegate(this, this);		
		isExhDevice=SyncEngine.isExhibitorDevice(this);
		if ((extras != null && extras.containsKey("force_sync")) || gcmPrefs.getBoolean("forceSync", false) ) {
			SyncEngine.sync(this, this, false);
		} else {
			SyncEngine.autosync(this, this, false);
		}
		
        // Hidden while the delay timer runs; the timer reveals it if the sync is still going. With
        // no_delay it is visible at once.
        LinearLayout progressView = (LinearLayout) findViewById(R.id.progress_view);
        if (hideProgress) {
        	progressView.setVisibility(View.INVISIBLE);
        } else {
        	progressView.setVisibility(View.VISIBLE);
        }
    }
    
	/**
	 * Shows a non-cancelable login dialog. Done and the enter key in either field both pass the
	 * field texts to checkUnlock, and Cancel finishes the activity.
	 */
	private void handleUnlock() {
        // Prompt for the username/password
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.unlock_dialog, null);
		TextView username = (TextView) textEntryView.findViewById(R.id.username);
		username.setHint(SyncEngine.localizeString(this, "Username"));
		
		TextView passcodeField = (TextView) textEntryView.findViewById(R.id.unlock_code);
		passcodeField.setHint(SyncEngine.localizeString(this, "Password"));		
		
		TextView.OnEditorActionListener exampleListener = new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent ke) {
				// Capture the enter-key
				if (actionId == EditorInfo.IME_NULL) {
					// The texts are read from the dialog views when the key is pressed, so each
					// attempt uses the current input.
					TextView tv = (TextView) textEntryView.findViewById(R.id.unlock_code);
					String code = tv.getText().toString();
					TextView tv1 = (TextView) textEntryView.findViewById(R.id.username);
					String username = tv1.getText().toString();

					checkUnlock(code, username);
				}
			
				// Returning false leaves the key event unconsumed, so the field's default handling
				// still runs after checkUnlock.
				return false;
			}
		};
		username.setOnEditorActionListener(exampleListener);
		passcodeField.setOnEditorActionListener(exampleListener);
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(SyncEngine.localizeString(this, "Login"))
        .setView(textEntryView)
        .setPositiveButton(SyncEngine.localizeString(this, "Done"), new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int whichButton) {
                                	  // Trigger a login
                                	  TextView tv = (TextView) textEntryView.findViewById(R.id.unlock_code);
                                	  String code = tv.getText().toString();
                                	  TextView tv1 = (TextView) textEntryView.findViewById(R.id.username);
                                	  String username = tv1.getText().toString();
                                	  
                                	  checkUnlock(code, username);
                                	  
                                  }
                              }
        )
        .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int whichButton) {
                                	  // Finish this activity
                                	  finish();
                                  }
                              }
        )
        .setCancelable(false)
        .create();
        
        dialog.show();
	}
	
	/**
	 * Sends a GET to the show's unlock endpoint with the URL-encoded code and username, and reads
	 * the whole body as JSON. A "result" of "OK" starts the sync and saves unlocked=true. Any
	 * other answer or any exception falls through to handleUnlock, so the login dialog returns
	 * until it succeeds or the user cancels.
	 */
	public void checkUnlock(String code, String username) {
		FMApplication.disableStrictMode();
		DefaultHttpClient httpClient = new DefaultHttpClient(); 
		try {
			HttpGet method = new HttpGet(new URI("https://m.vendor.example/"+SyncEngine.abbreviation(this)+"/unlock/"+Uri.encode(code)+"?username="+Uri.encode(username)));
			HttpResponse response =  httpClient.execute(method);
			InputStream in = response.getEntity().getContent();

			StringBuilder sb = new StringBuilder();

			byte[] buffer = new byte[1024];
			int len1 = 0;

			// Reads in 1024-byte chunks until read returns 0 or -1, appending each byte as one
			// char.
			while((len1 = in.read(buffer))>0) {
				for (int i=0; i<len1; i++) 
					sb.append((char)(buffer[i]));
			}
			String value = sb.toString();					
			

			// optString returns an empty string when "result" is missing, so a reply without it
			// counts as a failure.
			if (new JSONObject(value).optString("result").equals("OK")) {
				handleSync();

                SharedPreferences prefs;
				// The same choice of preferences is made in initializeApp: shell "Prefs" when a
				// slug is set, this activity's private preferences otherwise. Both places must
				// stay in step or the saved flag will not be found.
				if (SyncEngine.slug(this).length()>0) {
					prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
				} else {
					prefs = getPreferences(0);
				}
				
				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.putBoolean("unlocked", true);
				editPrefs.commit();
				return;
        	}
		} catch (Exception ex) {
		}
		// Reached on any failed check.
		handleUnlock();
	}
    
    /**
     * Treats the app as locked when the "locked" string resource is "true" or the "Prefs" flag
     * named by css4Key is set. A locked app with no saved unlock goes to the login dialog;
     * everything else goes straight to the sync.
     */
    private void  initializeApp() {
    	String css4Key = "locked";
        if (this.getResources().getString(R.string.locked).equals("true") || this.getSharedPreferences("Prefs", 0).getBoolean(css4Key, false) )  {
        	// Check for an existing KV pair
        	
        	SharedPreferences prefs;
			if (SyncEngine.slug(this).length()>0) {
				prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
			} else {
				prefs = getPreferences(0);
			}
			
			// Only the presence of the "unlocked" key is checked, not its value.
			if (!prefs.contains("unlocked")) {
        		// Prompt the user for the unlock code
        		handleUnlock();
        		
        	} else {
        		handleSync();
        	}
        	
        } else {
        	handleSync();
        }
        

    }
    
    /**
     * Skips all startup work in the slug-without-abbreviation case, because onResume hands that
     * case to Shell.
     */
    public void onStart() {
    	super.onStart();
    	
    	if (SyncEngine.slug(this).length()!=0 && (SyncEngine.abbreviation(this)==null || SyncEngine.abbreviation(this).length() ==0)) {
    		return;
    	}
    	// An empty Bundle replaces null extras, so the callback can call containsKey without a
    	// null check.
    	final Bundle extras = this.getIntent().getExtras()  != null ? this.getIntent().getExtras() : new Bundle();

    	// The result arrives later in a callback, and all further startup steps (dialogs, storage
    	// check, initializeApp) run from inside it.
    	ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			public void onConnectionDetermined(boolean connected, boolean captured) {
				// Called with whether or not there is an active internet connection
				if (!connected || captured) {
					// We're not connected, check for a valid database
					if (!FMDatabase.isValidDatabase(LaunchScreen.this) || SyncEngine.getShowRecord(LaunchScreen.this) == null || extras.containsKey("force_sync")) {
						boolean isUpdateDownload = false;
						
						// Existing data means this would have been an update rather than a first
						// download, so OK can open the dashboard instead of just closing the app.
						if (FMDatabase.isValidDatabase(LaunchScreen.this) && SyncEngine.getShowRecord(LaunchScreen.this) != null) {
							isUpdateDownload = true;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(LaunchScreen.this);
						
						
						if (isUpdateDownload) {
							builder.setTitle(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredUpdateTitle", "Internet is required to update this app"));
							builder.setMessage(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredUpdateMessage", "An error has occurred downloading data for this app. This app requires internet connectivity to download new data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
						} else {
							builder.setTitle(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredTitle", "Internet is required to initialize this app"));
							builder.setMessage(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
						}
						// Copied into a final local so the anonymous click listener can read it.
						final boolean z = isUpdateDownload;
						builder.setPositiveButton(SyncEngine.localizeString(LaunchScreen.this, "OK"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (z) {
									Intent i = new Intent(LaunchScreen.this, ScreenRenderer.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra("name", "dashboard");
									startActivity(i);
									finish();
								} else {
									finish();
								}
							}
						})
						.setNegativeButton(SyncEngine.localizeString(LaunchScreen.this, "Email"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse("mailto:support%2Bandroid@vendor.example?subject="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "Error Downloading Updates on Android for ")+LaunchScreen.this.getString(R.string.app_name))+"&body="+Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "If you have any information that may help us, please add a message before the error log")+":\n\n\n\n"+SyncEngine.localizeString(LaunchScreen.this, "Error Log")+":\n"+SyncEngine.getSyncLog()) ));
								startActivity(i);
								finish();
							}
						})
						.setCancelable(false);
						AlertDialog dlg = builder.create();
						dlg.show();
						return;
					}
				}

				final SharedPreferences prefs = ShellUtils.getSharedPreferences(LaunchScreen.this, "Profile", 0);

				// Required space is twice the database size minus the current local size

				long localSize = SyncEngine.getLocalDatabaseSize(LaunchScreen.this);
				// For a 100 MB remote database and 40 MB stored locally, this gives 100×2−40 = 160
				// MB required.
				long requiredSpace = SyncEngine.getDatabaseSize(LaunchScreen.this)*2 - localSize;

				// Goes on when there is enough space, or when the user has already dismissed the
				// storage warning once.
				if (SyncEngine.getStorageSpace() >= requiredSpace || prefs.getBoolean("storageNagSeen", false)) {
					// A null abbreviation means no show is chosen yet, so the user is asked to
					// pick one first.
					if (SyncEngine.abbreviation(LaunchScreen.this) == null) {
						showAbbreviationDialog();
					} else {
						initializeApp();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle("More storage space necessary");
					// Whole megabytes by integer division: 167,772,160 bytes is shown as 160 MB.
					builder.setMessage("Your phone is low on storage space. To use this application, please have a minimum of "+Long.toString(requiredSpace / 1024 / 1024)+" MB free on your device.");
					builder.setCancelable(false);
					builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					builder.setPositiveButton("Continue Anyways", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Remembered in "Profile" so the storage check at the start of this
							// callback lets future launches through.
							prefs.edit().putBoolean("storageNagSeen", true).commit();
							initializeApp();
						}
					});
					builder.show();
				}
			}
    	});

    }
     /**
      * Reuses the unlock_dialog layout, with the username field taking an abbreviation and the
      * unlock_code field a slug. setTransformationMethod(null) shows both as plain text. Exactly
      * one filled field is checked over HTTP before it is saved; an invalid entry or both fields
      * filled reopens this dialog.
      */
     public void showAbbreviationDialog() {
         View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
         ((TextView) textEntryView.findViewById(android.R.id.text1)).setText("Please enter which show abbreviation or group slug to use");
         
         final EditText etAbbr = (EditText) textEntryView.findViewById(R.id.username);
         etAbbr.setHint("Show Abbreviation");
         etAbbr.setTransformationMethod(null);
         
         final EditText etSlug = (EditText) textEntryView.findViewById(R.id.unlock_code);
         etSlug.setHint("Slug");
         etSlug.setTransformationMethod(null);
         
         AlertDialog dialog = new AlertDialog.Builder(ctx)
             .setTitle("Which Show (Leave blank for test-show2)")
             .setView(textEntryView)
             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int whichButton) {
     									SharedPreferences prefs = ShellUtils.getShellSharedPreferences(LaunchScreen.this, "Prefs", 0);
     									SharedPreferences.Editor editor = prefs.edit();
     									// Four cases: only an abbreviation, only a slug, both
     									// (rejected), or neither (default abbreviation).
     									if (etAbbr.getText().toString().length() > 0 && etSlug.getText().toString().length() == 0) {
     										CheckAbbreviationTask cat = new CheckAbbreviationTask("http://api.vendor.example/"+etAbbr.getText().toString()+"/data/currentVersion");
                                             // get() waits for the background check to finish,
                                             // then the saved value depends on its result.
                                             cat.execute();
                                             try {
                                                 if (cat.get()) {
             										// Underscores are stored as hyphens, so "abc_2014"
             										// is saved as "abc-2014".
             										editor.putString("fm_abbreviation", etAbbr.getText().toString().replace("_", "-"));
             										editor.commit();
             										initializeApp();
                                                 } else {                                               
     												Toast.makeText(ctx, "Invalid abbreviation", Toast.LENGTH_SHORT).show();
     												dialog.dismiss();
     												// The dialog is rebuilt from scratch, so the user
     												// starts again with empty fields.
     												showAbbreviationDialog();
                                                 }
                                             } catch (Exception e) {
                                                 e.printStackTrace();
                                             }
     									} else if (etSlug.getText().toString().length() > 0 && etAbbr.getText().toString().length() ==0) {
     										CheckAbbreviationTask cat = new CheckAbbreviationTask("https://m.vendor.example/groups/"+etSlug.getText().toString());
                                             cat.execute();
                                             try {                   	
                                                 if (cat.get()) {
             										editor.putString("fm_slug", etSlug.getText().toString());
             										editor.commit();
             										
             										// A slug-based setup continues in Shell, the same
             										// hand-off onResume makes when a slug is set without
             										// an abbreviation.
             										Intent i = new Intent(LaunchScreen.this, Shell.class);
             										startActivity(i);
             										finish();
                                                 } else {
     												Toast.makeText(ctx, "Invalid slug", Toast.LENGTH_SHORT).show();
     												dialog.dismiss();
     												showAbbreviationDialog();                                                      
                                                 }
                                             } catch (Exception e) {
                                                 e.printStackTrace();
                                             }
     									} else if (etSlug.getText().toString().length() > 0 && etAbbr.getText().toString().length() > 0) {
     										Toast.makeText(ctx, "Enter either an abbreviation or a slug.", Toast.LENGTH_SHORT).show();
     										dialog.dismiss();
     										showAbbreviationDialog();								                	
     									} else {
     										// With both fields empty a fixed default abbreviation
     										// is saved and startup continues.
     										editor.putString("fm_abbreviation", "test-show2");
     										editor.commit();
     										initializeApp();	
     									}

                                       }
                                   }
             )
             .create();
         
         dialog.show();
     }    
     
     /**
      * Returns true only when a GET to urlString answers HTTP 200. Any other status and any
      * exception, such as a malformed URL or a network error, give false.
      */
     private class CheckAbbreviationTask extends AsyncTask<Void, Void, Boolean> {
    	 String urlString;
 
         public CheckAbbreviationTask(String urlString) {
 			this.urlString = urlString;
 		}
 		
 		public Boolean doInBackground(Void... params) {
 	        Boolean b;
 			try {
 				URL url = new URL(urlString);
 				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
 	            connection.setRequestMethod("GET");
 	            connection.connect();
 	            int code = connection.getResponseCode();
 	            b = code == 200 ? true : false;
 			} catch (Exception e) {
 				b = false;
 			}
             
         	return b;
         }
     }
     
     

	/**
	 * Called by SyncEngine as the progress delegate to show the current sync step.
	 */
	public void updateStatus(String status) {
		TextView tv = (TextView) this.findViewById(R.id.status_text_view);
		tv.setText(status);
	}
	
	/**
	 * Sets the total that later setCurrentProgress values are measured against.
	 */
	public void setMaxProgress(int max) {
		ProgressBar pb = (ProgressBar) this.findViewById(R.id.progress);
		pb.setMax(max);
	}
	
	public void setCurrentProgress(int progress) {
		ProgressBar pb = (ProgressBar) this.findViewById(R.id.progress);
		pb.setProgress(progress);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Back does not leave the screen: it sets SyncEngine.cancelled and shows "Cancelling...".
		// super.onBackPressed is never called, so the activity is not finished here.
		SyncEngine.cancelled = true;
		updateStatus(SyncEngine.localizeString(this, "Cancelling..."));
	}
}
