/*
 * Lists the song versions that getSongVersions returns for the songType, songMin and songMax
 * intent extras, and sends a tap on to the next step. checkAndPerformIntent looks up the tapped
 * song's verse count. With more than one verse it starts SelekteerVerseViewActivity; otherwise it
 * builds a single-verse SongData and hands it on the same way that activity does. VersionAdapter
 * draws the songs list, and the list's scroll state is saved and restored across recreation.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelekteerWeergaweViewActivity extends ThemedActivity {
    /**
     * Filled once in onCreate; both the adapter and the click handler index it by list position.
     */
    ArrayList<ReadingPosition> songs;
    int songMin;
    int songMax;
    int songType;

    ListView listView;
    /**
     * Set to this in onCreate before the adapter is created. VersionAdapter uses it to read theme
     * colors and inflate rows.
     */
    private Context context;
    VersionAdapter adapter;

    /**
     * Takes the tapped song's number, id and name, but the type comes from this activity's
     * songType.
     */
    private void checkAndPerformIntent( ReadingPosition readingPosition ){
        SongDatabaseHelper songDB = SongDatabaseHelper.getInstance( this );
        int maxVerse = songDB.getMaxVerseNumber( songType, readingPosition.songNumber, readingPosition.songId );
        Utils.logMessage(getClass().toString(),"checkAndPerformIntent", "found " + maxVerse + " verses");
        // A count of 0 or 1 falls to the else branch, which always uses verse 1.
        if( maxVerse > 1 ){
            Utils.logMessage(getClass().toString(),"checkAndPerformIntent", "setting up intent to verse selection");
            Intent intent = new Intent( this, SelekteerVerseViewActivity.class );
            // songNum, songName, song_id and songType are the keys
            // SelekteerVerseViewActivity.onCreate reads. The remaining extras pass along
            // creatingSanglys, theme and disableAutoLock.
            intent.putExtra( "songNum", readingPosition.songNumber );
            intent.putExtra( "songName", readingPosition.songName );
            intent.putExtra( "song_id", readingPosition.songId );
            intent.putExtra( "songType", songType );
            intent.putExtra( "creatingSanglys", creatingSanglys );
            intent.putExtra( "theme", theme.toString() );
            intent.putExtra( "disableAutoLock", disableAutoLock );

            startActivity( intent );
        }else{
            // Mirrors SelekteerVerseViewActivity.submitVerses for the one-verse case. The SongData
            // is returned when building a song list; otherwise it becomes a single SONG
            // DataSourceItem with version 1 and is opened.
            SongData songData = new SongData(this, songType, readingPosition.songNumber, readingPosition.songId, readingPosition.songName);
            songData.addVerse(1);

            if (creatingSanglys) returnSongData(songData);
            else {
                ArrayList<DataSourceItem> dataSourceItems = new ArrayList<DataSourceItem>();
                for (Integer i : songData.getVerses()) {    // turn the datasource of ints into a datasource of dataSourceItems
                    DataSourceItem dataSourceItem = new DataSourceItem( DataSourceItem.ItemType.SONG );
                    dataSourceItem.section = songType;
                    dataSourceItem.songNumber = readingPosition.songNumber;
                    dataSourceItem.index = readingPosition.songId;
                    dataSourceItem.title = readingPosition.songName;
                    dataSourceItem.version = i;
                    dataSourceItems.add(dataSourceItem);
                }
                openDataSource(dataSourceItems);
            }
        }
    }

    @Override
    protected void applyThemeToActionBar() {
        super.applyThemeToActionBar();

        // With blackOnWhite only the container is recolored; the early return skips divider, list
        // background and cancel button styling.
        if (theme == MainViewActivity.Theme.blackOnWhite) {
            View container = findViewById(R.id.container);
            if (container != null) {
                container.setBackgroundColor(Utils.getContentBgColor(this, theme));
                Utils.logMessage(getClass().toString(), "applyThemeLocal", "set container bg color");
            }
            return;
        }

        Utils.logMessage(getClass().toString(),"applyThemeLocal", "entered");

        int bgColor = Utils.getContentBgColor(this, theme);
        View container = findViewById(R.id.container);
        if (container != null) {
            container.setBackgroundColor(bgColor);
            Utils.logMessage(getClass().toString(),"applyThemeLocal", "set container bg color" );
        } else Utils.logMessage(getClass().toString(),"applyThemeLocal", "container view was null" );

        // Rows are separated by a 1-pixel divider in the icon color.
        listView.setDivider(new ColorDrawable(Utils.getIconColor(this, theme)));
        listView.setDividerHeight(1);
        listView.setBackgroundColor( bgColor );

        Button cancelButton = findViewById(R.id.b_kanselleer);
        if( cancelButton != null) Utils.styleButton(this, cancelButton, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weergawe);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;

        Intent intent = getIntent();
        // Missing extras default to -1, and the three values are passed unchanged to
        // getSongVersions.
        songMin = intent.getIntExtra("songMin", -1);
        songMax = intent.getIntExtra("songMax", -1);
        songType = intent.getIntExtra("songType", -1);

        SongDatabaseHelper songDB = SongDatabaseHelper.getInstance(this);
        songs = songDB.getSongVersions(songType, songMin, songMax);

        listView = findViewById(R.id.lv_weergawes);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes songs directly, because VersionAdapter shows songs in list
                // order.
                ReadingPosition readingPosition = songs.get(position);
                checkAndPerformIntent( readingPosition );
            }
        });

        adapter = new VersionAdapter();
        listView.setAdapter( adapter );

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator( R.drawable.ic_arrow_back_white );
            actionBar.setTitle("Selekteer Lied");
        }
        // Called after listView is assigned, which the non-blackOnWhite path uses.
        applyThemeToActionBar();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_selekteer_weergawe_view, menu);
        return true;
    }


    public void onKanselleer(View v) {
        Utils.logMessage(getClass().toString(),"onKanselleer", "cancel button clicked");
        if(creatingSanglys) openSanglys();
        else restartWithFlag("Cancel");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the scroll state saved under "listView". This runs after onCreate, so
        // listView already exists.
        Parcelable state = savedInstanceState.getParcelable("listView");
        listView.onRestoreInstanceState(state);
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        // Stores the list's own state under the key that onRestoreInstanceState reads.
        state.putParcelable("listView", listView.onSaveInstanceState());
        super.onSaveInstanceState(state);
    }


    /**
     * Shows one row per songs entry, with the position as its id and a single row type, so any
     * recycled row can be reused for any position.
     */
    private class VersionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public Object getItem(int position) {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Colors are read from the current theme on each call.
            int bgColor = Utils.getContentBgColor( context, theme );
            int textColor = Utils.getContentTextColor( context, theme );
            View view;

            ReadingPosition rp = songs.get( position );

            if(convertView == null ){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                // Inflated against the parent to get its layout params but not attached, because
                // the ListView adds the row itself.
                view = inflater.inflate( R.layout.opgawe_level_1_item, parent, false );
            }else view = convertView;

            // Only the ReadingPosition's name is shown, in the row's text1 view.
            if( view != null ){
                view.setBackgroundColor( bgColor );
                TextView tv = view.findViewById( R.id.text1 );
                tv.setText( rp.songName );
                tv.setTextColor( textColor );
            }

            return view;
        }
    }
}
