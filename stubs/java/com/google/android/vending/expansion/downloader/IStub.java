// Stand-in for IStub of the expansion-file downloader library
// (package com.google.android.vending.expansion.downloader), written from this app's callers.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** The client's end of the connection to the downloader service; made by DownloaderClientMarshaller.CreateStub. */
public interface IStub {
    /** Binds to the downloader service. */
    void connect(Context c);

    /** Unbinds from the downloader service. */
    void disconnect(Context c);

    /** The Messenger the service sends state and progress messages to. */
    Messenger getMessenger();
}
