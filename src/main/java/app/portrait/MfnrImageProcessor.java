/*
 * Runs a burst through a MorphoImageRefiner. startInternal reads width, height and format from the
 * params and starts the engine, inputImageInternal feeds each frame to it, and
 * processResultImageInternal has it write the merge into a buffer the size of the first frame,
 * then hands that buffer on. A failure in start or in process falls back to the first frame, with
 * -767 set to false. Two flags, each used as its own lock, stop input after release or abort, and
 * stop output after abort.
 */
package app.portrait;

import com.jalravik.imagerefiner.MorphoImageRefiner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.process.YuvToProcess;
import logging.Log2;

/**
 * Merges a burst into one image with the Morpho image refiner (multi-frame noise reduction).
 * Start params: -255 frame count, -254 width, -253 height, -251 pixel format. Exactly one image
 * goes to the callback: the merged image, or the first frame when the engine failed.
 */
public class MfnrImageProcessor extends ImageProcessor {
    private final Log2.LogTag logger = new Log2.LogTag("MfnrImageProcessor");

    /**
     * Shared marker put into each result map; callers can compare it by identity.
     */
    public static final Object SENTINEL = new Object();
    private final int imageCount;
    private int imageFormat;
    private MorphoImageRefiner engine;
    private byte[] resultImage;
    private byte[] inputImage;
    /**
     * Set by startInternal when the engine can't be made or started, and never cleared, so this
     * instance then only hands on the first frame.
     */
    private boolean engineFailed;
    private final AtomicBoolean releasedFlag = new AtomicBoolean(false);
    private final AtomicBoolean abortedFlag = new AtomicBoolean(false);

    public MfnrImageProcessor(ImageProcessor.ProcessorCallback callback, int reqNumImg) {
        super(callback, reqNumImg, false);
        imageCount = reqNumImg;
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
        // The first frame sizes the result and is kept as the fallback output.
        if (yuvInfo.firstFrame || inputImage == null) {
            // The buffer is sized from the first frame's byte count, because engine.process writes
            // the merge into it.
            resultImage = new byte[data.length];
            inputImage = data;
        }
        // Checked only after the first frame is kept, so the fallback output exists even when the
        // engine failed.
        if (engineFailed) {
            Log2.e(logger, "engine initial error, ignore inputImageInternal");
            return true;
        }
        // The engine must have been created by startInternal first. A failed add is only logged,
        // and true is still returned.
        if (!engine.addInputImage(data, yuvInfo.width, yuvInfo.height, yuvInfo.rowStride,
                imageFormat, yuvInfo.timestamp, yuvInfo.rotation.getDegrees(), false)) {
            Log2.e(logger, "addInputImage fail: " + yuvInfo.timestamp);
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
        boolean pass;
        if (engineFailed) {
            Log2.e(logger, "engine initial error, use fallback image");
            pass = false;
            resultImage = inputImage;
        } else {
            // process fills resultImage in place; false means the buffer is not used and the first
            // frame goes out instead.
            pass = engine.process(resultImage);
            if (!pass) {
                Log2.e(logger, "engine process error, use fallback image");
                resultImage = inputImage;
            }
        }
        // Keys -4095, -4094 and -767 carry the marker, a fixed value that differs from
        // NightAiImageProcessor's, and whether the merge succeeded.
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) -4095, SENTINEL);
        map.put((short) -4094, 1800);
        map.put((short) -767, pass);
        callback.onImageProcessed(resultImage, map);
        return true;
    }

    @Override
    protected void releaseInternal() {
        synchronized (releasedFlag) {
            releasedFlag.set(true);
        }
        if (engine != null) {
            engine.release();
            engine = null;
        }
        inputImage = null;
        resultImage = null;
    }

    @Override
    protected boolean startInternal(HashMap<Short, Object> params) {
        try {
            int width = (Integer) params.get((short) -254);
            int height = (Integer) params.get((short) -253);
            imageFormat = (Integer) params.get((short) -251);
            engine = new MorphoImageRefiner(imageCount, 0, width, height, width, height, 0, 0);
            if (!engine.start()) {
                Log2.e(logger, "engine start fail");
                engineFailed = true;
            }
        } catch (RuntimeException e) {
            Log2.e(logger, "init Engine Error: " + e);
            engineFailed = true;
            if (engine != null) {
                engine.release();
                engine = null;
            }
        }
        // Returns true even after a failure, so capture goes on and the fallback image is
        // produced.
        return true;
    }
}
