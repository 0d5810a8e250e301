/*
 * Lists the songs that match a set of search keywords, with the matching verses of each, found by
 * a database search on a background task. On a fresh start onCreate reads the keys, song type,
 * search kind, theme and screen-lock choice from the launching intent and flags a search, and
 * onStart then runs SearchTask. The task's result replaces the results field, which ResultsAdapter
 * reads on every call, so the list follows the new data. Across recreation, onSaveInstanceState
 * and onRestoreInstanceState carry the inputs, the results, the list position and whether a search
 * was running. Back, the home button and the empty-result alert each return to
 * AdvancedSearchActivity.
 */
package za.org.seldafen.apkliedboek;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdvanceSearchResultsActivity extends ThemedBaseActivity {

    /**
     * Search terms from the launching intent. They feed the database search and are passed on to
     * the song screen when a row is clicked.
     */
    private ArrayList<String> keys;


    ResultsAdapter adapter;

    Context context;

    /**
     * Kept so onSaveInstanceState can tell whether a search is unfinished, and so onDestroy can
     * cancel it.
     */
    private SearchTask searchTask;
    /**
     * Set only on a fresh start; a recreated activity keeps its restored results and does not
     * search again, unless the recreation cut its search off.
     */
    private Boolean needsSearch; //variable to determine if search needs to happen ...

    private static final String THEME_EXTRA = "theme";
    private Utils.ContentKind searchType;
    private MainViewActivity.Theme theme;

    ArrayList<SearchResultItem> results;
    private ListView listView;
    private int songType;
    private Boolean disableAutoLock;


    /**
     * Adds or clears the keep-screen-on window flag from disableAutoLock. Any exception is only
     * logged. This includes the one raised when the Boolean is still null while onCreate runs
     * during recreation; onRestoreInstanceState then applies the flag again.
     */
    private void applyAutoLock() {
        try {

            if (disableAutoLock) {
                Utils.logMessage(this.getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                Utils.logMessage(this.getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception e) {
            Utils.logMessage(this.getClass().toString(), "setAutoLock", e.getMessage());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advance_search_results);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = findViewById(R.id.listView);
        context = this;


        Utils.logMessage(this.getClass().toString(), "onCreate", "entered");

        needsSearch = false;
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            // Defaults to -1 when the intent has no songType; the value goes unchanged to
            // advanceSearch.
            songType = intent.getIntExtra("songType", -1);

            keys = intent.getStringArrayListExtra("keys");
            // The intent must carry theme and searchType strings naming existing enum constants;
            // valueOf throws for anything else.
            theme = MainViewActivity.Theme.valueOf(intent.getStringExtra(THEME_EXTRA));
            searchType = Utils.ContentKind.valueOf(intent.getStringExtra("searchType"));
            disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);

            Utils.logMessage(this.getClass().toString(), "onCreate", "keys len=" + String.valueOf(keys.size()));

            //anchor for kick off of search ...
            needsSearch = true;
        }

        // Starts empty so the list shows no rows until the search finishes or
        // onRestoreInstanceState swaps in the saved list.
        results = new ArrayList<>();

        adapter = new ResultsAdapter();
        listView.setAdapter(adapter);

        /***********************************
         *
         * Sets up a handler upon clicking a row in the results list.
         **************************************/
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /***************************
             * Opens the clicked song with the search keys.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utils.logMessage(this.getClass().toString(), "onItemClick", "clicked item " + String.valueOf(position));

                // The position indexes results directly, since the adapter makes one row per item
                // in list order.
                SearchResultItem item = results.get(position);


                Intent intent = new Intent(getApplicationContext(), DisplaySearchedSongActivity.class);

                intent.putExtra("songNum", item.songNum);
                intent.putExtra("songType", item.songType);
                // The song screen gets the same keys plus the fromAdvanceSearch marker, along with
                // the song number, type, theme and lock choice.
                intent.putExtra("keys", keys);
                intent.putExtra(THEME_EXTRA, theme.toString());
                intent.putExtra("disableAutoLock", disableAutoLock);
                intent.putExtra("fromAdvanceSearch", true);

                startActivity(intent);
            }
        });

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }

        // Runs last so listView and the action bar already exist. On recreation the theme is still
        // unset here, so onRestoreInstanceState applies both again.
        applyThemeLocal();
        applyAutoLock();

    }

    /**
     * Runs on the SearchTask worker thread, so it touches no views and only returns the list.
     */
    private ArrayList<SearchResultItem> performSearch() {
        SongDatabaseHelper mySongDatabaseHelper = SongDatabaseHelper.getInstance(this);

        Utils.logMessage(this.getClass().toString(), "search", "keys len=" + String.valueOf(keys.size()));

        // The list is replaced, not filled in place, on the UI thread; updateResults then tells the
        // adapter to redraw from the new list.
        return mySongDatabaseHelper.advanceSearch(keys, songType, searchType, -1);
    }

    /**
     * Called on the UI thread after results has been replaced. An empty list also raises an alert
     * whose button leads back to the search screen. Either way the adapter is refreshed and the
     * list scrolls to its first row.
     */
    private void updateResults() {

        if (results.size() == 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setMessage("Geen resultate gevind vir gekose kombinasie van sleutelwoorde nie");
            alertDialog.setTitle("Kennisgewing");
            alertDialog.setPositiveButton("Goed", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAdvancedSearch();
                }
            });
            alertDialog.show();
        }

        Utils.logMessage(this.getClass().toString(), "updatePostSearch", "found hits in " + String.valueOf(results.size()) + " songs");

        adapter.notifyDataSetChanged();

        // reset the first row to be at the top of the ListView
        listView.setSelection(0);
    }

    private void openAdvancedSearch() {
        Intent intent = new Intent(this, AdvancedSearchActivity.class);
        // If an AdvancedSearchActivity is already in the task, CLEAR_TOP with SINGLE_TOP brings
        // that instance forward and finishes the activities above it, rather than stacking a new
        // search screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }


    /**
     * Wraps performSearch: onPreExecute shows a progress dialog on the UI thread, the search runs
     * on a worker thread, and onPostExecute publishes the result and dismisses the dialog.
     */
    private class SearchTask extends AsyncTask<Void, Void, ArrayList<SearchResultItem>> {
        /**
         * Built from the activity context when the task object is created. This lets onDestroy
         * reach in and dismiss it directly.
         */
        private ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            Utils.logMessage(this.getClass().toString(), "onPreExecute", "init progress dialog and show");
            progressDialog.setMessage("Besig om te soek, wag asb 'n oomblik.");
            progressDialog.show();
        }

        @Override
        protected ArrayList<SearchResultItem> doInBackground(Void... unused) {
            return (performSearch());
        }

        @Override
        protected void onPostExecute(ArrayList<SearchResultItem> found) {
            // Assigning the field is enough for the adapter to see the new rows; updateResults
            // then redraws them.
            results = found;
            updateResults();
            // Guarded so a dialog that is no longer showing is not dismissed twice.
            if (progressDialog.isShowing()) {
                Utils.logMessage(this.getClass().toString(), "onPostExecute", "dismissing progress dialog");
                progressDialog.dismiss();
            }
        }
    }


    public class ResultsAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            return (true);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, so they change whenever results is replaced.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Reuses the row it is given and inflates one only when none is given. Colours are set
         * again on every call, so a recycled row still takes the current theme.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            int bgColor = Utils.getContentBgColor(context, theme);
            int textColor = Utils.getContentTextColor(context, theme);

            SearchResultItem item = results.get(position);

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.mytwolinelistitem, parent, false);
            }

                TextView text1View = row.findViewById(R.id.text1);

            if (text1View != null) {
                text1View.setText(item.songTitle);
                text1View.setBackgroundColor(bgColor);
                text1View.setTextColor(textColor);
            }

            TextView text2View = row.findViewById(R.id.text2);

            if (text2View != null) {
                String verseAsString = "";
                // Each verse becomes one line of "vers key: value", joined by newlines. For
                // example, verses (1, "a") and (3, "b") give "vers 1: a" and "vers 3: b" on two
                // lines; no verses give empty text.
                for (SearchKeyValuePair verse : item.getVerses()) {
                    if (verseAsString.length() != 0) {
                        verseAsString += "\n";
                    }
                    verseAsString += "vers " + verse.key + ": " +verse.value;
                }
                text2View.setText(verseAsString);
                text2View.setBackgroundColor(bgColor);
                text2View.setTextColor(textColor);
            }

            row.setBackgroundColor(bgColor);

            return (row);
        }
    }


    public void applyThemeLocal() {
        Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "entered");

        int bgColor = Utils.getContentBgColor(this, theme);
        int textColor = Utils.getContentTextColor(this, theme);


        View container = findViewById(R.id.container);
        if (container != null) {
            container.setBackgroundColor(bgColor);
            Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "set container bg color");
        }
        else {
            Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "container view was null");
        }

        // The dividers take the theme's icon colour and are one pixel high.
        listView.setDivider(new ColorDrawable(Utils.getIconColor(this, theme)));
        listView.setDividerHeight(1);

        listView.setBackgroundColor(bgColor);
        try {
            ActionBar ab = getSupportActionBar();

            if (ab != null) {
                Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "seeting actionbar color");

                ab.setBackgroundDrawable(new ColorDrawable(Utils.getActionBarBgColor(this, theme)));

                // getIdentifier returns 0 when the platform has no "up" id. Only a positive id
                // leads to the back arrow being redrawn in the theme's text colour.
                int id = getResources().getIdentifier("up", "id", "android");
                if (id > 0) {
                    Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "Up (back) is displayed");

                    Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
                    upArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

                    ab.setHomeAsUpIndicator(upArrow);
                }
                else {
                    Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
                }
            }
        } catch(Exception e) {
            Utils.logMessage(this.getClass().toString(), "applyThemeLocal", e.getMessage());
        }

        // Rebuilds the options menu so it is drawn again under the new theme.
        invalidateOptionsMenu();
    }

    /**
     * Back does not simply finish; like the home button, it goes to the search screen through
     * openAdvancedSearch.
     */
    @Override
    public void onBackPressed() {
        Utils.logMessage(this.getClass().toString(), "onBackPressed", "user pressed back button");
        openAdvancedSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Utils.logMessage(this.getClass().toString(), "onOptionsItemSelected", "got menu; id=" +
                String.valueOf(id));

        if (id == android.R.id.home) {
            Utils.logMessage(this.getClass().toString(), "onOptionsItemSelected", "got back button");
            openAdvancedSearch();
            return(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On recreation this runs after onCreate and onStart, so it fills the fields onCreate left
     * unset, since needsSearch was false then.
     */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        Utils.logMessage(this.getClass().toString(), "onRestoreInstanceState", "entered");

        super.onRestoreInstanceState(state);

        // The keys read here must match those written in onSaveInstanceState; renaming one side
        // alone makes valueOf or the unboxing fail.
        theme = MainViewActivity.Theme.valueOf(state.getString(THEME_EXTRA));
        searchType = Utils.ContentKind.valueOf(state.getString("searchType"));

        songType = state.getInt("songType");

        keys = state.getStringArrayList("keys");
        // Restoring the results lets the list reappear without a second search, since needsSearch
        // stays false after recreation; a search cut off by the recreation runs again.
        results = state.getParcelableArrayList("results");
        // A true flag means the earlier task had not finished when the state was saved, so the
        // search starts again from the restored keys.
        if (state.getBoolean("searching")) {
            searchTask = new SearchTask();
            searchTask.execute();
        }

        // Restores the scroll position after results has been replaced, so the saved position
        // applies to the same rows.
        listView.onRestoreInstanceState(state.getParcelable("listView"));
        disableAutoLock = state.getBoolean("disableAutoLock", false);

        applyThemeLocal();
        applyAutoLock();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        Utils.logMessage(this.getClass().toString(), "onSaveInstanceState", "entered");

        state.putString(THEME_EXTRA, theme.toString());
        state.putString("searchType", searchType.toString());

        state.putInt("songType", songType);

        state.putStringArrayList("keys", keys);
        state.putParcelableArrayList("results", results);
        // True while a task exists whose status is PENDING or RUNNING; it is false before any
        // search and after one finishes.
        state.putBoolean("searching", searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED);

        state.putParcelable("listView", listView.onSaveInstanceState());
        // Saved so the keep-screen-on choice survives recreation; onCreate finds a null flag there,
        // so onRestoreInstanceState applies it.
        state.putBoolean("disableAutoLock", disableAutoLock);

        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        Utils.logMessage(this.getClass().toString(), "onStart", "entered");

        super.onStart();

        // The flag is cleared before the task starts, so a later onStart, such as a return from
        // the song screen, does not search again.
        if (needsSearch) {
            needsSearch = false;
            searchTask = new SearchTask();
            searchTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // A search still running is dropped with its dialog; a recreated screen runs it again.
        if (searchTask != null) {
            // cancel(false) does not interrupt doInBackground, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so the old results never reach this activity.
            // The dialog is dismissed here, since onPostExecute will not do it.
            searchTask.cancel(false);
            searchTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
