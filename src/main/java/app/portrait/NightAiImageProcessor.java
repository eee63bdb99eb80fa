/*
 * Keeps the first frame of the burst and, when the result is asked for, hands that frame on with
 * -767 set to false; no other frame is used, and startInternal needs no params. Abort and release
 * flags, each used as its own lock, make later input a no-op, and abort also suppresses the
 * output.
 */
package app.portrait;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.process.YuvToProcess;
import logging.Log2;

/**
 * Night AI step of the night capture: takes the burst planned by the low-light exposure solver and
 * hands one image to the callback. No night fusion engine is wrapped in this app, so the reference
 * (first) frame is handed on and reported as not processed (-767 false).
 */
public class NightAiImageProcessor extends ImageProcessor {
    private final Log2.LogTag logger = new Log2.LogTag("NightAiImageProcessor");

    /**
     * Marker put into each result map, distinct from MfnrImageProcessor's own marker.
     */
    public static final Object SENTINEL = new Object();
    private byte[] referenceImage;
    private final AtomicBoolean releasedFlag = new AtomicBoolean(false);
    private final AtomicBoolean abortedFlag = new AtomicBoolean(false);

    public NightAiImageProcessor(ImageProcessor.ProcessorCallback callback, int reqNumImg) {
        super(callback, reqNumImg, false);
    }

    @Override
    protected void abortInternal() {
        synchronized (abortedFlag) {
            abortedFlag.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess yuvInfo, byte[] data) {
        synchronized (releasedFlag) {
            if (releasedFlag.get()) {
                Log2.e(logger, "already released, ignore inputImageInternal.");
                return true;
            }
        }
        synchronized (abortedFlag) {
            if (abortedFlag.get()) {
                Log2.w(logger, "already aborted, ignore inputImageInternal.");
                return true;
            }
        }
        // Falls back to the first data seen if no frame is flagged as first; later frames are
        // dropped.
        if (yuvInfo.firstFrame || referenceImage == null) {
            referenceImage = data;
        }
        return true;
    }

    @Override
    protected boolean processResultImageInternal() {
        synchronized (abortedFlag) {
            if (abortedFlag.get()) {
                Log2.w(logger, "already aborted, ignore processReultImageInternal.");
                return true;
            }
        }
        // Same keys as MfnrImageProcessor's result map, with this processor's own fixed value
        // under -4094.
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) -4095, SENTINEL);
        map.put((short) -4094, 1801);
        map.put((short) -767, false);
        // If no frame arrived, referenceImage is null and null is passed on.
        callback.onImageProcessed(referenceImage, map);
        return true;
    }

    @Override
    protected void releaseInternal() {
        synchronized (releasedFlag) {
            releasedFlag.set(true);
        }
        // Drops the reference so the frame's bytes can be collected.
        referenceImage = null;
    }

    @Override
    protected boolean startInternal(HashMap<Short, Object> params) {
        return true;
    }
}
