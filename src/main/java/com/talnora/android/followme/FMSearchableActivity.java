/*
 * Runs a free-text search across the local event database and lists ranked results that open
 * detail screens when tapped. Typing at least a set number of characters schedules a debounced
 * search. A search intent or a "query" extra starts one at once. Each search runs a
 * UniversalSearchTask, which builds one UNION ALL SQL statement over every content table, scores
 * each row in Java and drops rows scoring zero. On the UI thread the task hands its list to
 * searchResults and installs a new adapter, which sorts the list. The static progress dialog,
 * query string and task are shared between the activity and that background task.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own text watcher, list click listener and progress-dialog cancel listener. It
 * extends TimedListActivity, so results go into the built-in ListView through setListAdapter.
 */
public class FMSearchableActivity extends TimedListActivity implements
AdapterView.OnItemClickListener, TextWatcher, DialogInterface.OnCancelListener
{

    /**
     * Static, so dismissProgressDialog can be static. It is created in onCreate and set to null
     * once dismissed, which makes repeated dismiss calls harmless.
     */
    private static ProgressDialog pd;
    /**
     * The raw text of the latest search request. performSearch writes it just before starting a
     * task, and the task reads it in onPreExecute and doInBackground rather than taking a
     * parameter.
     */
    private static String searchQuery;
    /**
     * The current or last search task. performSearch replaces it because an AsyncTask instance can
     * be executed only once.
     */
    private static UniversalSearchTask ust;
    /**
     * Replaced as a whole in onPostExecute and read by the adapter and onItemClick by position, so
     * positions in the list always refer to this list.
     */
    private ArrayList<FMSearchResult> searchResults;
    Handler handler = new Handler();
    /**
     * The pending debounced search, kept so that a later keystroke or a short query can remove it
     * from the handler before it fires.
     */
    Runnable delayedAction = null;
    EditText etSearchText;
    TextView tvSearchResultCount;

    /**
     * The minimum text length that starts an automatic search, and the debounce delay in
     * milliseconds. Both are read from localized settings in onCreate.
     */
    int searchAutoStartLength;
    int searchAutoStartDelay;
    boolean abstractsSearchBody;
    boolean abstractsSearchAuthor;

    // This is the universal search result types list

    private static final String EVENT = "event";
    /**
     * These values must equal the typeText literals written by the per-table SQL below
     * ('exhibitor', 'event' and so on), because the scoring loop and onItemClick both dispatch by
     * comparing against them.
     */
    private static final String EXHIBITOR = "exhibitor";
    private static final String SPEAKER = "speaker";
    private static final String LOCALPLACE = "localplace";
    private static final String PAPER = "paper";
    private static final String PERSON = "person";
    private static final String PRODUCT = "product";
    private static final String PLACE = "place";
    private static final String BOOK = "book";
    private static final String ALERT = "alert";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_results);
        ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
        ab.setText(SyncEngine.localizeString(this, "Search"));
        setTimedAction("Universal Search");

        // The dialog appears before it is known whether there is a query. handleIntent dismisses
        // it when there is none, and onPostExecute dismisses it after a search. Cancelling it by
        // the user calls onCancel.
        pd = ProgressDialog.show(this,
            SyncEngine.localizeString(this, "Searching"),
            SyncEngine.localizeString(this, "Please wait"));
        pd.setCancelable(true);
        pd.setOnCancelListener(this);

        // Integer.parseInt throws NumberFormatException if a configured value is not a plain
        // integer. The fallbacks are 3 characters and 500 ms.
        searchAutoStartLength = Integer.parseInt(SyncEngine.localizeString(this,
                    "searchAutoStartLength", "3"));
        searchAutoStartDelay = Integer.parseInt(SyncEngine.localizeString(this,
                    "searchAutoStartDelay", "500"));

        etSearchText = (EditText) findViewById(R.id.searchText);
        etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
        tvSearchResultCount = (TextView) findViewById(R.id.resultCount);

        abstractsSearchAuthor = SyncEngine.isFeatureEnabled(this, "abstractsSearchAuthor", true);
        abstractsSearchBody = SyncEngine.isFeatureEnabled(this, "abstractsSearchBody", true);

        // Always enabled, overriding the feature flags above
        abstractsSearchAuthor = true;
        abstractsSearchBody = true;

        // Runs before the text watcher is attached, so the setText inside handleIntent does not
        // also schedule a debounced search during creation.
        handleIntent(getIntent());

        etSearchText.addTextChangedListener(this);
        // Pressing the keyboard's search action searches right away, whatever the text length and
        // without the debounce. Other editor actions are left unconsumed.
        etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    performSearch(getSearchText());
                    consumed = true;
                }
                return consumed;
            }
        });

        getListView().setOnItemClickListener(this);
    }

    /**
     * Entry point for other screens. A null or empty query opens an empty search screen, while any
     * other query travels as the "query" extra that handleIntent reads.
     */
    public static void universalSearch(Context ctx, String query)
    {
        Intent i = new Intent(ctx, FMSearchableActivity.class);
        if (query != null && query.length() > 0)
        {
            i.putExtra("query", query);
        }
        ctx.startActivity(i);
    }

    /**
     * Checks isShowing, so calling this after the dialog has already been dismissed or cancelled
     * does nothing.
     */
    private static void dismissProgressDialog()
    {
        if (pd != null && pd.isShowing())
        {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * The intent is stored with setIntent so that later getIntent calls see the newest search
     * request, then it is processed like the first one.
     */
    @Override
    protected void onNewIntent(Intent newIntent)
    {
        setIntent(newIntent);
        handleIntent(newIntent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after)
    {
        // nothing.
    }

    /**
     * Both this method and afterTextChanged call handleTextChange. Each call removes the runnable
     * queued by the one before, so one edit leaves only one pending search.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        handleTextChange();
    }

    /**
     * Debounces typing. With the default values, entering "card" (4 ≥ 3) queues a search 500 ms
     * later. Each further keystroke removes that runnable and queues a new one, so the search runs
     * only after typing pauses.
     */
    private void handleTextChange()
    {
        Editable e = etSearchText.getText();
        if (e.toString().length() >= searchAutoStartLength)
        {
            if (delayedAction != null)
            {
                handler.removeCallbacks(delayedAction);
            }

            // The runnable reads the text again when it fires, so it searches what the field holds
            // at that moment, not what it held when it was queued.
            delayedAction = new Runnable()
            {
                public void run()
                {
                    performSearch(getSearchText());
                }
            };
            handler.postDelayed(delayedAction, searchAutoStartDelay);
        }
        else
        {
            // Below the threshold, and also when the field is cleared, any queued search is
            // dropped and the list is emptied. A task that is already running is not cancelled
            // here.
            if (delayedAction != null)
            {
                handler.removeCallbacks(delayedAction);
            }
            resetSearch();
        }
    }

    private String getSearchText()
    {
        return etSearchText.getText().toString();
    }

    @Override
    public void afterTextChanged(Editable e)
    {
        handleTextChange();
    }

    /**
     * Called when the user backs out of the progress dialog. It interrupts the running task and
     * tells the user. A task that has already finished or been cancelled gets no toast.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (ust != null && !ust.isCancelled())
        {
            ust.cancel(true);
            Toast.makeText(this, SyncEngine.localizeString(this, "Search Cancelled"), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Accepts two sources: the platform search action, whose text is in SearchManager.QUERY, or
     * the "query" extra set by universalSearch. Blank or missing text only closes the dialog.
     */
    private void handleIntent(Intent intent)
    {
        String query = "";

        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        else if (intent != null && intent.hasExtra("query"))
        {
            query = intent.getStringExtra("query");
        }

        // A query of only spaces counts as empty. Otherwise the raw, untrimmed text fills the
        // field and starts a search at once.
        if (query != null && query.trim().length() > 0)
        {
            etSearchText.setText(query);
            performSearch(query);
        }
        else
        {
            dismissProgressDialog();
        }
    }

    /**
     * Maps a tapped row to the detail screen for its type and passes the row id as the "id" extra.
     * A type not listed here does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long objectId)
    {
        FMSearchResult result = searchResults.get(position);
        String resultType = result.type;
        long id = result.id;
        if (resultType.equals(EXHIBITOR))
        {
            Intent i = new Intent(FMSearchableActivity.this, ExhibitorDetail.class);
            i.putExtra("id", id);
            startActivity(i);
        }
        else if (resultType.equals(EVENT))
        {
            Intent i = new Intent(FMSearchableActivity.this, EventDetail.class);
            i.putExtra("id", id);
            startActivity(i);
        }
        else if (resultType.equals(SPEAKER))
        {
            Intent i = new Intent(FMSearchableActivity.this, SpeakerDetailHTML.class);
            i.putExtra("id", id);
            startActivity(i);
        }
        else if (resultType.equals(LOCALPLACE))
        {
            Intent i = new Intent(FMSearchableActivity.this, LocalPlaceDetail.class);
            i.putExtra("id", id);
            startActivity(i);
        }
        else if (resultType.equals(PAPER))
        {
            Intent i = new Intent(FMSearchableActivity.this, AbstractDetail.class);
            i.putExtra("id", id);
            startActivity(i);
        }
        else if (resultType.equals(PERSON))
        {
            Intent i = new Intent(FMSearchableActivity.this, PersonDetail.class);
            i.putExtra("id", id);
            startActivity(i);
        }
        else if (resultType.equals(PRODUCT))
        {
            Intent i = new Intent(FMSearchableActivity.this, ProductDetail.class);
            i.putExtra("id", id);
            startActivity(i);
        }
        else if (resultType.equals(PLACE))
        {
            // Places build their own intent through Places.handlePlacesAction instead of a fixed
            // detail class.
            startActivity(Places.handlePlacesAction(this, id));
        }
        else if (resultType.equals(BOOK))
        {
            Intent i = new Intent(FMSearchableActivity.this, BookDetail.class);
            i.putExtra("id", id);
            startActivity(i);
        }
        else if (resultType.equals(ALERT))
        {
            Intent i = new Intent(FMSearchableActivity.this, AlertDetail.class);
            i.putExtra("id", id);
            startActivity(i);
        }
    }

    /**
     * Starts a search unless the current task already carries the same query. A finished task is
     * replaced because it cannot run again. A pending or running task is cancelled with
     * interruption and replaced, so at most one search task stays active.
     */
    private void performSearch(String query)
    {
        searchQuery = query;

        // ust.getQuery returns the task's own query, which doInBackground fills in. It reads ""
        // until then, so comparing it with the new text controls whether a new task starts.
        if (ust == null || !ust.getQuery().equals(searchQuery))
        {
            if (ust == null || ust.getStatus() == AsyncTask.Status.FINISHED)
            {
                ust = new UniversalSearchTask();
            }

            if (ust.getStatus() == AsyncTask.Status.RUNNING ||
                    ust.getStatus() == AsyncTask.Status.PENDING)
            {
                ust.cancel(true);
                ust = new UniversalSearchTask();
            }
            ust.execute();
        }
    }

    private void resetSearch()
    {
        ((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Search"));
        tvSearchResultCount.setVisibility(View.GONE);
        setListAdapter(null);
    }

    /**
     * Does the search off the UI thread. It records its query, runs the combined SQL, scores each
     * row and publishes the list in onPostExecute.
     */
    private class UniversalSearchTask extends AsyncTask<Void, Void, Boolean>
    {
        private String query;
        private ArrayList<FMSearchResult> results;
        FMSearchResultsAdapter adapter;

        /**
         * Returns "" before doInBackground has stored a query, so performSearch can call equals on
         * it without a null check.
         */
        public String getQuery()
        {
            return query == null ? "" : query;
        }

        /**
         * Runs on the UI thread before the work starts and shows the trimmed search text in the
         * action bar title.
         */
        @Override
        public void onPreExecute()
        {
            ((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(FMSearchableActivity.this, "Search for") + " \"" + searchQuery.trim() + "\"");
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Copies the shared static at the moment the task starts. This makes performSearch's
            // duplicate check compare against what this task actually searched.
            query = searchQuery;

            // The search is logged with the user's original casing, before the query is
            // upper-cased and trimmed.
            UserDatabase.logAction(FMSearchableActivity.this, "UniversalSearch", query);
            query = query.toUpperCase();
            query = query.trim();

            // Splits on single spaces. "heart rate" gives the terms HEART and RATE. Runs of spaces
            // give empty strings, which scoreTerms skips.
            String[] splitQuery = query.split(" ");
            ArrayList<String> terms = new ArrayList<String>(Arrays.asList(splitQuery));

            // One raw query returns every candidate row from every table, each with the same nine
            // columns (_id, typeText, name, description, date, meta1 to meta4), so a single loop
            // can read them all.
            Cursor c = FMDatabase.getDatabase(FMSearchableActivity.this).rawQuery(getQuery(terms), null);

            // Results are gathered in a new list for every search and handed to searchResults on
            // the UI thread. The adapter constructor sorts whatever list is current at that point.
            results = new ArrayList<FMSearchResult>();

            SimpleDateFormat time = Utils.getDateTimeFormat(FMSearchableActivity.this);
            time.setTimeZone(FMDatabase.getTimeZone(FMSearchableActivity.this));

            while (c.moveToNext())
            {
                FMSearchResult result = new FMSearchResult();
                result.id = c.getLong(c.getColumnIndex("_id"));
                result.name = c.getString(c.getColumnIndex("name"));
                result.description = c.getString(c.getColumnIndex("description"));

                // Title scoring uses a 200-point ceiling and does not count toward checks.
                // Metadata fields use 50 points each and are averaged over checks, so the name
                // weighs most in the ranking.
                int mainScore = 0;
                String resultType = c.getString(c.getColumnIndex("typeText"));
                result.type = resultType;

                mainScore += scoreTitle(terms, result.name);

                // Counts how many metadata fields were scored for this row, so each type's total
                // can be divided into an average.
                int checks = 0;

                if (resultType.equals(EXHIBITOR))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Exhibitor").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchExhibitorColor", "#6B6BC7"));

                    result.score += scoreMetaData(terms, result.description);
                    checks++;
                    // For exhibitors, meta1 (the booth number) is scored against the 200-point
                    // title ceiling rather than the 50-point metadata one.
                    result.score += scoreTitle(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta2")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta3")));
                    checks++;
                    // The description was already scored above. It is now replaced by a booth
                    // caption built from meta1 for display only.
                    result.description = SyncEngine.localizeString(FMSearchableActivity.this, "Booths") + ": " + c.getString(c.getColumnIndex("meta1"));
                }
                else if (resultType.equals(EVENT))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Event").toUpperCase();
                    // The date column holds seconds, and Date expects milliseconds, hence the
                    // multiplication by 1000. It is formatted in the database's time zone.
                    Date date = new Date(c.getLong(c.getColumnIndex("date")) * 1000);
                    result.description = time.format(date);
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchEventColor", "#2AAA67"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta2")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta3")));
                    checks++;
                }
                else if (resultType.equals(SPEAKER))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Speaker").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchSpeakerColor", "#428F92"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta2")));
                    checks++;
                }
                else if (resultType.equals(LOCALPLACE))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Local Place").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchLocal PlaceColor", "#3FDADA"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta2")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta3")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta4")));
                    checks++;
                }
                else if (resultType.equals(PAPER))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Abstract").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchAbstractColor", "#8246AA"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                    // Both flags are forced true in onCreate, so abstracts are scored over
                    // keywords, body and authors, giving three checks.
                    if (abstractsSearchBody)
                    {
                        result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta2")));
                        checks++;
                    }

                    if (abstractsSearchAuthor)
                    {
                        result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta3")));
                        checks++;
                    }
                }
                else if (resultType.equals(PERSON))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Attendee").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchAttendeeColor", "#FA8072"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta2")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta3")));
                    checks++;
                }
                else if (resultType.equals(PRODUCT))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Product").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchProductColor", "#E660E6"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                }
                else if (resultType.equals(PLACE))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Place").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchMapColor", "#DB7D33"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                }
                else if (resultType.equals(BOOK))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Book").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchBookColor", "#DB7D33"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta2")));
                    checks++;
                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta3")));
                    checks++;
                }
                else if (resultType.equals(ALERT))
                {
                    result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Alert").toUpperCase();
                    result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchAlertColor", "#DB7D33"));

                    result.score += scoreMetaData(terms, c.getString(c.getColumnIndex("meta1")));
                    checks++;

                    Date date = new Date(c.getLong(c.getColumnIndex("date")) * 1000);
                    result.description = time.format(date);
                }

                // Worked example for an exhibitor: name "Cardio Labs" against CARD gives 200/2 ×
                // 4/11 + 100 ≈ 136.4. If only the description matches among the four checks,
                // scoring 35, the average is 35/4 = 8.75, for a total of about 145.2.
                result.score /= checks;
                result.score += mainScore;

                // scoreTerms returns 0 for any field that lacks even one term, so SQL rows that
                // matched only some terms, or matched only unscored columns, can end up at zero
                // and are dropped here.
                if (result.score > 0)
                {
                    results.add(result);
                }
            }
            c.close();
            return true;
        }

        /**
         * Runs on the UI thread. It publishes the new list, sets a fresh adapter whose constructor
         * sorts that list, shows the count and closes the dialog.
         */
        @Override
        public void onPostExecute(Boolean result)
        {
            searchResults = results;

            if (adapter == null)
            {
                adapter = new FMSearchResultsAdapter();
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
            setListAdapter(adapter);

            tvSearchResultCount.setText(SyncEngine.localizeString(FMSearchableActivity.this, "Your search returned")
                + " " + adapter.getCount() + " " + SyncEngine.localizeString(FMSearchableActivity.this, "results") + ".");
            tvSearchResultCount.setVisibility(View.VISIBLE);
            dismissProgressDialog();
        }

        /**
         * Joins the per-table SELECTs in a fixed order. Every part except the last ends with UNION
         * ALL, so the alerts part goes last and the statement does not end with a dangling UNION
         * ALL.
         */
        public String getQuery(List<String> terms)
        {
            // Double single quotes so the terms stay inside their SQL string literals
            List<String> escapedTerms = new ArrayList<String>();
            for (String term : terms)
            {
                // Example: the term O'NEIL becomes O''NEIL, which SQLite reads inside '%...%' as
                // the literal O'NEIL.
                escapedTerms.add(term.replace("'", "''"));
            }
            terms = escapedTerms;

            StringBuilder q = new StringBuilder();

            q.append(getExhibitorQuery(terms));
            q.append(getEventQuery(terms));
            q.append(getSpeakerQuery(terms));
            q.append(getLocalPlaceQuery(terms));
            // Abstracts are searched only if they are unlocked and the abstractsSearchBody feature
            // is enabled. This check reads the feature setting directly, not the field forced true
            // in onCreate.
            if (AbstractsList.areAbstractsUnlocked(FMSearchableActivity.this) &&
                    SyncEngine.isFeatureEnabled(FMSearchableActivity.this, "abstractsSearchBody", true))
            {
                q.append(getAbstractsQuery(terms));
            }
            q.append(getPeopleQuery(terms));
            q.append(getProductsQuery(terms));
            q.append(getPlacesQuery(terms));
            q.append(getBooksQuery(terms));
            q.append(getAlertsQuery(terms));

            return q.toString();
        }

        /**
         * Joins exhibitors to their booths with LEFT JOINs so exhibitors without a booth still
         * appear. The booth number and captions become meta1 to meta3 for scoring.
         */
        public String getExhibitorQuery(List<String> terms)
        {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT exhibitors.rowid as _id, 'exhibitor' as typeText, name as name, description as description, 0 as date, booths.number as meta1, booths.fullCaption as meta2, booths.requiredCaption as meta3, 0 as meta4 FROM exhibitors LEFT JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId LEFT JOIN booths ON boothExhibitors.boothId = booths.rowid WHERE ");

            for (String term : terms)
            {
                // Within one table's WHERE clause, every column test for every term is combined
                // with OR, so a row matching any single term in any listed column is returned.
                // Ranking then decides what stays.
                b.append("upper(exhibitors.name) LIKE '%" + term + "%' OR upper(exhibitors.description) LIKE '%" + term + "%' OR upper(booths.number) LIKE '%" + term + "%' OR upper(booths.fullCaption) LIKE '%" + term + "%'  OR upper(booths.requiredCaption) LIKE '%" + term + "%'");
            }
            b.addUnionAll();
            return b.getQuery();
        }

        public String getEventQuery(List<String> terms)
        {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT schedules.rowid as _id, 'event' as typeText, sessions.title as name, description, schedules.date as date, sessions.description as meta1, schedules.locationDescription as meta2, sessions.locationDescription as meta3, 0 as meta4 FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE ");
            for (String term : terms)
            {
                b.append("upper(sessions.title) LIKE '%" + term + "%' OR upper(sessions.description) LIKE '%" + term + "%' OR upper(sessions.locationDescription) LIKE '%" + term + "%' OR upper(schedules.locationDescription) LIKE '%" + term + "%'");
            }
            b.addUnionAll();
            return b.getQuery();
        }

        public String getSpeakerQuery(List<String> terms)
        {
            // The alias "company description" has no AS keyword. SQLite still names the column
            // description, which keeps the column layout the same across the UNION ALL parts.
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'speaker' as typeText, name as name, company description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM speakers WHERE ");
            for (String term : terms)
            {
                b.append("upper(name) LIKE '%" + term + "%' OR upper(bio) LIKE '%" + term + "%' OR upper(company) LIKE '%" + term + "%'");
            }
            b.addUnionAll();
            return b.getQuery();
        }

        public String getLocalPlaceQuery(List<String> terms)
        {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'localplace' as typeText, name as name,  description, 0 as date, type as meta1, subType as meta2, website as meta3, address as meta4 FROM localPlaces WHERE ");
            for (String term : terms)
            {
                b.append("upper(name) LIKE '%" + term + "%' OR upper(type) LIKE '%" + term + "%' OR upper(subType) LIKE '%" + term + "%' OR upper(website) LIKE '%" + term + "%'  OR upper(address) LIKE '%" + term + "%'");
            }
            b.addUnionAll();
            return b.getQuery();
        }

        /**
         * Chooses between two shapes of the abstracts query. With author search, papers are
         * left-joined through paperAuthors to speakers, so speaker names can match too. Those
         * names land in meta4, which the scoring loop does not read.
         */
        public String getAbstractsQuery(List<String> terms)
        {
            QueryBuilder b;
            if (abstractsSearchAuthor)
            {
                b = new QueryBuilder("SELECT DISTINCT papers.rowid as _id, 'paper' as typeText, papers.name as name, '' as description, 0 as date, papers.keywords as meta1, papers.body as meta2, papers.authors as meta3, speakers.name as meta4 FROM papers LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId WHERE ");
                for (String term : terms)
                {
                    b.append("upper(papers.name) LIKE '%" + term + "%' OR upper(papers.keywords) LIKE '%" + term + "%' OR upper(papers.authors) LIKE '%" + term + "%' OR upper(papers.body) LIKE '%" + term + "%' OR upper(speakers.name) LIKE '%" + term + "%'");
                }
            }
            else
            {
                b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'paper' as typeText, name as name, '' as description, 0 as date, keywords as meta1, body as meta2, authors as meta3, 0 as meta4 FROM papers WHERE ");
                for (String term : terms)
                {
                    b.append("upper(name) LIKE '%" + term + "%' OR upper(keywords) LIKE '%" + term + "%' OR upper(authors) LIKE '%" + term + "%' OR upper(body) LIKE '%" + term + "%'");
                }
            }
            b.addUnionAll();
            return b.getQuery();
        }

        public String getPeopleQuery(List<String> terms)
        {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'person' as typeText, name as name, company as description, 0 as date, bio as meta1, company as meta2, email as meta3, 0 as meta4 FROM people WHERE ");
            for (String term : terms)
            {
                b.append("upper(name) LIKE '%" + term + "%' OR upper(company) LIKE '%" + term + "%' OR upper(bio) LIKE '%" + term + "%' OR upper(email) LIKE '%" + term + "%'");
            }
            b.addUnionAll();
            return b.getQuery();
        }

        public String getPlacesQuery(List<String> terms)
        {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id,'place' as typeText, name as name, '' as description, 0 as date, sortText as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places WHERE ");
            for (String term : terms)
            {
                b.append("upper(name) LIKE '%" + term + "%' OR upper(sortText) LIKE '%" + term + "%'");
            }
            b.addUnionAll();
            return b.getQuery();
        }

        public String getProductsQuery(List<String> terms)
        {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'product' as typeText, name as name, description, 0 as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM products WHERE ");
            for (String term : terms)
            {
                b.append("upper(name) LIKE '%" + term + "%' OR upper(description) LIKE '%" + term + "%' ");
            }
            b.addUnionAll();
            return b.getQuery();
        }

        public String getBooksQuery(List<String> terms)
        {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'book' as typeText, name as name, description, 0 as date, description as meta1, type as meta2, sortText as meta3, 0 as meta4 FROM books WHERE  ");
            for (String term : terms)
            {
                b.append("upper(name) LIKE '%" + term + "%' OR upper(description) LIKE '%" + term + "%' OR upper(type) LIKE '%" + term + "%' OR upper(sortText) LIKE '%" + term + "%' ");
            }
            b.addUnionAll();
            return b.getQuery();
        }

        /**
         * Alerts use the status text as the row's name and carry their own date, which the scoring
         * loop formats for display.
         */
        public String getAlertsQuery(List<String> terms)
        {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'alert' as typeText, status as name, description, date as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts WHERE ");
            for (String term : terms)
            {
                b.append("upper(status) LIKE '%" + term + "%' OR upper(description) LIKE '%" + term + "%' ");
            }
            return b.getQuery();
        }

        /**
         * Returns the average per-term score, from 0 to maxScore. It is 0 when the text is null or
         * empty, when no term is non-empty, or when any term is missing from the text. Matching
         * ignores case and surrounding spaces.
         */
        private double scoreTerms(ArrayList<String> terms, String string,
                                  int maxScore)
        {
            if (string == null || string.length() == 0)
            {
                return 0;
            }
            double score = 0;
            String s = string.toLowerCase();
            s = s.trim();
            double partialScore;
            int termCount = 0;

            for (String term : terms)
            {
                if (term != null && term.length() > 0)
                {
                    termCount++;

                    double halfMax;
                    double lengthPercentage;

                    term = term.toLowerCase();
                    term = term.trim();

                    // Returning at once on the first missing term makes every term required for a
                    // field to score at all.
                    if (!s.contains(term))
                    {
                        return 0;
                    }

                    // An exact match earns maxScore. A prefix earns between half and all of it.
                    // With maxScore 200, CARD in "cardiology" gives 100 × 4/10 + 100 = 140.
                    if (s.startsWith(term))
                    {
                        if (term.length() == s.length())
                        {
                            partialScore = maxScore;
                        }
                        else
                        {
                            halfMax = maxScore / 2.0;
                            lengthPercentage = (double) term.length()
                                                / s.length();
                            partialScore = (halfMax * lengthPercentage) + halfMax;
                        }
                    }
                    else
                    {
                        // A match in the middle earns between a quarter and a half of maxScore.
                        // With 200, LOGY in "cardiology" gives 50 × 4/10 + 50 = 70.
                        halfMax = maxScore / 4.0;
                        lengthPercentage = (double) term.length() / s.length();
                        partialScore = (halfMax * lengthPercentage) + halfMax;
                    }
                    score += partialScore;
                }
            }
            if (termCount == 0)
            {
                return 0;
            }
            // Averages over the non-empty terms, so a two-term query that matches exactly and by
            // prefix at 140 scores (200 + 140) / 2 = 170.
            score /= termCount;
            return score;
        }

        /**
         * The 200-point ceiling for names, set against the 50-point ceiling of scoreMetaData.
         */
        private double scoreTitle(ArrayList<String> terms, String string)
        {
            return scoreTerms(terms, string, 200);
        }

        private double scoreMetaData(ArrayList<String> terms, String string)
        {
            return scoreTerms(terms, string, 50);
        }

        /**
         * Assembles one table's SELECT. The base text ends in WHERE, and the appended clauses are
         * joined with OR.
         */
        private class QueryBuilder
        {
            StringBuilder query;
            private boolean firstAppend;

            public QueryBuilder(String base)
            {
                query = new StringBuilder();
                query.append(base);
                firstAppend = true;
            }

            /**
             * The first clause is added bare and later ones get "OR ". For terms HEART and RATE
             * this gives "WHERE <HEART tests> OR <RATE tests>".
             */
            public void append(String append)
            {
                query.append(" ");
                if (firstAppend)
                {
                    firstAppend = false;
                    query.append(append);
                }
                else
                {
                    query.append("OR " + append);
                }
            }

            /**
             * Called by every per-table builder except alerts, so that the parts can be joined as
             * one statement.
             */
            public void addUnionAll()
            {
                query.append(" UNION ALL ");
            }

            public String getQuery()
            {
                return query.toString();
            }
        }
    }

    /**
     * Reads the activity's searchResults directly instead of its own copy, so it must be created
     * after onPostExecute has assigned that field.
     */
    public class FMSearchResultsAdapter extends BaseAdapter
    {

        /**
         * Sorts searchResults in place by FMSearchResult.compareTo, which puts the highest score
         * first. The list positions used by onItemClick therefore match the sorted order.
         */
        public FMSearchResultsAdapter()
        {
            Collections.sort(searchResults);
        }

        @Override
        public int getCount()
        {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position)
        {
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position serves as the id. onItemClick looks the result up by position, not
            // by this value.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled row views are reused, and a row layout is inflated only when none is
            // available.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(FMSearchableActivity.this).
                              inflate(R.layout.search_results_row, null);
            }

            FMSearchResult result = searchResults.get(position);

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(result.name);

            TextView caption = (TextView) convertView.findViewById(R.id.caption);
            // Rows with a null description hide the caption, so no empty line is left in the row.
            if (result.description != null)
            {
                caption.setText(result.description);
                caption.setVisibility(View.VISIBLE);
            }
            else
            {
                caption.setVisibility(View.GONE);
            }

            TextView type = (TextView) convertView.findViewById(R.id.type);
            type.setText(result.typeText);
            type.setTextColor(result.typeColor);

            return convertView;
        }
    }

    /**
     * One scored row. type holds the raw SQL type used for dispatch, and typeText and typeColor
     * are the localized label and its color.
     */
    private class FMSearchResult implements Comparable<FMSearchResult>
    {
        String typeText;
        int typeColor;
        String name;
        String description;
        String type;
        long id;
        double score = 0;

        @Override
        public int compareTo(FMSearchResult another)
        {
            // Compares another's score with this one, so higher scores sort first.
            int compareResult = Double.valueOf(another.score).compareTo(score);
            if (compareResult == 0)
            {
                // Equal scores are ordered by trimmed name with the operands swapped, which gives
                // reverse alphabetical order. A null name would throw here.
                compareResult = another.name.trim().compareTo(name.trim());
            }
            return compareResult;
        }
    }
}
