/*
 * Covers MainViewActivity under Robolectric: the fresh-install options page and download question,
 * each options row's target screen, verse pages filled from a DataSourceItem intent, their
 * survival through saved state, and the reading settings popup. RecordingWebView replaces
 * WebView's shadow so every script a page receives can be compared in order, and helpers build the
 * Psalm 3 intent, the expected song script, and the touch and dialog actions. Tests that need
 * pages call TestSupport.deliverExpansionFile first so the template can be mounted; the others run
 * without it.
 */
package za.org.seldafen.apkliedboek;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main view, its options list, the verse pages and the reading settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainViewActivityTest.RecordingWebView.class)
public class MainViewActivityTest {

    /** Robolectric's WebView keeps only the last script; this one keeps them all. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Each WebView gets its own shadow, so this list holds one page's scripts.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before calling the base shadow, so getLastEvaluatedJavascript and its
            // callback still work as usual.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The exact setSongText calls the pages for verses 2 and 3 must receive.
     */
    private static final String VERSE_2 = song("Psalm 3 vers 2", "Genade daal neer soos reën",
            "die bome buig laag in die wind", "en vrede vul die hart", "en wag op die aand");
    private static final String VERSE_3 = song("Psalm 3 vers 3", "Die voëls vlieg ver oor die vlakte",
            "die riviere sing hul eie wysie", "ons hou die oes in ons hande", "en dank vir die reën");

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void freshInstallShowsTheOptionsPageAndAsksToDownload() {
        ActivityController<MainViewActivity> controller = TestSupport.startMainView();
        MainViewActivity main = controller.get();
        // Without the file only the options page exists, with one page-indicator dot.
        assertEquals(1, main.pager.getAdapter().getCount());
        assertTrue(main.pager.getChildAt(0) instanceof OpgaweView);
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.pageIndicator)).getChildCount());

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vraag?", shadowOf(question).getTitle());
        assertEquals(main.getString(R.string.AskDownload), shadowOf(question).getMessage());
        // The negative answer closes the question and starts nothing.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(question.isShowing());
        assertTrue(main.pager.getChildAt(0) instanceof OpgaweView);
        assertNull(shadowOf(main).getNextStartedActivity());
        // A mount without the file is reported as failed.
        main.obbManager.mountObb();
        assertEquals(main.getString(R.string.SDCardMissing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A second start asks again, since the file is still missing; the positive answer opens
        // DownloadViewActivity.
        MainViewActivity again = TestSupport.startMainView().get();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(again).getNextStartedActivity();
        assertEquals(DownloadViewActivity.class.getName(), download.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h880dp")
    public void eachOptionsRowOpensItsScreenAndHeadersDoNothing() {
        MainViewActivity main = TestSupport.startMainView().get();
        answer(AlertDialog.BUTTON_NEGATIVE);
        ListView options = main.findViewById(R.id.lv_opgawe);
        // Expected result per row as class, page, songType, theme and disableAutoLock extras; null
        // marks a header row (0, 3 and 7), where nothing starts.
        String[] opens = {
                null,
                "AdvancedSearchActivity null 0 blackOnWhite false",
                "AdvancedSearchActivity null 3 blackOnWhite false",
                null,
                "AgterwerkViewActivity Rubrisering_TOC.html null blackOnWhite false",
                "AgterwerkViewActivity Formuliere_TOC.html null blackOnWhite false",
                "AgterwerkViewActivity Algemene_Belydenisskrifte_TOC.html null blackOnWhite false",
                null,
                "AgterwerkViewActivity About.html null blackOnWhite false",
                "AppSettings null null blackOnWhite false"};
        for (int row = 0; row < opens.length; row++) {
            tap(options, row);
            Intent next = shadowOf(main).getNextStartedActivity();
            // getShortClassName starts with a dot for classes in the app's package, so
            // substring(1) drops it.
            assertEquals("row " + row, opens[row], next == null ? null
                    : next.getComponent().getShortClassName().substring(1) + " "
                    + next.getExtras().get("page") + " " + next.getExtras().get("songType") + " "
                    + next.getExtras().get("theme") + " " + next.getExtras().get("disableAutoLock"));
        }
    }

    @Test
    public void eachVerseOfADataSourceFillsTheMountedTemplate() throws Exception {
        TestSupport.deliverExpansionFile();
        ActivityController<MainViewActivity> controller = TestSupport.startMainView();
        MainViewActivity main = controller.get();
        ObbManager obb = ObbManager.getInstance(main, null);
        assertTrue(obb.isMounted());

        // Two verses give three dots: the options page plus one per verse.
        controller.newIntent(psalm3(2, 3));
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.pageIndicator)).getChildCount());
        String template = "file://" + new File(obb.getMountPath(), "Templates/Template_Verse_Android.html");
        List<List<String>> pages = new ArrayList<>();
        for (WebView web : songWebViews(main)) {
            assertEquals(template, shadowOf(web).getLastLoadedUrl());
            // Each page loads the template URL first and gets its scripts only once the host
            // reports the load finished.
            pages.add(finishLoading(web));
        }
        // Default styling sent after the song text: theme, font, a 20px size and centred text, in
        // this order.
        List<String> style = Arrays.asList("blackOnWhite()", "applyFont(\"Georgia\")",
                "applyFontSize(\"20px\")", "applyTextAllignment(\"center\")");
        assertEquals(2, pages.size());
        assertEquals(VERSE_2, pages.get(0).get(0));
        assertEquals(VERSE_3, pages.get(1).get(0));
        assertEquals(style, pages.get(0).subList(1, 5));
        assertEquals(style, pages.get(1).subList(1, 5));

        assertEquals(0, main.pager.getCurrentItem());
        shadowOf(main).clickMenuItem(android.R.id.home);
        // The up arrow moves the pager from item 0 to item 2, the last of the three pages.
        assertEquals(2, main.pager.getCurrentItem());
    }

    @Test
    public void mainViewRestoredFromItsSavedStateKeepsEveryPage() throws Exception {
        TestSupport.deliverExpansionFile();
        ActivityController<MainViewActivity> controller = TestSupport.startMainView();
        controller.newIntent(psalm3(2, 3));
        Bundle saved = new Bundle();
        // The state is saved after stop and the activity destroyed, as when Android reclaims it.
        controller.pause().stop().saveInstanceState(saved).destroy();
        // Android keeps the saved state as a parcel while the activity is gone.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class)
                .setup(parcel.readBundle(MainViewActivity.class.getClassLoader())).get();
        List<String> texts = new ArrayList<>();
        for (WebView web : songWebViews(main)) {
            texts.add(finishLoading(web).get(0));
        }
        assertEquals(Arrays.asList(VERSE_2, VERSE_3), texts);
    }

    @Test
    public void readingSettingsReachThePagesAndTheNextStart() throws Exception {
        TestSupport.deliverExpansionFile();
        ActivityController<MainViewActivity> controller = TestSupport.startMainView();
        controller.newIntent(psalm3(2, 3));
        MainViewActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_text_settings);
        assertTrue(main.settingsPopup.isShowing());
        View popup = main.settingsPopup.getContentView();
        // One press each for theme, font, size and alignment.
        for (int button : new int[]{R.id.b_whiteonblack, R.id.b_palatino, R.id.b_increase, R.id.b_alignleft}) {
            press(popup.findViewById(button));
        }
        // The size goes from the 20px default to 21px, one pixel per increase.
        List<String> restyled = Arrays.asList("whiteOnBlack()", "applyFont(\"Arial\")",
                "applyFontSize(\"21px\")", "applyTextAllignment(\"left\")");
        for (WebView web : songWebViews(main)) {
            List<String> scripts = scripts(web);
            // Each open page receives the four new settings as its latest scripts, without being
            // loaded again.
            assertEquals(restyled, scripts.subList(scripts.size() - 4, scripts.size()));
        }
        main.settingsPopup.dismiss();

        // A fresh main view reads the saved settings, so its first page gets them right after the
        // song text.
        ActivityController<MainViewActivity> next = TestSupport.startMainView();
        next.newIntent(psalm3(2));
        List<String> scripts = finishLoading(songWebViews(next.get()).get(0));
        assertEquals(restyled, scripts.subList(1, 5));
    }

    @Test
    public void withoutTheFileASongPageStaysEmpty() {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work waits in this executor until runAll, so the test controls when the
        // background step finishes.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainViewActivity> controller = TestSupport.startMainView();
        // Declining the download leaves no file to mount.
        answer(AlertDialog.BUTTON_NEGATIVE);
        controller.newIntent(psalm3(2));
        background.runAll();
        // Idling delivers the background results posted to the main looper.
        shadowOf(getMainLooper()).idle();
        MainViewActivity main = controller.get();
        WebView web = songWebViews(main).get(0);
        // With nothing mounted, the template is never loaded.
        assertNull(shadowOf(web).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.action_text_settings);
        press(main.settingsPopup.getContentView().findViewById(R.id.b_whiteonblack));
        main.settingsPopup.dismiss();
        assertEquals(MainViewActivity.Theme.whiteOnBlack, main.theme);
        // The theme change is kept, but no script goes to a page that has no template.
        assertTrue(scripts(web).isEmpty());
    }

    /** Verses of Psalm 3 as SelekteerVerseViewActivity sends them to the main view. */
    private static Intent psalm3(int... verses) {
        ArrayList<DataSourceItem> items = new ArrayList<>();
        for (int verse : verses) {
            DataSourceItem item = new DataSourceItem(DataSourceItem.ItemType.SONG);
            item.section = 0;
            item.songNumber = 3;
            item.index = 30;
            item.title = "Psalm 3";
            item.version = verse;
            items.add(item);
        }
        Intent intent = new Intent();
        intent.putExtra("isDataSource", true);
        intent.putParcelableArrayListExtra("dataSource", items);
        return intent;
    }

    private static String song(String heading, String... lines) {
        // The \\n in the Java source puts a backslash and an n into the script text, as the page's
        // script call contains them, not a line break.
        StringBuilder text = new StringBuilder("setSongText(\"<h1>" + heading + "</h1>\\n");
        for (String line : lines) {
            text.append("<p>").append(line).append("</p>\\n");
        }
        return text.append("\")").toString();
    }

    private static List<WebView> songWebViews(MainViewActivity main) {
        List<WebView> webViews = new ArrayList<>();
        for (int i = 0; i < main.pager.getChildCount(); i++) {
            // Only SongView children are verse pages; the options page is an OpgaweView and is
            // skipped.
            if (main.pager.getChildAt(i) instanceof SongView) {
                webViews.add(main.pager.getChildAt(i).findViewById(R.id.songWebView));
            }
        }
        return webViews;
    }

    /** The host's call when the template has loaded; gives every script the page was sent. */
    private static List<String> finishLoading(WebView web) {
        // The finished URL is the one last loaded, normally the template.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return scripts(web);
    }

    /** Every script sent to web, in order. */
    static List<String> scripts(WebView web) {
        // The cast holds only while RecordingWebView is the configured shadow, as the @Config on
        // this class and on AgterwerkViewActivityTest sets.
        return ((RecordingWebView) Shadow.extract(web)).scripts;
    }

    /** A finger on the row's middle, as the list's own touch handling sees it. */
    private static void tap(ListView list, int position) {
        // getChildAt counts from the first visible row, hence the offset.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up event 50 ms after the down event at the same spot is a tap the list turns into an
        // item click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling for a second runs the click the list posts after the touch.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void press(View button) {
        // performClick runs the listener even on a disabled view, so the enabled check is what
        // proves the button is usable.
        assertTrue(button.isEnabled());
        button.performClick();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the dialog's dismissal and whatever the answer starts run before the test
        // looks.
        shadowOf(getMainLooper()).idle();
    }
}
