/*
 * Tests both ways of choosing songs: walking number blocks to a version list and a verse grid, and
 * typing a number into a field per song group. Each route ends with an Intent to the main view
 * carrying DataSourceItem pages. shown flattens these into strings and, when given a main view,
 * delivers them and checks that the pager holds the page count plus one. Screens are built either
 * from the main view, to follow real navigation, or directly with a songType 0 Intent. Only the
 * two tests that call mainView deliver the expansion file.
 */
package za.org.seldafen.apkliedboek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing songs: by range (LiedKeuse2Activity) and by number (LiedKeuseViewActivity). */
@RunWith(RobolectricTestRunner.class)
public class SongChoiceTest {
    @Before
    public void setUp() throws Exception {
        // Only singletons are reset here; the expansion file is delivered per test through
        // mainView.
        TestSupport.resetSingletons();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // songType 0 starts the choice in the Psalms, and setup runs the screen through create,
        // start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("songType", 0).putExtra("theme", "blackOnWhite").putExtra("disableAutoLock", false);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the row whose label (a block's range or a version's title) reads label. */
    private static void tap(Activity screen, int listId, String label) {
        // Rows are either OpgaweItem (the block list) or ReadingPosition (the version list). The
        // label is compared exactly, and a missing label fails the test rather than tapping
        // nothing.
        ListView list = screen.findViewById(listId);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String text = item instanceof OpgaweItem ? ((OpgaweItem) item).label : ((ReadingPosition) item).songName;
            if (text.equals(label)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void tapVerse(SelekteerVerseViewActivity screen, int verse) {
        AdapterView<?> grid = screen.findViewById(R.id.verseGridView);
        // Verse numbers are one-based and grid positions zero-based, so verse 1 clicks position 0
        // with the grid's child at that position.
        grid.performItemClick(grid.getChildAt(verse - 1), verse - 1, 0);
    }

    /** The pages sent to the main view, as "title type/number/id:verse"; main (if given) receives them. */
    private static List<String> shown(Activity screen, ActivityController<MainViewActivity> main) {
        // Checks that the Intent targets the main view with isDataSource set. Each page is
        // rendered as title section/songNumber/index:version, e.g. "Psalm 4 0/4/40:1".
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isDataSource", false));
        ArrayList<DataSourceItem> items = intent.getParcelableArrayListExtra("dataSource");
        List<String> out = new ArrayList<>();
        for (DataSourceItem item : items) out.add(item.title + " " + item.section + "/" + item.songNumber + "/" + item.index + ":" + item.version);
        if (main != null) {
            // newIntent delivers the pages as a running main view receives them, and the pager
            // then holds one page more than the items.
            main.newIntent(intent);
            ViewPager pager = main.get().findViewById(R.id.pager);
            assertEquals(items.size() + 1, pager.getAdapter().getCount());
        }
        return out;
    }

    /** The main view with its expansion file mounted, so its song pages load at once. */
    private static ActivityController<MainViewActivity> mainView() throws Exception {
        // The file is delivered before startMainView, so the main view can find it when it starts.
        TestSupport.deliverExpansionFile();
        return TestSupport.startMainView();
    }

    @Test
    public void chooseByRange() throws Exception {
        ActivityController<MainViewActivity> main = mainView();
        main.get().findViewById(R.id.action_lied_keuse).performClick();
        // The main view's lied keuse button opens the block list.
        LiedKeuse2Activity ranges = TestSupport.follow(main.get(), LiedKeuse2Activity.class);

        ListView list = ranges.findViewById(R.id.lv_song_opgawe);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((OpgaweItem) list.getAdapter().getItem(i)).label);
            // Every row is checked: rows 0 and 4 are the group headings and are disabled, and each
            // other row is a number block.
            assertEquals(i != 0 && i != 4, list.getAdapter().isEnabled(i));
        }
        assertEquals(Arrays.asList("Psalms:", "1 - 50", "51 - 100", "101 - 120", "Gesange:", "1 - 50", "51 - 75"),
                labels);

        // Block 1 - 50, version Psalm 4, then verses 1 and 3 give one page per chosen verse, each
        // with section 0, number 4 and index 40.
        tap(ranges, R.id.lv_song_opgawe, "1 - 50");
        SelekteerWeergaweViewActivity versions = TestSupport.follow(ranges, SelekteerWeergaweViewActivity.class);
        tap(versions, R.id.lv_weergawes, "Psalm 4");
        SelekteerVerseViewActivity verses = TestSupport.follow(versions, SelekteerVerseViewActivity.class);
        tapVerse(verses, 1);
        tapVerse(verses, 3);
        verses.findViewById(R.id.b_verse_vertoon).performClick();
        assertEquals(Arrays.asList("Psalm 4 0/4/40:1", "Psalm 4 0/4/40:3"), shown(verses, main));
    }

    @Test
    public void rangeBranches() {
        LiedKeuse2Activity ranges = start(LiedKeuse2Activity.class);
        tap(ranges, R.id.lv_song_opgawe, "101 - 120");
        // peek leaves the Intent queued, so follow can still start the version screen from it. The
        // block's bounds travel as songMin and songMax.
        Intent block = shadowOf(ranges).peekNextStartedActivity();
        assertEquals(101, block.getIntExtra("songMin", 0));
        assertEquals(120, block.getIntExtra("songMax", 0));
        assertEquals(0, block.getIntExtra("songType", -1));
        SelekteerWeergaweViewActivity versions = TestSupport.follow(ranges, SelekteerWeergaweViewActivity.class);
        assertEquals(20, ((ListView) versions.findViewById(R.id.lv_weergawes)).getAdapter().getCount());

        // A one-verse song skips the verse grid.
        tap(versions, R.id.lv_weergawes, "Psalm 101");
        // Passing null leaves the main view out, so this test needs no expansion file.
        assertEquals(Arrays.asList("Psalm 101 0/101/1010:1"), shown(versions, null));

        tap(versions, R.id.lv_weergawes, "Psalm 104");
        SelekteerVerseViewActivity verses = TestSupport.follow(versions, SelekteerVerseViewActivity.class);
        // Psalm 104's grid has four cells. The show button is on only while some verse is
        // selected, so a second tap on verse 2 deselects it and turns show off again.
        assertEquals(4, ((GridView) verses.findViewById(R.id.verseGridView)).getAdapter().getCount());
        assertFalse(verses.findViewById(R.id.b_verse_vertoon).isEnabled());
        tapVerse(verses, 2);
        assertTrue(verses.findViewById(R.id.b_verse_vertoon).isEnabled());
        tapVerse(verses, 2);
        assertFalse(verses.findViewById(R.id.b_verse_vertoon).isEnabled());
        // All-verses needs no selection and sends every verse in order.
        verses.findViewById(R.id.b_alle_verse).performClick();
        assertEquals(Arrays.asList("Psalm 104 0/104/1040:1", "Psalm 104 0/104/1040:2",
                "Psalm 104 0/104/1040:3", "Psalm 104 0/104/1040:4"), shown(verses, null));

        verses.findViewById(R.id.b_kanselleer).performClick();
        // Cancel starts an Intent with Cancel true instead of one with pages.
        assertTrue(shadowOf(verses).getNextStartedActivity().getBooleanExtra("Cancel", false));
    }

    private static void enter(LiedKeuseViewActivity screen, int field, String number) {
        // Focuses the field, types the number and presses buttonVertoon. The field used sets the
        // song group: the psalm field gives section 0 and the skrifberyming field section 1.
        EditText text = screen.findViewById(field);
        text.requestFocus();
        text.setText(number);
        screen.findViewById(R.id.buttonVertoon).performClick();
    }

    private static void assertWarning(LiedKeuseViewActivity screen, String title) {
        // Checks the latest alert's title, dismisses it with its positive button, and confirms
        // that nothing was started, so a bad entry keeps the user on this screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void songByNumber() throws Exception {
        ActivityController<MainViewActivity> main = mainView();
        LiedKeuseViewActivity choice = start(LiedKeuseViewActivity.class);
        enter(choice, R.id.ed_psalm_number, "23");
        // A typed number becomes a one-number range, with songMin equal to songMax.
        Intent range = shadowOf(choice).peekNextStartedActivity();
        assertEquals(23, range.getIntExtra("songMin", 0));
        assertEquals(23, range.getIntExtra("songMax", 0));
        SelekteerWeergaweViewActivity versions = TestSupport.follow(choice, SelekteerWeergaweViewActivity.class);
        ListView list = versions.findViewById(R.id.lv_weergawes);
        // Psalm 23 has two versions, so the version list is shown, with the plain title first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Psalm 23", ((ReadingPosition) list.getAdapter().getItem(0)).songName);

        tap(versions, R.id.lv_weergawes, "Psalm 23 (tweede weergawe)");
        SelekteerVerseViewActivity verses = TestSupport.follow(versions, SelekteerVerseViewActivity.class);
        verses.findViewById(R.id.b_alle_verse).performClick();
        // The second version's id, 231, is carried as the page index of both of its verses.
        assertEquals(Arrays.asList("Psalm 23 (tweede weergawe) 0/23/231:1",
                "Psalm 23 (tweede weergawe) 0/23/231:2"),
                shown(verses, main));
    }

    @Test
    public void songByNumberBranches() {
        LiedKeuseViewActivity choice = start(LiedKeuseViewActivity.class);
        // 121 and 13 lie past the highest numbers of their groups and give Ongeldige keuse. "12x"
        // is not a number and gives WAARSKUWING.
        enter(choice, R.id.ed_psalm_number, "121");
        assertWarning(choice, "Ongeldige keuse");
        enter(choice, R.id.ed_skrifberyming_number, "13");
        assertWarning(choice, "Ongeldige keuse");
        enter(choice, R.id.ed_psalm_number, "12x");
        assertWarning(choice, "WAARSKUWING");

        enter(choice, R.id.ed_psalm_number, "5");
        // Psalm 5 has one version and one verse, so both the version screen and the grid are
        // skipped. The page index is -1, the value the database calls take for no particular
        // version.
        assertEquals(Arrays.asList("Psalm 5 0/5/-1:1"), shown(choice, null));

        enter(choice, R.id.ed_skrifberyming_number, "2");
        // Skrifberyming 2 has two verses, so the grid opens straight from the number screen, again
        // with index -1.
        SelekteerVerseViewActivity verses = TestSupport.follow(choice, SelekteerVerseViewActivity.class);
        assertEquals(2, ((GridView) verses.findViewById(R.id.verseGridView)).getAdapter().getCount());
        verses.findViewById(R.id.b_alle_verse).performClick();
        assertEquals(Arrays.asList("Skrifberyming 2 1/2/-1:1", "Skrifberyming 2 1/2/-1:2"), shown(verses, null));
    }
}
