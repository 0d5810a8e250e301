package com.google.android.vending.expansion.downloader.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Build download notifications.
 */
public class i implements CustomNotification {

    /**
     * Total bytes for the current operations. -1 for an indeterminate amount.
     */
    long d_3 = -1;

    /**
     * Current progress within the current operations. -1 for an indeterminate amount.
     */
    long e = -1;

    /**
     * The time remaining, shown as the notification's content info.
     */
    long f;

    /**
     * The title of the main operation.
     */
    CharSequence a_4;

    /**
     * The icon to use in the status bar. 0 falls back to the system download icon.
     */
    int c;

    /**
     * The text to use in the status bar.
     */
    CharSequence b;

    /**
     * The intent to fire when the notification is clicked.
     */
    PendingIntent g;

    @Override
    public Notification.Builder updateNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(a_4);

        // A bar is drawn only when the total is positive and the current amount is known;
        // otherwise it shows as indeterminate, so a zero total never yields an empty determinate
        // bar.
        if (d_3 > 0 && -1 != e) {
            // Both values are shifted right by 8 (divided by 256) before the int cast so byte
            // counts above the int range still fit; e.g. 3,000,000,000 bytes becomes 11,718,750.
            builder.setProgress((int) (d_3 >> 8),
                    (int) (e >> 8), false);
        } else {
            builder.setProgress(0, 0, true);
        }

        builder.setContentText(com.google.android.vending.expansion.downloader.Helpers.getDownloadProgressString(e, d_3));
        builder.setContentInfo(context.getString(com.expansion.downloader.library.res.R.string.time_remaining_notification,
                com.google.android.vending.expansion.downloader.Helpers.getTimeRemaining(f)));
        // A zero icon means none was set, so the system download icon is used instead.
        builder.setSmallIcon(c != 0 ? c : android.R.drawable.stat_sys_download);
        builder.setOngoing(true);
        builder.setTicker(b);
        builder.setContentIntent(g);
        // Repeated progress updates rebuild this notification; alerting once keeps them from
        // sounding or buzzing each time.
        builder.setOnlyAlertOnce(true);

        return builder;
    }

    @Override
    public void setIcon(int smallIcon) {
        this.c = smallIcon;
    }

    @Override
    public void setTotalBytes(long totalBytes) {
        this.d_3 = totalBytes;
    }

    @Override
    public void setPendingIntent(PendingIntent contentIntent) {
        this.g = contentIntent;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.a_4 = title;
    }

    @Override
    public void setCurrentBytes(long currentBytes) {
        this.e = currentBytes;
    }

    @Override
    public void setTicker(CharSequence tickerText) {
        this.b = tickerText;
    }

    @Override
    public void setTimeRemaining(long timeRemaining) {
        this.f = timeRemaining;
    }
}
