/*
 * Keeps a process-wide record of mounted storage volumes and tells listeners whether a removable
 * volume is present. Media mount, unmount and bad-removal broadcasts trigger updateVolumes, which
 * clears the volume map and then rescans the external volumes on a background task. updateLock
 * guards the updating flag and the per-scan UpdateLatch, and the map is guarded by its own
 * monitor. isRemovableAvailable briefly waits on that latch, and each listener is called again
 * once a scan ends.
 */
package com.android.camera;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.SparseArray;

import app.camera.util.AppContext;
import app.camera.util.AsyncTasks;

import logging.Log2;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class VolumeManager {
    private static final Log2.LogTag logTag = new Log2.LogTag("VolumeManager");

    private static VolumeManager instance;

    /**
     * The singleton is built lazily from the application context, so the broadcast receiver is
     * registered once per process.
     */
    public static synchronized VolumeManager getInstance() {
        if (instance == null) {
            instance = new VolumeManager(AppContext.getInstance().getContext());
        }
        return instance;
    }

    /**
     * Called with the removable volume's name, or null when there is no removable volume.
     */
    public interface VolumeListener {
        public void onVolumeChanged(
                boolean hasRemovableVolume, String removableVolume);
    }

    private Context context;
    private StorageManager storageManager;
    private BroadcastReceiver mountReceiver;
    private Object updateLock;
    private boolean volumeUpdating = false;
    private UpdateLatch updateWaiter;

    // listeners to S Card
    private final HashSet<VolumeListener> listeners = new HashSet<VolumeListener>();
    // map for storageVolume: key 0 is the primary volume, key 1 the removable one
    public class VolumeEntry {
        public final String name;
        public final StorageVolume volume;

        public VolumeEntry(String volumeName, StorageVolume storageVolume) {
            this.name = volumeName;
            this.volume = storageVolume;
        }
    };
    private final SparseArray<VolumeEntry> volumeMap = new SparseArray<VolumeEntry>();
    private boolean hasRemovableVolume = false;

    private VolumeManager(Context context){
        // Each matching broadcast starts a rescan; a broadcast that arrives while a scan is
        // running is dropped by updateVolumes.
        mountReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Log2.debug(logTag, "onReceive : "+intent.getAction());
                updateVolumes();
            }
        };
        this.context = context;
        updateLock = new Object();
        volumeUpdating = false;
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        IntentFilter mountFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountFilter.addDataScheme(ContentResolver.SCHEME_FILE);
        // From Android S on, the receiver is registered with the not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.registerReceiver(mountReceiver, mountFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mountReceiver, mountFilter);
        }
    }

    /**
     * A new listener gets the current state at once, read under the map lock so the flag and the
     * name agree; adding it again does nothing.
     */
    public void addListener(VolumeListener listener) {
        synchronized(listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                boolean removable;
                String removableName;
                synchronized (volumeMap) {
                    removable = hasRemovableVolume;
                    removableName = removable ? volumeMap.get(1).name : null;
                }
                listener.onVolumeChanged(removable, removableName);
            }
        }
    }

    /**
     * Removable volumes report usable space of their directory, while the primary volume asks
     * StorageManager for allocatable bytes on the default UUID. An IOException gives -3.
     */
    public long getAvailableSpace(StorageVolume volume) {
        Log2.debug(logTag,"getAvailableSpace E");
        long space;
        try {
            if (!volume.isPrimary()) {
                return volume.getDirectory().getUsableSpace();
            }
            space = storageManager.getAllocatableBytes(StorageManager.UUID_DEFAULT);
        } catch (IOException ex) {
            Log2.error(logTag, "Fail to access external storage", ex);
            space = -3L;
        }
        Log2.debug(logTag,"getAvailableSpace X: " + space);
        return space;
    }

    /**
     * If a scan is running, this waits on its latch for at most 100 ms and then returns the flag
     * as it is at that point, whether or not the scan finished.
     */
    public boolean isRemovableAvailable() {
        boolean updating;
        UpdateLatch waiter = null;
        synchronized (updateLock) {
            updating = volumeUpdating;
            if (updating) {
                waiter = updateWaiter;
            }
        }
        if (updating && waiter != null) {
            try {
                synchronized (waiter.lock) {
                    waiter.lock.wait(100);
                }
            } catch (InterruptedException e) {
                Log2.error(logTag, "wait volume update error : " + e);
            }
        }
        return hasRemovableVolume;
    }

    public void removeListener(VolumeListener listener) {
        synchronized(listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * A call made while a scan is running returns at once rather than queueing a second scan. The
     * map and flag are cleared before the background scan starts, so readers see no volumes until
     * it fills them again.
     */
    public void updateVolumes(){
        synchronized (updateLock) {
            if (volumeUpdating) {
                Log2.debug(logTag, "volume updating, ignore.");
                return;
            }
            volumeUpdating = true;
            updateWaiter = new UpdateLatch();
        }
        synchronized (volumeMap) {
            volumeMap.clear();
            hasRemovableVolume = false;
        }
        AsyncTasks.execute(new Runnable() {
            @Override
            public void run() {
                Log2.debug(logTag, "update volume start");
                for (String volumeName : MediaStore.getExternalVolumeNames(context)) {
                    try {
                        StorageVolume storagevolume =
                                storageManager.getStorageVolume(MediaStore.Images.Media.getContentUri(volumeName));
                        Log2.debug(logTag, "StorageVolume{name = " + volumeName +
                                ", isPrimary = " + storagevolume.isPrimary() +
                                ", isEmulated = " + storagevolume.isEmulated() +
                                ", isRemovable = " + storagevolume.isRemovable() +
                                ", State = " + storagevolume.getState() + "}");

                        // Only mounted volumes are recorded: removable ones under key 1, which
                        // sets the flag, and primary ones under key 0; any other volume is
                        // skipped.
                        if (Environment.MEDIA_MOUNTED.equals(storagevolume.getState())) {

                            if (storagevolume.isRemovable()) {
                                synchronized (volumeMap) {
                                    volumeMap.put(1,
                                            new VolumeEntry(volumeName, storagevolume));
                                    hasRemovableVolume = true;
                                }

                            } else if (storagevolume.isPrimary()) {
                                synchronized (volumeMap) {
                                    volumeMap.put(0,
                                            new VolumeEntry(volumeName, storagevolume));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log2.error(logTag,"read Volume " + volumeName + " fail: " + ex);
                    }
                }
                Log2.debug(logTag, "mVolumeMap : " + volumeMap.toString());

                // The session media code receives a clone of the map, so later clears here do not
                // change its copy.
                SessionMediaManager.setStorageVolumes(volumeMap.clone(),
                        hasRemovableVolume);
                final boolean removable = hasRemovableVolume;
                final String removableName = removable ? volumeMap.get(1).name : null;
                // Waiters are woken and the flag is reset before listeners run, so a listener can
                // start another update.
                synchronized (updateLock) {
                    updateWaiter.notifier.run();
                    updateWaiter = null;
                    volumeUpdating = false;
                }
                Log2.debug(logTag, "volume update end");

                // Listeners are called on a copy of the set, outside its lock, so they may add or
                // remove listeners during the callback.
                Set<VolumeListener> listenersClone;
                synchronized(listeners) {
                    listenersClone = new HashSet<VolumeListener>(listeners);
                }
                if (listenersClone.isEmpty()) return;
                for (VolumeListener listener : listenersClone) {
                    listener.onVolumeChanged(removable, removableName);
                }
            }
        });
    }

    /**
     * One latch per scan: waiters block on lock, and notifier wakes all of them when the scan
     * ends.
     */
    private static class UpdateLatch {
        UpdateLatch() {
        }
        public final Object lock = new Object();
        public final Runnable notifier = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
    }
}
