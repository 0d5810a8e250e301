/*
 * Lets the user pick verses of one song from a grid of numbered cells; the song is identified by
 * the songNum, songType, songName and song_id intent extras. selectedVerses maps zero-based
 * positions to a chosen flag. It is filled from the database verse count or from saved state, sets
 * VerseAdapter's cell count and colors, is toggled by grid clicks and decides whether the vertoon
 * button is enabled. Submitting turns the chosen one-based verse numbers into a SongData. That
 * SongData goes back through returnSongData when creatingSanglys is set, or is expanded into
 * DataSourceItems and opened otherwise.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelekteerVerseViewActivity extends ThemedActivity {

    int songType;
    int songNum;
    String songName;
    int songId;


    /**
     * Keys run from 0 to n-1 for verse numbers 1 to n. The loops below read every key by index, so
     * the map must hold each key in that range.
     */
    HashMap<Integer, Boolean> selectedVerses;
    GridView verseGrid;
    Button vertoonButton;
    BaseAdapter verseAdapter;


    // enables the vertoon button only while at least one verse is selected
    private void updateVertoonButton() {
        // The button starts disabled and styled as disabled, then is re-enabled at the first true
        // entry. With an empty map it stays disabled.
        vertoonButton.setEnabled(false);
        Utils.disableButton(this, vertoonButton);
        for (int i = 0; i < selectedVerses.size(); i++) {
            if (selectedVerses.get(i)) {
                vertoonButton.setEnabled(true);
                Utils.styleButton(this, vertoonButton, theme);
                break;
            }
        }
    }


    private void initSelections() {
        // The maximum verse number becomes the cell count; for 4 verses, keys 0 to 3 are added,
        // all set to false.
        int numVerses = SongDatabaseHelper.getInstance(this).getMaxVerseNumber(songType, songNum, songId);
        for (int i = 0; i < numVerses; i++) selectedVerses.put(i, false);
    }

    /**
     * The list holds one-based verse numbers in the order given. creatingSanglys, returnSongData
     * and openDataSource are inherited, not declared in this class.
     */
    public void submitVerses( List<Integer> verses){
        SongData songData = new SongData(this, songType, songNum, songId, songName);
        for( int i = 0; i < verses.size(); ++i ){
            Utils.logMessage(getClass().toString(),"setupVertoon", "Vers "
                    + Integer.toString( verses.get(i)) + " is selected" );
            songData.addVerse( verses.get(i) );
        }

        // When building a song list, the whole SongData is handed back. Otherwise each verse
        // becomes one SONG DataSourceItem that copies the song fields and stores the verse number
        // in version, so verses [1,3] give two items.
        if (creatingSanglys) returnSongData(songData);
        else {
            ArrayList<DataSourceItem> dataSourceItems = new ArrayList<DataSourceItem>();
            for (Integer i : songData.getVerses()) {    // turn the datasource of ints into a datasource of dataSourceItems
                DataSourceItem dataSourceItem = new DataSourceItem( DataSourceItem.ItemType.SONG );
                dataSourceItem.section = songType;
                dataSourceItem.songNumber = songNum;
                dataSourceItem.index = songId;
                dataSourceItem.title = songName;
                dataSourceItem.version = i;
                Utils.logMessage(getClass().toString(),"setupVertoon", "added datasource item with verse number = " + String.valueOf( dataSourceItem.version ));
                dataSourceItems.add(dataSourceItem);
            }
            openDataSource(dataSourceItems);
        }
    }


    @Override
    protected void applyThemeToActionBar() {
        super.applyThemeToActionBar();

        Utils.logMessage(getClass().toString(),"applyThemeLocal", "entered");

        // The blackOnWhite theme only recolors the container, then returns before the buttons and
        // the grid are styled.
        if (theme == MainViewActivity.Theme.blackOnWhite) {
            View container = findViewById(R.id.container);
            if (container != null) {
                container.setBackgroundColor(Utils.getContentBgColor(this, theme));
                Utils.logMessage(getClass().toString(),"applyThemeLocal", "set container bg color" );
            }
            return;
        }

        int bgColor = Utils.getContentBgColor( this, theme );
        View container = findViewById(R.id.container);
        if (container != null) {
            container.setBackgroundColor(bgColor);
            Utils.logMessage(getClass().toString(),"applyThemeLocal", "set container bg color" );
        } else Utils.logMessage(getClass().toString(),"applyThemeLocal", "container view was null" );

        // This path uses vertoonButton and verseGrid, which onCreate assigns before it calls this
        // method.
        Utils.styleButton(this, vertoonButton, theme);
        Button allesButton = findViewById(R.id.b_alle_verse);
        Utils.styleButton(this, allesButton, theme);

        Button cancelButton = findViewById(R.id.b_kanselleer);
        Utils.styleButton(this, cancelButton, theme);

        verseGrid.setBackgroundColor(bgColor);

    }


    /**
     * Submits every verse from 1 to n, whatever is selected; with 3 cells it sends [1,2,3].
     */
    public void onAlleVerse(View v) {
        List<Integer> verses = new ArrayList<Integer>();
        for (int i = 0; i < selectedVerses.size(); i++)
            verses.add(i + 1);
        submitVerses(verses);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verse);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Utils.logMessage(getClass().toString(),"onCreate", "getting intent vars");

        Intent intent = getIntent();
        // Missing extras default to -1, and songName to null. These four values identify the song
        // for the database lookup and for SongData.
        songNum = intent.getIntExtra("songNum", -1);
        songType = intent.getIntExtra("songType", -1);
        songName = intent.getStringExtra("songName");
        songId = intent.getIntExtra("song_id", -1);

        vertoonButton = findViewById(R.id.b_verse_vertoon);
        if (creatingSanglys) vertoonButton.setText("Voeg by");


        // A saved map replaces the fresh one, so selections survive recreation and the database is
        // not queried again.
        selectedVerses = new HashMap<Integer, Boolean>();
        if (savedInstanceState != null){
            Utils.logMessage(getClass().toString(),"onCreate", "getting serialized dataSource" );
            selectedVerses = (HashMap<Integer,Boolean>) savedInstanceState.getSerializable("dataSource");
        }else initSelections();

        // Must come after the map is set up, because the button state is computed from it.
        updateVertoonButton();


        verseGrid = findViewById(R.id.verseGridView);
        // Each cell is a 50dp square, converted to pixels.
        verseAdapter = new VerseAdapter(this, Utils.dpToPx(50,this));
        verseGrid.setAdapter( verseAdapter );
        verseGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        verseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Utils.logMessage(getClass().toString(),"onItemClick","clicked item=" + Integer.toString(i));
                verseGrid.setSelection( i );
                // Toggles the flag for the clicked position. notifyDataSetChanged then makes
                // getView recolor the cells, and the button is re-evaluated. getCheckedItemCount,
                // from the grid's own choice mode, is only logged.
                boolean isSelected = selectedVerses.get(i);
                selectedVerses.put(i, !isSelected );
                int num = verseGrid.getCheckedItemCount();
                Utils.logMessage(getClass().toString(),"onItemClick","num items selected=" + Integer.toString( num ));
                verseAdapter.notifyDataSetChanged();
                verseGrid.invalidate();
                updateVertoonButton();
            }
        });


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator( R.drawable.ic_arrow_back_white );
            actionBar.setTitle("Selekteer Verse");
        }
        applyThemeToActionBar();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_selekteer_verse_view, menu);
        return true;
    }


    public void onKanselleer( View v ){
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
        Utils.logMessage(getClass().toString(),"onRestoreInstanceState", "entered");
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState( Bundle state ){
        Utils.logMessage(getClass().toString(),"onSaveInstanceState", "entered");
        super.onSaveInstanceState(state);
        // Stored under the key that onCreate reads back, so a recreated activity keeps the same
        // selections.
        state.putSerializable( "dataSource", selectedVerses );
    }


    public void onVertoon( View v ){
        List<Integer> verses = new ArrayList<Integer>();
        // Collects the one-based numbers of flagged positions in ascending order; {0:true,
        // 1:false, 2:true} gives [1,3].
        for( int i = 0; i < selectedVerses.size(); ++i )
            if( selectedVerses.get( i ) == true ) verses.add( i+1 );
        submitVerses( verses );
    }


    /**
     * Draws one square TextView per map entry, labelled with the one-based verse number and
     * colored by its flag. Cells are addressed only by position, so getItem returns null and
     * getItemId returns 0.
     */
    public class VerseAdapter extends BaseAdapter {
        private Context context;
        int cellSize;


        public VerseAdapter(Context c, int cellSize) {
            context = c;
            this.cellSize = cellSize;
        }


        @Override
        public int getCount() {
            Utils.logMessage(getClass().toString(),"getCount", "count=" + Integer.toString( selectedVerses.size() ));
            return selectedVerses.size();
        }


        @Override
        public Object getItem(int i) {
            return null;
        }


        @Override
        public long getItemId(int i) {
            return 0;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView resultView;
            // Recycled views already have their size and gravity, so only new views are
            // configured.
            if (view == null) {
                resultView = new TextView(context);
                resultView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                resultView.setGravity(Gravity.CENTER);
                resultView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

            } else resultView = (TextView) view;


            Utils.logMessage(getClass().toString(),"getView", "Returning view with text=" + Integer.toString( i+1 ));
            resultView.setText( Integer.toString( i+1 ) );
            int color = 0;
            // Selected cells use the highlight background with the alternate background color for
            // text. Other cells use the button fill with the inverse foreground color for text.
            if( selectedVerses.get( i ) == true ){
                resultView.setBackgroundColor( Utils.getHighlightColor( context, theme));
                color = Utils.getAltBgColor( context, theme );
            }else{
                resultView.setBackgroundColor( Utils.getButtonFillColor( context, theme ));
                color = Utils.getInverseFgColor( context, theme );
            }
            resultView.setTextColor(color);
            return resultView;
        }
    }


}
