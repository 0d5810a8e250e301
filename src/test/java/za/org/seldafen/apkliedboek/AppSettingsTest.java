/*
 * Checks the screen-lock checkbox end to end: toggling it in AppSettings, returning by the back
 * key or the up arrow, and the FLAG_KEEP_SCREEN_ON bit on the main view's window, both on the view
 * that gets the returning intent and on a freshly started one that must read the saved preference.
 */
package za.org.seldafen.apkliedboek;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen lock choice, from the options page to the main view's window. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.deliverExpansionFile();
    }

    @Test
    public void keepScreenOnReachesTheMainView() {
        ActivityController<MainViewActivity> main = TestSupport.startMainView();
        // A fresh install keeps the screen lock on, so the flag is clear and the box unchecked.
        assertFalse(keepsScreenOn(main.get()));
        AppSettings settings = openSettings(main.get());
        CheckBox choice = settings.findViewById(R.id.cb_disableAutoLock);
        assertFalse(choice.isChecked());
        choice.performClick();
        settings.onBackPressed();

        Intent back = shadowOf(settings).getNextStartedActivity();
        assertTrue(settings.isFinishing());
        assertTrue(back.getBooleanExtra("fromAppSettings", false));
        // The extra carries the new value itself, not just a note that the settings changed.
        assertTrue(back.getBooleanExtra("disableAutoLock", false));
        main.newIntent(back);
        assertTrue(keepsScreenOn(main.get()));
        // A new main view reads the stored preference, so the choice outlives the intent.
        assertTrue(keepsScreenOn(TestSupport.startMainView().get()));
    }

    @Test
    public void turningItOffWithTheUpArrow() {
        ActivityController<MainViewActivity> main = TestSupport.startMainView();
        // This first settings screen is left without returning, so only the stored preference
        // carries the choice to the second main view.
        openSettings(main.get()).findViewById(R.id.cb_disableAutoLock).performClick();
        ActivityController<MainViewActivity> again = TestSupport.startMainView();
        AppSettings settings = openSettings(again.get());
        CheckBox choice = settings.findViewById(R.id.cb_disableAutoLock);
        assertTrue(choice.isChecked());
        choice.performClick();
        // The up arrow is fed in as a home menu item, the same path the action bar takes.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        again.newIntent(shadowOf(settings).getNextStartedActivity());
        assertFalse(keepsScreenOn(again.get()));
        assertFalse(keepsScreenOn(TestSupport.startMainView().get()));
    }

    /** Taps "Skerm-sluit", row 9 of the options page. */
    private static AppSettings openSettings(MainViewActivity main) {
        ListView options = main.findViewById(R.id.lv_opgawe);
        // The row view is built straight from the adapter to check its label, since
        // performItemClick below gets no view.
        TextView row = options.getAdapter().getView(9, null, options).findViewById(R.id.text1);
        assertEquals("Skerm-sluit", row.getText().toString());
        options.performItemClick(null, 9, 9);
        return TestSupport.follow(main, AppSettings.class);
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }
}
