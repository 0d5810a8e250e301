// Stand-in for DownloaderClientMarshaller of the expansion-file downloader library
// (package com.google.android.vending.expansion.downloader), written from this app's callers.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/** Starts the downloader service when needed and connects a client to it. */
public final class DownloaderClientMarshaller {
    /** Message.what values the client stub handles. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10; // arg1 = new state
    public static final int MSG_ONDOWNLOADPROGRESS = 11;      // data = the PARAM_* values below
    public static final String PARAM_OVERALL_TOTAL = "overallTotal";
    public static final String PARAM_OVERALL_PROGRESS = "overallProgress";
    public static final String PARAM_TIME_REMAINING = "timeRemaining";
    public static final String PARAM_CURRENT_SPEED = "currentSpeed";

    /** startDownloadServiceIfRequired results. */
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /**
     * The library gives LVL_CHECK_REQUIRED the value 1 and uses 2 for DOWNLOAD_REQUIRED; this stub
     * has no DOWNLOAD_REQUIRED and never reports that a download is needed.
     */
    public static final int LVL_CHECK_REQUIRED = 2;

    private DownloaderClientMarshaller() {
    }

    /**
     * Returns NO_DOWNLOAD_REQUIRED when the service class reports its expansion files delivered;
     * otherwise starts that service with notificationClient as its EXTRA_PENDING_INTENT and returns
     * LVL_CHECK_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        DownloaderService query;
        try {
            // The stub decides by asking a fresh instance of the app's service for
            // expansionFilesDelivered, a method the library does not have; the library checks its
            // own download records and the package version instead.
            query = serviceClass.asSubclass(DownloaderService.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(serviceClass + " needs a public no-argument constructor", e);
        }
        if (query.expansionFilesDelivered(context)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent start = new Intent(context, serviceClass);
        start.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(start);
        return LVL_CHECK_REQUIRED;
    }

    /** As above, with the pending intent taken from the intent's EXTRA_PENDING_INTENT (may be absent). */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PendingIntent pending = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pending, serviceClass);
    }

    /** A stub that binds client to downloaderService and forwards the service's messages to it. */
    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client, downloaderService);
    }

    private static final class Stub implements IStub, ServiceConnection, Handler.Callback {
        private final IDownloaderClient client;
        private final Class<?> serviceClass;
        private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
        private boolean bound;

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            this.client = client;
            this.serviceClass = serviceClass;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ONDOWNLOADSTATE_CHANGED:
                    // The state comes in arg1 here, where the library reads it from the message
                    // data.
                    client.onDownloadStateChanged(msg.arg1);
                    return true;
                case MSG_ONDOWNLOADPROGRESS:
                    Bundle b = msg.getData();
                    client.onDownloadProgress(new DownloadProgressInfo(b.getLong(PARAM_OVERALL_TOTAL),
                            b.getLong(PARAM_OVERALL_PROGRESS), b.getLong(PARAM_TIME_REMAINING),
                            b.getFloat(PARAM_CURRENT_SPEED)));
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                client.onServiceConnected(new Messenger(service));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void connect(Context c) {
            if (!bound) {
                bound = c.bindService(new Intent(c, serviceClass), this, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void disconnect(Context c) {
            if (bound) {
                c.unbindService(this);
                bound = false;
            }
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }
    }
}
