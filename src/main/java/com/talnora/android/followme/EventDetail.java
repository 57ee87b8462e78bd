/*
 * Shows one scheduled session as an HTML page: onCreate reads the schedule and its session from
 * FMDatabase, fills the inherited template tpl block by block, and finishes it into the web view.
 * Child blocks are always parsed before their parent, for example each main.actions.* block before
 * main.actions. Links tapped in the page come back through shouldOverrideUrlLoading, which
 * dispatches on the URL prefix to bookmarking, rating or surveys, check-in, maps, notes, calendar
 * copy and other screens. The static ids set in onCreate are shared with the static
 * handleHandoutAction, so that method works on the most recently created instance. Navigating away
 * sets reload, and onStart then relaunches the activity so the page is rebuilt.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jtpl.Template;

/**
 * Acts as the action bar listener for the favourite button, as a downloads listener so handout
 * icons follow download progress, and as a TranslationInterface through getTranslation.
 */
public class EventDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener, TranslationInterface {

	/**
	 * Template variable names shared by every row of the details table; each row assigns both and
	 * then parses main.about.details.row.
	 */
	private static final String ATTRIBUTENAME = "ATTRIBUTENAME";
	private static final String ATTRIBUTEVALUE = "ATTRIBUTEVALUE";
	/**
	 * Local rowid of the schedules row, taken from the "id" extra; every schedule query in this
	 * class filters on it.
	 */
	static long scheduleId;
	/**
	 * Local rowid of the sessions row (column 6 of the second query); the static handout methods
	 * read it as well.
	 */
	static long sessionId;
	/**
	 * schedules.serverId; used as the check-in, rating and survey id and for matching
	 * userScheduleItems.
	 */
	static String scheduleServerId;
	/**
	 * sessions.serverId; used in the session handout lock name, for the download lookups in
	 * handleHandouts and for check-in logging.
	 */
	static String owningId;
	/**
	 * Set before starting another screen from the page; onStart consumes it and relaunches this
	 * activity.
	 */
	private boolean reload = false;
	/**
	 * Overwritten in onCreate with sessions.exhibitorId and passed to the map screen as
	 * selectedExhibitorId.
	 */
	static String exhibitorServerId = "";
	
	private Context ctx;
	private SimpleDateFormat timeFormatter;
	private String language;
	boolean firstLoad;
	
	// Calendar extra data
	String eventTitle;
    /**
     * Start in milliseconds, converted from the database's seconds; eventDuration holds minutes,
     * which copyEventToCalendar multiplies by 60 * 1000.
     */
    long eventStart;
    long eventDuration;
    /**
     * Hidden survey_id attribute of the schedule, or of the session if the schedule has none; null
     * means the rating flow falls back further.
     */
    String surveyId;
    
    boolean allowUnbookmark;
    
	/**
	 * Stored as a side effect of isCalendarValid, which onCreate calls before the calendar action
	 * can be shown, so copyEventToCalendar finds it already set.
	 */
	private int calendarId;
	/**
	 * Plain location text, saved before it is wrapped in a map link, so the calendar entry gets
	 * text and not markup.
	 */
	private String location;
    
    /**
     * Both stay null unless the booth lookup in onCreate finds a row; the map branch passes them
     * to Places.handleMapAction.
     */
    String placeId=null;
    String boothId=null;
	
	public EventDetail() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,"session");
		this.firstLoad = true;
		Bundle extras = getIntent().getExtras();
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        
        ctx = this;
        
        // A missing extra yields 0, which matches no schedules row.
        scheduleId = extras.getLong("id");
        
        // begin bookmark toast code
		SharedPreferences settings = ShellUtils.getSharedPreferences(this, PREFS_NAME, 0);
		// Defaults to true so the hint toast is shown on the first favourite press only;
		// onItemPressed then stores false.
		showBookmarkToast = settings.getBoolean("showbookmarktoast", true);
        // end of bookmark toast code
        
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        language = prefs.getString("language", null);
        // This field formatter, in the event's time zone, formats the overlap toasts in
        // eventScheduleCheck; onCreate later shadows it with a local formatter built the same way.
        timeFormatter = Utils.getTimeFormat(this);
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        
        // Populate top bar
        
        Cursor event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, sessions.serverId, sessions.type FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
        event.moveToFirst();
        
		setTimedAction("Event Detail");
		scheduleServerId = event.getString(7);
		setTimedId(scheduleServerId);
		owningId = event.getString(8);
		String eventType = event.getString(9);

		event.close();

        
		actionBar.setText(SyncEngine.localizeString(this,"Event"));
        
        actionBar.setOnItemPressedListener(this);
        // Picks one of two queries with the same 18 columns, so later indices fit either: when a
        // boothSchedules link exists, column 8 is booths.serverId from the join, otherwise it is
        // schedules.locationBoothId.
        if (FMDatabase.queryHasResults(this, "SELECT rowid FROM boothSchedules WHERE scheduleId = ? LIMIT 1", new String[]{Long.toString(scheduleId)})) {
			//show location link
        	event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, booths.serverId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule  FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid INNER JOIN booths ON booths.rowid = boothSchedules.boothId WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
        } else {
        	// show the location text
        	event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, schedules.locationBoothId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule FROM schedules  INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
        }
        event.moveToFirst();
        
        sessionId = event.getLong(6);
        
        String boothID = event.getString(8);
        // A null booth id becomes "0" so the booth query below always binds a string argument.
        if (boothID == null) boothID = "0";
        
        System.out.println("Found boothId for this event: " + boothID);
        exhibitorServerId = event.getString(9);
        
        // Covers all page building; any exception prints a stack trace and skips the remaining
        // blocks, finishParsingTemplate and the listener registration, while handleHandouts below
        // still runs.
        try {
       

			eventTitle = getTranslation("title", event.getString(0));
	        // The date column holds seconds as a double; for example 1700000000.5 becomes
	        // 1700000000500 ms.
	        eventStart = (long)(event.getDouble(1) * 1000);
	        // Duration is in minutes, as the calendar copy and the overlap check both treat it.
	        eventDuration = (long)(event.getDouble(2));
	       
	        allowUnbookmark = event.getInt(17) != 0;
			// Bookmark
			if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
				// When the button is added, it is the only right button, so it is index 0 in
				// onItemPressed and in setRightButton calls.
				if(allowUnbookmark)
					this.actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), SyncEngine.localizeString(this,"Favorite"));
				// The "bookmarked" class is the same one toggleBookmark later adds to or removes
				// from #bookmark through JavaScript.
				tpl.assign("BOOKMARKED", "bookmarked");
			} else {
				if(allowUnbookmark)
					this.actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab), SyncEngine.localizeString(this,"Favorite"));
				tpl.assign("BOOKMARKED", "");
			}
			// This URL is caught in shouldOverrideUrlLoading and calls toggleBookmark.
			tpl.assign("BOOKMARKURL", "togglebookmark://");
			if(allowUnbookmark)
				tpl.parse("main.actions.bookmark");

            //add check in button if necessary
            if (SyncEngine.isFeatureEnabled(this,"sessionVerification", false)
            		&& event.getInt(16) == 1) {
            	// Check-in needs both the sessionVerification feature (default off) and
            	// sessions.checkinEnabled equal to 1.
            	tpl.assign("CHECKINURL", "sessioncheckin");
            	tpl.parse("main.actions.checkin");
            }
			
	        // sponsor logo
	        String sponsorImgUrl = null;
	        // For both image and link, a non-blank schedule value wins over the session value, and
	        // whitespace-only counts as absent; for example a schedule image "  " with a session
	        // image "s.png" gives "s.png".
	        String sponsorLinkUrl = null;
	        if (event.getString(12) != null && event.getString(12).trim().length() > 0) {
	        	sponsorImgUrl = event.getString(12);
	        }
	        else if (event.getString(13) != null && event.getString(13).trim().length() > 0) {
	        	sponsorImgUrl = event.getString(13);
	        }
	        
	        if (event.getString(14) != null && event.getString(14).trim().length() > 0) {
	        	sponsorLinkUrl = event.getString(14);
	        }
	        else if (event.getString(15) != null && event.getString(15).trim().length() > 0) {
	        	sponsorLinkUrl = event.getString(15);
	        }
	        // The logo block is parsed only when an image exists; the link alone is never shown.
	        if (sponsorImgUrl != null) {
	        	handleSponsorLogo(tpl, sponsorImgUrl, sponsorLinkUrl);
	        }
			tpl.assign("NAME", eventTitle);
			tpl.assign("SERVERID", event.getString(7));
			tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
			tpl.assign("SCHEDULEID", scheduleServerId);

	        // Local formatters shadow the field of the same name but are set to the same event
	        // time zone.
	        SimpleDateFormat timeFormatter = Utils.getTimeFormat(this);
	        SimpleDateFormat dateFormatter = Utils.getDateFormat(this);
	        timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
	        dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
	        
	        // DATE is the formatted date, a space and the formatted time, both in the event time
	        // zone.
	        Date date = new Date((long)(event.getDouble(1) * 1000));
	        StringBuilder dateDescription = new StringBuilder(dateFormatter.format(date));
	        dateDescription.append(" " + timeFormatter.format(date));
	        
	        tpl.assign("DATE", dateDescription.toString());
	        // The translated schedule location is tried first; if it is blank, the session's
	        // locationDescription is translated for this sessionId instead.
	        String location = getTranslation("location_description", event.getString(3));
			if (location == null || location.trim().length() == 0)
			{
				location = Utils.getSessionTranslation(this, "location_description", event.getString(4), language, Long.toString(sessionId));
			}
			this.location = location;

			// Finds the booth by its server id and joins its place; column 3 (places.serverId) is
			// the map id and column 2 is the booth id used in map links.
			Cursor booth = db.rawQuery("SELECT name, number, booths.serverId, places.serverId FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.serverId = ?", new String[] {boothID});
			if (booth.moveToNext()) {
				placeId = booth.getString(3);
				boothId = booth.getString(2);
				
				tpl.assign("PLACEID", placeId);
				tpl.assign("BOOTHID", boothId);
				if (location != null && location.trim().length() != 0)
					location = "<a href=\"" + SyncEngine.urlscheme(this) + "://map?map=" + booth.getString(3) + "&booth=" + booth.getString(2) + "\">" + location + "</a>";					
				else
					location = "<a href=\"" + SyncEngine.urlscheme(this) + "://map?map=" + booth.getString(3) + "&booth=" + booth.getString(2) + "\">" + booth.getString(1) + "</a>";
				// The locate action is offered only when a booth row exists, so the map branch
				// always has placeId and boothId from this lookup.
				tpl.parse("main.actions.locate");
			}
			booth.close();
			if (location != null && location.trim().length() > 0)
			{
				tpl.assign("LOCATION", location);
				tpl.parse("main.location");
			}

			// The actions tab header is parsed before the actions themselves; the block order
			// matches the template's nesting.
			tpl.parse("main.actionstab");

			// edit notes is here to get around a limitation in the parsing code
			tpl.parse("main.actions.editnotes");

			// Rating is on by default; a 'ratable' attribute (name compared in lower case) hides
			// it only when its value is "false" in any case, and a missing attribute leaves it
			// shown.
			if (SyncEngine.isFeatureEnabled(this,"sessionRating", true)) {
				Cursor ratingEnabled = db.rawQuery("SELECT value FROM scheduleAttributes WHERE lower(name) = 'ratable' AND scheduleId = ?", new String[] {Long.toString(scheduleId)});
				if (!ratingEnabled.moveToFirst() || !ratingEnabled.getString(0).equalsIgnoreCase("false")) {
					tpl.assign("RATEURL", "rateschedule://");
					tpl.parse("main.actions.rate");
				}
				ratingEnabled.close();
			}
			
			// Hidden survey_id lookup: the schedule attribute takes precedence, the session
			// attribute is only read when the schedule has none.
			Cursor attribs = db.rawQuery("SELECT value FROM scheduleAttributes WHERE visible = 0 AND name = 'survey_id' AND scheduleId = ?", new String[] {Long.toString(scheduleId)});
			if (attribs.moveToFirst()) {
				surveyId = attribs.getString(0);
			}
			else {
				attribs = db.rawQuery("SELECT value FROM sessionAttributes WHERE visible = 0 AND name = 'survey_id' AND sessionId = ?", new String[] {Long.toString(sessionId)});
				if (attribs.moveToFirst()) {
					surveyId = attribs.getString(0);
				}
			}
			attribs.close();

			// isCalendarValid runs first and stores calendarId, so the calendar provider is
			// queried even when copyToPhoneCalendar is off.
			if (isCalendarValid() && SyncEngine.isFeatureEnabled(this,"copyToPhoneCalendar", false)) {
			    tpl.assign("ADDTOCALENDARURL", "copytocalendar://");
			    tpl.parse("main.actions.addtocalendar");
			}
			
			// Parsed after all optional action blocks, since a parent block takes in only the
			// children already parsed.
			tpl.parse("main.actions");
			
			// The fixed rows are Title, Location (only when not blank, possibly the map link),
			// Date and Duration, in that order.
			tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this,"Title"));
			tpl.assign(ATTRIBUTEVALUE, eventTitle);
			tpl.parse("main.about.details.row");

			if (location != null && location.trim().length() > 0)
			{
				tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this,"Location"));
				tpl.assign(ATTRIBUTEVALUE, location);
				tpl.parse("main.about.details.row");
			}

			tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this,"Date"));
			tpl.assign(ATTRIBUTEVALUE, dateDescription.toString());
			tpl.parse("main.about.details.row");

			tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this,"Duration"));
			tpl.assign(ATTRIBUTEVALUE, Utils.getDurationAsString(this, (int) eventDuration));
			tpl.parse("main.about.details.row");

            // Visible schedule attributes become rows; rows with a null or empty name or value are
            // skipped entirely.
            Cursor attributes = db.rawQuery("SELECT name, value FROM scheduleAttributes WHERE visible = 1 AND scheduleId = ?", new String[] {Long.toString(scheduleId)});
            while (attributes.moveToNext()) {
            	String attribName = attributes.getString(0);
            	String attribValue = attributes.getString(1);
            	if (attribName != null && attribValue != null && attribName.length() > 0 && attribValue.length() > 0) {
            		// exhibitor_id and abstract_id (names compared in lower case) become links to
            		// the local rowid of the matching exhibitor or paper, labelled with its name;
            		// a failed lookup only prints a stack trace.
            		if (attribName.toLowerCase().equals("exhibitor_id")) {
            			try {
	            			Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[]{attribValue});
	    					exhibitor.moveToFirst();
	    					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this,"Exhibitor"));
		    				tpl.assign(ATTRIBUTEVALUE, "<a href=\"exhibitor://" + exhibitor.getString(0) + "\">" + exhibitor.getString(1) + "</a>");
            			} catch (Exception e) {
            				e.printStackTrace();
            			}
	    			} else if (attribName.toLowerCase().equals("abstract_id")) {
            			try {
	            			Cursor eventAbstract = FMDatabase.getDatabase(this).rawQuery("SELECT rowId, name FROM papers WHERE serverId = ?", new String[]{attribValue});
	    					eventAbstract.moveToFirst();
	    					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this,"Abstract"));
		    				tpl.assign(ATTRIBUTEVALUE, "<a href=\"abstract://" + eventAbstract.getString(0) + "\">" + eventAbstract.getString(1) + "</a>");
            			} catch (Exception e) {
            				e.printStackTrace();
            			}
	    			} else if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
	    				// The scheme check is case-insensitive, but the href and text keep the
	    				// value as stored.
	    				tpl.assign(ATTRIBUTENAME, attribName);
	    				tpl.assign(ATTRIBUTEVALUE, "<a href=\"" + attribValue + "\">" + attribValue + "</a>");
	    			} else if (attribValue.toLowerCase().startsWith("mailto:")) {
	    				tpl.assign(ATTRIBUTENAME, attribName);
	    				tpl.assign(ATTRIBUTEVALUE, "<a href=\"" + attribValue + "\">" + attribValue.substring(7) + "</a>");
	    			} else {
	    				tpl.assign(ATTRIBUTENAME, attribName);
	    				tpl.assign(ATTRIBUTEVALUE, attribValue);
	    			}
	    			tpl.parse("main.about.details.row");
            	}
            }
            attributes.close();
            
            // Visible session attributes follow the same rules and are listed after the
            // schedule's.
            attributes = db.rawQuery("SELECT name, value FROM sessionAttributes WHERE visible = 1 AND sessionId = ?", new String[] {Long.toString(sessionId)});
            while (attributes.moveToNext()) {
            	String attribName = attributes.getString(0);
            	String attribValue = attributes.getString(1);
            	if (attribName != null && attribValue != null && attribName.length() > 0 && attribValue.length() > 0) {
            		if (attribName.toLowerCase().equals("exhibitor_id")) {
            			try {
	        				Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[]{attribValue});
	    					exhibitor.moveToFirst();
	    					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this,"Exhibitor"));
		    				tpl.assign(ATTRIBUTEVALUE, "<a href=\"exhibitor://" + exhibitor.getString(0) + "\">" + exhibitor.getString(1) + "</a>");
            			} catch (Exception e) {
            				e.printStackTrace();
            			}
	        		} else if (attribName.toLowerCase().equals("abstract_id")) {
            			try {
	        				Cursor eventAbstract = FMDatabase.getDatabase(this).rawQuery("SELECT rowId, name FROM papers WHERE serverId = ?", new String[]{attribValue});
	    					eventAbstract.moveToFirst();
	    					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this,"Abstract"));
		    				tpl.assign(ATTRIBUTEVALUE, "<a href=\"abstract://" + eventAbstract.getString(0) + "\">" + eventAbstract.getString(1) + "</a>");
            			} catch (Exception e) {
            				e.printStackTrace();
            			}
	        		} else if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
	    				tpl.assign(ATTRIBUTENAME, attribName);
	    				tpl.assign(ATTRIBUTEVALUE, "<a href=\"" + attribValue + "\">" + attribValue + "</a>");
	    			} else if (attribValue.toLowerCase().startsWith("mailto:")) {
	    				tpl.assign(ATTRIBUTENAME, attribName);
	    				tpl.assign(ATTRIBUTEVALUE, "<a href=\"" + attribValue + "\">" + attribValue.substring(7) + "</a>");
	    			} else {
	    				tpl.assign(ATTRIBUTENAME, attribName);
	    				tpl.assign(ATTRIBUTEVALUE, attribValue);
	    			}
	    			tpl.parse("main.about.details.row");
            	}
            }
            attributes.close();

            if (event.getString(10) != null && event.getString(10).trim().length() > 0)
            {
                Cursor parent = db.rawQuery("SELECT sessions.title, schedules.rowId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] {event.getString(10)});
        		if (parent.moveToNext())
        		{
	    			tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(this, "%%Parent Session%%"));
	    			tpl.assign(ATTRIBUTEVALUE, "<a href=\"event://" + parent.getString(1) + "\">" + Utils.getSessionTranslation(this, "title", parent.getString(0), language, parent.getString(1)) + "</a>");
	    			tpl.parse("main.about.details.row");
        		}
            }
            // The details block is closed once, after every row, including the parent row, has
            // been parsed.
            tpl.parse("main.about.details");
            
			boolean hasAbout = true;

			String description = null;
			// A blank description is turned into null before translation; the about description is
			// rendered only when the result is not null.
			if (event.getString(5) != null && event.getString(5).trim().length() > 0)
				description = event.getString(5);
			
			description = getTranslation("description", description);
			if (description != null)
			{
				
				// make local schedule links clickable
				Spannable spDescription = new SpannableString(Html.fromHtml(description.replace("\n", "<br>")));
				// Newlines were turned into <br> first because Html.fromHtml treats raw newlines
				// as spaces; web URLs and this app's own scheme URLs are then made links, the
				// pattern ending on a character that is not punctuation such as "." or ",", before
				// Html.toHtml turns the text back into markup.
				Linkify.addLinks(spDescription, Linkify.WEB_URLS);
				Linkify.addLinks(spDescription, Pattern.compile("(" + SyncEngine.urlscheme(this) + "://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);
				
				String fixedDescription = Html.toHtml(spDescription);
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, fixedDescription.trim()));

				tpl.parse("main.about.description");
				hasAbout = true;
			}

			// Speakers
			boolean hasSpeakers=false;
			// Speakers are ordered by role and then sort text, ignoring case; a blank role is
			// shown as the localized "Speaker" and a blank company as empty.
			Cursor speakers = db.rawQuery("SELECT DISTINCT speakers.name as name, scheduleSpeakers.role, speakers.serverId as _id, speakers.rowid as rowid, speakers.company FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[] {Long.toString(scheduleId)});
			while (speakers.moveToNext()) {
				hasSpeakers=true;
				tpl.assign("SPEAKERNAME", speakers.getString(0));
				if (speakers.isNull(1) || speakers.getString(1).trim().length() <= 0)
					tpl.assign("SPEAKERROLE", SyncEngine.localizeString(this,"Speaker"));
				else
					tpl.assign("SPEAKERROLE", speakers.getString(1));
				if (speakers.isNull(4) || speakers.getString(4).trim().length() <= 0)
					tpl.assign("SPEAKERCOMPANY", "");
				else
					tpl.assign("SPEAKERCOMPANY", Utils.getSpeakerTranslation(this, "company", speakers.getString(4), language, speakers.getString(3)));
				tpl.assign("SPEAKERURL", "speaker://" + speakers.getString(2));
				tpl.parse("main.about.speakers.speaker");
			}
			if (hasSpeakers)
			{
				tpl.parse("main.about.speakers");
				hasAbout=true;
			}
			speakers.close();
		
			// Papers are joined by server id and ordered by poster number, then sort text, then
			// name; Collections.sort below reorders them with SessionAbstract.compareTo, and
			// because that sort is stable, this SQL order remains within equal groups.
			Cursor sessionpapers = db.rawQuery("SELECT papers.rowid, papers.name, sessionPapers.posterNumber, embargoDate, papers.serverId, papers.sortText, embargoType FROM papers INNER JOIN sessionPapers ON paperServerId = papers.serverId WHERE sessionId = ? ORDER BY coalesce(upper(sessionPapers.posterNumber),upper(papers.sortText),upper(name))", new String[] {Long.toString(sessionId)});
			boolean hasSessionPapers=false;
			List<SessionAbstract> abstracts = new ArrayList<SessionAbstract>();
			while (sessionpapers.moveToNext()) {
				SessionAbstract abs = new SessionAbstract();
				abs.rowid = sessionpapers.getLong(0);
				abs.serverId = sessionpapers.getString(4);
				// embargoDate is stored in seconds and converted to milliseconds; if the
				// conversion throws, the date stays null.
				if (!sessionpapers.isNull(sessionpapers.getColumnIndex("embargoDate"))) {
					try {
						abs.embargoDate = new Date(sessionpapers.getLong(sessionpapers.getColumnIndex("embargoDate"))*1000);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				abs.embargoType = sessionpapers.getString(sessionpapers.getColumnIndex("embargoType"));
				hasSessionPapers=true;
				// With a poster number the text is "<number>. <name>", for example "12. Cell
				// study"; otherwise just the name.
				if (sessionpapers.isNull(2) || sessionpapers.getString(2).trim().length() <= 0)
					abs.displayText = sessionpapers.getString(1);
				else
					abs.displayText = sessionpapers.getString(2)+". "+sessionpapers.getString(1);
				abs.sortText = sessionpapers.getString(sessionpapers.getColumnIndex("sortText"));
				abs.bookmarked = UserDatabase.isAbstractBookmarked(this, abs.serverId);
				
				// Only papers that are not embargoed are unlocked and listed; hasSessionPapers is
				// set before this check, so the abstracts block is parsed even when every paper is
				// embargoed.
				if (!AbstractsList.isAbstractEmbargoed(abs.embargoDate, abs.embargoType)) {
					FMDatabase.unlockAbstract(this, sessionpapers.getString(4));
					abstracts.add(abs);			
				}
			}
			sessionpapers.close();
			
			Collections.sort(abstracts);
			for (SessionAbstract abs : abstracts) {
				tpl.assign("ABSTRACTNAME", abs.displayText);
				tpl.assign("ABSTRACTURL", "abstract://" + Long.toString(abs.rowid));
				tpl.assign("ABSTRACTID", abs.serverId);
				// The URL uses BOOKMARK_ABSTRACT as scheme and the server id as host;
				// shouldOverrideUrlLoading toggles that bookmark and updates the element whose id
				// is ABSTRACTID.
				tpl.assign("ABSTRACTBOOKMARKURL", BOOKMARK_ABSTRACT+"://" + abs.serverId);
				if (abs.bookmarked) {
					tpl.assign("BOOKMARKED", "bookmarked");
				}
				else {
					tpl.assign("BOOKMARKED", "");
				}
				tpl.parse("main.about.abstractsbookmarkable.abstract");
			}
			if (hasSessionPapers) {
				tpl.parse("main.about.abstractsbookmarkable");
				hasAbout=true;
			}
			// Sub-sessions are schedules whose parentServerId is this schedule's server id,
			// ordered by date and title; each name is prefixed with its start time, for example
			// "09:30: Opening".
			Cursor subsessions = db.rawQuery("SELECT schedules.rowid, sessions.title, sessions.rowId, schedules.date FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, upper(title) ASC", new String[] {event.getString(7)});
			boolean hasTopics=false;
			while (subsessions.moveToNext()) {
				hasTopics=true;
				tpl.assign("TOPICURL", "event://" + Long.toString(subsessions.getLong(0)));

				Date subSessionStart = new Date((long)(subsessions.getDouble(3) * 1000));
				tpl.assign("TOPICNAME", timeFormatter.format(subSessionStart) + ": " + Utils.getSessionTranslation(this, "title", subsessions.getString(1), language, subsessions.getString(2)));
				tpl.parse("main.about.topics.topic");
			}
			if (hasTopics) {
				tpl.parse("main.about.topics");
				hasAbout=true;
			}
			subsessions.close();
			
			boolean hasTracks=false;
			// Tracks are sorted by type so that equal types are adjacent; the loop opens a new
			// tracktypes group each time the type changes.
			Cursor tracks = db.rawQuery("SELECT tracks.title as name, tracks.serverId as _id, tracks.rowId, tracks.trackType FROM tracks INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid WHERE trackSessions.sessionId = ? ORDER BY upper(tracks.tracktype), upper(tracks.title)", new String[] {Long.toString(sessionId)});
			String currentType = null;

			boolean isDefaultType = false, currentTypeIsTrack = false;
			// Null, empty and "track" types count as one default group labelled from "Track"; for
			// types [null, "Lab"], the first row opens "Tracks", and on the second row the
			// previous group was default but "Lab" is not, so that group is parsed and "Labs" is
			// opened.
			while (tracks.moveToNext()) {
				currentTypeIsTrack = false;
				if (currentType == null)
				{
					currentTypeIsTrack=false;
				}
				else
				{
					currentTypeIsTrack = currentType.equalsIgnoreCase("track");
				}
				
				if (tracks.isNull(3) || tracks.getString(3).length() == 0 || tracks.getString(3).equalsIgnoreCase("track"))
				{
					isDefaultType = true;
				}
				else
				{
					isDefaultType = false;
				}

				// A new group starts on the first row, when the row switches between default and
				// non-default, or when two non-default types differ exactly.
				if (currentType == null || currentTypeIsTrack != isDefaultType || (!isDefaultType && !currentType.equals(tracks.getString(3))))
				{
					if (currentType != null)
						tpl.parse("main.about.tracktypes");
					currentType = tracks.getString(3);
					if (currentType == null || currentType.length() == 0)
						currentType = "Track";

					// The plural is the translated type plus "s", which is then passed through
					// localizeString.
					String trackTypePlural = Utils.getTrackTypeTranslation(this, currentType) + "s";					
					tpl.assign("TRACKTYPE", SyncEngine.localizeString(this, trackTypePlural));
				}
				hasTracks=true;
				String trackURL = SyncEngine.urlscheme(this) + "://events?track=" + tracks.getString(1);
				// The session type is appended, URI-encoded, so the events list opened from a
				// track carries the type as well.
				if(eventType != null && eventType.length() > 0)
					trackURL += "&type=" + Uri.encode(eventType);
				tpl.assign("TRACKURL", trackURL);
				tpl.assign("TRACKNAME", Utils.getTrackTranslation(this, "title", tracks.getString(0), language, tracks.getString(2)));
				tpl.parse("main.about.tracktypes.track");
			}
			if (hasTracks) {
				tpl.parse("main.about.tracktypes");
				hasAbout=true;
			}
			
			// Column 11 is the schedule's exhibitor server id; when it is set, the about tab shows
			// a single exhibitor entry linking into the exhibitors list.
			if (!event.isNull(11)) {
				Cursor exhibitor = db.rawQuery("SELECT rowId, name, serverId FROM exhibitors WHERE serverId = ?", new String[] {event.getString(11)});
				exhibitor.moveToFirst();
				tpl.assign("EXHIBITORURL", SyncEngine.urlscheme(this) + "://exhibitors?exhibitor=" + exhibitor.getString(2));
				tpl.assign("EXHIBITORNAME", Utils.getExhibitorTranslation(this, "name", exhibitor.getString(1), language, exhibitor.getString(0)));
				tpl.parse("main.about.exhibitors.exhibitor");
				tpl.parse("main.about.exhibitors");
				exhibitor.close();
				hasAbout = true;
			}
			
			// hasAbout is initialised to true, so the about tab and block are always parsed once
			// the code gets here.
			if (hasAbout) {
				tpl.parse("main.abouttab");
				tpl.parse("main.about");				
			}
			
			boolean hasResources = false;
			
			// Handouts
			Cursor eventHandouts = db.rawQuery("SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id, sessionHandouts.type FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE", new String[] {Long.toString(sessionId), Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000)});
			boolean hasHandouts = false;
			while (eventHandouts.moveToNext()) {
				hasHandouts = true;
				String name = eventHandouts.getString(1);
				String link = eventHandouts.getString(0);
				tpl.assign("HANDOUTURL", SyncEngine.urlscheme(this) + "://handout?type=event&url=" + Uri.encode(link));
				tpl.assign("HANDOUTNAME", name);
				tpl.assign("HANDOUTID", eventHandouts.getString(2));
				// An mp3 type gets the music icon; a null or any other type gets the document
				// icon.
				if (!eventHandouts.isNull(3) && eventHandouts.getString(3).equalsIgnoreCase("mp3"))
					tpl.assign("HANDOUTICON", "music");
				else
					tpl.assign("HANDOUTICON", "document");
				tpl.assign("HANDOUTDESCRIPTION", "");
				tpl.parse("main.resources.handouts.handout");
			}
			if (hasHandouts)
			{
				tpl.parse("main.resources.handouts");
				hasResources = true;
			}
			eventHandouts.close();
			
			if (hasResources)
			{
				tpl.parse("main.resources");
				tpl.parse("main.resourcestab");
			}

			
			// Runs only if every block above was parsed without an exception; the listener added
			// next is removed in onStop.
			finishParsingTemplate();
			DownloadsManager.addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// handleHandouts posts to the handler, so its JavaScript runs after onCreate returns, once
		// the page is set.
		handleHandouts();
	}
	
	/**
	 * Sort key for the session's abstracts; instances are compared only against other
	 * SessionAbstract objects.
	 */
	class SessionAbstract implements Comparable{
		long rowid;
		String displayText;
		String serverId;
		
		Date embargoDate;
		String embargoType;
		boolean bookmarked;
		String sortText;
		@Override
		public int compareTo(Object another) {
			SessionAbstract aa = (SessionAbstract)another;
			// The feature flag is read on every comparison; when it is on, bookmarked papers come
			// first and ties are ordered by HumanComparer on the display text.
			if (SyncEngine.isFeatureEnabled(EventDetail.this, "abstractsSortBookmarksFirst", true)) {
				if (aa.bookmarked == bookmarked) {
					// both true or both false, compare on text
					return HumanComparer.compareStringTo(displayText, aa.displayText);
				}
				else if (!aa.bookmarked) {
					return -1;
				}
			}
			else {
				// When the flag is off, papers with the same bookmark state compare as equal, so
				// the stable sort keeps the SQL order within each group.
				if (aa.bookmarked == bookmarked) {
					return 0;
				}
				else if (!aa.bookmarked) {
					return -1;
				}
			}
			
			// Reached when this paper is not bookmarked and the other is, putting bookmarked
			// papers first in both modes.
			return 1;
			
		}
	}
	
	/**
	 * Converts the "event" parameter, a schedule server id, into an intent carrying the local
	 * rowid; returns null when no schedule matches.
	 */
	public static Intent handleEventAction(Context ctx, HashMap<String, String> parameters) {
		Cursor evt = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[]{parameters.get("event")});
		Intent i = null;
		if (!evt.moveToFirst()) {
			return null;
		}
		i = new Intent(ctx, EventDetail.class);
		i.putExtra("id", evt.getLong(0));

		evt.close();
		
		return i;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
    }
	
	/**
	 * Fixed parts of the external survey link built in the rating branch; qids gives one question
	 * id per speaker and has seven entries, matching the speaker query's LIMIT 0,7.
	 */
	private final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";
	private final int[] qids = new int[] {42, 43, 44, 45, 50, 51, 52};
	private final String LIMESURVEY_KEY = "LimeSurvey";
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// If parsing fails, u stays null; only the notes and abstract bookmark branches use it.
		Uri u = null;
		try
		{
			u = Uri.parse(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		boolean handled = false;
		if (url.startsWith("togglebookmark://")) {
			if(allowUnbookmark)
				toggleBookmark();
			handled = true;
		} else if(url.startsWith("rateschedule://")) {
			// check if event has started yet
			Cursor evt = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.date, schedules.sessionId FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
			// Rating is only allowed once the event has started; the stored date is in seconds, so
			// it is scaled to milliseconds before the comparison.
			evt.moveToFirst();
			Date occuringDate = new Date();
			if(occuringDate.getTime() > (evt.getLong(0) * 1000)){
				// A session attribute named LIMESURVEY_KEY switches to the external survey link,
				// which gets the translated title, the start date and up to seven speaker names,
				// all URI-encoded.
				Cursor lime = FMDatabase.getDatabase(this).rawQuery("SELECT rowId FROM sessionAttributes WHERE name = ? AND sessionId = ?", new String[]{LIMESURVEY_KEY, Integer.toString(evt.getInt(1))});
				if(lime.moveToNext()){//has limesurvey key
					String limeurl = LIMESURVEY_BASEURL;
					Cursor name = FMDatabase.getDatabase(this).rawQuery("SELECT title FROM sessions WHERE rowid = ?", new String[]{Integer.toString(evt.getInt(1))});
					name.moveToNext();
					limeurl += "&24333X7X28=" + Uri.encode(getTranslation("title", name.getString(0)));
					occuringDate = new Date(evt.getLong(0) * 1000);
					// This formatter has no time zone set, so it uses the device's default zone,
					// unlike the event-zone formatters elsewhere.
					SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
					limeurl += "&24333X7X29=" + dateformatYYYYMMDD.format(occuringDate);
					int index = 0;
					Cursor speakers = FMDatabase.getDatabase(this).rawQuery("SELECT speakers.name FROM speakers INNER JOIN scheduleSpeakers ON speakerId = speakers.rowId WHERE scheduleId = ? LIMIT 0,7", new String[] {Long.toString(scheduleId)});
					while (speakers.moveToNext())
					{
						// index cannot pass 6 because the query is limited to seven rows, the
						// length of qids.
						limeurl += "&24333X14X" + Integer.toString(qids[index++]) + "=" + Uri.encode(speakers.getString(0));
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(limeurl);
					i.setData(uri);
					startActivity(i);
				}
				else
				{
					// Without that attribute the order is: the schedule or session surveyId, then
					// the show-wide session_survey_id, then the built-in EventRating screen.
					String globalSurveyId = SyncEngine.getShowRecord(this).optString("session_survey_id", null);
					if (surveyId != null) {
						ArrayList<String> surveys = new ArrayList<String>();
						surveys.add(surveyId);
						Intent surveyIntent = new Intent(this, SurveyActivity.class);
						surveyIntent.putExtra("surveys", surveys);
						surveyIntent.putExtra("otherId", scheduleServerId);
						startActivity(surveyIntent);
					}
					else if (globalSurveyId != null && globalSurveyId.length() > 0) {
						ArrayList<String> surveys = new ArrayList<String>();
						surveys.add(globalSurveyId);
						Intent surveyIntent = new Intent(this, SurveyActivity.class);
						surveyIntent.putExtra("surveys", surveys);
						surveyIntent.putExtra("otherId", scheduleServerId);
						startActivity(surveyIntent);
					}
					else
					{
						Intent i = new Intent(this, EventRating.class);
						i.putExtra("id", scheduleServerId);
						startActivity(i);
					}
				}
			} else {
				//if event hasn't happend yet, don't allow the rating
				new AlertDialog.Builder(this)
				  .setMessage(SyncEngine.localizeString(getApplicationContext(),"noRateMessage",getString(R.string.rate_session_not_yet)))
				  .setNeutralButton(SyncEngine.localizeString(ctx, getString(android.R.string.cancel)), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  dialog.dismiss();
					  }
				  })
				  .show();
			}
			evt.close();
			handled = true;
		} else if(url.startsWith("schedule://")) {
			// Opens another schedule by local rowid; a non-numeric id makes Long.parseLong throw.
			reload = true;
			String id = url.substring("schedule://".length());
			Intent i = new Intent(this, EventDetail.class);
			i.putExtra("id", Long.parseLong(id));
			startActivity(i);
			handled = true;
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://notes")) {
			// The notes screen is linked by the URL's "event" parameter and shows this event's
			// translated title.
			HashMap<String, String> parameters = Utils.getUriParameters(ctx, u);
			reload = true;
			String id =  parameters.get("event");
			Intent i = new Intent(this, Notes.class);
			i.putExtra("linkedId", id);
			i.putExtra("type", "event");
			i.putExtra("linkedName", eventTitle);
			startActivity(i);
			handled = true;
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://map")) {
			// The map intent uses the placeId and boothId fields found in onCreate, not values
			// from the tapped URL.
			reload = true;
	        System.out.println(url);
	        url.substring("booth://".length()).split(":");
	        
	        Intent i = Places.handleMapAction(this, placeId, boothId);  
	        i.putExtra("selectedExhibitorId", exhibitorServerId);
			startActivity(i);
			UserDatabase.logAction(this, "Locate Event on Map", scheduleServerId);
			handled = true;
		} else if (url.startsWith("abstract://")) {
			// Abstract details open only after abstracts are unlocked; otherwise the unlock dialog
			// is shown, and the tap counts as handled either way.
			if (AbstractsList.areAbstractsUnlocked(this)) {
				reload = true;
				String id = url.substring("abstract://".length());
			    Intent i = new Intent(this, AbstractDetail.class);
			    i.putExtra("id",  Long.parseLong(id));
			    startActivity(i);
			    handled = true;
			}
			else {
				AbstractsList.showUnlockDialog(this);
				handled = true;
			}
		} else if (url.startsWith("copytocalendar://")) {
			// copyEventToCalendar relies on calendarId having been stored by isCalendarValid
			// during onCreate.
			copyEventToCalendar();
			handled=true;
		} else if (url.startsWith("exhibitor://")) {
			// Opens ExhibitorDetail by local rowid, as produced by the exhibitor_id attribute
			// rows.
			reload = true;
			String id = url.substring("exhibitor://".length());
			Intent i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", Long.parseLong(id));
			startActivity(i);
			handled = true;
		} else if(url.startsWith("sessioncheckin")) {
			// Like rating, check-in is allowed only after the start time; an earlier attempt is
			// logged and answered with a dialog.
			Cursor event = FMDatabase.getDatabase(this).rawQuery("SELECT date FROM schedules WHERE rowid = ?", new String[] {Long.toString(scheduleId)});
			event.moveToFirst();
			Date occuringDate = new Date();
			if(occuringDate.getTime() > (event.getLong(0) * 1000)) {
				ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						// The check-in page URL is built from the server, the show abbreviation,
						// the stored FMID preference and the schedule server id; request code 1 is
						// matched in onActivityResult.
						String url = "http://" + SyncEngine.getServerUrl() + "/" + SyncEngine.abbreviation(ctx) + 
								"/attendees/"+ShellUtils.getSharedPreferences(ctx, "Prefs" , 0).getString("FMID", "")+
								"/schedules/" + scheduleServerId + "/checkin";
						Intent i = new Intent(ctx, HTMLView.class);
						i.putExtra("url", url);
						i.putExtra("title", SyncEngine.localizeString(ctx, "Check in to") + " '"+ eventTitle + "'");
						i.putExtra("sessionVerification", true);
						i.putExtra("eventId", owningId);
						startActivityForResult(i, 1);
						UserDatabase.logAction(ctx, "Session Check-in Web View", owningId);
					}
				});
			} else {
				UserDatabase.logAction(this, "Early Checking Attempted", owningId);
				// initialize alert builder
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "Checkin Unavailable"));
				// add the buttons and set event
				builder.setMessage(SyncEngine.localizeString(this,"session checkin early", "Session verification is available once a session has started. Please try again once the session is underway."))
				.setNeutralButton(SyncEngine.localizeString(this,"OK", "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// build and show the AlerDialog
				AlertDialog alert = builder.create();
				alert.show();
			}
			handled = true;
		} else if(url.startsWith(SyncEngine.urlscheme(this) + "://events?track") || url.startsWith("speaker") || url.startsWith("event") || url.startsWith("attendee") || url.startsWith("exhibitor") || url.startsWith("exhibitor")){
			reload = true;
			handled = super.shouldOverrideUrlLoading(view, url);
		} else if (u != null && u.getScheme().equals(BOOKMARK_ABSTRACT)) {
			// Toggles the abstract's bookmark, then reads the stored state back to set or clear
			// the bookmarked class on the element whose id is the server id.
			handled = true;
			UserDatabase.toggleAbstractBookmark(this, u.getHost());

			if (UserDatabase.isAbstractBookmarked(this, u.getHost())) {
				webView.loadUrl("javascript:$('#"+u.getHost()+"').addClass('bookmarked');");
			}
			else {
				webView.loadUrl("javascript:$('#"+u.getHost()+"').removeClass('bookmarked');");
			}
		} else
		{
			handled = super.shouldOverrideUrlLoading(view, url);
		}
		return handled;
    }
	
	/**
	 * Returns the _id of the first calendar the provider returns, or 0 when there is none or
	 * reading fails; callers treat 0 as no calendar.
	 */
	private int getCalendarId()
	{ 
		String[] proj = { 
			"_id",    // 0
			"name"    // 1
			}; 

		Uri calendars = Uri.parse("content://com.android.calendar/calendars"); 
		Cursor managedCursor = managedQuery(calendars, proj, null, null, null);
		
		int calID = 0;
		
		// reading the calendar cursor may throw if the calendar does not exist
		try
		{
			// With a null cursor or no rows, calID stays 0.
			if (managedCursor != null && managedCursor.moveToFirst()) { 
			calID = managedCursor.getInt(managedCursor.getColumnIndex("_id"));
	}
		}
		catch (Exception e)
		{
			System.out.println("ERROR: " + e.toString());
			return 0;
		}
		
		return calID;
	} 
						
	/**
	 * True only when the calendar provider package exists and a calendar id above 0 was found;
	 * that id is then stored in calendarId.
	 */
	private boolean isCalendarValid()
	{
		if (isCalendarInstalled())
		{
			int calId = getCalendarId();
			if (calId > 0)
			{
				calendarId = calId;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Bookmarks the event first when needed, so a userScheduleItems row exists and its rowid can
	 * go into EventInfo; toggleBookmark also runs the overlap check and updates the page.
	 */
	private void copyEventToCalendar() {
		if (!UserDatabase.isScheduleBookmarked(this, scheduleId)) // if event not bookmarked, bookmark it so it will habe an ID we can check for duplicates
		{
			toggleBookmark();
		}
			
		EventInfo info = new EventInfo();
		// Rows marked isDeleted = 1 are ignored; if none matches, info.rowid keeps its default.
		Cursor getSavedRowid = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1", new String []{scheduleServerId});
		if (getSavedRowid.moveToFirst())
		{
			info.rowid = getSavedRowid.getLong(0);
		}
		getSavedRowid.close();
		
		String dialogMessage = eventTitle + " has been added to your calendar";
		CalendarAbstractor abstractor = CalendarAbstractor.getInstance();

		info.calendarId = calendarId;
		info.title = eventTitle;
		info.dtstart = eventStart;
		// The end is the start plus the minutes in milliseconds; for example 90 minutes adds
		// 5,400,000 ms.
		info.dtend = eventStart + eventDuration * 60 * 1000;
		info.location = location;
		
		// create an event or set exception based on whether or not the event is already in the calendar
		abstractor.saveEvent(this, info);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(dialogMessage)
        .setNeutralButton(SyncEngine.localizeString(this,"OK", "OK"), new DialogInterface.OnClickListener() {
        		 public void onClick(DialogInterface dialog, int which) {
        			 dialog.dismiss();
        	}
    });

		// build and show the AlerDialog
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Checks for the calendar provider package itself; NameNotFoundException means it is absent.
	 */
	public boolean isCalendarInstalled() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		String uri = "com.android.providers.calendar";
		try{
			pm.getPackageInfo(uri,PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}catch(PackageManager.NameNotFoundException e){
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Fills and parses the sponsor block; SPONSORURL is assigned only when a link exists.
	 */
	private void handleSponsorLogo(Template tpl, String sponsorImg, String sponsorUrl)
    {
        tpl.assign("SPONSORIMGSRC", sponsorImg);
        if (sponsorUrl != null)
        {
        	tpl.assign("SPONSORURL", sponsorUrl);
        }
		tpl.parse("main.sponsor");        	        
    }

	@Override
	protected void onStop() {
		// Pairs with DownloadsManager.addListener at the end of onCreate.
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	/**
	 * Id of the only options menu item, which is therefore item 0 in onPrepareOptionsMenu.
	 */
	private static final int MENU_BOOKMARK = 1;

	private Handler handler = new Handler();

	// begin bookmark toast code
	public static final String PREFS_NAME = "bookmarkToast";
	boolean showBookmarkToast;
	private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
	// end of bookmark toast code
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(0, MENU_BOOKMARK, 0, R.string.add_to_schedule);
		return true;
	}
	/**
	 * Shows a toast for each saved schedule item that overlaps this event; this only runs while
	 * the event is not yet bookmarked, otherwise it would find itself.
	 */
	public void eventScheduleCheck(){
		// check for events already in the schedule. Shows a friendly message, if there is overlap
		// only check if the event isn't bookmarked. If it is bookmarked, it would only find itself
				if (!UserDatabase.isScheduleBookmarked(this, scheduleId)) {
					Cursor savedEvent = UserDatabase.getDatabase(this).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
					Cursor event = FMDatabase.getDatabase(this).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
					if(event.moveToFirst()&&savedEvent.moveToFirst()){
						long newEventStartTime = event.getLong(event.getColumnIndex("date"));
						// Times are epoch seconds and durations minutes, so the end is start +
						// duration * 60; for example start 36000 with 60 minutes ends at 39600.
						long newEventEndTime = newEventStartTime+(event.getLong(event.getColumnIndex("duration"))*60);
						Context ctx = getApplicationContext();
						while(!savedEvent.isAfterLast()){
							long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
							long savedEventEndTime = savedEventStartTime+(savedEvent.getLong(savedEvent.getColumnIndex("duration"))*60);
							// Half-open overlap test: a saved 10:00–11:00 item overlaps a new
							// 10:30 start, but one that ends exactly at the new start does not.
							if(newEventStartTime<savedEventEndTime && savedEventStartTime<newEventEndTime){
								GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
								cal.setTime(new Date(savedEventStartTime*1000));
								Date start = cal.getTime();
								cal.setTime(new Date(savedEventEndTime*1000));
								Date end = cal.getTime();

								String name;
								// An item with an empty name is called by the localized "an
								// event".
								if(savedEvent.getString(2).length()==0)
									name = SyncEngine.localizeString(this,"an event");
								else
									name = savedEvent.getString(2);
								CharSequence eventOverLapMessage = SyncEngine.localizeString(this,"Your Schedule already contains") + " " + name + " " + SyncEngine.localizeString(this,"between") + " " + timeFormatter.format(start) + " " + SyncEngine.localizeString(this,"and") + " " + timeFormatter.format(end);
								int duration = Toast.LENGTH_SHORT;
								Toast.makeText(ctx, eventOverLapMessage, duration).show();
							}
							savedEvent.moveToNext();
						}
						

						event.close();
						savedEvent.close();
					}
				} 
	}
		
	/**
	 * Runs the overlap check before the toggle so warnings appear when adding; afterwards the
	 * stored state is read back to update the button, the page class and the spoken text.
	 */
	private void toggleBookmark() {

		eventScheduleCheck();
		
		UserDatabase.toggleScheduleBookmark(this, scheduleId);
			if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
				this.actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
				webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
				speakText("Event Bookmarked");
			} else {
				this.actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
				webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
			 	speakText("Event Unbookmarked");
			}
			// If any friend shares schedules, a schedule update timer is set so the change is
			// synced.
			if (UserDatabase.queryHasResults(this, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
				SyncEngine.setScheduleUpdateTimer(this);
			}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
			switch (item.getItemId()) {
			case MENU_BOOKMARK:
				toggleBookmark();
				handled = true;
				break;
			}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		
		// The title follows the current bookmark state each time the menu is prepared, and only
		// when the superclass allows the menu.
		if (super.onPrepareOptionsMenu(menu)) {
				MenuItem bmark = menu.getItem(0);
				if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
					bmark.setTitle(R.string.remove_from_schedule);
				} else {
					bmark.setTitle(R.string.add_to_schedule);
				}
			handled = true;
		}

		return handled;
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
        // Index 0 is the favourite button, which exists only when allowUnbookmark was true in
        // onCreate.
        if (index==0) {
    		toggleBookmark();

        	// begin bookmark toast code
        	if (showBookmarkToast)
        	{
	    		// Storing false in the preferences means the hint toast appears only once across
	    		// launches.
	    		showBookmarkToast = false;
	    		SharedPreferences settings = ShellUtils.getSharedPreferences(this, PREFS_NAME, 0);
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("showbookmarktoast", showBookmarkToast);
	
	    	    editor.commit();
	    	    
				Context context = getApplicationContext();
				CharSequence text = getText(R.string.bookmark_toast);
				int duration = Toast.LENGTH_SHORT;
	
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
        	}
        	// end of bookmark toast code
    	}
    }
	
	/**
	 * Static so other screens can route handout links here; it reads the static owningId and
	 * sessionId from the last onCreate. Locks are checked in order (all handouts, this session,
	 * any of its tracks), and each unlock callback calls this method again once the matching
	 * feature arrives. The returned intent is always empty; the dialog is the effect.
	 */
	public static Intent handleHandoutAction(final Context ctx, final String url) {

		String trackServerId = "";
		boolean isTrackLocked = false;
		// Lock names have the form "session::<id>::eventHandouts" and
		// "track::<id>::eventHandouts".
		boolean isSessionLocked = SyncEngine.isFeatureLocked(ctx, "session::"+owningId+"::eventHandouts", false);
		boolean areAllHandoutsLocked = SyncEngine.isFeatureLocked(ctx, "eventHandouts", false);
		// The loop stops at the first locked track, so trackServerId names that track.
		Cursor track = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON tracks.rowid = trackSessions.trackId WHERE trackSessions.sessionId = ?", new String[] {Long.toString(sessionId)});
		while(track.moveToNext()){
			trackServerId = track.getString(0);
			isTrackLocked = SyncEngine.isFeatureLocked(ctx, "track::"+trackServerId+"::eventHandouts", false);
			if(isTrackLocked) break;
		}
		track.close();
		// This callback does not check success and reruns the action as soon as "eventHandouts" is
		// among the new features; the session and track callbacks also require success.
		if (areAllHandoutsLocked) {
			SyncEngine.UnlockDelegate eventHandoutUnlockDelegate = new SyncEngine.UnlockDelegate() {
				@Override
				public void unlockFinished(Context ctx, Boolean success, String [] newFeatures) {
					if (newFeatures != null)
					{
						for (String feature : newFeatures)
						{
							if ("eventHandouts".equals(feature))
							{
								handleHandoutAction(ctx, url);
							}
						}
					}
				}
			};
			SyncEngine.handleUnlock(ctx, "eventHandouts", eventHandoutUnlockDelegate);

		}
		else if(isSessionLocked){
			final String feature = "session::"+owningId+"::eventHandouts";
			SyncEngine.UnlockDelegate eventHandoutUnlockDelegate = new SyncEngine.UnlockDelegate() {
				@Override
				public void unlockFinished(Context ctx, Boolean success, String [] newFeatures) {
					if(success && newFeatures != null){
						for(String s : newFeatures){
							if(feature.equals(s)){
								handleHandoutAction(ctx, url);
								break;
							}
						}
					}
				}
			};
			SyncEngine.handleUnlock(ctx, feature, eventHandoutUnlockDelegate);
		}
		else if(isTrackLocked){
			final String feature = "track::"+trackServerId+"::eventHandouts";
			SyncEngine.UnlockDelegate eventHandoutUnlockDelegate = new SyncEngine.UnlockDelegate() {
				@Override
				public void unlockFinished(Context ctx, Boolean success, String [] newFeatures) {
					if(success&&newFeatures != null){
						for(String s : newFeatures){
							if(feature.equals(s)){
								handleHandoutAction(ctx, url);
								break;
							}
						}
					}
				}
			};
			SyncEngine.handleUnlock(ctx, feature, eventHandoutUnlockDelegate);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx,"What would you like to do with this handout?"));

			// The stored permalink is matched with spaces encoded, for example "a b.pdf" becomes
			// "a%20b.pdf".
			String eurl = url.replace(" ", "%20");

			Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessionHandouts.serverId, sessions.serverId, sessionHandouts.name, sessions.title, sessionHandouts.permalink, sessionHandouts.type FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId WHERE permalink = ?", new String[] {eurl});
			if (!handout.moveToFirst()) {
				handout.close();
				return new Intent();
			}
			
			final String handoutId = handout.getString(0);
			final String sessionServerId = handout.getString(1);
			final String handoutName = handout.getString(2);
			final String exhibitorName = handout.getString(3);
			final String permalink = handout.getString(4);
			final String handoutType = handout.getString(5);

			// local filename taken from the url
			String filename_from_url = url.substring(url.lastIndexOf("/") + 1);

			// A download matches by the encoded URL or by the file name after the last slash.
			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{eurl, filename_from_url});
			if (dl.moveToFirst()) {
				// Open is offered only when completed is not null; a row that is still downloading
				// gets no Open or Download button.
				if (!dl.isNull(0)) {
					final String path = dl.getString(2);
					builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
							// A null or pdf type opens through a chooser; an mp3 opens as audio;
							// any other type only logs the action.
							if (handoutType != null && !handoutType.equalsIgnoreCase("pdf")) {
								if (handoutType.equalsIgnoreCase("mp3")) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									File file=new File(path);
									i.setDataAndType(Uri.fromFile(file), "audio/mp3");
									ctx.startActivity(i);
								}
							} else {
								try {
									Intent i = new Intent(Intent.ACTION_VIEW);
									File file=new File(path);
									i.setDataAndType(
											Uri.fromFile(file), "application/pdf");
									ctx.startActivity(Intent.createChooser(i, "Open PDF:"));

								} catch (Exception e) {
									new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
											.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
											.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
											.create()
											.show();
								}
							}
						}
					});
				}
			} else {
				// With no download row, Download queues the file through DownloadsManager once
				// connectivity is confirmed; listeners are then told through downloadsChanged,
				// which refreshes the icons.
				builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Runnable downloader = new Runnable() {
							public void run() {
								ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
									@Override
									public void onConnectionEstablished() {
										UserDatabase.logAction(ctx, "Downloading Session Handout", sessionServerId, handoutId);
										DownloadsManager.addDownload(ctx, "sessionHandout", sessionServerId, exhibitorName, handoutId, handoutName, eurl);
									}
								});
							}
						};
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								downloader.run();
							}
						});
					}
				});
				// mp3 handouts can also stream straight from the permalink.
				if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
					builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
								@Override
								public void onConnectionEstablished() {
									try {
										UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
										Intent i = new Intent();
										i.setAction(Intent.ACTION_VIEW);
										i.setDataAndType(Uri.parse(permalink), "audio/*");
										ctx.startActivity(i);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					});
				builder.setMessage(SyncEngine.localizeString(ctx,"Press back to cancel."));
				} else {
					// Email below replaces this Cancel button when it is added, because the
					// builder keeps one negative button.
					builder.setNegativeButton(SyncEngine.localizeString(ctx,"Cancel"), null);
				}
			}
			dl.close();
			// When downloads are blocked, a separate dialog is shown and the handout dialog built
			// above is never shown.
			if (SyncEngine.leadsPreventDownload(ctx)) {
				SyncEngine.leadsPreventDownloadDialog(ctx);			
			}
			else {
				if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts", true)) {
					builder.setNegativeButton(SyncEngine.localizeString(ctx,"Email"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Emailing Session Handout", sessionServerId, handoutId);
							Intent i = new Intent(Intent.ACTION_VIEW);

							// The mail has the subject "<handout> from <session title>" and the
							// permalink as body, each URI-encoded.
							i.setData(Uri.parse("mailto:?subject="+ Uri.encode(handoutName)+ "%20from%20" + Uri.encode(exhibitorName) +"&body="+Uri.encode(permalink)));
							ctx.startActivity(i);
						}
					});
				}
				builder.create().show();
			}

		}
		return new Intent();
	}
	
	@Override
	public void downloadsChanged() {
		handleHandouts();
		
	}

	/**
	 * Posted to the handler so the JavaScript calls run on the main thread; for each handout in
	 * its visibility window, the matching download row decides the icons.
	 */
	private void handleHandouts() {
		EventDetail detail = this;
		handler.post(new Runnable(){
			public void run() {
				Cursor eventHandouts = FMDatabase.getDatabase(detail).rawQuery("SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE", new String[] {Long.toString(sessionId), Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000)});
				while (eventHandouts.moveToNext()) {
					String id = eventHandouts.getString(2);
					// Downloads are matched by the session server id and the handout id, not by
					// URL.
					Cursor downloads = UserDatabase.getDatabase(detail).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[] {owningId, id});
					if(downloads.moveToFirst()) {
						int completed = downloads.getInt(0);
						String handoutUrl = SyncEngine.urlscheme(detail) + "://handout?type=event&url=" + Uri.encode(eventHandouts.getString(0));
						// completed = 1 shows the chevron and hides the spinner; any other value
						// shows the spinner; no row hides both. Element ids use the same handout
						// URL as HANDOUTURL in onCreate.
						if(completed == 1)
						{
							webView.loadUrl("javascript:showStuff('chevron_"+handoutUrl+"')");
							webView.loadUrl("javascript:" + "hideStuff('spinner_"+handoutUrl+"')");
						}
						else
						{
							webView.loadUrl("javascript:hideStuff('chevron_"+handoutUrl+"')");
							webView.loadUrl("javascript:" + "showStuff('spinner_"+handoutUrl+"')");
						}
					}
					else{
						String handoutUrl = SyncEngine.urlscheme(detail) + "://handout?type=event&url=" + Uri.encode(eventHandouts.getString(0));
						webView.loadUrl("javascript:hideStuff('chevron_"+handoutUrl+"')");
						webView.loadUrl("javascript:" + "hideStuff('spinner_"+handoutUrl+"')");
					}
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Relaunches the same intent so the page is rebuilt with fresh bookmark, note and download
		// state after returning from a linked screen.
		if (reload) {
			reload = false;
			
			Intent intent = getIntent();
    	    finish();
    	    startActivity(intent);
		}
	}

	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		// Translations are keyed by the static sessionId, so the value set in onCreate must be
		// current.
		return Utils.getSessionTranslation(ctx, fieldName, defaultValue, language, Long.toString(this.sessionId));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the check-in web view; the toast appears only when it reports a
		// successful verification.
		if (requestCode == 1 && resultCode == RESULT_OK && data.getBooleanExtra("sessionVerificationResult", false))
		{
			Toast.makeText(this, SyncEngine.localizeString(this,"checkinSuccess","Session Check-In Successful!"), 0).show();
		}
	}
}
