/*
 * Screen where the user types up to three search keys and starts either a verse search or a song
 * search in AdvanceSearchResultsActivity. A shared TextWatcher counts the filled key fields after
 * every edit: one key enables only song search, two or more enable both. A shared focus listener
 * records the last focused field, so a button click can hide the keyboard before the results
 * screen opens. The settings songType, theme and disableAutoLock come from the launching intent on
 * a fresh start, or from the saved Bundle on re-creation, and are passed on to the results screen.
 * Back and Up both return to MainViewActivity.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class AdvancedSearchActivity extends ThemedBaseActivity {
    EditText verseKey1;
    EditText verseKey2;
    EditText verseKey3;
    TextView keyLabel1;
    TextView keyLabel2;
    TextView keyLabel3;
    TextView textViewEdit;
    Button verseSearchButton;
    Button songSearchButton;
    Context context;
    /**
     * Settings received from the caller and forwarded unchanged to the results screen; songType is
     * -1 when the launching intent has no value for it.
     */
    private int songType;
    private MainViewActivity.Theme theme;
    private Boolean disableAutoLock;
    /**
     * Last key field that gained focus, or null until one does; the search buttons use it as the
     * view whose window the keyboard is hidden from.
     */
    EditText activeEditText;

    /**
     * Shared by all three key fields; losing focus is ignored, so activeEditText keeps the most
     * recent field that gained focus.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                activeEditText = (EditText) view;
                Utils.logMessage(getClass().toString(), "onFocusChange", "ActiveEditText has changed");
            }
        }
    };

    /**
     * Takes the window token from the given view, so any view in this window works; a failure is
     * logged and swallowed so a click still goes on to start the search.
     */
    private void hideKeyboard(TextView view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides only a keyboard the user did not explicitly force open.
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception err) {
            Utils.logMessage(getClass().toString(), "hideKeyboard", "EXCEPTION hiding keyboard -> " + err.toString());
        }
    }

    /**
     * Collects the non-empty keys in field order, skipping blank fields, e.g. only key 2 and key 3
     * filled gives keys = [key2, key3]; a field holding only spaces still counts because only
     * length is tested. The search kind is sent as its enum name, next to the three settings, so
     * the results screen can use the same theme and lock setting.
     */
    private void gotoResultsView(Utils.ContentKind searchType) {
        ArrayList<String> keys = new ArrayList<>();
        if (verseKey1.getText().toString().length() > 0) {
            keys.add(verseKey1.getText().toString());
        }
        if (verseKey2.getText().toString().length() > 0) {
            keys.add(verseKey2.getText().toString());
        }
        if (verseKey3.getText().toString().length() > 0) {
            keys.add(verseKey3.getText().toString());
        }
        Utils.logMessage(getClass().toString(), "gotoResultsView", "keys len=" + String.valueOf(keys.size()));
        Intent intent = new Intent(getApplicationContext(), AdvanceSearchResultsActivity.class);
        intent.putExtra("songType", songType);
        intent.putExtra("theme", theme.toString());
        intent.putExtra("disableAutoLock", disableAutoLock);
        intent.putExtra("searchType", searchType.toString());
        intent.putStringArrayListExtra("keys", keys);
        startActivity(intent);
    }

    // watch for text changes in the verse keys: the song search button is
    // enabled with one key, the verse search button with two or more
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // k counts the filled fields; setting it to 1 for the first field is the same as
            // incrementing from 0. Example: key 1 empty and keys 2 and 3 filled gives k = 2, so
            // both buttons are enabled; only key 3 filled gives k = 1, so only song search is
            // enabled.
            int k = 0;
            if (verseKey1.getText().toString().length() > 0) {
                k = 1;
            }
            if (verseKey2.getText().toString().length() > 0) {
                k++;
            }
            if (verseKey3.getText().toString().length() > 0) {
                k++;
            }
            if (k < 1) {
                Utils.disableButton(context, verseSearchButton);
                Utils.disableButton(context, songSearchButton);
                Utils.logMessage(getClass().toString(), "afterTextChanged", "disabling search button");
            } else {
                if (k < 2) {
                    Utils.disableButton(context, verseSearchButton);
                } else {
                    // Enabling and styling both happen here because styleButton alone does not
                    // enable the button; disabling goes through Utils.disableButton.
                    verseSearchButton.setEnabled(true);
                    Utils.styleButton(context, verseSearchButton, theme);
                }
                songSearchButton.setEnabled(true);
                Utils.styleButton(context, songSearchButton, theme);
                Utils.logMessage(getClass().toString(), "afterTextChanged", "enabling search button");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    // hide the keyboard when the Done action or Enter is received
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        // Returning false for other actions leaves them to the default editor handling; only Done
        // or an Enter key-down hides the keyboard and consumes the event.
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            Utils.logMessage(getClass().toString(), "onEditorAction", "got event");
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.logMessage(getClass().toString(), "onEditorAction", "got go");
                handled = true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                handled = true;
            } else {
                return false;
            }

            hideKeyboard(v);

            return handled;
        }
    };

    private void applyAutoLock() {
        try {
            // FLAG_KEEP_SCREEN_ON keeps the display from timing out only while this window is
            // visible, so it must be cleared explicitly when the setting is off.
            if (disableAutoLock) {
                Utils.logMessage(getClass().toString(), "disableAutoLock", "disabling auto lock");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Utils.logMessage(getClass().toString(), "disableAutoLock", "enabling auto lock");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception err) {
            Utils.logMessage(getClass().toString(), "setAutoLock", err.getMessage());
        }
    }

    /**
     * Colors come from Utils for the current theme field, so theme must be set before this runs;
     * onCreate and onRestoreInstanceState both call it after loading the settings.
     */
    public void applyTheme() {
        Utils.logMessage(getClass().toString(), "applyThemeLocal", "entered");

        int bgColor = Utils.getContentBgColor(this, theme);
        int textColor = Utils.getContentTextColor(this, theme);

        View view = findViewById(R.id.container);
        if (view != null) {
            view.setBackgroundColor(bgColor);
            Utils.logMessage(getClass().toString(), "applyThemeLocal", "set container bg color");
        } else {
            Utils.logMessage(getClass().toString(), "applyThemeLocal", "container view was null");
        }

        textViewEdit.setTextColor(textColor);

        keyLabel1.setTextColor(textColor);
        keyLabel2.setTextColor(textColor);
        keyLabel3.setTextColor(textColor);

        Utils.styleEditText(this, verseKey1, theme);
        Utils.styleEditText(this, verseKey2, theme);
        Utils.styleEditText(this, verseKey3, theme);

        Utils.styleButton(this, verseSearchButton, theme);
        Utils.styleButton(this, songSearchButton, theme);

        try {

            // The action bar work is wrapped in a try so a missing drawable or resource lookup
            // failure only logs and still reaches invalidateOptionsMenu.
            final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Utils.logMessage(getClass().toString(), "applyThemeLocal", "seeting actionbar color");

                actionBar.setBackgroundDrawable(new ColorDrawable(Utils.getActionBarBgColor(this, theme)));

                // If the up button exists, tint its arrow with the text color
                int upId = this.getResources().getIdentifier("up", "id", "android");
                // getIdentifier returns 0 when the framework has no "up" id, so the tinted arrow
                // is only installed when that id resolves.
                if (upId > 0) {
                    Utils.logMessage(getClass().toString(), "applyThemeLocal", "Up (back) is displayed");
                    Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
                    // SRC_ATOP keeps the arrow's shape and paints it in the theme's text color,
                    // replacing the plain white icon set in onCreate.
                    upArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                    actionBar.setHomeAsUpIndicator(upArrow);
                } else {
                    Utils.logMessage(getClass().toString(), "applyThemeLocal", "Up (back) is NOT displayed");
                }
            }
        } catch (Exception err) {
            Utils.logMessage(getClass().toString(), "applyThemeLocal", err.getMessage());
        }
        // Asks the system to rebuild the options menu, so it is recreated after the colors change.
        invalidateOptionsMenu();
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainViewActivity lower in the task is brought
     * forward and the activities above it, this one included, are finished instead of a new copy
     * being created.
     */
    protected void returnToMainView() {
        Intent intent = new Intent(this, MainViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("doNothing", true);
        startActivity(intent);
    }

    /**
     * super is not called, so leaving this screen depends on returnToMainView rather than the
     * default finish.
     */
    @Override
    public void onBackPressed() {
        Utils.logMessage(getClass().toString(), "onBackPressed", "user pressed back button");
        returnToMainView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Utils.logMessage(getClass().toString(), "onCreate", "entered");

        // Kept so the anonymous listeners can pass an Activity context to the Utils styling
        // helpers.
        context = this;

        // get editboxes
        keyLabel1 = findViewById(R.id.tv_key1);
        keyLabel2 = findViewById(R.id.tv_key2);
        keyLabel3 = findViewById(R.id.tv_key3);

        textViewEdit = findViewById(R.id.editText);

        activeEditText = null;

        verseKey1 = findViewById(R.id.et_verse_key_1);
        // All three fields share one watcher and one focus listener, so the button state always
        // reflects every field, not only the one edited.
        verseKey1.addTextChangedListener(textWatcher);
        verseKey1.setOnFocusChangeListener(focusChangeListener);

        verseKey2 = findViewById(R.id.et_verse_key_2);
        verseKey2.addTextChangedListener(textWatcher);
        verseKey2.setOnFocusChangeListener(focusChangeListener);

        verseKey3 = findViewById(R.id.et_verse_key_3);
        verseKey3.addTextChangedListener(textWatcher);
        verseKey3.setOnFocusChangeListener(focusChangeListener);

        // search buttons, disabled until keys are entered
        verseSearchButton = findViewById(R.id.b_verse_soek);
        // Both buttons start disabled because all fields are empty at creation; the text watcher
        // enables them later.
        verseSearchButton.setEnabled(false);
        Utils.styleButton(context, verseSearchButton, theme);
        verseSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logMessage(getClass().toString(), "onClick", "clicked search button");
                if (activeEditText != null) {
                    hideKeyboard(activeEditText);
                }
                gotoResultsView(Utils.ContentKind.VERSE);
            }
        });

        songSearchButton = findViewById(R.id.b_lied_soek);
        songSearchButton.setEnabled(false);
        Utils.styleButton(context, songSearchButton, theme);
        songSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logMessage(getClass().toString(), "onClick", "clicked search button");
                if (activeEditText != null) {
                    hideKeyboard(activeEditText);
                }
                gotoResultsView(Utils.ContentKind.SONG);
            }
        });

        // See if we have previous settings stored in this instance
        if (savedInstanceState == null) {
            // new start, so read the settings passed in the intent
            Intent intent = getIntent();

            songType = intent.getIntExtra("songType", -1);
            theme = MainViewActivity.Theme.valueOf(intent.getStringExtra("theme"));
            disableAutoLock = intent.getBooleanExtra("disableAutoLock", false);
        }

        // Up is shown with the plain white arrow first; applyTheme then replaces it with a tinted
        // copy when the framework "up" id resolves.
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }

        applyTheme();
        applyAutoLock();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Utils.logMessage(getClass().toString(), "onOptionsItemSelected", "got menu; id=" + String.valueOf(id));
        // android.R.id.home is the id delivered for the action bar Up arrow, which goes to the
        // same place as the hardware back button.
        if (id == android.R.id.home) {
            Utils.logMessage(getClassLoader().toString(), "onOptionsItemSelected", "Should return to main view");
            returnToMainView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Utils.logMessage(getClass().toString(), "onRestoreInstanceState", "entered");

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the keys written in onSaveInstanceState; this is where the settings are restored
        // on re-creation, after onCreate has run.
        theme = MainViewActivity.Theme.valueOf(savedInstanceState.getString("theme"));
        songType = savedInstanceState.getInt("songType");
        disableAutoLock = savedInstanceState.getBoolean("disableAutoLock", false);

        // Applied again here because onCreate ran before these settings were restored.
        applyTheme();
        applyAutoLock();
    }

    /*
     * store the settings in case we need to get re-created
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Utils.logMessage(getClass().toString(), "onSaveInstanceState", "entered");

        // The theme is stored by enum name so onRestoreInstanceState can rebuild it with valueOf;
        // the key names must match those read there.
        savedInstanceState.putString("theme", theme.toString());
        savedInstanceState.putInt("songType", songType);
        savedInstanceState.putBoolean("disableAutoLock", disableAutoLock);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

}
