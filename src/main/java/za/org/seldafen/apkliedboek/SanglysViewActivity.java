/*
 * Lets the user build an ordered song list and then show it. Songs are appended when an intent
 * carrying song data reaches onNewIntent, and the add-song menu item starts the picker activity.
 * The songs list is drawn directly by SongListAdapter. A long press selects a row and opens a
 * contextual action mode whose menu deletes the row or moves it up or down. The adapter's
 * selectedPosition and the actionMode field are shared by these paths, and each change refreshes
 * both the list and the action menu.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class SanglysViewActivity extends ThemedActivity {

    Context context;
     SongListAdapter songAdapter;
    ListView listView;
    Button showButton;
    /**
     * Backs the list and is saved and restored under the "songs" key; the adapter is built over
     * whatever list this field holds when the adapter is created.
     */
    ArrayList<SongData> songs;

    /**
     * Non-null only while the contextual action mode is open; onDestroyActionMode clears it, and
     * the long-click handler checks it so a second mode is not started.
     */
    ActionMode actionMode;

    /**
     * Besides the base styling, colours the content for the current theme. For blackOnWhite only
     * the container background changes. Every other theme also recolours the list divider and
     * background and restyles both buttons. That branch touches listView and showButton, so it
     * works only once both have been looked up.
     */
    @Override
    protected void applyThemeToActionBar() {
        super.applyThemeToActionBar();

        Utils.logMessage(getClass().toString(), "applyThemeLocal", "entered");
        if (theme == MainViewActivity.Theme.blackOnWhite) {
            View container = findViewById(R.id.container);
            if (container != null) {
                container.setBackgroundColor(Utils.getContentBgColor(this, theme));
                Utils.logMessage(getClass().toString(), "applyThemeLocal", "set container bg color");
            }
        } else {
            // use the app color
            int bgColor = Utils.getContentBgColor(this, theme);

            View container = findViewById(R.id.container);
            if (container != null) {
                container.setBackgroundColor(bgColor);
                Utils.logMessage(getClass().toString(), "applyThemeLocal", "set container bg color");
            } else {
                Utils.logMessage(getClass().toString(), "applyThemeLocal", "container view was null");
            }

            // A one-pixel divider in the icon colour separates rows on the themed background.
            listView.setDivider(new ColorDrawable(Utils.getIconColor(this, theme)));
            listView.setDividerHeight(1);
            listView.setBackgroundColor(bgColor);

            // This leaves the show button looking disabled; onCreate follows with
            // updateShowButton, which restyles it when there are songs.
            Utils.disableButton(this, showButton);
            Utils.styleButton(this, findViewById(R.id.b_kanselleer), theme);
        }
    }

    /**
     * Resets the button to disabled, then enables and restyles it only if songs is non-null and
     * holds at least one song; after the last song is deleted it therefore stays disabled.
     */
    private void updateShowButton() {
        showButton.setEnabled(false);
        Utils.disableButton(this, showButton);

        if (songs != null && songs.size() > 0) {
            showButton.setEnabled(true);
            Utils.styleButton(this, showButton, theme);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar without an up button, restores songs, builds the adapter and list,
        // and only then applies the theme and the show-button state, since both need the views
        // found here.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sanglys);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        setTitle("Sanglys");

        context = this;

        songs = new ArrayList<SongData>();
        if (savedInstanceState != null) {
            // The saved list replaces the empty one before the adapter is built, because the
            // adapter works over whatever list songs holds at that moment.
            songs = savedInstanceState.getParcelableArrayList("songs");
        }

        songAdapter = new SongListAdapter(this);


        showButton = findViewById(R.id.b_sanglys_vertoon);
        Utils.styleButton(this, showButton, theme);
        // Stays disabled until updateShowButton finds at least one song.
        showButton.setEnabled(false);
        Utils.disableButton(this, showButton);


        Utils.styleButton(this, findViewById(R.id.b_kanselleer), theme);

        listView = findViewById(R.id.lv_sanglys);
        // Single choice mode is set, but the highlighted row is tracked by the adapter's
        // selectedPosition, not by the list's checked item.
        listView.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_SINGLE);
        listView.setLongClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Utils.logMessage(getClass().toString(), "onItemClick", "clicked item " + Integer.toString(position));
                // A plain tap only clears the view's selected state; selecting a row for editing
                // happens through a long press.
                view.setSelected(false);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                Utils.logMessage(getClass().toString(), "onItemLongClick", "setting selected for item " + Integer.toString(position));

                // The selection moves even when a mode is already open; setSelectedPosition then
                // invalidates that mode so its arrows match the new row.
                songAdapter.setSelectedPosition(position);
                // With a mode already open the handler returns false and does not start a second
                // one.
                if (actionMode != null) {
                    // nothing more to do, the context menu already exists
                    return false;
                } else {
                    actionMode = startSupportActionMode(actionModeCallback);
                    // startSupportActionMode can return null, hence the check before invalidating.
                    if (actionMode != null) {
                        actionMode.invalidate();
                    }
                }

                return true;
            }
        });

        listView.setAdapter(songAdapter);

        // Called here, after listView and showButton exist, because the non-blackOnWhite branch
        // uses both.
        applyThemeToActionBar();
        updateShowButton();

        new ThemedBaseActivity.SleepTask().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sanglys_view, menu);
        return true;
    }

    public void onKanselleer(View view) {
        Utils.logMessage(getClass().toString(), "onKanselleer", "cancel button clicked");
        // The cancel button hands off to restartWithFlag with the "Cancel" flag.
        restartWithFlag("Cancel");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Receives song data while this activity is already running. Intents whose hasSongData is
        // false or absent return with nothing changed. Otherwise the songData parcel gets this
        // activity as its context and is appended to the end of songs, and the button and list are
        // refreshed. Any exception, including the one from a missing songData extra, is shown as
        // an alert.
        Utils.logMessage(getClass().toString(), "onNewIntent", "Got new intent");

        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        try {
            boolean hasData = intent.getBooleanExtra("hasSongData", false);
            if (hasData == false) {
                Utils.logMessage(getClass().toString(), "onNewIntent", "upnavigation or cancel");

                return;
            } else {
                Utils.logMessage(getClass().toString(), "onNewIntent", "got intent, parsing songdata");

                // grab the data passed in
                SongData songData = intent.getParcelableExtra("songData");
                songData.setContext(this);

                songs.add(songData);

                updateShowButton();
                songAdapter.notifyDataSetChanged();

                Utils.logMessage(getClass().toString(), "onNewIntent", "done datasource refresh");
            }

        } catch (Exception e) {
            Utils.showAlert(this, "ERROR", "Exception receiving intent back to Sanglys\n" + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The add-song item starts LiedKeuse2Activity, forwarding fontSizes under the
        // "anchorLocation" key along with creatingSanglys, the theme name and the auto-lock
        // setting.
        switch (item.getItemId()) {
            case R.id.action_addSong:
                Intent intent = new Intent(this, LiedKeuse2Activity.class);
                intent.putExtra("anchorLocation", fontSizes);
                intent.putExtra("creatingSanglys", creatingSanglys);
                intent.putExtra("theme", theme.toString());
                intent.putExtra("disableAutoLock", disableAutoLock);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Utils.logMessage(getClass().toString(), "onPrepareOptionsMenu", "enabling add song");
        // Re-tints the add-song icon for the theme each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.action_addSong);
        Utils.tintMenuItemIcon(this, item, theme);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Utils.logMessage(getClass().toString(), "onRestoreInstanceState", "entered");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public  void onSaveInstanceState(Bundle savedInstanceState) {
        Utils.logMessage(getClass().toString(), "onSaveInstanceState", "entered");

        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this list back under the same key.
        savedInstanceState.putParcelableArrayList("songs", songs);
    }

    public void onVertoon(View view) {
        // Flattens the list into display items, one per verse, keeping song order and each song's
        // verse order. For example, songs A with verses [1, 3] and B with [2] give three items:
        // A1, A3, B2. Each item copies the song's type, id, number and title, and takes the verse
        // number as its version.
        Utils.logMessage(getClass().toString(), "onVertoon", "vertoon button clicked");

        final ArrayList<DataSourceItem> ds = new ArrayList<DataSourceItem>();

        for (int i = 0; i < songs.size(); i++) {
            SongData item = songs.get(i);

            // add an item for each verse
            for (Integer nr: item.getVerses()) {
                DataSourceItem selectedSong = new DataSourceItem(DataSourceItem.ItemType.SONG);
                selectedSong.section = item.songType;
                selectedSong.songNumber = item.songId;
                selectedSong.index = item.songNum;
                selectedSong.title = item.songName;
                selectedSong.version = nr;

                ds.add(selectedSong);
            }
        }

        openDataSource(ds);
    }

    /**
     * Adapter over the activity's songs list; selectedPosition is INVALID_POSITION when no row is
     * selected and is otherwise the row being edited.
     */
    private class SongListAdapter extends ArrayAdapter<SongData> {
        Context context;
        private int selectedPosition;

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Every selection change redraws all rows so getView can move the highlight, and
         * invalidates an open action mode so onPrepareActionMode recomputes which arrows apply.
         */
        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;

            notifyDataSetChanged();

            if (actionMode != null) {
                // update the state of the menu options
                actionMode.invalidate();
            }
        }

        public SongListAdapter(Context context) {
            // Resource id 0 works because getView inflates its own layout; since the adapter is
            // built over the songs list, changes made to songs show after notifyDataSetChanged.
            super(context, 0, songs);

            this.context = context;
            this.selectedPosition = AdapterView.INVALID_POSITION;
        }

        /**
         * Requires selectedPosition > 0, since Collections.swap throws for index -1; the up arrow
         * is restored only away from row 0. The selection follows the moved song: swapping rows 2
         * and 1 leaves row 1 selected.
         */
        public void moveUp() {
            Collections.swap(songs, selectedPosition, selectedPosition - 1);
            setSelectedPosition(selectedPosition - 1);
        }

        /**
         * Mirrors moveUp: it requires selectedPosition below the last index, and the selection
         * follows the song down one row.
         */
        public void moveDown() {
            Collections.swap(songs, selectedPosition, selectedPosition + 1);
            setSelectedPosition(selectedPosition + 1);
        }

        /**
         * Requires a valid selection; afterwards no row is selected and the show button is
         * rechecked, since the list may now be empty.
         */
        public void removeSelected() {
            songs.remove(selectedPosition);
            setSelectedPosition(AdapterView.INVALID_POSITION);
            updateShowButton();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fills a two-line row with the song name and its verse description. The highlighted
            // and normal colours are both set on every call, because a recycled view may still
            // carry the other state.
            SongData song = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mytwolinelistitem, parent, false);
                Utils.logMessage(getClass().toString(), "getView", "created new twolinelistitem");
            } else {
                Utils.logMessage(getClass().toString(), "getView", "converted old twolinelistitem");
            }

            TextView titleView = convertView.findViewById(R.id.text1);
            titleView.setText(song.songName);

            TextView subtitleView = convertView.findViewById(R.id.text2);
            subtitleView.setText(song.describeVerses());

            // Clears any view-level selected state so that only the colours set below mark the
            // selected row.
            convertView.setSelected(false);
            if (position == selectedPosition) {
                convertView.setBackgroundColor(Utils.getHighlightColor(context, theme));
                titleView.setTextColor(Utils.getAltBgColor(context, theme));
                subtitleView.setTextColor(Utils.getAltBgColor(context, theme));
            } else {
                convertView.setBackgroundColor(Utils.getContentBgColor(context, theme));
                titleView.setTextColor(Utils.getContentTextColor(context, theme));
                subtitleView.setTextColor(Utils.getContentTextColor(context, theme));
            }


            return convertView;
        }
    }

    /**
     * The contextual menu for the long-pressed row; each action reads and changes the adapter's
     * current selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.getMenuInflater().inflate(R.menu.menu_sanglys_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            Utils.logMessage(getClass().toString(), "onPrepareActionMode", "prepping menu items");
            // Delete is always enabled; both arrows start disabled and are restored only when a
            // move in that direction stays in range. With three songs and row 2 selected, up is
            // restored and down is not; with one song neither is.
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            MenuItem upArrow = menu.findItem(R.id.action_up);
            MenuItem downArrow = menu.findItem(R.id.action_down);
            deleteItem.setEnabled(true);
            Utils.disableMenuItemWithImage(upArrow);
            Utils.disableMenuItemWithImage(downArrow);

            if (songAdapter.getCount() > 1) {
                if (songAdapter.getSelectedPosition() != 0) {
                    Utils.restoreMenuItemIcon(upArrow);
                }
                if (songAdapter.getSelectedPosition() != (songAdapter.getCount() - 1)) {
                    Utils.restoreMenuItemIcon(downArrow);
                }
            }

            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete also finishes the mode, which clears the selection; the moves keep the mode
            // open, and the adapter invalidates it so the arrows follow the new position.
            switch (item.getItemId()) {
                case R.id.action_delete:
                    Utils.logMessage(getClass().toString(), "onActionItemClicked", "clicked delete");
                    songAdapter.removeSelected();
                    mode.finish();
                    return true;
                case R.id.action_down:
                    Utils.logMessage(getClass().toString(), "onActionItemClicked", "clicked down");
                    songAdapter.moveDown();
                    return true;
                case R.id.action_up:
                    Utils.logMessage(getClass().toString(), "onActionItemClicked", "clicked up");
                    songAdapter.moveUp();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // reset selection
            songAdapter.setSelectedPosition(AdapterView.INVALID_POSITION);
            // Cleared so the next long press starts a fresh mode; the selection reset above has
            // already redrawn the rows.
            actionMode = null;

            updateShowButton();
        }
    };

}
