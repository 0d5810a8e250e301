package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Build download notifications.
 */
public class V14CustomNotification implements CustomNotification {

    /**
     * Total bytes for the current operations. -1 for an indeterminate amount.
     */
    long totalBytes = -1;

    /**
     * Current progress within the current operations. -1 for an indeterminate amount.
     */
    long currentBytes = -1;

    /**
     * The time remaining, shown as the notification's content info.
     */
    long timeRemaining;

    /**
     * The title of the main operation.
     */
    CharSequence title;

    /**
     * The icon to use in the status bar. 0 falls back to the system download icon.
     */
    int icon;

    /**
     * The text to use in the status bar.
     */
    CharSequence ticker;

    /**
     * The intent to fire when the notification is clicked.
     */
    PendingIntent pendingIntent;

    /**
     * Builds a new builder from the fields as they stand on each call. The setters only store
     * values, so a change shows only after this is called again and the result is posted.
     */
    @Override
    public Notification.Builder updateNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title);

        // A bar is drawn only when the total is positive and the current amount is known;
        // otherwise it shows as indeterminate, so a zero total never yields an empty determinate
        // bar.
        if (totalBytes > 0 && -1 != currentBytes) {
            // Both values are shifted right by 8 (divided by 256) before the int cast so byte
            // counts above the int range still fit; e.g. 3,000,000,000 bytes becomes 11,718,750.
            builder.setProgress((int) (totalBytes >> 8),
                    (int) (currentBytes >> 8), false);
        } else {
            // Indeterminate: no maximum or position, just the moving bar.
            builder.setProgress(0, 0, true);
        }

        // Either value may still be -1 here when unknown; both are passed on unchanged.
        builder.setContentText(com.google.android.vending.expansion.downloader.Helpers.getDownloadProgressString(currentBytes, totalBytes));
        builder.setContentInfo(context.getString(com.expansion.downloader.library.res.R.string.time_remaining_notification,
                com.google.android.vending.expansion.downloader.Helpers.getTimeRemaining(timeRemaining)));
        // A zero icon means none was set, so the system download icon is used instead.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_download);
        // Ongoing keeps the user from swiping the notification away while the download runs.
        builder.setOngoing(true);
        builder.setTicker(ticker);
        builder.setContentIntent(pendingIntent);
        // Repeated progress updates rebuild this notification; alerting once keeps them from
        // sounding or buzzing each time.
        builder.setOnlyAlertOnce(true);

        return builder;
    }

    @Override
    public void setIcon(int smallIcon) {
        this.icon = smallIcon;
    }

    @Override
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    @Override
    public void setPendingIntent(PendingIntent contentIntent) {
        this.pendingIntent = contentIntent;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    @Override
    public void setTicker(CharSequence tickerText) {
        this.ticker = tickerText;
    }

    @Override
    public void setTimeRemaining(long timeRemaining) {
        this.timeRemaining = timeRemaining;
    }
}
