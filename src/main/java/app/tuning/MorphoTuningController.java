/*
 * Loads a JSON tuning file on a background task and answers lookups against the parsed result.
 * loadTuningData reads the file from the external cache directory, then /system/etc, then the app
 * assets, hands it to TuningDataParser4, records success in ready, then runs the queued callbacks
 * and notifies registered TuningListener objects with TuningScope.MAIA. The ready, loading,
 * pendingCallbacks and listeners fields double as the locks that guard them. The getters delegate
 * to tuningData and fall back to an empty list, an empty map, null, -1 or Integer.MAX_VALUE when
 * nothing has been parsed, so callers should query only after their callback or listener has run.
 */
package app.tuning;

import android.content.Context;
import android.util.JsonReader;
import android.util.Pair;
import android.util.Range;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraControl.PhotoRequest;

import app.camera.util.AsyncTasks;

import app.camera.panorama.PanoramaTuningParams;

import logging.Log2;

/**
 * Holds tuning data parsed from the Morpho tuning file.
 */
public class MorphoTuningController {
    private final Log2.LogTag log = new Log2.LogTag("MorphoTuningController");
    /**
     * Relative path resolved under each search directory and, as the last resort, inside the app
     * assets; under /system/etc, for example, it becomes /system/etc/maia/maia.json.
     */
    private final static String tuningFilePath = "maia" + File.separator + "maia.json";

    /**
     * Lazily created singleton; getInstance is synchronized on the class, so concurrent first
     * calls still create only one controller.
     */
    private static MorphoTuningController instance = null;

    /**
     * Assigned only by the background load, and only if the parser constructor returns; every
     * getter checks it before delegating.
     */
    private TuningDataParser4 tuningData = null;
    /**
     * True once a load has parsed successfully; a failed load stores false, so a later
     * loadTuningData call starts a new attempt.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Keeps a second background load from starting while one runs; it is cleared in the task's
     * outer finally block.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Callbacks waiting on the running load; drained once after parsing and again in the finally
     * block.
     */
    private final List<Runnable> pendingCallbacks = new ArrayList<>();
    /**
     * Notified after every load attempt that reaches the notify step, whether or not parsing
     * succeeded.
     */
    private final List<TuningListener> listeners = new ArrayList<>();

    public static synchronized MorphoTuningController getInstance() {
        if (instance == null) {
            instance = new MorphoTuningController();
        }
        return instance;
    }

    /**
     * Check if tuning data is all ready
     * @return true for all tuning is ready and parsed, false otherwise
     */
    public boolean isReady() {
        // Reads under the same lock that the loader and addListener use when they touch ready.
        synchronized (ready) {
            return ready.get();
        }
    }

    /**
     * Read Tuning Data from local storage
     * steps:
     * 1. get tuning file path
     * 2.1 read local tuning file
     * 2.2 read local assets tuning file
     * 3. finally we have an inputStream
     * 4. parse the tuning data
     */
    public void loadTuningData(Context context, Runnable callback) {
        // Fast path: with data already parsed, the callback runs at once on the caller's thread
        // and no task is started.
        synchronized (ready) {
            if (ready.get()) {
                callback.run();
                return;
            }
        }

        boolean alreadyLoading;
        // Claiming the flag and queuing the callback under the pendingCallbacks lock means a
        // caller arriving during a load is drained either by that load's snapshot or by its
        // finally block, which clears loading under the same lock.
        synchronized (pendingCallbacks) {
            synchronized (loading) {
                alreadyLoading = !loading.compareAndSet(false, true);
            }
            pendingCallbacks.add(callback);
        }

        // Another task is already loading; this callback is queued and runs when that task
        // finishes.
        if (alreadyLoading) return;

        synchronized (loading) {
            loading.set(true);
        }

        // Queued callbacks and listeners run on the thread that executes this Runnable, not on the
        // thread that called loadTuningData.
        AsyncTasks.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean parseDone = false;
                    InputStream in = null;
                    try {
                        // external cache dir if available, then the system folder
                        String[] searchPaths;
                        // Without an external cache dir, only /system/etc is searched before the
                        // assets fallback.
                        if (context.getExternalCacheDir() == null) {
                            Log2.e(log, "context.getExternalCacheDir() == null, the system has a fatal issue.");
                            searchPaths = new String[] {"/system/etc"};
                        } else {
                            searchPaths = new String[] {
                                    context.getExternalCacheDir().getAbsolutePath(),
                                    "/system/etc"
                            };
                        }

                        // The first file read without error wins, so a file in the external cache
                        // dir takes precedence over the one in /system/etc.
                        for (String path : searchPaths) {
                            File tuningFile = new File(path + File.separator + tuningFilePath);

                            // first: read tuning file from the search paths
                            if (tuningFile.exists()) {
                                Log2.l(log, "External tuning file available: " + tuningFile.getAbsolutePath());
                                FileInputStream tmpIns = null;

                                //noinspection TryFinallyCanBeTryWithResources
                                try {
                                    tmpIns = new FileInputStream(tuningFile);
                                    // The file is copied into memory so the FileInputStream can be
                                    // closed in finally before parsing starts.
                                    byte[] buffer = new byte[tmpIns.available()];
                                    tmpIns.read(buffer);
                                    in = new ByteArrayInputStream(buffer);
                                    break;
                                } catch (Exception e) {
                                    Log2.e(log, "Exception = " + e);
                                    // A read failure moves on to the next search path instead of
                                    // aborting the load.
                                    continue;
                                } finally {
                                    if (tmpIns != null) {
                                        try {
                                            tmpIns.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // alternative: read tuning file from assest folder
                        if (in == null) {
                            // Reached only when no search path produced a stream; a missing asset
                            // leaves in null and the attempt ends as a failure.
                            try {
                                Log2.l(log, "Read tuning file from assest");
                                in = context.getAssets().open(tuningFilePath);
                            } catch (Exception e) {
                                Log2.e(log, "Exception = " + e);
                            }
                        }

                        JsonReader reader = null;
                        if (in != null) {
                            try {
                                // The reader is closed right after construction, so the parser
                                // must take what it needs inside its constructor; parseDone
                                // becomes true only if that returns without throwing.
                                reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                                tuningData = new TuningDataParser4(reader);
                                parseDone = true;
                            } catch (Exception e) {
                                Log2.e(log, "Exception = " + e);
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
                            Log2.e(log, "No Tuning data found, please check.");
                        }
                    } catch (Exception e) {
                        parseDone = false;
                        Log2.e(log, "Exception: " + e);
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

                    if (!parseDone) {
                        Log2.e(log, "parsing tuning data fail, please check.");
                    }

                    // Published before callbacks run, so on success a callback that checks
                    // isReady() sees true.
                    synchronized (ready) {
                        ready.set(parseDone);
                    }

                    // Notify pendingCallbacks
                    Set<Runnable> runnables;

                    synchronized(pendingCallbacks) {
                        // Snapshot and clear under the lock, then run outside it, so a callback
                        // can call loadTuningData again without blocking on pendingCallbacks; the
                        // HashSet collapses equal entries, so a Runnable queued twice runs once
                        // here.
                        runnables = new HashSet<>(pendingCallbacks);
                        pendingCallbacks.clear();
                    }

                    if (!runnables.isEmpty()) {
                        for (Runnable task: runnables) {
                            task.run();
                        }
                    }

                    // Notify onTuningReady to listeners
                    Set<TuningListener> listeners_notify;

                    synchronized(listeners) {
                        // Iterating a copy lets listeners add or remove themselves inside
                        // onTuningReady without disturbing this loop.
                        listeners_notify = new HashSet<>(listeners);
                    }

                    if (!listeners_notify.isEmpty()) {
                        for (TuningListener listener: listeners_notify) {
                            // Fires after failed loads too; a listener can call isReady() to tell
                            // the two cases apart.
                            listener.onTuningReady(TuningScope.MAIA);
                        }
                    }
                } finally {
                    // This runs even if a callback or listener throws. Callbacks queued after the
                    // snapshot run here. Without it loading would stay true, blocking every later load.
                    List<Runnable> late;
                    synchronized(pendingCallbacks) {
                        late = new ArrayList<>(pendingCallbacks);
                        pendingCallbacks.clear();

                        // Clearing loading while still holding pendingCallbacks means a new caller
                        // either lands in late or sees loading false and starts its own task.
                        synchronized(loading) {
                            loading.set(false);
                        }
                    }

                    // These also run after a failed parse, so callbacks should check isReady()
                    // themselves.
                    for (Runnable task : late) {
                        task.run();
                    }
                }
            }
        });
    }

    /**
     * Registers a listener once and, if data is already parsed, calls onTuningReady at once on the
     * caller's thread; if a load finishes at the same moment, the listener may be notified by both
     * paths.
     */
    public void addListener(TuningListener listener) {
        if (listener == null) return;

        synchronized(listeners) {
            // The contains check keeps duplicates out, so the notify loop reaches each listener at
            // most once per load.
            if(!listeners.contains(listener))
                listeners.add(listener);
        }

        boolean isReady;
        synchronized(ready) {
            isReady = ready.get();
        }
        if(isReady)
            listener.onTuningReady(TuningScope.MAIA);
    }

    /**
     * Null or unregistered listeners are ignored.
     */
    public void removeListener(TuningListener listener) {
        if (listener == null) return;

        synchronized (listeners) {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    /**
     * Closes the parser when the controller is collected; while the static instance field holds
     * the singleton, this does not run.
     */
    @Override
    protected void finalize() throws Throwable {
        if (tuningData != null) {
            tuningData.close();
            tuningData = null;
        }
        super.finalize();
    }
//--------------------------------- End of tuning data flow ----------------------------------------

    public List<Float> getFloatTuningByIso(String id,
                                           String scene,
                                           int currentIso,
                                           boolean hdr,
                                           List<PhotoRequest.ExposureCompensation> settings,
                                           boolean isIDR) {

        // Without parsed data this returns a new empty list rather than null; otherwise the
        // parser's capture EV list for the ISO is returned as is.
        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new ArrayList<>();
        }

        return tuningData.getCaptureEVListByIso(id, scene, currentIso, hdr, settings, isIDR);
    }

    public List<Float> getFloatTuningByLux(String id,
                                           String scene,
                                           float currentLux,
                                           boolean hdr,
                                           List<PhotoRequest.ExposureCompensation> settings,
                                           boolean isIDR) {
        // Same fallback as the ISO variant, keyed by lux.
        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new ArrayList<>();
        }

        return tuningData.getCaptureEVListByLux(id, scene, currentLux, hdr, settings, isIDR);
    }

    public Integer[] getIntArrayTuning(String id, String scene) {
        // Returns null, not an empty array, when nothing is parsed, so callers must check for
        // null.
        if (tuningData == null) {
            return null;
        }

        return tuningData.getDRCheckerThreshold(id, scene);
    }

    /**
     * Null without data; otherwise the parser's threshold range and values for the given ISO.
     */
    public Pair<Range<Integer>, Integer[]> getIntRangeTuningByIso(String id, String scene, int currentIso) {
        if (tuningData == null) {
            return null;
        }

        return tuningData.getDRCheckerThresholdByIso(id, scene, currentIso);
    }

    public Pair<Range<Integer>, Integer[]> getIntRangeTuningByLux(String id, String scene, float currentLux) {
        if (tuningData == null) {
            return null;
        }

        return tuningData.getDRCheckerThresholdByLux(id, scene, currentLux);
    }

    /**
     * Without data it returns Integer.MAX_VALUE, a value no int exceeds; otherwise it returns the
     * parser's forced MFNR ISO.
     */
    public int getMaxValue(String id, String scene) {
        if (tuningData == null) {
            return Integer.MAX_VALUE;
        }

        return tuningData.getForceMfnrIso(id, scene);
    }

    /**
     * Empty list without data; useVHDR is passed straight through to the parser.
     */
    public List<PhotoRequest.ExposureCompensation> getSettingsByIso(String id, String scene, int expectedIso, boolean useVHDR) {
        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new ArrayList<>();
        }

        return tuningData.getMFNREVTableByIso(id, scene, expectedIso, useVHDR);
    }

    public List<PhotoRequest.ExposureCompensation> getSettingsByLux(String id, String scene, float currentLux, boolean useVHDR) {
        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new ArrayList<>();
        }

        return tuningData.getMFNREVTableByLux(id, scene, currentLux, useVHDR);
    }

    /**
     * -1 signals missing data; isLong is passed straight through to the parser.
     */
    public long getLongTuningByIso(String id, String scene, int currentIso, boolean isLong) {
        if (tuningData == null) {
            return -1;
        }

        return tuningData.getMaxExposureTimeLimitByIso(id, scene, currentIso, isLong);
    }

    public long getLongTuningByLux(String id, String scene, float currentLux, boolean isLong) {
        if (tuningData == null) {
            return -1;
        }

        return tuningData.getMaxExposureTimeLimitByLux(id, scene, currentLux, isLong);
    }

    /**
     * -1 when nothing is parsed.
     */
    public int getIntTuning(String id, String scene) {
        if (tuningData == null) {
            return -1;
        }

        return tuningData.getMaxPostRawSensitivityBoost(id, scene);
    }

    /**
     * Empty list without data; forShot is passed straight through to the parser.
     */
    public List<PhotoRequest.ExposureCompensation> getDetailedSettingsByIso(String id, String scene, int currentIso, boolean forShot) {
        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new ArrayList<>();
        }

        return tuningData.getNightEVTableByIso(id, scene, currentIso, forShot);
    }

    public List<PhotoRequest.ExposureCompensation> getDetailedSettingsByLux(String id, String scene, float currentLux, boolean forShot) {
        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new ArrayList<>();
        }

        return tuningData.getNightEVTableByLux(id, scene, currentLux, forShot);
    }

    /**
     * Unlike the other getters, this returns null while the load has not succeeded, but a fresh
     * default PanoramaTuningParams when ready is true and tuningData is null.
     */
    public PanoramaTuningParams getPanoramaTuningParams(String id, String scene) {
        Log2.l(log, "getPanoramaTuningParams");

        // Check if tuning flow is completed.
        if (!ready.get()) {
            Log2.e(log, "Tuning data not ready, return null.");
            return null;
        }

        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new PanoramaTuningParams();
        }

        PanoramaTuningParams ret = tuningData.getPanoramaTuningParams(id, scene);

        Log2.l(log, "getPanoramaTuningParams: ret = " + ret);
        return ret;
    }

    /**
     * Always returns a non-null map: an empty one when not ready, when there is no parser, or when
     * the parser finds nothing for id and scene.
     */
    public HashMap<String, Object> getSRTuningParams(String id,
                                                     String scene,
                                                     boolean hasTripleCamera) {
        Log2.l(log, "getSRTuningParams");

        boolean isReady;
        synchronized(ready) {
            isReady = ready.get();
        }

        // Check if tuning flow is completed.
        if (!isReady) {
            Log2.e(log, "Tuning data not ready, return null.");
            return new HashMap<>();
        }

        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new HashMap<>();
        }

        HashMap<String, Object> ret = tuningData.getSRTuningParams(id, scene, hasTripleCamera);

        if (ret == null) {
            Log2.e(log, "Can't find tuning data, return null.");
            return new HashMap<>();
        }

        Log2.l(log, "getSRTuningParams: ret = " + ret.toString());
        return ret;
    }

    /**
     * Empty map when not ready or when there is no parser; otherwise the parser's map for mode at
     * the given ISO.
     */
    public HashMap<String, Object> getTuningParamsForProcessingByIso(String id,
                                                                     String scene,
                                                                     String mode,
                                                                     int currentIso) {
        Log2.l(log, "getTunningParamsForProcessingByIso: current_iso = " + currentIso);

        boolean isReady;
        synchronized(ready) {
            isReady = ready.get();
        }

        // Check if tuning flow is completed.
        if (!isReady) {
            Log2.e(log, "Tuning data not ready, return null.");
            return new HashMap<>();
        }

        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new HashMap<>();
        }

        HashMap<String, Object> ret = tuningData.getTunningParamsForProcessingByIso(id, scene, mode, currentIso);

        Log2.l(log, "getTunningParamsForProcessingByIso: ret = " + ret.toString());
        return ret;
    }

    /**
     * Lux counterpart of the ISO lookup, with the same empty-map fallbacks.
     */
    public HashMap<String, Object> getTuningParamsForProcessingByLux(String id,
                                                                     String scene,
                                                                     String mode,
                                                                     float currentLuxIndex) {
        Log2.l(log, "getTunningParamsForProcessingByLux: current_lux_index = " + currentLuxIndex);

        boolean isReady;
        synchronized(ready) {
            isReady = ready.get();
        }

        // Check if tuning flow is completed.
        if (!isReady) {
            Log2.e(log, "Tuning data not ready, return null.");
            return new HashMap<>();
        }

        if (tuningData == null) {
            Log2.e(log, "mMorphoTuningData not exist, please check.");
            return new HashMap<>();
        }

        HashMap<String, Object> ret = tuningData.getTunningParamsForProcessingByLux(id, scene, mode, currentLuxIndex);

        Log2.l(log, "getTunningParamsForProcessingByLux: ret = " + ret.toString());
        return ret;
    }
}
