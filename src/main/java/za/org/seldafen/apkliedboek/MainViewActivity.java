/*
 * Runs the main song-viewing screen. A ViewPager shows one page per DataSourceItem plus a final
 * menu page, and a row of dots below it marks the current position. Font, size, alignment, theme
 * and the keep-screen-on flag come from SharedPreferences on a fresh start or from the saved
 * Bundle on recreation. They are pushed into live pages by updatePagerViews and sent as extras to
 * each activity this screen launches. Other screens report back through onNewIntent using boolean
 * flag extras, including a replacement song list. Expansion-file availability is checked through
 * ObbManager in onCreate, and onStart shows a pending download prompt.
 */
package za.org.seldafen.apkliedboek;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class MainViewActivity extends android.support.v7.app.AppCompatActivity
        implements ObbManager.MountListener {
    /**
     * Theme values are stored as strings in preferences, the Bundle and intent extras. The enum's
     * toString gives the constant name and Theme.valueOf turns it back, so a name that is not a
     * constant makes valueOf throw IllegalArgumentException.
     */
    public enum Theme {blackOnWhite, whiteOnBlack, sepia}
    /**
     * Assigned near the end of onCreate, just before setupObbMount, which is the only method here
     * that uses it.
     */
    ObbManager obbManager;
    /**
     * The font, fontSize and textAlignment strings are passed unchanged to SongView and the
     * settings popup. On a fresh start they default to "Georgia", "20" and "center".
     */
    private String font;
    private String fontSize;
    private String textAlignment;
    protected Theme theme;
    ViewPager pager;
    private LinearLayout pageIndicator;
    /**
     * Set true by showSettings and false by settingsListener.onDismiss. It is carried through the
     * saved Bundle.
     */
    boolean settingsVisible;
    SettingsPopupWindow2 settingsPopup;
    ViewPagerAdapter pagerAdapter;
    /**
     * Set when setupObbMount finds a download is needed and may offer one. While it stays true,
     * onStart shows the download prompt each time the activity starts. It is cleared by the "Nee"
     * button or by a FromDownload intent.
     */
    boolean mustDownload;
    private ArrayList<DataSourceItem> dataSource;
    /**
     * Holds the id of the dot currently drawn active, which equals its index in the row, or -1
     * when no dot is active. updatePageIndicator uses it to reset that dot before marking a new
     * one.
     */
    private int lastActivePage;
    /**
     * Holds how many dots fit across the screen. The value -1 means not yet computed, and both
     * branches of onCreate set -1, so setupPageIndicator computes it once and reuses it on later
     * rebuilds.
     */
    private int maxIndicators;
    /**
     * shortSide and longSide hold the display's pixel sizes sorted by length rather than by width
     * and height. This lets setupPageIndicator choose the width that matches the current
     * orientation.
     */
    private int shortSide;
    private int longSide;
    /**
     * When true, applyAutoLock keeps the screen on. It is forwarded to each launched activity and
     * replaced when a fromAppSettings intent arrives.
     */
    private Boolean disableAutoLock;


    /**
     * Keeps the home icon tint and the active dot in step with the page the user settles on. The
     * scroll callbacks are left empty.
     */
    ViewPager.OnPageChangeListener
            pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateMenuState(position);
            updatePageIndicator(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Handles taps in the menu page's list; createOpgaweView attaches it. The tapped position
     * alone picks the screen to open, and each launch carries the current theme and
     * disableAutoLock so the next screen matches this one.
     */
    AdapterView.OnItemClickListener
            itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // menuItem feeds only the log line; the switch below works on the raw position.
            ExpansionFileRef menuItem = OpgaweView.menuItems[position];
            Utils.logMessage(getClass().toString(), "setOnItemClickListener", "clicked item " + Integer.toString(position)
                    + " ;label=" + menuItem.label);
            Intent intent;

            switch (position) {
                // Any position without its own case, including 0, 3 and 7, lands here and opens
                // Index.html.
                default: //Indeks
                    intent = new Intent(MainViewActivity.this.getApplicationContext(),
                            AgterwerkViewActivity.class);
                    intent.putExtra("page", "Index.html");
                    intent.putExtra("theme", theme.toString());
                    intent.putExtra("disableAutoLock", disableAutoLock);
                    startActivity(intent);
                    break;
                case 1:
                    intent = new Intent(MainViewActivity.this.getApplicationContext(),
                            AdvancedSearchActivity.class);
                    // Positions 1 and 2 open the same search screen and differ only in the
                    // songType extra, 0 here and 3 in the next case.
                    intent.putExtra("songType", 0);
                    intent.putExtra("theme", theme.toString());
                    intent.putExtra("disableAutoLock", disableAutoLock);
                    startActivity(intent);
                    break;
                case 2:
                    intent = new Intent(MainViewActivity.this.getApplicationContext(),
                            AdvancedSearchActivity.class);
                    intent.putExtra("songType", 3);
                    intent.putExtra("theme", theme.toString());
                    intent.putExtra("disableAutoLock", disableAutoLock);
                    startActivity(intent);
                    break;
                case 4: //Rubrisering
                    intent = new Intent(MainViewActivity.this.getApplicationContext(),
                            AgterwerkViewActivity.class);
                    intent.putExtra("page", "Rubrisering_TOC.html");
                    intent.putExtra("theme", theme.toString());
                    intent.putExtra("disableAutoLock", disableAutoLock);
                    startActivity(intent);
                    break;
                case 5: //Formuliere
                    intent = new Intent(MainViewActivity.this.getApplicationContext(),
                            AgterwerkViewActivity.class);
                    intent.putExtra("page", "Formuliere_TOC.html");
                    intent.putExtra("theme", theme.toString());
                    intent.putExtra("disableAutoLock", disableAutoLock);
                    startActivity(intent);
                    break;
                case 6: //Belydenisse
                    intent = new Intent(MainViewActivity.this.getApplicationContext(),
                            AgterwerkViewActivity.class);
                    intent.putExtra("page", "Algemene_Belydenisskrifte_TOC.html");
                    intent.putExtra("theme", theme.toString());
                    intent.putExtra("disableAutoLock", disableAutoLock);
                    startActivity(intent);
                    break;
                case 8: //About
                    intent = new Intent(MainViewActivity.this.getApplicationContext(),
                            AgterwerkViewActivity.class);
                    intent.putExtra("page", "About.html");
                    intent.putExtra("theme", theme.toString());
                    intent.putExtra("disableAutoLock", disableAutoLock);
                    startActivity(intent);
                    break;
                case 9://Settings
                    intent = new Intent(MainViewActivity.this.getApplicationContext(),
                            AppSettings.class);
                    intent.putExtra("theme", theme.toString());
                    intent.putExtra("disableAutoLock", disableAutoLock);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Receives changes from the settings popup. Each handler stores the new value in the activity
     * field before calling updatePagerViews, because both that method and later createSongView
     * calls read these fields.
     */
    OpgaweListener
            settingsListener = new OpgaweListener() {

        @Override
        public void onThemeChanged(Theme pTheme) {
            theme = pTheme;
            updatePagerViews();
            // Only a theme change needs applyTheme, which recolours the action bar, the dot row
            // and the menu items; text changes affect page content alone.
            applyTheme();
        }

        @Override
        public void onDismiss() {
            settingsVisible = false;
        }

        @Override
        public void onTextAlignmentChanged(String pAlignment) {
            textAlignment = pAlignment;
            updatePagerViews();

        }

        @Override
        public void onFontSizeChanged(String pSize) {
            fontSize = pSize;
            updatePagerViews();
        }

        @Override
        public void onFontChanged(String pFont) {
            font = pFont;
            updatePagerViews();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.logMessage(getClass().toString(), "onCreate", "initializing");
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_main);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();

        if (ab != null) {
            // The home slot shows a menu icon; onOptionsItemSelected treats android.R.id.home as a
            // jump to the menu page.
            ab.setHomeButtonEnabled(false);
            ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        pager = findViewById(R.id.pager);
        pager.addOnPageChangeListener(pageChangeListener);

        pageIndicator = findViewById(R.id.pageIndicator);
        // readScreenSize has to run before any setupPageIndicator call, which sizes the dot row
        // from shortSide and longSide.
        readScreenSize();

        // Fresh start: settings come from the "SettingsFile" preferences with the defaults given.
        // A stored theme string that is not a Theme constant makes valueOf throw here, outside any
        // try block.
        if (savedInstanceState == null) {
            Utils.logMessage(getClass().toString(), "onCreate", "savedInstance NULL");
            //read shared preferences
            SharedPreferences prefs = getSharedPreferences("SettingsFile",
                    Context.MODE_PRIVATE);
            this.font = prefs.getString("font", "Georgia");
            this.fontSize = prefs.getString("fontSize", "20");
            this.textAlignment = prefs.getString("textAlignment", "center");
            this.theme = Theme.valueOf(prefs.getString("theme", Theme.blackOnWhite.toString()));
            this.disableAutoLock = prefs.getBoolean("disableAutoLock", false);
            this.settingsVisible = false;
            this.lastActivePage = -1;
            this.mustDownload = false;
            this.maxIndicators = -1;
            // An empty list gives the adapter a count of one, so the pager shows only the menu
            // page. updateMenuState(0) then greys the home icon, because position 0 equals the
            // list size of 0.
            dataSource = new ArrayList<DataSourceItem>();
            pagerAdapter = new ViewPagerAdapter(this);
            // The dots are built before the adapter is attached. The row gets one dot per page,
            // dataSource.size() + 1, capped at maxIndicators.
            setupPageIndicator();
            pager.setAdapter(pagerAdapter);
            updateMenuState(0);
        } else {
            Utils.logMessage(getClass().toString(), "onCreate", "savedInstance NOT NULL");
            this.lastActivePage = savedInstanceState.getInt("lastActivePageNum");
            this.mustDownload = savedInstanceState.getBoolean("mustDownload");
            this.font = savedInstanceState.getString("font");
            this.fontSize = savedInstanceState.getString("fontSize");
            this.textAlignment = savedInstanceState.getString("textAlignment");
            this.theme = Theme.valueOf(savedInstanceState.getString("theme"));
            this.settingsVisible = savedInstanceState.getBoolean("settingsVisible");
            this.dataSource = savedInstanceState.getParcelableArrayList("dataSource");
            this.disableAutoLock = savedInstanceState.getBoolean("disableAutoLock", false);
            int pos = savedInstanceState.getInt("currentPage");
            this.maxIndicators = -1;
            if (dataSource == null) {
                Utils.logMessage(getClass().toString(), "onCreate", "data source is null after restore");
            } else {
                Utils.logMessage(getClass().toString(), "onCreate", "data source has " +
                        String.valueOf(dataSource.size()) + " items after restore");
            }
            Utils.logMessage(getClass().toString(), "onCreate", "creating adapter");
            pagerAdapter = new ViewPagerAdapter(this);
            Utils.logMessage(getClass().toString(), "onCreate", "assigning adapter");
            // setupPageIndicator sets lastActivePage back to -1 after the restored value was read,
            // so updatePageIndicator(pos) only marks the dot for pos. setCurrentItem must follow
            // setAdapter, or there are no pages to select.
            setupPageIndicator();
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(pos);
            Utils.logMessage(getClass().toString(), "onCreate", "setup page indicator");
            updatePageIndicator(pos);
            updateMenuState(pos);
        }
        // These run after both branches because they read the theme and disableAutoLock just set.
        // applyTheme also needs pager and pageIndicator, which were found above.
        applyAutoLock();
        applyTheme();
        // Refreshes the menu about 50 ms later on the UI thread, so onPrepareOptionsMenu can tint
        // the items once the menu exists.
        new InvalidateMenuTask().execute();
        obbManager = ObbManager.getInstance(this, this);
        // Passing true lets a needed download set mustDownload; onStart, which follows onCreate,
        // turns that flag into the prompt.
        setupObbMount(true);
    }

    /**
     * offerDownload is true for the first check from onCreate. It is false after returning from
     * the download screen, so a download that is still needed only rebuilds the pager instead of
     * prompting again.
     */
    private void setupObbMount(Boolean offerDownload) {
        if (obbManager.isMounted()) {
            Utils.logMessage(getClass().toString(), "setupOBBMount", "already mounted");
        } else {
            ObbManager.ObbStatus status = obbManager.getStatus();

            if (status == ObbManager.ObbStatus.EXTERNAL_STORAGE_NOT_AVAILABLE) {
                Utils.logMessage(getClass().toString(), "setupOBBMount", "external storage not available");
                Utils.showAlert(this, "WAASKUWING", getResources().getString(R.string.SDCardMissing));
                // Setting the same adapter again makes the ViewPager discard and re-create its
                // pages.
                this.pager.setAdapter(pagerAdapter);
            } else if (status == ObbManager.ObbStatus.MUST_DOWNLOAD) {
                if (offerDownload) {
                    // Only raises the flag; the dialog itself comes from showDownloadPrompt in
                    // onStart.
                    this.mustDownload = true;
                } else {
                    Utils.logMessage(getClass().toString(), "setupOBBMount",
                            "must download but will not offer");
                    this.pager.setAdapter(pagerAdapter);
                }
            } else if (status == ObbManager.ObbStatus.AVAILABLE) {
                Utils.logMessage(getClass().toString(), "setupOBBMount", "obb is available, setting path");
                // Mount state is read again. If it now reports mounted, the menu is refreshed and
                // the method returns; otherwise mountObb is started, and onMountStateChanged below
                // is the MountListener callback that reacts to mount results.
                if (obbManager.isMounted()) {
                    Utils.logMessage(getClass().toString(), "setupOBBMount", "obb already mounted - getting path");
                    invalidateOptionsMenu();
                    return;
                } else {
                    Utils.logMessage(getClass().toString(), "setupOBBMount", "obb not mounted so initiating mount");
                    obbManager.mountObb();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_view_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.logMessage(getClass().toString(), "onDestroy", "destroying activity");
    }

    /**
     * Flags are tested in the order written and the first true one wins, so an intent carrying
     * several flags is handled only by the earliest. Any exception inside shows an alert with its
     * message, and fields set before the failure keep their new values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Utils.logMessage(getClass().toString(), "onNewIntent", "Got new intent");
        super.onNewIntent(intent);
        if (intent != null) {
            try {
                if (intent.getBooleanExtra("Cancel", false)) {
                    Utils.logMessage("MainViewActivity", "onNewIntent", "popup cancelled");
                } else if (intent.getBooleanExtra("FromDownload", false)) {
                    Utils.logMessage("MainViewActivity", "onNewIntent", "from download");
                    // mustDownload is cleared first so the next onStart does not prompt again.
                    // Passing false means a download that is still missing only rebuilds the
                    // pager.
                    this.mustDownload = false;
                    setupObbMount(false);
                } else if (intent.getBooleanExtra("fromAgterwerk", false)) {
                    Utils.logMessage("MainViewActivity", "onNewIntent", "from Agterwerk");
                    Theme pTheme = Theme.valueOf(intent.getStringExtra("theme"));
                    // The comparison skips all redrawing when the returning screen kept the same
                    // theme.
                    if (pTheme != theme) {
                        theme = pTheme;
                        updatePagerViews();
                        applyTheme();
                    }
                } else if (intent.getBooleanExtra("fromAppSettings", false)) {
                    Utils.logMessage(getClass().toString(), "onNewIntent", "from Appsetting");
                    this.disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);
                    applyAutoLock();
                } else if (intent.getBooleanExtra("doNothing", false)) {
                    Utils.logMessage("MainViewActivity", "onNewIntent", "doNothing");
                } else if (intent.getBooleanExtra("isDataSource", false)) {
                    if (dataSource != null) {
                        // The old list is emptied in place before the field is pointed at the list
                        // from the extras.
                        dataSource.clear();
                    }
                    Utils.logMessage("MainViewActivity", "onNewIntent", "got datasource");
                    dataSource = intent.getParcelableArrayListExtra("dataSource");
                    Utils.logMessage("MainViewActivity", "onNewIntent", "datasource num items = " +
                            Integer.toString(dataSource.size()));
                    // Because getItemPosition returns POSITION_NONE, this re-creates every page
                    // from the new list rather than reusing old views.
                    pagerAdapter.notifyDataSetChanged();
                    Utils.logMessage(getClass().toString(), "onNewIntent", "set first page as current item");
                    pager.setCurrentItem(0);
                    Utils.logMessage(getClass().toString(), "onNewIntent", "set sub title");
                    Utils.logMessage(getClass().toString(), "onNewIntent", "setup page indicator");
                    // The dots are rebuilt only after the new list is in place, so their count
                    // matches. This must come before updatePageIndicator(0), because it resets
                    // lastActivePage and stops a removed dot id from being looked up.
                    setupPageIndicator();
                    updatePageIndicator(0);
                    updateMenuState(0);
                } else {
                    Utils.logMessage("MainViewActivity", "onNewIntent", "no tag, doing nothing");
                }
            } catch (Exception e) {
                Utils.showAlert(this, "ERROR", "Exception receiving intent back to MainView" +
                        "\n" + e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_lied_keuse) {
            Utils.logMessage("MainViewActivity", "onOptionsItemSelected", "clicked LiedKeuse");
            openLiedKeuse();
            return true;
        } else if (id == R.id.action_text_settings) {
            Utils.logMessage("MainViewActivity", "onOptionsItemSelected", "clicked text settings");
            // The popup is anchored to the view the action bar created for the text-settings item.
            showSettings(findViewById(R.id.action_text_settings));
            return true;
        } else if (id == R.id.action_sanglys) {
            openSanglys();
            return true;
        } else if (id == android.R.id.home) {
            if (dataSource == null) {
                return true;
            } else if (pager.getCurrentItem() == dataSource.size()) {
                return true;
            } else {
                pager.setCurrentItem(dataSource.size());
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any status other than MOUNTED shows the storage warning. Both outcomes refresh the menu so
     * onPrepareOptionsMenu runs again.
     */
    @Override
    public void onMountStateChanged(String path, int status) {
        if (status == OnObbStateChangeListener.MOUNTED) {
            Utils.logMessage(getClass().toString(), "setObbStatusChanged", "mountpath="
                    + path);
        } else {
            Utils.showAlert(this, "Waarskuwing",
                    getResources().getString(
                            R.string.SDCardMissing));
        }
        invalidateOptionsMenu();
    }

    /**
     * Runs after each invalidateOptionsMenu and recolours the three action items for the current
     * theme. Only the first lookup is null-checked, so the three items are expected to be present
     * together.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "enter");
        MenuItem liedKeuseItem = menu.findItem(R.id.action_lied_keuse);
        MenuItem sanglysItem = menu.findItem(R.id.action_sanglys);
        MenuItem textSettingsItem = menu.findItem(R.id.action_text_settings);
        if (liedKeuseItem == null) {
            Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "menu item was null");
        } else {
            Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "enabling; theme="
                    + theme.toString());
            Utils.enableMenuItemText(this, liedKeuseItem, theme);
            Utils.enableMenuItemText(this, sanglysItem, theme);
            Utils.enableMenuItemText(this, textSettingsItem, theme);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.logMessage(getClass().toString(), "onResume", "entered");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logMessage(getClass().toString(), "onSaveInstanceState", "entered");
        // Every key here is read back in onCreate's recreation branch. dataSource is stored as a
        // parcelable list, which requires DataSourceItem to be Parcelable, and currentPage comes
        // from the pager at save time.
        outState.putInt("lastActivePageNum", lastActivePage);
        outState.putBoolean("mustDownload", mustDownload);
        outState.putString("font", font);
        outState.putString("fontSize", fontSize);
        outState.putString("textAlignment", textAlignment);
        outState.putString("theme", theme.toString());
        outState.putBoolean("settingsVisible", settingsVisible);
        outState.putInt("currentPage", pager.getCurrentItem());
        outState.putParcelableArrayList("dataSource", dataSource);
        outState.putBoolean("disableAutoLock", this.disableAutoLock);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Utils.logMessage(getClass().toString(), "onStart", "entered");
        super.onStart();
        // The prompt appears on every start while mustDownload stays true. After "Ja" the flag is
        // still set, so coming back without a FromDownload intent prompts again.
        if (this.mustDownload) {
            showDownloadPrompt();
        }
    }

    /**
     * Colours the title by wrapping it in a span that covers its full length, using the theme's
     * action bar text colour. Any failure is logged and the old title stays.
     */
    private void setActionBarTitle(String title) {
        int textColor = Utils.getActionBarTextColor(this, theme);
        try {
            android.support.v7.app.ActionBar ab = getSupportActionBar();
            Spannable text = new SpannableString(title);
            text.setSpan(new ForegroundColorSpan(textColor), 0, text.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (ab != null) {
                ab.setTitle(text);
            }
        } catch (Exception e) {
            Utils.logMessage(getClass().toString(), "setActionBarTitle", e.getMessage());
        }
    }

    /**
     * The icon is greyed when there is no list or the pager is on the menu page, where home has
     * nowhere to go; otherwise it takes the theme's text colour. A fresh drawable is fetched on
     * each call and tinted with SRC_IN.
     */
    private void updateMenuState(int position) {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_menu_white_24dp);
            if ((dataSource == null) || (position == dataSource.size())) {
                upArrow.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                Utils.logMessage(getClass().toString(), "setMenuState", "disabled menu button");
            } else {
                upArrow.setColorFilter(Utils.getActionBarTextColor(this, theme), PorterDuff.Mode.SRC_IN);
                Utils.logMessage(getClass().toString(), "setMenuState", "enabled menu button");
            }
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(upArrow);
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the window to match disableAutoLock. Any exception is
     * only logged.
     */
    private void applyAutoLock() {
        try {
            if (this.disableAutoLock) {
                Utils.logMessage(getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Utils.logMessage(getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Utils.logMessage(getClass().toString(), "setAutoLock", e.getMessage());
        }
    }

    /**
     * "Ja" opens the download screen and leaves mustDownload set. "Nee" clears the flag and
     * rebuilds the pager without expansion content. Cancelling by tapping outside changes nothing,
     * so the prompt returns on the next start.
     */
    private void showDownloadPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Vraag?");
        builder.setMessage(this.getResources().getString(R.string.AskDownload));
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openDownloadView();
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                "Nee", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mustDownload = false;
                        pager.setAdapter(pagerAdapter);
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    private void openDownloadView() {
        Intent intent = new Intent(this, DownloadViewActivity.class);
        intent.putExtra("disableAutoLock", this.disableAutoLock);
        startActivity(intent);
    }

    /**
     * For example, a 1080 by 1920 display gives shortSide 1080 and longSide 1920 in either
     * orientation.
     */
    private void readScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (dm.widthPixels > dm.heightPixels) {
            longSide = dm.widthPixels;
            shortSide = dm.heightPixels;
        } else {
            longSide = dm.heightPixels;
            shortSide = dm.widthPixels;
        }
        Utils.logMessage(getClass().toString(), "setScreenSize", "height = " + dm.heightPixels
                + "; width = " + dm.widthPixels);
    }

    /**
     * contentsAvailable is true only when the current page lies inside the list and holds a SONG
     * item. For the menu page, where currentPos equals the list size, and for interslide pages it
     * stays false. Any failure, such as a null list, is only logged and no popup appears.
     */
    private void showSettings(View v) {
        try {
            int currentPos = pager.getCurrentItem();
            boolean contentsAvailable = false;
            if (currentPos < dataSource.size()) {
                if (dataSource.get(currentPos).itemType == DataSourceItem.ItemType.SONG) {
                    Utils.logMessage(getClass().toString(), "displaySettings",
                            "is a song view so enable all options");
                    contentsAvailable = true;
                }
            }
            this.settingsPopup = new SettingsPopupWindow2(this, settingsListener, this.theme,
                    this.font, this.fontSize, this.textAlignment, contentsAvailable);
            this.settingsPopup.setOutsideTouchable(true);
            this.settingsVisible = true;

            this.settingsPopup.showAsDropDown(v);


        } catch (Exception e) {
            Utils.logMessage(getClass().toString(), "displaySettings",
                    "ERROR showing settings dropdown - " + e.getMessage());
        }
    }

    /**
     * The item's screen position is read only for the log; the song-choice screen opens the same
     * way regardless.
     */
    private void openLiedKeuse() {
        View v = this.findViewById(R.id.action_lied_keuse);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Utils.logMessage("MainViewActivity", "openLiedKeuseDialog",
                "x=" + Integer.toString(location[0]) +
                        "; y=" + Integer.toString(location[1]));

        Intent intent = new Intent(getApplicationContext(), LiedKeuse2Activity.class);
        intent.putExtra("theme", theme.toString());
        intent.putExtra("disableAutoLock", this.disableAutoLock);

        startActivity(intent);


    }

    private void openSanglys() {
        Intent intent = new Intent(getApplicationContext(), SanglysViewActivity.class);
        // creatingSanglys is set to true on this launch, and the theme and keep-screen-on setting
        // are passed as usual.
        intent.putExtra("creatingSanglys", true);
        intent.putExtra("theme", theme.toString());
        intent.putExtra("disableAutoLock", this.disableAutoLock);
        startActivity(intent);
    }

    /**
     * Builds one dot per page, including the menu page, stopping at maxIndicators. Each dot's id
     * is its index so updatePageIndicator can find it. For example, with width 1080 and pWidth 36,
     * maxIndicators is 30; a 12-item list gives 13 dots and a 100-item list gives 30.
     */
    private void setupPageIndicator() {
        Utils.logMessage(getClass().toString(), "setupPageIndicator", "entered");
        if (pageIndicator == null) {
            Utils.logMessage(getClass().toString(), "setupPageIndicator", "pageIndicator is null");
        }
        pageIndicator.removeAllViews();
        android.support.v7.app.ActionBar.LayoutParams lParams;
        int width = shortSide;

        // Landscape uses the long side as the row width, portrait the short side.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = longSide;
        }
        // pWidth is what Utils.dpToPx returns for 12. It serves both as each dot's size and as the
        // divisor that fixes how many dots fit.
        int pWidth = Utils.dpToPx(12, this);

        if (maxIndicators == -1) {
            maxIndicators = width / pWidth;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Utils.logMessage(getClass().toString(), "setupPageIndicator",
                    "landscape and width = " + width);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Utils.logMessage(getClass().toString(), "setupPageIndicator",
                    "portrait and width = " + width);
        }

        pageIndicator.setBackgroundColor(Utils.getActionBarBgColor(this, theme));

        Utils.logMessage(getClass().toString(), "setupPageIndicator",
                "Datasource has " + String.valueOf(dataSource.size())
                        + " entries so adding dots");
        for (int i = 0; i <= dataSource.size(); i++) {
            if (i >= maxIndicators) {
                break;
            }
            ImageView imageView = new ImageView(this);
            lParams = new android.support.v7.app.ActionBar.LayoutParams(
                    pWidth, pWidth);
            imageView.setLayoutParams(lParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.circle);
            imageView.setId(i);

            pageIndicator.addView(imageView);
        }

        // All old dots were removed above, so none is active until updatePageIndicator marks one.
        lastActivePage = -1;
    }

    /**
     * Paints the action bar and the dot row in the theme's background colour and re-sets the
     * current title so it picks up the theme's text colour. It then retints the home icon for the
     * current page and invalidates the menu so onPrepareOptionsMenu recolours the items.
     */
    private void applyTheme() {

        int bgColor = Utils.getActionBarBgColor(this, theme);

        try {
            android.support.v7.app.ActionBar ab = getSupportActionBar();
            CharSequence title = "";
            if (ab != null) {
                ab.setBackgroundDrawable(new ColorDrawable(bgColor));
                title = ab.getTitle();
            }
            pageIndicator.setBackgroundColor(bgColor);

            // An empty title is normalised to "" before being coloured again.
            if (!(title == null)) {
                if (title.length() == 0) {
                    title = "";
                }
                setActionBarTitle(title.toString());

            }
        } catch (Exception e) {
            Utils.logMessage(getClass().toString(), "applyThemeLocal", e.getMessage());
        }
        updateMenuState(pager.getCurrentItem());
        invalidateOptionsMenu();
    }

    /**
     * Resets the previously active dot, then picks the dot for pos using an image that depends on
     * the theme.
     */
    private void updatePageIndicator(int pos) {
        Utils.logMessage(getClass().toString(), "setPageIndictor", "entered");
        if (lastActivePage >= 0) {
            Utils.logMessage(getClass().toString(), "setPageIndictor", "clearing last active indicator");
            ImageView clearedView = pageIndicator.findViewById(lastActivePage);
            clearedView.setImageResource(R.drawable.circle);
        }

        int activeImg = R.drawable.circle_active;
        if (theme == Theme.whiteOnBlack) {
            activeImg = R.drawable.circle_black_active;
        } else if (theme == Theme.sepia) {
            activeImg = R.drawable.circle_sepia_active;
        }

        int newIndicator = pos;
        // When the list has fewer items than maxIndicators there are size + 1 dots, one per page,
        // so pos is used directly. Otherwise pos is scaled as pos * maxIndicators / (size + 1).
        // For example, with 30 dots and 59 items (60 pages), page 59 gives 29.5, so dot 29. Since
        // pos never exceeds size, the result is always below maxIndicators.
        if (dataSource.size() < maxIndicators) {
            Utils.logMessage(getClass().toString(), "setPageIndictor", "setting active absolute");
        } else {
            Utils.logMessage(getClass().toString(), "setPageIndictor", "setting active relative");
            float scaledPos = (float) pos * maxIndicators / (dataSource.size() + 1);
            Utils.logMessage(getClass().toString(), "setPageIndictor", "setting indicator percentage to " + scaledPos);
            newIndicator = (int) scaledPos;
        }

        ImageView dotView = pageIndicator.findViewById(newIndicator);
        dotView.setImageResource(activeImg);
        // Remembered so the next call can reset exactly this dot.
        lastActivePage = newIndicator;
        Utils.logMessage(getClass().toString(), "setPageIndictor", "complete");
    }

    /**
     * Reaches only the page views currently attached to the pager. Pages created later read the
     * same activity fields in the adapter, so they start with the current settings. Classes are
     * matched exactly with getClass(), so subclasses fall to the logging branch.
     */
    private void updatePagerViews() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);

            if (v.getClass() == SongView.class) {
                Utils.logMessage(getClass().toString(), "updatePagerViews", "page " + String.valueOf(i)
                        + " is songView");
                SongView song = (SongView) v;
                song.theme = this.theme;
                song.font = this.font;
                song.fontSize = this.fontSize;
                song.textAlignment = this.textAlignment;
                song.applyUserTheme();
            } else if (v.getClass() == InterslideView.class) {
                InterslideView interslide = (InterslideView) v;
                interslide.theme = this.theme;
                interslide.applyTheme();
            } else if (v.getClass() == OpgaweView.class) {
                OpgaweView opgawe = (OpgaweView) v;
                opgawe.theme = this.theme;
                opgawe.applyTheme();
            } else {
                Utils.logMessage(getClass().toString(), "updatePagerViews",
                        "page " + String.valueOf(i) + " is unknown class = " + v.getClass().toString());
            }

        }
    }

    /**
     * Pages 0 to size - 1 come from dataSource in order, and page size is the menu page. Each
     * create method adds its view to the container and returns the view itself as the page key.
     */
    public class ViewPagerAdapter extends android.support.v4.view.PagerAdapter {
        Context context;
        LayoutInflater inflater;

        public ViewPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Utils.logMessage(getClass().toString(), "ViewPagerAdapter", "initialised");
        }

        /**
         * The page is built from the activity's current theme, font, size and alignment, so
         * changes made before it existed still apply.
         */
        private Object createSongView(ViewGroup container, int position) {
            SongView innerView = new SongView(context, dataSource.get(position),
                    MainViewActivity.this.theme, font, fontSize, textAlignment);
            container.addView(innerView);
            return innerView;
        }

        private Object createInterSlideView(ViewGroup container) {
            Utils.logMessage(getClass().toString(), "getInterSlideView", "inflating interslide view");
            InterslideView innerView = new InterslideView(context, MainViewActivity.this.theme);
            container.addView(innerView);
            return innerView;
        }

        private Object createOpgaweView(ViewGroup container) {
            Utils.logMessage(getClass().toString(), "getOpgaweView", "inflating OpgaweView view");
            OpgaweView innerView = new OpgaweView(context, MainViewActivity.this.theme);
            container.addView(innerView);
            // The menu list only gets the activity's click handler if lv_opgawe is found in the
            // new view; otherwise taps do nothing.
            ListView lvDoelwit = innerView.findViewById(R.id.lv_opgawe);
            if (lvDoelwit == null) {
                Utils.logMessage(getClass().toString(), "getOpgaweView", "listView is NULL");
            } else {
                Utils.logMessage(getClass().toString(), "getOpgaweView", "setting listener");
                lvDoelwit.setOnItemClickListener(itemClickListener);
            }
            return innerView;
        }

        @Override
        public int getCount() {
            // The extra page is the menu, so an empty list still yields one page.
            return dataSource.size() + 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
            // pages, which onNewIntent relies on when the list is replaced.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A LIED_EXCLUDED item, or any type not handled here, returns null and adds no view.
            if (position < dataSource.size()) {
                DataSourceItem currentItem = dataSource.get(position);
                if (currentItem.itemType == DataSourceItem.ItemType.SONG) {
                    return createSongView(container, position);
                } else if (currentItem.itemType == DataSourceItem.ItemType.LIED_EXCLUDED) {
                    return null;
                } else if (currentItem.itemType == DataSourceItem.ItemType.INTER_SONG_PLACEHOLDER) {
                    return createInterSlideView(container);
                }
            } else if (position == dataSource.size()) {
                return createOpgaweView(container);
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, since the page key and the view are the
            // same object.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view it added as the
            // key.
            return (view == object);
        }
    }

    /**
     * Sleeps delayMs on a background thread, then onPostExecute runs on the UI thread and
     * invalidates the menu. An interrupted sleep is ignored and the refresh still happens.
     */
    protected class InvalidateMenuTask extends
            AsyncTask<Void, Void, Void> {
        int delayMs = 50;

        public InvalidateMenuTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Utils.logMessage(getClass().toString(),
                        "doInBackground", "sleeping ");
                Thread.sleep(delayMs);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            invalidateOptionsMenu();
        }
    }

}
