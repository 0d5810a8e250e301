package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

/**
 * A singleton Obb manager class that handles mounting and checking mount state of the
 * APKLiedboek Obb
 */
public class ObbManager {

    /**
     * A null key means the OBB is mounted without encryption.
     */
    private static final String obbKey = null;
    private final static int LIEDBOEK_EXPANSION_VERSION = 16;
    /**
     * Expected byte size of the main expansion file. expansionFilesDelivered only passes when the
     * file on disk matches this size.
     */
    private final static long LIEDBOEK_FILESIZE = 4764729L;
    private static ObbManager instance;
    private String mountedPath;
    private String obbPath;
    private StorageManager storageManager;
    private ExpansionFile[] expansionFiles;
    public MountState state;
    Context context;
    MountListener listener;


    /**
     * Get a singleton instance
     *
     * @param ctx      - application context
     * @param listener - the object that will receive state changes, ignored when null
     * @return -  singleton instance
     */
    public static synchronized ObbManager getInstance(Context ctx, MountListener listener) {
        // The first caller's context and listener set up the instance. A later non-null listener
        // replaces the current one, while a null listener leaves the existing one in place.
        if (instance == null)
            instance = new ObbManager(ctx.getApplicationContext(), LIEDBOEK_EXPANSION_VERSION, LIEDBOEK_FILESIZE, listener);

        if (listener != null)
            instance.listener = listener;

        return instance;
    }

    /**
     * Determine if external storage is available
     *
     * @return - true if external storage is available
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        Utils.logMessage("ObbUtils", "isExternalStorageAvailable", "external storage state=" + state);
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Utils.logMessage("ObbUtils", "isExternalStorageAvailable", "returning true");
            return true;
        } else {
            Utils.logMessage("ObbUtils", "isExternalStorageAvailable", "returning false");
            return false;
        }
    }

    /**
     * Initialise for external storage: Get the storage manager service and Obb path
     */
    private void initStorage() {
        // Called before every operation, because the OBB file may appear after construction. A
        // null obbPath is retried on each call until the file is found.
        if (storageManager == null)
            storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (obbPath == null)
            // Verify the OBB file is present before attempting to mount it.

            obbPath = findObbFile();
    }

    /**
     * Probe external storage for current expansionfiles
     *
     * @return - the full path of the obb file
     */
    private String findObbFile() {
        // Looks in external storage under /Android/obb/<package>/ for the main expansion file name
        // of the configured version. Returns null if the folder or file is missing.
        File bookOBBPath = new File(Environment.getExternalStorageDirectory().toString() +
                "/Android/obb/" +
                context.getPackageName());

        if (bookOBBPath.exists()) {
            String fileName = bookOBBPath + File.separator +
                    Helpers.getExpansionAPKFileName(context, expansionFiles[0].isMain, expansionFiles[0].fileVersion);

            File bookOBB = new File(fileName);
            if (bookOBB.isFile()) {
                return fileName;
            }
        }
        return null;
    }

    /**
     * Initialise
     *
     * @param context     - application context
     * @param mainVersion - current liedboek version
     * @param fileSize    - expected size of the expansion file
     * @param listener    - the object that will receive state changes
     */
    private ObbManager(Context context, int mainVersion, long fileSize, MountListener listener) {
        this.context = context;
        this.listener = listener;
        // Stays BUSY until the first mount callback arrives, whatever the outcome of that
        // callback.
        state = MountState.BUSY;
        mountedPath = "";
        expansionFiles = new ExpansionFile[1];
        expansionFiles[0] = new ExpansionFile(true, mainVersion, fileSize);
        initStorage();
    }

    /**
     * Get the path the Obb is mounted as on external storage
     *
     * @return - the Obb mount path
     */
    public String getMountPath() {
        // Returns null when the OBB file has not been found or is not mounted.
        Utils.logMessage(this.getClass().toString(), "getMountPath", "entered");
        initStorage();
        if (obbPath == null)
            return null;

        if (isMounted()) {
            mountedPath = storageManager.getMountedObbPath(obbPath);
            return mountedPath;

        } else {
            return null;
        }
    }

    /**
     * Get the current status of the external storage
     *
     * @return - current status:
     */
    public ObbStatus getStatus() {
        // Storage availability is checked first, so missing storage is never reported as a missing
        // download.
        if (!isExternalStorageAvailable())
            return ObbStatus.EXTERNAL_STORAGE_NOT_AVAILABLE;
        if (!expansionFilesDelivered())
            return ObbStatus.MUST_DOWNLOAD;

        return ObbStatus.AVAILABLE;
    }

    /**
     * Determine if the Obb is currently mounted
     *
     * @return - true if the Obb is mounted, otherwise false
     */
    public Boolean isMounted() {
        initStorage();
        if (obbPath == null) {
            return false;
        }
        if (storageManager.isObbMounted(obbPath)) {
            Utils.logMessage(instance.getClass().toString(), "isMounted", "obb already mounted");
            return true;
        } else {
            Utils.logMessage(instance.getClass().toString(), "isMounted", "obb NOT mounted");
            return false;
        }
    }

    /**
     * Mounting is asynchronous; the result arrives in the callback. If the file was not found,
     * the listener hears ERROR_COULD_NOT_MOUNT at once.
     */
    public void mountObb() {
        Utils.logMessage(this.getClass().toString(), "mountObb", "entered");
        initStorage();
        if (obbPath == null) {
            state = MountState.DONE;
            if (listener != null)
                listener.onMountStateChanged(mountedPath, OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT);
            return;
        }
        Utils.logMessage(this.getClass().toString(), "mountObb", "initiating mount");
        storageManager.mountObb(obbPath, obbKey, new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String path, int state) {
                if (state == ERROR_ALREADY_MOUNTED)
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "status=ERROR_ALREADY_MOUNTED");
                else if (state == ERROR_COULD_NOT_MOUNT)
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "status=ERROR_COULD_NOT_MOUNT");
                else if (state == ERROR_COULD_NOT_UNMOUNT)
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "status=ERROR_COULD_NOT_UNMOUNT");
                else if (state == ERROR_INTERNAL)
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "status=ERROR_INTERNAL");
                else if (state == ERROR_NOT_MOUNTED)
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "status=ERROR_NOT_MOUNTED");
                else if (state == ERROR_PERMISSION_DENIED)
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "status=ERROR_PERMISSION_DENIED");
                else if (state == MOUNTED) {
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "status=MOUNTED");
                    mountedPath = storageManager.getMountedObbPath(obbPath);
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "mounted path=" + mountedPath);
                } else if (state == UNMOUNTED) {
                    Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "status=UNMOUNTED");
                    if (storageManager == null)
                        Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "sman is null");
                    else
                        Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "sman NOT null");
                }

                Utils.logMessage(ObbManager.instance.getClass().toString(), "onObbStateChange", "calling listener");
                // Every callback state, including errors, marks the mount as DONE and notifies the
                // listener. The listener gets the last known mountedPath, which is empty ("") if
                // no mount has succeeded.
                ObbManager.this.state = MountState.DONE;
                if (listener != null)
                    listener.onMountStateChanged(mountedPath, state);
            }
        });
    }

    /**
     * Every listed expansion file must exist with its exact expected size. The false argument asks
     * doesFileExist not to delete a file whose size does not match.
     */
    boolean expansionFilesDelivered() {
        for (ExpansionFile xf : expansionFiles) {
            String fileName = Helpers.getExpansionAPKFileName(context, xf.isMain, xf.fileVersion);
            Utils.logMessage(instance.getClass().toString(), "expansionFilesDelivered", "looking for expansion file = " + fileName);
            if (!Helpers.doesFileExist(context, fileName, xf.fileSize, false)) {
                Utils.logMessage(instance.getClass().toString(), "expansionFilesDelivered", "expansion file not found");
                return false;
            }
        }

        Utils.logMessage(instance.getClass().toString(), "expansionFilesDelivered", "all expansion files found");
        return true;
    }

    /**
     * This interface needs to be implemented by the object that will receive status changes
     */
    public interface MountListener {
        void onMountStateChanged(String path, int state);
    }

    public enum ObbStatus {
        AVAILABLE,
        EXTERNAL_STORAGE_NOT_AVAILABLE,
        MUST_DOWNLOAD
    }

    public enum MountState {
        BUSY,
        DONE
    }

    private static class ExpansionFile {
        public final boolean isMain;
        public final int fileVersion;
        public final long fileSize;

        ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
            this.isMain = isMain;
            this.fileVersion = fileVersion;
            this.fileSize = fileSize;
        }
    }

}
