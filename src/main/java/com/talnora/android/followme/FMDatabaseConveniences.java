/*
 * Builds the SQLite queries behind the schedule lists and track filters, and keeps static caches
 * of track data for the whole process. eventsOnDay returns one day's schedules, narrowed either by
 * booth or by tracks and session type. Track narrowing goes through schedulesMatchingTracks, which
 * walks the parent/child tree from cachedTrackHierarchy over the track-to-schedule map from
 * cachedTrackSchedulesForSessionType. These caches are filled on first use and kept until
 * resetTrackCache clears them, so data read after the tables change stays stale until then.
 * TrackCacher uses the same matching to find which track types can still be chosen, and
 * GetRouteTask computes a map route between two booths off the UI thread.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FMDatabaseConveniences {

	/** Gets the schedules occurring on this date. The day spans the 86400 seconds following the given date.
	 * @param ctx Context for database connection
	 * @param date Date for which to get schedule
	 * @param tracks tracks to limit the session selection by
	 * @return Cursor cursor containing an array of results. Fields in sequence are: rowid,title,schedules.date,duration,locationDescription,title,rowColor
	 */
	public static Cursor eventsOnDay( Context ctx, Date date, ArrayList<String> tracks, String sessionType, ArrayList<String> childTracks, String boothId) {
		// Null entries are dropped, so a track list holding only nulls counts as no track filter
		// and takes the unfiltered branch below.
		ArrayList<String> tracksTmp = new ArrayList<String>();
		StringBuilder sbindTypes = new StringBuilder();
		for (String strTrack : tracks) {
			if(strTrack != null) tracksTmp.add(strTrack);
		}
		// Adds 86,400,000 ms, which fits in an int. Stored dates are in seconds, so both bounds
		// are divided by 1000 below and the window is half-open: a start of 1,700,000,000,000 ms
		// gives date >= 1700000000 and date < 1700086400.
		Date tomorrow = new Date(date.getTime() + (60*60*24*1000));
		
		Cursor pForDateQuery = null;
		
		
		// A booth id overrides every other filter, so tracks, childTracks and sessionType are
		// ignored. Unlike the other queries, this one keeps child and unlisted schedules and sorts
		// titles case-insensitively.
		if(boothId != null) {
			pForDateQuery = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor " +
					" FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId" +
					" INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid" +
					" WHERE date >= ? AND date < ? AND boothSchedules.boothId = ?" +
					" ORDER BY schedules.date, UPPER(sessions.title)",
					new String[]{Long.toString(date.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000), boothId});
		} else {
			
			// With EventFiltering on, a null or empty sessionType limits rows to sessions whose
			// typeId is zero or negative. Otherwise the type is escaped and inlined, because this
			// clause is spliced into the SQL text rather than bound.
			if(SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
				if(sessionType == null || sessionType.length() < 1) {
					sbindTypes.append(" AND sessions.typeId <= 0");
				}  else {
					sbindTypes.append(" AND sessions.typeId = ");
					sbindTypes.append(DatabaseUtils.sqlEscapeString(sessionType));
				}
			}
			
			if(tracksTmp.size() > 0) {

				// The selected tracks are intersected, so a schedule must belong to every one of
				// them or to one of its descendants.
				Set<String> sessionsToGet = schedulesMatchingTracks(ctx, tracksTmp, sessionType);
				
				// Each child track is matched on its own and its schedules are unioned into the
				// result, so a schedule in any single child track is included too.
				if(childTracks != null && childTracks.size() > 0) {
					for (String strTrack : childTracks) {
						ArrayList<String> universeOfTracks = new ArrayList<String>();
						universeOfTracks.add(strTrack);
						sessionsToGet.addAll(schedulesMatchingTracks(ctx, universeOfTracks, sessionType));
					}
				}

				// The set's toString form, such as [12, 7], becomes (12, 7) for the IN list. The
				// rowids were read from the database as strings and are inlined as they are.
				sbindTypes.append(" AND schedules.rowid IN ");
				sbindTypes.append(sessionsToGet.toString().replace("[", "(").replace("]", ")"));

				pForDateQuery = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor " +
						" FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId" +
						" WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL " + sbindTypes.toString() + " AND schedules.unlisted = 0" +
						" ORDER BY schedules.date, sessions.title",
						new String[]{Long.toString(date.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000)});

			} else {
				// With no track filter, this runs the same query without the IN clause.
				pForDateQuery = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor " +
						" FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId" +
						" WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL " + sbindTypes.toString() + " AND schedules.unlisted = 0" +
						" ORDER BY schedules.date, sessions.title",
						new String[]{Long.toString(date.getTime() / 1000), Long.toString(tomorrow.getTime() / 1000)});
			}
		}
		return pForDateQuery;
	}
	
	/**
	 * Adds the schedules of inTrackId and, recursively, those of every descendant track into
	 * target, using the parent-to-children map stored under "tracks". A track with no schedules
	 * adds nothing itself, but its children are still visited.
	 */
	public static void addSessionsForTrackId(String inTrackId, Set<String> target, HashMap<String, Object> trackHierarchy, HashMap<String, Set<String>> trackSchedules) {
		Set<String> schedules = trackSchedules.get(inTrackId);
		if(schedules != null) target.addAll(schedules);
		
		HashMap<String, ArrayList<String>> hierarchyDetail = (HashMap<String, ArrayList<String>>) trackHierarchy.get("tracks");
		if(hierarchyDetail.get(inTrackId) != null) {
			ArrayList<String> tracks = hierarchyDetail.get(inTrackId);
			for (String trackId : tracks) {
				addSessionsForTrackId(trackId, target, trackHierarchy, trackSchedules);
			}
		}
	}
	
	/**
	 * Records the session type last loaded into a cache. resetCachedSessionType and
	 * resetTrackCache both clear it.
	 */
	static String cachedSessionType = "";
	/**
	 * Keyed by session type, with null treated as the empty type. Each value maps a track serverId
	 * to the rowids of its top-level schedules.
	 */
	static HashMap<String, HashMap<String, Set<String>>> cachedTrackSchedulesForSessionType = new HashMap<String, HashMap<String,Set<String>>>();
	public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context ctx, String sessionType) {
		if(sessionType == null) sessionType = "";
		
		// Built once per session type; later calls return the same map object, so callers share
		// it.
		if(cachedTrackSchedulesForSessionType.get(sessionType) == null) {
			Cursor schedulesByTrack = null;
			// With EventFiltering off, the session type is left out of the query but still keys
			// the cache, so each distinct type stores its own copy of the same rows.
			if(!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
				schedulesByTrack = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions "
													+ "inner join tracks on tracks.rowid = trackSessions.tracKid "
													+ "inner join sessions on trackSessions.sessionId = sessions.rowid "
													+ "INNER JOIN schedules ON schedules.sessionId = sessions.rowid "
													+ "WHERE schedules.parentServerId IS NULL", null);
			} else if (!sessionType.equals("")){
			
				schedulesByTrack = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions "
														+ "inner join tracks on tracks.rowid = trackSessions.tracKid "
														+ "inner join sessions on trackSessions.sessionId = sessions.rowid "
														+ "INNER JOIN schedules ON schedules.sessionId = sessions.rowid "
														+ "WHERE schedules.parentServerId IS NULL AND sessions.typeId = ?", new String[] {sessionType});
			} else {
				schedulesByTrack = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions "
						+ "inner join tracks on tracks.rowid = trackSessions.tracKid "
						+ "inner join sessions on trackSessions.sessionId = sessions.rowid "
						+ "INNER JOIN schedules ON schedules.sessionId = sessions.rowid "
						+ "WHERE schedules.parentServerId IS NULL AND sessions.typeId <= 0", null);
			}
			HashMap<String, Set<String>> trackSchedules = new HashMap<String, Set<String>>();
			String trackId;
			Set<String> schedules;
			// Groups rows by track: rows (T1, 5) and (T1, 9) give T1 -> {5, 9}. Only schedules
			// whose parentServerId is NULL appear.
			while(schedulesByTrack.moveToNext()) {
				trackId = schedulesByTrack.getString(0);
				schedules = trackSchedules.get(trackId);
				if(schedules == null) schedules = new HashSet<String>();
				schedules.add(schedulesByTrack.getString(1));
				trackSchedules.put(trackId, schedules);
			}
			schedulesByTrack.close();
			// The type is recorded only when the query found rows, but the map is cached either
			// way, even when it is empty.
			if(!trackSchedules.isEmpty()) {
				cachedSessionType = sessionType;
			}
			cachedTrackSchedulesForSessionType.put(sessionType, trackSchedules);
			
		}
		return cachedTrackSchedulesForSessionType.get(sessionType);
	}
	
	/**
	 * Clears only the recorded type; the cached maps stay.
	 */
	public static void resetCachedSessionType() {
		cachedSessionType = "";
	}
	
	/**
	 * Uses the same caching scheme as above, but holds every top-level schedule rowid for a
	 * session type regardless of track.
	 */
	static HashMap<String, Set<String>> cachedSchedulesForSessionType = new HashMap<String, Set<String>>();
	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType) {
		if(sessionType == null) sessionType = "";
		
		if(cachedSchedulesForSessionType.get(sessionType) == null) {
			Cursor schedulesByTrack = null;
			if(!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
				schedulesByTrack = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions "
													+ "INNER JOIN schedules ON schedules.sessionId = sessions.rowid "
													+ "WHERE schedules.parentServerId IS NULL", null);
			} else if (!sessionType.equals("")){
			
				schedulesByTrack = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions "
														+ "INNER JOIN schedules ON schedules.sessionId = sessions.rowid "
														+ "WHERE schedules.parentServerId IS NULL AND sessions.typeId = ?", new String[] {sessionType});
			} else {
				schedulesByTrack = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions "
						+ "INNER JOIN schedules ON schedules.sessionId = sessions.rowid "
						+ "WHERE schedules.parentServerId IS NULL AND sessions.typeId <= 0", null);
			}
			Set<String> schedules = new HashSet<String>();
			while(schedulesByTrack.moveToNext()) {
				schedules.add(schedulesByTrack.getString(0));
			}
			schedulesByTrack.close();
			// Unlike the track version, the type is recorded here even when no rows were found.
			cachedSessionType = sessionType;
			cachedSchedulesForSessionType.put(sessionType, schedules);
			
		}
		return cachedSchedulesForSessionType.get(sessionType);
	}
	
	/**
	 * Returns the schedules shared by all given tracks, each track counting its descendants: if A
	 * yields {1, 2, 3} and B yields {2, 3, 4}, the result is {2, 3}. An empty track list returns
	 * null. The result is the first track's freshly built set, so changing it leaves the caches
	 * untouched.
	 */
	public static Set<String> schedulesMatchingTracks(Context ctx, ArrayList<String> universeOfTracks, String sessionType) {
		HashMap<String, Set<String>> trackSchedules = cachedTrackSchedulesForSessionType(ctx, sessionType);
		HashMap<String, Object> trackHierarchy = cachedTrackHierarchy(ctx);
		ArrayList<Set<String>> universeOfSessionSets = new ArrayList<Set<String>>();
		Set<String> sessionsInCurrentTrack;
		for (String track : universeOfTracks) {
			sessionsInCurrentTrack = new HashSet<String>();
			addSessionsForTrackId(track, sessionsInCurrentTrack, trackHierarchy, trackSchedules);
			universeOfSessionSets.add(sessionsInCurrentTrack);
		}
		Set<String> schedulesToReturn = null;
		for (Set<String> scheduleSet : universeOfSessionSets) {
			if(schedulesToReturn == null) {
				schedulesToReturn = scheduleSet;
			} else {
				schedulesToReturn.retainAll(scheduleSet);
			}
		}

		return schedulesToReturn;
	}
	
	static HashMap<String, Set<String>> cachedTrackSchedules;
	static HashMap<String, Object> cachedTrackHierachy = null;
	/**
	 * Builds, once until resetTrackCache, a map with two entries: "tracks" maps a parent serverId
	 * to its child serverIds, and "roots" lists tracks whose parentServerId is null or empty. Rows
	 * are read sorted by upper-cased title, so roots and each child list keep that order.
	 */
	public static HashMap<String, Object> cachedTrackHierarchy(Context ctx) {
		if(cachedTrackHierachy == null) {
			HashMap<String, ArrayList<String>> tracks = new HashMap<String, ArrayList<String>>();
			ArrayList<String> rootIds = new ArrayList<String>();
			Cursor allTracks = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, parentServerId FROM tracks ORDER BY upper(title)", null);
			while(allTracks.moveToNext()) {
				if(allTracks.isNull(1) || allTracks.getString(1).length() <= 0) {
					rootIds.add(allTracks.getString(0));
				} else {
					ArrayList<String> childIds = tracks.get(allTracks.getString(1));
					if(childIds == null) {
						childIds = new ArrayList<String>();
						childIds.add(allTracks.getString(0));
						tracks.put(allTracks.getString(1), childIds);
					} else {
						childIds.add(allTracks.getString(0));
						tracks.put(allTracks.getString(1), childIds);
					}
				}
			}
			allTracks.close();
			cachedTrackHierachy = new HashMap<String, Object>();
			cachedTrackHierachy.put("tracks", tracks);
			cachedTrackHierachy.put("roots", rootIds);
		}
		return cachedTrackHierachy;
	}
	
	/**
	 * Drops the hierarchy and both per-type caches, so the next lookups reread the database.
	 */
	public static void resetTrackCache() {
		cachedTrackHierachy = null;
		cachedSessionType = "";
		cachedTrackSchedulesForSessionType.clear();
		cachedSchedulesForSessionType.clear();
	}
	
/**
 * For one chosen track per track type, works out which unselected types still have a root track
 * that would leave matching schedules. selectedTracks maps each track type to a chosen serverId,
 * with null meaning none, and a NULL trackType in the database is shown as NULL_TRACK_TYPE.
 */
public static class TrackCacher {
		
		ArrayList<String> trackTypes;
		ArrayList<String> unselectedTrackTypes;
		HashMap<String, String> selectedTracks;
		String parentTrack;
		String sessionType;
		String trackType;
		
		final String NULL_TRACK_TYPE = "track";

		/**
		 * Order matters: cacheUnselectedTracks reads trackTypes and selectedTracks, which
		 * cacheTrackTypes fills first. With this constructor every type starts unselected.
		 */
		public TrackCacher(Context ctx) {
			cacheTrackTypes(ctx);
			cacheUnselectedTracks(ctx);
		}
		
		public TrackCacher(Context ctx, HashMap<String, String> selectedTracks, String parentTrack, String sessionType, String trackType) {
			this.selectedTracks = selectedTracks;
			this.parentTrack = parentTrack;
			this.sessionType = sessionType;
			this.trackType = trackType;
			cacheTrackTypes(ctx);
			cacheUnselectedTracks(ctx);
		}
		
		/**
		 * Lists each distinct trackType in ascending order, mapping NULL to NULL_TRACK_TYPE. A
		 * fresh selection map is built only when none was passed in.
		 */
		public void cacheTrackTypes(Context ctx) {
			
			Cursor cursorTrackTypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT trackType FROM tracks ORDER BY trackType ASC", null);
			ArrayList<String> newTrackTypes = new ArrayList<String>(); 
			while(cursorTrackTypes.moveToNext()) {
				if(!cursorTrackTypes.isNull(0)) { 
					newTrackTypes.add(cursorTrackTypes.getString(0));
				} else {
					newTrackTypes.add(NULL_TRACK_TYPE);
				}
			}
			cursorTrackTypes.close();
			trackTypes = newTrackTypes;
			if(selectedTracks == null) {
				cacheSelectedTracks();
			}
		}
		
		/** Starts every track type with no selected track
		 */
		public void cacheSelectedTracks() {
			selectedTracks = new HashMap<String, String>();
			for (int j = 0; j < trackTypes.size(); j++) {
				selectedTracks.put(trackTypes.get(j), null);
			}
		}
		
		/** Cache the unselected track types that still have matching schedules */
		public void cacheUnselectedTracks(Context ctx) {
			
			// Collects the chosen track ids first, since every candidate root is tested together
			// with all of them.
			ArrayList<String> allTrackIds = new ArrayList<String>();;
			for (int j = 0; j < trackTypes.size(); j++) {
				String trackId = selectedTracks.get(trackTypes.get(j));
				if(trackId != null) allTrackIds.add(trackId);
			}
			
			//collect the matching track types
			ArrayList<String> autocompleteResults = new ArrayList<String>();
			// A type is listed if some root of that type, added to the current choices, still
			// yields a non-empty intersection; the search stops at the first such root. A type
			// that already has a choice is listed only when parentTrack is set and the type equals
			// trackType.
			for (String trackType : trackTypes) {				
				if(selectedTracks.get(trackType) == null) {
					
					//find a root of this type
					ArrayList<String> roots = (ArrayList<String>) FMDatabaseConveniences.cachedTrackHierarchy(ctx).get("roots");
					for (String root : roots) {
						
						// Each root is looked up with its own query to read its type. A root with
						// a NULL type matches only NULL_TRACK_TYPE.
						Cursor rootCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType, serverId FROM tracks WHERE serverId = ?", new String[] {root});
						rootCursor.moveToFirst();
						String rootTrackType = "";
						String targetRootTrackType = trackType;
						if(rootCursor.isNull(0)) {
							rootTrackType = "";
						} else {
							rootTrackType = rootCursor.getString(0);
						}
						if(rootTrackType.equals(targetRootTrackType) || ((rootTrackType.length() == 0 && targetRootTrackType.equals(NULL_TRACK_TYPE)))) {

							//found one
							//add this one to the existing group
							ArrayList<String> universeOfTracks = new ArrayList<String>(allTrackIds);
							universeOfTracks.add(rootCursor.getString(1));
							
							//that track yields results
							Set<String> schedules = schedulesMatchingTracks(ctx, universeOfTracks, sessionType);
							if(schedules != null && schedules.size() > 0) {
								autocompleteResults.add(trackType);
								rootCursor.close();
								break;
							}
						}
						rootCursor.close();
					}
				} else if(parentTrack != null && trackType.equals(this.trackType)) {
					autocompleteResults.add(trackType);
				}
			}
			
			//sort values by ascending alpha
			unselectedTrackTypes = new ArrayList<String>(autocompleteResults);
			Collections.sort(unselectedTrackTypes);
		}
		
	}
	
	public static void resetFinalSet() {
	}
	
	/**
	 * Runs MapRouter.routeFromBooth on a background thread and installs the result on the
	 * TileMapView. execute takes at least two booths, the first as start and the second as end.
	 * They are kept in fields so onPostExecute can attach them to the route.
	 */
	static class GetRouteTask extends AsyncTask<Booth, Void, MapRoute> {
		 
		TileMapView mView;
		ProgressDialog pd;
		boolean silent = false;
		
		Booth startBooth, endBooth;
		
		public GetRouteTask(TileMapView view, boolean silently) {
			mView = view;
			this.silent = silently;
		}
		
		@Override
		public void onPreExecute(){
			// Unless the task is silent, an indeterminate progress dialog stays up until
			// onPostExecute dismisses it.
			if(silent == false) {
				String title = SyncEngine.localizeString(mView.getContext(), "Finding Route");
				pd = ProgressDialog.show(mView.getContext(), title, null, true);
		   }
		}
		
		@Override
		public MapRoute doInBackground(Booth... booths) {
			startBooth = booths[0];
			endBooth = booths[1];
			return MapRouter.routeFromBooth(mView.getContext(), booths[0], booths[1]);
		}
		
		@Override
		public void onPostExecute(MapRoute result) {
			if(silent == false) { 
				if(pd != null && pd.isShowing()) pd.dismiss();
			}
			// Both outcomes clear the view's cache. A missing route also clears the booth
			// selection and shows a localized toast.
			if(result != null) {
				result.startBooth = startBooth;
				result.endBooth = endBooth;
				mView.route = result;
				mView.clearCache();
			} else {
				mView.clearSelectedBooths();
				Toast.makeText(mView.getContext(), SyncEngine.localizeString(mView.getContext(), "Unable to find route"), Toast.LENGTH_LONG).show();
				mView.clearCache();
			}
		}
	}
}
