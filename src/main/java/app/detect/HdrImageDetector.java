/*
 * Measures each preview frame of a running detector with a MorphoDRChecker and returns the int
 * array it produces, together with the frame's ISO value and face count. The engine is built on
 * the first frame, because its size, stride and format come from that frame's info, and it is
 * freed in onRelease under the same engineLock. ready and released follow start, stop and release,
 * so processFrame returns null outside a run. When the IQ debug flag is on, the bytes of some
 * frames are also written to disk, with the measure result in the file name.
 */
package app.detect;

import com.android.camera.SessionMediaManager;
import com.jalravik.drchecker.MorphoDRChecker;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraControl.PreviewFrameInfo;

import app.camera3.FeatureFlags;

import logging.Log2;

public class HdrImageDetector extends ImageDetector {
    private MorphoDRChecker drChecker;
    private final Log2.LogTag logger = new Log2.LogTag("HDRImageDetector");
    private final Object engineLock = new Object();
    private final int frameInterval = 300;
    private int frameCount = 0;
    /**
     * Once an engine construction error sets this, every later frame returns null and construction
     * is not tried again.
     */
    private boolean failed = false;
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final boolean debugEnabled;
    /**
     * Built from the construction time and shared by every dump of this instance as its folder
     * name.
     */
    private final String processId;

    public HdrImageDetector(ImageDetector.DetectorCallback callback, HashMap<Short, Object> config) {
        super(callback, config);
        this.debugEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG");
        this.processId = String.format("DRChecker_%d", Long.valueOf(System.currentTimeMillis()));
        Log2.info(this.logger, "PROCESS_ID = " + this.processId);
    }

    @Override // app.detect.ImageDetector
    protected boolean onInit(HashMap<Short, Object> config) {
        return true;
    }

    @Override // app.detect.ImageDetector
    protected HashMap<Short, Object> processFrame(byte[] data, PreviewFrameInfo frameData) {
        if (this.failed) {
            return null;
        }
        synchronized (this.released) {
            if (this.released.get()) {
                return null;
            }
        }
        synchronized (this.ready) {
            if (!this.ready.get()) {
                return null;
            }
        }
        synchronized (this.engineLock) {
            if (this.drChecker == null) {
                try {
                    this.drChecker = new MorphoDRChecker(frameData.width, frameData.height, frameData.rowStride, frameData.format);
                } catch (RuntimeException e) {
                    Log2.error(this.logger, "init Engine Error: " + e);
                    this.failed = true;
                    if (this.drChecker != null) {
                        this.drChecker.release();
                        this.drChecker = null;
                    }
                    // Reported as -1, the same code ImageDetector uses when init fails. The
                    // handler's state is not changed here, so the detector stays running and later
                    // frames return null through failed.
                    this.callback.onError(-1);
                    return null;
                }
            }
        }
        // The dump name below reads output[0] to output[3], so with debugging on the result must
        // hold at least four entries.
        int[] output = this.drChecker.measure(data, frameData.width, frameData.height, frameData.rowStride, frameData.format);
        if (this.debugEnabled) {
            // Dump one frame out of every 300 for image quality debugging
            if (this.frameCount % 300 == 0) {
                // Counts 0, 300 and 600 all land on 0 here, so the 1st, 301st and 601st frames are
                // dumped: one frame in each 300.
                this.frameCount = 0;
            }
            if (this.frameCount == 0) {
                SessionMediaManager.dumpByteArrayDataToFolder(data, String.format("DRChecker_%d_%dx%d_[%d, %d, %d, %d].nv21", Long.valueOf(frameData.timestamp), Integer.valueOf(frameData.rowStride), Integer.valueOf(frameData.height), Integer.valueOf(output[0]), Integer.valueOf(output[1]), Integer.valueOf(output[2]), Integer.valueOf(output[3])), this.processId, true);
            }
            this.frameCount++;
        }
        // A new map is built for every frame, so the callback may keep it.
        HashMap<Short, Object> ret = new HashMap<>();
        ret.put((short) -255, output);
        ret.put((short) -254, frameData.isoValue);
        ret.put((short) -253, frameData.faceCount);
        return ret;
    }

    @Override // app.detect.ImageDetector
    protected void onRelease() {
        // From here on processFrame returns null before it reaches the engine, and the engine is
        // then freed below.
        synchronized (this.released) {
            this.released.set(true);
        }
        boolean wasReady;
        synchronized (this.ready) {
            wasReady = this.ready.get();
        }
        if (wasReady) {
            onStop();
        }
        synchronized (this.engineLock) {
            if (this.drChecker != null) {
                this.drChecker.release();
                this.drChecker = null;
            }
        }
    }

    @Override // app.detect.ImageDetector
    protected void onStart() {
        synchronized (this.ready) {
            this.ready.set(true);
        }
    }

    @Override // app.detect.ImageDetector
    protected void onStop() {
        synchronized (this.ready) {
            this.ready.set(false);
        }
    }
}
