// Stand-in for IDownloaderClient of the expansion-file downloader library
// (package com.google.android.vending.expansion.downloader), written from this app's callers.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Receives the downloader service's callbacks; STATE_* are the states passed to
 * onDownloadStateChanged.
 */
public interface IDownloaderClient {
    /** A service that was bound but never started: no check or download has begun. */
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    /**
     * The library's states 6 and 8 to 14 are not declared here.
     */
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_FETCHING_URL = 16;
    int STATE_FAILED_SDCARD_FULL = 17;
    int STATE_FAILED_CANCELED = 18;
    int STATE_FAILED = 19;

    /** Called once bound, with the service's Messenger (wrap it with DownloaderServiceMarshaller.CreateProxy). */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
