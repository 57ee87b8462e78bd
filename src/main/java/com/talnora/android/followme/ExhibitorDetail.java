/*
 * Builds the detail page for one exhibitor and handles the links that page fires. onCreate reads
 * the exhibitor row and its related rows (booths, handouts, videos, attributes, categories,
 * products) from FMDatabase. It fills the inherited template block by block, parsing an enclosing
 * block only when at least one of its rows or buttons was parsed. Clicks in the web view come back
 * through shouldOverrideUrlLoading as custom-scheme URLs and are turned into intents, toggles or
 * dialogs. Bookmark, visit and download state is read from and written to UserDatabase, keyed by
 * the exhibitor's server id. While the activity is started, DownloadsManager callbacks refresh the
 * download spinners in the page through JavaScript.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.rheum2014.R;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single exhibitor. It is the action-bar listener for its bookmark button, a
 * download listener while started, and the translation source for exhibitor fields through
 * getTranslation.
 */
public class ExhibitorDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener,
        DownloadsManager.DownloadListener, TranslationInterface {
    
    boolean bookmarked;
    /**
     * The exhibitor's local rowid as a decimal string, taken from the long "id" extra. It is
     * passed as the argument to every rowid-based query and to the translation lookups.
     */
    String exhibitorId;
    /**
     * Server id of the exhibitor. UserDatabase uses it as the key for bookmarks, visits, logged
     * actions and userDownloads rows, and the page, meetings and notes receive it too.
     */
    String exhibitorServerId;
    /**
     * Mirrors the last result of toggleVisited; onCreate never sets it.
     */
    boolean visited;
    String language;
    /**
     * Server id of the first row of the sorted booth query, which is the routing destination for
     * mapRouting. It stays null when the exhibitor has no booths.
     */
    String largestBoothServerId;
    String exhibitorName = "";
    /**
     * Filled by hasValidMeetingAvailability as a side effect and read by
     * isDeviceLinkedToExhibitor, so the first must run before the second.
     */
    private ArrayList<String> staffAttendeeIds = new ArrayList<String>();
    /**
     * Asset image swapped into a spinner element once its download is marked completed.
     */
    private String chevronUrl = "file:///android_asset/chevron.png";
    
    /**
     * Item id of the only options-menu entry, matched in onOptionsItemSelected.
     */
    final int MENU_BOOKMARK = 1;
    
    /**
     * Maps an "exhibitor" server-id parameter to an intent for this screen, carrying the long
     * rowid as "id", which is the extra onCreate reads.
     */
    public static Intent handleExhibitorAction (Context ctx, HashMap<String,String> parameters) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT rowid FROM exhibitors WHERE serverId = ?", 
                new String[] {
                        parameters.get("exhibitor"),
                });
        
        Intent i;
        // No exhibitor with that server id means the caller receives null instead of an intent.
        if (!c.moveToFirst()) {
            i = null;
        } else {
            i = new Intent(ctx, ExhibitorDetail.class);
            i.putExtra("id",c.getLong(0));
            c.close();
        }
        
        return i;
    }
    
    /**
     * Runs every query up front, then fills the template section by section (actions, contact,
     * about, resources). Each section's flags record whether anything was parsed, so empty
     * sections and their tabs are never emitted. Cursors are closed only after
     * finishParsingTemplate.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "exhibitor");
        
        actionBar.setText(SyncEngine.localizeString(this, "Exhibitor"));
        actionBar.setOnItemPressedListener(this);
        
        Bundle extras = getIntent().getExtras();
        // Launch intents must carry the long "id" extra. The value becomes the string argument for
        // the rowid queries below.
        exhibitorId = Long.toString(extras.getLong("id"));
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        // May be null when no language was chosen. It is passed unchanged to every translation
        // lookup.
        language = prefs.getString("language", null);
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        
        // The positions in this projection are what the numeric getters below use. For example, 6
        // is serverId, 10 is rowId, 11 is meetingsApproved, 12 is hideNameIfLogo, and 13 to 17 are
        // address, city, state, zip and country.
        final Cursor exhibitor = db.query("exhibitors", new String[] { "name", "description", "website", "phone", "logoURL", "email", "serverId", "contactName", "contactTitle", "fax", "rowId", "meetingsApproved", "hideNameIfLogo", "address", "city", "state", "zip", "country" }, "rowid=?", new String[] { exhibitorId }, null, null, null);
        // The rowid from the intent is expected to exist. Every read of this cursor below assumes
        // it sits on that row.
        exhibitor.moveToFirst();
        
        exhibitorServerId = exhibitor.getString(6);
        exhibitorName = exhibitor.getString(0);
        System.out.println("Found Exhibitor with serverId " + exhibitor.getString(6));
        Cursor events = db.rawQuery(
                "SELECT schedules.serverId, sessions.title, schedules.date, sessions.rowId " +
                "FROM sessions " +
                "INNER JOIN schedules ON schedules.sessionId = sessions.rowId " +
                "WHERE schedules.exhibitorServerId = ?", 
                new String[] {
                        exhibitor.getString(6),
                });
        
        // Only handouts inside their publication window are listed, compared against the current
        // Unix time in seconds. For example, at time 1000 a row with holdUntil 900 and removeAfter
        // NULL is shown, while one with holdUntil 1200 stays hidden until that time has passed.
        final Cursor exhibitorHandouts = db.rawQuery(
                "SELECT exhibitorHandouts.permalink as permalink, " +
                       "exhibitorHandouts.name as name, " +
                       "exhibitors.serverId as exId, " +
                       "exhibitorHandouts.serverId as id, " +
                       "exhibitorHandouts.type " +
                "FROM exhibitorHandouts " +
                "INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid " +
                "WHERE exhibitorHandouts.exhibitorId = ? " +
                "AND (holdUntil IS NULL OR holdUntil < ?) " +
                "AND (removeAfter IS NULL OR removeAfter > ?) " +
                "ORDER BY exhibitorHandouts.name COLLATE NOCASE", 
                new String[] {
                        exhibitorId,
                        Long.toString(new Date().getTime()/1000),
                        Long.toString(new Date().getTime()/1000),
                });
        
        // Rows come ordered by place name and then booth number. That order decides which booth
        // lands at position 0 and becomes largestBoothServerId.
        final Cursor exhibitorBooths = db.rawQuery(
        		"SELECT booths.number, places.name, places.serverId, booths.serverId " +
        		"FROM boothExhibitors " +
        		"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
        		"INNER JOIN places ON places.rowid = booths.placeId " +
        		"WHERE boothExhibitors.exhibitorId=? " +
        		"ORDER BY places.name, booths.number COLLATE NOCASE", 
        		new String[] {
        				exhibitorId
        		});
        
        // Only mp4 videos are listed. handleHandouts repeats the same filter so its spinner ids
        // match the rendered rows.
        final Cursor exhibitorVideos = db.rawQuery(
                "SELECT permalink, name, duration, thumbnail, serverId, size FROM exhibitorVideos WHERE format = 'mp4' AND exhibitorId = ? ORDER BY name COLLATE NOCASE", 
                new String[] {
                        exhibitorId
                });
        
        // The NOT NULL filters guarantee that name and value are non-null, which lets the
        // attribute loop call toLowerCase on the value directly.
        final Cursor exhibitorAttribs = db.rawQuery(
                "SELECT name, value FROM exhibitorAttributes WHERE exhibitorId = ? AND visible = 1 AND value IS NOT NULL AND name IS NOT NULL", 
                new String[] {
                        exhibitorId
                });
                
        final Cursor exhibitorProducts = db.rawQuery(
                "SELECT serverId, name, description, image_url, rowId " +
                "FROM products " +
                "WHERE exhibitorId = ?", 
                new String[] {
                        exhibitorId
                });
              
        // Each value is assigned before the block that uses it is parsed. The loops below reassign
        // the same variables and parse the same row block once per record, so assign-then-parse
        // order matters throughout.
        tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
        tpl.assign("SERVERID", exhibitorServerId);
        // The stored bookmark state picks both the action-bar icon and the BOOKMARKED class, so
        // the page and the action bar start out in agreement; toggleBookmark keeps them in step
        // later.
        if (UserDatabase.isExhibitorBookmarked(this,exhibitorServerId)) {
        	actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), SyncEngine.localizeString(this, "Bookmark"));
            tpl.assign("BOOKMARKED","bookmarked");
        } else {
        	actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab), SyncEngine.localizeString(this, "Unbookmark"));
            tpl.assign("BOOKMARKED","");
        }
        tpl.parse("main.actions.bookmark");
        if (UserDatabase.isExhibitorVisited(this, exhibitorServerId)) {
            tpl.assign("VISITED","visited");
        } else {
            tpl.assign("VISITED","");
        }
        tpl.parse("main.actions.visited");
        
        // Notes are on by default; the button is left out only when the feature is explicitly
        // disabled.
        if (SyncEngine.isFeatureEnabled(this, "exhibitorNotes", true)) {
            tpl.parse("main.actions.editnotes");
        }
        
        exhibitorServerId = exhibitor.getString(6);
        
        // The exhibitor's own rowId (projection index 10) is the key. The category rowId in column
        // 2 feeds both the translation lookup and the category link.
        Cursor exhibitorCategories = db.rawQuery("SELECT c.name, ec.rowId, c.rowId FROM exhibitorCategories ec, categories c WHERE ec.exhibitorId = ? AND ec.categoryId = c.rowId", new String[] {exhibitor.getString(10)});
        // Tags this screen's timed action with the exhibitor's server id.
        setTimedAction("Exhibitor Detail");
        setTimedId(exhibitorServerId);
        
        boolean exhibitorHasLogo = false;
        
        // A cached local copy of the logo is preferred. Otherwise the remote URL is shown now and
        // caching starts, so a later visit can use the local file.
        if (!exhibitor.isNull(4)) {
            Uri logoUrl = ImageCaching.localURLForURL(this, exhibitor.getString(4), false);
            if (logoUrl != null) {
                tpl.assign("LOGOSRC",logoUrl.toString());
            } else {
                tpl.assign("LOGOSRC",exhibitor.getString(4));
                ImageCaching.cacheURL(this, exhibitor.getString(4), null);
            }
            tpl.parse("main.logo");
            exhibitorHasLogo = true;
        }
        
        // hideNameIfLogo set to 1 drops the name only when a logo was actually rendered. A flagged
        // exhibitor without a logo still shows its name.
        if (exhibitor.getInt(12) == 1) {
            if (!exhibitorHasLogo) {
            	tpl.assign("NAME", getTranslation("name", exhibitor.getString(0)));
            }
        } else {
        	tpl.assign("NAME", getTranslation("name", exhibitor.getString(0)));
        }
        
        // Each optional action sets this flag, so the actions block and its tab are parsed only if
        // at least one action exists.
        boolean hasActions = false;
        
        // The schedule action is shown by default and hidden only when "hideAddToSchedule" is
        // enabled.
        if (!SyncEngine.isFeatureEnabled(this, "hideAddToSchedule", false)) {
            tpl.parse("main.actions.schedule");
            hasActions = true;
        }

        // A meeting request needs meetings approved and at least one staff member with non-empty
        // slots. Because of short-circuiting, staffAttendeeIds is filled only when the flag is 1,
        // and isDeviceLinkedToExhibitor depends on that list. A device linked to this exhibitor's
        // staff gets no request button.
        if (exhibitor.getInt(11) == 1 && hasValidMeetingAvailability()) {
            if (!this.isDeviceLinkedToExhibitor()) {
                tpl.parse("main.actions.requestmeeting");
                hasActions = true;
            }
        }
                
        boolean hasBooths = false;
        // Every booth gets a row. Only position 0, the first in place-name and booth-number order,
        // becomes the routing target.
        while (exhibitorBooths.moveToNext()) {
            hasBooths = true;
            tpl.assign("BOOTH",exhibitorBooths.getString(0));
            tpl.assign("PLACEID",exhibitorBooths.getString(2));
            tpl.assign("BOOTHID",exhibitorBooths.getString(3));
            tpl.parse("main.actions.booths.booth");
            if (exhibitorBooths.getPosition() == 0) {
            	largestBoothServerId = exhibitorBooths.getString(3);
            }
        }
        if (hasBooths) {
        	// Routing is offered only when the feature is on and routePoints holds at least one
        	// row. It is parsed before the enclosing booths block so that it ends up inside it.
        	if (SyncEngine.isFeatureEnabled(this, "mapRouting", false)) {
            	if (areRoutesDefined()) {
            		tpl.parse("main.actions.routing");
            	}
            }
        	tpl.parse("main.actions.booths");
            hasActions = true;
        }
        
        boolean hasResourceButtons = false;
        
        boolean hasVideos = false;
        // getCount leaves the cursor before its first row, so the resource loops further down
        // still see every record.
        if (exhibitorVideos.getCount() > 0) {
        	tpl.parse("main.actions.resourcebuttons.videosbutton");
            hasVideos = true;
            hasResourceButtons = true;
        }
        
        boolean hasHandouts = false;
        if (exhibitorHandouts.getCount() > 0) {
        	tpl.parse("main.actions.resourcebuttons.handoutsbutton");
            hasHandouts = true;
            hasResourceButtons = true;
        }

        boolean hasProducts = false;
        if (exhibitorProducts.getCount() > 0) {
        	tpl.parse("main.actions.resourcebuttons.productsbutton");
        	hasProducts = true;
        	hasResourceButtons = true;
        }
        
        // Any resource button causes both the button bar and the resources tab to be emitted.
        if (hasResourceButtons) {
        	tpl.parse("main.actions.resourcebuttons");
            hasActions = true;
            
            tpl.parse("main.resourcestab");
        }
        
        if (hasActions) {
        	tpl.parse("main.actions");
        	tpl.parse("main.actionstab");
        }
        
        // Contact
        
        boolean hasContacts = false;
        
        // Each contact row appears only for a non-blank value, so a column holding only spaces is
        // treated as empty.
        if (!exhibitor.isNull(7) && exhibitor.getString(7).trim().length() > 0) {
        	hasContacts = true;
        	tpl.assign("ATTRIBUTENAME",SyncEngine.localizeString(this, "Contact Name"));
        	tpl.assign("ATTRIBUTEVALUE",getTranslation("person_name", exhibitor.getString(7)));
        	tpl.parse("main.contact.row");
        }
        if (!exhibitor.isNull(8) && exhibitor.getString(8).trim().length() > 0) {
        	hasContacts = true;
        	tpl.assign("ATTRIBUTENAME",SyncEngine.localizeString(this, "Contact Title"));
        	tpl.assign("ATTRIBUTEVALUE",getTranslation("person_title", exhibitor.getString(8)));
        	tpl.parse("main.contact.row");
        }
        if (exhibitor.getString(5) != null && exhibitor.getString(5).trim().length() > 0) {
        	hasContacts = true;
        	tpl.assign("ATTRIBUTENAME",SyncEngine.localizeString(this, "Email"));
        	// The email is HTML-encoded once and used for both the mailto target and the visible
        	// text.
        	String email = TextUtils.htmlEncode(getTranslation("email", exhibitor.getString(5)));
        	tpl.assign("ATTRIBUTEVALUE","<a href=\"mailto:"+email+"\">"+email+"</a>");
        	tpl.parse("main.contact.row");
        }
        if (exhibitor.getString(2) != null && exhibitor.getString(2).trim().length() > 0) {
        	hasContacts = true;
        	tpl.assign("ATTRIBUTENAME",SyncEngine.localizeString(this, "Website"));
        	String rawWebsite = getTranslation("website", exhibitor.getString(2));
        	String websiteScheme = rawWebsite.toLowerCase().startsWith("https://") ? "https://" : "http://";
        	String website = TextUtils.htmlEncode(rawWebsite.replaceAll("http://", "").replaceFirst("(?i)^https://", ""));
        	tpl.assign("ATTRIBUTEVALUE","<a href=\""+websiteScheme+website+"\">"+website+"</a>");
        	tpl.parse("main.contact.row");
        }
        if (exhibitor.getString(3) != null && exhibitor.getString(3).trim().length() > 0) {
        	hasContacts = true;
        	tpl.assign("ATTRIBUTENAME",SyncEngine.localizeString(this, "Phone"));
        	// Spaces are removed so the tel link dials a continuous number; for example, "12 34
        	// 56" becomes "123456". The fax row below keeps its spaces.
        	String phone = TextUtils.htmlEncode(getTranslation("phone", exhibitor.getString(3)).replaceAll(" ", ""));
        	tpl.assign("ATTRIBUTEVALUE","<a href=\"tel:"+phone+"\">"+phone+"</a>");
        	tpl.parse("main.contact.row");
        }
        if (!exhibitor.isNull(9) && exhibitor.getString(9).trim().length() > 0) {
        	hasContacts = true;
        	tpl.assign("ATTRIBUTENAME",SyncEngine.localizeString(this, "Fax"));
        	String fax = TextUtils.htmlEncode(getTranslation("fax", exhibitor.getString(9)));
        	tpl.assign("ATTRIBUTEVALUE","<a href=\"tel:"+fax+"\">"+fax+"</a>");
        	tpl.parse("main.contact.row");
        }
        if (!exhibitor.isNull(13) && exhibitor.getString(13).trim().length() > 0) {
        	hasContacts = true;
        	tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this, "Address"));
        	// Only the street line is translated. The rest is appended as street, city, then ", "
        	// and state, then zip and country, each only when non-blank. For example, "1 Main St",
        	// "Springfield", "IL", "62701" become "1 Main St Springfield, IL 62701".
        	StringBuilder address = new StringBuilder(getTranslation("address", exhibitor.getString(13)));
            if (!exhibitor.isNull(14) && exhibitor.getString(14).trim().length() > 0) {
            	address.append(" " + exhibitor.getString(14));
            }
            if (!exhibitor.isNull(15) && exhibitor.getString(15).trim().length() > 0) {
            	address.append(", " + exhibitor.getString(15));
            }
            if (!exhibitor.isNull(16) && exhibitor.getString(16).trim().length() > 0) {
            	address.append(" " + exhibitor.getString(16));
            }
            if (!exhibitor.isNull(17) && exhibitor.getString(17).trim().length() > 0) {
            	address.append(" " + exhibitor.getString(17));
            }
        	// The address is URI-encoded for the map query and then HTML-encoded for the
        	// attribute. The visible text is only HTML-encoded.
        	tpl.assign("ATTRIBUTEVALUE", "<a href=\"http://maps.google.com/maps/?q=" + TextUtils.htmlEncode(Uri.encode(address.toString())) + "\">" + TextUtils.htmlEncode(address.toString()) + "</a>");
        	tpl.parse("main.contact.row");
        }
        if (hasContacts) {
            tpl.parse("main.contact");
            tpl.parse("main.contacttab");
        }
        
        // About
        
        boolean hasAbout = false;
        
        if (exhibitor.getString(1) != null && exhibitor.getString(1).trim().length() > 0) {
            
        	String description = getTranslation("description", exhibitor.getString(1));
        	// Plain-text descriptions are converted to HTML and get links added. Descriptions that
        	// already contain markup tags are passed through unchanged.
        	if (isLinkifyRequired(description)) {
        		final Spannable spDescription = new SpannableString(Html.fromHtml(Utils.convertPlainTextToHtml(this, 
            			getTranslation("description", exhibitor.getString(1)))));
        		
        		Linkify.addLinks(spDescription, Linkify.WEB_URLS);
            	// Links the app's own scheme URLs as well as web URLs. The final character class
            	// leaves out characters such as '.', ',', ';', ':', '!' and '?', so sentence
            	// punctuation after a URL is not included in the link.
            	Linkify.addLinks(spDescription, Pattern.compile("("+SyncEngine.urlscheme(this)+"://" + "[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);
        		
        		// The linked Spannable is turned back into HTML, because the template takes
        		// markup.
        		description =  Html.toHtml(spDescription);
        	}
        	tpl.assign("DESCRIPTION",  description);
            tpl.parse("main.about.description");
            hasAbout = true;
        }
                
        boolean hasDetails = false;
        while (exhibitorAttribs.moveToNext()) {
            hasDetails = true;
            tpl.assign("ATTRNAME",exhibitorAttribs.getString(0));
            String attribValue = exhibitorAttribs.getString(1);
            if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
                tpl.assign("ATTRVALUE","<a href=\""+TextUtils.htmlEncode(attribValue)+"\">"+TextUtils.htmlEncode(attribValue)+"</a>");
            } else if (attribValue.toLowerCase().startsWith("mailto:")) {
                tpl.assign("ATTRVALUE","<a href=\""+TextUtils.htmlEncode(attribValue)+"\">"+TextUtils.htmlEncode(attribValue.substring(7))+"</a>");
            } else {
                tpl.assign("ATTRVALUE",attribValue);
            }
            tpl.parse("main.about.details.row");
        }
        if (hasDetails) {
            hasAbout = true;
            tpl.parse("main.about.details");
        }
        
        boolean hasCategories = false;
        while (exhibitorCategories.moveToNext()) {
        	hasCategories = true;
        	// The category name is translated by its category rowId and the current language,
        	// falling back to the stored name.
        	tpl.assign("CATEGORYNAME", Utils.getCategoryTranslation(this, "name", exhibitorCategories.getString(0), language, exhibitorCategories.getString(2)));
        	tpl.assign("CATEGORYURL", "exhibitorcategory://" + exhibitorCategories.getString(2));
        	tpl.parse("main.about.categories.category");
        }
        
        if (hasCategories) {
        	tpl.parse("main.about.categories");
            hasAbout = true;
        }
        
        if (hasAbout) {
            tpl.parse("main.about");
            tpl.parse("main.abouttab");
        }
        
        boolean hasResources = false;
        
        if (hasVideos) {
        	while (exhibitorVideos.moveToNext()) {
                
                tpl.assign("VIDEOTHUMB",exhibitorVideos.getString(3));
                tpl.assign("VIDEONAME", exhibitorVideos.getString(1));
                tpl.assign("VIDEOURL", exhibitorVideos.getString(0));
                double videoSize = exhibitorVideos.getDouble(5);
                // The size is stored in bytes and shown in mebibytes with at most one decimal. For
                // example, 5452595 / 1048576 becomes "5.2mb", and an exact 5.0 prints as "5mb".
                tpl.assign("VIDEOSIZE", new DecimalFormat("#.#").format(videoSize / (1024 * 1024)) + "mb");
                int duration;
                String durationString = "";
                duration = exhibitorVideos.getInt(2);
                // Minutes are split off only above 60 seconds. For example, 125 gives "2m 5s",
                // while exactly 60 stays "60s".
                if (duration > 60) {
                    int minutes = duration / 60;
                    duration = duration % 60;
                    durationString += Integer.toString(minutes) + "m ";
                }
                durationString += Integer.toString(duration) + "s";
                tpl.assign("VIDEODURATION",durationString);
                
                tpl.parse("main.resources.videos.video");
            }
        	tpl.parse("main.resources.videos");
        	hasResources = true;
        }
        
        if (hasProducts) {
        	while (exhibitorProducts.moveToNext()) {
        		tpl.assign("PRODUCTID",exhibitorProducts.getString(0));
        		tpl.assign("PRODUCTNAME", Utils.getProductTranslation(this, "name", exhibitorProducts.getString(1), this.language, exhibitorProducts.getString(4)));
        		
        		String description = Utils.getProductTranslation(this, "description", exhibitorProducts.getString(2), this.language, exhibitorProducts.getString(4));
        		try {
        			// The description is cut at the last space within characters 100 to 109 and
        			// "..." is appended. For example, a space at index 104 keeps 104 characters.
        			// With no space in that range, lastIndexOf returns -1 and the cut falls at 99.
        			// Text shorter than 110 characters makes substring throw, and it is kept
        			// whole.
        			int truncatePos = description.substring(100, 110).lastIndexOf(" ") + 100;
        			description = description.substring(0, truncatePos) + "...";
        		} catch (StringIndexOutOfBoundsException ex) {
        			ex.printStackTrace();
        		}
        		tpl.assign("PRODUCTDESCRIPTION", description);
        		
        		// An image is shown from the cache when possible. Otherwise it is cached and shown
        		// only when the connectivity check reports connected and not captured; in every
        		// other case the placeholder icon is used.
        		if (!exhibitorProducts.isNull(3) && exhibitorProducts.getString(3).trim().length() > 0) {
        			Uri cachedUrl = ImageCaching.localURLForURL(this, exhibitorProducts.getString(3), false);
            		if (cachedUrl == null) {	
            			final String productUrl = exhibitorProducts.getString(3);
            			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                            
                            @Override
                            public void onConnectionDetermined(boolean connected,
                                    boolean captured) {
                                if (connected && !captured) {
                                    ImageCaching.cacheURL(ExhibitorDetail.this, productUrl, null);
                                    tpl.assign("PRODUCTTHUMB",
                                            "<img class=\"r-thumb\" src=\"" + productUrl + "\">");
                                } else {
                                    tpl.assign("PRODUCTTHUMB",
                                            "<i class=\"icon-product r-thumb-default\"></i>");
                                }
                            }
                            
                        });
        				        			
        			} else {
        				tpl.assign("PRODUCTTHUMB", "<img class=\"r-thumb\" src=\""+cachedUrl+"\">");
        			}
        		} else {
        			tpl.assign("PRODUCTTHUMB", "<i class=\"icon-product r-thumb-default\"></i>");
        		}

        		tpl.parse("main.resources.products.product");
        	}
        	tpl.parse("main.resources.products");
        	hasResources = true;
        }
        
        if (hasHandouts) {
        	while (exhibitorHandouts.moveToNext()) {
                
                tpl.assign("HANDOUTNAME",exhibitorHandouts.getString(1));
                tpl.assign("HANDOUTDESCRIPTION","");
                tpl.assign("HANDOUTURL",exhibitorHandouts.getString(0));
                
                // Only handouts of type mp3 (in any case) get the music icon. NULL and every other
                // type show as a document.
                if (exhibitorHandouts.isNull(4) || !exhibitorHandouts.getString(4).equalsIgnoreCase("mp3")) {
                    tpl.assign("HANDOUTICON", "document");
                } else {
                    tpl.assign("HANDOUTICON", "music");
                }
                tpl.parse("main.resources.handouts.handout");
            }
        	tpl.parse("main.resources.handouts");
        	hasResources = true;
        }
        
        if (hasResources) {
        	tpl.parse("main.resources");
        }
        
        // The page is rendered before the cursors are closed, because the template reads nothing
        // from them after this point.
        finishParsingTemplate();
        events.close();
        exhibitor.close();
        exhibitorHandouts.close();
        exhibitorBooths.close();
        exhibitorVideos.close();
        exhibitorAttribs.close();
        exhibitorProducts.close();
    }
    
    /**
     * Parses each staff member's meetingSlots JSON array and reports whether any is non-empty,
     * while collecting every staff serverId into staffAttendeeIds. The query compares
     * exhibitorStaff.exhibitorId with the exhibitor's server id. Any exception, such as a slot
     * value that does not parse, stops the scan and returns what was found so far.
     */
    private boolean hasValidMeetingAvailability() {
        boolean result = false;
        try {
            Cursor c = FMDatabase.getDatabase(this).rawQuery(
                    "SELECT meetingSlots, serverId FROM exhibitorStaff WHERE exhibitorId = ?", 
                    new String[] {exhibitorServerId});
            
            while (c.moveToNext()) {
                String jsonSlots = c.getString(0);
                JSONArray meetingJSON = new JSONArray(jsonSlots);
                // Ids are collected before the slot check, so staff without slots still count when
                // isDeviceLinkedToExhibitor looks for a link.
                staffAttendeeIds.add(c.getString(1));
                if (meetingJSON.length() > 0) {
                    result = true;
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    //update the spinners after the view renders the html
    Handler handler = new Handler();
    /**
     * Syncs each handout and video spinner with userDownloads. With no download row the spinner is
     * hidden, with a row it is shown, and with completed equal to 1 its image becomes the chevron.
     * Element ids are "spinner_" or "videospinner_" plus the item's serverId.
     */
    private void handleHandouts(){  
        handler.post(new Runnable() { 
            public void run() { 
                // Unlike onCreate, this query applies no holdUntil or removeAfter window.
                final Cursor exhibitorHandouts = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
                        "SELECT exhibitorHandouts.serverId as id " +
                        "FROM exhibitorHandouts " +
                        "INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid " +
                        "WHERE exhibitorHandouts.exhibitorId = ?  " +
                        "ORDER BY exhibitorHandouts.name COLLATE NOCASE", 
                        new String[] {
                                exhibitorId,
                        });
                while (exhibitorHandouts.moveToNext()) {
                    Cursor c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                            new String[] {
                                    exhibitorServerId,
                                    exhibitorHandouts.getString(0)
                            });
                    // moveToFirst reports whether a download row exists for this exhibitor and
                    // handout pair.
                    if (c.moveToFirst()) {
                        webView.loadUrl("javascript:$('#spinner_"+exhibitorHandouts.getString(0)+"').show();");
                        if (c.getInt(0) == 1) {
                            webView.loadUrl("javascript:$('#spinner_"+exhibitorHandouts.getString(0)+"').attr('src','"+chevronUrl+"');");
                        }
                    } else {
                        webView.loadUrl("javascript:hideStuff('spinner_"+exhibitorHandouts.getString(0)+"');");
                    }
                }
                final Cursor exhibitorVideos = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
                        "SELECT exhibitorVideos.serverId as id " +
                        "FROM exhibitorVideos " +
                        "WHERE format = 'mp4' " +
                        "AND exhibitorId = ? " +
                        "ORDER BY name COLLATE NOCASE", 
                        new String[] {
                                exhibitorId,
                        });
                while (exhibitorVideos.moveToNext()) {
                    Cursor c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                            new String[] {
                                    exhibitorServerId,
                                    exhibitorVideos.getString(0)
                            });
                    if (c.moveToFirst()) {
                        webView.loadUrl("javascript:$('#videospinner_"+exhibitorVideos.getString(0)+"').show();");
                        if (c.getInt(0) == 1) {
                            webView.loadUrl("javascript:$('#videospinner_"+exhibitorVideos.getString(0)+"').attr('src','"+chevronUrl+"')");
                        }
                    } else {
                        webView.loadUrl("javascript:hideStuff('videospinner_"+exhibitorVideos.getString(0)+"')");
                    }
                }
            } 
       });
    }

    
    /**
     * Returns true only when staff ids were collected, a non-empty linkedStaffId is stored, and
     * either the stored FMID or linkedStaffId is in the list. For example, with linkedStaffId "s1"
     * and list ["s1"], the result is true; with an empty linkedStaffId it is false whatever the
     * list holds.
     */
    private boolean isDeviceLinkedToExhibitor() {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        String FMID;
        if (!staffAttendeeIds.isEmpty()) {
            String linkedStaffId = prefs.getString("linkedStaffId", "");
            if (linkedStaffId.length() >= 1) {
                FMID = prefs.getString("FMID", "");
                if (staffAttendeeIds.contains(FMID) || staffAttendeeIds.contains(linkedStaffId)) {
                    return true;
                }
            }
        }
        return false;
    }

    
    /**
     * Every branch that handles a URL returns true so the web view does not navigate. Unmatched
     * URLs, and the rebuilt survey URL, go to the base class.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("booth://")) {
        	String query = url.substring("booth://".length());
        	String[] parts = query.split(":");
        	long boothId = Long.parseLong(parts[1]);
            long placeId = Long.parseLong(parts[0]);
            
    		Intent i = new Intent(this, TileMap.class);
    		i.putExtra("id", placeId);
    		i.putExtra("selectedExhibitorId", exhibitorServerId);
    		i.putExtra("initialBoothId", boothId);
    		startActivity(i);
    		
    		UserDatabase.logAction(this, "Locate Exhibitor on Map", exhibitorServerId);
            
        } else if (url.startsWith(SyncEngine.urlscheme(this)+"://toggleBookmark")) {
        	toggleBookmark();
        } else if (url.startsWith("event://")) {
            // Only the first colon-separated segment is used, as the event's rowid.
            String query = url.substring("event://".length());
            String[] parts = query.split(":");
            System.out.println("Passing eventId of "+parts[0]);
            long eventId = Long.parseLong(parts[0]);
            
            Intent i = new Intent(this, EventDetail.class);
            i.putExtra("id", eventId);
            
            startActivity(i);
            
        } else if (url.startsWith("rateExhibitor://")) {
            // Rebuilds the URL as
            // "<scheme>://survey?survey=<exhibitor_survey_id>&otherId=<exhibitor serverId>" and
            // passes it to the base handler. If the show record has no survey id, the link is
            // consumed and nothing opens.
            String query = url.substring("rateExhibitor://".length());
            query.split(":");
            
            StringBuilder newurl = new StringBuilder();
            newurl.append(SyncEngine.urlscheme(this));
            try {
                newurl.append("://survey?survey=" + SyncEngine.getShowRecord(this).getString("exhibitor_survey_id"));
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }
            newurl.append("&otherId="+exhibitorServerId);
            
            return super.shouldOverrideUrlLoading(view, newurl.toString());
                       
        } else if (url.startsWith(SyncEngine.urlscheme(this)+"://addExhibitorToSchedule")) {
            // Opens the event editor pre-filled with this exhibitor's rowid. The result comes back
            // under request code 0.
            Intent i = new Intent(this,EditEvent.class);
            i.putExtra("exhibitor", Long.parseLong(exhibitorId));
            i.putExtra("editable", true);
            
            startActivityForResult(i, 0);
        } else if (url.startsWith("ift11://")) {
            toggleVisited();
        } else if (url.startsWith(SyncEngine.urlscheme(this)+"://toggleVisit")) {
            toggleVisited();
        } else if (url.startsWith(SyncEngine.urlscheme(this)+"://notes")) {
            // Passes both the server id and the long rowid, plus the exhibitor name for display in
            // Notes.
            Intent i = new Intent(this,Notes.class);
            i.putExtra("linkedId", exhibitorServerId);
            i.putExtra("exhibitorId", Long.parseLong(exhibitorId));
            i.putExtra("type", "exhibitor");
            i.putExtra("linkedName", exhibitorName);
            startActivity(i);
        } else if (url.startsWith(SyncEngine.urlscheme(this)+"://requestMeeting")) {
            // Meeting requests need a connection, a completed profile and consent to profile
            // sharing, in that order. Only after all three does OpenExhibitorSchedule run;
            // otherwise the matching dialog is shown.
            final WebView webView = view;
            final Context detail = this;
            ConnectivityCheck.isConnected(this,
                    new ConnectivityCheck.ConnectivityDeterminedListener2() {
                        @Override
                        public void onConnectionDetermined(boolean connected,
                                boolean captured) {
                            if (connected) {
                                if (MyProfile.profileFilledOut(detail)) {
                                    SharedPreferences sp_prof = getSharedPreferences("FM_Profile", 0);
                                    // Once sharing has been accepted, the consent dialog is
                                    // skipped and the task starts directly.
                                    if(sp_prof.getBoolean("acceptedProfileSharing", false)){
                            			new OpenExhibitorSchedule().execute();
                                    }
                                    else
                                    {
                                    	displayProfileSharingDialog();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(detail);
                                    builder.setMessage("You must complete your profile before you can request a meeting")
                                            .setCancelable(false)
                                            .setTitle(SyncEngine.localizeString(detail, "Your Profile"))
                                            .setNegativeButton(
                                                SyncEngine.localizeString(detail, "Not Now"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {
                                                    }
                                                })
                                            .setPositiveButton(
                                                "My Profile",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id) {
                                                        Intent myp = new Intent(
                                                            getApplicationContext(),
                                                            MyProfile.class);
                                                        startActivity(myp);
                                                    }
                                                });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            } else {
                                // Offline, the user gets the connectivity dialog and the page load
                                // is stopped.
                                ConnectivityCheck.showConnectivityRequiredDialog(detail);
                                webView.stopLoading();
                            }
                            
                        }
                    });
            
        } else if (url.startsWith(SyncEngine.urlscheme(this)+"://notes")) {
            Intent i = new Intent(this,Notes.class);
            i.putExtra("linkedId", exhibitorServerId);
            i.putExtra("exhibitorId", exhibitorId);
            i.putExtra("type", "exhibitor");
            startActivity(i);
        } else if (url.startsWith(SyncEngine.urlscheme(this)+"://mapRouting")) {
        	// With a known current location, the map opens routing from the booth at that location
        	// to largestBoothServerId. Without one, the exhibitor search list opens in routing
        	// mode with that booth as the destination.
        	MapsLocationProvider mlp = MapsLocationProvider.getInstance(this);
         	MapLocation location = mlp.getCurrentLocation();
         	if (location != null) {
    			Booth startBooth = Booth.loadBoothFromLocation(location);
    			Booth endBooth = Booth.getBoothMatching(this, "WHERE serverId = ?", new String[] {largestBoothServerId});
             	HashMap<String, Booth> booths = new HashMap<String, Booth>();
             	booths.put("startBooth", startBooth);
             	booths.put("endBooth", endBooth);
             	Intent i = new Intent(this, TileMap.class);
     			i.putExtra("id", location.place.id);
     			// The start and end booths travel as a single HashMap extra under "startBooth" and
     			// "endBooth".
     			i.putExtra("booths", booths);
             	startActivity(i);
         	}
         	else {
         		Intent exhList = new Intent(this, ExhibitorSearchList.class);
                exhList.putExtra("routing", true);
                exhList.putExtra("routingFromExhibitorDetail", true);
                exhList.putExtra("destinationBooth", largestBoothServerId);
                startActivity(exhList);
         	}
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
        return true;
    }
    
    /**
     * Adds a single item whose title onPrepareOptionsMenu rewrites according to the bookmark
     * state.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_BOOKMARK, 0,SyncEngine.localizeString(this, "Bookmark", "Bookmark"));
        
        return true;
    }
        
    /**
     * Flips the stored bookmark, then reads the state back so that the action-bar icon, the page's
     * "bookmarked" class and the spoken message all reflect the stored value.
     */
    private void toggleBookmark() {
		UserDatabase.toggleExhibitorBookmark(this, exhibitorServerId);
		
		if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0, SyncEngine.localizeString(this, "Favorite"));
			webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
			speakText("Exhibitor Bookmarked");
        } else {
        	actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0, SyncEngine.localizeString(this, "Favorite"));
        	webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
            speakText("Exhibitor Unbookmarked");
        }
    }
    
    /**
     * Flips the stored visit state, then updates the page class, logs the matching action, speaks
     * the result and sets the visited field from the state read back.
     */
    private void toggleVisited() {
        UserDatabase.toggleExhibitorVisited(this, exhibitorServerId);
        if (UserDatabase.isExhibitorVisited(this, exhibitorServerId)) {
            webView.loadUrl("javascript:$('#visited').addClass('visited');");
            UserDatabase.logAction(this, "Visited Exhibitor", exhibitorServerId);
            speakText("Exhibitor Visited");
            visited = true;
        } else {
        	webView.loadUrl("javascript:$('#visited').removeClass('visited');");
            UserDatabase.logAction(this, "Unvisit Exhibitor", exhibitorServerId);
            speakText("Exhibitor UnVisited");
            visited = false;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case MENU_BOOKMARK:
        	toggleBookmark();
        	return true;
        default:
            return false;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// getItem(0) is the bookmark item added in onCreateOptionsMenu. Its title becomes the
    	// remove text while the exhibitor is bookmarked.
    	if (super.onPrepareOptionsMenu(menu)) {
	        MenuItem bmark = menu.getItem(0);
	        if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
	            bmark.setTitle(SyncEngine.localizeString(this, "Remove Exhibitor Bookmark", "Remove Exhibitor Bookmark"));
	        } else {
	            bmark.setTitle(SyncEngine.localizeString(this, "Bookmark", "Bookmark"));
	        }
	        return true;
    	} else {
    		return false;
    	}
    }

	/**
	 * Index 0 is the only right button, the bookmark button added in onCreate.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		switch (index) {
		case 0:
			this.toggleBookmark();
			break;
		}
	}

    /**
     * Looks up a handout by its permalink and shows the matching dialog. A completed download
     * offers Open. Otherwise the dialog offers Download, plus Stream for mp3 and Email when
     * enabled. The returned Intent is always empty, so all work happens in the dialogs.
     */
    public static Intent handleHandoutAction(final Context ctx, String url) {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        
        builder.setTitle(SyncEngine.localizeString(ctx,("What would you like to do with this handout?")));
        builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
        
        final Cursor handout = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT exhibitorHandouts.serverId, exhibitors.serverId, exhibitorHandouts.name, exhibitors.name, " +
                "exhibitorHandouts.permalink, exhibitorHandouts.type " +
                "FROM exhibitorHandouts " +
                "INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId " +
                "WHERE permalink = ?", 
                new String[] {
                        url
                });
        // An unknown permalink shows nothing.
        if (!handout.moveToFirst()) {
            handout.close();
            return new Intent();
        }
        
        final String handoutId = handout.getString(0);
        final String exhibitorId = handout.getString(1);
        final String handoutName = handout.getString(2);
        final String exhibitorName = handout.getString(3);
        final String permalink = handout.getString(4);
        final String handoutType = handout.getString(5);
        
        // The last path segment of the URL; for example, ".../files/guide.pdf" gives "guide.pdf".
        // It lets a download row match by name when its url differs.
        String cachedFilename = url.substring(url.lastIndexOf("/")+1);
        
        Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
                "SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", 
                new String[] {
                		url,
                		cachedFilename
                });
        
        // When a row exists, only a non-null completed value opens the Open dialog; a row whose
        // completed is NULL shows no dialog.
        if (dl.moveToFirst()) {
            // file is already downloaded/downloading
            
            if (!dl.isNull(0)) {
                //downloaded!
                dl.getString(1);
                final String filePath = dl.getString(2);
                
                builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
                       
                       // A NULL type is treated as a PDF and opened through a chooser. mp3 files
                       // go straight to an audio viewer, and other types do nothing.
                       if (handoutType == null || handoutType.equalsIgnoreCase("pdf")) {
                    	   try {
                        	   Intent i = new Intent(Intent.ACTION_VIEW);
       		               	   File file = new File(filePath);
       		               	   i.setDataAndType(Uri.fromFile(file), "application/pdf");
       		               	   ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
       		               } catch(Exception e) {
       		            	    new AlertDialog.Builder(ctx)
     		            	            .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound",
     		            	                    "Required Application Not Found"))
     		            	            .setMessage(
     		            	                    SyncEngine.localizeString(
     		            	                            ctx,
     		            	                            "installPdfViewer",
     		            	                            "Please make sure you have installed an application to view files of this type."))
     		            	            .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
     		            	            .create().show();
     		               }
                       } else if (handoutType.equalsIgnoreCase("mp3")) {
                    	   Intent i = new Intent(Intent.ACTION_VIEW);
                    	   File file = new File(filePath);
                           i.setDataAndType(Uri.fromFile(file), "audio/mp3");
                           ctx.startActivity(i);
                       }
                   }
                });
                
                builder.create().show();
            }
        } else {
            // When leads prevent downloads, their dialog is shown instead of any handout options.
            if (SyncEngine.leadsPreventDownload(ctx)) {
                SyncEngine.leadsPreventDownloadDialog(ctx);
            } else {
                builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The download queues the handout and then opens the Downloads screen. It
                        // is wrapped in a Runnable so the unlock path and the connectivity path
                        // can share it.
                        final Runnable downloader = new Runnable() {
                            public void run() {
                                UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
                                DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
                                
                                Intent i = new Intent(ctx,Downloads.class);
                                ctx.startActivity(i);
                            }
                        };
                        
                        // A locked feature starts the download only if the unlock result lists
                        // "exhibitorHandouts". An unlocked feature waits for an established
                        // connection first.
                        if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
                            SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
                                @Override
                                public void unlockFinished(final Context ctx,
                                        Boolean userHitBuy, String[] features) {
                                    if (features != null) {
                                        for (String f : features) {
                                            if ("exhibitorHandouts".equals(f)) {
                                                downloader.run();
                                            }
                                        }
                                    }
                                }                                                 
                            });
                        } else {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                
                                @Override
                                public void onConnectionEstablished() {
                                    downloader.run();
                                }
                            });
                        }
                    }
                });
                // mp3 handouts can be streamed from their permalink without downloading.
                if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                 	builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                 
                                 @Override
                                 public void onConnectionEstablished() {
                                     try {
                                         UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
                                      	 Intent i = new Intent();
                                      	 i.setAction(android.content.Intent.ACTION_VIEW);
                                      	 i.setDataAndType(Uri.parse(permalink), "audio/*");
                                      	 ctx.startActivity(i);
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }
                                                                      
                                 }
                             });
                         }
                     });
                 	 builder.setMessage(SyncEngine.localizeString(ctx,("Press back to cancel.")));
                }
                else
               	 	builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
            
                dl.close();
                if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
                    builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorId, handoutId);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            
                            // Builds an email with "<handout> from <exhibitor>" as the subject and
                            // the permalink as the body. For example, "Guide" and "North Hall"
                            // give "mailto:?subject=Guide%20from%20North%20Hall&body=...".
                            i.setData(Uri.parse(
                                    "mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + 
                                    Uri.encode(exhibitorName) + "&body="+ Uri.encode(permalink)));
                            ctx.startActivity(i);
                        }
                    });
                }
                
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        
        return new Intent();
    }

    @Override
    protected void onStart() {
        // Registers as a download listener while started and removes itself in onStop, so spinner
        // refreshes happen only while the page is visible.
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    /**
     * Spinner updates are posted through the handler, so they run on the activity's thread
     * whichever thread reports the change.
     */
    public void downloadsChanged() {
        handleHandouts();
        
    }
    
    /**
     * Shows a progress dialog, downloads the exhibitor's meeting JSON in the background and checks
     * whether any attendee has meeting slots. If one does, the staff list opens; otherwise a toast
     * says no staff is available.
     */
    class OpenExhibitorSchedule extends AsyncTask<URL, Integer, Boolean> {
        private ProgressDialog pd;
        
        @Override
        public void onPreExecute() {
            pd = ProgressDialog.show(ExhibitorDetail.this, "In progress", "Loading");
        }
        @Override
        protected Boolean doInBackground(URL... params) {
        	Boolean result = false;
            SyncEngine.downloadMeetingJSON(ExhibitorDetail.this, exhibitorServerId);
            JSONArray values = SyncEngine.getMeetingJSON(ExhibitorDetail.this, exhibitorServerId);
            // The scan stops at the first attendee with a non-empty "meeting_slots". An entry that
            // fails to parse is skipped.
            for (int i = 0; i < values.length(); i++) {
                JSONObject attendeeObj;
                try {
                    attendeeObj = values.getJSONObject(i);
                    JSONArray meetingSlots = attendeeObj.getJSONArray("meeting_slots");
                    if (meetingSlots.length() > 0 ) {
                    	result = true;
                    	break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        	return result;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	
        }
        @Override
        protected void onPostExecute(Boolean result) {
        	// The progress dialog is hidden before navigating or showing the toast.
        	pd.hide();
            pd = null;
        	if(result) {
        		Intent i = new Intent(ExhibitorDetail.this, MeetingEmployeeList.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing staff list from the back stack
                // instead of stacking a second one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("exhibitorserverid", exhibitorServerId);
                startActivity(i);
        	} else {
        		Toast.makeText(ExhibitorDetail.this, SyncEngine.localizeString(ExhibitorDetail.this, "noStaffAvailableToast", "No staff is currently available for a meeting request."), Toast.LENGTH_LONG).show();
        	}
        }
    }
    
    /**
     * Lists the profile details the exhibitor will see. Accepting stores "acceptedProfileSharing"
     * so later requests skip this dialog, and then starts OpenExhibitorSchedule.
     */
    private void displayProfileSharingDialog(){

    	List<String> listItems = this.getListItems();
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(SyncEngine.localizeString(this,"profilePromptESMTitle", "Information Shared"));
		StringBuilder alertMessage = new StringBuilder(SyncEngine.localizeString(this, "profilePromptESMMessage", "By requesting a meeting with this exhibitor, your profile details are going to be accessible by the exhibitor. The details that they will be able to see are:\n\n") );
    	for (String listItem : listItems) {
    		alertMessage.append(listItem + "\n");
		}
    	dialogBuilder.setMessage(alertMessage);

    	dialogBuilder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	dialogBuilder.setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			SharedPreferences prof = ShellUtils.getSharedPreferences(ExhibitorDetail.this, "FM_Profile", Context.MODE_PRIVATE);
    			SharedPreferences.Editor edit = prof.edit();
    			edit.putBoolean("acceptedProfileSharing", true);
    			// commit writes the consent synchronously, before the task starts.
    			edit.commit();
    			OpenExhibitorSchedule task = new OpenExhibitorSchedule();
    	        task.execute();
    		}
    	});
    	AlertDialog dialog = dialogBuilder.create();
    	dialog.show();
    	
    }
    /**
     * Builds the lines for the sharing dialog. A picture label appears only when a picture is
     * stored, name and email are always listed, and job title, company, phone and Twitter appear
     * only when non-blank.
     */
    private List<String> getListItems() {
		SharedPreferences prof = ShellUtils.getSharedPreferences(this, "FM_Profile", Context.MODE_PRIVATE);
    	List<String> items = new ArrayList<String>();
    	String image = prof.getString("FM_Profile_Picture", null);
    	if(image != null)
    	{
    		items.add(SyncEngine.localizeString(this, "Profile Picture"));
    	}
		items.add(prof.getString("FM_First_Name", null) + " " + prof.getString("FM_Last_Name", null));
		items.add(prof.getString("FM_Email", null));
		String jobTitle = prof.getString("FM_Job_Title", "");
    	if(jobTitle.trim().length() > 0)
    	{
    		items.add(jobTitle);
    	}
    	String company = prof.getString("FM_Company", "");
    	if(company.trim().length() > 0)
    	{
    		items.add(company);
    	}
    	String phone = prof.getString("FM_Phone", "");
    	if(phone.trim().length() > 0)
    	{
    		items.add(phone);
    	}
    	String twitter = prof.getString("FM_Twitter", "");
    	if(twitter.trim().length() > 0)
    	{
    		items.add(twitter);
    	}
    	return items;
    }

	/**
	 * Looks up an exhibitor-specific translation by field name, language and rowid, falling back
	 * to defaultValue.
	 */
	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		return Utils.getExhibitorTranslation(this, fieldName, defaultValue, language, exhibitorId);
	}
	
	/**
	 * Routing counts as defined when the routePoints table holds at least one row.
	 */
	private boolean areRoutesDefined() {
		return FMDatabase.queryHasResults(this, "SELECT rowId FROM routePoints LIMIT 1", null);
	}
	
    private boolean isLinkifyRequired(String text) {
		boolean result = true;
		String[] tagsToCheck = {"<p", "<div", "<a", "<span"};
		for (String s : tagsToCheck) {
			if (text.contains(s)) {
				result = false;
				break;
			}
		}
		return result;
	}
}
