/*
 * Stand-in for Android's OBB mounting (vold), which does not exist under Robolectric, where
 * StorageManager.mountObb does nothing. Registered in robolectric.properties for every run and test:
 * an existing expansion file is "mounted" at a folder of its own and the listener hears MOUNTED on
 * the main looper, as Android answers it; a null path throws, as on Android. The mounts belong to
 * the StorageManager instance, so each test starts with none.
 */
package stubs.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    private final Map<String, String> mounts = new HashMap<>();

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        int state;
        if (!new File(Objects.requireNonNull(rawPath, "rawPath cannot be null")).isFile()) {
            state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
        } else if (mounts.containsKey(rawPath)) {
            state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        } else {
            // Unlike Android, the mount point is an empty folder and the file's contents never
            // appear there.
            File mountPoint = RuntimeEnvironment.getTempDirectory()
                    .createIfNotExists("obb-" + new File(rawPath).getName()).toFile();
            mounts.put(rawPath, mountPoint.getAbsolutePath());
            state = OnObbStateChangeListener.MOUNTED;
        }
        final int result = state;
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, result));
        return true;
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        return mounts.containsKey(rawPath);
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounts.get(rawPath);
    }
}
