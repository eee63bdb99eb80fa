/*
 * Runs a QR detector on preview frames while the QR-scan setting is enabled, and reports each
 * result as a CameraStatus that holds the barcode list and the frame info. Frames pass through
 * three gates: the object must be open, the detector must have confirmed onStarted, and the frame
 * must be far enough past lastTimestamp. Each empty result widens that gap by 10 ms, up to one
 * second. While ProcessorRegistry.processors is non-empty, frames skip the detector and an empty
 * result is built in their place, so the sink still updates and the back-off still grows. The
 * detector is read and cleared under lock, so close can release it while frames are arriving.
 */
package app.camera.checker;

import com.google.common.util.concurrent.MoreExecutors;

import logging.Log2;

import app.detect.ImageDetector;
import app.detect.QrDetector;

import app.portrait.ProcessorRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import scene.CameraStatus;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import app.camera.util.ImageSize;

import supplier.ValueSupplier;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import common.Releasable;
import observable.Setting;

public class QrCodeChecker implements Releasable, CameraControl.PreviewFrameListener,
        ImageDetector.DetectorCallback{
    private final Log2.LogTag logTag = new Log2.LogTag("QRCodeChecker");
    private final BooleanValueProvider<CameraStatus> resultSink;
    private final ValueSupplier<Integer> faceCountSource;
    private final String name;
    private final CameraConfig config;
    private final Setting<Boolean> enabledSource;
    private final CompositeDisposable taskQueue;
    private final AtomicBoolean closedFlag;
    private final AtomicBoolean runningFlag;
    /**
     * True between the detector's onStarted and onStopped callbacks; the enable listener,
     * onPreviewFrame, close and onError all read it instead of the setting.
     */
    private final AtomicBoolean stableFlag;
    private ImageDetector detector;
    /**
     * Guards the detector reference between frame delivery, onError and close, which sets it to
     * null.
     */
    private final Object lock;
    /**
     * A value of -1 means no anchor yet, so the next frame that gets past the other gates becomes
     * the anchor.
     */
    private long lastTimestamp = -1;
    /**
     * Starts at 0 so every frame passes, and onStarted resets it to 0.
     */
    private long frameIntervalNs = 0;

    public QrCodeChecker(String type, CameraConfig config,
            BooleanValueProvider<CameraStatus> resultSink,
            ValueSupplier<Integer> faceCountSource, OneCameraCaptureSetting setting,
            ImageSize rawSize, int previewItem) {
        this.name = type;
        this.config = config;
        this.resultSink = resultSink;
        this.faceCountSource = faceCountSource;
        runningFlag = new AtomicBoolean(false);
        taskQueue = new CompositeDisposable();
        lock = new Object();
        closedFlag = new AtomicBoolean(false);
        stableFlag = new AtomicBoolean(false);
        HashMap<Short, Object> params = new HashMap<>();
        detector = new QrDetector(this, params);
        enabledSource = setting.getQrScanEnabled();

        // The detector runs from construction only if scanning is already enabled; later changes
        // go through the listener below.
        if (enabledSource.get()) {
            detector.start();
        }
        taskQueue.add(enabledSource.addListener(new Runnable() {
            @Override
            public void run() {
                synchronized (closedFlag) {
                    if (closedFlag.get()) {
                        return;
                    }
                }
                boolean isStable = false;
                synchronized (stableFlag) {
                    isStable = stableFlag.get();
                }
                // Start and stop depend on the confirmed stableFlag, so a repeated enable while
                // the detector is running does not start it twice.
                if (enabledSource.get()) {
                    if (!isStable) {
                        detector.start();
                    }
                } else {
                    if (isStable) {
                        detector.stop();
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
        boolean isStable = false;
        synchronized (stableFlag) {
            isStable = stableFlag.get();
        }
        if (!isStable) {
            return;
        }
        // Throttle detection: skip frames until the current interval has elapsed
        if (lastTimestamp == -1L) {
            lastTimestamp = frameInfo.timestamp;
        }
        // The anchor stays fixed until a barcode is found or the gap reaches one second. For
        // example, with the anchor at t0 and three empty results, the gap is 30 ms: a frame at
        // t0+20 ms is skipped and one at t0+40 ms passes.
        if (frameInfo.timestamp < lastTimestamp + frameIntervalNs) {
            return;
        }
        // Only at the one-second cap does each passing frame become the new anchor, which holds
        // detection to about one frame per second.
        if (frameIntervalNs == 1000000000) {
            lastTimestamp = frameInfo.timestamp;
        }
        frameInfo.sensorId = faceCountSource.get();

        Set<Object> activeSet = ProcessorRegistry.processors;
        int size = 0;
        synchronized (activeSet) {
            size = activeSet.size();
        }
        // Frames go to the detector only when no entries are registered. The null check covers
        // frames that arrive after close.
        if (size == 0) {
            synchronized (lock) {
                if (detector != null) {
                    detector.onFrame(rgbData, frameInfo);
                }
            }
        } else {
            Log2.info(logTag, "ignore frame due to active_processing_count = " + size);
            // The built result uses the same two keys that onResult reads, so it takes the same
            // path as an empty detector result and widens the gap.
            HashMap<Short, Object> result = new HashMap<>();
            List barcodes = new ArrayList();
            result.put((short) -255, barcodes);
            result.put((short) -254, frameInfo);
            onResult(result);
        }
    }

    @Override
    public void onStopped() {
        synchronized (stableFlag) {
            stableFlag.set(false);
        }
    }

    @Override
    public void close() {
        synchronized (closedFlag) {
            closedFlag.set(true);
        }
        taskQueue.close();

        boolean isStable = false;
        synchronized (stableFlag) {
            isStable = stableFlag.get();
        }
        synchronized (lock) {
            if (detector != null) {
                if (isStable) {
                    detector.stop();
                }
                detector.release();
                detector = null;
            }
        }
    }

    @Override
    public void onError(int errCode) {
        Log2.e(logTag, "onDectectError: " + errCode);
        boolean isStable = false;
        synchronized (stableFlag) {
            isStable = stableFlag.get();
        }
        if (isStable) {
            synchronized (lock) {
                if (detector != null) {
                    detector.stop();
                }
            }
        }
    }

    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public boolean isPreviewing() {
        return false;
    }

    @Override
    public void onStarted() {
        synchronized (stableFlag) {
            stableFlag.set(true);
        }
        frameIntervalNs = 0;
        lastTimestamp = -1;
    }

    @Override
    public void onResult(HashMap<Short, Object> result) {
        if (result != null) {
            CameraControl.PreviewFrameInfo frameInfo = (CameraControl.PreviewFrameInfo)
                    result.get((short) -254);
            List barcodes = (List) result.get((short) -255);
            // The sink is updated before the back-off changes, including for results built while
            // processors were registered.
            resultSink.update(new CameraStatus(barcodes, frameInfo));
            // Back off by 10 ms per empty result, up to one second
            frameIntervalNs = (barcodes.size() > 0) ? 0 : Math.min(1000000000, frameIntervalNs + 10000000);
            // A hit moves the anchor to this frame's timestamp, and with the gap at 0 the next
            // frame passes.
            if (barcodes.size() > 0) {
                lastTimestamp = frameInfo.timestamp;
            }
        }
    }
}
