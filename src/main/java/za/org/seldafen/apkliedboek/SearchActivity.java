/*
 * Searches the song database for a keyword within one song type and lists the matching songs
 * together with their matched verses. The query runs on an AsyncTask behind a progress dialog.
 * startSearch captures the keyword on the UI thread, and runSearch runs in the background.
 * onPostExecute then replaces searchResults, which SearchResultAdapter reads directly, before
 * showResults refreshes the list. The search field and button live in the action view of the
 * menu's search item, so they exist only after onCreateOptionsMenu has run.
 */
package za.org.seldafen.apkliedboek;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchActivity extends ThemedBaseActivity {

    /**
     * Comes from the launching intent's "theme" extra or from saved state; every colour lookup
     * reads it.
     */
    private MainViewActivity.Theme theme;
    /**
     * When true the window keeps the screen on while this activity is shown.
     */
    private Boolean autoLockDisabled;
    /**
     * The song type searched in; it is -1 when the intent lacks the extra.
     */
    private int songType;
    /**
     * Keyword of the latest search; set in startSearch and read by the background query, the
     * no-results notice and the result click.
     */
    private String keyword;
    /**
     * Replaced as a whole by each search or restore; the adapter reads this field on every call,
     * so a newly assigned list appears at the next notifyDataSetChanged.
     */
    ArrayList<SearchResultItem> searchResults;
    private ListView resultList;

    private EditText searchField;
    private Button searchButton;

    /**
     * Holds only the most recently started task, which onDestroy uses.
     */
    private SearchTask searchTask;

    Context context;
    SearchResultAdapter resultAdapter;

    private void applyAutoLock() {
        // Adds or clears FLAG_KEEP_SCREEN_ON on the window according to autoLockDisabled; failures
        // are only logged.
        try {
            // only lock if the user hasn't disabled it
            if (autoLockDisabled) {
                // disable locking
                Utils.logMessage(getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // enable locking
                Utils.logMessage(getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception ex) {
            Utils.logMessage(getClass().toString(), "setAutoLock", ex.getMessage());
        }
    }


    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // GO from the soft keyboard and a hardware Enter key-down both hide the keyboard,
            // start a search and report the action as handled; any other action returns false and
            // is left to the editor. GO is checked first because IME actions can arrive with a
            // null event.
            Utils.logMessage(getClass().toString(), "onEditorAction", "got event");
            if (actionId == EditorInfo.IME_ACTION_GO) {
                Utils.logMessage(getClass().toString(), "onEditorAction", "got go");

                // do search
            }  else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                // do search
            } else  {
                return false;
            }

            hideKeyboard();
            startSearch();

            return true;
        }
    };

    private class SearchTask extends AsyncTask<Void, Void, ArrayList<SearchResultItem>> {
        /**
         * Created together with the task, so context must already be set; onCreate sets it before
         * any search can start.
         */
        private ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {

            Utils.logMessage(getClass().toString(), "onPreExecute", "init progress dialog and show");
            progressDialog.setMessage("Besig om te soek, wag asb 'n oomblik.");
            progressDialog.show();
        }

        @Override
        protected ArrayList<SearchResultItem> doInBackground(Void... params) {
            // Runs off the UI thread; the results list is replaced on the UI thread, where
            // showResults then calls notifyDataSetChanged.
            return runSearch();
        }

        @Override
        protected void onPostExecute(ArrayList<SearchResultItem> found) {
            // The list is swapped here on the UI thread, just before showResults notifies the
            // adapter.
            searchResults = found;
            showResults();
            // Dismissed only if it is still showing.
            if (progressDialog.isShowing()) {
                Utils.logMessage(getClass().toString(), "onPostExecute", "dismissing progress dialog");
                progressDialog.dismiss();
            }
        }
    }

    private void startSearch() {
        if (searchTask != null) {
            searchTask = null;
        }

        // The keyword is read here on the UI thread, before the task starts, so the background
        // query works from this copy of the text.
        keyword = searchField.getText().toString();
        searchTask = new SearchTask();
        searchTask.execute();
    }

    // do search sync in background
    private ArrayList<SearchResultItem> runSearch() {
        Utils.logMessage(getClass().toString(), "onOptionsItemSelected", "background search -> keyword=" + keyword);

        // An empty keyword skips the database and returns the current searchResults, so the list
        // keeps what it showed; showResults still runs afterwards and raises the no-results notice
        // if that list is empty.
        if (keyword.length() == 0) {
            return searchResults;
        }

        // -1: no limit on the number of results.
        return SongDatabaseHelper.getInstance(this).searchForWord(keyword, songType, -1);

    }

    // executed on mainUI thread when we get the results back
    private void showResults() {
        // Runs from onPostExecute after searchResults has been replaced; it refreshes the list,
        // scrolls back to the first row and tells the user when nothing matched.
        Utils.logMessage(getClass().toString(), "updatePostSearch", "background serch found hits in " + String.valueOf(searchResults.size()) + " songs");

        // search returned the global variable searchResults
        resultAdapter.notifyDataSetChanged();

        // put list at top
        resultList.setSelection(0);

        // An empty result gives a notice naming the keyword instead of a silently blank list.
        if (searchResults.size() == 0) {
            Utils.showAlert(this, "Kennisgewing", "Geen resultate gevind vir \"" + keyword + "\" nie");
        }
    }

    private void hideKeyboard() {
        // Needs searchField, which exists only after onCreateOptionsMenu has run.
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void applyTheme() {
        // Colours the content area and the result list, then the action bar background. When the
        // platform "up" id resolves, it also sets a back arrow tinted with the content text
        // colour. Exceptions in the action bar part are only logged, so the content colouring
        // still stands. The final invalidateOptionsMenu makes onPrepareOptionsMenu re-tint the
        // search field with the same theme.
        Utils.logMessage(getClass().toString(), "applyThemeLocal", "entered");
        int contentBgColor = Utils.getContentBgColor(this, theme);
        int contentTextColor = Utils.getContentTextColor(this, theme);

        View container = findViewById(R.id.container);
        if (container != null) {
            container.setBackgroundColor(contentBgColor);
            Utils.logMessage(getClass().toString(), "applyThemeLocal", "set container bg color");
        } else {
            Utils.logMessage(getClass().toString(), "applyThemeLocal", "container view was null");
        }

        resultList.setDivider(new ColorDrawable(Utils.getIconColor(this, theme)));
        resultList.setDividerHeight(1);
        resultList.setBackgroundColor(contentBgColor);

        // and now the up button in the action bar + text color
        try {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Utils.logMessage(getClass().toString(), "applyThemeLocal", "seeting actionbar color");
                actionBar.setBackgroundDrawable(new ColorDrawable(Utils.getActionBarBgColor(this, theme)));

                int upId = getResources().getIdentifier("up", "id", "android");
                // getIdentifier returns 0 when no such id exists, and then the custom arrow is
                // skipped.
                if (upId > 0) {
                    // provides backarrow
                    Utils.logMessage(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
                    Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);

                    // SRC_ATOP keeps the arrow's shape and paints it in the content text colour.
                    upArrow.setColorFilter(contentTextColor, PorterDuff.Mode.SRC_ATOP);

                    actionBar.setHomeAsUpIndicator(upArrow);
                } else {
                    Utils.logMessage(getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
                }

            }

        } catch (Exception ex) {
            Utils.logMessage(getClass().toString(), "applyThemeLocal", ex.getMessage());
        }

        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        Utils.logMessage(getClass().toString(), "onBackPressed", "user pressed back button");
        // Back goes through restartWithFlag with "doNothing" instead of the default finish, the
        // same path that the up button takes.
        restartWithFlag("doNothing");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        resultList = findViewById(R.id.listView);


        context = this;

        Utils.logMessage(getClass().toString(), "onCreate", "entered");
        // Intent extras are read only on a fresh start; on recreation these fields come from
        // onRestoreInstanceState, which runs after onCreate. The "theme" extra must be present,
        // since Theme.valueOf throws on null.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            songType = i.getIntExtra("songType", -1);
            keyword = "";
            theme = MainViewActivity.Theme.valueOf(i.getStringExtra("theme"));
            autoLockDisabled = i.getBooleanExtra("disableAutoLock", false);
        }

        // Starts empty; onRestoreInstanceState may later replace it with the saved results.
        searchResults = new ArrayList<SearchResultItem>();
        resultAdapter = new SearchResultAdapter();

        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Utils.logMessage(getClass().toString(), "onItemClick", "clicked item " + String.valueOf(position));

                // position indexes searchResults directly, because the adapter's rows map one to
                // one onto that list.
                SearchResultItem clickedItem = searchResults.get(position);

                // start DisplaySearchedSongActivity

                ArrayList<String> keys = new ArrayList<String>();
                // The keyword is sent as a one-element list under "keys", alongside the song's
                // number and type.
                keys.add(keyword);

                Intent i = new Intent(getApplicationContext(), DisplaySearchedSongActivity.class);
                i.putExtra("songNum", clickedItem.songNum);
                i.putExtra("songType", clickedItem.songType);
                i.putExtra("keys", keys);
                i.putExtra("theme", theme.toString());
                i.putExtra("disableAutoLock", autoLockDisabled);

                startActivity(i);
            }

        });

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);

            // Up is shown, and tapping it reaches onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }

        // Theme and auto-lock are applied last, once resultList and the action bar exist, because
        // applyTheme touches both.
        applyTheme();
        applyAutoLock();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Utils.logMessage(getClass().toString(), "onCreateOptionsMenu", "entered");
        getMenuInflater().inflate(R.menu.menu_search_view, menu);

        // The search field and button are assigned only here, from the search item's action view;
        // if that view is missing they stay unset.
        MenuItem item = menu.findItem(R.id.search);
        View v = null;
        if (item != null) {
            v = item.getActionView();
        }

        if (v != null) {
            searchField = v.findViewById(R.id.etSearch);
            searchField.setOnEditorActionListener(editorActionListener);

            searchButton = v.findViewById(R.id.b_search);
            searchButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.logMessage(getClass().toString(), "onCreateOptionsMenu", "clicked search button");
                    hideKeyboard();
                    startSearch();
                }

            });

            // open the keyboard focused in the text edit
            try {
                Utils.logMessage(getClass().toString(), "onCreateOptionsMenu", "requesting keyboard");
                // Focus plus an implicit keyboard request let the user type at once; failures are
                // only logged.
                searchField.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception e) {
                Utils.logMessage(getClass().toString(), "onCreateOptionsMenu", e.getMessage());
            }


        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Utils.logMessage(getClass().toString(), "onOptionsItemSelected", "got menu; id=" + String.valueOf(id));
        if (id == android.R.id.home) {
            // return to main view
            Utils.logMessage(getClassLoader().toString(), "onOptionsItemSelected", "Should return to main view");
            // Home takes the same restartWithFlag("doNothing") path as back.
            restartWithFlag("doNothing");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "enter");
        MenuItem item = menu.findItem(R.id.search);
        View v = null;
        if (item != null) {
            v = item.getActionView();
        }

        // This runs after each invalidateOptionsMenu, including the one at the end of applyTheme,
        // so the field's text, hint, search icon and underline follow the current theme.
        if (v != null) {
            Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "got actionview");

            searchField.setTextColor(Utils.getContentTextColor(this, theme));
            searchField.setHintTextColor(Utils.getHintTextColor(this, theme));

            Drawable drawable = ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search);
            drawable.setColorFilter(Utils.getContentTextColor(this, theme), PorterDuff.Mode.SRC_IN);
            searchField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            searchField.getBackground().setColorFilter(Utils.getContentTextColor(this, theme), PorterDuff.Mode.SRC_IN);

            searchField.setOnEditorActionListener(editorActionListener);

            searchButton.setTextColor(Utils.getActionBarTextColor(this, theme));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        Utils.logMessage(getClass().toString(), "onRestoreInstanceState", "entered");
        super.onRestoreInstanceState(bundle);

        // These keys match the ones written in onSaveInstanceState; the list's scroll position
        // comes back from its own saved state.
        theme = MainViewActivity.Theme.valueOf(bundle.getString("theme"));
        songType = bundle.getInt("songType");
        keyword = bundle.getString("keyword");
        searchResults = bundle.getParcelableArrayList("results");
        resultList.onRestoreInstanceState(bundle.getParcelable("listView"));
        autoLockDisabled = bundle.getBoolean("disableAutoLock", false);

        // Reapplied now that theme and autoLockDisabled hold the saved values.
        applyTheme();
        applyAutoLock();
    }

    @Override
    protected void onDestroy() {
        // A search still running is dropped with its dialog.
        if (searchTask != null) {
            // cancel(false) lets a running query finish, but AsyncTask then skips onPostExecute;
            // the dialog is therefore dismissed here instead of being left on the destroyed
            // activity.
            searchTask.cancel(false);
            searchTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Utils.logMessage(getClass().toString(), "onSaveInstanceState", "entered");
        // onRestoreInstanceState reads these same keys back.
        bundle.putString("theme", theme.toString());
        bundle.putInt("songType", songType);
        bundle.putString("keyword", keyword);

        bundle.putParcelableArrayList("results", searchResults);
        // Saves the list's own state so its scroll position survives recreation.
        bundle.putParcelable("listView", resultList.onSaveInstanceState());
        bundle.putBoolean("disableAutoLock", autoLockDisabled);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Holds no copy of the results and reads searchResults on every call, so the rows reflect
     * whichever list the field currently holds.
     */
    public class SearchResultAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Colours are reapplied to every row on each call, so recycled views always match the
            // theme.
            int contentBgColor = Utils.getContentBgColor(context, theme);
            int contentTextColor = Utils.getContentTextColor(context, theme);

            SearchResultItem item = searchResults.get(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.mytwolinelistitem, parent, false);
            }

            TextView topView = convertView.findViewById(R.id.text1);
            TextView bottomView = convertView.findViewById(R.id.text2);

            if (topView != null) {
                topView.setText(item.songTitle);
                topView.setBackgroundColor(contentBgColor);
                topView.setTextColor(contentTextColor);

            }

            if (bottomView != null) {
                // Joins the matched verses one per line: pairs (1, "a") and (3, "b") become "vers
                // 1: a", a newline, then "vers 3: b".
                String versesText = "";
                for (SearchKeyValuePair verse : item.getVerses()) {
                    if (versesText.length() != 0) {
                        versesText += "\n";
                    }

                    versesText += "vers " + verse.key + ": " + verse.value;
                }
                bottomView.setText(versesText);
                bottomView.setBackgroundColor(contentBgColor);
                bottomView.setTextColor(contentTextColor);

            }

            convertView.setBackgroundColor(contentBgColor);

            return convertView;
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int i) {
            return searchResults.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // All rows use one layout, so any recycled view can be reused at any position.
            return 1;
        }


    }
}
