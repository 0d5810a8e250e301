/*
 * Follows the expansion download with no file delivered: the main view's question,
 * DownloadViewActivity driving LiedboekDownloaderService by hand under Robolectric, the licence
 * notice the run ends in, and a return that must not ask again. It also feeds download states and
 * progress straight to the screen, and checks that DownloaderReceiver and the screen start the
 * service only while the file is missing.
 */
package za.org.seldafen.apkliedboek;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The expansion download, from the main view's question to the licence notice and back. */
@RunWith(RobolectricTestRunner.class)
public class DownloadViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // No expansion file is delivered here, so a started main view asks to download.
        TestSupport.resetSingletons();
    }

    @Test
    public void jaDownloadsUntilTheLicenceNoticeAndGoedReturnsWithoutAskingAgain() {
        ActivityController<MainViewActivity> main = TestSupport.startMainView();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vraag?", shadowOf(ask).getTitle());
        click(ask);
        Intent toDownload = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DownloadViewActivity.class.getName(), toDownload.getComponent().getClassName());
        // The main view is paused and stopped, as it would be behind the download screen, so it
        // can later be restarted.
        main.pause().stop();

        // onCreate starts the service; onResume connects to it, so it is bound in between.
        ActivityController<DownloadViewActivity> download =
                Robolectric.buildActivity(DownloadViewActivity.class, toDownload).create();
        download.get().findViewById(R.id.buttonResume).performClick();
        // Robolectric records the service start without running it, so the service is built from
        // that intent and given a start command.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<LiedboekDownloaderService> service =
                Robolectric.buildService(LiedboekDownloaderService.class, start).create().startCommand(0, 1);
        // Registers the service's binder so the bind made in onResume connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LiedboekDownloaderService.class), service.get().onBind(start));
        download.start().resume().visible();
        idle();

        // Under the test, the service's run ends in the licence notice rather than a finished
        // file.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NEEM KENNIS", shadowOf(notice).getTitle());
        assertEquals(app.getString(R.string.LicenseIssue), shadowOf(notice).getMessage());
        click(notice);
        Intent back = shadowOf(download.get()).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("FromDownload", false));

        // The main view takes the FromDownload intent, then restarts and resumes like an activity
        // brought back to the front.
        main.newIntent(back).restart().resume();
        idle();
        assertFalse(main.get().mustDownload);
        // The same dialog is still the latest, so no new download question appeared.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void statesSetTheButtonsAndProgressIsShownInMbOrKb() {
        DownloadViewActivity screen = Robolectric.buildActivity(DownloadViewActivity.class).setup().get();

        screen.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        // Downloading enables pause and cancel; paused by request enables only resume.
        assertButtons(screen, true, true, false);
        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        assertButtons(screen, false, false, true);
        screen.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        // Completion alone opens the main view, marked FromDownload.
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("FromDownload", false));

        // Arguments are total bytes, bytes done, milliseconds left and speed: 10485760 and 5242880
        // are 10 and 5 MB of 1048576 bytes, 125500 ms is 125 whole seconds or 2 minutes 5 seconds,
        // and the speed prints as KB/S. The progress bar counts bytes.
        screen.onDownloadProgress(new DownloadProgressInfo(10485760L, 5242880L, 125500L, 12.5f));
        assertEquals("5.00/10.00MB", text(screen, R.id.tv_size));
        assertEquals("2 minutes 5 seconds", text(screen, R.id.tv_time_remaining));
        assertEquals("12.5KB/S", text(screen, R.id.tv_speed));
        assertEquals(5242880, screen.progressBar.getProgress());

        screen.onDownloadProgress(new DownloadProgressInfo(1024000L, 512000L, 61000L, 1f));
        // A total of 1024000 bytes, under one MB, is shown in KB: 512000/1024 is 500.0 and
        // 1024000/1024 is 1000.0, and 61000 ms gives singular units.
        assertEquals("500.0/1000.0KB", text(screen, R.id.tv_size));
        assertEquals("1 minute 1 second", text(screen, R.id.tv_time_remaining));
    }

    @Test
    public void theServiceIsStartedOnlyWhileTheExpansionFileIsMissing() throws Exception {
        // With the file missing, the receiver starts LiedboekDownloaderService.
        new DownloaderReceiver().onReceive(app, new Intent(app, DownloaderReceiver.class));
        assertEquals(LiedboekDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        TestSupport.deliverExpansionFile();
        new DownloaderReceiver().onReceive(app, new Intent(app, DownloaderReceiver.class));
        Robolectric.buildActivity(DownloadViewActivity.class).setup();
        // Once the file is delivered, neither the receiver nor the download screen starts or binds
        // the service.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog) {
        // Idling runs what the click posts to the main looper, such as a started activity or the
        // next dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(DownloadViewActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertButtons(DownloadViewActivity screen, boolean pause, boolean cancel, boolean resume) {
        assertEquals(pause, screen.btnPause.isEnabled());
        assertEquals(cancel, screen.btnCancel.isEnabled());
        assertEquals(resume, screen.btnResume.isEnabled());
    }
}
