// Stand-in for the licence check the expansion-file downloader library runs before a download.
// It holds no key, contacts nothing and can never allow: every check answers "not licensed".
package com.google.android.vending.expansion.downloader;

import android.os.Handler;

final class LicenseCheck {
    private LicenseCheck() {
    }

    /** Posts notLicensed to handler: the answer always arrives later, and is always a refusal. */
    static void checkAccess(Handler handler, Runnable notLicensed) {
        // This always refuses. The library's check asks Google Play and can allow.
        handler.post(notLicensed);
    }
}
