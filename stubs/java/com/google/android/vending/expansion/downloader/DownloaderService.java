// Stand-in for DownloaderService of the expansion-file downloader library
// (package com.google.android.vending.expansion.downloader), written from this app's callers.
// A plain state machine: it downloads nothing, holds no key, and its licence check always refuses.
package com.google.android.vending.expansion.downloader;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_FAILED_CANCELED;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_FAILED_UNLICENSED;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_FETCHING_URL;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_IDLE;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_PAUSED_BY_REQUEST;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.CustomNotification;
import com.google.android.vending.expansion.downloader.impl.V14CustomNotification;

/**
 * Start it (DownloaderClientMarshaller.startDownloadServiceIfRequired) to run a licence check;
 * bind to it (IStub.connect) to send it requests (DownloaderServiceMarshaller) and receive its
 * state (DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED).
 */
public abstract class DownloaderService extends Service {
    /** Start-intent extra: the PendingIntent the notification opens. */
    public static final String EXTRA_PENDING_INTENT = "com.google.android.vending.expansion.downloader.EXTRA_PENDING_INTENT";
    private static final int NOTIFICATION_ID = 1;

    private Handler handler;
    private Messenger serviceMessenger;
    private Messenger client;
    private PendingIntent pendingIntent;
    private int state = STATE_IDLE;

    /**
     * Whether this app's expansion files are already on the device. The marshaller calls it on an
     * instance it creates itself, never attached to a context: use only the given context.
     */
    public abstract boolean expansionFilesDelivered(Context context);

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper(), this::handleRequest);
        serviceMessenger = new Messenger(handler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
            pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        // A check already under way, or a pause the user asked for, is left as it is.
        if (state != STATE_FETCHING_URL && state != STATE_PAUSED_BY_REQUEST) {
            startLicenseCheck();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    /** Requests from DownloaderServiceMarshaller's proxy. */
    private boolean handleRequest(Message msg) {
        switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                if (state == STATE_FETCHING_URL) {
                    setState(STATE_PAUSED_BY_REQUEST);
                }
                return true;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                if (state == STATE_PAUSED_BY_REQUEST) {
                    startLicenseCheck();
                }
                return true;
            case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
                if (state != STATE_FAILED_UNLICENSED && state != STATE_FAILED_CANCELED) {
                    setState(STATE_FAILED_CANCELED);
                    finish();
                }
                return true;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                client = msg.replyTo;
                sendState();
                return true;
            default:
                return false;
        }
    }

    private void startLicenseCheck() {
        setState(STATE_FETCHING_URL);
        showNotification();
        // This always ends in a refusal, so no download ever starts. The library's service asks
        // Google Play licensing and downloads once allowed.
        LicenseCheck.checkAccess(handler, this::onNotLicensed);
    }

    private void onNotLicensed() {
        if (state == STATE_FETCHING_URL) { // not paused or aborted meanwhile
            setState(STATE_FAILED_UNLICENSED);
            finish();
        }
    }

    private void showNotification() {
        CustomNotification n = new V14CustomNotification();
        n.setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        n.setTicker(getString(Helpers.getDownloaderStringResourceIDFromState(state)));
        n.setIcon(android.R.drawable.stat_sys_download);
        n.setPendingIntent(pendingIntent);
        notificationManager().notify(NOTIFICATION_ID, n.updateNotification(this).build());
    }

    private void finish() {
        notificationManager().cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void setState(int newState) {
        state = newState;
        sendState();
    }

    private void sendState() {
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            client = null; // the client is gone; a new one announces itself with onClientUpdated
        }
    }
}
