/*
 * Decides whether network work can go ahead, in two stages. First it checks the device's active
 * network. Then, when a show record exists and autoCheckCapturedWifi is on, CapturedWifiTask
 * fetches a fixed JSON URL to tell real internet access from a Wi-Fi network that blocks traffic.
 * The probe's result and finish time are kept in static fields and reused until the timeout
 * passes. Callers that arrive while a probe is pending or running are queued in the listener lists
 * and notified together in onPostExecute. The Service part only records whether an instance is
 * running.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ConnectivityCheck extends Service {
	
	
	/**
	 * The probe counts as connected only if this JSON response carries a true boolean field read
	 * in doInBackground.
	 */
	private static final String URL = "https://static.vendor.example/testconnection.json";
	
	/**
	 * Both lists are created by clearListeners before the first probe starts, so they exist
	 * whenever a task does.
	 */
	private static List<ConnectivityDeterminedListener2> listeners2;
	
	private static List<ConnectivityDeterminedListener> listeners;

	/**
	 * Set in onStart and cleared in onDestroy.
	 */
	static ConnectivityCheck runningService; //singleton instance of this service
	static boolean sRunning = false;
	
	/**
	 * Null until the first probe finishes, so the first timeout check always reports expired.
	 */
	private static Date lastCheck;
	
	private static boolean deviceConnectivity;
	
	/**
	 * The last probe's outcome, reused until hasTimeoutExpired is true again.
	 */
	private static boolean cachedResult;
	private static CapturedWifiTask capturedWifiTask;

	/**
	 * Called only on success; on failure a dialog is shown instead and the listener is never
	 * called.
	 */
	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}
	
	/**
	 * wifiCaptured is true when the device has a network but the probe failed.
	 */
	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean deviceIsConnected, boolean wifiCaptured);
	}
	
	public static void isConnected(Context ctx, ConnectivityDeterminedListener listener) {
		
		// First, check device connectivity
		deviceConnectivity = deviceNetworkCheck(ctx);
		
		if (!SyncEngine.showRecordExists(ctx) || !SyncEngine.isFeatureEnabled(ctx, "autoCheckCapturedWifi", false) || !deviceConnectivity) {
			if (deviceConnectivity) {
				// Device is connected, and either the show is not loaded or the feature is switched off.
				listener.onConnectionEstablished();
			} else {
				// When the device is offline the listener is not called; only the dialog appears.
				showConnectivityRequiredDialog(ctx);
			}
			
		} else {
			// Check to see if it needs to actually hit the URL
			if (hasTimeoutExpired(ctx)) {
				// A task that has not finished is pending or running, so the new listener joins
				// that probe instead of starting a second one.
				if (capturedWifiTask != null && capturedWifiTask.getStatus() != AsyncTask.Status.FINISHED) {
					if (capturedWifiTask.getStatus() == AsyncTask.Status.RUNNING || capturedWifiTask.getStatus() == AsyncTask.Status.PENDING) {
						addListener(listener);
					}
				} else {
					// Fresh lists drop any listeners left over before the new probe is queued.
					clearListeners();
					addListener(listener);
					capturedWifiTask = new CapturedWifiTask(ctx, true);
					capturedWifiTask.execute();
				}
				
			} else {
				// Since not expired, result was saved, use it.
				if (cachedResult) {
					listener.onConnectionEstablished();
				} else {
					// A cached failure shows the dialog without calling the listener.
					showCapturedWifiDialog(ctx);
				}
			}
		}
	}
	
	/**
	 * Unlike the other overload, listener2 always gets an answer: (deviceConnectivity, false) when
	 * no probe applies, otherwise (true, !cachedResult) from the cache or the probe.
	 */
	public static void isConnected(Context ctx, ConnectivityDeterminedListener2 listener2) {
		
		// First, check device connectivity
		deviceConnectivity = deviceNetworkCheck(ctx);
		
		if (!SyncEngine.showRecordExists(ctx) || !SyncEngine.isFeatureEnabled(ctx, "autoCheckCapturedWifi", false) || !deviceConnectivity) {
			// Either the show is not loaded, the feature is switched off or 
			// the device network connection was unavailable.
			
			listener2.onConnectionDetermined(deviceConnectivity, false);
					
			
		} else {
			// Check to see if it needs to actually hit the URL
			if (hasTimeoutExpired(ctx)) {
				if (capturedWifiTask != null && capturedWifiTask.getStatus() != AsyncTask.Status.FINISHED) {
					if (capturedWifiTask.getStatus() == AsyncTask.Status.RUNNING || capturedWifiTask.getStatus() == AsyncTask.Status.PENDING) {
						addListener(listener2);
					}
				} else {
					clearListeners();
					addListener(listener2);
					capturedWifiTask = new CapturedWifiTask(ctx, true);
					capturedWifiTask.execute();
				}
				
			} else {
				// Since not expired, result was saved, use it.
				listener2.onConnectionDetermined(true, !cachedResult);
			}
		}
	}
	
	/**
	 * The timeout in seconds is read through localizeString, defaulting to "60", and parseInt
	 * throws on a non-numeric value. For example, with a 60-second timeout, 45 s after the last
	 * probe gives not expired and 61 s gives expired. Since toSeconds truncates, 60.9 s still
	 * counts as 60, not expired.
	 */
	private static boolean hasTimeoutExpired(Context ctx) {
		// Default 60 seconds
		long timeout = Integer.parseInt(SyncEngine.localizeString(ctx, "autoCheckCapturedTime", "60"));
		
		boolean result = true;
		if (lastCheck != null) {
			Date now = new Date();
			long diffInMillis = now.getTime() - lastCheck.getTime();
			long diff = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
			
			if (diff <= timeout) {
				result = false;
			}
		}
		
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Starts the service only if no instance has reached onStart yet.
	 */
	public static void startServiceIfNeeded(final Context ctx) {
		if (!isRunning()) {
			Thread t = new Thread() {
				@Override
			    public void run() {
					ctx.startService(new Intent(ctx, ConnectivityCheck.class));
			    }
			};

			t.run();
		}
	}
	
	public static boolean isRunning() {
		return sRunning;
	}

	public void onStart(Intent i, int startId) {
		
		super.onStart(i, startId);
		sRunning = true;
		runningService = this;
	}

	@Override
	public void onDestroy() {
		sRunning = false;
		runningService = null;
		super.onDestroy();
	}
	
	/*******************************************************************************
	 * Captured WiFi check
	 *******************************************************************************/
	
	private static void clearListeners() {
		listeners = new ArrayList<ConnectivityDeterminedListener>();
		listeners2 = new ArrayList<ConnectivityDeterminedListener2>();
	}
	
	private static void addListener(ConnectivityDeterminedListener listener) {
		listeners.add(listener);
	}
	
	private static void addListener(ConnectivityDeterminedListener2 listener2) {
		listeners2.add(listener2);
	}
	
	/**
	 * First-type listeners are called only on success, listener2 callers always. The lists are
	 * then emptied, so each queued listener is called once per probe.
	 */
	private static void notifyListeners() {
		if (cachedResult) {
			for (ConnectivityDeterminedListener listener : listeners) {
				listener.onConnectionEstablished();
			}
		}
		for (ConnectivityDeterminedListener2 listener2 : listeners2) {
			listener2.onConnectionDetermined(true, !cachedResult);
		}
		clearListeners();
	}
	
	private static class CapturedWifiTask extends AsyncTask<Void, Void, Boolean>
	{
		private boolean showDialog;
		private Context ctx;
		private ProgressDialog pd;
		
		public CapturedWifiTask(Context ctx, boolean showDialog) {
			this.ctx = ctx;
			this.showDialog = showDialog;
		}
		
		public void onPreExecute() {
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Please Wait"), SyncEngine.localizeString(ctx, "Please wait..."), false);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Get the URL
			boolean connected = false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new java.net.URL(URL).openConnection();
				// Connect and read each give up after 5 seconds.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestMethod("GET");
				connection.addRequestProperty("Content-Type", "application/json");
				connection.setDoInput(true);
				
				connection.connect();
				
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader ( new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String oneLine;
				while ((oneLine = reader.readLine()) != null) {
					text.append(oneLine);
					text.append('\n');
				}
				System.out.println(text.toString());
				
				JSONObject json = new JSONObject(text.toString());
				// optBoolean gives false for a missing or non-boolean field. Any exception, such
				// as a timeout or a body that is not JSON, also leaves connected false.
				connected = json.optBoolean("iscoreapps");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return connected;
		}
		
		public void onPostExecute(Boolean result) {
			// Both callers pass showDialog true, so the progress dialog is dismissed whenever it
			// is still showing.
			if (showDialog && pd != null && pd.isShowing()) pd.dismiss();
			
			cachedResult = result;
			// Save current Date
			lastCheck = new Date();
			
			// The captured-Wi-Fi dialog is shown only for first-type listeners; listener2 callers
			// get wifiCaptured and decide for themselves.
			if (!result && !listeners.isEmpty()) {
				showCapturedWifiDialog(ctx);
			}
			
			notifyListeners();
		}
		

		
	}
	
	/**
	 * False when there is no active network or when it is not connected or not available.
	 */
	private static boolean deviceNetworkCheck (Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		
		if (i != null) {
			if (!i.isConnected()) return false;
			if (!i.isAvailable()) return false;
		} else {
			return false;
		}
		return true;
	}
	
	public static void showConnectivityRequiredDialog (Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"));
		builder.setMessage(SyncEngine.localizeString(ctx, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
		builder.setCancelable(true);
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private static void showCapturedWifiDialog (Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "onCapturedWifiTitle", "Unable to connect to server"));
		builder.setMessage(SyncEngine.localizeString(ctx, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
		builder.setCancelable(true);
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}


}
