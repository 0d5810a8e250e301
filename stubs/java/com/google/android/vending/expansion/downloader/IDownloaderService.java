// Stand-in for IDownloaderService of the expansion-file downloader library
// (package com.google.android.vending.expansion.downloader), written from this app's callers.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** Requests a client sends to the downloader service; made by DownloaderServiceMarshaller.CreateProxy. */
public interface IDownloaderService {
    /**
     * The library's setDownloadFlags is not declared here.
     */
    void requestAbortDownload();

    void requestPauseDownload();

    void requestContinueDownload();

    /** Tells the service where to send state and progress messages; it answers with the current state. */
    void onClientUpdated(Messenger clientMessenger);
}
