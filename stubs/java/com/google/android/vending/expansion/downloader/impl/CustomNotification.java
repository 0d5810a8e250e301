// Stand-in for the custom-notification interface of the expansion-file downloader library
// (package com.google.android.vending.expansion.downloader.impl), written from its implementation
// V14CustomNotification.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Builds the downloader's ongoing notification from the values set on it. */
public interface CustomNotification {
    Notification.Builder updateNotification(Context context);

    void setIcon(int iconResource);

    void setTotalBytes(long totalBytes);

    void setPendingIntent(PendingIntent contentIntent);

    void setTitle(CharSequence title);

    void setCurrentBytes(long currentBytes);

    void setTicker(CharSequence ticker);

    void setTimeRemaining(long timeRemaining);
}
