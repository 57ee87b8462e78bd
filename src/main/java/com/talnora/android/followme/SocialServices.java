/*
 * Keeps a local SQLite cache of tweets, pictures and posts fetched from the app's server, and
 * serves merged, newest-first lists of them. A background task downloads three JSON feeds in turn.
 * Each feed is parsed into item objects whose save methods insert, update or delete rows, all
 * inside one transaction per feed. Every reader and writer goes through one shared database
 * handle, which getDatabase opens lazily and uses to create the four tables. getRecentItems picks
 * lists by a bit mask and sorts them together by date, and the delegate callback reports only
 * whether a host lookup failed.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialServices {

    /**
     * Shared handle, null until the first getDatabase call; every query and save in this class
     * uses it.
     */
    static SQLiteDatabase database;
    
    /**
     * Held only while the file is opened and the tables are created.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Opens or creates user.sqlite3 in the app's database directory. Every statement is CREATE
     * TABLE IF NOT EXISTS, so running it against an existing file keeps its data. tweetSearches
     * maps a display name to the search string that tweets.search refers to.
     */
    public static SQLiteDatabase getDatabase(Context ctx) {
        if (database == null) {
            lock.lock();
            try {
                database = SQLiteDatabase.openDatabase(ctx.getDatabasePath("user.sqlite3").getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // Creating the four tables in one transaction means a failure in any statement
                // rolls back all of them, because setTransactionSuccessful is then skipped before
                // endTransaction.
                database.beginTransaction();
                // create the table that stores the tweets
                database.execSQL("CREATE TABLE IF NOT EXISTS tweets (id INTEGER PRIMARY KEY NOT NULL, date REAL, from_user TEXT, from_user_profile_image TEXT, content TEXT, search TEXT)");
                // create the table that stores the search that each tweet belongs to
                database.execSQL("CREATE TABLE IF NOT EXISTS tweetSearches (name TEXT, search TEXT)");
                //create pictures table
                database.execSQL("CREATE TABLE IF NOT EXISTS pictures (id TEXT PRIMARY KEY NOT NULL, service TEXT, caption TEXT, width INTEGER, height INTEGER, thumbnail TEXT, full_image TEXT, original_url TEXT, raw_id TEXT, date REAL)");
                //create facebookPosts table
                database.execSQL("CREATE TABLE IF NOT EXISTS facebookPosts (id TEXT PRIMARY KEY NOT NULL, from_name TEXT, from_id TEXT, message TEXT, picture TEXT, icon TEXT, link TEXT, object_id TEXT, date REAL)");
                
                database.setTransactionSuccessful();
            } catch (SQLiteException sqlcode) {
                // database is already non-null at this point, so later calls return this handle
                // without running the CREATE statements again.
                sqlcode.printStackTrace();
            } finally {
                database.endTransaction();
                lock.unlock();
            }
        }
        
        return database;    
    }

    /**
     * Fetches a JSON object whose "searches" member maps names to search strings and whose
     * "tweets" member is an array of tweet objects. Returns true once everything is stored and
     * false after any other failure, which is printed. An UnknownHostException is passed up so the
     * caller can tell a lookup failure apart and stop.
     */
    private static boolean downloadCurrentTweets(Context ctx) throws UnknownHostException {
        try {
            URL u = new URL("http://" + SyncEngine.getServerUrl() + "/" + SyncEngine.abbreviation(ctx) + "/tweets/json");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Waits up to 10 seconds to connect and up to 5 seconds for each read.
            c.setConnectTimeout(10000);
            c.setReadTimeout(5000); 
            c.setRequestMethod("GET");
            c.connect();
            StringBuilder sb = new StringBuilder();
            InputStream in = c.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = null;
            // readLine drops line terminators, so the lines are joined with nothing between them;
            // newlines between JSON tokens are only whitespace, so parsing is unaffected.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            JSONObject jsonResponse = new JSONObject(sb.toString());
            JSONObject searches = jsonResponse.getJSONObject("searches");
            JSONArray tweets = jsonResponse.getJSONArray("tweets");
            
            // The tweet saves and the rewrite of tweetSearches commit together. If a Tweet
            // constructor throws partway through, for example on a bad date, the finally block
            // rolls back every earlier save in this call, and the outer catch returns false.
            getDatabase(ctx).beginTransaction();
            try {
                for (int i = 0; i < tweets.length(); i++) {
                    Tweet tweet = new Tweet(tweets.getJSONObject(i));
                    tweet.save(getDatabase(ctx));
                }
                
                // The search list is replaced in full on each download. A search the server no
                // longer sends hides its tweets from the join queries, but their rows stay in
                // tweets.
                getDatabase(ctx).execSQL("DELETE FROM tweetSearches");
                Iterator<?> keys = searches.keys();
                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    getDatabase(ctx).execSQL("INSERT INTO tweetSearches (name, search) values (?, ?)", new Object[] {key, searches.getString(key)});
                }

                getDatabase(ctx).setTransactionSuccessful();
            } finally {
                getDatabase(ctx).endTransaction();
            }
            
            return true; // we downloaded the latest; even if we didn't have different information
        } catch (UnknownHostException e) {
           // Throws a fresh exception with the same message, so doInBackground stops before the
           // picture and post downloads.
           throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            System.out.println("Exception occurred while downloading recent tweets: " + e.toString());
            return false;
        }               
    }
    
    /**
     * True when at least one stored tweet joins to a current search; LIMIT 1 keeps the work to a
     * single row.
     */
    public boolean hasRecentTweets(Context ctx) {
        boolean result = false;
        
        Cursor c = getDatabase(ctx).rawQuery("SELECT id FROM tweets INNER JOIN tweetSearches ON tweets.search = tweetSearches.search ORDER BY date DESC LIMIT 1", null);
        if (c.moveToFirst()) {
            result = true;
        }
        c.close();
        
        return result;
    }
    
    public ArrayList<Tweet> getRecentTweets(Context ctx) {
        // Returns the 300 newest tweets whose search is still listed. If two names share one
        // search string, each matching tweet is returned once per name.
        Cursor c = getDatabase(ctx).rawQuery("SELECT tweets.* FROM tweets INNER JOIN tweetSearches ON tweets.search = tweetSearches.search ORDER BY date DESC LIMIT 300", null);
        ArrayList<Tweet> tweets = new ArrayList<Tweet>();
        while (c.moveToNext()) {
            tweets.add(new Tweet(c));
        }
        c.close();
        
        return tweets;
    }
    
    /**
     * Same fetch, transaction and error rules as the tweet download, reading the "images" array;
     * there is no search table to rewrite.
     */
    private static boolean downloadCurrentPictures(Context ctx) throws UnknownHostException {
        try {
            URL u = new URL("http://" + SyncEngine.getServerUrl() + "/" + SyncEngine.abbreviation(ctx) + "/pictures/json");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(5000); 
            c.setRequestMethod("GET");
            c.connect();
            StringBuilder sb = new StringBuilder();
            InputStream in = c.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            JSONObject jsonResponse = new JSONObject(sb.toString());
            JSONArray images = jsonResponse.getJSONArray("images");
            
            getDatabase(ctx).beginTransaction();
            try {
                for (int i = 0; i < images.length(); i++) {
                    Picture pic = new Picture(images.getJSONObject(i));
                    pic.save(getDatabase(ctx));
                }
                getDatabase(ctx).setTransactionSuccessful();
            } finally {
                getDatabase(ctx).endTransaction();
            }
            
            return true; // we downloaded the latest; even if we didn't have different information
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            System.out.println("Exception occurred while downloading recent pictures: " + e.toString());
            return false;
        }               
    }
    
    public boolean hasRecentPictures(Context ctx) {
        boolean result = false;
        
        // Any stored picture counts, since pictures have no search filter.
        Cursor c = getDatabase(ctx).rawQuery("SELECT id FROM pictures ORDER BY date DESC LIMIT 1", null);
        if (c.moveToFirst()) {
            result = true;
        }
        c.close();
        
        return result;
    }
    
    public ArrayList<Picture> getRecentPictures(Context ctx ) {
        // Newest 300 rows, each turned into a Picture by its cursor constructor.
        Cursor c = getDatabase(ctx).rawQuery("SELECT * FROM pictures ORDER BY date DESC LIMIT 300", null);
        ArrayList<Picture> pictures = new ArrayList<Picture>();
        while (c.moveToNext()) {
            pictures.add(new Picture(c));
        }
        c.close();
        
        return pictures;
    }
    
    /**
     * Same pattern again for the "posts" array; the local named images holds post objects.
     */
    private static boolean downloadCurrentFacebookPosts(Context ctx) throws UnknownHostException {
        try {
            URL u = new URL("http://" + SyncEngine.getServerUrl() + "/" + SyncEngine.abbreviation(ctx) + "/facebook/json");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(5000); 
            c.setRequestMethod("GET");
            c.connect();
            StringBuilder sb = new StringBuilder();
            InputStream in = c.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            JSONObject jsonResponse = new JSONObject(sb.toString());
            JSONArray images = jsonResponse.getJSONArray("posts");
            
            getDatabase(ctx).beginTransaction();
            try {
                // One bad post rolls back every post saved earlier in this loop.
                for (int i = 0; i < images.length(); i++) {
                    FacebookPost post = new FacebookPost(images.getJSONObject(i));
                    post.save(getDatabase(ctx));
                }
                getDatabase(ctx).setTransactionSuccessful();
            } finally {
                getDatabase(ctx).endTransaction();
            }
            
            return true; // we downloaded the latest; even if we didn't have different information
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            System.out.println("Exception occurred while downloading recent facebook posts: " + e.toString());
            return false;
        }               
    }
    
    public boolean hasRecentFacebookPosts(Context ctx) {
        boolean result = false;
        
        // Any stored post counts.
        Cursor c = getDatabase(ctx).rawQuery("SELECT id FROM facebookPosts ORDER BY date DESC LIMIT 1", null);
        if (c.moveToFirst()) {
            result = true;
        }
        
        c.close();
        return result;
    }
    
    public ArrayList<FacebookPost> getRecentFacebookPost(Context ctx) {
        Cursor c = getDatabase(ctx).rawQuery("SELECT * FROM facebookPosts ORDER BY date DESC LIMIT 300", null);
        ArrayList<FacebookPost> posts = new ArrayList<FacebookPost>();
        while (c.moveToNext()) {
            posts.add(new FacebookPost(c));
        }
        
        c.close();
        return posts;
    }
    
    /**
     * Bit flags that can be combined, e.g. TWEETS | FACEBOOK is 5.
     */
    static final int TWEETS = 1, PICTURES = 2, FACEBOOK = 4;
    
    /**
     * Builds each selected list, caps each at 300, then sorts the union by SocialItem.compareTo.
     * For whichItems = 5: 5 & 4 = 4 fetches posts, 5 & 1 = 1 fetches tweets, and 5 & 2 = 0 leaves
     * pictures empty. The result holds at most 900 items.
     */
    public SocialItem[] getRecentItems(Context ctx, int whichItems) {
        ArrayList<Tweet> tweets;
        ArrayList<Picture> pictures;
        ArrayList<FacebookPost> posts;
        
        if ((whichItems & FACEBOOK) == FACEBOOK) {
            posts = getRecentFacebookPost(ctx);
        } else {
            posts = new ArrayList<FacebookPost>();
        }
        
        if ((whichItems & TWEETS) == TWEETS) {
            tweets = getRecentTweets(ctx);
        } else {
            tweets = new ArrayList<Tweet>();
        }
        
        if ((whichItems & PICTURES) == PICTURES) {
            pictures = getRecentPictures(ctx);
        } else {
            pictures = new ArrayList<Picture>();
        }
        
        // Sized to the combined count so addAll does not need to grow the list.
        ArrayList<SocialItem> items = new ArrayList<SocialItem>(posts.size() + tweets.size() + pictures.size());
        items.addAll(posts);
        items.addAll(tweets);
        items.addAll(pictures);
        // Collections.sort is stable, so items with equal dates keep the order posts, tweets,
        // pictures in which they were added.
        Collections.sort(items);
        
        return items.toArray(new SocialItem[items.size()]);
    }
    
    /**
     * AsyncTask.execute must be called on the main thread. The delegate is then called back on
     * that thread once all downloads have run or stopped.
     */
    public static void update(Context ctx, UpdateDelegate delegate) {
        BackgroundUpdateTask updateTask = new BackgroundUpdateTask(ctx, delegate);
        updateTask.execute();
    }
    
    /**
     * errorType is "connection" when a host lookup failed and "none" otherwise, including when a
     * feed failed for another reason.
     */
    public static interface UpdateDelegate {
        public void socialFeedsUpdated(String errorType);
    }
    
    /**
     * Runs the three downloads off the main thread and turns their outcome into the delegate's
     * error string.
     */
    private static class BackgroundUpdateTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private UpdateDelegate delegate;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main thread.
         */
        private UnknownHostException connectionError;
        
        public BackgroundUpdateTask(Context ctx, UpdateDelegate delegate) {
            context = ctx;
            this.delegate = delegate;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Order matters: a lookup failure here skips pictures and posts. A false return
                // from any download is ignored, so the next one still runs.
                downloadCurrentTweets(context);
                downloadCurrentPictures(context);
                downloadCurrentFacebookPosts(context);
            } catch(UnknownHostException e) {
                connectionError = e;
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the lookup failure is reported; false returns from the downloads are not seen
            // here.
            String error = "none";
            if (connectionError != null) {
                error = "connection";
            }
            
            delegate.socialFeedsUpdated(error);
        }
        
    }
    
    /**
     * Base for the three item types; compareTo reverses date order so sorting puts the newest
     * first.
     */
    public static class SocialItem implements Comparable<SocialItem> {
        public Date date;

        @Override
        public int compareTo(SocialItem another) {
            // With this at 10:00 and another at 9:00, another.date.compareTo(this.date) is
            // negative, so this sorts first. A null date on either side throws a
            // NullPointerException.
            return another.date.compareTo(this.date);
        }
    }
    
    public static class Tweet extends SocialItem {
        public long id;
        public String fromUser;
        public String fromUserProfileImage;
        public String content;
        public String search;
        public boolean deleted; // no point ever setting this except to convert a server response
        
        /**
         * Created lazily and shared by every Tweet; the Z in the pattern reads a numeric zone
         * offset such as +0000.
         */
        static SimpleDateFormat sDateFormatter;
        
        /**
         * Reads the tweets columns by name, so the query must select every one of them, as
         * tweets.* does.
         */
        public Tweet(Cursor cursor) {
            this.id = cursor.getLong(cursor.getColumnIndex("id"));
            // the date column holds milliseconds, as written by save()
            this.date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            this.fromUser = cursor.getString(cursor.getColumnIndex("from_user"));
            this.fromUserProfileImage = cursor.getString(cursor.getColumnIndex("from_user_profile_image"));
            this.content = cursor.getString(cursor.getColumnIndex("content"));
            this.search = cursor.getString(cursor.getColumnIndex("search"));
        }
        
        static private SimpleDateFormat getDateFormatter() {
            if (sDateFormatter == null) {
                sDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
            }
            
            return sDateFormatter;
        }
        
        public Tweet(JSONObject json) throws JSONException, ParseException {
            // The id arrives as a string. A non-numeric value throws NumberFormatException, which
            // the downloader's general catch turns into false.
            this.id = Long.parseLong(json.getString("id"));
            this.date = Tweet.getDateFormatter().parse(json.getString("date"));
            this.fromUser = json.getString("from_user");
            this.fromUserProfileImage = json.getString("from_user_profile_image");
            this.content = json.getString("content");
            // The JSON key "keyword" fills search, the value that joins to tweetSearches.search.
            this.search = json.getString("keyword");
            // getBoolean requires "deleted" to be present, unlike Picture and FacebookPost, which
            // default to false.
            this.deleted = json.getBoolean("deleted");
        }
        
        /**
         * Upsert by primary key: insertOrThrow fails when the id already exists, and update then
         * overwrites that row with the new values. A deleted tweet only removes its row.
         */
        public void save(SQLiteDatabase db) {
            if (this.deleted) {
                // The id is a long, so Long.toString yields only digits and an optional minus
                // sign.
                db.execSQL("DELETE FROM tweets WHERE id = " + Long.toString(this.id));
            } else {
                ContentValues values = new ContentValues();
                values.put("id", this.id);
                values.put("date", this.date.getTime());
                values.put("from_user", this.fromUser);
                values.put("from_user_profile_image", this.fromUserProfileImage);
                values.put("content", this.content);
                values.put("search", this.search);
                
                try {
                    db.insertOrThrow("tweets", null, values);
                } catch (Exception e) {
                    db.update("tweets", values, "id = ?", new String[] { Long.toString(this.id) });
                }
            }
        }
    }
    
    /**
     * Cached picture keyed by a text id; stored and read back like Tweet, except that caption may
     * be null.
     */
    public static class Picture extends SocialItem {
        public String id;
        public String service;
        public String caption;
        public int width;
        public int height;
        public String thumbnail;
        public String fullImage;
        public String originalUrl;
        public String rawId;
        public boolean deleted; // no point ever setting this except to convert a server response
        
        static SimpleDateFormat sDateFormatter;
        
        /**
         * Reads every pictures column by name, so the query must select all of them, as SELECT *
         * does.
         */
        public Picture(Cursor cursor) {
            this.id = cursor.getString(cursor.getColumnIndex("id"));
            // the date column holds milliseconds, as written by save()
            this.date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            this.service = cursor.getString(cursor.getColumnIndex("service"));
            this.caption = cursor.getString(cursor.getColumnIndex("caption"));
            this.width = cursor.getInt(cursor.getColumnIndex("width"));
            this.height = cursor.getInt(cursor.getColumnIndex("height"));
            this.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
            this.fullImage = cursor.getString(cursor.getColumnIndex("full_image"));
            this.originalUrl = cursor.getString(cursor.getColumnIndex("original_url"));
            this.rawId = cursor.getString(cursor.getColumnIndex("raw_id"));
       }
        
        static private SimpleDateFormat getDateFormatter() {
            if (sDateFormatter == null) {
                sDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
            }
            
            return sDateFormatter;
        }
        
        public Picture(JSONObject json) throws JSONException, ParseException {
            this.id = json.getString("id");
            this.date = Picture.getDateFormatter().parse(json.getString("date"));
            this.service = json.getString("service");
            // caption may be missing; optString with a null fallback then stores SQL NULL.
            this.caption = json.optString("caption", null);
            this.width = json.getInt("width");
            this.height = json.getInt("height");
            this.thumbnail = json.getString("thumbnail");
            this.fullImage = json.getString("full_image");
            this.originalUrl = json.getString("original_url");
            this.rawId = json.getString("raw_id");
            // A missing "deleted" means keep the picture.
            this.deleted = json.optBoolean("deleted", false);
        }
        
        /**
         * Same insert-then-update upsert as Tweet.save, with the text id bound as a parameter in
         * every statement.
         */
        public void save(SQLiteDatabase db) {
            if (this.deleted) {
                db.execSQL("DELETE FROM pictures WHERE id = ?", new String[] { this.id });
                
            } else {
                ContentValues values = new ContentValues();
                values.put("id", this.id);
                values.put("date", this.date.getTime());
                values.put("service", this.service);
                values.put("caption", this.caption);
                values.put("width", this.width);
                values.put("height", this.height);
                values.put("thumbnail", this.thumbnail);
                values.put("full_image", this.fullImage);
                values.put("original_url", this.originalUrl);
                values.put("raw_id", this.rawId);
                
                try {
                    db.insertOrThrow("pictures", null, values);
                } catch (Exception e) {
                    db.update("pictures", values, "id = ?", new String[] { this.id });
                }
            }
        }
    }
    
    /**
     * Cached post keyed by a text id; same conversions and upsert as Picture.
     */
    public static class FacebookPost extends SocialItem {
        public String id;
        public String fromName;
        public String fromId;
        public String message;
        public String picture;
        public String icon;
        public String link;
        public String objectId;
        public boolean deleted; // no point ever setting this except to convert a server response
        
        static SimpleDateFormat sDateFormatter;
        
        /**
         * Reads every facebookPosts column by name, so the query must select all of them, as
         * SELECT * does.
         */
        public FacebookPost(Cursor cursor) {
            this.id = cursor.getString(cursor.getColumnIndex("id"));
            // the date column holds milliseconds, as written by save()
            this.date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            this.fromName = cursor.getString(cursor.getColumnIndex("from_name"));
            this.fromId = cursor.getString(cursor.getColumnIndex("from_id"));
            this.message = cursor.getString(cursor.getColumnIndex("message"));
            this.picture = cursor.getString(cursor.getColumnIndex("picture"));
            this.icon = cursor.getString(cursor.getColumnIndex("icon"));
            this.link = cursor.getString(cursor.getColumnIndex("link"));
            this.objectId = cursor.getString(cursor.getColumnIndex("object_id"));
        }
        
        static private SimpleDateFormat getDateFormatter() {
            if (sDateFormatter == null) {
                sDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
            }
            
            return sDateFormatter;
        }
        
        public FacebookPost(JSONObject json) throws JSONException, ParseException {
            // The server's key for the id is "_id", unlike the other two feeds.
            this.id = json.getString("_id");
            this.date = getDateFormatter().parse(json.getString("date"));
            this.fromName = json.getString("from_name");
            this.fromId = json.getString("from_id");
            this.message = json.getString("message");
            this.picture = json.getString("picture");
            this.icon = json.getString("icon");
            this.link = json.getString("link");
            this.objectId = json.getString("object_id");
            // A missing "deleted" means keep the post.
            this.deleted = json.optBoolean("deleted", false);
        }
        
        /**
         * Same insert-then-update upsert as Tweet.save; a deleted post only removes its row.
         */
        public void save(SQLiteDatabase db) {
            if (this.deleted) {
                db.execSQL("DELETE FROM facebookPosts WHERE id = ?", new String[] { this.id });
                
            } else {
                ContentValues values = new ContentValues();
                values.put("id", this.id);
                values.put("date", this.date.getTime());
                values.put("from_name", this.fromName);
                values.put("from_id", this.fromId);
                values.put("message", this.message);
                values.put("picture", this.picture);
                values.put("icon", this.icon);
                values.put("link", this.link);
                values.put("object_id", this.objectId);
                
                try {
                    db.insertOrThrow("facebookPosts", null, values);
                } catch (Exception e) {
                    db.update("facebookPosts", values, "id = ?", new String[] { this.id });
                }
            }
        }
        
    }
}
