/*
 * Feeds camera preview frames to a motion-photo engine and tracks each motion-photo capture until
 * its video file is ready. Preview frames are stamped with the newest timestamp from onTimestamp
 * and stored in a MotionFrameCache, and the cache hands them back through frameListener to the
 * engine. startCapture registers a capture under an id and signals the engine, onFrameComplete
 * moves it from waiting-for-frames to waiting-for-video, and onMotionVideoReady completes the
 * caller's future with the file path. A single static engine is shared by all helpers: activeCount
 * decides when close may destroy it, and engineOwnerId tells resume whether it must be re-created.
 * Where locks nest, the code takes closed before readyForCapture, readyForCapture before
 * pendingCaptures, and pendingCaptures before preparing.
 */
package app.motion;


import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import app.camera.util.ImageSize;
import app.camera2.CameraControl;
import app.camera3.FeatureFlags;
import logging.Log2;
import logging.Log2.LogTag;
import app.detect.ImageDetector;
import app.media.FaceFrame;
import app.media.FaceModelUtil;
import app.media.TopShotController;
import trace.TraceSession;
import trace.Tracer;
import trace.Tracer2;
import observable.BooleanValueProvider;
import common.Releasable;
import async.Scheduler;

import com.android.camera.VolumeMuteController;
import com.google.common.util.concurrent.SettableFuture;
import com.hmdglobal.app.camera.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;


/**
 * Motion Picture helper
 */
public class MotionPictureHelper implements CameraControl.PreviewFrameListener,
        CameraControl.TimestampListener, TopShotController.Listener, TopShotController.Callback, Releasable {
    private static final LogTag tag = new LogTag("MotionPicHelper");
    /**
     *  Motion picture support level: 0 until checked, -1 no support, 1001 full support, 1002 or 1003 downscale.
     */
    private static int supportLevel = 0;

    public static int motionVersion = 358;
    /**
     * Number of helpers constructed and not yet closed. The engine is
     * paused or destroyed only when this reaches 0.
     */
    private static int activeCount = 0;
    /**
     * Guards the activeCount and nextInstanceId updates made in the constructor and in close().
     */
    private static Object engineLock = new Object();
    /**
     * Cycles through 0 to 9: after each construction it is incremented and reduced modulo 10, so
     * the eleventh helper gets id 0 again, the same as the first.
     */
    private static int nextInstanceId = 0;
    /**
     * Instance id of the helper that last ran initMotion. resume() re-creates the engine when it
     * differs from the resuming helper's id.
     */
    private static int engineOwnerId = 0;

    public static boolean isDownscaleSupported() {
        // True for either downscale level, 1002 or 1003; the first call resolves and caches the
        // level as a side effect.
        return getSupportLevel() == 1002 || getSupportLevel() == 1003;
    }

    public static boolean isSupported() {
        // Any level except -1 counts, so 1001, 1002 and 1003 all report true.
        return getSupportLevel() != -1;
    }

    /**
     * Get motion picture feature supported level
     *
     * @return -1 if disabled, 1001 if fully supported, 1002 or 1003 if it should be downscaled
     */
    public static int getSupportLevel() {
        // Once resolved, the cached value is never 0 again, so later calls skip the flag lookups;
        // a result of -1 is cached just like a supported level.
        if (supportLevel == 0) {
            // Levels are checked from 1003 down to 1001, so if several are enabled the first match
            // wins; the feature key merely being present also yields full support.
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.MOTION_PICTURE_SUPPORTED",
                    1003)) {
                Log2.info(tag, "This feature is enabled and should be downscale.");
                supportLevel = 1003;
            } else if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.MOTION_PICTURE_SUPPORTED",
                    1002)) {
                Log2.info(tag, "This feature is enabled and should be downscale, even with lower input frame.");
                supportLevel = 1002;
            } else if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.MOTION_PICTURE_SUPPORTED",
                    1001) || FeatureFlags.getInstance()
                    .hasFeature("com.hmdglobal.feature.camera.MOTION_PICTURE_SUPPORTED")) {
                Log2.info(tag, "This feature is enabled and full supported.");
                supportLevel = 1001;
            } else {
                Log2.info(tag, "This feature is disabled.");
                supportLevel = -1;
            }
        }
        return supportLevel;
    }

    /**
     * Applied by applyParams, or later by initMotion. zoomLevel goes to setFacing and exposure to
     * setSensorOrientation. previewSize and captureSize must be non-null at that point.
     */
    public static class MotionParams {
        private int zoomLevel;
        private ImageSize previewSize;
        private ImageSize captureSize;
        private int exposure;
        /**
         * Passed to setEngineState, so it decides whether the engine resumes or pauses when the
         * params are applied.
         */
        private boolean enabled;

        /**
         * Holds one MotionParams instance, and build() returns that same object, so with calls
         * made after build() still change the returned params; unset fields keep Java defaults of
         * 0, false and null.
         */
        public static class Builder {
            private MotionParams params;

            public MotionParams build() {
                return params;
            }

            public Builder() {
                params = new MotionParams();
            }

            public Builder withZoomLevel(int level) {
                params.zoomLevel = level;
                return this;
            }

            public Builder withEnabled(boolean enabled) {
                params.enabled = enabled;
                return this;
            }

            public Builder withCaptureSize(ImageSize captureSize) {
                params.captureSize = captureSize;
                return this;
            }

            public Builder withPreviewSize(ImageSize previewSize) {
                params.previewSize = previewSize;
                return this;
            }

            public Builder withExposure(int exposure) {
                params.exposure = exposure;
                return this;
            }
        }
    }

    /**
     * Creates the frame cache only once, with frameListener as its callback. Later calls do
     * nothing, and resume() restarts the existing cache.
     */
    private void startRecorder() {
        synchronized (recorderLock) {
            if (recorder == null) {
                recorder = new MotionFrameCache(frameListener, null);
                recorder.start();
            }
        }
    }

    /**
     * Lets the looper finish messages that are already due, then waits for the thread to end. The
     * fields are cleared only after join returns, so an interrupt leaves them set and
     * startBackgroundThread will not create a new thread.
     */
    private void stopBackgroundThread() {
        Log2.info(tag, "stop background thread");
        if (backgroundThread != null) {
            backgroundThread.quitSafely();

            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException ie) {
                Log2.error(tag, "", ie.fillInStackTrace());
            }
        }
    }

    private void startBackgroundThread() {
        // Creates the background thread at most once per helper. initMotion calls this before
        // posting engine setup, and startCapture and resume also post to the resulting handler.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void setEngineState(TopShotController engine, boolean resume) {
        // A null engine still updates engineRunning, so isEngineRunning reports the requested
        // state even when there is nothing to resume or pause.
        if (engine != null) {
            if (resume) {
                engine.onResume();
            } else if (!resume) {
                engine.onPause();
            }
        }
        synchronized (engineRunning) {
            engineRunning.set(resume);
        }
    }

    /**
     * Fixed answers to the engine's queries: the helper always reports that it is previewing and
     * never reports that it is capturing.
     */
    @Override
    public boolean isPreviewing() {
        return true;
    }

    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public void onBestIndex(int index) {
        Log2.info(tag, "onMotionPhotoFileResult() - bestPicture:" + index);
    }

    @Override
    public void onFinish(boolean result) {
    }

    @Override
    public void onImageSaved(Uri uri) {
    }

    @Override
    public void onTimestamp(long timestamp) {
        // Stores the timestamp in the provider that onPreviewFrame reads when storing each frame,
        // so a stored frame carries the newest timestamp received before it arrived.
        synchronized (this.timestamp) {
            this.timestamp.update(timestamp);
        }
    }

    /**
     * Receive the video file result
     */
    @Override
    public void onMotionVideoReady(String filePath, long timestamp, long id) {
        Log2.info(tag, "onMotionVideoFileResult :[" + instanceId + "] [" + id + ", " + pendingCaptures.size() + ", " + readyCaptures.size() + "] - filePath:" + filePath
                + ", timeStamp: " + timestamp + " E");
        // Holds closed and then readyForCapture, the same order startCapture uses, so the release
        // check and the map changes cannot interleave with a capture start or with close().
        synchronized (this.closed) {
            synchronized (this.readyForCapture) {
                if (this.closed.get()) {
                    Log2.warning(tag, "onMotionVideoFileResult() - Already released!");
                } else {
                    // The size before removal drives the frame-skip release below. Going from two
                    // ready captures to one, for example when id 5 arrives while ids 5 and 6 wait,
                    // undoes the skipping onFrameComplete turned on at one-to-two. Frames then
                    // flow again, and frameCountdown restarts at beforeFrameCount before the next
                    // shot is allowed.
                    final int originalCount = readyCaptures.size();
                    if (readyCaptures.size() > 0) {
                        PendingCapture pending = readyCaptures.remove(id);
                        if (pending != null) {
                            pending.trace.mark("motion video result");
                            pending.trace.stop();
                            // Completes the future passed to startCapture with the video path;
                            // elsewhere in this class the future is only canceled.
                            pending.callback.set(filePath);
                        } else {
                            Log2.warning(tag, "Motion photo done but motion video are already released : " + id);
                        }
                        if (originalCount == 2 && readyCaptures.size() == 1) {
                            Log2.info(tag, "Start receiving frames while process done");
                            skipFrames.set(false);
                            frameCountdown = beforeFrameCount;
                        }
                    } else {
                        Log2.warning(tag, "onMotionVideoFileResult() - Can't find video path.");
                    }
                    synchronized (pendingCaptures) {
                        // Readiness comes back here only when no capture is still collecting
                        // frames. The listener is notified through the scheduler rather than
                        // called directly, and it is looked up only when the task runs.
                        if (!readyForCapture.get() && pendingCaptures.size() == 0) {
                            readyForCapture.set(true);
                            if (executor != null) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (readyListener != null) {
                                            readyListener.onStateChanged(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                // Finishes a pause that pause() put off: the engine is paused only after the last
                // ready capture has delivered its video.
                if (pausePending.get() && readyCaptures.size() == 0) {
                    Log2.info(tag, "pause engine while taking picture end.");
                    pausePending.set(false);
                    setEngineState(engine, false);
                }
            }
        }
        Log2.info(tag, "onMotionVideoFileResult : ["
                + id + ", " + pendingCaptures.size() + ", " + readyCaptures.size() + "] - filePath:" + filePath
                + ", timeStamp: " + timestamp + " X");
    }

    @Override
    public void onVideoPath(String filePath) {
        Log2.info(tag, "onMotionPhotoFileResult() - file:" + filePath);
    }

    /**
     * Motion picture engine pause , drop all pending capture before motion picture get all frame
     */
    public void cancelUnreadySessions() {
        Log2.info(tag, "cancel unready session");
        synchronized (readyForCapture) {
            synchronized (pendingCaptures) {
                // Only captures still collecting frames are canceled. Captures in readyCaptures
                // already have their frames and are left to deliver their videos.
                if (pendingCaptures.size() > 0) {
                    Log2.warning(tag, "There is no enough frame for motion picture.");
                    int count = 0;
                    for (long id : pendingCaptures.keySet()) {
                        if (pendingCaptures.get(id) != null) {
                            pendingCaptures.get(id).callback.cancel(true);
                            count++;
                        } else {
                            Log2.warning(tag, "Motion photo should be release but already released : " + id);
                        }
                    }
                    pendingCaptures.clear();
                    Log2.warning(tag, "there are " + count + " video canceled");
                    if (engine != null) {
                        // If there is other instant are using engine, do not pause it.
                        if (activeCount == 0) {
                            setEngineState(engine, false);
                        } else {
                            Log2.warning(tag, "There is another instant are using engine, do not pause it.");
                        }
                    }
                }
                // Cleared whether or not anything was canceled, so hasNoPendingCaptures can report
                // true again afterwards.
                synchronized (preparing) {
                    preparing.set(false);
                }
            }
        }
    }

    public void startCapture(SettableFuture<String> callback) {
        // The trace name uses the static captureId before it is incremented, so the name matches
        // the key this capture is stored under.
        final TraceSession session = tracer.begin(String.format("capture - " + captureId + " %s", tag)).start();
        synchronized (closed) {
            synchronized (readyForCapture) {
                // Readiness drops before the closed and engine checks, so a closed helper or one
                // without an engine also reports not ready. This false notification calls the
                // listener directly, while the true notifications go through the scheduler.
                readyForCapture.set(false);
                if (readyListener != null) {
                    readyListener.onStateChanged(false);
                }
                if (!closed.get()) {
                    if (engine != null) {
                        synchronized (pendingCaptures) {
                            Log2.info(tag, "motion photo capture start : ["
                                    + captureId + ", " + pendingCaptures.size() + ", " + readyCaptures.size() + "]");
                            // The capture waits in pendingCaptures until onFrameComplete reports
                            // its id, then in readyCaptures until onMotionVideoReady. The id
                            // passed to onShutterClick is the key both callbacks look up.
                            pendingCaptures.put(captureId, new PendingCapture(captureId, callback, session));
                            Log2.info(tag, "motion photo capture start after : ["
                                    + captureId + ", " + pendingCaptures.size() + ", " + readyCaptures.size() + "]");
                        }
                        engine.onShutterClick(captureId);
                        // captureId is static, so ids do not repeat across helpers until they
                        // wrap: after id 1000000 is used, the increment gives 1000001, which is
                        // reset to 1, so 0 is never used.
                        captureId++;
                        if (captureId > 1000000) {
                            captureId = 1;
                        }
                        // Starts a 1000 ms cool-down during which checkReadyForCapture rejects a
                        // new shot. This needs backgroundHandler, which initMotion creates.
                        canCapture.set(false);
                        shutter = new Releasable() {
                            @Override
                            public void close() {
                                canCapture.set(true);
                            }
                        };
                        backgroundHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                shutter.close();
                                shutter = null;
                                Log2.info(tag, "Shutter cool down.");
                            }
                        }, 1000L);
                    }
                    // Any preparing flag set by prepare() ends once the capture has been handled,
                    // even when there was no engine.
                    synchronized (preparing) {
                        preparing.set(false);
                    }
                }
            }
            session.mark("capture end");
        }
    }

    /**
     * Whether motion engine is ready for next capture or not.
     */
    public boolean isReadyForCapture() {
        synchronized (readyForCapture) {
            return readyForCapture.get();
        }
    }

    /**
     * True only when no capture is collecting frames and prepare() has not been called since the
     * last capture start, cancel or close; captures waiting only for their video do not count.
     */
    public boolean hasNoPendingCaptures() {
        synchronized (pendingCaptures) {
            synchronized (preparing) {
                return pendingCaptures.size() == 0 && !preparing.get();
            }
        }
    }

    /**
     * Get motion picture engine status
     * @return True if motion picture engine is actively.
     */
    public boolean isEngineRunning() {
        synchronized (engineRunning) {
            return engineRunning.get();
        }
    }

    /**
     * One shot in flight: the id given to the engine, the future that is completed with the video
     * path or canceled, and a trace that is stopped when the video arrives or when a ready capture
     * is canceled by close().
     */
    public static class PendingCapture {
        public long captureId;
        public SettableFuture<String> callback;
        public TraceSession trace;

        public PendingCapture(long id, SettableFuture<String> callback, TraceSession session) {
            captureId = id;
            this.callback = callback;
            trace = session;
        }
    }

    /**
     * Receives true when the helper can take another shot and false when a capture starts.
     */
    public interface ReadyListener {
        void onStateChanged(boolean ready);
    }

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private ReadyListener readyListener;
    private Scheduler executor;
    private VolumeMuteController helper;
    private Context context;
    private final Tracer tracer = Tracer2.getInstance().getTracer();
    /**
     * Passed to the engine constructor and reused as the frame countdown after skipping ends; the
     * constructor picks the low-end resource only for support level 1002.
     */
    private final int beforeFrameCount;
    private final int afterFrameCount;
    /**
     * Frames still to be delivered to the engine before checkReadyForCapture allows a shot.
     * frameListener counts it down and stops at 0.
     */
    private int frameCountdown = 0;
    /**
     * Level last sent to setOrientation. pendingLevel holds a deferred level while captures
     * collect frames, and -1 means none is deferred.
     */
    private int currentLevel;
    private int pendingLevel = -1;
    /**
     * Static, so one engine is shared by every helper. It is created by whichever helper last ran
     * initMotion and destroyed by close() only when no other helper is still open.
     */
    private static TopShotController engine;
    private BooleanValueProvider<Long> timestamp = new BooleanValueProvider<>(0L);
    private static long captureId = 1;
    /**
     * Set by applyZoomLevelImmediately. While it is set, applyZoomLevel defers levels;
     * onFrameComplete clears it when it applies a deferred level, and pause and resume also clear
     * it.
     */
    private boolean zoomPending = false;
    /**
     * Captures keyed by id: pendingCaptures still collecting frames, readyCaptures waiting for
     * their video. A capture moves from the first map to the second and is never in both.
     */
    private HashMap<Long, PendingCapture> pendingCaptures = new HashMap<>();
    private HashMap<Long, PendingCapture> readyCaptures = new HashMap<>();
    private final AtomicBoolean closed;
    private final AtomicBoolean engineRunning;
    private final AtomicBoolean readyForCapture;
    private final AtomicBoolean preparing;
    private final AtomicBoolean pausePending;
    /**
     * While set, frameListener passes no frames to the engine. It is set when two captures await
     * video or when pause() defers the engine pause.
     */
    private final AtomicBoolean skipFrames;
    /**
     * Cleared by startCapture and set again by the shutter task one second later.
     */
    private final AtomicBoolean canCapture;
    private Releasable shutter;
    /**
     * Guards recorder, which is created lazily, stopped and restarted by pause and resume, and
     * released by close().
     */
    private final Object recorderLock;
    private MotionFrameCache recorder;
    /**
     * Params waiting for an engine. initMotion's background task applies them and sets the field
     * back to null.
     */
    private MotionParams params;
    /**
     * Id from 0 to 9 taken from the static counter. resume() compares it with engineOwnerId.
     */
    private int instanceId;

    /**
     * Get frames from frame stream
     */
    private ImageDetector.DetectorCallback frameListener = new ImageDetector.DetectorCallback() {
        @Override
        public void onResult(HashMap<Short, Object> data) {
            synchronized (closed) {
                if (!closed.get()) {
                    // Frames arrive here from the cache, not from the camera, and are passed on
                    // only while an engine exists and skipping is off.
                    if (engine != null && !skipFrames.get()) {
                        CameraControl.PreviewFrameInfo frameInfo =
                                (CameraControl.PreviewFrameInfo) data.get((short) -253);
                        byte[] frameData = (byte[]) data.get((short) -255);
                        long timestamp = (Long) data.get((short) -254);
                        // Width and height come from the frame info, and the same rowStride value
                        // fills both entries of the stride array.
                        engine.onPreviewFrame(frameData, frameInfo.width, frameInfo.height,
                                new int[]{frameInfo.rowStride, frameInfo.rowStride},
                                timestamp);
                        // Counts down only for frames that actually reach the engine, so skipped
                        // frames do not shorten the wait. If beforeFrameCount were 30, thirty
                        // delivered frames would be needed before checkReadyForCapture can pass.
                        if (frameCountdown > 0) {
                            frameCountdown--;
                            if (frameCountdown == 0) {
                                Log2.info(tag, "Receiving enought frame.");
                            }
                        }
                    }
                }
            }
        }
        @Override
        public void onError(int info) {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onStarted() {
        }
    };

    public MotionPictureHelper(Context context, Scheduler scheduler) {
        // The helper counts as active before anything else, so a helper constructed while another
        // is closing keeps the shared engine from being destroyed.
        synchronized (engineLock) {
            activeCount++;
            instanceId = nextInstanceId;
            nextInstanceId++;
            nextInstanceId %= 10;
        }
        Log2.info(tag, "MotionPictureHelper() [" + instanceId + "]");
        this.context = context.getApplicationContext();
        this.executor = scheduler;
        TraceSession session = tracer.begin(String.format("new %s", tag)).start();
        this.closed = new AtomicBoolean(false);
        this.engineRunning = new AtomicBoolean(false);
        // A new helper starts ready and able to capture, with no deferred pause and no frame
        // skipping.
        this.readyForCapture = new AtomicBoolean(true);
        this.preparing = new AtomicBoolean(false);
        this.pausePending = new AtomicBoolean(false);
        this.skipFrames = new AtomicBoolean(false);
        this.canCapture = new AtomicBoolean(true);
        this.recorderLock = new Object();
        if (getSupportLevel() == 1002) {
            beforeFrameCount = context.getResources().getInteger(R.integer.motion_picture_helper_low_end_before_frame_num);
        } else {
            beforeFrameCount = context.getResources().getInteger(R.integer.motion_picture_helper_before_frame_num);
        }
        afterFrameCount = context.getResources().getInteger(R.integer.motion_picture_helper_after_frame_num);

        // With the model already present, initMotion runs on the constructing thread, and that
        // call only posts engine creation to the background thread.
        if (FaceModelUtil.modelExists(context)) {
            initMotion(context);
        } else {
            Log2.info(tag, "MotionPictureHelper() [" + instanceId + "] - Face model is not existed.");
            // Loads the face model off the calling thread and runs initMotion on completion.
            // onError does nothing, so the engine is not set up if loading fails.
            Observable.<Boolean>create(emitter -> loadFaceModel(context, emitter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable s) {
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            Log2.debug(tag, "onNext() - result:" + aBoolean);
                        }

                        @Override
                        public void onError(Throwable t) {
                        }

                        @Override
                        public void onComplete() {
                            Log2.debug(tag, "onComplete()");
                            initMotion(context);
                        }
                    });
        }
        // The trace covers only construction; the engine is created later on the background
        // thread.
        session.stop();
    }

    /**
     * Runs on an io thread. It emits whether the model exists after loading, then completes, and
     * onComplete runs initMotion whatever value was emitted.
     */
    private static void loadFaceModel(Context context, ObservableEmitter emitter) {
        FaceModelUtil faceModule = new FaceModelUtil();
        faceModule.load(context);
        emitter.onNext(FaceModelUtil.modelExists(context));
        emitter.onComplete();
    }

    private void initMotion(Context context) {
        // Ownership is claimed at once, before the background task runs and even when the helper
        // is closed, so resume() afterwards treats this helper as the engine's owner.
        engineOwnerId = instanceId;
        this.context = context.getApplicationContext();
        final TraceSession session = tracer.begin(String.format("init motion %s", tag)).start();
        Log2.info(tag, "initMotion() [" + instanceId + "]");
        synchronized (closed) {
            if (!closed.get()) {
                startBackgroundThread();
                // The engine is built on the background thread under the closed lock, so close()
                // cannot release the helper partway through creating it.
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (closed) {
                            if (!closed.get()) {
                                // An engine left by another helper, or by an earlier call, is
                                // paused and destroyed. The static field then points to a new
                                // engine whose callbacks go to this helper.
                                if (engine != null) {
                                    Log2.info(tag, "initMotion() [" + instanceId + "] : engine exist, release and re-create it.");
                                    engine.onPause();
                                    engine.destroy();
                                    engine = null;
                                }
                                Log2.info(tag, "initMotion() [" + instanceId + "] : create engine");
                                engine = new TopShotController(MotionPictureHelper.this.context,
                                        beforeFrameCount, afterFrameCount);

                                engine.setHighPlatform(false);
                                engine.setSaveToGallery(false);
                                engine.setInsertToMediaStore(false);
                                engine.setAudioEnabled(true);
                                // processOnBackground is static, so setting it affects the engine
                                // class as a whole, not only this instance.
                                TopShotController.processOnBackground = true;
                                engine.setCallback(MotionPictureHelper.this);
                                engine.setListener(MotionPictureHelper.this);
                                // Params that applyParams stored while there was no engine are
                                // applied once here and then dropped.
                                if (params != null) {
                                    engine.setFacing(params.zoomLevel);
                                    engine.setPreviewSize(params.previewSize.getWidth(), params.previewSize.getHeight());
                                    engine.setViewSize(params.captureSize.getWidth(), params.captureSize.getHeight());
                                    engine.setSensorOrientation(params.exposure);
                                    setEngineState(engine, params.enabled);
                                    startRecorder();
                                    params = null;
                                }
                            }
                        }
                    }
                });
            } else {
                Log2.warning(tag, "initMotion() - Already released!");
            }
        }
        session.stop();
    }

    @Override
    public void onFrameComplete(final long stamp) {
        Log2.info(tag, "onPreviewDataComplete [" + instanceId + "] : ["
                + stamp + ", " + pendingCaptures.size() + ", " + readyCaptures.size() + "] E");
        // The engine calls this when a capture's frames are collected, and stamp is the capture id
        // given to onShutterClick, which is the key in pendingCaptures.
        synchronized (readyForCapture) {
            synchronized (pendingCaptures) {
                if (pendingCaptures.size() > 0) {
                    int originalCount = readyCaptures.size();
                    // Moves the capture from waiting-for-frames to waiting-for-video. Readiness
                    // below is restored even when nothing was pending, for example after pause()
                    // canceled the captures.
                    PendingCapture at = pendingCaptures.remove(stamp);
                    if (at != null) {
                        at.trace.mark("preview data complete");
                        readyCaptures.put(stamp, at);
                    } else {
                        Log2.warning(tag, "Preview collected done but motion video are already released : " + stamp);
                    }
                    // A deferred level is applied once no capture is collecting frames, or at once
                    // while zoomPending is set. For example, with current level 2 and pending 3,
                    // setOrientation(3) runs; if pending equals current, the level is just
                    // dropped.
                    if (pendingCaptures.size() == 0 || zoomPending) {
                        if (pendingLevel != -1) {
                            if (pendingLevel != currentLevel) {
                                currentLevel = pendingLevel;
                                engine.setOrientation(pendingLevel);
                            }
                            pendingLevel = -1;
                            zoomPending = false;
                        }
                    }
                    // Going from one ready capture to two turns skipping on, so the engine gets no
                    // new frames while two videos are in progress; onMotionVideoReady turns it off
                    // again at two-to-one.
                    if (originalCount == 1 && readyCaptures.size() == 2) {
                        Log2.info(tag, "Start skip frame while too many session running.");
                        skipFrames.set(true);
                    }
                } else {
                    Log2.warning(tag, "Capture are already cancel because not enough frame while app pause.");
                }
            }
            readyForCapture.set(true);
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (readyListener != null) {
                            readyListener.onStateChanged(true);
                        }
                    }
                });
            }
        }
        Log2.info(tag, "onPreviewDataComplete : ["
                + stamp + ", " + pendingCaptures.size() + ", " + readyCaptures.size() + "] X");
    }


    @Override
    public void onPreviewFrame(byte[] yuvData, CameraControl.PreviewFrameInfo frameInfo) {
        synchronized (closed) {
            if (!closed.get()) {
                synchronized (recorderLock) {
                    if (recorder != null) {
                        recorder.store(yuvData, frameInfo, timestamp.get());
                    }
                }
            }
        }
    }

    @Override
    public void onFramesReady(LinkedList<FaceFrame> matValues, LinkedList<FaceFrame> cacheFrames) {

    }

    @Override
    public void close() {
        final TraceSession session = tracer.begin(String.format("close %s", tag)).start();
        Log2.info(tag, "close() [" + instanceId + "]");
        synchronized (closed) {
            // getAndSet makes close idempotent: a second call returns before changing any state,
            // so activeCount drops only once for each helper.
            if (closed.getAndSet(true)) {
                return;
            }
            synchronized (engineRunning) {
                engineRunning.set(false);
            }
            synchronized (preparing) {
                preparing.set(false);
            }
            // Captures waiting for video are canceled and their traces stopped; captures still
            // collecting frames are only canceled.
            synchronized (readyCaptures) {
                for (long id : readyCaptures.keySet()) {
                    PendingCapture capture = readyCaptures.get(id);
                    if (capture != null) {
                        capture.trace.mark("motion picture helper closed");
                        capture.trace.stop();
                        capture.callback.cancel(true);
                    }
                }
                readyCaptures.clear();
            }
            synchronized (pendingCaptures) {
                for (long id : pendingCaptures.keySet()) {
                    PendingCapture pending = pendingCaptures.get(id);
                    if (pending != null) {
                        pending.callback.cancel(true);
                    }
                }
                pendingCaptures.clear();
            }
            synchronized (recorderLock) {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }
            }
            synchronized (engineLock) {
                activeCount--;
                if (engine != null) {
                    // The shared engine is destroyed only when no other helper is still open;
                    // otherwise it stays in place for the remaining helpers.
                    if (activeCount == 0) {
                        Log2.info(tag, "release engine [" + instanceId + "]");
                        engine.onPause();
                        engine.destroy();
                        engine = null;
                    } else {
                        Log2.warning(tag, "There is another instant are using engine, do not destroy it. [" + instanceId + "]");
                    }
                }
            }
        }
        // Stopped outside the closed lock, because join would wait forever on a background task
        // that is itself waiting for that lock.
        stopBackgroundThread();
        session.stop();
    }

    public void markReadyForCapture() {
        // Sets the flag without notifying readyListener, unlike the other places that set it to
        // true.
        readyForCapture.set(true);
    }

    /**
     * If captures are still processing, pausing the engine is put off until their videos arrive,
     * and frames stop reaching the engine meanwhile. The frame cache is stopped but kept for
     * resume(). Unready captures are canceled even when the helper is closed.
     */
    public void pause() {
        Log2.info(tag, "pause() [" + instanceId + "] E");
        synchronized (closed) {
            if (!closed.get()) {
                if (readyCaptures.size() == 0) {
                    if (engine != null) {
                        Log2.info(tag, "pause engine");
                        setEngineState(engine, false);
                    }
                } else {
                    Log2.info(tag, "there is some ready photo waiting for processing, engine will be pause after processing done.");
                    pausePending.set(true);
                    skipFrames.set(true);
                }
                synchronized (recorderLock) {
                    if (recorder != null) {
                        recorder.stop();
                    }
                }
            }
            cancelUnreadySessions();
            zoomPending = false;
        }
        Log2.info(tag, "pause() X");
    }

    public void prepare() {
        // Marks a capture as about to start, so hasNoPendingCaptures, and with it
        // checkReadyForCapture, reports false until startCapture, cancelUnreadySessions or close
        // clears the flag.
        Log2.info(tag, "prepare");
        synchronized (preparing) {
            preparing.set(true);
        }
    }

    public boolean checkReadyForCapture() {
        Log2.info(tag, "check ready for capture : ["
                + pendingCaptures.size() + ", " + readyCaptures.size() + "],[" + skipFrames.get() + "," + frameCountdown + "]");
        // Checks run in order: the cool-down since the last start, readiness, no capture
        // collecting frames or preparing, then skipping off and the countdown at 0. The first
        // failure returns false, so a shot 500 ms after the last start fails on canCapture
        // whatever the rest would say.
        synchronized (readyForCapture) {
            if (canCapture.get()) {
                if (readyForCapture.get()) {
                    if (hasNoPendingCaptures()) {
                        if (skipFrames.get() || frameCountdown > 0) {
                            Log2.warning(tag, "Not ready for capture since no enough frame received for next motion photo : ["
                                    + frameCountdown + "].");
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        Log2.warning(tag, "Not ready for capture since no enough frame received for last motion photo.");
                        return false;
                    }
                } else {
                    Log2.warning(tag, "Not ready for capture since no enough frame received for last motion photo.");
                    return false;
                }
            } else {
                Log2.warning(tag, "Not ready for capture since too close to last capture start.");
                return false;
            }
        }
    }

    public void resume() {
        Log2.info(tag, "resume() [" + instanceId + "]");
        synchronized (closed) {
            // The controller is created once and pauses music playback on every resume, even when
            // the helper is closed.
            if (helper == null) {
                helper = new VolumeMuteController(context);
            }
            helper.pauseMusicPlayback();
            if (!closed.get()) {
                // A deferred pause that has not happened yet means the engine is still running. So
                // it is left running, and only the frame countdown restarts before the next shot.
                if (pausePending.get()) {
                    Log2.info(tag, "resume while engine not paused yet, waiting for receive enough frame for next shot.");
                    pausePending.set(false);
                    frameCountdown = beforeFrameCount;
                    skipFrames.set(false);
                } else {
                    skipFrames.set(false);
                    Log2.info(tag, "resume engine");
                    // Another helper created the shared engine after this one did, so it is
                    // re-created with this helper as owner. The resume is posted to the same
                    // handler after the creation task, so it runs once the new engine exists.
                    if (engineOwnerId != instanceId) {
                        Log2.info(tag, "resume to re-init engine");
                        initMotion(context);
                        backgroundHandler.post(() -> {
                            synchronized (closed) {
                                if (!closed.get()) {
                                    setEngineState(engine, true);
                                }
                            }
                        });
                    } else if (engine != null) {
                        setEngineState(engine, true);
                    } else {
                        Log2.warning(tag, "resume with no engine!");
                    }
                }
                synchronized (recorderLock) {
                    if (recorder != null) {
                        recorder.start();
                    }
                }

            }
            // Readiness is restored and announced even for a closed helper, because this code sits
            // outside the closed check.
            readyForCapture.set(true);
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (readyListener != null) {
                            readyListener.onStateChanged(true);
                        }
                    }
                });
            }
            zoomPending = false;
            // Points the shared engine's callbacks back at this helper, since another helper may
            // have taken them over.
            if (engine != null) {
                engine.setCallback(this);
                engine.setListener(this);
            }
        }
    }

    public void setListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    /**
     * Applies the level right away; later level changes wait until the pending captures are done.
     */
    public void applyZoomLevelImmediately(int level) {
        synchronized (closed) {
            if (!closed.get()) {
                synchronized (pendingCaptures) {
                    zoomPending = true;
                    // Because zoomPending is set, later applyZoomLevel calls are deferred until
                    // onFrameComplete applies them.
                    if (currentLevel != level) {
                        engine.setOrientation(level);
                        currentLevel = level;
                    }
                }
            }
        }
    }

    public void applyZoomLevel(int level) {
        synchronized (closed) {
            if (!closed.get()) {
                synchronized (pendingCaptures) {
                    // The level is applied now only when no capture is collecting frames and no
                    // immediate change is in effect. Otherwise the latest level replaces any
                    // earlier deferred one, so 2 and then 3 sent during a shot leave only 3 for
                    // onFrameComplete. Without an engine the level is ignored.
                    if (zoomPending || pendingCaptures.size() > 0) {
                        pendingLevel = level;
                    } else {
                        if (engine != null) {
                            currentLevel = level;
                            engine.setOrientation(level);
                        }
                    }
                }
            }
        }
    }

    public void applyParams(MotionParams param) {
        final TraceSession session = tracer.begin(String.format("set param %s", tag)).start();
        Log2.info(tag, "setParam()");
        synchronized (closed) {
            if (closed.get()) {
                Log2.warning(tag, "setParam() - Already released!");
            } else {
                // Without an engine, only the latest params are kept. initMotion's background
                // task applies them once the engine exists.
                if (engine != null) {
                    // Drops any params stored earlier, so older values are not applied over these
                    // later.
                    params = null;
                    engine.setFacing(param.zoomLevel);
                    engine.setPreviewSize(param.previewSize.getWidth(), param.previewSize.getHeight());
                    engine.setViewSize(param.captureSize.getWidth(), param.captureSize.getHeight());
                    engine.setSensorOrientation(param.exposure);
                    setEngineState(engine, param.enabled);
                    // The frame cache is created the first time params reach an engine; later
                    // calls keep the existing cache.
                    startRecorder();
                } else {
                    params = param;
                }
            }

        }
        session.stop();
    }
}
