/*
 * Exercises the search screens under Robolectric: the advanced search with its three key fields
 * and two kinds of result, its results screen, the keyword search screen, and the hand-off of a
 * tapped hit to the main view. Searches run as AsyncTasks. setUp makes their background part run
 * on the calling thread, and the last two tests swap in a PausedExecutorService so they can act
 * while a search is still pending. Results are read by inflating each list row and joining its two
 * text fields, and notices are read through the shadow dialog records.
 */
package za.org.seldafen.apkliedboek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advanced search from the options page, and the keyword search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The advanced search screen used by key and results. Each test that calls them sets it first.
     */
    private AdvancedSearchActivity search;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.deliverExpansionFile();
        // The searches run in an AsyncTask: run its background part at once, its result on idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void advancedSearchShowsATappedSong() {
        ActivityController<MainViewActivity> main = TestSupport.startMainView();
        ((ListView) main.get().findViewById(R.id.lv_opgawe)).performItemClick(null, 1, 1);
        search = TestSupport.follow(main.get(), AdvancedSearchActivity.class);
        Button song = search.findViewById(R.id.b_lied_soek), verse = search.findViewById(R.id.b_verse_soek);
        // These asserts pin the enabling rule: one filled key enables song search, and a second
        // filled key enables verse search.
        assertFalse(song.isEnabled() || verse.isEnabled());
        key(R.id.et_verse_key_1, "genade");
        assertTrue(song.isEnabled() && !verse.isEnabled());
        key(R.id.et_verse_key_2, "vrede");
        assertTrue(song.isEnabled() && verse.isEnabled());

        // Verse search on genade and vrede keeps only verses holding both. Matching ignores case,
        // since "Genade" counts. Psalm 3 lists verse 2 twice, once for each matching line.
        AdvanceSearchResultsActivity results = results(verse);
        assertEquals(Arrays.asList(
                "Psalm 3 / vers 2: Genade daal neer soos reën\nvers 2: en vrede vul die hart",
                "Psalm 23 / vers 1: sy genade bring vrede uit die hemel"), rows(results));

        ((ListView) results.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // The tapped hit opens a screen that starts the main view and finishes itself at once.
        DisplaySearchedSongActivity display = TestSupport.follow(results, DisplaySearchedSongActivity.class);
        assertTrue(display.isFinishing());
        main.newIntent(shadowOf(display).getNextStartedActivity());
        // Idling lets the main view rebuild its pager from the delivered pages before the count is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(3 + 1, main.get().pager.getAdapter().getCount());
    }

    @Test
    public void advancedSearchKinds() {
        // Built straight from a songType 0 Intent, without passing through the main view.
        search = Robolectric.buildActivity(AdvancedSearchActivity.class, start(AdvancedSearchActivity.class, 0)).setup().get();
        Button song = search.findViewById(R.id.b_lied_soek), verse = search.findViewById(R.id.b_verse_soek);
        // Keys in fields 1 and 3 with field 2 empty still enable verse search, so the number of
        // filled fields matters, not their position.
        key(R.id.et_verse_key_1, "genade");
        key(R.id.et_verse_key_3, "donker");
        assertTrue(verse.isEnabled());
        // Song search finds Psalm 3, where the two words sit in different verses, and its row
        // lists each verse holding a key.
        assertEquals(Arrays.asList("Psalm 3 / vers 1: want die nag is donker en koud\nvers 2: Genade daal neer soos reën"),
                rows(results(song)));

        // No verse holds both words: the notice's Goed goes back to this search screen.
        AdvanceSearchResultsActivity none = results(verse);
        assertEquals(0, rows(none).size());
        // The empty result shows an alert. Its positive button starts the search screen with
        // CLEAR_TOP, which clears the activities above an existing search screen in the task
        // instead of stacking a new one.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent back = shadowOf(none).getNextStartedActivity();
        assertEquals(AdvancedSearchActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The same screen is reused: key fills fields 2 and 3 while field 1 still holds genade, so
        // both searches now use genade, hemel and vrede.
        key(R.id.et_verse_key_2, "hemel");
        key(R.id.et_verse_key_3, "vrede");
        // Only titles are compared for song search, taken from the text before the first " / " of
        // each row.
        assertEquals(Arrays.asList("Psalm 23", "Psalm 51"),
                rows(results(song)).stream().map(row -> row.split(" / ")[0]).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Psalm 23 / vers 1: sy genade bring vrede uit die hemel"), rows(results(verse)));
    }

    @Test
    public void keywordSearch() {
        // songType 3 searches the Gesang songs of the fixture data.
        SearchActivity keyword = Robolectric.buildActivity(SearchActivity.class, start(SearchActivity.class, 3)).setup().get();
        // Idling once after setup finishes any work the screen posted while opening, before typing
        // starts.
        shadowOf(getMainLooper()).idle();
        EditText field = keyword.findViewById(R.id.etSearch);
        field.setText("vrede");
        keyword.findViewById(R.id.b_search).performClick();
        shadowOf(getMainLooper()).idle();
        List<String> hits = Arrays.asList("Gesang 12 / vers 1: oor genade en vrede",
                "Gesang 60 / vers 3: na die donker kom vrede");
        assertEquals(hits, rows(keyword));

        // An empty field searches nothing: the list keeps its songs, and only the progress shows.
        field.setText("");
        keyword.findViewById(R.id.b_search).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(hits, rows(keyword));
        // The latest alert dialog here is the progress, and it is no longer showing once the
        // looper idles.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ((ListView) keyword.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // The third page sent is Gesang 60 verse 3, the verse the tapped hit matched.
        DisplaySearchedSongActivity display = TestSupport.follow(keyword, DisplaySearchedSongActivity.class);
        ArrayList<DataSourceItem> pages = shadowOf(display).getNextStartedActivity().getParcelableArrayListExtra("dataSource");
        assertEquals("Gesang 60 vers 3", pages.get(2).title + " vers " + pages.get(2).version);

        field.setText("sebra");
        keyword.findViewById(R.id.b_search).performClick();
        shadowOf(getMainLooper()).idle();
        // A search with no hits empties the list, unlike the empty field above, and the notice
        // quotes the search word.
        assertEquals(0, rows(keyword).size());
        TextView notice = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Geen resultate gevind vir \"sebra\" nie", notice.getText().toString());
    }

    @Test
    public void resultsTurnedWhileSearchingSearchAgainAndKeepTheScreenOn() {
        // The paused executor holds each search's background part until runAll, so the screen can
        // be recreated mid-search.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // disableAutoLock true is what the final assert checks as FLAG_KEEP_SCREEN_ON. The
        // searchType and keys extras give the search without the search screen.
        Intent intent = start(AdvanceSearchResultsActivity.class, 0).putExtra("disableAutoLock", true)
                .putExtra("searchType", "VERSE").putExtra("keys", new ArrayList<>(Arrays.asList("genade", "vrede")));
        ActivityController<AdvanceSearchResultsActivity> results =
                Robolectric.buildActivity(AdvanceSearchResultsActivity.class, intent).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        // recreate takes the progress dialog down with the old activity. The recreated screen
        // still ends up with two rows once the queued work runs and the looper idles.
        results.recreate();
        assertFalse(progress.isShowing());
        background.runAll();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, rows(results.get()).size());
        assertTrue((results.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void keywordSearchKeepsItsRowsUntilItEndsAndStopsWithTheScreen() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The same keyword screen as in keywordSearch, but its searches wait in the paused
        // executor.
        ActivityController<SearchActivity> controller =
                Robolectric.buildActivity(SearchActivity.class, start(SearchActivity.class, 3)).setup();
        shadowOf(getMainLooper()).idle();
        EditText field = controller.get().findViewById(R.id.etSearch);
        field.setText("vrede");
        controller.get().findViewById(R.id.b_search).performClick();
        // runAll runs the background part, and idling then delivers its result to the list.
        background.runAll();
        shadowOf(getMainLooper()).idle();

        // The list still shows its rows while the next search runs.
        field.setText("sebra");
        controller.get().findViewById(R.id.b_search).performClick();
        background.runAll();
        // For sebra the background part has run but the looper has not idled, so the result is not
        // yet delivered and the two vrede rows remain.
        assertEquals(2, rows(controller.get()).size());
        shadowOf(getMainLooper()).idle();

        // Turned while searching: the dialog goes with the screen.
        controller.get().findViewById(R.id.b_search).performClick();
        // A third search is left queued, with its progress dialog showing, when the screen is
        // recreated.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();
        assertFalse(progress.isShowing());
    }

    private static Intent start(Class<? extends Activity> screen, int songType) {
        // Opens a search screen directly. songType picks the song group, with a fixed theme and
        // disableAutoLock false.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("songType", songType)
                .putExtra("theme", "blackOnWhite").putExtra("disableAutoLock", false);
    }

    private void key(int field, String text) {
        ((EditText) search.findViewById(field)).setText(text);
    }

    private AdvanceSearchResultsActivity results(Button button) {
        // Clicks a search button and follows to the results screen it started. Idling then lets
        // the result, computed at once by setUp's executor, reach the list.
        button.performClick();
        AdvanceSearchResultsActivity results = TestSupport.follow(search, AdvanceSearchResultsActivity.class);
        shadowOf(getMainLooper()).idle();
        return results;
    }

    private static List<String> rows(Activity screen) {
        // Same row reading as the song list's: fresh views joined as text1 / text2, e.g. "Gesang
        // 12 / vers 1: oor genade en vrede".
        ListView list = screen.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        return rows;
    }
}
