// Stand-in for Helpers of the expansion-file downloader library
// (package com.google.android.vending.expansion.downloader), written from this app's callers.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.expansion.downloader.library.res.R;

import java.io.File;
import java.util.Locale;

/** File-name, file-check and text helpers for expansion files. */
public final class Helpers {
    private Helpers() {
    }

    /** "main.&lt;version&gt;.&lt;package&gt;.obb" or "patch.&lt;version&gt;.&lt;package&gt;.obb". */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /**
     * True when fileName exists in the app's obb folder with exactly fileSize bytes. A file of
     * another size is deleted only when deleteFileOnMismatch is true.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName(), fileName);
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    /** A string resource describing a downloader state; unknown states get a generic text. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.dl_state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.dl_state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.dl_state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.dl_state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.dl_state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.dl_state_paused_by_request;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.dl_state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.dl_state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                return R.string.dl_state_failed_sdcard_full;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.dl_state_failed_canceled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.dl_state_failed;
            default:
                return R.string.dl_state_unknown;
        }
    }

    /** "1.50MB / 4.54MB"; empty while the total is unknown (0 or less). */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal <= 0) {
            return "";
        }
        return String.format(Locale.ROOT, "%.2fMB / %.2fMB",
                Math.max(overallProgress, 0) / 1048576.0, overallTotal / 1048576.0);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour; negative values count as 0. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = Math.max(durationInMilliseconds, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.ROOT, "%d:%02d", minutes, secs);
    }
}
