package za.org.seldafen.apkliedboek;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the host's part (storage, the expansion file) and moving between screens. */
final class TestSupport {
    private TestSupport() {
    }

    /** The app's singletons outlive a test's application; each test starts with fresh ones. */
    static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{ObbManager.class, SongDatabaseHelper.class}) {
            // Found by name, so renaming the "instance" field breaks every test with
            // NoSuchFieldException.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so there is no target object.
            instance.set(null, null);
        }
        // Each test starts with mounted storage, whatever the previous test set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Puts the expansion file where Play installs it, with the size ObbManager expects. */
    static File deliverExpansionFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/za.org.seldafen.apkliedboek");
        dir.mkdirs();
        // The name and size must match what ObbManager looks for. Under an exact-size check, one
        // byte more or less counts as no file.
        File obb = new File(dir, "main.16.za.org.seldafen.apkliedboek.obb");
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // Only the length matters: setLength gives a file of that size without writing any
            // content.
            file.setLength(4764729L);
        }
        return obb;
    }

    /** MainViewActivity started as the launcher starts it, with what it posts to the main looper run. */
    static ActivityController<MainViewActivity> startMainView() {
        ActivityController<MainViewActivity> main = Robolectric.buildActivity(MainViewActivity.class).setup();
        // Runs what the activity posted while starting, such as a listener callback, before the
        // test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The next activity that from started, which must be of type next, created and resumed. */
    static <T extends Activity> T follow(Activity from, Class<T> next) {
        // The intent is taken off the queue, so calling again on the same activity gives the next
        // started one, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // Built from the intent itself, so its extras reach the new activity.
        return Robolectric.buildActivity(next, intent).setup().get();
    }
}
