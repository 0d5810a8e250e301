/*
 * Turns a song number and type read from the intent into one SONG page per verse, passes the list
 * to openDataSource, then finishes so this screen closes straight away.
 */
package za.org.seldafen.apkliedboek;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Shows a song found by a search: every verse of that song number and type becomes one page of
 * the main view.
 */
public class DisplaySearchedSongActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int songNum = intent.getIntExtra("songNum", -1);
        int songType = intent.getIntExtra("songType", -1);

        SongDatabaseHelper db = SongDatabaseHelper.getInstance(this);
        String songName = db.getSongName(songType, songNum, -1);
        int numVerses = db.getMaxVerseNumber(songType, songNum, -1);

        ArrayList<DataSourceItem> dataSource = new ArrayList<DataSourceItem>();
        // Verses are numbered from 1 up to the highest verse number, so a song with three verses
        // gets versions 1, 2 and 3; if the database reports 0 the list is empty.
        for (int verse = 1; verse <= numVerses; verse++) {
            DataSourceItem item = new DataSourceItem(DataSourceItem.ItemType.SONG);
            item.section = songType;
            item.songNumber = songNum;
            item.index = -1;
            item.title = songName;
            item.version = verse;
            dataSource.add(item);
        }
        openDataSource(dataSource);
        finish();
    }
}
