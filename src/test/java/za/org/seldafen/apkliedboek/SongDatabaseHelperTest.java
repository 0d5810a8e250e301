/*
 * Queries the song database helper against its fixture data: the song number range of each group,
 * version counts and names, verse counts and lines, and single-word and multi-key searches. hits
 * flattens search results into title:verse strings. setUp resets the singletons before
 * getInstance, so each test gets a fresh helper.
 */
package za.org.seldafen.apkliedboek;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The song database as the screens join it: the first open copies assets/APKLiedboek.db. */
@RunWith(RobolectricTestRunner.class)
public class SongDatabaseHelperTest {
    private SongDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Fetched after the reset, so this is a new instance for each test.
        db = SongDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Song titles of the hits, one per merged song, with their verse numbers, e.g. "Psalm 3:2". */
    private static List<String> hits(ArrayList<SearchResultItem> results) {
        // Appends each result's verse keys after its title, first with ':' then ','. A verse can
        // repeat, as in "Psalm 3:2,2" below, where verse 2 has a line for each key.
        List<String> out = new ArrayList<>();
        for (SearchResultItem item : results) {
            StringBuilder s = new StringBuilder(item.songTitle);
            String sep = ":";
            for (SearchKeyValuePair verse : item.getVerses()) {
                s.append(sep).append(verse.key);
                sep = ",";
            }
            out.add(s.toString());
        }
        return out;
    }

    @Test
    public void numbersVersionsAndVerses() {
        assertEquals(1, db.getFirstSongNumber(3));
        assertEquals(120, db.getMaxSongNumber(0));
        assertEquals(12, db.getMaxSongNumber(1));
        assertEquals(75, db.getMaxSongNumber(3));

        // Psalm 23: two versions; -1 looks at all of them, an id at that version only.
        assertEquals(2, db.getNumberOfSongVersions(0, 23));
        assertEquals(1, db.getNumberOfSongVersions(0, 24));
        // Across all versions Psalm 23 has three verses, while version 231 alone has two. An
        // unknown song such as 121 gives 0 rather than failing.
        assertEquals(3, db.getMaxVerseNumber(0, 23, -1));
        assertEquals(2, db.getMaxVerseNumber(0, 23, 231));
        assertEquals(1, db.getMaxVerseNumber(0, 1, -1));
        assertEquals(0, db.getMaxVerseNumber(0, 121, -1));
        assertEquals("Psalm 23 (tweede weergawe)", db.getSongName(0, 23, 231));
        assertEquals("Gesang 12", db.getSongName(3, 12, -1));
        assertEquals("", db.getSongName(1, 13, -1));

        // The range is inclusive at both ends. 23 to 23 gives both Psalm 23 versions, 230 first,
        // and 1 to 50 gives 51 rows because Psalm 23 adds a second version.
        ArrayList<ReadingPosition> versions = db.getSongVersions(0, 23, 23);
        assertEquals(2, versions.size());
        assertEquals(230, versions.get(0).songId);
        assertEquals("Psalm 23 (tweede weergawe)", versions.get(1).songName);
        assertEquals(23, versions.get(1).songNumber);
        assertEquals(20, db.getSongVersions(0, 101, 120).size());
        assertEquals(51, db.getSongVersions(0, 1, 50).size());

        assertEquals(Arrays.asList("Die berge staan hoog in die oos", "die bome buig laag in die wind",
                        "ek vind vrede in die skaduwee", "en wag op die aand"),
                db.getLinesForVerse(0, 23, 2, 231));
        // With -1, the verse 2 lines of both versions come back together: 4 from version 231 plus
        // 4 from the other gives 8.
        assertEquals(8, db.getLinesForVerse(0, 23, 2, -1).size());
        assertEquals("Speel 'n vrolike lied", db.getLinesForVerse(3, 12, 1, 30120).get(0));
    }

    @Test
    public void searchForWord() {
        // Each version is its own hit, so Psalm 23 appears twice. With 1 as the last argument,
        // only the Psalm 3 hit is left.
        assertEquals(Arrays.asList("Psalm 3:2", "Psalm 23:1", "Psalm 23 (tweede weergawe):1", "Psalm 51:1"),
                hits(db.searchForWord("genade", 0, -1)));
        assertEquals(Arrays.asList("Gesang 12:1,3"), hits(db.searchForWord("genade", 3, -1)));
        assertEquals(Arrays.asList("Psalm 3:2"), hits(db.searchForWord("genade", 0, 1)));
        // "'n" is matched with its apostrophe as part of the word.
        assertEquals(Arrays.asList("Gesang 12:1", "Gesang 60:2"), hits(db.searchForWord("'n", 3, -1)));
        assertTrue(db.searchForWord("nagtegaal", 0, -1).isEmpty());
    }

    @Test
    public void advanceSearch() {
        Utils.ContentKind verse = Utils.ContentKind.VERSE;
        Utils.ContentKind song = Utils.ContentKind.SONG;
        ArrayList<String> two = new ArrayList<>(Arrays.asList("genade", "vrede"));
        ArrayList<String> three = new ArrayList<>(Arrays.asList("genade", "vrede", "hemel"));

        // Verse search wants the keys in one verse; song search anywhere in the song.
        assertEquals(Arrays.asList("Psalm 3:2,2", "Psalm 23:1"), hits(db.advanceSearch(two, 0, verse, -1)));
        assertEquals(Arrays.asList("Psalm 3:2,2", "Psalm 23:1", "Psalm 23 (tweede weergawe):1,2",
                "Psalm 51:1,2"), hits(db.advanceSearch(two, 0, song, -1)));
        // Adding hemel narrows verse search to Psalm 23 verse 1, where all three words meet, while
        // song search still finds Psalm 51 across three verses.
        assertEquals(Arrays.asList("Psalm 23:1"), hits(db.advanceSearch(three, 0, verse, -1)));
        assertEquals(Arrays.asList("Psalm 23:1,3", "Psalm 51:1,2,3"), hits(db.advanceSearch(three, 0, song, -1)));
        assertEquals(Arrays.asList("Gesang 12:1,3"), hits(db.advanceSearch(three, 3, song, -1)));
        assertEquals(Arrays.asList("Gesang 12:1"),
                hits(db.advanceSearch(new ArrayList<>(Arrays.asList("'n", "lied")), 3, verse, -1)));

        // donker and genade share Psalm 3, but not one verse of it.
        ArrayList<String> apart = new ArrayList<>(Arrays.asList("donker", "genade"));
        assertTrue(db.advanceSearch(apart, 0, verse, -1).isEmpty());
        assertEquals(Arrays.asList("Psalm 3:1,2"), hits(db.advanceSearch(apart, 0, song, -1)));
    }
}
