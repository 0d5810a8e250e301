/*
 * Appends tag, message and exception lines to a text file in a "sharedFiles" folder under the
 * app's private files directory. One shared instance is built on first request: it creates the
 * folder if needed, and if the file already exists it empties it, so each process starts a fresh
 * log. Writes are synchronized and append to the file.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Logger class that writes log messages to log file on disk
 */
public class FileLogger {
    private static FileLogger instance;
    private File logFile;
    private Context context;
    private FileLogger(Context ctx)
    {
        this.context = ctx;
        initLogFile();
    }
    /**
     * Only the first caller's context is kept; later calls get the same instance and their context
     * is ignored.
     */
    public static synchronized FileLogger getInstance(Context ctx) {
        if (instance == null)
            instance = new FileLogger(ctx);
        return instance;
    }

    /**
     * Deleting and recreating the file empties it. Nothing happens when no file exists yet,
     * because the first write creates it.
     */
    private void resetLogFile() {
        if (logFile.exists()) {
            try {
                logFile.delete();
                logFile.createNewFile();
            } catch (Exception e) {
                Log.e("APKSangbundel", "Failed to delete old log");
            }
        }
    }

    private void initLogFile() {
        File logDir = new File(context.getFilesDir(), "sharedFiles");

        if (!logDir.exists())
            if (!logDir.mkdirs()) {
                Log.e("APKSangbundel", "Failed to create log base folders");
                return;
            }

        try {
            logFile = new File(logDir, "APKSangbundelLOG.txt");
        } catch (Exception e) {
            Log.e("APKSangbundel", "Failed to create log on disk -> " + e.getMessage());
        }
        resetLogFile();
    }

    public synchronized void writeEntry(String tag, String message, String exception) {
        // Append mode adds to the existing file and creates it if it is absent. Any exception is
        // swallowed, so logging never disturbs the caller.
        try (FileOutputStream fosLog = new FileOutputStream(logFile, true)) {
            OutputStreamWriter oswLog = new OutputStreamWriter(fosLog);
            BufferedWriter bufferedLogWriter = new BufferedWriter(oswLog);
            bufferedLogWriter.write(tag + "; " + message + "; " + exception);
            bufferedLogWriter.newLine();
            bufferedLogWriter.close();
            oswLog.close();
            fosLog.close();

        } catch (Exception e) {
        }
    }
}
