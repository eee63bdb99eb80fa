/*
 * Decides whether to report a positive result from a detector fed with preview frames, driven by a
 * three-state toggle read from the capture setting. The toggle listener starts the detector for
 * any state other than OFF and stops it for OFF, while the detector's onStarted and onStopped
 * callbacks keep runningFlag in step with what it confirmed. Frames go to the detector only while
 * it is confirmed running, after their info fields are overwritten from the supplied settings.
 * Every result goes to resultSink, and it is forced to true while the toggle is ON.
 */
package app.camera.checker;

import android.hardware.camera2.params.Face;

import com.google.common.util.concurrent.MoreExecutors;

import logging.Log2;

import app.detect.ImageDetector;
import app.detect.PsnDetector;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraControl;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.OneCameraCaptureSetting;

import supplier.ValueSupplier;

import async.CompositeDisposable;
import app.util.Provider;
import common.Releasable;
import observable.Setting;

public class PsnChecker implements Releasable, CameraControl.PreviewFrameListener,
        ImageDetector.DetectorCallback{
    private final Log2.LogTag logTag = new Log2.LogTag("PSNChecker");
    private final Provider<Boolean> resultSink;
    private final Setting<Integer> faceCountSink;
    private final Setting<Long> timestampSink;
    private final Setting<Integer> faceCountSource;
    private final Setting<Face[]> faceArraySource;
    private final Setting<Float> luxSource;
    private final ValueSupplier<Integer> frameIndexSource;
    private final Setting<PhotoRequest.ToggleState> stateSource;
    private final CompositeDisposable taskQueue;
    /**
     * Set only from the detector's onStarted and onStopped callbacks, not when start or stop is
     * called, so every start/stop decision follows the state the detector confirmed.
     */
    private final AtomicBoolean runningFlag;
    private final ImageDetector detector;
    /**
     * True exactly while the toggle is ON; onResult reads it to override the detector's answer.
     */
    private final AtomicBoolean readyFlag;
    /**
     * Once set, the toggle listener and onPreviewFrame return at once; it is never cleared.
     */
    private final AtomicBoolean closedFlag;

    public PsnChecker(String name, Provider<Boolean> resultSink, Setting<Integer> faceCountSink
            , Setting<Long> timestampSink, Setting<Integer> faceCountSource
            , Setting<Face[]> faceArraySource, Setting<Float> luxSource
            , ValueSupplier<Integer> frameIndexSource
            , OneCameraCaptureSetting setting) {
        this.resultSink = resultSink;
        this.faceCountSink = faceCountSink;
        this.timestampSink = timestampSink;
        this.faceCountSource = faceCountSource;
        this.faceArraySource = faceArraySource;
        this.luxSource = luxSource;
        this.frameIndexSource = frameIndexSource;
        stateSource = setting.getNightModeSetting();
        taskQueue = new CompositeDisposable();
        runningFlag = new AtomicBoolean(false);
        HashMap<Short, Object> params = new HashMap<>();
        params.put((short) -511, name);
        detector = new PsnDetector(this, params);
        // Seeded from the toggle so results are overridden from the first frame when it starts ON.
        readyFlag = new AtomicBoolean(PhotoRequest.ToggleState.ON.equals(stateSource.get()));
        closedFlag = new AtomicBoolean(false);

        // Any state that is not OFF starts the detector, so a third state runs detection without
        // the true override.
        if (!PhotoRequest.ToggleState.OFF.equals(stateSource.get())) {
            detector.start();
        }
        taskQueue.add(stateSource.addListener(new Runnable() {
            @Override
            public void run() {
                // The whole body holds the closedFlag lock, so close cannot mark the object closed
                // between this check and the start or stop below.
                synchronized (closedFlag) {
                    if (closedFlag.get()) {
                        return;
                    }
                    boolean currRunning = false;
                    synchronized (runningFlag) {
                        currRunning = runningFlag.get();
                    }
                    // Checking runningFlag avoids a second start on a running detector and a stop
                    // on an idle one.
                    if (PhotoRequest.ToggleState.OFF.equals(stateSource.get())) {
                        if (currRunning) {
                            detector.stop();
                        }
                    } else {
                        if (!currRunning) {
                            detector.start();
                        }
                    }

                    synchronized (readyFlag) {
                        readyFlag.set(PhotoRequest.ToggleState.ON.equals(stateSource.get()));
                    }
                }
            }
        }, MoreExecutors.directExecutor()));
    }

    @Override
    public void onPreviewFrame(byte[] rgbData, CameraControl.PreviewFrameInfo frameInfo) {
        synchronized (closedFlag) {
            if (closedFlag.get()) {
                return;
            }
        }
        boolean shouldDetect = false;
        synchronized (runningFlag) {
            shouldDetect = runningFlag.get();
        }
        if (!shouldDetect) {
            return;
        }

        // Each listed frameInfo field is replaced with the current value of its setting. hasFlash
        // is true only when the face array is non-null and non-empty, and faceCount takes
        // luxSource truncated toward zero, so 12.7 becomes 12.
        frameInfo.exposureTime = timestampSink.get();
        frameInfo.isoValue = faceCountSink.get();
        frameInfo.awbMode = faceCountSource.get();
        Face[] faces = faceArraySource.get();
        frameInfo.hasFlash = faces !=null && faces.length > 0 ;
        frameInfo.faceCount = luxSource.get().intValue();
        frameInfo.sensorId = frameIndexSource.get();

        detector.onFrame(rgbData, frameInfo);
    }

    @Override
    public void onStopped() {
        synchronized (runningFlag) {
            runningFlag.set(false);
        }
        resultSink.update(false);
    }

    @Override
    public void close() {
        synchronized (closedFlag) {
            closedFlag.set(true);
        }
        taskQueue.close();

        boolean shouldStop = false;
        synchronized (runningFlag) {
            shouldStop =  runningFlag.get();
        }
        if (shouldStop) {
            detector.stop();
        }
        detector.release();
    }

    @Override
    public void onError(int errCode) {
        Log2.e(logTag, "onDectectError: " + errCode);
        boolean shouldStop = false;
        synchronized (runningFlag) {
            shouldStop = runningFlag.get();
        }
        if (shouldStop) {
            detector.stop();
        }
    }

    @Override
    public boolean isCapturing() {
        return true;
    }

    @Override
    public boolean isPreviewing() {
        return false;
    }

    @Override
    public void onStarted() {
        synchronized (runningFlag){
            runningFlag.set(true);
        }
        resultSink.update(false);
    }

    @Override
    public void onResult(HashMap<Short, Object> result) {
        if ( result != null) {
            Boolean ret = (Boolean) result.get((short) -255);
            // While the toggle is ON the result is always reported as true
            synchronized (readyFlag) {
                if (readyFlag.get()) {
                    ret = true;
                } else if (ret == null) {
                    ret = false;
                }
            }
            resultSink.update(ret);
        }
    }
}
