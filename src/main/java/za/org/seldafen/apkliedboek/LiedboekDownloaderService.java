package za.org.seldafen.apkliedboek;

import android.content.Context;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file downloader service (declared in the manifest). Which files it expects,
 * and whether they are present, is ObbManager's to say.
 */
public class LiedboekDownloaderService extends DownloaderService {
    @Override
    public boolean expansionFilesDelivered(Context context) {
        // The answer is ObbManager's alone; this service adds no check of its own.
        return ObbManager.getInstance(context, null).expansionFilesDelivered();
    }
}
