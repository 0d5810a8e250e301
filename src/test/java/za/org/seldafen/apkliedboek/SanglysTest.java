/*
 * Drives the song-list screen under Robolectric. Each test opens the screen from the main view's
 * menu. It then fills the list by walking the chooser screens and handing their result Intent back
 * through newIntent. Rows are edited through the long-press action mode. setUp resets the shared
 * singletons and delivers the expansion file, in that order, before it starts the main view. Rows
 * are read back by inflating each adapter view and joining its two text fields, so the assertions
 * compare what the screen shows.
 */
package za.org.seldafen.apkliedboek;

import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song list (sanglys), built through the song chooser and shown in the main view. */
@RunWith(RobolectricTestRunner.class)
public class SanglysTest {
    /**
     * The main view started in setUp. openSanglys launches the list from its menu, and the first
     * test feeds the list's show Intent back into it.
     */
    private ActivityController<MainViewActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.deliverExpansionFile();
        main = TestSupport.startMainView();
    }

    @Test
    public void addMoveAndShowTwoSongs() {
        ActivityController<SanglysViewActivity> list = openSanglys();
        SanglysViewActivity sanglys = list.get();
        // With no songs chosen, the show button starts disabled.
        assertFalse(sanglys.findViewById(R.id.b_sanglys_vertoon).isEnabled());

        // Psalm 3 with grid cells 0 and 2 gives verses 1 and 3. Psalm 1 is picked with no cells,
        // so choose returns the version screen's own Intent for its single verse.
        list.newIntent(choose(sanglys, "Psalm 3", 0, 2));
        list.newIntent(choose(sanglys, "Psalm 1"));
        ListView rows = sanglys.findViewById(R.id.lv_sanglys);
        // The second song joins at the end, so rows keep the order in which songs were added.
        assertEquals(Arrays.asList("Psalm 3 / Verse:  1, 3", "Psalm 1 / Vers: 1"), rows(rows));

        // A long press on row 0 starts the action mode, whose menu moves or deletes the selected
        // row. Up is off for the first row and down is off for the last.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        Menu edit = sanglys.actionMode.getMenu();
        assertFalse(edit.findItem(R.id.action_up).isEnabled());
        assertTrue(edit.findItem(R.id.action_down).isEnabled());
        // Moving row 0 down swaps the two songs, and the selection follows to row 1, which flips
        // both enable states.
        edit.performIdentifierAction(R.id.action_down, 0);
        assertEquals(Arrays.asList("Psalm 1 / Vers: 1", "Psalm 3 / Verse:  1, 3"), rows(rows));
        assertTrue(edit.findItem(R.id.action_up).isEnabled());
        assertFalse(edit.findItem(R.id.action_down).isEnabled());

        // Show sends one page per chosen verse, in list order: Psalm 1 verse 1, then Psalm 3
        // verses 1 and 3. The index is the version's id, e.g. 10 for Psalm 1 and 30 for Psalm 3.
        sanglys.findViewById(R.id.b_sanglys_vertoon).performClick();
        Intent show = shadowOf(sanglys).getNextStartedActivity();
        List<String> pages = new ArrayList<>();
        for (DataSourceItem item : show.<DataSourceItem>getParcelableArrayListExtra("dataSource")) {
            pages.add(item.title + " " + item.version + " #" + item.index);
        }
        assertEquals(Arrays.asList("Psalm 1 1 #10", "Psalm 3 1 #30", "Psalm 3 3 #30"), pages);
        // Idling after newIntent lets the main view rebuild its pager. It ends with one page more
        // than the three verses sent.
        main.newIntent(show);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, main.get().pager.getAdapter().getCount());
    }

    @Test
    public void cancelKeepDeleteAndLeave() {
        ActivityController<SanglysViewActivity> list = openSanglys();
        // Starts the list with a single song, Psalm 1, whose one verse is chosen without the grid.
        list.newIntent(choose(list.get(), "Psalm 1"));

        // Kanselleer in the chooser comes back without a song; a recreated screen keeps the list.
        shadowOf(list.get()).clickMenuItem(R.id.action_addSong);
        TestSupport.follow(list.get(), LiedKeuse2Activity.class).findViewById(R.id.b_kanselleer).performClick();
        // The Intent the chooser started on cancel is delivered back to the list, and no alert
        // dialog appears for it.
        list.newIntent(shadowOf(list.get()).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        list.recreate();
        // recreate replaces the activity instance, so the activity and its list view are fetched
        // again from the controller.
        SanglysViewActivity sanglys = list.get();
        ListView rows = sanglys.findViewById(R.id.lv_sanglys);
        assertEquals(Arrays.asList("Psalm 1 / Vers: 1"), rows(rows));
        assertTrue(sanglys.findViewById(R.id.b_sanglys_vertoon).isEnabled());

        // A single song cannot move; deleting it leaves nothing to show.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        // The menu comes from the new activity's actionMode field, since the long press ran on the
        // recreated screen.
        Menu edit = sanglys.actionMode.getMenu();
        assertFalse(edit.findItem(R.id.action_up).isEnabled());
        assertFalse(edit.findItem(R.id.action_down).isEnabled());
        edit.performIdentifierAction(R.id.action_delete, 0);
        // Deleting leaves an empty adapter, and show is disabled again, as at the start of the
        // first test.
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(sanglys.findViewById(R.id.b_sanglys_vertoon).isEnabled());

        sanglys.findViewById(R.id.b_kanselleer).performClick();
        Intent back = shadowOf(sanglys).getNextStartedActivity();
        // Kanselleer on the list screen starts the main view with the Cancel extra true. The false
        // default in getBooleanExtra makes the check fail if the extra is absent.
        assertEquals(MainViewActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("Cancel", false));
    }

    private ActivityController<SanglysViewActivity> openSanglys() {
        // Clicks the main view's song-list item, takes the Intent it started, and builds the list
        // screen from it with setup (create, start, resume). Idling the main looper runs posted
        // work before the test reads the views.
        shadowOf(main.get()).clickMenuItem(R.id.action_sanglys);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<SanglysViewActivity> list = Robolectric.buildActivity(SanglysViewActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return list;
    }

    /** Picks song in the block Psalms 1-50 and, when it has several verses, the given grid cells. */
    private static Intent choose(SanglysViewActivity sanglys, String song, int... cells) {
        // Each call opens a fresh chooser from the list's add-song item and walks it block,
        // version, then verses. The Intent the last screen started is returned for the caller to
        // pass to the list with newIntent.
        shadowOf(sanglys).clickMenuItem(R.id.action_addSong);
        LiedKeuse2Activity blocks = TestSupport.follow(sanglys, LiedKeuse2Activity.class);
        ((ListView) blocks.findViewById(R.id.lv_song_opgawe)).performItemClick(null, 1, 1);
        // The block click at position 1 opens this version screen; row 0 of the block list is the
        // Psalms heading.
        SelekteerWeergaweViewActivity versions = TestSupport.follow(blocks, SelekteerWeergaweViewActivity.class);
        ListView list = versions.findViewById(R.id.lv_weergawes);
        // Names are compared with equals, not as a prefix, so "Psalm 1" does not also match a name
        // such as "Psalm 10".
        for (int i = 0; i < list.getCount(); i++) {
            if (((ReadingPosition) list.getItemAtPosition(i)).songName.equals(song)) {
                list.performItemClick(null, i, i);
            }
        }
        // With no cells, the version screen starts the next screen itself, as it does for a
        // one-verse song, so its Intent is returned directly.
        if (cells.length == 0) {
            return shadowOf(versions).getNextStartedActivity();
        }
        // Otherwise the verse grid opens. Cells are zero-based, so cell 0 is verse 1 and cell 2 is
        // verse 3.
        SelekteerVerseViewActivity verses = TestSupport.follow(versions, SelekteerVerseViewActivity.class);
        GridView grid = verses.findViewById(R.id.verseGridView);
        for (int cell : cells) {
            grid.performItemClick(null, cell, cell);
        }
        Button add = verses.findViewById(R.id.b_verse_vertoon);
        // Pins the label the grid's button carries when the grid is reached from the list screen.
        assertEquals("Voeg by", add.getText().toString());
        add.performClick();
        return shadowOf(verses).getNextStartedActivity();
    }

    /**
     * getView gets a null convertView, so every row is freshly inflated. text1 and text2 are
     * joined with " / ", e.g. "Psalm 1 / Vers: 1".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        return rows;
    }
}
