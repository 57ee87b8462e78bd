/*
 * Resolves where each show's files, preferences and databases live, and builds the sectioned list
 * of shows the shell displays. The storage helpers choose between the default app locations and a
 * per-abbreviation subfolder. The choice depends on whether a slug and abbreviation are set and
 * whether the build carries the MSA upgrade resources. A background refresh downloads the group
 * JSON into shell.json, fetches each show's icon and alerts file, and caches localized strings in
 * preferences before building an adapter. A lighter task only rebuilds the adapter. Parsed
 * shell.json sits in a static cache that every refresh clears, and sortShows fills
 * lastShowBySection, which the row adapter reads, so sorting must happen before rows render.
 */
package com.talnora.android.followme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShellUtils {
    
    /**
     * Preference file holding one boolean per hyphenated abbreviation that says whether that show
     * is installed; isShowInstalled reads it and uninstallShow writes false into it.
     */
    private static final String PREFS_NAME = "SlugPrefs";
    /**
     * Preference file that buildStringCache wipes and refills with name-to-value pairs for the
     * current language on every refresh.
     */
    private static final String STRING_PREFS = "StringPrefs";
    /**
     * Rebuilt by each sortShows call with the final show of every non-empty section;
     * ShellAdapter.getView reads it to round that row's bottom corners, so it is null until
     * sortShows has run at least once.
     */
    static ArrayList<FMShow> lastShowBySection;
    /**
     * Single shared instance; refreshShell replaces it only after the previous run has finished,
     * because an AsyncTask can be executed once only.
     */
    static RefreshShellData refreshShellData;
    /**
     * Same single-instance rule as refreshShellData, managed by updateAdapter.
     */
    static UpdateShellAdapter updateShellAdapterTask;
    /**
     * Lets getShellFilesDir try to create the shell folder only on its first call in the process;
     * the flag is cleared whether or not mkdir succeeds.
     */
    private static boolean firstMSAUpgrade = true;
    
    /**
     * With both slug and abbreviation non-empty, each abbreviation gets its own subfolder, e.g.
     * abbreviation "abc" gives <filesDir>/abc, except the MSA upgrade abbreviation, which keeps
     * the default folder. Otherwise the default folder is used. The equals calls expect slug and
     * abbreviation to be non-null here, unlike getSharedPreferences, which tests for null.
     */
    public static File getFilesDir(Context ctx) {
        if ((!SyncEngine.slug(ctx).equals("")) && (!SyncEngine.abbreviation(ctx).equals("")))
        {
            if (ShellUtils.isMSAUpgrade(ctx) && ShellUtils.isCurrentAbbrMSAUpgrade(ctx))
                return ctx.getFilesDir(); //return the default location for MSA upgrades
            else
                return new File(ctx.getFilesDir() + "/" + SyncEngine.abbreviation(ctx));
        }
        else
            return ctx.getFilesDir();
    }
    
    /**
     * Prefixes the file name with the abbreviation and an underscore so each show keeps separate
     * settings, e.g. name "Prefs" with abbreviation "abc" gives "abc_Prefs". The plain name is
     * used when slug or abbreviation is null or empty, or when the current abbreviation is the MSA
     * upgrade one.
     */
    public static SharedPreferences getSharedPreferences(Context ctx,
            String name, int mode) {
        // check to see if the abbreviation is present
        if ((SyncEngine.slug(ctx) == null) || (SyncEngine.slug(ctx).length()==0) ||
            (SyncEngine.abbreviation(ctx) == null) || (SyncEngine.abbreviation(ctx).length()==0)) 
        {
          return ctx.getSharedPreferences(name, mode);
        }
        
        // When doing MSA upgrades - always use default preferences location
        if (ShellUtils.isCurrentAbbrMSAUpgrade(ctx)) 
        {
            return ctx.getSharedPreferences(name, mode);
        }
        
        else return ctx.getSharedPreferences(SyncEngine.abbreviation(ctx) + "_"
                                               + name, mode);
    }
    
    /**
     * Always the app's root files folder, whatever show is selected; used where a path must be
     * built from the root, such as deleting a show's subfolder.
     */
    public static File getDefaultFilesDir(Context ctx) {
        return ctx.getFilesDir();
    }
    
    /**
     * In MSA upgrade builds, shell-level files (shell.json, icons, alerts) go into a "shell"
     * subfolder so they stay apart from the show content kept in the default folder; in other
     * builds they share the default folder.
     */
    public static File getShellFilesDir(Context ctx) {
        File shellFilesDir;
        if (ShellUtils.isMSAUpgrade(ctx)) {
            shellFilesDir = new File(ctx.getFilesDir() + "/shell");
            if (firstMSAUpgrade) {
                try {
                    shellFilesDir.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                firstMSAUpgrade = false;
            }
        }
        else
            shellFilesDir = ctx.getFilesDir();
        return shellFilesDir;
    }
    
    /**
     * Mirrors getShellFilesDir for preferences: MSA upgrade builds use a "shell_" prefix, e.g.
     * "shell_SlugPrefs", and other builds use the name unchanged.
     */
    public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
        if (ShellUtils.isMSAUpgrade(ctx))
            return ctx.getSharedPreferences("shell_"+name, mode);
        else
            return ctx.getSharedPreferences(name, mode);
    }
    
    /**
     * Relocates a database into the show's folder by rewriting the standard path. When the build
     * is an MSA upgrade and the current abbreviation is the upgrade one, the standard location is
     * kept. Without an MSA upgrade, a non-empty slug is enough to relocate, and an empty slug
     * keeps the standard path.
     */
    private static File getDatabasePath(Context ctx, String name, String abbreviation) {
        if (ShellUtils.isMSAUpgrade(ctx) && abbreviation != null && abbreviation.length()>0)
        {
            if (ShellUtils.isCurrentAbbrMSAUpgrade(ctx)) {
                return ctx.getDatabasePath(name);
            }
            File oldPath = ctx.getDatabasePath(name);
            // For abbreviation "abc" and name "user.sqlite3", ".../databases/user.sqlite3" becomes
            // ".../files/abc/databases/user.sqlite3".
            String newPath = oldPath.toString().replace("databases/" + name, "files/" + abbreviation + "/databases/" + name);
            return new File(newPath);
        }
        else
        {
            if (!SyncEngine.slug(ctx).equals("")) {
                File oldPath = ctx.getDatabasePath(name);
                String newPath = oldPath.toString().replace("databases/" + name, "files/" + abbreviation + "/databases/" + name);
                return new File(newPath);
            } else {
                return ctx.getDatabasePath(name);
            }
        }
        
    
    }
    
    /**
     * Uses the abbreviation currently selected in SyncEngine.
     */
    public static File getDatabasePath(Context ctx, String name) {
        return getDatabasePath(ctx, name, SyncEngine.abbreviation(ctx));
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links, and the appended separator keeps a sibling
     * folder such as "shell2" from matching "shell". The refresh uses this to skip any show whose
     * abbreviation would place a file outside the shell folder.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    
    /**
     * Parsed shell.json cached across calls; null means not loaded, and localizeString also
     * returns its input unchanged while this is null.
     */
    private static JSONObject shellData;
    private static SharedPreferences stringsDir;
    
    /**
     * Reads shell.json from the shell folder lazily, keeping line breaks, and caches the parsed
     * object. Any read or parse failure returns null and leaves the cache empty, so the next call
     * tries again. Callers that chain optJSONArray on the result rely on the file already having
     * been downloaded.
     */
    public static JSONObject getShellData(Context ctx) {
        if (shellData != null)
            return shellData;
            
        try {
            File shellFile = new File(ShellUtils.getShellFilesDir(ctx), "shell.json");
            BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(shellFile), "UTF-8"));
            StringBuilder b = new StringBuilder();
            String oneLine = "";
            while ((oneLine = stream.readLine()) != null) {
                   b.append(oneLine + '\n');
            }
            stream.close();
            shellData = new JSONObject(b.toString());
            return shellData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new task is created only if none exists or the last one finished, and execution happens
     * only in the PENDING state. A call made while a task is running therefore does nothing, and
     * its filterText and delegate are dropped.
     */
    public static void updateAdapter(Context ctx, boolean showProgressDialog, String filterText, UpdateAdapterDelegate delegate) {
        if (updateShellAdapterTask == null || updateShellAdapterTask.getStatus() == AsyncTask.Status.FINISHED) {
            updateShellAdapterTask = new UpdateShellAdapter(ctx, showProgressDialog, filterText, delegate);
        }
        if (updateShellAdapterTask.getStatus() != AsyncTask.Status.RUNNING && updateShellAdapterTask.getStatus() == AsyncTask.Status.PENDING) {
            updateShellAdapterTask.execute();
        }

    }
    
    /**
     * Rebuilds the show list adapter from the cached shell data without touching the network,
     * optionally behind a progress dialog, then hands the adapter to the delegate on the UI
     * thread.
     */
    private static class UpdateShellAdapter extends AsyncTask<Void, Boolean, Boolean>
    {

        Context ctx;
        SimpleSectionAdapter<FMShow> adapter;
        ProgressDialog pd;
        String filterText;
        boolean showProgressDialog;
        UpdateAdapterDelegate delegate;
        
        public UpdateShellAdapter(Context ctx, boolean showProgressDialog, String filterText, UpdateAdapterDelegate delegate) {
            this.ctx = ctx;
            this.filterText = filterText;
            this.showProgressDialog = showProgressDialog;
            this.delegate = delegate;
        }
        @Override
        public void onPreExecute() {
            // The dialog exists only when requested, and onPostExecute dismisses it only if it was
            // created.
            if (showProgressDialog)
                pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Syncing"), ShellUtils.localizeString(ctx, "Please Wait"));
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the worker thread; sorting here also rewrites the shared lastShowBySection
            // list.
            adapter = ShellUtils.getShowsAdapter(ctx, filterText);
            return true;
        }
        
        @Override
        public void onPostExecute(Boolean result) {
            // The delegate receives the adapter before the dialog is dismissed.
            delegate.adapterUpdateComplete(adapter);
            if (pd != null && pd.isShowing())
                pd.dismiss();
                
        }
    }
    
    public interface UpdateAdapterDelegate {
        void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter);
    }
    
    /**
     * Same single-instance rule as updateAdapter: a call made while a refresh runs is ignored.
     */
    public static void refreshShell(Context ctx, ShellRefreshDelegate delegate, boolean firstSync, String filterText) {
        if (refreshShellData == null || refreshShellData.getStatus() == AsyncTask.Status.FINISHED) {
            refreshShellData = new RefreshShellData(ctx, delegate, firstSync, filterText);
        }
        if (refreshShellData.getStatus() != AsyncTask.Status.RUNNING && refreshShellData.getStatus() == AsyncTask.Status.PENDING) {
            refreshShellData.execute();
        }
    }
    
    /**
     * Full sync: group JSON, per-show icons and alerts, localized strings and list colors, then a
     * fresh adapter. A failure at any stage after shell.json is written leaves the files written
     * so far in place and reports false.
     */
    private static class RefreshShellData extends AsyncTask<Void, Boolean, Boolean> {

        Context ctx;
        SimpleSectionAdapter<FMShow> adapter;
        ShellRefreshDelegate delegate;
        ProgressDialog pd;
        protected Dialog splashDialog;
        boolean firstSync;
        private String filterText;

        public RefreshShellData(Context ctx, ShellRefreshDelegate delegate,
                boolean firstSync, String filterText) {
            this.ctx = ctx;
            this.delegate = delegate;
            this.firstSync = firstSync;
            this.filterText = filterText;
        }

        @Override
        public void onPreExecute() {
            // Only the first sync covers the screen with the launch splash and a progress dialog;
            // later refreshes run without any UI.
            if (firstSync) {
                splashDialog = new Dialog(ctx, android.R.style.Theme);
                splashDialog.setContentView(R.layout.launch_screen);
                splashDialog.setCancelable(false);
                ImageView image = (ImageView) splashDialog
                        .findViewById(R.id.image);
                float screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
                float screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
    
                float reqWidth = 0;
                float reqHeight = 0;
                // Picks the decode size from the screen's aspect ratio. On 720x1280 the smaller
                // side 720 is below 1152, so reqWidth is 1152 and reqHeight is 1152*720/1280 =
                // 648. On 1600x2560 the smaller side is at least 1152, so reqHeight is 2048 and
                // reqWidth is 2048*1600/2560 = 1280.
                if ((Math.min(screenWidth, screenHeight)) < 1152) {
                    reqWidth = 1152;
                    reqHeight = 1152 * (screenWidth / screenHeight);
    
                } else {
                    reqHeight = 2048;
                    reqWidth = 2048 * (screenWidth / screenHeight);
    
                }
    
                int[] dimensions = Utils.getDimensionsOfBitmapFromResource(ctx.getResources(),(R.drawable.launch_screen));
                Bitmap scaledImage = Utils.decodeSampledBitmapFromResource(ctx.getResources(),(R.drawable.launch_screen), (int) reqWidth, (int) reqHeight);                
                // A 2048x2048 source is shown centered without scaling; any other size is scaled
                // down to fit the view.
                if (dimensions[0] == 2048 && dimensions[1] == 2048) {
                        image.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                image.setImageBitmap(scaledImage);
                splashDialog.show();
    
                pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Syncing"), ShellUtils.localizeString(ctx, "Please Wait"));
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Reset so that a failed run hands a null adapter to the delegate.
            adapter = null;
            try {
                // GET network call for the slug's group json
                URL url = new URL("https://m.eventhost.example/groups/"
                        + SyncEngine.slug(ctx));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000); // time out after 1 minute
                c.setRequestMethod("GET");
                c.connect();

                StringBuilder sb = new StringBuilder();
                InputStream in = c.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in,
                        "UTF-8"));
                String oneLine = "";
                while ((oneLine = br.readLine()) != null) {
                  sb.append(oneLine);
                }
                String value = sb.toString();
                // Falls back to "en-US" when the response is not JSON or has no settings object;
                // the null settings case throws inside this try and is caught here.
                String locale = "en-US";
                try { 
                    JSONObject item = new JSONObject(value);
                    JSONObject settings = item.optJSONObject("settings");
                    locale = settings.optString("locale", "en-US");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The raw response is stored as-is, then shellData is cleared so the following
                // getShellData parses the new file instead of returning the previous cache.
                File f = ShellUtils.getShellFilesDir(ctx);
                f.mkdir();
                f = new File(f, "shell.json");
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileOutputStream os = new FileOutputStream(f);
                os.write(value.getBytes("UTF-8"));
                os.close();
                shellData = null;
                // A response without a "shows" array makes shows null, and the loop's length call
                // throws into the outer catch, so the sync reports false.
                JSONArray shows = ShellUtils.getShellData(ctx).optJSONArray("shows");
                for (int i = 0; i < shows.length(); i++) {
                    JSONObject show = shows.getJSONObject(i);
                    // Only shows that have an icon get an icon download and an alerts download.
                    if (show.optString("icon", null) != null) {
                        String abbreviation = show.getString("abbreviation");
                        // Files are named with hyphens, e.g. "abc_x" gives "abc-x.png" and
                        // "abc-x_alerts.json", matching the names getShow and getUnreadAlertCount
                        // build.
                        abbreviation = abbreviation.replace("_", "-");
                        
                        // Download the icon to the local file storage
                        File shellDir = ShellUtils.getShellFilesDir(ctx);
                        File local = new File(shellDir, abbreviation + ".png");
                        File alertsFile = new File(shellDir, abbreviation + "_alerts.json");
                        if (!isInsideDir(shellDir, local) || !isInsideDir(shellDir, alertsFile))
                            continue;
                        // The icon is downloaded only when no local copy exists, so a changed icon
                        // is not fetched again. A failed download skips the rest of this show,
                        // including its alerts.
                        if (!local.exists()) {
                            byte[] contents = downloadURL(show.getString("icon"));
                            if (contents == null)
                                continue;
                            local.createNewFile();
                            OutputStream stream = new FileOutputStream(local);
                            stream.write(contents);
                            stream.close();
                        }
                        
                        // Download alerts.json
                        url = new URL("https://m.eventhost.example/" + abbreviation + "/android/alerts/json");
                        c = (HttpURLConnection) url.openConnection();
                        c.setConnectTimeout(10000);
                        c.setReadTimeout(60000); // time out after 1 minute
                        c.setRequestMethod("GET");
                        c.connect();

                        sb = new StringBuilder();
                        in = c.getInputStream();
                        br = new BufferedReader(new InputStreamReader(in,
                                "UTF-8"));
                        oneLine = "";
                        while ((oneLine = br.readLine()) != null) {
                          sb.append(oneLine);
                        }
                        
                        value = sb.toString();
                        os = new FileOutputStream(alertsFile);
                        os.write(value.getBytes("UTF-8"));
                        os.close();
                        
                    
                    
                    }
                }
                
                // Requested only after all shows are processed; any failure here or in an alerts
                // request aborts the run with false.
                c = (HttpURLConnection) new URL("http://m.eventhost.example/strings/json").openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000); // time out after 1 minute
                c.setRequestMethod("GET");
                c.connect();

                sb = new StringBuilder();
                in = c.getInputStream();
                br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                oneLine = "";
                while ((oneLine = br.readLine()) != null) {
                    sb.append(oneLine);
                }
                value = sb.toString();
                JSONObject stringData = new JSONObject(value);
                
                // Runs before the adapter is built so section titles can come from this sync's
                // strings.
                buildStringCache(stringData, locale);
                
                JSONObject data = ShellUtils.getShellData(ctx);
                // Replaces Shell.listColors wholesale; a missing color key becomes an empty string
                // because optString falls back to "".
                if (data != null && data.has("settings") && data.optJSONObject("settings") != null) {
                    JSONObject settings = data.optJSONObject("settings");
                    Shell.listColors = new HashMap<String,String>();
                    Shell.listColors.put("installedShowColor", settings.optString("installedShowColor"));
                    Shell.listColors.put("featuredShowColor", settings.optString("featuredShowColor"));
                    Shell.listColors.put("currentShowColor", settings.optString("currentShowColor"));
                    Shell.listColors.put("upcomingShowColor", settings.optString("upcomingShowColor"));
                    Shell.listColors.put("pastShowColor", settings.optString("pastShowColor"));
                }
                
                // Built last so it reflects the freshly written shell.json, strings and colors.
                adapter = ShellUtils.getShowsAdapter(ctx, filterText);
                return true;
         
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        
        @Override
        public void onPostExecute(Boolean result) {
            // Clears the caches after every run, successful or not. The next getShellData re-reads
            // shell.json from disk, and until then localizeString returns its input unchanged.
            stringsDir = null;
            shellData = null;
            if (firstSync) {
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                if (splashDialog != null && splashDialog.isShowing())
                    splashDialog.dismiss();
            }
            // On failure the delegate still gets called, with result false and a null adapter.
            delegate.syncComplete(firstSync, result, adapter);
        }

        private void buildStringCache(JSONObject stringData, String locale) {
            // Takes the text before the first hyphen, e.g. "en-US" gives "en". A locale without a
            // hyphen makes indexOf return -1, substring throws, and the outer catch turns this
            // into a failed sync.
            String language = locale.substring(0,locale.indexOf("-"));
            JSONArray rows = stringData.optJSONArray("rows");
            SharedPreferences.Editor editor = ShellUtils.getShellSharedPreferences(ctx, STRING_PREFS, 0).edit();
            // Cleared and committed before the loop so strings from a previous language cannot
            // remain.
            editor.clear();
            editor.commit();
            for (int i = 0; i < rows.length(); i++) {
                // A row whose doc is null or lacks language, name or value throws inside the try
                // and is skipped without stopping the loop.
                JSONObject oneRow = rows.optJSONObject(i).optJSONObject("doc");
                try {
                    if ((oneRow.getString("language").equals(language))) {
                        editor.putString(oneRow.getString("name"), oneRow.getString("value"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            editor.commit();
        }

        /**
         * Reads the whole body in 1024-byte chunks; read returns -1 at end of stream, which ends
         * the loop. Any exception, including a connection or HTTP error, returns null, which the
         * caller treats as "skip this show".
         */
        private static byte[] downloadURL(String url) {
            try {
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                ByteArrayBuffer baf = new ByteArrayBuffer(1024);
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int len = in.read(buffer);
                    if (len <= 0) {
                        break;
                    }
                    for (int i = 0; i < len; i++) {
                        baf.append((char) buffer[i]);
                    }
                }
                return baf.toByteArray();
            } catch (Exception e) {
                return null;
            }
        }
        
    }
    
    /**
     * Receives the outcome of refreshShell on the UI thread: whether this was the first sync,
     * whether it succeeded, and the adapter, or null on failure.
     */
    public interface ShellRefreshDelegate {
        void syncComplete(boolean firstSync, boolean result, SimpleSectionAdapter<FMShow> adapter);
    }
    
    /**
     * One entry per element of "shows", in file order. getShow can return null for a malformed
     * date, so the list may contain nulls. shell.json must be readable, because a null
     * getShellData result throws here.
     */
    public static ArrayList<FMShow> getAllShows(Context ctx) {
        ArrayList<FMShow> showsList = new ArrayList<FMShow>();
        JSONArray shows = ShellUtils.getShellData(ctx).optJSONArray("shows");
        for (int i = 0; i<shows.length(); i++) {
            showsList.add(getShow(ctx, shows.optJSONObject(i).optString("abbreviation")));
        }
        return showsList;
    }
    
    /**
     * Optional fields are copied only when present, since optString with a null fallback returns
     * null for a missing key. Dates use yyyy-MM-dd and parse to midnight local time at the start
     * of that day. A malformed date returns null. An unknown abbreviation makes showData null, and
     * that exception propagates because only ParseException is caught.
     */
    public static FMShow getShow(Context ctx, String abbreviation) {
        try {
            JSONObject showData = ShellUtils.getShowData(ctx, abbreviation);
            FMShow show = new FMShow(abbreviation, showData.optString("name"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (showData.optString("location", null) != null)
                show.location = showData.optString("location");
            if (showData.optString("description", null) != null)
                show.description = showData.optString("description");
            if (showData.optString("icon", null) != null)
                show.icon = ShellUtils.getShellFilesDir(ctx) + "/" + abbreviation.replace("_", "-") + ".png";
            if (showData.optString("start_date", null) != null) {
                show.startDate = Calendar.getInstance();
                show.startDate.setTime(sdf.parse(showData.optString("start_date")));
            }
            if (showData.optString("end_date", null) != null) {
                show.endDate = Calendar.getInstance();
                show.endDate.setTime(sdf.parse(showData.optString("end_date")));
            }
            if (showData.optString("size", null) != null) {
                show.size = showData.optLong("size");
            }
            // An empty in_preview value leaves previewCode untouched.
            if (showData.optString("in_preview", null) != null && showData.optString("in_preview","").length()>0) {
                show.previewCode = showData.optString("in_preview");
            }
            show.featured = showData.optBoolean("featured", false);
            show.locked = showData.optBoolean("locked", false);
            return show;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Linear scan matching the abbreviation exactly, without underscore-to-hyphen normalization;
     * returns null on no match or on any failure, such as missing shell data.
     */
    public static JSONObject getShowData(Context ctx, String abbreviation) {
        try {
            JSONArray shows = ShellUtils.getShellData(ctx).getJSONArray("shows");
            for (int i=0; i<shows.length(); i++) {
                JSONObject jsonObject = shows.getJSONObject(i);
                if (jsonObject.getString("abbreviation").equals(abbreviation)) {
                    return jsonObject;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static boolean isShowInstalled(Context ctx, FMShow show) {
        return isShowInstalled(ctx, show.abbreviation);
    }
    
    /**
     * For the MSA upgrade show, installed means its content database "<abbr>_db.sqlite3", with
     * hyphens, exists in the standard databases folder. Every other show relies on its flag in
     * SlugPrefs. A missing key and a false flag both give false.
     */
    public static boolean isShowInstalled(Context ctx, String abbr) {
        
        boolean isShowInstalled = false;
        if (isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abbr))
        {
            File fmDatabase = ctx.getDatabasePath(abbr.replace("_", "-") + "_db.sqlite3");
            if (fmDatabase != null && fmDatabase.exists()) {
                isShowInstalled = true;
            }
        }
        else
        {
            SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, PREFS_NAME, 0);
            if (prefs.contains(abbr.replace("_", "-"))) {
                isShowInstalled = prefs.getBoolean(abbr.replace("_", "-"), false);
            }            
        }
        return isShowInstalled;
    }
    
    /**
     * Removes the show's "unlocked" flag and deletes its content: the database for the MSA upgrade
     * show, otherwise the whole files/<abbr> folder. It then records false in SlugPrefs instead of
     * removing the key, which isShowInstalled treats the same as absent. Any failure returns
     * false.
     */
    public static boolean uninstallShow(Context ctx, String abbreviation) {
        try {
            abbreviation = abbreviation.replace("_", "-");
            SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, abbreviation + "_Prefs", 0);
            prefs.getString("FMID", "");
            if (prefs.contains("unlocked")) {
                SharedPreferences.Editor e = prefs.edit();
                e.remove("unlocked");
                e.commit();
            }
            if (ShellUtils.isMSAUpgrade(ctx) && ShellUtils.isAbbrMSAUpgrade(ctx, abbreviation))
            {
                File fmDatabase = ctx.getDatabasePath(abbreviation + "_db.sqlite3");
                if (fmDatabase != null && fmDatabase.exists())
                    fmDatabase.delete();
            }
            else
                deleteDirectory(new File(ShellUtils.getDefaultFilesDir(ctx) + "/" + abbreviation));
            //mark the show as not installed
            SharedPreferences.Editor e = ShellUtils.getShellSharedPreferences(ctx, PREFS_NAME, 0).edit();
            e.putBoolean(abbreviation, false);
            e.commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Depth-first removal, children before parents, because File.delete does not remove a
     * directory that still has entries.
     */
    private static void deleteDirectory(File f) {

        if(f.isDirectory()) {
            for(File c : f.listFiles())
                deleteDirectory(c);
        }
        f.delete();
    }

    /**
     * Matches the URI scheme exactly against show abbreviations, e.g. scheme "abc" matches show
     * "abc" but not "abc-x". Any failure while loading shows returns false.
     */
    public static boolean canShellHandleUri(Context ctx, Uri uri) {
        try {
            String scheme = uri.getScheme();
            ArrayList<FMShow> shows = ShellUtils.getAllShows(ctx);
            for (int i=0; i<shows.size(); i++) {
                if (shows.get(i).abbreviation.equals(scheme))
                    return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For an installed show, stores its hyphenated abbreviation as fm_abbreviation, resets the
     * databases, restarts at LaunchScreen in a cleared task, and forwards the URI. For other
     * shows, it clears the selection, restarts at LaunchScreen, and opens ShowDetail on top with
     * the raw scheme.
     */
    public static void launchUri(Context ctx, Uri uri) {
        String scheme = uri.getScheme();
        SharedPreferences.Editor e = ShellUtils.getShellSharedPreferences(ctx, "Prefs", 0).edit();
        if (ShellUtils.isShowInstalled(ctx, scheme)) {
            e.putString("fm_abbreviation", scheme.replace("_", "-")); // get ready to launch the show
            e.commit();
            // Runs after the new selection is committed, so the database handles of the previous
            // show are dropped before anything reopens them.
            ShellUtils.resetDatabases(ctx);
            Intent i = new Intent(ctx, LaunchScreen.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(i);
            FMUriLauncher.launchUri(ctx, uri);
        } else {
            e.remove("fm_abbreviation");
            e.commit();
            Intent i = new Intent(ctx, LaunchScreen.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(i);
            Intent intent = new Intent(ctx, ShowDetail.class);
            intent.putExtra("abbreviation", scheme);
            ctx.startActivity(intent);
        }
    }
    
    /**
     * Counts alerts that are shown on Android, not deleted and dated before now, then subtracts
     * the distinct ids marked read; e.g. 5 valid and 2 read gives 3. Read ids of alerts that no
     * longer qualify still count, so the result can be negative, and ShellAdapter shows only
     * positive values. Any database or file error returns 0.
     */
    public static int getUnreadAlertCount(Context ctx, String abbreviation) {
        Cursor readCursor = null;
        JSONArray alerts;
        int readCount;
        File dbFile = null;
        abbreviation = abbreviation.replace("_", "-");
        if (ShellUtils.isMSAUpgrade(ctx) && ShellUtils.isAbbrMSAUpgrade(ctx, abbreviation))
        {
            // The MSA upgrade show keeps user.sqlite3 in the standard location; other shows keep
            // it under files/<abbr>/databases.
            dbFile = ctx.getDatabasePath("user.sqlite3");
        }
        else
            dbFile = ShellUtils.getDatabasePath(ctx, "user.sqlite3", abbreviation);
        try {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx, dbFile);
            readCursor = db.rawQuery("SELECT DISTINCT alertServerId FROM userReadAlerts WHERE read = 1",null);
            readCount = readCursor.getCount();
            readCursor.close();
            File shellFile = new File(ShellUtils.getShellFilesDir(ctx), abbreviation + "_alerts.json");
            BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(shellFile), "UTF-8"));
            StringBuilder b = new StringBuilder();
            String oneLine = "";
            while ((oneLine = stream.readLine()) != null) {
                   b.append(oneLine + '\n');
            }
            stream.close();
            alerts = new JSONArray(b.toString()); 
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        try {
            int validAlertCount = 0;
            long time = (new Date()).getTime();
            for (int i=0; i<alerts.length(); i++) {
    
                JSONObject alert = alerts.getJSONObject(i);
                
                boolean showOnAndroid = alert.getBoolean("show_on_android");
                // Compared as text, so only the string "true" marks an alert deleted.
                String deleted = alert.getString("deleted");
                // Parsed with the lenient Date(String) constructor and compared against the
                // current time in milliseconds.
                Date alertDate = new Date(alert.getString("date"));
                if ((showOnAndroid) && (!deleted.equals("true")) && (alertDate.getTime()<time)) {
                    validAlertCount += 1;
                }
            }
            return validAlertCount - readCount;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * All three gradient colors are the same, so the result is a solid fill with rounded corners.
     * The corners array holds eight radii, an x/y pair for each corner in the order top-left,
     * top-right, bottom-right, bottom-left.
     */
    public static void roundCorners(View v, int color, float[] corners) {
    
            GradientDrawable shape = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,

                    new int[] { color, color,

                    color });
    
            shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            shape.setCornerRadii(corners);
            shape.setGradientCenter(0, 0.45f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                v.setBackground(shape);
            else
                v.setBackgroundDrawable(shape);
    }
    
    /**
     * Paints an opaque rounded rectangle with a 15 px radius, then draws the bitmap with SRC_IN,
     * so only pixels inside the shape survive and the corners end up transparent. The fill color
     * serves only as a mask and never shows.
     */
    static public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
    
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 15;
    
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
    
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
    
        return output;
    }
    
    /**
     * Returns the input unchanged while shellData is null, including right after each refresh
     * clears it. Otherwise the text serves both as the lookup key and as the fallback.
     */
    public static String localizeString(Context ctx, String original) {
        if (shellData == null)
            return original;
        return localizeString(ctx, original, original);
    }
    
   public static String localizeString(Context ctx, String key, String original) {
        if (shellData == null)
            return original;
        return SyncEngine.localizeString(ctx, key, original);
    } 
   
   /**
    * The installed package's versionCode, or 0 if the lookup fails.
    */
   private static int packageVersion(Context ctx) {
       
       int versionCode = 0;
       
       try {
           versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionCode;
       } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
       
       return versionCode;
   }
   
   /**
    * True only when the server advertises a higher version; a missing key reads as 0, which never
    * exceeds the installed version.
    */
   public static boolean isUpdateAvailable(Context ctx) {

       JSONObject data = ShellUtils.getShellData(ctx);
       int serverVersion = data.optInt("current_android_version", 0);
       int thisVersion = ShellUtils.packageVersion(ctx);
       if (serverVersion > thisVersion)
           return true;
       else
           return false;
   }
   
   /**
    * Same comparison against required_android_version; a missing key never forces an update.
    */
   public static boolean isUpdateRequired(Context ctx) {

       JSONObject data = ShellUtils.getShellData(ctx);
       int serverVersion = data.optInt("required_android_version", 0);
       int thisVersion = ShellUtils.packageVersion(ctx);
       if (serverVersion > thisVersion)
           return true;
       else
           return false;
   }
   
   /**
    * Decided by two string resources, fm_slug and msaupgradeabbr, both of which must be non-empty.
    * The answer is fixed for a given build.
    */
   public static boolean isMSAUpgrade(Context ctx) 
   {
       boolean isMSAUpgrade = false;
       if ((ctx.getString(R.string.fm_slug) != null) && (ctx.getString(R.string.fm_slug).length() > 0)
               && (ctx.getString(R.string.msaupgradeabbr) != null) && (ctx.getString(R.string.msaupgradeabbr).length() > 0))
           isMSAUpgrade = true;
       
       return isMSAUpgrade;
   }
   
   public static String getMSAUpgradeAbbr(Context ctx) 
   {
       return ctx.getString(R.string.msaupgradeabbr);
   }
   
   /**
    * Normalizes underscores to hyphens on both sides, so "abc_x" and "abc-x" are treated as the
    * same abbreviation.
    */
   public static boolean isAbbrMSAUpgrade(Context ctx, String abbr)
   {
       return ((abbr.replace("_", "-")).equals(getMSAUpgradeAbbr(ctx).replace("_", "-")));
   }
   
   /**
    * Same comparison, applied to the abbreviation currently selected in SyncEngine.
    */
   public static boolean isCurrentAbbrMSAUpgrade(Context ctx)
   {
       return ((SyncEngine.abbreviation(ctx).replace("_", "-")).equals(getMSAUpgradeAbbr(ctx).replace("_", "-")));
   }
   
   /**
    * Drops the cached database handles and show records and stops the download service, so nothing
    * keeps using the previously selected show's files.
    */
   public static void resetDatabases(Context ctx) 
   {   
       FMDatabase.resetDatabase();
       AdEngine.resetDatabase();
       UserDatabase.resetDatabase();
       SyncEngine.clearShowRecordCache();
       
       DownloadsManager.stopService(ctx);
   }
   
   /**
    * Section titles come from each show's group, which sortShows sets just before the adapter is
    * built; list colors come from the last successful sync.
    */
   private static SimpleSectionAdapter<FMShow> getShowsAdapter(Context ctx, String filterText) {
       ShellAdapter adapter = new ShellAdapter(ctx, sortShows(ctx, ShellUtils.getAllShows(ctx), filterText));
       Sectionizer<FMShow> alphabetSectionizer = new Sectionizer<FMShow>() {

           @Override
           public String getSectionTitleForItem(FMShow i) {
               return i.group;
           }
       };
       return new SimpleSectionAdapter<FMShow>(ctx, adapter, R.layout.section_header, R.id.title, alphabetSectionizer, Shell.listColors);
   }
   
   /**
    * Row views for the sorted show list; item ids are simply positions.
    */
   private static class ShellAdapter extends BaseAdapter {
       Context ctx;
       ArrayList<FMShow> shows;
       LayoutInflater inflater;

       public ShellAdapter(Context ctx, ArrayList<FMShow> shows) {
           this.ctx = ctx;
           this.shows = shows;
           inflater = LayoutInflater.from(ctx);
       }

       @Override
       public int getCount() {
           return shows.size();
       }

       @Override
       public Object getItem(int i) {
           return shows.get(i);          
       }

       @Override
       public long getItemId(int i) {
           return i;
       }

       @Override
       public View getView(int i, View v, ViewGroup vg) {
           
           // A recycled row may carry state from another show, so every background, visibility and
           // adornment below is set again on each call.
           View cachedView = v;
           if (cachedView == null) {
               cachedView = inflater.inflate(R.layout.shell_list_row, null);
           }
           
           RelativeLayout rl = (RelativeLayout) cachedView.findViewById(R.id.parentLayout);
           rl.setBackgroundColor(Color.argb(255, 255, 255, 255));
           
           FMShow show = shows.get(i);
           TextView title = (TextView) cachedView.findViewById(R.id.list_complex_title);
           String showTitle = show.name;
           title.setText(showTitle);
           title.bringToFront();

           TextView caption = (TextView) cachedView.findViewById(R.id.list_complex_caption);
           caption.setPadding(10, 10, 0, 0);
           caption.setVisibility(TextView.VISIBLE);
           caption.bringToFront();
           TextView alertCount = (TextView) cachedView.findViewById(R.id.unread_alerts);
           alertCount.setVisibility(View.GONE);
           ImageView adornment = (ImageView) cachedView.findViewById(R.id.lock);
           adornment.setVisibility(View.GONE);
           // Installed shows may show an unread-alert badge, uninstalled locked shows show a lock,
           // and all other rows show neither.
           if (ShellUtils.isShowInstalled(ctx, show))
           {
               Integer unreadAlerts = ShellUtils.getUnreadAlertCount(ctx, show.abbreviation);
               if (unreadAlerts.intValue() > 0) {
                   alertCount.setText(unreadAlerts.toString());
                   alertCount.setVisibility(ImageView.VISIBLE);
               }
           }
           else if (show.locked) {
               adornment.setImageResource(R.drawable.lock);
               adornment.setVisibility(ImageView.VISIBLE);
           }
           SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
           // Expects every show to have both a start and an end date, since both are read without
           // a null check.
           caption.setText(  sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime()) );

           ImageView imageView = (ImageView) cachedView.findViewById(R.id.button);
           try {
               // Decodes the icon at up to 200x200 and clips it to rounded corners; any failure is
               // logged and the row gets no new image.
               imageView.setImageBitmap(ShellUtils.getRoundedCornerBitmap(Utils.decodeSampledBitmapFromURL(shows.get(i).icon, 200, 200)));
           } catch (Exception e) {
               e.printStackTrace();
           }
           
           RelativeLayout iconLayout = (RelativeLayout) cachedView.findViewById(R.id.button_layout);
           int iconRadius = 9;
           roundCorners(iconLayout, Color.argb(128, 0, 0, 0), new float[] { iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, iconRadius, });
           
           // The last row of each section gets rounded bottom corners with radius 20 while the
           // other rows stay square, so each section reads as one card.
           if (lastShowBySection.contains(show)) {
               float bottomRoundRadius = 20;
               roundCorners(cachedView, Color.WHITE, new float[] { 0, 0, 0, 0, bottomRoundRadius, bottomRoundRadius, bottomRoundRadius, bottomRoundRadius, });
           }
           else {
               roundCorners(cachedView, Color.WHITE, new float[] { 0, 0, 0, 0, 0, 0, 0, 0, });
           }
           
           return cachedView;
       }

   }
   
   /**
    * Filters shows by text and assigns each one to a section. Featured shows start in Featured.
    * Installed shows move to Installed. Current or upcoming shows that are not featured go to
    * their own lists, while featured ones stay in Featured. Past shows go to Past even when
    * featured. Sections are emitted in the order Featured, Current, Installed, Upcoming, Past. For
    * example, a featured, uninstalled show that has ended is added to Featured, then moved to
    * Past.
    */
   static private ArrayList<FMShow> sortShows(Context ctx, ArrayList<FMShow> allShows, String filterText) {
       // filterShow expects name, description and location to be non-null.
       filterText = filterText.toLowerCase();
       
       ArrayList<FMShow> sortedShows = new ArrayList<FMShow>();
       ArrayList<FMShow> installedShows = new ArrayList<FMShow>();
       ArrayList<FMShow> featuredShows = new ArrayList<FMShow>();
       ArrayList<FMShow> currentShows = new ArrayList<FMShow>();
       ArrayList<FMShow> upcomingShows = new ArrayList<FMShow>();
       ArrayList<FMShow> pastShows = new ArrayList<FMShow>();
       lastShowBySection = new ArrayList<FMShow>();
       
       // Filter all shows and map them to an appropriate list
       for (FMShow show : allShows) {
           if (filterShow(show, filterText)) {
               if (show.featured) {
                   show.group = ShellUtils.localizeString(ctx, "Featured Shows");
                   featuredShows.add(show);
               }
               if (ShellUtils.isShowInstalled(ctx, show)) {
                   show.group = ShellUtils.localizeString(ctx, "Installed Shows");
                   installedShows.add(show);
                   // Removal uses equals, so it undoes the earlier featured add only when equals
                   // matches the same show.
                   featuredShows.remove(show);
               }
               else if (isShowCurrent(show)) {
                   if (!show.featured) {
                       show.group = ShellUtils.localizeString(ctx, "Current Shows");
                       currentShows.add(show);
                   }
               }
               else if (isShowUpcoming(show)) {
                   if (!show.featured) {
                       show.group = ShellUtils.localizeString(ctx, "Upcoming Shows");
                       upcomingShows.add(show);
                   }
               }
               else if (isShowPast(show)) {
                   show.group = ShellUtils.localizeString(ctx, "Past Shows");
                   pastShows.add(show);
                   if (featuredShows.contains(show)) {
                       featuredShows.remove(show);
                   }
               }
           }
       }
       if (featuredShows.size() > 0) {
           Collections.sort(featuredShows, new FMShowComparator());
           for (int i=0; i<featuredShows.size(); i++) {
               FMShow show = featuredShows.get(i);
               sortedShows.add(show);
               if (i==featuredShows.size()-1)
                   lastShowBySection.add(show);
           }
       }
       if (currentShows.size() > 0) {
           Collections.sort(currentShows, new FMShowComparator());
           for (int i=0; i<currentShows.size(); i++) {
               FMShow show = currentShows.get(i);
               sortedShows.add(show);
               if (i==currentShows.size()-1)
                   lastShowBySection.add(show);
           }
       }
       if (installedShows.size() > 0) {
           Collections.sort(installedShows, new FMShowComparator());
           for (int i=0; i<installedShows.size(); i++) {
               FMShow show = installedShows.get(i);
               sortedShows.add(show);
               if (i==installedShows.size()-1)
                 lastShowBySection.add(show);
           }
       }
       if (upcomingShows.size() > 0) {
           Collections.sort(upcomingShows, new FMShowComparator());
           for (int i=0; i<upcomingShows.size(); i++) {
               FMShow show = upcomingShows.get(i);
               sortedShows.add(show);
               if (i==upcomingShows.size()-1)
                   lastShowBySection.add(show);
           }
       }
       if (pastShows.size() > 0) {
           // Past shows are listed newest first, while every other section is oldest first.
           Collections.sort(pastShows, new FMShowComparatorInverseDate());
           for (int i=0; i<pastShows.size(); i++) {
               FMShow show = pastShows.get(i);
               sortedShows.add(show);
               if (i==pastShows.size()-1)
                   lastShowBySection.add(show);
           }
       }
       
       return sortedShows;
   }
   
   /**
    * Orders by start date descending; ties fall back to name in reverse alphabetical order.
    */
   private static class FMShowComparatorInverseDate implements Comparator<FMShow> {
       @Override
       public int compare(FMShow arg0, FMShow arg1) {
           int dateCompare = arg1.startDate.compareTo(arg0.startDate);
           if (dateCompare == 0) {
               return arg1.name.compareTo(arg0.name);
           } else {
               return dateCompare;
           }
       }
   }
   
   /**
    * Orders by start date ascending, but ties fall back to name in reverse order, e.g. "Beta"
    * comes before "Alpha" on the same date.
    */
   private static class FMShowComparator implements Comparator<FMShow> {
       @Override
       public int compare(FMShow arg0, FMShow arg1) {
           int dateCompare = arg0.startDate.compareTo(arg1.startDate);
           if (dateCompare == 0) {
               return arg1.name.compareTo(arg0.name);
           } else {
               return dateCompare;
           }
       }
   }
   
  
    /**
     * Case-insensitive substring match on name, description or location; an empty filter matches
     * every show because contains("") is true.
     */
    static private boolean filterShow(FMShow show, String filterText) {
       return show.name.toLowerCase().contains(filterText) || show.description.toLowerCase().contains(filterText) || show.location.toLowerCase().contains(filterText);
    }
  
    /**
     * Each test takes its own reading of the clock; a show starting exactly at the reading counts
     * as neither upcoming nor current.
     */
    static private boolean isShowUpcoming(FMShow show) {
       return (show.startDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
    }
    /**
     * End dates parse to midnight at the start of their day, so a show counts as past from the
     * very start of its end_date day.
     */
    static private boolean isShowPast(FMShow show) {
       return (show.endDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis());
    }
    /**
     * Strict on both sides: start before now and end after now.
     */
    static private boolean isShowCurrent(FMShow show) {
       return (show.startDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && show.endDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
    }
    
}
