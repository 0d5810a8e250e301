package za.org.seldafen.apkliedboek;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: does the host's part (Android's, here Robolectric's) and no more. It launches
 * MainViewActivity as a fresh install sees it, writes a picture of the window to
 * target/start.png and prints the question the app asks. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Set before the activity is built, so it finds mounted storage from its first lifecycle
        // step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainViewActivity activity = Robolectric.setupActivity(MainViewActivity.class);
        // Runs main-looper work posted with a delay of up to 200 ms, so callbacks and dialogs
        // shown after start are in place before the picture is taken.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a width or height of 0, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Without a target folder, FileOutputStream
        // throws FileNotFoundException.
        File picture = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the main view: " + picture);

        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // This is null when the app showed no dialog, and then nothing is printed.
        if (question != null) {
            TextView message = question.findViewById(android.R.id.message);
            System.out.println("The app asks: " + shadowOf(question).getTitle() + " " + message.getText());
        }
    }
}
