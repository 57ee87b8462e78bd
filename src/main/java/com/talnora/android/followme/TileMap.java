/*
 * Displays one place's map in a TileMapView. onCreate configures it from intent extras and the
 * places row: background image, offsets, scale, compass correction, initial and destination
 * booths, any saved route and whether routing is available. onStart rebuilds the user's
 * bookmarked, visited and category-filtered booth sets and may start a route lookup. onResume
 * starts Wi-Fi positioning while a show is running, and onPause stops it and the compass, then
 * stores the route and initial booth. Wi-Fi fixes arrive through wifiLocationUpdated, and compass
 * readings through an inner listener that rotates an indicator image.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.rheum2014.R;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TileMap extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener, SensorEventListener, WifiLocationProvider.WifiLocationProviderDelegate {
	
	TileMapView mapView;
	Place place;
	
	WifiLocationProvider wifiLocationProvider;
	
	ActionBar actionBar;
	int numOfMaps;
	
	HashSet<String> bookmarks;
	HashSet<String> filters;
	HashSet<String> visits;
	
	/**
	 * Zero means no initial booth. onCreate fills it from the "initialBoothId" extra, else from a
	 * booth looked up by "initialBoothServerId", else from the saved "selectedBooth" preference.
	 */
	long initialBoothId = 0;
	
	SensorManager mSensorManager;
	
	boolean routing = false;
	boolean skipPopup = false;
	boolean showYouAreHere = false;
	boolean sensorRunning;
	String destinationBoothServerId;
	String fromExitPointId = null;
	
	/**
	 * True only when some routeConnections row starts or ends at this place's serverId and the
	 * "mapRouting" feature is on. setupActionBar and onItemPressed both branch on it.
	 */
	boolean mapHasRouting;
	
	@Override
	public void wifiLocationUpdated(int placeId, float mapX, float mapY, float certainty) {
		TextView placeIndicator = (TextView) findViewById(R.id.place_indicator);
		if (placeId==place.id) {
			mapView.currentLocationX = mapX;
			mapView.currentLocationY = mapY;
			mapView.currentLocationCertainty = certainty;
			mapView.invalidate();
			
			placeIndicator.setVisibility(View.GONE);
		} else {
			mapView.currentLocationCertainty = 0;
			mapView.invalidate();
			float min = SyncEngine.positiveFloatNamed(this,"minLocationCertainty", 30);
			if (certainty > min) {
				placeIndicator.setVisibility(View.VISIBLE);
				// The other place is found by rowid, so its name can be shown in the banner.
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM places WHERE rowid=?", new String[]{Long.toString(placeId)});
				c.moveToFirst();
				placeIndicator.setText("You are currently in "+c.getString(0));
				c.close();
			} else {
				placeIndicator.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		place = new Place();
		String scrnTitle = "Maps";
		
		setTimedAction("Interactive Map");
		
		String selectedExhibitorServerId = null;
		
		boolean clickThroughAllowed = false;
		
		// Set up for a specific place
		if (extras!=null) {
			// Without an "id" extra the place stays a default Place and the title stays "Maps".
			if (extras.containsKey("id")) {
				place.id = extras.getLong("id");
		        Cursor placeCursor = FMDatabase.getDatabase(this).rawQuery("SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, contentType FROM places WHERE rowid = ?", new String[]{Long.toString(place.id)});
		    	placeCursor.moveToFirst();	
				place.backgroundImageURL = placeCursor.getString(0);
				place.backgroundImageScale = placeCursor.getFloat(1);
				// A stored scale of zero or below is replaced by 1, so the background image is
				// never scaled by a non-positive factor.
				if (place.backgroundImageScale <= 0) { place.backgroundImageScale = 1; }
				place.offsetX = placeCursor.getFloat(2);
				place.offsetY = placeCursor.getFloat(3);
				place.width = placeCursor.getFloat(4);
				place.height = placeCursor.getFloat(5);
				place.serverId = placeCursor.getString(6);
				place.locationTechnology = placeCursor.getString(10);
				setTimedId(placeCursor.getString(6));
		
		        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
		        String language = prefs.getString("language", null); 
		        
		        scrnTitle = Utils.getPlaceTranslation(this, "name", placeCursor.getString(7), language, Long.toString(place.id));
		        
		        // A null correction is stored as -1, which onCreate later reads as "no compass":
		        // the indicator is hidden and no sensor is registered.
		        if(!placeCursor.isNull(8))
		        	place.equatorialCorrection = placeCursor.getFloat(8);
		        else
		        	place.equatorialCorrection = -1;
		        place.scale = placeCursor.getFloat(9);
		        // setupActionBar and onItemPressed read contentType; null counts the same as
		        // "exhibits".
		        place.contentType = placeCursor.getString(placeCursor.getColumnIndex("contentType"));
				placeCursor.close();
			}
						
			if (extras.containsKey("selectedExhibitorId")) {
				selectedExhibitorServerId = extras.getString("selectedExhibitorId");
			}
			
			if (extras.containsKey("initialBoothId")) {
				initialBoothId = extras.getLong("initialBoothId");
			} else if (extras.containsKey("initialBoothServerId") && extras.getString("initialBoothServerId") != null){
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[]{extras.getString("initialBoothServerId")});
				if (c.moveToFirst()){
					initialBoothId = c.getLong(0);
				} 
				c.close();
	
			} else if (getSharedPreferences("Prefs", 0).contains("selectedBooth")){
				initialBoothId = ShellUtils.getSharedPreferences(this, "Prefs", 0).getLong("selectedBooth", 0L);
				
			}
			
			if (extras.containsKey("clickThroughAllowed")) {
				clickThroughAllowed = extras.getBoolean("clickThroughAllowed");
			}
			
			if (extras.containsKey("destinationBoothServerId")) {
				destinationBoothServerId = extras.getString("destinationBoothServerId");
			}

			if (extras.containsKey("fromPointId")){
				fromExitPointId = extras.getString("fromPointId");
			}
			
			// Only the presence of these keys matters, not their values. Either route key turns
			// routing on.
			if (extras.containsKey("DrawRoute")) {
				routing = true;
			}
			
			if (extras.containsKey("drawSavedRoute")) {
				routing = true;
			}
			
			if (extras.containsKey("skipPopup")) {
				skipPopup = true;
			}
			
			if (extras.containsKey("showYouAreHere")) {
				showYouAreHere = true;
			}
		}
		
		setContentView(R.layout.tile_map);
		
		mapView = (TileMapView)findViewById(R.id.mapview);
		mapView.singleBoothSelectionMode = (extras!=null && extras.containsKey("singleBoothSelectionMode"));
		
		if (mapView.singleBoothSelectionMode && extras != null && extras.getBoolean("defaultEntrance", false)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "hitLitSelectStartTipTitle", "Select Start"));
			builder.setMessage(SyncEngine.localizeString(this, "hitListSelectStartTipMessage", "Tap on any booth or entrance to select it as the starting point for your Hit List."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), null);
			builder.show();
		}
		
		// A route kept in FMApplication supplies the start and end booths when routing was
		// requested.
		if (routing && FMApplication.getRoute() != null){
			mapView.route = FMApplication.getRoute();
			mapView.setInitialBooth(mapView.route.startBooth.rowid);
			mapView.setDestinationBooth(mapView.route.endBooth.rowid);
		}
		
		mapView.showYouAreHere = showYouAreHere;

		mapView.setInitialBooth(initialBoothId);
		mapView.setSelectedExhibitor(selectedExhibitorServerId);
		if (destinationBoothServerId != null){
			mapView.setDestinationBooth(Booth.getBoothMatching(this, " WHERE serverId = ?", new String[]{destinationBoothServerId}).rowid);
		}
		mapView.setFromExitPointId(fromExitPointId);
		
		mapView.loadPlace(place);
		
		mapView.clickThroughAllowed = clickThroughAllowed;
		
		if(place.equatorialCorrection == -1) {
			findViewById(R.id.compass_indicator).setVisibility(View.GONE);
			sensorRunning = false;
		} else{
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// sensorRunning becomes true only when an orientation sensor was actually registered,
			// and onPause checks it before unregistering.
			List<Sensor> Sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			if ( Sensors.size() > 0 )
			{
				// The inner mSensorEventListener is registered, not this activity, so the
				// activity's own onSensorChanged is never called for this sensor.
				mSensorManager.registerListener( mSensorEventListener, Sensors.get(0),	SensorManager.SENSOR_DELAY_NORMAL);
				sensorRunning = true;
			}
		}
		
		// Location updates start if any place uses GPS or the server provides location. The last
		// known location, when there is one, seeds the map.
		if (FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null) || MapsLocationProvider.getInstance(this).isLocationServerProvided()) {
			MapsLocationProvider.getInstance(this).startUpdatingLocation(false);
			if (MapsLocationProvider.getInstance(this).getCurrentLocation() != null) {
				mapView.currentMapLocation = MapsLocationProvider.getInstance(this).getCurrentLocation();
			}
		}
		
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setOnItemPressedListener(this);
        
        // Long titles are cut to 30 characters plus "...": a 35-character name becomes 33
        // characters.
        if(scrnTitle.length()>30)
        	scrnTitle = scrnTitle.substring(0, 30)+"...";
        actionBar.setText(scrnTitle);
        actionBar.setTextSize(10);
        
        // COUNT returns a single row, so numOfMaps is the total number of places.
        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT COUNT(rowid) FROM places LIMIT 0,1", null);
		c.moveToFirst();
		
		numOfMaps = c.getInt(0);
		
		c.close();
		
		mapHasRouting =  FMDatabase.queryHasResults(
				this, 
				"SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", 
				new String[] {place.serverId, place.serverId}
			) && SyncEngine.isFeatureEnabled(this, "mapRouting", false);
		
		mapView.setIsRoutingEnabled(mapHasRouting);
		
		// The routing tip appears once, and the "routingTipped" preference records that. skipPopup
		// suppresses the tip without setting the flag, so it can still appear on a later opening.
		if (mapHasRouting && !getSharedPreferences("Prefs", 0).getBoolean("routingTipped", false) && !skipPopup){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "routingTipTitle", "Map Routing"));
			builder.setMessage(SyncEngine.localizeString(this, "routingTip", "To set your current location or set a destination in order to find a route, tap and hold on a booth."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), null);
			builder.show();
			ShellUtils.getSharedPreferences(this, "Prefs", 0).edit().putBoolean("routingTipped", true).commit();
		}
		
        setupActionBar();
	}
	
	private void setupActionBar(){
		
		// The same conditions decide what onItemPressed does. A single exhibit map with filters
		// enabled gets a funnel, drawn active when a primary category is chosen. Otherwise a
		// search button appears if routing and search are both enabled, and in any other case no
		// button is added.
		boolean filtersEnabled = SyncEngine.isFeatureEnabled(this, "mapFilters", true);

		if (filtersEnabled
				&& Places.getExhibitMapsCount(this) == 1 
				&& (place.contentType == null || place.contentType.equals("exhibits"))){
			if (getSharedPreferences("FM_Filters", 0).getInt("FMPrimaryCategory", 0) > 0){
				actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small_active));
			} else {
				actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small));
			}
        } else if (mapHasRouting && SyncEngine.isFeatureEnabled(this, "exhibitorSearch", false)) {
        	actionBar.addRightButton(getResources().getDrawable(R.drawable.search_ab));
        }
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// A fresh provider is created on every start with this activity as its delegate. onResume
		// starts it and onPause stops it.
		wifiLocationProvider = new WifiLocationProvider(this, this);

		// Rows with isDeleted 0 become bookmarks and rows with hasVisited 1 become visits.
		Cursor c = UserDatabase.getDatabase(this).query("userExhibitorTags", new String[]{"exhibitorServerId", "isDeleted", "hasVisited"}, null, null, null, null, null);
		bookmarks = new HashSet<String>();
		visits = new HashSet<String>();
		while(c.moveToNext()){
			if (c.getInt(1) == 0){
				bookmarks.add(c.getString(0));
			}
			if (c.getInt(2) == 1){
				visits.add(c.getString(0));
			}
		}
		c.close();
		
		SharedPreferences myPrefs = getSharedPreferences("FM_Filters", 0);
		// A secondary category takes precedence over the primary one. -1 means none chosen, which
		// leaves filters empty.
		int catId = myPrefs.getInt("FMSecondaryCategory", -1);
		if (catId == -1){
		    catId = myPrefs.getInt("FMPrimaryCategory", -1);    
		}
		
		filters = new HashSet<String>();
		if (catId != -1){
		    Cursor category = FMDatabase.getDatabase(this).query("categories", new String[]{"lowerHierarchyTest", "upperHierarchyTest"}, "rowid = ?", new String[]{Integer.toString(catId)}, null, null, null);
		    category.moveToFirst();
		    
			// The query matches exhibitors in categories whose hierarchy range lies inside the
			// chosen one. For a chosen range 10..20, a category 12..15 matches and one at 8..25
			// does not.
			c = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ?", new String[]{Integer.toString(category.getInt(0)), Integer.toString(category.getInt(1))});
			while (c.moveToNext()){
				filters.add(c.getString(0));
			}
		}
		
		// The visits set is rebuilt from userExhibitorVisits rows whose isDeleted is not 1,
		// replacing the set filled from the tags table.
		visits = new HashSet<String>();
		c = UserDatabase.getDatabase(this).query("userExhibitorVisits", new String[] {"exhibitorServerId"}, "isDeleted <> 1", null, null, null, null);
		while (c.moveToNext()) {
			visits.add(c.getString(0));
		}
		c.close();
		
		mapView.setFilterededBooths(filters);
		mapView.setBookmarkedBooths(bookmarks);
		mapView.setVisitedBooths(visits);
		
		Bundle extras = getIntent().getExtras();
		// A saved route is restored first. Otherwise a "booths" extra holds a map keyed
		// "startBooth" and "endBooth", which is passed to GetRouteTask after the routes are
		// reloaded.
		if (routing && extras.containsKey("drawSavedRoute") && FMApplication.getRoute() != null){
			MapRoute route = FMApplication.getRoute();
			mapView.setInitialBooth(route.startBooth.rowid);
			mapView.setDestinationBooth(route.endBooth.rowid);
			mapView.route = route;
		} else if (extras != null && extras.containsKey("booths")){
			MapRouter.reloadRoutes();
			@SuppressWarnings("unchecked")
			HashMap<String, Booth> booths = (HashMap<String, Booth>) extras.getSerializable("booths");
			FMDatabaseConveniences.GetRouteTask grt = new FMDatabaseConveniences.GetRouteTask(mapView, false);
			grt.execute(new Booth[] {booths.get("startBooth"), booths.get("endBooth")});
			mapView.setInitialBooth(booths.get("startBooth").rowid);
			mapView.setDestinationBooth(booths.get("endBooth").rowid);
		}
		// The cache is cleared so the newly set booth sets are drawn.
		mapView.clearCache();
        mapView.invalidate();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Wi-Fi positioning starts only if the place has at least one placeWifiSignals row and the
	    // current time lies strictly between the show's start and end dates.
	    Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT * FROM placeWifiSignals WHERE placeId = ? LIMIT 1", new String[]{Long.toString(place.id)});
	    if (c.moveToFirst() && FMDatabase.getShowStartDate(this).compareTo(new Date()) < 0 && FMDatabase.getShowEndDate(this).compareTo(new Date()) > 0) {
	    	wifiLocationProvider.start();
	    };
	    c.close();
	  	// The selection flag is reset so that onItemPressed only sees booths selected since this
	  	// resume.
	  	mapView.anyBoothSelected = false;
	}
	
	@Override
	public void onItemPressed(ActionBar bar, int index) {
		boolean filtersEnabled = SyncEngine.isFeatureEnabled(this, "mapFilters", true);
		if (filtersEnabled
				&& Places.getExhibitMapsCount(this) == 1 
				&& (place.contentType == null || place.contentType.equals("exhibits"))){
			
			Intent i = new Intent(this, FilterSelection.class);
			startActivity(i);			
		} else if (mapHasRouting && SyncEngine.isFeatureEnabled(this, "exhibitorSearch", false)) {
		
		    Intent i = new Intent(this, ExhibitorSearchList.class);
		    // Search is opened in routing mode when a booth is selected or a map location is
		    // known. The initial booth is saved so the next map opening restores it.
		    if (mapView.anyBoothSelected || mapView.currentMapLocation != null) {
		    	saveInitialBooth(mapView.getInitialBooth());
		    	i.putExtra("routing", true);
		    }
		    System.gc();
		    // The place id is passed so the search screen knows which map it came from. finish()
		    // removes this map from the back stack.
		    i.putExtra("comingFromPlace", place.id);
		    startActivity(i);
		    finish();
		}
	}
	
	/**
	 * A null booth is ignored. Otherwise its rowid goes to "selectedBooth", which onCreate reads
	 * back.
	 */
	public void saveInitialBooth(Booth initialBooth){
		if (initialBooth != null){
		    SharedPreferences prefs = ShellUtils.getSharedPreferences(TileMap.this, "Prefs", 0);
	        Editor editPrefs = prefs.edit();
			editPrefs.putLong("selectedBooth", initialBooth.rowid).commit();
		}
	}
	
	public void onPause() {
		super.onPause();
		wifiLocationProvider.stop();
		if (sensorRunning){
			mSensorManager.unregisterListener(mSensorEventListener);
		}
		// The route is kept in FMApplication so a later drawSavedRoute opening can restore it.
		if (mapView.route != null){
			FMApplication.saveRoute(mapView.route);
		}
  		if (mapView.getInitialBooth() != null){
  			saveInitialBooth(mapView.getInitialBooth());
		}
	}
	
	private SensorEventListener mSensorEventListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		public void onSensorChanged(SensorEvent event)
		{
			ImageView imgview  = (ImageView)findViewById(R.id.compass_indicator);
			int targetWidth = imgview.getWidth();
			int targetHeight = imgview.getHeight();
			
			float f = event.values[0];
			
			// The azimuth plus the correction is wrapped into -180..180. For example, correction
			// 30 and azimuth 200 give 230, which becomes -130.
			float angle = new Float(place.equatorialCorrection + f);
			
			if(angle > 180) angle = angle - 360;
			if(angle < -180) angle = angle + 360;
			
			final Float oldAngle = new Float(angle);
			
			// Integer division of the view size gives the centre pivot: a 45-pixel width gives 22.
			float pivotX = targetWidth / 2;
			float pivotY = targetHeight / 2;

			// The start and end angles are the same, so each event sets a fixed rotation, and
			// setFillAfter holds the image at that angle.
			final RotateAnimation rotateAnim = new RotateAnimation(oldAngle, angle, pivotX, pivotY);
			rotateAnim.setFillAfter(true);

	        imgview.startAnimation(rotateAnim);
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { } //stub for SensorEventListener

	@Override
	public void onSensorChanged(SensorEvent event) { } //stub for SensorEventListener
	
	@Override
	public void onBackPressed(){
		Bundle extras = this.getIntent().getExtras();
		// Reopens the map given by comingFromPlace instead of going back normally. The
		// drawSavedRoute flag is passed on to the new intent.
		if (extras != null && extras.containsKey("comingFromPlace")){
			Intent i = new Intent(this, TileMap.class);
			i.putExtra("id", extras.getLong("comingFromPlace"));
			if (extras.containsKey("drawSavedRoute")){
				i.putExtra("drawSavedRoute", true);
			}
			startActivity(i);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
