package app.camera.util;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;

import logging.Log2;

/**
 * The app's expansion file: an OBB named main.<version>.<package>.obb in the app's obb folder,
 * mounted through StorageManager. While it is mounted, native libraries and pictures are taken
 * from it; otherwise the ones built into the app are used.
 */
public class ResourceResolver {
    private static final Log2.LogTag TAG = new Log2.LogTag("ResourceResolver");

    public static final String eyeBlinkLibrary = "aw_eyeblink";

    public static final int STATE_UNMOUNTED = 0;
    public static final int STATE_MOUNTING = 1;
    public static final int STATE_MOUNTED = 2;
    public static final int STATE_ERROR = 3;

    public interface OnMountListener {
        /**
         * Called when a mount asked for through mount() has ended, with the new state.
         */
        default void onMountStateChanged(int state) {
        }
    }

    private static ResourceResolver instance;

    private final Context context;
    private final StorageManager storageManager;
    private volatile int mountState = STATE_UNMOUNTED;
    private volatile String mountedPath;
    // StorageManager keeps only a weak reference to the OBB listener.
    private OnObbStateChangeListener obbListener;

    private ResourceResolver(Context context) {
        this.context = context;
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    public static synchronized ResourceResolver getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceResolver(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The resolver made by getInstance(Context), or null before any was made.
     */
    public static synchronized ResourceResolver getInstance() {
        return instance;
    }

    private File getExpansionFile() {
        File obbDir = context.getObbDir();
        File[] files = obbDir == null ? null : obbDir.listFiles(
                (dir, name) -> name.startsWith("main.") && name.endsWith(".obb"));
        return files == null || files.length == 0 ? null : files[0];
    }

    public boolean isExpansionAvailable() {
        return getExpansionFile() != null;
    }

    public int getMountState() {
        return mountState;
    }

    /**
     * Mounts the expansion file unless it is mounted already. The mount ends later; the listener
     * is told the state it ends in.
     */
    public void mount(OnMountListener listener) {
        File file = getExpansionFile();
        if (file == null) {
            mountState = STATE_ERROR;
            listener.onMountStateChanged(mountState);
            return;
        }
        String path = file.getAbsolutePath();
        if (storageManager.isObbMounted(path)) {
            mountedPath = storageManager.getMountedObbPath(path);
            mountState = STATE_MOUNTED;
            listener.onMountStateChanged(mountState);
            return;
        }
        mountState = STATE_MOUNTING;
        try {
            mountObb(path, listener);
        } catch (IllegalArgumentException e) {
            // No OBB footer to read: a damaged file.
            Log2.e(TAG, "mount: " + e);
            mountState = STATE_ERROR;
            listener.onMountStateChanged(mountState);
        }
    }

    private void mountObb(String path, OnMountListener listener) {
        obbListener = new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String obbPath, int state) {
                Log2.d(TAG, "onObbStateChange: " + obbPath + ", state = " + state);
                if (state == MOUNTED || state == ERROR_ALREADY_MOUNTED) {
                    mountedPath = storageManager.getMountedObbPath(obbPath);
                    mountState = STATE_MOUNTED;
                } else {
                    mountedPath = null;
                    mountState = STATE_ERROR;
                }
                listener.onMountStateChanged(mountState);
            }
        };
        storageManager.mountObb(path, null, obbListener);
    }

    /**
     * The file of the mounted expansion that stands for a resource: the one named after the
     * resource's entry name, with any extension (guide_1.png for R.drawable.guide_1). Null while
     * nothing is mounted or when the expansion holds no such file.
     */
    public String getFilePath(int resId) {
        String root = mountedPath;
        if (root == null) {
            return null;
        }
        String entry = context.getResources().getResourceEntryName(resId);
        File[] files = new File(root).listFiles(
                (dir, name) -> name.equals(entry) || name.startsWith(entry + "."));
        return files == null || files.length == 0 ? null : files[0].getAbsolutePath();
    }

    /**
     * Loads lib<name>.so from the mounted expansion when it holds one, else the library of that
     * name built into the app.
     */
    public void loadLibrary(String name) {
        String root = mountedPath;
        File file = root == null ? null : new File(root, "lib" + name + ".so");
        if (file != null && file.exists()) {
            Log2.d(TAG, "load " + file);
            System.load(file.getAbsolutePath());
        } else {
            System.loadLibrary(name);
        }
    }
}
