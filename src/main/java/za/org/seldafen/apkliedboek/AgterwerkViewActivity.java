package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;

public class AgterwerkViewActivity extends ThemedBaseActivity implements ObbManager.MountListener {

    String pageUrl;
    String pageName;
    private WebView webView;
    /**
     * Set by initWebView or onMountStateChanged; while it is null, onPrepareOptionsMenu keeps both
     * search and settings disabled.
     */
    private String mountPath;
    private MainViewActivity.Theme theme;
    /**
     * Boxed value taken from the intent extra with a default of false; applyAutoLock unboxes it.
     */
    private Boolean disableAutoLock;
    /**
     * Non-null only while search mode is showing; onOptionsItemSelected will not start a second
     * mode while it is set, and onDestroyActionMode clears it.
     */
    ActionMode actionMode;
    /**
     * These search views are assigned in onCreateActionMode and nulled in onDestroyActionMode, so
     * code that uses them must only run while the action mode exists.
     */
    EditText searchEditText;
    TextView searchLabel;
    Button nextButton;
    Button prevButton;
    /**
     * Assigned to this in onCreate; it is used to inflate the action mode view and is passed to
     * the Utils colour and menu helpers.
     */
    Context context;
    SettingsPopupWindow settingsPopup;
    ObbManager obbManager;
    /**
     * Loaded from SharedPreferences with the defaults "Georgia" and "16" and replaced by
     * settingsListener; fontSize holds a bare number, and applyUserTheme appends "px".
     */
    String fontFamily;
    String fontSize;
    ValueCallback<String> searchResultCallback = new ValueCallback<String>() {

        // evaluateJavascript delivers the script result JSON-encoded, so a string result arrives
        // quoted and the lenient reader unquotes it. For example, if the script returns 2;5, s is
        // "2;5" in quotes, msg becomes 2;5 and the label shows 2/5. Results that are not strings
        // are ignored, and so is a null result.
        public void handleJsResult(String s) {
            Utils.logMessage(getClass().toString(), "jsCallback", "s=" + s);

            JsonReader reader = new JsonReader(new StringReader(s));
            reader.setLenient(true);
            try {
                // A script that returns nothing comes back as the literal null, which peeks as
                // NULL and leaves the label unchanged.
                if (reader.peek() != JsonToken.NULL) {
                    if (reader.peek() == JsonToken.STRING) {
                        String msg = reader.nextString();
                        if (msg != null) {
                            Utils.logMessage(getClass().toString(), "jsCallback", "msg=" + msg);
                            String[] numbers = msg.split(";");
                            searchLabel.setText(numbers[0] + "/" + numbers[1]);
                        }
                    }
                }
            } catch (IOException e) {
                Utils.logMessage(getClass().toString(), "jsCallback", "exception=" + e.getMessage());
            } finally {
                // An error while closing is ignored, because the whole result has already been
                // read.
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public void onReceiveValue(String s) {
            handleJsResult(s);
        }
    };
    TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Utils.logMessage(getClass().toString(), "onEditorAction", "got event in searchListener");
            EditText searchEditText = (EditText) v;
            String txt = searchEditText.getText().toString();
            Utils.logMessage(getClass().toString(), "onEditorAction", "txt=" + txt);

            // The IME action is tested first, so a Done action is handled without reading event.
            // Android passes event as null when the action was not triggered by an Enter key.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.logMessage(getClass().toString(), "onEditorAction", "got go");
                searchPage(txt);
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Utils.logMessage(getClass().toString(), "onEditorAction", "got enter");
                searchPage(txt);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            return false;
        }
    };
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Utils.logMessage(getClass().toString(), "onTextChanged", "should invalidate buttons");
            resetSearchState();
        }
    };
    View.OnClickListener navButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searchEditText == null) {
                return;
            }

            String searchTerm = searchEditText.getText().toString();
            if (searchTerm.isEmpty()) {
                return;
            }

            int buttonId = v.getId();
            Utils.logMessage(getClass().toString(), "onClick", "entered; id = " + buttonId);
            if (buttonId == R.id.action_next) {
                Utils.logMessage(getClass().toString(), "onClick", "clicked next");
                findNext(searchTerm);
            } else if (buttonId == R.id.action_prev) {
                Utils.logMessage(getClass().toString(), "onClick", "clicked prev");
                findPrevious(searchTerm);
            }
        }
    };
    /**
     * Action mode Callback handler
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Utils.logMessage(getClass().toString(), "onCreateActionMode", "Inflating custom view");
            mode.setCustomView(LayoutInflater.from(context).inflate(R.layout.custom_actionview_agterwerk, null));

            Utils.logMessage(getClass().toString(), "onCreateActionMode", "entered");
            searchEditText = mode.getCustomView().findViewById(R.id.editTextSearch);
            searchEditText.setOnEditorActionListener(searchEditorListener);
            searchEditText.addTextChangedListener(searchTextWatcher);

            searchLabel = mode.getCustomView().findViewById(R.id.search_label);
            searchLabel.setText("0/0");

            Utils.logMessage(getClass().toString(), "onCreateActionMode", "setting button event listeners");
            nextButton = mode.getCustomView().findViewById(R.id.action_next);
            prevButton = mode.getCustomView().findViewById(R.id.action_prev);
            nextButton.setOnClickListener(navButtonListener);
            prevButton.setOnClickListener(navButtonListener);

            Utils.logMessage(getClass().toString(), "onCreateActionMode", "should show keyboard");
            try {
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception e) {
                Utils.logMessage(getClass().toString(), "onCreateOptionsMenu", e.getMessage());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Utils.logMessage(getClass().toString(), "onPrepareActionMode", "prepping menu items");

            // Buttons look greyed when the term is empty and tinted black otherwise.
            // resetSearchState disables them, and applyButtonTint enables them again.
            if (searchEditText.getText().toString().isEmpty()) {
                Utils.greyOutButton(nextButton);
                Utils.greyOutButton(prevButton);
            } else {
                Utils.logMessage(getClass().toString(), "onPrepareActionMode", "removing greying out next");
                Utils.applyButtonTint(context, nextButton, Color.BLACK);
                Utils.applyButtonTint(context, prevButton, Color.BLACK);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Utils.logMessage(getClass().toString(), "onActionItemClicked", "button clicked");
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            clearSearchHighlights();
            searchEditText = null;
            nextButton = null;
            prevButton = null;
            searchLabel = null;
            actionMode = null;
        }
    };
    /**
     * Each callback stores the new font family, theme or font size and then reapplies the page
     * styling to the current URL.
     */
    OpgaweListener settingsListener = new OpgaweListener() {
        @Override
        public void onDismiss() {
        }

        @Override
        public void onFontChanged(String fontFamily) {
            AgterwerkViewActivity.this.fontFamily = fontFamily;
            String url = webView.getUrl();
            Utils.logMessage(getClass().toString(), "setTheme", "url=" + url);
            applyUserTheme(url);
        }

        @Override
        public void onThemeChanged(MainViewActivity.Theme givenTheme) {
            // applyTheme recolours the action bar and rebuilds the menu, and then the page itself
            // is restyled with the new theme.
            theme = givenTheme;

            applyTheme(true);
            String url = webView.getUrl();
            Utils.logMessage(getClass().toString(), "setTheme", "url=" + url);
            applyUserTheme(url);
        }

        @Override
        public void onFontSizeChanged(String fontSize) {
            AgterwerkViewActivity.this.fontSize = fontSize;
            String url = webView.getUrl();
            Utils.logMessage(getClass().toString(), "setTheme", "url=" + url);
            applyUserTheme(url);
        }

        @Override
        public void onTextAlignmentChanged(String alignment) {
            //do nothing
        }
    };

    private void showSettingsPopup(View view) {
        // Pages whose URL ends in _TOC.html get the popup with font buttons disabled, which
        // matches applyUserTheme skipping font changes on those pages. Errors while showing the
        // popup are only logged.
        boolean enableFontButtons;

        if (webView.getUrl().endsWith("_TOC.html")) {
            Utils.logMessage(getClass().toString(), "displaySettings", "Should disable fontSize buttons; url=" + webView.getUrl());
            enableFontButtons = false;
        } else {
            Utils.logMessage(getClass().toString(), "displaySettings", "Should enable fontSize buttons; url=" + webView.getUrl());
            enableFontButtons = true;
        }

        try {
            settingsPopup = new SettingsPopupWindow(AgterwerkViewActivity.this, settingsListener, theme, fontFamily, fontSize, enableFontButtons);
            settingsPopup.setOutsideTouchable(true);
            settingsPopup.showAsDropDown(view);
        } catch (Exception e) {
            Utils.logMessage(getClass().toString(), "displaySettings", "ERROR showing settings dropdown - " + e.getMessage());
        }
    }

    private void initWebView(boolean loadUrl) {
        // With loadUrl false the settings and the client are still installed, but the page is left
        // for webView.restoreState in onRestoreInstanceState to bring back.
        if (webView == null) {
            Utils.logMessage(getClass().toString(), "init", "webView was null");
            return;
        }

        if (obbManager == null) {
            obbManager = ObbManager.getInstance(this, this);
        }

        // When the OBB is not mounted, the else branch defers to ObbMountDelayTask, which leads to
        // onMountStateChanged calling this again with loadUrl true.
        if (obbManager.isMounted()) {
            mountPath = obbManager.getMountPath();
            Utils.logMessage(getClass().toString(), "init", "mountPath -> " + mountPath);

            pageUrl = Utils.joinPath(mountPath, "Agterwerk");
            pageUrl = Utils.joinPath(pageUrl, pageName);
            pageUrl = "file://" + pageUrl;

            Utils.logMessage(getClass().toString(), "init", "enabling javascript and zoom");
            try {
                WebSettings webSettings = webView.getSettings();
                // JavaScript must be enabled, because theming, search and anchor scrolling all
                // work by calling page functions through evaluateJavascript.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
            } catch (Exception e) {
                Utils.logMessage(getClass().toString(), "init", "EXCEPTION - " + e.getMessage());
            }
            Utils.logMessage(getClass().toString(), "init", "done enabling javascript");

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    Utils.logMessage(getClass().toString(), "onLoadResource", "started loading resource =" + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Utils.logMessage(getClass().toString(), "onPageFinished", "url = " + url);

                    applyUserTheme(url);
                    invalidateOptionsMenu();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Utils.logMessage(getClass().toString(), "onPageStarted", "started loading url = " + url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains("http://www.church-site.example") ||
                            url.contains("http://www.publisher-site.example") ||
                            url.contains("http://apps.publisher-site.example") ||
                            url.contains("http://donate.publisher-site.example")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    Utils.logMessage(getClass().toString(), "onReceivedError", description);
                    openMainView();
                }
            };

            Utils.logMessage(getClass().toString(), "init", "instructing webview to load");
            webView.setWebViewClient(webViewClient);
            if (loadUrl) {
                webView.loadUrl(pageUrl);
            }
        } else {
            new ObbMountDelayTask().execute();
        }
    }

    private void applyTheme(boolean invalidateMenu) {
        // Colours the action bar background and tints the back arrow with the theme's text colour.
        // onPrepareOptionsMenu passes false, because invalidating the menu from there would
        // schedule yet another prepare pass.
        Utils.logMessage(getClass().toString(), "applyThemeLocal", "entered");
        int actionBarBgColor = Utils.getActionBarBgColor(context, theme);
        int actionBarTextColor = Utils.getActionBarTextColor(context, theme);

        Utils.logMessage(getClass().toString(), "applyThemeLocal", "theme=" + theme.toString());
        ActionBar actionBar = null;
        try {
            actionBar = getSupportActionBar();
        } catch (NullPointerException e) {
            Utils.logMessage(getClass().toString(), "applyThemeLocal", e.getMessage());
        }

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarBgColor));
            Utils.logMessage(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
            upArrow.setColorFilter(actionBarTextColor, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
        } else {
            Utils.logMessage(getClass().toString(), "applyThemeLocal", "actionBar was null");
        }

        if (invalidateMenu) {
            invalidateOptionsMenu();
        }
    }

    private void searchPage(String searchTerm) {

        if (!searchTerm.isEmpty()) {
            String jsCall = "findit(" + JSONObject.quote(searchTerm) + ")";
            webView.evaluateJavascript(jsCall, searchResultCallback);
        }
        actionMode.invalidate();
    }

    /**
     * Next sends the same findit call as a new search; Previous calls findprev. Both report
     * through searchResultCallback, which updates the counter.
     */
    private void findNext(String searchTerm) {
        String jsCall = "findit(" + JSONObject.quote(searchTerm) + ")";
        webView.evaluateJavascript(jsCall, searchResultCallback);
    }

    private void findPrevious(String searchTerm) {
        String jsCall = "findprev(" + JSONObject.quote(searchTerm) + ")";
        webView.evaluateJavascript(jsCall, searchResultCallback);
    }

    private void applyAutoLock() {

        try {
            if (disableAutoLock) {
                Utils.logMessage(getClass().toString(), "disableAutoLock", "disabling auto lock");
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Utils.logMessage(getClass().toString(), "disableAutoLock", "enabling auto lock");
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Utils.logMessage(getClass().toString(), "setAutoLock", e.getMessage());
        }
    }

    private void openMainView() {
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainViewActivity forward and
        // finishes the activities above it, this one included. The extras pass on the current
        // theme name.
        Intent mainActivityIntent = new Intent(this, MainViewActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainActivityIntent.putExtra("fromAgterwerk", true);
        mainActivityIntent.putExtra("theme", theme.toString());

        startActivity(mainActivityIntent);
    }

    private void mountObb() {
        // A mount is requested only when ObbManager reports AVAILABLE; for any other status
        // nothing happens and the task is not retried.
        Utils.logMessage(getClass().toString(), "setupObbMount", "entered");

        if (obbManager.getStatus() == ObbManager.ObbStatus.AVAILABLE) {
            Utils.logMessage(getClass().toString(), "setupOBBMount", "obb is available");
            Utils.logMessage(getClass().toString(), "setupOBBMount", "obb not mounted so initiating mount");
            obbManager.mountObb();
        }
    }

    /**
     * Only removes the page highlights, while resetSearchState also resets the counter and the
     * buttons and so needs the search view fields to be set.
     */
    private void clearSearchHighlights() {
        String jsCall = "done()";
        webView.evaluateJavascript(jsCall, null);
    }

    private void resetSearchState() {
        String jsCall = "done()";
        webView.evaluateJavascript(jsCall, null);
        searchLabel.setText("0/0");
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
        Utils.greyOutButton(nextButton);
        Utils.greyOutButton(prevButton);
    }

    public void applyUserTheme(String url) {
        // The theme constant's name is used as the name of a page function, so a theme named X
        // runs X(). Table-of-contents pages get only the theme, while other pages also get the
        // font and the size; for example, fontSize 16 becomes applyFontSize("16px"). url must be
        // non-null.
        Utils.logMessage(getClass().toString(), "applyUserTheme", "applying user theme");
        String function = theme.toString() + "()";
        Utils.logMessage(getClass().toString(), "applyUserTheme", "function=" + function);
        webView.evaluateJavascript(function, null);

        if (!url.endsWith("_TOC.html")) {
            Utils.logMessage(getClass().toString(), "applyUserTheme", "Not TOC so should apply font size etc");
            function = "applyFont(\"" + fontFamily + "\")";
            Utils.logMessage(getClass().toString(), "applyUserTheme", "function=" + function);
            webView.evaluateJavascript(function, null);

            function = "applyFontSize(\"" + fontSize + "px\")";
            Utils.logMessage(getClass().toString(), "applyUserTheme", "function=" + function);
            webView.evaluateJavascript(function, null);
        }

        // Everything after the first '#' is taken as an element id; for example, a URL ending in
        // Page.html#s3 runs scrollToElementWithID("s3").
        if (url.contains("#")) {
            int index = url.indexOf("#");
            String idSelector = url.substring(index + 1);
            Utils.logMessage(getClass().toString(), "applyUserTheme", "got id at end of url = " + idSelector + " ;scrolling into view");

            function = "scrollToElementWithID(\"" + idSelector + "\")";
            Utils.logMessage(getClass().toString(), "applyUserTheme", "function=" + function);
            webView.evaluateJavascript(function, null);
        }
    }

    @Override
    public void onMountStateChanged(String path, int status) {
        mountPath = path;
        // Any status other than MOUNTED counts as a failed mount and restarts the activity with the
        // "Cancel" flag.
        if (status != OnObbStateChangeListener.MOUNTED) {
            restartWithFlag("Cancel");
            return;
        }
        Utils.logMessage(getClass().toString(), "setObbStatusChanged", "mountpath=" + path);
        //now we can init the webview with the actual page we want to load
        initWebView(true);
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        Utils.logMessage(getClass().toString(), "onBackPressed", "user pressed back button");

        // Steps back through the WebView's own page history first and leaves for the main view
        // only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            openMainView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agterwerk);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }

        context = this;
        Intent intent = getIntent();
        // The theme extra must name a MainViewActivity.Theme constant, since valueOf rejects any
        // other value.
        theme = MainViewActivity.Theme.valueOf(intent.getStringExtra("theme"));
        pageName = intent.getStringExtra("page");
        disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);

        obbManager = ObbManager.getInstance(this, this);

        // The font settings are read before initWebView, because onPageFinished passes them
        // straight to the page.
        SharedPreferences settings = getSharedPreferences("SettingsFile", MODE_PRIVATE);
        fontFamily = settings.getString("agterwerkFont", "Georgia");
        fontSize = settings.getString("agterwerkFontSize", "16");

        applyTheme(true);
        new SleepTask().execute();

        applyAutoLock();

        Utils.logMessage(getClass().toString(), "onCreate", "getting webview");
        // webView is looked up only after applyTheme; the menu pass that applyTheme triggers
        // checks webView for null before using it.
        webView = findViewById(R.id.agterwerk_webView);

        // A fresh start loads the page, while a recreation skips loading so the history saved by
        // onSaveInstanceState can be restored.
        if (savedInstanceState == null) {
            initWebView(true);
        } else {
            initWebView(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_agterwerk_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        Utils.logMessage(getClass().toString(), "onOptionsItemSelected", "got menu; id=" + String.valueOf(id));

        if (id == R.id.action_search) {
            Utils.logMessage(getClass().toString(), "onOptionsItemSelected", "calling search javascript");
            // Returning false while a mode is active keeps a second search bar from opening.
            // Invalidating the new mode runs onPrepareActionMode, which styles the buttons.
            if (actionMode != null) {
                return false;
            }
            actionMode = startSupportActionMode(actionModeCallback);
            if (actionMode != null) {
                actionMode.invalidate();
            }
            return true;
        } else if (id == R.id.action_text_settings) {
            Utils.logMessage(getClass().toString(), "onOptionsItemSelected", "menu agterwerke settings");
            // The popup is anchored to the settings item's view in the toolbar.
            View settingsMenuView = findViewById(R.id.action_text_settings);
            showSettingsPopup(settingsMenuView);
            return true;
        } else if (id == android.R.id.home) {
            Utils.logMessage(getClass().toString(), "onOptionsItemSelected", "got home button, add values and start intent back");
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "enter");

        // Search is disabled first and re-enabled only when the OBB is mounted, the URL is known
        // and the URL ends in none of _TOC.html, About.html or Index.html. Settings is enabled
        // whenever mountPath is set.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem settingsMenuItem = menu.findItem(R.id.action_text_settings);

        if (mountPath == null) {
            Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "mountpath is null- disabling");
            Utils.disableMenuItem(context, searchMenuItem);
            Utils.disableMenuItem(context, settingsMenuItem);
        } else {
            Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "mountpath is set- enabling");
            Utils.disableMenuItem(context, searchMenuItem);
            Utils.enableMenuItemText(context, settingsMenuItem, theme);
            //special case for toc as it has no text
            if (webView != null) {
                String url = webView.getUrl();
                Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "url=" + url);

                //this method possibly gets called before url set. Only do if url set
                if (url != null && !url.endsWith("_TOC.html") && !url.endsWith("About.html")) {
                    Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "about to enable search; url=" + url);

                    //search stays disabled on the Index page
                    if (!url.endsWith("Index.html")) {
                        Utils.enableMenuItemText(context, searchMenuItem, theme);
                    }
                }
            }
        }

        // The action bar is restyled without invalidating the menu again.
        applyTheme(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Utils.logMessage(getClass().toString(), "onRestoreInstanceState", "entered");

        super.onRestoreInstanceState(savedInstanceState);
        // The base class restores first, and then the WebView gets back its history and current
        // page. The client was already installed by initWebView(false) in onCreate.
        webView.restoreState(savedInstanceState);
        Utils.logMessage(getClass().toString(), "onRestoreInstanceState", "url post restore=" + webView.getUrl());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logMessage(getClass().toString(), "onSaveInstanceState", "entered");

        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the same bundle, which onRestoreInstanceState reads
        // back.
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the action bar colours each time the activity becomes visible.
        applyTheme(true);
    }

    /**
     * Sleeps delayMillis, here 100 ms, off the main thread and then calls mountObb in
     * onPostExecute on the UI thread. An interrupted sleep is ignored and the mount still goes
     * ahead.
     */
    protected class ObbMountDelayTask extends AsyncTask<Void, Void, Void> {
        int delayMillis = 100;

        public ObbMountDelayTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(delayMillis);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mountObb();
        }
    }
}
