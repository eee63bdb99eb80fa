/*
 * Asks the SyroNixNsExpJni engine, frame by frame, whether to do MFNR, and returns the answer as a
 * Boolean. onInit loads the engine with files from the app context and a level taken from the
 * config. Its result decides whether ImageDetector moves to ready or to error. Each frame of a
 * running detector is added with its exposure, ISO, white balance, face, flash and orientation
 * data, then processed. onRelease frees the engine.
 */
package app.detect;

import android.content.Context;

import com.syronix.android.lowlight.SyroNixNsExpJni;
import com.syronix.android.lowlight.SyroNixUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraControl.PreviewFrameInfo;

import app.camera.util.AppContext;

import logging.Log2;

public class PsnDetector extends ImageDetector {
    private SyroNixNsExpJni nsEngine;
    private final Log2.LogTag logger = new Log2.LogTag("PSNDetector");
    private boolean failed = false;
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean released = new AtomicBoolean(false);

    public PsnDetector(ImageDetector.DetectorCallback callback, HashMap<Short, Object> config) {
        super(callback, config);
    }

    @Override // app.detect.ImageDetector
    protected boolean onInit(HashMap<Short, Object> config) {
        try {
            this.nsEngine = SyroNixNsExpJni.getInstance();
            // The level must be a String of digits stored under key -511. A missing key, a value
            // that is not a String or a value that is not numeric throws, is caught below, and
            // makes init fail.
            String level = (String) config.get((short) -511);
            Context context = AppContext.getInstance().getContext();
            int ret = this.nsEngine.init(SyroNixUtils.getXMLPath(context), SyroNixUtils.copyModelBin(context), Integer.parseInt(level));
            Log2.debug(this.logger, "init: ret = " + ret);
            // A nonzero engine code fails init without setting failed. ImageDetector then sets
            // state 4, so no frame reaches processFrame.
            return ret == 0;
        } catch (Throwable e) {
            Log2.error(this.logger, "init failed, error: " + e);
            this.failed = true;
            return false;
        }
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
        SyroNixNsExpJni.SyroNixNsExpSrc frameInfo = new SyroNixNsExpJni.SyroNixNsExpSrc(frameData.exposureTime, frameData.isoValue, frameData.awbMode, frameData.faceCount, frameData.hasFlash ? 1 : 0, SyroNixNsExpJni.getFaceOrientation(frameData.sensorId));
        this.nsEngine.addImage(data, frameData.width, frameData.height, frameData.rowStride, frameInfo);
        int ret = this.nsEngine.process();
        boolean shouldDoMfnr = false;
        // 101 gives true, while 0 and 102 give false. Any other code, for example -1, is logged
        // and also gives false.
        if (ret == 101) {
            shouldDoMfnr = true;
        } else if (ret == 102 || ret == 0) {
            shouldDoMfnr = false;
        } else {
            Log2.warn(this.logger, "processImageInternal: ret = " + ret);
        }
        HashMap<Short, Object> outputMap = new HashMap<>();
        outputMap.put((short) -255, Boolean.valueOf(shouldDoMfnr));
        return outputMap;
    }

    @Override // app.detect.ImageDetector
    protected void onRelease() {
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
        // Stays null when getInstance threw during init, and release is then skipped.
        if (this.nsEngine != null) {
            this.nsEngine.release();
            this.nsEngine = null;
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
