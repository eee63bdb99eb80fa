/*
 * Loads UI tuning data from a JSON file on a background thread and hands it out to callers and
 * listeners. runWhenReady starts the load when no data is ready and none is in flight, and queues
 * callbacks while a load runs. The loader tries the external cache directory, then /system/etc,
 * then the app assets, and parses the first stream it finds into a UITuningData. It then sets the
 * ready flag, runs the queued callbacks and notifies every registered listener. The getters use
 * the parsed data only once ready is true and otherwise fall back to defaults. The ready, loading,
 * listeners and pendingCallbacks objects also serve as locks shared between caller threads and the
 * loader thread.
 */
package app.tuning;

import android.content.Context;
import android.util.JsonReader;

import app.camera.util.AsyncTasks;
import logging.Log2;
import app.sensor.StaticSensorController;
import com.android.camera.ui.UITuningParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class UITuningController {
    private final Log2.LogTag logger = new Log2.LogTag("UITuningController");
    /**
     * Relative path appended to each search root and also used as the asset name; with root
     * /system/etc it resolves to /system/etc/uranus/uranus.json where the separator is '/'.
     */
    private static final String tuningFilePath = "uranus" + File.separator + "uranus.json";
    private final List<TuningListener> listeners = new ArrayList<>();
    private static UITuningController instance;

    /**
     * Lazily created singleton; synchronizing on the class means concurrent first calls still
     * create only one instance.
     */
    public static synchronized UITuningController getInstance() {
        if (instance == null) {
            instance = new UITuningController();
        }
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the parsed data when the controller is finalized and nulls the reference so it is
        // closed only once.
        if (parser != null) {
            parser.close();
            parser = null;
        }
        super.finalize();
    }

    /**
     * Assigned only by the loader thread after a successful parse; getters dereference it only
     * after ready is true.
     */
    private UITuningData parser = null;
    /**
     * True while a load task is queued or running; claimed by compareAndSet in runWhenReady and
     * cleared in the loader's final block.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Holds the outcome of the last load, so it is false after a failed parse, and a later
     * runWhenReady can then start another attempt.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Callbacks waiting on the current load; its lock also guards the reset of the loading flag.
     */
    private final List<Runnable> pendingCallbacks = new ArrayList<>();

    /**
     * Ignores null and already registered listeners; if data is already loaded the listener is
     * called at once on the caller's thread, otherwise the loader calls it when it finishes.
     */
    public void addListener(final TuningListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        boolean isReady = false;
        synchronized (ready) {
            isReady = ready.get();
        }
        if (isReady) {
            listener.onTuningReady(TuningScope.HMD_UI);
        }
    }

    public UITuningParams.FrontScreenFlashParam getUiConfig() {
        if (!ready.get()) {
            Log2.e(logger, "Tuning data not ready, return default.");
            return new UITuningParams.FrontScreenFlashParam();
        }
        return parser.getFrontScreenFlashParams();
    }

    public StaticSensorController.TuningParams getSensorTuning() {
        if (!ready.get()) {
            Log2.e(logger, "Tuning data not ready, return default.");
            return new StaticSensorController.TuningParams();
        }
        return parser.getStaticSensorParams();
    }

    /**
     * Unlike the other getters, returns null instead of a default object when data is not ready,
     * so callers must handle null.
     */
    public UITuningParams.StaticSensorParamV2 getOverlayTuning() {
        if (!ready.get()) {
            Log2.e(logger, "Tuning data not ready, return default.");
            return null;
        }
        return parser.getStaticSensorParamsV2();
    }
    public UITuningParams getUiTuning() {
        boolean isReady = false;
        synchronized (ready) {
            isReady = ready.get();
        }
        if (!isReady) {
            Log2.e(logger, "Tuning data not ready, return default.");
            return new UITuningParams();
        }
        return parser.getTuningParams();
    }

    public boolean isReady() {
        synchronized (ready) {
            return ready.get();
        }
    }

    /**
     * Runs the callback at once if data is loaded; otherwise queues it and starts a load on
     * AsyncTasks unless one is already running. Queued callbacks run on the loader thread whether
     * or not parsing succeeded, so they can check isReady.
     */
    public void runWhenReady(final Context context, final Runnable callback) {
        // Reads default values into whatever getUiTuning returns: the parsed params when ready,
        // otherwise a fresh default instance.
        getUiTuning().readDefaultValues(context);
        synchronized (ready) {
            if (ready.get()) {
                callback.run();
                return;
            }
        }

        boolean alreadyLoading = false;
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);
            // compareAndSet reads and claims the flag inside the queue lock, so among callers
            // arriving together only one starts the load and the rest just leave their callback
            // queued.
            alreadyLoading = !this.loading.compareAndSet(false, true);
        }
        if (alreadyLoading) {
            return;
        }
        synchronized (this.loading) {
            this.loading.set(true);
        }
        AsyncTasks.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isParsingSuccess = false;
                    InputStream in = null;
                    try {
                        // Search tuning file from external cache directory first, if not found, search it from built-in path.
                        String[] possibleTuningPath;
                        // Without an external cache directory only the built-in path is searched.
                        if (context.getExternalCacheDir() == null) {
                            Log2.e(logger, "context.getExternalCacheDir() == null, the system has a fatal issue.");
                            possibleTuningPath = new String[]{"/system/etc"};
                        } else {
                            possibleTuningPath = new String[]{context.getExternalCacheDir().getAbsolutePath(),
                                    "/system/etc"};
                        }

                        // Takes the first existing file in search order; if reading one throws,
                        // the search moves on to the next root.
                        tuningFileSearching:
                        for (int i = 0; i < possibleTuningPath.length; ++i) {
                            File tuningFile = new File(possibleTuningPath[i] + File.separator + tuningFilePath);
                            if (tuningFile.exists()) {
                                Log2.info(logger, "External tuning file available: " + tuningFile.getAbsolutePath());
                                FileInputStream inputStream = null;
                                try {
                                    inputStream = new FileInputStream(tuningFile);
                                    // The whole file is buffered in memory so the file stream can
                                    // be closed in the finally block right after.
                                    byte[] bs = new byte[inputStream.available()];
                                    inputStream.read(bs);
                                    in = new ByteArrayInputStream(bs);
                                    break tuningFileSearching;
                                } catch (Exception ex) {
                                    Log2.e(logger, "Exception = " + ex);
                                } finally {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // Falls back to the bundled asset of the same relative name only when no
                        // file on disk was read.
                        if (in == null) {
                            Log2.info(logger, "Read tuning file from assest");
                            try {
                                context.getAssets();
                                if (in == null) {
                                    in = context.getAssets().open(tuningFilePath);
                                }
                            } catch (Exception ex) {
                                Log2.e(logger, "Exception = " + ex);
                            }
                        }
                        JsonReader reader = null;
                        if (in != null) {
                            try {
                                reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                                // Parsing happens in the UITuningData constructor; any exception
                                // leaves isParsingSuccess false and parser unchanged.
                                parser = new UITuningData(reader);
                                isParsingSuccess = true;
                            } catch (Exception ex) {
                                Log2.e(logger, "Exception = " + ex);
                            } finally {
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            Log2.e(logger, "No Tuning data found, please check.");
                        }
                    } catch (Exception e) {
                        Log2.e(logger, "Exception: " + e);
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!isParsingSuccess ) {
                        Log2.e(logger, "parsing tuning data fail, please check.");
                    }

                    // Ready is published before callbacks and listeners run so that they see the
                    // new data through the getters.
                    synchronized (ready) {
                        ready.set(isParsingSuccess);
                    }

                    Set<Runnable> todo = null;
                    synchronized (pendingCallbacks) {
                        // Copying into a HashSet lets callbacks run outside the lock; a Runnable
                        // queued twice runs once, and queue order is not kept.
                        todo = new HashSet<>(pendingCallbacks);
                        pendingCallbacks.clear();
                    }

                    if (!todo.isEmpty()) {
                        for (Runnable r : todo) {
                            r.run();
                        }
                    }

                    Set<TuningListener> listenerSet;
                    synchronized (listeners) {
                        listenerSet = new HashSet<>(listeners);
                    }
                    if (!listenerSet.isEmpty()) {
                        for (TuningListener ln : listenerSet) {
                            // Listeners get HMD_UI even when parsing failed; they can tell success
                            // from failure through isReady.
                            ln.onTuningReady(TuningScope.HMD_UI);
                        }
                    }
                } finally {
                    // Runs even if earlier steps threw; drains callbacks queued after the first
                    // drain and clears loading under the same lock, so a later runWhenReady either
                    // finds ready set or starts a fresh load.
                    Set<Runnable> rest;
                    synchronized (pendingCallbacks) {
                        rest = new HashSet<>(pendingCallbacks);
                        pendingCallbacks.clear();
                        UITuningController.this.loading.set(false);
                    }
                    for (Runnable r : rest) {
                        r.run();
                    }
                }
            }
        });
    }

    /**
     * Ignores null; removing a listener that was never added changes nothing.
     */
    public void removeListener(final TuningListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
