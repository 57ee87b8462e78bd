/*
 * Turns device GPS and network fixes, and optionally server-reported Wi-Fi positions, into points
 * on venue floor maps and passes them to one listener. Android fixes reach onLocationChanged and
 * move to a background thread. There getMapCoordinateFrom projects each fix onto a place map using
 * the two nearest reference points. considerNewLocation and reportNewLocation then filter it,
 * update bestLocation, notify the listener on the UI thread and log it. When server positions are
 * enabled, a timer runs GetServerLocationTask every 10 seconds, and its JSON joins the same filter
 * through newServerLocationReported. A second timer clears bestLocation once no fix of either kind
 * has arrived within the clear timeout.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.PlaceGPSPoint;
import com.talnora.android.followme.DataTypes.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MapsLocationProvider implements LocationListener {
  private LocationManager mLocationManager;
  private ArrayList<PlaceGPSPoint> referencePoints;
  private ArrayList<Place> gpsPlaces;
  /**
   * Shared instance created lazily by getInstance; the context passed on that first call is the
   * one kept for the life of the process.
   */
  static MapsLocationProvider instance;
  /**
   * Read once in init from the "locationServerProvided" feature flag; when true,
   * startUpdatingLocation also polls the server.
   */
  boolean hasServerProvided;
  private Location mOldLocation;
  private PlaceGPSPoint closestPointToCurrentLoc;
  /**
   * Created in the constructor with no looper argument, so posted work runs on the thread that
   * constructed the provider; timer callbacks use it to get off the timer thread.
   */
  private Handler mHandler;
  private Timer mTimer;
  private Context mContext;
  public MapLocationChanged mListener;
  private Location mCurrentLMLoc;
  private MapLocation mCurrentGPSLocation;
  private MapLocation mCurrentWifiLocation;
  /**
   * Set on every Android fix, even one that maps to no place, and read by clearLocation and by the
   * staleness rule in considerNewLocation.
   */
  private Date mLastGPSTime;
  /**
   * Set on every non-null server response, even one whose place is unknown, before the place
   * lookup can reject it.
   */
  private Date mLastWifiTime;
  /**
   * Most accurate reported fix since the last clear; a new fix replaces it when its accuracy value
   * is equal or lower.
   */
  private MapLocation bestLocation;
  private Timer mClearTimer;
  
  /**
   * Minimum interval in milliseconds between provider updates when battery saving is off;
   * NINETY_SECONDS is the interval when it is on.
   */
  public static long ONE_SECOND  = 1000;
  public static long NINETY_SECONDS  = 90000;
  
  public interface MapLocationChanged {
    void newLocation(MapLocation location);
  }
  
  public static MapsLocationProvider getInstance(Context ctx) {
    if (instance == null) {
      instance = new MapsLocationProvider(ctx);
    }
    return instance;
  }
  
  /**
   * Fetches this device's server-side position as JSON off the main thread. Any failure (network,
   * HTTP or parse) leaves the result null, which newServerLocationReported ignores.
   */
  public static class GetServerLocationTask extends AsyncTask<Void, Void, JSONObject> {
    Context mContext;
    
    public GetServerLocationTask(Context ctx)
    {
      mContext = ctx;
    }
    
    protected JSONObject doInBackground(Void... nothing) {
      
      JSONObject response = null;
      
      try {
          SharedPreferences prefs = mContext.getSharedPreferences("Prefs", 0);
          // Device identifier sent as the fmid query parameter; an empty string is sent when none
          // is stored.
          String fmid = prefs.getString("FMID", "");
          URL u = new URL("https://m.eventapp.example/" + SyncEngine.abbreviation(mContext)
                  + "/deviceLocation?fmid=" +  fmid);
          HttpURLConnection c = (HttpURLConnection) u.openConnection();
          c.setConnectTimeout(10000);
          c.setReadTimeout(60000);
          c.setRequestMethod("GET");
          c.connect();
          
          StringBuilder sb = new StringBuilder();
          
          InputStream in = c.getInputStream();
          
          BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
          String readLine = "";
          while ( (readLine = br.readLine() ) != null) {
            sb.append(readLine);
          }
          
          response = new JSONObject(sb.toString());
          
      } catch (Exception e)  {
      }
      
      return response;
    }
    
    protected void onPostExecute(JSONObject json) {
      // Routes the response back through the shared instance, on the main thread, because
      // newServerLocationReported is private instance state.
      MapsLocationProvider.getInstance(mContext).newServerLocationReported(json);
    }
  }

  public MapsLocationProvider(Context ctx)
  {
    mContext = ctx;
    // mContext is set before init because reloadPositionalPoints queries the database with it.
    init(ctx);
    mHandler = new Handler();
  }
  
  public void init(Context ctx)
  {
    mLocationManager = (LocationManager) ctx.getSystemService(ctx.LOCATION_SERVICE);
    reloadPositionalPoints();
    hasServerProvided = SyncEngine.isFeatureEnabled(ctx, "locationServerProvided", false);
  }
  
  /**
   * Calling this again cancels and replaces both timers, so repeated calls do not stack polling.
   */
  public void startUpdatingLocation(boolean batterySaver) {
    if (hasServerProvided) {
      if (mTimer != null) {
        mTimer.cancel();
      }
      mTimer = new Timer();
      // Starts immediately (delay 0) and repeats every 10000 ms; the post is needed because
      // AsyncTask.execute is meant to be called from the main thread.
      mTimer.scheduleAtFixedRate(new TimerTask() {
        public void run() {
          mHandler.post(new Runnable() {
            public void run() {
              new GetServerLocationTask(mContext).execute();
            }
          });
        }
      }, 0, 10000);
    }
    
    if (mClearTimer != null) {
      mClearTimer.cancel();
    }
    mClearTimer = new Timer();
    // The period comes from "locationClearTimeout" in seconds; the cast truncates before
    // multiplying, so 30.5 becomes 30 and gives 30000 ms.
    mClearTimer.scheduleAtFixedRate(new TimerTask() {
      public void run() {
        clearLocation();
      }
    }, 0, (int) SyncEngine.positiveFloatNamed(mContext, "locationClearTimeout", 30f) * 1000);
    
    // GPS
    if (FMDatabase.queryHasResults(mContext, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null)) {
      // Android updates are requested only if at least one place uses GPS positioning, and then
      // from both GPS and network providers with a 1 m minimum distance.
      if (batterySaver) {
        mLocationManager.requestLocationUpdates (
          LocationManager.GPS_PROVIDER, NINETY_SECONDS, 1, this);
        mLocationManager.requestLocationUpdates (
                LocationManager.NETWORK_PROVIDER, NINETY_SECONDS, 1, this);
      } else {
        mLocationManager.requestLocationUpdates (
          LocationManager.GPS_PROVIDER, ONE_SECOND, 1, this);
        mLocationManager.requestLocationUpdates (
                LocationManager.NETWORK_PROVIDER, ONE_SECOND, 1, this);
      }
    }
  }
  
  /**
   * Runs on the clear timer's thread. It does nothing before the first fix. Otherwise, with the
   * default 30 s timeout, a newest fix 31 s old drops bestLocation and the listener receives null.
   */
  public void clearLocation() {
    Date mostRecent = getMostRecentDate();
    
    Date now = new Date();
    
    if (mostRecent == null) {
      return;
    }
    
    if (now.getTime() - mostRecent.getTime() >= (int) SyncEngine.positiveFloatNamed(mContext, "locationClearTimeout", 30f) * 1000) {
      bestLocation = null;
      mHandler.post(new Runnable() {
        public void run() {
          if (mListener != null) {
            mListener.newLocation(null);
          }
        }
      });
    }
  }
  
  /**
   * Requires startUpdatingLocation to have run first, since mClearTimer is dereferenced without a
   * null check.
   */
  public void stopUpdatingLocation() {
    if (mTimer != null) {
      mTimer.cancel();
    }
    mClearTimer.cancel();
    mLocationManager.removeUpdates(this);
  }

  /**
   * Rejects fixes whose accuracy radius in metres exceeds "gpsAccuracyThreshold" (default 100). It
   * then tries each GPS place in load order with longitude as x and latitude as y, and returns the
   * first place whose bounds contain the projection.
   */
  public MapLocation mapCoordinateFromLocation(Location location) {
    if (location.getAccuracy() > SyncEngine.positiveFloatNamed(mContext, "gpsAccuracyThreshold", 100f)) {
      return null;
    }
    
    Iterator<Place> iter = gpsPlaces.iterator();
    
    while (iter.hasNext()) {
      Place p = iter.next();
      MapLocation m = getMapCoordinateFrom(location.getLongitude(), location.getLatitude(), p);
      if (m != null) {
        return m;
      }
    }
    
    return null;
  }
  
  /**
   * Maps a longitude/latitude pair into place p's map coordinates with a rotation, scale and
   * translation anchored at the nearest reference point. It returns null when p has fewer than two
   * reference points or the result falls outside the place bounds.
   */
  public MapLocation getMapCoordinateFrom(double x, double y, Place p) {
    PlaceGPSPoint[] closestPoints = new PlaceGPSPoint[pointsToConsider];
    // Holds two entries, so it must stay the same length as pointsToConsider.
    float[] closestPointDistances = { Float.MAX_VALUE, Float.MAX_VALUE };
    
    Iterator<PlaceGPSPoint> iter = referencePoints.iterator();
    
    while (iter.hasNext()) {
      PlaceGPSPoint pt = iter.next();
      // Only reference points belonging to the place being tested are ranked.
      if (!(pt.placeId.equals(p.serverId))) { continue; }
      float distance = (float) Math.sqrt((x - pt.actualCoordinateX) * (x - pt.actualCoordinateX) + (y - pt.actualCoordinateY) * (y - pt.actualCoordinateY));
      // Insertion into a list kept sorted by distance: the first slot farther than the new point
      // receives it, and later entries shift down one, dropping the farthest.
      for (int i = 0; i < pointsToConsider; i++) {
        if (closestPointDistances[i] > distance) {
          // Move things down
          for (int k = pointsToConsider - 1; k > i; k--) {
            closestPointDistances[k] = closestPointDistances[k - 1];
            closestPoints[k] = closestPoints[k - 1];
          }
          
          closestPointDistances[i] = distance;
          closestPoints[i] = pt;
          break;
        }
      }
    }
    
    closestPointToCurrentLoc = closestPoints[0];
    
    MapLocation result = new MapLocation();
    
    // First, compute the angle between the two fixed points in relation to the actual coordinate plan    
    if (closestPoints[1] == null) {
      return null;
    }
    PlaceGPSPoint p1 = closestPoints[0];
    PlaceGPSPoint p2 = closestPoints[1];
    
    // fsign flips an axis when p1's coordinate on it is negative, so offsets are measured in the
    // same direction in both hemispheres; offsets from the fix use the same flip below.
    float actualAngle = (float) Math.atan2(fsign(p1.actualCoordinateY) * (p2.actualCoordinateY - p1.actualCoordinateY), fsign(p1.actualCoordinateX) * (p2.actualCoordinateX - p1.actualCoordinateX));
    
    float mapAngle = (float) Math.atan2((p2.mapCoordinateY - p1.mapCoordinateY), p2.mapCoordinateX - p1.mapCoordinateX);
    
    float refActualDistance = (float) Math.sqrt(Math.pow(p1.actualCoordinateX - p2.actualCoordinateX, 2) +
      Math.pow(p1.actualCoordinateY - p2.actualCoordinateY, 2));
    
    float refMapDistance = (float) Math.sqrt(Math.pow(p1.mapCoordinateX - p2.mapCoordinateX, 2) + 
          Math.pow(p1.mapCoordinateY - p2.mapCoordinateY, 2));

    float actualToMapDistanceRatio = Math.abs(refMapDistance / refActualDistance);
    // A positive "actualToMapScale" setting overrides the scale measured from the two reference
    // points.
    actualToMapDistanceRatio = SyncEngine.positiveFloatNamed(mContext, "actualToMapScale", actualToMapDistanceRatio);

    double deltaX = x - p1.actualCoordinateX;
    double deltaY = y - p1.actualCoordinateY;
    
    double angleOfOffset = Math.atan2(fsign(p1.actualCoordinateY) * deltaY, fsign(p1.actualCoordinateX) * deltaX);
    
    double actualDistance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    
    // Example: p1 actual (10,10) map (100,100) and p2 actual (11,10) map (200,100) give both
    // angles 0 and a scale of 100. A fix at (10.5,10) is 0.5 away at angle 0, so it maps to
    // (150,100).
    double finalAngle = angleOfOffset - actualAngle + mapAngle;
    
    float finalX = (float) (p1.mapCoordinateX + Math.cos(finalAngle) * (actualDistance) * actualToMapDistanceRatio);
    float finalY = (float) (p1.mapCoordinateY + Math.sin(finalAngle) * (actualDistance) * actualToMapDistanceRatio);
    
    HashMap<String, Float> bounds = Place.getPlaceBounds(mContext, closestPoints[0].place);
    
    RectF r = new RectF(bounds.get("left"), bounds.get("top"), bounds.get("right"), bounds.get("bottom"));
    
    result.place = closestPoints[0].place;
    result.location = new Point(finalX, finalY);
    
    // Bounds are compared in scaled units, so the map point is multiplied by the place's scale
    // before the containment test.
    if (!(r.contains(result.location.x * result.place.scale, result.location.y * result.place.scale))) {
      result = null;
    }
    
    return result;
  }
  
  float fsign(float f)
  {
    // Zero counts as positive.
    return f < 0 ? -1 : 1;
  }
  
  /**
   * Must be called again after reference points or places change in the database, since both lists
   * are cached here.
   */
  public void reloadPositionalPoints() {
    referencePoints = PlaceGPSPoint.getAllPlaceGPSPoints(mContext);
    gpsPlaces = Place.getPlacesMatching(mContext, "WHERE locationTechnology = 'gps'", null);
  }
  
  private int pointsToConsider = 2;
  
  /**
   * Chooses between the two sources. A fix is reported if the other source has no current fix or
   * is less accurate, or if its last report is over 15 s old. Example: GPS accuracy 30 against a
   * Wi-Fi fix of 10 from 16 s ago is reported. Technologies other than "gps" and "wifi", such as
   * the provider name "network", match neither branch and are not reported.
   */
  public void considerNewLocation(MapLocation location) {
    Date now = new Date();

    if (location.technology.equals("gps")) {
      if (mCurrentWifiLocation == null ||
          location.accuracy < mCurrentWifiLocation.accuracy ||
          ((mLastWifiTime != null) && (now.getTime() - mLastWifiTime.getTime()) > 15000)) {
        reportNewLocation(location);
      }
    } else if (location.technology.equals("wifi")) {
      if (mCurrentGPSLocation == null ||
          location.accuracy < mCurrentGPSLocation.accuracy ||
          ((mLastGPSTime != null) && (now.getTime() - mLastGPSTime.getTime()) > 15000)) {
        reportNewLocation(location);
      }
    }
  }
  
  /**
   * Accuracy that is NaN or 1000 or more is discarded. Every accepted fix reaches the listener and
   * the user database, whether or not it becomes bestLocation.
   */
  public void reportNewLocation(final MapLocation location) {
    if (Float.isNaN(location.accuracy) || location.accuracy >= 1000) {
      return;
    }
    
    if (bestLocation == null) {
      bestLocation = location;
    } else {
      if (location.accuracy <= bestLocation.accuracy) {
        bestLocation = location;
      }
    }
    
    if (mListener != null) {
      ((Activity) mContext).runOnUiThread(new Runnable() {
        public void run() {
          mListener.newLocation(location);
        }
      });
    }
    
    UserDatabase.addUserLocation(mContext, location);
  }
  
  public void onLocationChanged(final Location l) {
    System.out.println(l.toString());
    final Location location = l;
    // Each fix is handled on its own new thread, so projection and database work stay off the
    // caller's thread.
    new Thread(new Runnable() {
      public void run() {
        mLastGPSTime = new Date();
        mCurrentLMLoc = location;

        MapLocation mapLocation = mapCoordinateFromLocation(location);
        
        if (mapLocation != null) {
          // Converts the Android accuracy radius from metres to feet, so 10 m becomes about 32.8;
          // reportNewLocation's 1000 limit is applied to the converted value.
          mapLocation.accuracy = location.getAccuracy() * 3.28084f;
          mapLocation.technology = location.getProvider();
          mCurrentGPSLocation = mapLocation;
          
          considerNewLocation(mapLocation);
        }
      }
    }).start();
  }
  
  private void newServerLocationReported(JSONObject location) {
    if (location == null) { return; }
    
    mLastWifiTime = new Date();
    
    MapLocation userLocation = new MapLocation();
    // Missing "x" or "y" keys give NaN through optDouble; a missing "accuracy" gives NaN too,
    // which reportNewLocation rejects.
    userLocation.location = new Point((float) location.optDouble("x"), (float) location.optDouble("y"));
    
    if (location.has("place_id")) {

      userLocation.place = Place.getPlaceMatching(mContext, "WHERE serverId = ?", new String[] {location.optString("place_id")});
    }
    
    if (userLocation.place == null) {
      return;
    }
    // The server position is shifted by the place's offset into this map's coordinates.
    userLocation.location.x -= userLocation.place.offsetX;
    userLocation.location.y -= userLocation.place.offsetY;
    
    userLocation.accuracy = (float) location.optDouble("accuracy");
    userLocation.technology = "wifi";
    
    considerNewLocation(userLocation);
  }

  public MapLocation getCurrentLocation() {
    // Null before the first accepted fix and after clearLocation has expired it.
    return bestLocation;
  }
  
  /**
   * Returns the newer of the last GPS and last Wi-Fi times, null if neither exists; on a tie the
   * Wi-Fi time is returned.
   */
  public Date getMostRecentDate() {
    Date gps = null;
    Date wifi = null;
    Date mostRecent = null;
    
    if (mLastGPSTime != null) {
      gps = mLastGPSTime;
    }
    if (mLastWifiTime != null) {
      wifi = mLastWifiTime;
    }
    if ((gps == null) && (wifi == null)) {
      return mostRecent;
    } else if (wifi == null ) {
      mostRecent = gps;
    } else if (gps == null) {
      mostRecent = wifi;
    } else if (gps.getTime() > wifi.getTime()) {
      mostRecent = gps;
    } else {
      mostRecent = wifi;
    }
    
    return mostRecent;
  }
  
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  public void onProviderEnabled(String provider) {
    // Restarts with battery saving off, whatever mode was used before.
    startUpdatingLocation(false);
  }

  public void onProviderDisabled(String provider) {
    stopUpdatingLocation();
  }
  
  public boolean isLocationServerProvided() {
    return hasServerProvided;
  }
}
