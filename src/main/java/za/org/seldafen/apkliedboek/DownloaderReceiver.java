/*
 * Hands each system broadcast to the expansion downloader library, which starts
 * LiedboekDownloaderService only if a download still has to run. A NameNotFoundException from that
 * check is logged and not rethrown, so the broadcast ends quietly.
 */
package za.org.seldafen.apkliedboek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Download receiver called by the system. This class is used in combination with
 * {@link LiedboekDownloaderService}.
 */
public class DownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, LiedboekDownloaderService.class);
        } catch (PackageManager.NameNotFoundException exception) {
            Utils.logMessage(this.getClass().toString(), "onReceive", exception.getMessage());
        }
    }
}
