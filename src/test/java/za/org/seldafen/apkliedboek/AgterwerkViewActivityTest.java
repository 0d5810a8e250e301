/*
 * Drives AgterwerkViewActivity through the main view's options list under Robolectric, with
 * RecordingWebView shadowing WebView so every script sent to a page can be checked. One test
 * follows the theme, font and size from the page's settings popup back to the main view and into a
 * reopened page; the other follows the search action mode on a content page. Each test starts from
 * reset singletons and a delivered expansion file, so pages load from the mounted folder.
 */
package za.org.seldafen.apkliedboek;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A back-matter page opened from the options list, its search bar, its settings and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainViewActivityTest.RecordingWebView.class)
public class AgterwerkViewActivityTest {
    private ActivityController<MainViewActivity> main;
    private String folder;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.deliverExpansionFile();
        main = TestSupport.startMainView();
        // Base URL of the back-matter pages inside the mounted expansion file, ending in a slash
        // so a file name can be appended.
        folder = "file://" + new File(ObbManager.getInstance(main.get(), null).getMountPath(), "Agterwerk") + "/";
    }

    @Test
    public void pageTakesItsSettingsAndBackBringsTheThemeHome() {
        // Row 8 of the options list opens About.html.
        AgterwerkViewActivity page = openRow(8);
        WebView web = page.findViewById(R.id.agterwerk_webView);
        assertEquals(folder + "About.html", shadowOf(web).getLastLoadedUrl());
        finishLoading(web, folder + "About.html");
        // After loading, the page gets theme, font and size in that order, starting from the
        // defaults.
        assertEquals(Arrays.asList("blackOnWhite()", "applyFont(\"Georgia\")", "applyFontSize(\"16px\")"),
                MainViewActivityTest.scripts(web));

        shadowOf(page).clickMenuItem(R.id.action_text_settings);
        View popup = page.settingsPopup.getContentView();
        for (int button : new int[]{R.id.b_sepia, R.id.b_palatino, R.id.b_increase}) {
            press(popup.findViewById(button));
        }
        List<String> all = MainViewActivityTest.scripts(web);
        // Only the last three scripts are compared: each press adds one, and the size goes up by
        // one pixel, from 16px to 17px.
        assertEquals(Arrays.asList("sepia()", "applyFont(\"Arial\")", "applyFontSize(\"17px\")"),
                all.subList(all.size() - 3, all.size()));
        page.settingsPopup.dismiss();

        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromAgterwerk", false));
        main.newIntent(back);
        // The intent marked fromAgterwerk carries the sepia theme back to the main view.
        assertEquals(MainViewActivity.Theme.sepia, main.get().theme);

        WebView again = openRow(8).findViewById(R.id.agterwerk_webView);
        finishLoading(again, folder + "About.html");
        // The reopened page starts from the new settings, so its first three scripts match the
        // pressed ones.
        assertEquals(Arrays.asList("sepia()", "applyFont(\"Arial\")", "applyFontSize(\"17px\")"), MainViewActivityTest.scripts(again));
    }

    @Test
    public void searchBarOnAContentPageFindsAndCounts() {
        AgterwerkViewActivity page = openRow(5);
        WebView web = page.findViewById(R.id.agterwerk_webView);
        finishLoading(web, folder + "Formuliere_TOC.html");
        // A table-of-contents page leaves search disabled; a content page loaded in the same
        // WebView enables it.
        assertFalse(searchItem(page).isEnabled());

        String content = folder + "Formuliere_Doop.html";
        // Returning false means the WebView loads the content link itself, which the test then
        // does by hand.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, content));
        web.loadUrl(content);
        finishLoading(web, content);
        assertTrue(searchItem(page).isEnabled());

        shadowOf(page).clickMenuItem(R.id.action_search);
        EditText term = page.actionMode.getCustomView().findViewById(R.id.editTextSearch);
        TextView count = page.actionMode.getCustomView().findViewById(R.id.search_label);
        term.setText("genade");
        term.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("findit(\"genade\")", shadowOf(web).getLastEvaluatedJavascript());
        // The script's result arrives as a quoted JSON string; "1;3" is shown as 1/3, the current
        // match over the total.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1;3\"");
        assertEquals("1/3", count.getText().toString());

        press(page.actionMode.getCustomView().findViewById(R.id.action_next));
        assertEquals("findit(\"genade\")", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"2;3\"");
        assertEquals("2/3", count.getText().toString());
        press(page.actionMode.getCustomView().findViewById(R.id.action_prev));
        // The previous button uses findprev, while next repeats findit.
        assertEquals("findprev(\"genade\")", shadowOf(web).getLastEvaluatedJavascript());

        page.actionMode.finish();
        assertEquals("done()", shadowOf(web).getLastEvaluatedJavascript());
    }

    private AgterwerkViewActivity openRow(int row) {
        ListView options = main.get().findViewById(R.id.lv_opgawe);
        // The row's own child view is passed, so the row must already be laid out.
        options.performItemClick(options.getChildAt(row), row, row);
        return TestSupport.follow(main.get(), AgterwerkViewActivity.class);
    }

    /** The host's call when a page has loaded; the page asks for its menu again. */
    private static void finishLoading(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Idling runs the menu rebuild posted to the main looper, so searchItem reflects the newly
        // loaded page.
        shadowOf(getMainLooper()).idle();
    }

    private static MenuItem searchItem(AgterwerkViewActivity page) {
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private static void press(View button) {
        // The enabled check matters because performClick runs the listener even on a disabled
        // view.
        assertTrue(button.isEnabled());
        button.performClick();
    }
}
