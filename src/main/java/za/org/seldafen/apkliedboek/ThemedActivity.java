/*
 * Base activity that reads its theme, a sanglys flag and the screen-lock choice from the launching
 * intent, installs the toolbar as action bar and colours it to match the theme. Subclasses call
 * applyThemeToActionBar to tint the up arrow, background and title. They call openDataSource,
 * returnSongData, openSanglys or restartWithFlag to go back to MainViewActivity or
 * SanglysViewActivity. Those calls use CLEAR_TOP with SINGLE_TOP, so an existing instance below is
 * reused and everything above it is closed.
 */
package za.org.seldafen.apkliedboek;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Base class for themed activities
 */
public class ThemedActivity extends ThemedBaseActivity {
    /**
     * Set in onCreate from the launching intent's extras, then read by subclasses and the theming
     * helpers.
     */
    Boolean creatingSanglys;
    MainViewActivity.Theme theme;
    int[] fontSizes;
    protected Boolean disableAutoLock;

    /**
     * Rebuilds the title as a spannable coloured with the theme's action-bar text colour. Any
     * exception is logged instead of thrown.
     */
    private void setActionBarTitle(String title) {
        Utils.logMessage(this.getClass().toString(), "setActionBarTitle", "setting actionbar title color for text=" + title);
        int textColor = Utils.getActionBarTextColor(this, theme);
        try {
            ActionBar ab = this.getSupportActionBar();
            SpannableString sTitle = new SpannableString(title);
            // The span covers the whole title, from index 0 to its length.
            sTitle.setSpan(new ForegroundColorSpan(textColor), 0, sTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (ab != null) {
                ab.setTitle(sTitle);
            }
        } catch (Exception e) {
            Utils.logMessage(this.getClass().toString(), "setActionBarTitle", e.getMessage());
        }
    }

    /**
     * Keeps the screen awake while this window is visible when disableAutoLock is true, and clears
     * that flag otherwise. It is called after disableAutoLock is set in onCreate.
     */
    private void applyAutoLock() {
        try {
            if (disableAutoLock) {
                Utils.logMessage(this.getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Utils.logMessage(this.getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Utils.logMessage(this.getClass().toString(), "setAutoLock", e.getMessage());
        }
    }

    /**
     * Hands the list to MainViewActivity as a parcelable list extra, with "isDataSource" set to
     * true so the receiver knows the extra is present.
     */
    protected void openDataSource(ArrayList<DataSourceItem> dataSource) {
        Intent intent = new Intent(this, MainViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isDataSource", true);
        intent.putParcelableArrayListExtra("dataSource", dataSource);
        startActivity(intent);
    }

    /**
     * A failure to start the activity is both shown to the user in an alert and logged.
     */
    protected void returnSongData(SongData songData) {
        try {
            Intent intent = new Intent(this, SanglysViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("hasSongData", true);
            intent.putExtra("songData", songData);
            startActivity(intent);
        } catch (Exception e) {
            Utils.showAlert(ThemedActivity.this, "ERROR", "Exception starting intent back to Sanglys" + "\n" + e.getMessage());
            Utils.logMessage(this.getClass().toString(), "addSongAndReturnToSanglys", "Exception starting intent back to Sanglys" + "\n" + e.getMessage());
        }
    }

    /**
     * Tints the up arrow with the content text colour, fills the action bar with the theme colour,
     * and re-colours the current title. Any exception is logged and the remaining steps are
     * skipped.
     */
    protected void applyThemeToActionBar() {
        try {
            int upArrowColor = Utils.getContentTextColor(this, theme);

            ActionBar ab = this.getSupportActionBar();
            if (ab != null) {
                // Looks up whether the framework defines an "up" id. The arrow is only replaced
                // when that lookup returns a positive id.
                int upId = getResources().getIdentifier("up", "id", "android");
                if (upId > 0) {
                    Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
                    Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
                    // SRC_ATOP paints the colour over the arrow's opaque pixels, which gives the
                    // white arrow the theme's text colour.
                    upArrow.setColorFilter(upArrowColor, PorterDuff.Mode.SRC_ATOP);
                    ab.setHomeAsUpIndicator(upArrow);
                } else {
                    Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
                }

                Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "setting actionbar color");

                ab.setBackgroundDrawable(new ColorDrawable(Utils.getActionBarBgColor(this, theme)));

                CharSequence title = ab.getTitle();
                Utils.logMessage(this.getClass().toString(), "applyThemeLocal", "titlec=" + title);
                // A null or empty title is left alone. Otherwise the title is set again so it
                // picks up the theme's text colour.
                if (title != null)
                    if (title.length() != 0)
                        setActionBarTitle(title.toString());
            }
        } catch (Exception e) {
            Utils.logMessage(this.getClass().toString(), "applyThemeLocal", e.getMessage());
        }
    }

    /**
     * "hasSongData" is false so SanglysViewActivity knows no songData extra comes with this
     * intent.
     */
    protected void openSanglys() {
        Intent intent = new Intent(this, SanglysViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("hasSongData", false);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logMessage(this.getClass().toString(), "onCreate", "creating new instance");

        // set the toolbar for the activity
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is looked up in the content view already set, so that view must contain
        // R.id.toolbar before this runs.
        setSupportActionBar(toolbar);

        Intent parentIntent = getIntent();

        // initialise from parent intent
        creatingSanglys = parentIntent.getBooleanExtra("creatingSanglys", false);
        // The launching intent must carry a "theme" string that names a Theme constant. A missing
        // extra gives valueOf null and throws, and an unknown name throws
        // IllegalArgumentException.
        theme = MainViewActivity.Theme.valueOf(parentIntent.getStringExtra("theme"));
        disableAutoLock = parentIntent.getBooleanExtra("disableAutoLock", false);
        applyAutoLock();
    }
}
