// Stand-in for DownloadProgressInfo of the expansion-file downloader library
// (package com.google.android.vending.expansion.downloader), written from this app's callers.
package com.google.android.vending.expansion.downloader;

/** Progress of the expansion download, as passed to IDownloaderClient.onDownloadProgress. */
public class DownloadProgressInfo {
    /** Total bytes of all files. */
    public long mOverallTotal;
    /** Bytes downloaded so far. */
    public long mOverallProgress;
    /** Estimated time remaining, in milliseconds. */
    public long mTimeRemaining;
    /** Current speed in KB/s. */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
