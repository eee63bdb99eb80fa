/*
 * Fans each processing callback out to registered listeners, each tied to one image id.
 * Registration and removal update the listener list and the id map together under the list's
 * monitor. Each callback copies the matching listeners while holding that lock, then calls them
 * after releasing it, so a listener that adds or removes itself during a callback does not disturb
 * the loop.
 */
package app.camera.process;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Log2;

/** This class dispatches callbacks to listeners added through the add method. */
public class ProcessingListenerHub implements ProcessingListener {
    private static final Log2.LogTag TAG = new Log2.LogTag("IProxyListener");
    private final List<ProcessingListener> listeners;
    /**
     * Maps each registered listener to the id it was added with; guarded by the listeners monitor,
     * like the list.
     */
    private final HashMap<ProcessingListener, Long> timestamps;

    ProcessingListenerHub() {
        this.listeners = new ArrayList<>();
        this.timestamps = new HashMap<>();
    }

    /**
     * Has no locking of its own, so every caller holds the listeners monitor; it returns a fresh
     * list that later changes to listeners cannot alter.
     */
    private List<ProcessingListener> filterListeners(long timestamp) {
        log("filteredListeners: imageId = " + timestamp);
        List<ProcessingListener> filteredListenerList = new ArrayList<>();
        // A listener is notified if it has no stored id or its stored id matches.
        for (ProcessingListener listener : listeners) {
            // The stored Long is unboxed before comparing, so ids match by value, for example a
            // stored 42 equals a header imageId of 42.
            if ((timestamps.get(listener) == null) || (timestamps.get(listener) == timestamp)) {
                filteredListenerList.add(listener);
            }
        }
        log("filteredListeners: filteredList.size = " + filteredListenerList.size());
        return filteredListenerList;
    }

    @Override
    public void onTaskStarted(ImageResult.EventHeader header) {
        List<ProcessingListener> filteredListenerList;
        synchronized (listeners) {
            filteredListenerList = filterListeners(header.imageId);
        }

        // Calls are made outside the lock, so a slow listener does not block registration or
        // removal.
        for (ProcessingListener l : filteredListenerList) {
            l.onTaskStarted(header);
        }
    }

    @Override
    public void onTaskSaved(ImageResult.EventHeader header, Uri uri) {
        List<ProcessingListener> filteredListenerList;
        synchronized (listeners) {
            filteredListenerList = filterListeners(header.imageId);
        }

        for (ProcessingListener l : filteredListenerList) {
            l.onTaskSaved(header, uri);
        }
    }

    @Override
    public void onTaskError(ImageResult.EventHeader header, ImageResult.ImageEvent imageEvent) {
        List<ProcessingListener> filteredListenerList;
        synchronized (listeners) {
            filteredListenerList = filterListeners(header.imageId);
        }

        for (ProcessingListener l : filteredListenerList) {
            l.onTaskError(header, imageEvent);
        }
    }

    @Override
    public void onTaskFinished(ImageResult.EventHeader header, ImageResult.ThumbnailData thumbnailData) {
        List<ProcessingListener> filteredListenerList;
        synchronized (listeners) {
            filteredListenerList = filterListeners(header.imageId);
        }

        for (ProcessingListener l : filteredListenerList) {
            l.onTaskFinished(header, thumbnailData);
        }
    }

    /**
     * Stays equal to getListenerCount, since add and remove update both collections together.
     */
    public int getTimestampCount() {
        synchronized (listeners) {
            return timestamps.size();
        }
    }

    public int getListenerCount() {
        synchronized (listeners) {
            return listeners.size();
        }
    }

    protected void log(String message) {
        Log2.debug(TAG, message);
    }

    /**
     * A duplicate listener is kept once but its id is replaced: add L with 5, then with 7, and L
     * then hears only events whose imageId is 7.
     */
    public void addListener(ProcessingListener listener, long timestamp) {
        synchronized (listeners) {
            log("There are " + listeners.size() + " listeners before addition");
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            } else {
                log("Listener will be overwritten.");
            }
            timestamps.put(listener, timestamp);
            log("Listener added: " + "listener = " + listener + ", timestamp = " + timestamp);
            log("There are " + listeners.size() + " listeners after addition");
        }
    }

    public void removeListener(ProcessingListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
                // Unboxing cannot hit null here, because addListener stores a value for every
                // listener it puts in the list.
                long timestamp = timestamps.remove(listener);
                log("Listener removed: " + "listener = " + listener + ", timestamp = " + timestamp);
                log("There are " + listeners.size() + " listeners after removal");
            } else {
                // An unknown listener changes nothing; only a log line records the miss.
                log("Couldn't find listener.  " + "There are " + listeners.size() + " listeners "
                        + "after removal");
            }
        }
    }
}
