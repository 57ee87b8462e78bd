/*
 * Shows one abstract, a single row of the papers table, as an HTML page built from a template.
 * onCreate reads that row, its linked authors and its sessions, and assigns each piece into named
 * template blocks before finishParsingTemplate. When the abstractBodyOnDemand feature is on, an
 * AsyncTask checks the body against the server. Its answer is put into the intent and the activity
 * is recreated, so onCreate runs a second time and uses that answer. Page links toggle the
 * bookmark or visited state or open the full paper. While the activity is started, download
 * progress for the paper's URL is shown on the page's download button.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.webkit.WebView;

import com.talnora.android.followme.rheum2014.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AbstractDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener {
    /**
     * Row of papers being shown. It starts as the id extra, is replaced by the serverId lookup
     * when that extra exists, and is finally set from the row read back.
     */
    long rowid;
    /**
     * Cursor over the single papers row. onCreate closes it at its end, and the connectivity
     * callback tests isClosed to tell whether the page is already built.
     */
    private Cursor abs;
    private String name;
    private String abstractServerId;
    /**
     * The fullPaper column. Clicked links are compared against it, and it is the key for looking
     * up download state.
     */
    private String abstractURL;
    boolean fullPaperIsDownload;
    /**
     * Created during construction on the activity's thread, so the delayed download checks run on
     * that thread's looper.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "abstract");

        Bundle extras = getIntent().getExtras();
        rowid = extras.getLong("id");
        // A serverId extra takes precedence over the id extra: the rowid of the first matching
        // paper replaces it.
        if (extras.containsKey("serverId")) {
            Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM papers WHERE serverId = ?", new String[] { extras.getString("serverId") });
            c.moveToFirst();
            rowid = c.getLong(0);
            c.close();
        }
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // The column indexes used below follow this projection: 0 name, 1 body, 3 serverId, 5
        // fullPaper, 6 rowid, 7 authors, 9 number, 10 paperType, 11 bodyCRC32, 12 category, 13
        // subcategory. The embargo columns are looked up by name.
        abs = db.query("papers", new String[] { "name", "body", "datePublished", "serverId", "truncated", "fullPaper", "rowid", "authors", "fullPaperIsDownload", "number", "paperType", "bodyCRC32", "category", "subcategory", "embargoDate", "embargoType" }, "rowid=?", new String[] { Long.toString(rowid) }, null, null, null);
        abs.moveToFirst();
        abstractServerId = abs.getString(3);
        setTimedId(abstractServerId);
        rowid = abs.getLong(6);
        abstractURL = abs.getString(5);
        System.out.println("Found abstract with serverId: " + abstractServerId);
        setTimedAction("Abstract Detail");

        // Set up action bar
        final ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Abstract"));
        actionBar.setOnItemPressedListener(this);

        // An exception while building the page is printed and skips the remaining steps, but the
        // cursor is still closed after the catch.
        try {
            if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
                actionBar.setRightButton(this.getResources().getDrawable(R.drawable.favorite_selected_ab), 0, SyncEngine.localizeString(this, "Favorite"));
                tpl.assign("BOOKMARKED", "bookmarked");
            } else {
                actionBar.setRightButton(this.getResources().getDrawable(R.drawable.favorite_ab), 0, SyncEngine.localizeString(this, "Favorite"));
                tpl.assign("BOOKMARKED", "");
            }
            if (abs.getString(0) != null) {
                name = abs.getString(0);
                tpl.assign("ABSTRACTTITLE", abs.getString(0));
            }

            // Each non-blank attribute adds one row block. The wrapping attributes block is parsed
            // only if at least one row was added, so a paper with neither number nor category gets
            // no attribute table.
            boolean hasAttributes = false;
            if (abs.getString(9) != null && abs.getString(9).trim().length() > 0) {
                tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Number"));
                tpl.assign("ATTRVALUE", abs.getString(9));
                tpl.parse("main.attributes.row");
                hasAttributes = true;
            }
            if (abs.getString(12) != null && abs.getString(12).trim().length() > 0) {
                tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Category"));
                tpl.assign("ATTRVALUE", abs.getString(12));
                tpl.parse("main.attributes.row");
                // A subcategory is shown only when a category is present.
                if (abs.isNull(13) == false && abs.getString(13).trim().length() > 0) {
                    tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Subcategory"));
                    tpl.assign("ATTRVALUE", abs.getString(13));
                    tpl.parse("main.attributes.row");
                }
                hasAttributes = true;
            }
            if (hasAttributes) {
                tpl.parse("main.attributes");
            }

            tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
            tpl.assign("SERVERID", abstractServerId);

            // BOOKMARKED already holds the value set together with the action bar button when this
            // block is parsed.
            tpl.parse("main.bookmark");
            if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
                tpl.assign("BOOKMARKED", "bookmarked");
            }

            if (abs.getString(10) != null) {
                System.out.println(abs.getString(10));
                // Only a paperType of exactly "poster" gets the visited toggle block. VISITED is
                // set only if the poster was already marked visited.
                if (abs.getString(10).equals("poster")) {
                    // it's a poster!
                    if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
                        tpl.assign("VISITED", "visited");
                    }
                    tpl.parse("main.visited");
                }
            }

            // The download block appears only for papers with a fullPaper URL, and
            // shouldOverrideUrlLoading matches clicks against that same URL.
            if (abs.getString(5) != null) {
                abstractURL = abs.getString(5);
                tpl.assign("DOWNLOADURL", abs.getString(5));
                tpl.parse("main.download");
            }

            boolean hasAuthors = false;
            Cursor authors = FMDatabase.getDatabase(this).rawQuery("SELECT speakers.name, speakers.serverId FROM speakers INNER JOIN paperAuthors ON paperAuthors.speakerId = speakers.rowid INNER JOIN papers ON paperAuthors.paperId = papers.rowid WHERE papers.rowid = ?", new String[] { Long.toString(rowid) });
            if (authors.getCount() > 0) {
                hasAuthors = true;
                while (authors.moveToNext()) {
                    String speakerServerId = authors.getString(1);
                    String speakerName = authors.getString(0);
                    tpl.assign("AUTHOR", "<a href=\"speaker://" + (speakerServerId == null ? null : TextUtils.htmlEncode(speakerServerId)) + "\">" + (speakerName == null ? null : TextUtils.htmlEncode(speakerName)) + "</a>");
                    tpl.parse("main.authors.author");
                }
            }
            if (abs.getString(7) != null && abs.getString(7).trim().length() > 0) {
                hasAuthors = true;
                tpl.assign("AUTHOR", Utils.convertPlainTextToHtml(this, abs.getString(7)));
                tpl.parse("main.authors.author");
            }
            if (hasAuthors) {
                tpl.parse("main.authors");
            }

            Date embargoDate = null;
            try {
            	// embargoDate is stored in seconds and converted to milliseconds, e.g. 60 becomes
            	// 60000. If reading it fails, null is passed to the embargo test.
            	embargoDate = new Date(abs.getLong(abs.getColumnIndex("embargoDate")) * 1000l);
            } catch (Exception e){
            	e.printStackTrace();
            }

            // An embargoed body is left out entirely, whether or not on-demand loading is enabled.
            if (AbstractsList.isAbstractBodyEmbargoed(embargoDate, abs.getString(abs.getColumnIndex("embargoType"))) == false) {
                if (SyncEngine.isFeatureEnabled(this, "abstractBodyOnDemand", false)) {
                    ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            if (abs.isClosed()) {
                                // The connection check answered after the page was built: build it again, which fetches the body
                                recreate();
                                return;
                            }
                            // params hold, in order, the serverId, the stored body and the
                            // checksum the server compares against. A null or empty stored body
                            // sends "0" in place of its checksum, e.g. body "" gives [id, "",
                            // "0"].
                            AbstractBodyDownload abd = new AbstractBodyDownload(AbstractDetail.this);
                            ArrayList<String> params = new ArrayList<String>(3);
                            params.add(abs.getString(3));
                            params.add(abs.getString(1));
                            if (abs.getString(1) == null || abs.getString(1).length() <= 0) {
                                params.add("0");
                            } else {
                                params.add(abs.getString(11));
                            }
                            try {
                                // On the first build there is no extra, so the download starts. In
                                // the recreated activity the extra is present even when the
                                // download returned null, because putExtra stores the key with a
                                // null value.
                                if (!getIntent().hasExtra("abstractBody")) {
                                    // The body is fetched off the main thread: its answer builds the page again, with the body
                                    abd.execute(params);
                                    return;
                                }
                                String abstractBody = getIntent().getStringExtra("abstractBody");
                                // A null answer becomes an exception, so the catch below logs the
                                // failure and falls back to the stored body.
                                if (abstractBody == null) {
                                    throw new IOException("The abstract body could not be downloaded");
                                }
                                // A blank answer adds no body block at all.
                                if (abstractBody.trim().length() > 0) {
                                    Spanned temp = Html.fromHtml(Utils.convertPlainTextToHtml(AbstractDetail.this, abstractBody));
                                    Spannable spDescription = new SpannableString(temp);
                                    Linkify.addLinks(spDescription, Linkify.WEB_URLS);
                                    Linkify.addLinks(spDescription, Pattern.compile("(" + SyncEngine.urlscheme(AbstractDetail.this) + "://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);
                                    String fixedDescription = Html.toHtml(spDescription);
                                    tpl.assign("BODYTEXT", fixedDescription);
                                    tpl.parse("main.bodytext");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                UserDatabase.logAction(AbstractDetail.this, "Error downloading abstract body", abstractServerId);
                                if (abs.isNull(1) == false && abs.getString(1).trim().length() > 0) {
                                    Spanned temp = Html.fromHtml(Utils.convertPlainTextToHtml(AbstractDetail.this, abs.getString(1)));
                                    Spannable spDescription = new SpannableString(temp);
                                    Linkify.addLinks(spDescription, Linkify.WEB_URLS);
                                    Linkify.addLinks(spDescription, Pattern.compile("(" + SyncEngine.urlscheme(AbstractDetail.this) + "://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);
                                    String fixedDescription = Html.toHtml(spDescription);
                                    tpl.assign("BODYTEXT", fixedDescription);
                                    tpl.parse("main.bodytext");
                                }
                            }
                        }
                    });
                } else {
                    // Without on-demand loading, the stored body is rendered through the same
                    // conversion and linkify steps.
                    if (abs.getString(1) != null && abs.getString(1).trim().length() > 0) {
                        Spanned temp = Html.fromHtml(Utils.convertPlainTextToHtml(this, abs.getString(1)));
                        Spannable spDescription = new SpannableString(temp);
                        Linkify.addLinks(spDescription, Linkify.WEB_URLS);
                        Linkify.addLinks(spDescription, Pattern.compile("(" + SyncEngine.urlscheme(this) + "://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);
                        String fixedDescription = Html.toHtml(spDescription);
                        tpl.assign("BODYTEXT", fixedDescription);
                        tpl.parse("main.bodytext");
                    }
                }
            }
            Cursor schedules = FMDatabase.getDatabase(this).rawQuery("SELECT title, schedules.serverId FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId WHERE paperServerId = ?", new String[] { abstractServerId });
            boolean hasSessions = false;
            while (schedules.moveToNext()) {
                tpl.assign("SESSIONNAME", schedules.getString(0));
                tpl.assign("SESSIONURL", SyncEngine.urlscheme(this) + "://event?event=" + schedules.getString(1));
                tpl.parse("main.sessions.session");
                hasSessions = true;
            }
            if (hasSessions) {
                tpl.parse("main.sessions");
            }

            finishParsingTemplate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached even after an exception. The on-demand callback checks isClosed to tell whether
        // it ran before or after this point.
        abs.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onStop removes the same listener again, and onStart adds it back.
        DownloadsManager.removeListener(this);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = true;
        if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleBookmark")) {
            toggleBookmark();
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleVisit")) {
            toggleVisited();
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://speaker?speaker=")) {
            // speaker links are consumed without further handling
        } else {
            if (abstractURL != null) {
                if (url.equals(abstractURL)) {
                    // A click on exactly the fullPaper URL is routed to the app's paper handler,
                    // with the URL appended as it is.
                    FMUriLauncher.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://paper?url=" + url));
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
        }
        return result;
    }

    @Override
    public void onItemPressed(ActionBar bar, int position) {
        // position is ignored: every press on the action bar toggles the bookmark.
        toggleBookmark();
    }

    @Override
    public void downloadsChanged() {
        // Any download change re-runs the delayed status check.
        handleDownloads();
    }

    public void toggleBookmark() {
        // The stored state is toggled first and then read back. The icon, the page's bookmark
        // class and the spoken message all follow the new value.
        UserDatabase.toggleAbstractBookmark(this, name, abstractServerId);
        if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
            actionBar.setRightButton(this.getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
            webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
            speakText("Abstract Bookmarked");
        } else {
            actionBar.setRightButton(this.getResources().getDrawable(R.drawable.favorite_ab), 0);
            webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
            speakText("Abstract Unbookmarked");
        }
    }

    public void toggleVisited() {
        // Same pattern as toggleBookmark, but there is no action bar button to update.
        UserDatabase.toggleAbstractVisit(this, abstractServerId);
        if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
            webView.loadUrl("javascript:$('#visited').addClass('visited');");
            speakText("Abstract Visited");
        } else {
            webView.loadUrl("javascript:$('#visited').removeClass('visited');");
            speakText("Abstract Unvisited");
        }
    }

    private void updateDownloadButtonText(String text) {
        // Replaces the text of every .js-download-btn-text element on the page. The text is placed
        // inside a single-quoted JavaScript string.
        webView.loadUrl("javascript:$('.js-download-btn-text').text('" + text + "');");
    }

    @Override
    protected void onStart() {
        // Registered on start and dropped on stop, so download callbacks update the page only
        // while the activity is started. A status check also runs at once.
        DownloadsManager.addListener(this);
        super.onStart();
        this.handleDownloads();
    }

    @Override
    protected void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    private void handleDownloads() {
        // The check runs 100 ms later on handler. No download row leaves the button text
        // unchanged; completed equal to 1 shows Open; any other value shows Downloading.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (abstractURL != null && abstractURL.length() > 0) {
                    Cursor c = UserDatabase.getDatabase(AbstractDetail.this).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[] { abstractURL });
                    if (c.moveToFirst()) {
                        if (c.getInt(0) == 1) {
                            updateDownloadButtonText(SyncEngine.localizeString(AbstractDetail.this, "Open"));
                        } else {
                            updateDownloadButtonText(SyncEngine.localizeString(AbstractDetail.this, "Downloading"));
                        }
                    }
                    c.close();
                }
            }
        }, 100);
    }

    /**
     * Runs the on-demand body request off the main thread. Its only output is the string handed to
     * onPostExecute: a body, or null.
     */
    private class AbstractBodyDownload extends AsyncTask<ArrayList<String>, Void, String> {
        Context ctx;
        public AbstractBodyDownload(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected String doInBackground(ArrayList<String>... params) {
            String serverId = params[0].get(0);
            String originalBody = params[0].get(1);
            String bodyCRC32 = params[0].get(2);

            // Sending the stored checksum lets the server reply "match" without resending the
            // body.
            String urlString = "https://m.abstracts-host.example/" + SyncEngine.abbreviation(AbstractDetail.this) + "/abstract_body_on_demand?id=" + serverId + "&body_crc32=" + bodyCRC32;
            try {
                HttpURLConnection c = (HttpURLConnection)(HttpURLConnection)new URL(urlString).openConnection();
                // Waits up to 30 seconds to connect and 60 seconds per read. A timeout throws and
                // ends in the null return.
                c.setConnectTimeout(30000);
                c.setReadTimeout(60000);
                c.setRequestMethod("GET");
                c.addRequestProperty("Content-Type", "application/json");
                c.setDoInput(true);
                c.connect();

                // Lines are joined with newlines. The JSON parser accepts the added whitespace.
                StringBuilder b = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String oneLine;
                while ((oneLine = reader.readLine()) != null) {
                    b.append(oneLine).append('\n');
                }

                JSONObject obj = new JSONObject(b.toString());
                // A status of "no match" carries a new body and checksum; "match" means the stored
                // body is current. Any other status, or a missing key, leads to null.
                if (obj.getString("status").equals("no match")) {
                    String newBodyCRC32 = obj.getString("new_body_crc32");
                    originalBody = obj.getString("body");
                    // The new body and checksum are written to the paper row, so later views and
                    // requests start from them.
                    FMDatabase.getDatabase(ctx).execSQL("UPDATE papers SET bodyCRC32 = ?, body = ? WHERE serverId = ?", new String[] { newBodyCRC32, originalBody, serverId });
                    return originalBody;
                } else if (obj.getString("status").equals("match")) {
                    return originalBody;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No answer: the page shows the stored body instead
            return null;
        }

        @Override
        protected void onPostExecute(String abstractBody) {
            // The result is handed to the next onCreate through the intent, including when it is
            // null. recreate keeps the same intent.
            getIntent().putExtra("abstractBody", abstractBody);
            // The page is not rebuilt once the activity is finishing.
            if (!isFinishing()) {
                recreate();
            }
        }
    }
}
