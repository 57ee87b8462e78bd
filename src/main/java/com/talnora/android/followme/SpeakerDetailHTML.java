package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import net.sf.jtpl.Template;

@SuppressWarnings("deprecation")
public class SpeakerDetailHTML extends FMTheme implements TranslationInterface {
	/**
	 * Finds the speaker's papers through the paperAuthors join and sorts them by upper-cased
	 * sortText, or by name where sortText is null. The columns are name, rowid, embargo time and
	 * serverId, and assignAbstracts reads them by index.
	 */
	private static final String ABSTRACT_QUERY = "SELECT p.name, p.rowid, p.embargoDate, p.serverId " +
	"FROM papers p, paperAuthors a WHERE p.rowId = a.paperId AND a.speakerId = ? " +
	"ORDER BY coalesce(upper(sortText),upper(name))";
	static final String REGEX = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
	
	/**
	 * Maps a deep-link action to this screen. It looks up the local rowid of the speaker whose
	 * serverId is the "speaker" parameter and returns an Intent carrying that rowid as "id", or
	 * null when no speaker matches.
	 */
	public static Intent handleSpeakerAction(Context ctx,
			HashMap<String, String> parameters) {
		Cursor evt = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT rowid FROM speakers WHERE serverId = ?",
				new String[] { parameters.get("speaker") });
		Intent i = null;
		if (evt.moveToFirst()) {
			i = new Intent(ctx, SpeakerDetailHTML.class);
			i.putExtra("id", evt.getLong(0));
			evt.close();
		}
		return i;
	}
	
    /**
     * Local rowid of the speaker being shown, taken from the "id" extra; getTranslation also uses
     * it as the translation key.
     */
    long speakerId;
    /**
     * Language code from the "Prefs" preferences, or null if it was never set; used for both
     * speaker and session translations.
     */
    String language;
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "speaker");
        
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("speakerType")) {
        	String speakerType = extras.getString("speakerType");
        }
        language = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getString("language", null);
        
        speakerId = extras.getLong("id");
        String speakerIdStr = Long.toString(speakerId);
        // The columns are read by index below: 0 name, 1 title, 2 company, 3 bio, 4 rowid, 5
        // serverId, 6 picture, 7 disclosures.
        Cursor speaker = FMDatabase.getDatabase(this).rawQuery("SELECT " +
        		"speakers.name, " +
        		"speakers.title, " +
        		"speakers.company, " +
        		"speakers.bio, " +
        		"speakers.rowid, " +
        		"speakers.serverId, speakers.picture, speakers.disclosures FROM speakers " +
        		"WHERE speakers.rowid=?", new String[]{Long.toString(speakerId)});
        
        speaker.moveToFirst();
        
        setTimedAction("Speaker Detail");
        // The timed action is tagged with the speaker's serverId, not the local rowid.
        setTimedId(speaker.getString(5));
        
        // Selects every type row for this speaker, and the row count chooses the title: one type,
        // several types joined with " & ", or none, which falls back to "Speaker".
        Cursor type = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?", new String[]{speaker.getString(4)});
        if (type.getCount() == 1) {
        	type.moveToFirst();
        	// Upper-cases the first letter before localizing, so "moderator" is looked up as
        	// "Moderator". An empty type string stays empty.
        	String typeUpper = type.getString(0).isEmpty() ? "" : type.getString(0).substring(0, 1).toUpperCase() + type.getString(0).substring(1);
        	actionBar.setText(SyncEngine.localizeString(this, typeUpper));
        }
        else if (type.getCount() > 1) {
        	String typeString = "";
        	// The cursor starts before the first row, so moveToNext visits every row. The
        	// separator is left out only after the last row, so the types "moderator" and "author"
        	// become "Moderator & Author", with each part localized.
        	while (type.moveToNext()) {
        		typeString += SyncEngine.localizeString(this, type.getString(0).isEmpty() ? "" : type.getString(0).substring(0, 1).toUpperCase() + type.getString(0).substring(1));
        		if (type.getPosition() != type.getCount()-1) {
        			typeString += " & ";
        		}
        	} 
        	actionBar.setText(typeString);
        }
        else {
        	actionBar.setText(SyncEngine.localizeString(this, "Speaker"));
        }
        	
        
        // Any exception while building the page is printed and the rest of the page is skipped;
        // the speaker cursor is still closed after this block.
        try {
        	
	        // Uses a cached local copy of the photo if one exists. Otherwise the page points at
	        // the remote URL and that URL is passed to ImageCaching.cacheURL.
	        if (!speaker.isNull(6)) {
	        	Uri localPath = ImageCaching.localURLForURL(this, speaker.getString(6), false);
	        	if (localPath != null) {
	        		tpl.assign("SPEAKERIMG", localPath.toString());
	        	}
	        	else {
	        		tpl.assign("SPEAKERIMG", speaker.getString(6));
	        		ImageCaching.cacheURL(this, speaker.getString(6), null);
	        	}
	    		tpl.parse("main.photo");
	        }
	                
	        // Each attribute row assigns ATTRNAME and ATTRVALUE and then parses
	        // main.attributes.row. All rows are parsed before main.attributes, so they are
	        // collected inside that block. The name row is always added.
	        tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Name"));
	        tpl.assign("ATTRVALUE", speaker.getString(0));
	        tpl.parse("main.attributes.row");
	        
	        String speakerTitle = null;
	        // A null or whitespace-only title counts as missing before translation. The row
	        // appears only when the translated result is non-null. Company, bio and disclosures
	        // follow the same rule.
	        if (!speaker.isNull(1) && speaker.getString(1).trim().length() > 0) {
	            speakerTitle = speaker.getString(1);
	        }
	        
	        speakerTitle = getTranslation("title", speakerTitle);
	        if (speakerTitle != null) {
	            tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Title"));
	            tpl.assign("ATTRVALUE", speakerTitle);
	            tpl.parse("main.attributes.row");
	        }
	        
	        String speakerCompany = null;
	        if (!speaker.isNull(2) && speaker.getString(2).trim().length() > 0) {
	            speakerCompany = speaker.getString(2);
	        }
	        
	        speakerCompany = getTranslation("company", speakerCompany);
	        if (speakerCompany != null) {
	            tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Company"));
	            tpl.assign("ATTRVALUE", speakerCompany);
	            tpl.parse("main.attributes.row");
	        }
	        
	        tpl.parse("main.attributes");
	        
	        
	        String description = null;
	        if (!speaker.isNull(3) && speaker.getString(3).trim().length() > 0) {
	            description = speaker.getString(3); 
	        }
	        
	        description = getTranslation("bio", description);
	        if (description != null) {
	        	// The bio is converted to HTML and parsed into a Spannable so Linkify can mark web
	        	// URLs and URLs in the app's own scheme. It is then turned back into markup with
	        	// Html.toHtml and passed through convertPlainTextToHtml again before it is
	        	// assigned.
	        	Spannable spDescription = new SpannableString(Html.fromHtml(Utils.convertPlainTextToHtml(this, description)));
				
	        	//Linkify web URLs
				Linkify.addLinks(spDescription, Linkify.WEB_URLS);
	
				//Also linkify custom url schemes with any arbitrary content
				Linkify.addLinks(spDescription, Pattern.compile("("+SyncEngine.urlscheme(this)+"://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);
				String fixedDescription = Html.toHtml(spDescription);
	        	tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, fixedDescription));
	        	tpl.parse("main.description");
	        }
		        
	        String disclosures = null;
	        if (!speaker.isNull(7) && speaker.getString(7).trim().length() > 0) {
	            disclosures = speaker.getString(7);
	        }
	        
	        disclosures = getTranslation("disclosures", disclosures);
	        if (disclosures != null) {
	        	// Disclosures go through the same HTML and linkify round trip as the bio.
	        	Spannable spDisclosures = new SpannableString(Html.fromHtml(Utils.convertPlainTextToHtml(this, disclosures)));
				
	        	//Linkify web URLs
				Linkify.addLinks(spDisclosures, Linkify.WEB_URLS);
	
				//Also linkify custom url schemes with any arbitrary content
				Linkify.addLinks(spDisclosures, Pattern.compile("("+SyncEngine.urlscheme(this)+"://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);
				String fixedDisclosures = Html.toHtml(spDisclosures);
	        	tpl.assign("DISCLOSURES", Utils.convertPlainTextToHtml(this, fixedDisclosures));
	        	tpl.parse("main.disclosures");
	        }
	        
	    	// Returns one row for each scheduled appearance of the speaker, ordered by date.
	    	// Columns: 0 schedule rowid, 1 schedule serverId, 2 session title, 3 date in seconds,
	    	// 4 session rowid, 5 role.
	    	Cursor speakerSchedules = FMDatabase.getDatabase(this).rawQuery(
	    			"SELECT " +
	    		    "schedules.rowid, " +
	    			"schedules.serverId, " +
	    			"sessions.title, " +
	    			"schedules.date, " +
	    			"sessions.rowId, " +
	    		    "scheduleSpeakers.role " + 
	    			"FROM scheduleSpeakers " +
	    			"INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId " +
	    			"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
	    			"WHERE scheduleSpeakers.speakerId = ? " +
	    			"ORDER BY schedules.date", new String[] { Long.toString(speakerId) });
	    	SimpleDateFormat format = Utils.getDateTimeFormat(this);
	        // Dates are formatted in the time zone that FMDatabase reports, not in the device's
	        // zone.
	        format.setTimeZone(FMDatabase.getTimeZone(this));
	        boolean hasEvents = false;
	        
	    	while (speakerSchedules.moveToNext()) {
	    		// Event links carry the schedule's serverId. The role falls back to a localized
	    		// "Speaker" when it is null or empty.
	    		tpl.assign("EVENTSRC", "schedule://" + speakerSchedules.getString(1));
	    		if (!speakerSchedules.isNull(5) && speakerSchedules.getString(5).length() > 0) {
	    			tpl.assign("SPEAKERROLE", speakerSchedules.getString(5));
	    		}
	        	else {
	        		tpl.assign("SPEAKERROLE", SyncEngine.localizeString(this, "Speaker"));
	        	}
	    		// The session title is translated using the session rowid. The stored date is in
	    		// seconds, so a value of 1700000000 is multiplied to 1700000000000 ms before it
	    		// reaches Date.
	    		tpl.assign("EVENTNAME", Utils.getSessionTranslation(this, "title", speakerSchedules.getString(2), language, speakerSchedules.getString(4)) + " " + format.format(new Date(speakerSchedules.getLong(3) * 1000)));
	            tpl.parse("main.events.event");
	    		hasEvents = true;
	    	}
	        
	    	// The events section is parsed only if at least one event row was, so a speaker
	    	// without sessions shows no empty section; the papers section follows the same rule.
	    	if (hasEvents) {
            	tpl.parse("main.events");
            }
	    	speakerSchedules.close();
	    	
	    	//Abstracts
	    	Cursor abstracts = FMDatabase.getDatabase(this).rawQuery(ABSTRACT_QUERY, new String[] { Long.toString(speakerId) });
	    	boolean hasAbstracts = false;
	    	// moveToFirst handles the first row and the loop continues from there, so each paper
	    	// is added once. hasAbstracts records whether a first row existed.
	    	if (abstracts.moveToFirst()) {
	    		assignAbstracts(tpl, abstracts);
	    		hasAbstracts = true;
	    	}
	    	while (abstracts.moveToNext()) {
	    		assignAbstracts(tpl, abstracts);
	    	}
	    	if (hasAbstracts) {
            	tpl.parse("main.abstracts");
            }
	    	abstracts.close();
	    	
	    	finishParsingTemplate();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    	speaker.close();
    }

	/**
	 * Adds one paper link from the cursor's current row. If the paper has an embargo time in
	 * seconds that has already passed (for example embargo 1000 while now is 1001),
	 * FMDatabase.unlockAbstract is called with the paper's serverId; a null embargo skips this
	 * check. The link carries the local rowid, which shouldOverrideUrlLoading parses back out.
	 */
	private void assignAbstracts(Template tpl, Cursor abstracts) {
		if (!abstracts.isNull(2)) {
			long unlockTime = abstracts.getLong(2);
			long nowTime = new Date().getTime() / 1000;
			if (nowTime > unlockTime) {
				FMDatabase.unlockAbstract(this, abstracts.getString(3));
			}
		}
		tpl.assign("ABSTRACTNAME", abstracts.getString(0));
		tpl.assign("ABSTRACTSRC", "abstract://" + abstracts.getString(1));
		tpl.parse("main.abstracts.abstract");
	}
    
    @Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
    	boolean handled = false;
		if (url.startsWith("abstract://")) {
    	    if (AbstractsList.areAbstractsUnlocked(this)) {
        		String id = url.substring("abstract://".length());
        		Intent i = new Intent(this, AbstractDetail.class);
        		i.putExtra("id", Long.parseLong(id));
        		startActivity(i);
    	    }
    	    else {
    	    	AbstractsList.showUnlockDialog(this);
    	    }
    		handled = true;
        } else {
			if ((url.contains("http") || url.contains("www"))
					&& url.contains("file:///android_asset/")) {
				String fixedUrl = url.replace("file:///android_asset/", "");
				if (!fixedUrl.contains("http://")
						&& !fixedUrl.contains("https://"))
					fixedUrl = "http://" + fixedUrl;
				url = fixedUrl;
			}
			handled = super.shouldOverrideUrlLoading(view, url);
		}
		return handled;
	}

	/**
	 * Forwards to Utils.getSpeakerTranslation with the saved language and this speaker's rowid.
	 * Callers pass the stored value, or null, as defaultValue and treat a null result as absent.
	 */
	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		return Utils.getSpeakerTranslation(this, fieldName, defaultValue, language, Long.toString(speakerId));
	}
}
