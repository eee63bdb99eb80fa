/*
 * Loads one JSON tuning table in the background and answers camera parameter lookups from it. Each
 * getter passes its arguments to the parsed TuningDataParser2 when one exists, or else returns a
 * fallback value, sometimes after logging an error. loadAsync starts at most one load at a time
 * and queues the callbacks of any concurrent callers. The load tries the external cache directory,
 * then "/system/etc", then the app assets, and parses the first stream it can open. Afterwards it
 * sets the loaded flag, runs the queued callbacks and tells the registered listeners that the data
 * is ready.
 */
package app.tuning;

import android.content.Context;
import android.util.JsonReader;
import android.util.Range;

import com.arcsoft.common.AiPortraitParam;
import com.arcsoft.common.BeautyParam;
import com.arcsoft.common.MFParam;
import com.arcsoft.common.NightDarkVisionParam;
import com.arcsoft.common.SFParam;
import com.arcsoft.common.SceneType;
import com.arcsoft.supernight.SNParam;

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

import app.camera.util.AsyncTasks;
import app.camera2.CameraControl;
import logging.Log2;
import coef.DistortionCoef;

/**
 * Obtained through getInstance, so the lookups and the load state are shared by every caller in
 * the process.
 */
public class TuningController2 {

    /**
     * Tag passed to every Log2 call in this class.
     */
    private final Log2.LogTag logger = new Log2.LogTag("ArcsoftTuningController");

    /**
     * Listeners told about each finished load attempt, guarded by its own monitor; addListener
     * keeps out duplicates.
     */
    private final List<TuningListener> listeners = new ArrayList<>();
    /**
     * Callbacks waiting for the running load. Where both monitors are taken, this one is locked
     * before loading.
     */
    private final List<Runnable> pendingCallbacks = new ArrayList<>();

    /**
     * Assigned only by the background task, and only when the parser constructor returns without
     * throwing; while it is null every getter falls back.
     */
    private TuningDataParser2 tuningData = null;

    /**
     * Relative path tried under each search directory and also used as the asset name.
     */
    private static final String tuningFilePath = "alcyone" + File.separator + "alcyone.json";

    /**
     * True while a load task is running; getAndSet lets only the first caller start one.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * True only after a successful parse. A failed load leaves it false, so a later loadAsync
     * starts a new attempt.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    private static TuningController2 instance = null;

    /**
     * Creates the instance on first use; being synchronized, concurrent first calls receive the
     * same object.
     */
    public static synchronized TuningController2 getInstance() {
        if (instance == null) {
            instance = new TuningController2();
        }
        return instance;
    }

    /**
     * Returns the multi-frame EV table chosen by lux and HDR state; without data it logs and
     * returns a new empty list.
     */
    public List<CameraControl.PhotoRequest.ExposureCompensation> getTuningList(String cameraId, String sceneName,
                                                                               float luxIndex, SceneType hdrOnOff) {
        if (tuningData != null) {
            return tuningData.getMfEVTableByLux(cameraId, sceneName, luxIndex, hdrOnOff);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new ArrayList<>();
    }

    /**
     * Returns -1 while no tuning data is loaded.
     */
    public int getIndex(String cameraId, String sceneName) {
        if (tuningData != null) {
            return tuningData.getNightCameraType(cameraId, sceneName);
        }
        return -1;
    }

    /**
     * Without data it logs and returns a default-constructed NightDarkVisionParam.
     */
    public NightDarkVisionParam getNightDarkVisionParam(String cameraId, String sceneName) {
        if (tuningData != null) {
            return tuningData.getNightDarkVisionParams(cameraId, sceneName);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new NightDarkVisionParam();
    }

    /**
     * Night EV table chosen by ISO; without data it logs and returns an empty list.
     */
    public List<CameraControl.PhotoRequest.ExposureCompensation> getTuningListByInt(String cameraId, String sceneName,
                                                                                    int iso) {
        if (tuningData != null) {
            return tuningData.getNightEVTableByIso(cameraId, sceneName, iso);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new ArrayList<>();
    }

    /**
     * Same as getTuningListByInt, but the table is chosen by a float value passed to the by-lux
     * lookup.
     */
    public List<CameraControl.PhotoRequest.ExposureCompensation> getTuningListByFloat(String cameraId, String sceneName,
                                                                                      float ev) {
        if (tuningData != null) {
            return tuningData.getNightEVTableByLux(cameraId, sceneName, ev);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new ArrayList<>();
    }

    /**
     * Without data it logs and returns a default-constructed SFParam.
     */
    public SFParam getSFParam(String cameraId, String sceneName, int iso) {
        if (tuningData != null) {
            return tuningData.getSFParamsByIso(cameraId, sceneName, iso);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new SFParam();
    }

    /**
     * Lux-keyed form of getSFParam with the same fallback.
     */
    public SFParam getSFParamByFloat(String cameraId, String sceneName, float luxIndex) {
        if (tuningData != null) {
            return tuningData.getSFParamsByLux(cameraId, sceneName, luxIndex);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new SFParam();
    }

    /**
     * Without data it logs and returns a default-constructed SNParam.
     */
    public SNParam getSNParam(String cameraId, String sceneName, int iso) {
        if (tuningData != null) {
            return tuningData.getSNParamsByIso(cameraId, sceneName, iso);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new SNParam();
    }

    /**
     * Lux-keyed form of getSNParam with the same fallback.
     */
    public SNParam getSNParamByFloat(String cameraId, String sceneName, float luxIndex) {
        if (tuningData != null) {
            return tuningData.getSNParamsByLux(cameraId, sceneName, luxIndex);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new SNParam();
    }

    /**
     * Returns the parser's face-detection flag for the given camera and setting, or false without
     * data.
     */
    public boolean hasParam(String cameraId, String setting) {
        if (tuningData != null) {
            return tuningData.getUseLibFaceDetection(cameraId, setting);
        }
        return false;
    }

    public boolean isLoaded() {
        // Read under the same monitor that the background task holds when it writes the flag.
        synchronized (loaded) {
            return loaded.get();
        }
    }

    /**
     * Runs onFinish once the load attempt ends, or at once if the data is already loaded. Only the
     * first of several concurrent callers starts the background task; the others just queue their
     * callbacks.
     */
    public void loadAsync(final Context context, final Runnable onFinish) {

        // already loaded, just run the callback
        synchronized (loaded) {
            if (loaded.get()) {
                // Runs synchronously on the caller's thread while the loaded monitor is held.
                onFinish.run();
                return;
            }
        }

        // read the loading state and register the callback
        final boolean isLoading;
        // Checking the flag and queueing the callback under the pendingCallbacks lock means the
        // task cannot drain the list in between and lose this callback.
        synchronized (pendingCallbacks) {
            synchronized (loading) {
                // If A and B call together, A sees false and goes on to start the task, while B
                // sees true and returns with its callback queued.
                isLoading = loading.getAndSet(true);
            }
            pendingCallbacks.add(onFinish);
        }

        // already loading, do nothing
        if (isLoading) {
            return;
        }

        // lock the loading mark
        synchronized (loading) {
            loading.set(true);
        }

        // load the tuning data in the background
        AsyncTasks.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = null;
                    boolean success = false;
                    try {
                        String[] searchPaths = null;
                        // With no external cache directory, only the system directory is searched.
                        if (context.getExternalCacheDir() == null) {
                            Log2.error(logger, "context.getExternalCacheDir() == null, the system has a fatal issue.");
                            searchPaths = new String[] {
                                    "/system/etc"
                            };
                        } else {
                            // Because the cache directory comes first, a file there takes
                            // precedence over the one in "/system/etc".
                            searchPaths = new String[] {
                                    context.getExternalCacheDir().getAbsolutePath(),
                                    "/system/etc"
                            };
                        }

                        for (String path : searchPaths) {
                            // For a search path "/x", this checks "/x/alcyone/alcyone.json", built
                            // with File.separator.
                            File tuningFile = new File(path + File.separator + tuningFilePath);
                            if (tuningFile.exists()) {
                                Log2.info(logger, "External tuning file available: " + tuningFile.getAbsolutePath());

                                FileInputStream fis = null;
                                try {
                                    fis = new FileInputStream(tuningFile);
                                    // The file is read into memory so the file stream can be
                                    // closed at once; later steps use only the byte-array stream.
                                    final byte[] bytes = new byte[fis.available()];
                                    fis.read(bytes);
                                    in = new ByteArrayInputStream(bytes);
                                } catch (Exception e) {
                                    Log2.error(logger, "Exception = " + e);
                                    // Skips the break so the next search path is tried; the
                                    // finally block still closes fis.
                                    continue; // try another path
                                } finally {
                                    if (null != fis) {
                                        try {
                                            fis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The first file that reads without an exception wins.
                                break;
                            }
                        }

                        // Assets are tried only when no search path gave a stream.
                        if (null == in) {
                            Log2.info(logger, "Read tuning file from assest");
                            try {
                                context.getAssets();
                                in = context.getAssets().open(tuningFilePath);
                            } catch (Exception e) {
                                Log2.error(logger, "Exception = " + e);
                            }
                        }

                        if (null == in) {
                            Log2.error(logger, "No Tuning data found, please check.");
                        } else {
                            JsonReader reader = null;
                            try {
                                // The stream is decoded as UTF-8. If the parser constructor
                                // throws, success stays false and tuningData keeps its earlier
                                // value.
                                reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                                tuningData = new TuningDataParser2(reader);
                                success = true;
                            } catch (Exception e) {
                                Log2.error(logger, "Exception = " + e);
                            } finally {
                                if (null != reader) {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception outside the inner handlers also counts as a failed load.
                        success = false;
                        Log2.error(logger, "Exception: " + e);
                        e.printStackTrace();
                    } finally {
                        // Closes whichever stream was opened, from a file or from the assets, on
                        // every path out of the block.
                        if (null != in) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!success) {
                        Log2.error(logger, "parsing tuning data fail, please check.");
                    }

                    // mark the loaded flag
                    synchronized (loaded) {
                        // Set before the callbacks run, so on success a callback that calls
                        // isLoaded sees true.
                        loaded.set(success);
                    }

                    {
                        final Set<Runnable> callbacks;
                        synchronized (pendingCallbacks) {
                            // The list is copied and cleared under the lock so the callbacks run
                            // without holding it. A Runnable queued twice runs only once here, and
                            // the HashSet does not keep queue order.
                            callbacks = new HashSet<>(pendingCallbacks);
                            pendingCallbacks.clear();
                        }
                        if (!callbacks.isEmpty()) {
                            for (Runnable next : callbacks) {
                                next.run();
                            }
                        }
                    }

                    {
                        final Set<TuningListener> copiedListeners;
                        synchronized (listeners) {
                            // A snapshot lets listeners add or remove listeners during the
                            // notification. Listeners are told even when the load failed, so they
                            // must check isLoaded themselves.
                            copiedListeners = new HashSet<>(listeners);
                        }
                        if (!copiedListeners.isEmpty()) {
                            for (TuningListener next : copiedListeners) {
                                next.onTuningReady(TuningScope.ALCYONE);
                            }
                        }
                    }
                } finally {
                    // clean the callback list and release the loading lock, then run callbacks
                    // queued after the copy above
                    final List<Runnable> remaining;
                    // Collects callbacks queued after the first copy and clears loading inside the
                    // same lock. A later loadAsync therefore sees loading false and starts a new
                    // attempt instead of queueing on a finished task.
                    synchronized (pendingCallbacks) {
                        remaining = new ArrayList<>(pendingCallbacks);
                        pendingCallbacks.clear();
                        synchronized (loading) {
                            loading.set(false);
                        }
                    }
                    // Runs them after the lock is released, including when the code above threw.
                    for (Runnable next : remaining) {
                        next.run();
                    }
                }
            }
        });
    }

    public void removeListener(TuningListener listener) {
        // Ignores null; a listener that is not registered is also left alone.
        if (null == listener) {
            return; // no-op
        }
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Lets the parser release what it holds when this object is collected.
        if (tuningData != null) {
            tuningData.close();
            tuningData = null;
        }
        super.finalize();
    }

    /**
     * Registers the listener once. If the data is already loaded, the listener is told at once on
     * the caller's thread.
     */
    public void addListener(TuningListener listener) {
        if (null == listener) {
            return; // no-op
        }

        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        final boolean isLoaded;
        synchronized (loaded) {
            isLoaded = loaded.get();
        }

        if (isLoaded) {
            listener.onTuningReady(TuningScope.ALCYONE);
        }
    }

    /**
     * Without data it logs and returns a default-constructed AiPortraitParam.
     */
    public AiPortraitParam getAiPortraitParam(String cameraId, String sceneName) {
        if (tuningData != null) {
            return tuningData.getAIPortraitParams(cameraId, sceneName);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new AiPortraitParam();
    }

    /**
     * Despite its name, luxIndex is an int here and passed straight to the parser; without data it
     * logs and returns a default-constructed BeautyParam.
     */
    public BeautyParam getBeautyParam(String cameraId, String sceneName, int luxIndex) {
        if (tuningData != null) {
            return tuningData.getBeautyParams(cameraId, sceneName, luxIndex);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new BeautyParam();
    }

    /**
     * Returns the parser's blur-level value. Without data it returns ten times the default, so a
     * default of 3 gives 30.
     */
    public int getIntParam(String cameraId, String sceneName, String param, int defaultValue) {
        if (tuningData != null) {
            return tuningData.getBlurLevelValue(cameraId, sceneName, param, defaultValue);
        }
        return 10 * defaultValue;
    }

    /**
     * Capture EV list chosen by ISO, with defaultTuning and isBeautyEffect passed through; without
     * data it logs and returns an empty list.
     */
    public List<Float> getFloatList(String cameraId, String sceneName, int param,
                                    List<CameraControl.PhotoRequest.ExposureCompensation> defaultTuning,
                                    boolean isBeautyEffect) {
        if (tuningData != null) {
            return tuningData.getCaptureEVListByIso(cameraId, sceneName, param, defaultTuning, isBeautyEffect);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new ArrayList<>();
    }

    /**
     * Lux-keyed form of getFloatList with the same fallback.
     */
    public List<Float> getFloatListForFloat(String cameraId, String sceneName, float param,
                                            List<CameraControl.PhotoRequest.ExposureCompensation> defaultTuning,
                                            boolean isBeautyEffect) {
        if (tuningData != null) {
            return tuningData.getCaptureEVListByLux(cameraId, sceneName, param, defaultTuning, isBeautyEffect);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new ArrayList<>();
    }

    /**
     * Without data it returns a DistortionCoef built from two null arguments.
     */
    public DistortionCoef getPairParam(String cameraId, String sceneName) {
        if (tuningData != null) {
            return tuningData.getCoefParams(cameraId, sceneName);
        }
        return new DistortionCoef(null, null);
    }

    /**
     * Returns the parser's forced auto-night lux range, or the parser's static defaultRange
     * without data.
     */
    public Range<Integer> getRange(String tag, String role) {
        if (tuningData != null) {
            return tuningData.getForceAutoNightLuxIndex(tag, role);
        }
        return TuningDataParser2.defaultRange;
    }

    /**
     * Returns Integer.MAX_VALUE while no tuning data is loaded.
     */
    public int getMax(String cameraId, String sceneName) {
        if (tuningData != null) {
            return tuningData.getForceNightModeIso(cameraId, sceneName);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Without data it logs and returns a default-constructed MFParam.
     */
    public MFParam getMFParam(String cameraId, String sceneName, SceneType hdrOnOff, int iso) {
        if (tuningData != null) {
            return tuningData.getMFParamsByIso(cameraId, sceneName, hdrOnOff, iso);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new MFParam();
    }

    /**
     * Takes both iso and lux and passes them to the by-lux lookup; falls back like getMFParam.
     */
    public MFParam getMFParamByFloat(String cameraId, String sceneName, SceneType hdrOnOff, int iso, float lux) {
        if (tuningData != null) {
            return tuningData.getMFParamsByLux(cameraId, sceneName, hdrOnOff, iso, lux);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new MFParam();
    }

    /**
     * Maximum exposure time chosen by ISO, or -1 without data.
     */
    public long getLongParam(String cameraId, String sceneName, int iso) {
        if (tuningData != null) {
            return tuningData.getMaxExposureTimeLimitByIso(cameraId, sceneName, iso);
        }
        return -1;
    }

    /**
     * Lux-keyed form of getLongParam, also -1 without data.
     */
    public long getLongParamByFloat(String cameraId, String sceneName, float lux) {
        if (tuningData != null) {
            return tuningData.getMaxExposureTimeLimitByLux(cameraId, sceneName, lux);
        }
        return -1;
    }

    /**
     * Maximum post-raw sensitivity boost, or -1 without data.
     */
    public int getIntValue(String cameraId, String sceneName) {
        if (tuningData != null) {
            return tuningData.getMaxPostRawSensitivityBoost(cameraId, sceneName);
        }
        return -1;
    }

    /**
     * Maximum exposure time for the McMf lookup chosen by ISO, or -1 without data.
     */
    public long getLongValue(String cameraId, String sceneName, int iso) {
        if (tuningData != null) {
            return tuningData.getMcMfMaxExposureTimeLimitByIso(cameraId, sceneName, iso);
        }
        return -1;
    }

    /**
     * Lux-keyed form of getLongValue, also -1 without data.
     */
    public long getLongValueByFloat(String cameraId, String sceneName, float lux) {
        if (tuningData != null) {
            return tuningData.getMcMfMaxExposureTimeLimitByLux(cameraId, sceneName, lux);
        }
        return -1;
    }

    /**
     * Multi-frame capture EV list chosen by ISO; without data it logs and returns an empty list.
     */
    public List<Float> getAdjustedFloatList(String cameraId, String sceneName, int iso,
                                            List<CameraControl.PhotoRequest.ExposureCompensation> defaultTuning,
                                            boolean isBeautyEffect) {
        if (tuningData != null) {
            return tuningData.getMfCaptureEVListByIso(cameraId, sceneName, iso, defaultTuning, isBeautyEffect);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new ArrayList<>();
    }

    /**
     * Lux-keyed form of getAdjustedFloatList with the same fallback.
     */
    public List<Float> getAdjustedFloatListForFloat(String cameraId, String sceneName, float lux,
                                                    List<CameraControl.PhotoRequest.ExposureCompensation> defaultTuning,
                                                    boolean isBeautyEffect) {
        if (tuningData != null) {
            return tuningData.getMfCaptureEVListByLux(cameraId, sceneName, lux, defaultTuning, isBeautyEffect);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new ArrayList<>();
    }

    /**
     * ISO-keyed form of getTuningList; the parser takes ISO before the HDR state, and without data
     * it logs and returns an empty list.
     */
    public List<CameraControl.PhotoRequest.ExposureCompensation> getParamList(String cameraId, String sceneName, int iso, SceneType hdrOnOff) {
        if (tuningData != null) {
            return tuningData.getMfEVTableByIso(cameraId, sceneName, iso, hdrOnOff);
        }
        Log2.error(logger, "mArcsoftTuningData not exist, please check.");
        return new ArrayList<>();
    }

}
