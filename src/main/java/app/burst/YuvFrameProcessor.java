/*
 * Converts raw YUV preview bytes to RGBA with a RenderScript intrinsic and pushes each result into
 * an output Surface taken from the shared config map. onInit must run first to create the context
 * and intrinsic and reset the counter. processFrame rebuilds the input buffer when the byte length
 * changes and the output buffer when stride or height change. It returns the running frame count,
 * and onRelease frees the native objects.
 */
package app.burst;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import app.camera.util.AppContext;
import app.camera2.CameraControl;

import app.detect.ImageDetector;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class YuvFrameProcessor extends ImageDetector {

    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvIntrinsic;
    private Allocation inputAllocation;
    private Type inputType;
    private Allocation outputAllocation;
    /**
     * Same map handed to the superclass; it is read again on every frame to fetch the output
     * surface.
     */
    private final HashMap<Short, Object> config;
    /**
     * Frames delivered to the surface since the last onInit.
     */
    private final AtomicInteger frameCounter;

    public YuvFrameProcessor(ImageDetector.DetectorCallback callback, HashMap<Short, Object> config) {
        super(callback, config);
        this.config = config;
        frameCounter = new AtomicInteger(0);
    }

    /**
     * Returns null when no future is stored, or when get fails or passes one second (the exception
     * is printed), so each frame can block up to 1000 ms.
     */
    private Surface getOutputSurface() {
        // The output surface future is stored in the config under key -255.
        com.google.common.util.concurrent.ListenableFuture<Surface> surfaceFuture =
                (com.google.common.util.concurrent.ListenableFuture<Surface>) config.get((short) -255);
        if (surfaceFuture == null) {
            return null;
        }
        Surface surface = null;
        try {
            surface = surfaceFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return surface;
    }

    @Override
    protected boolean onInit(HashMap<Short, Object> config) {
        renderScript = RenderScript.create(AppContext.getInstance().getContext());
        yuvIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.RGBA_8888(renderScript));
        synchronized (frameCounter) {
            frameCounter.set(0);
        }
        return true;
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onRelease() {
        // Requires a prior onInit, because the context and intrinsic are destroyed without null
        // checks.
        renderScript.destroy();
        yuvIntrinsic.destroy();
        if (inputAllocation != null) {
            inputAllocation.destroy();
            inputAllocation = null;
        }
        if (outputAllocation != null) {
            outputAllocation.destroy();
            outputAllocation = null;
        }
    }

    @Override
    protected HashMap<Short, Object> processFrame(byte[] img, CameraControl.PreviewFrameInfo previewFrameInfo) {
        Surface dstSurface = getOutputSurface();
        // No surface means the frame is dropped and the counter stays unchanged.
        if (dstSurface == null) {
            return null;
        }

        // A flat byte buffer sized to the frame; a 460800-byte frame after another 460800-byte one
        // reuses it, and any other length reallocates.
        if (inputAllocation == null || inputAllocation.getBytesSize() != img.length) {
            if (inputAllocation != null) {
                inputAllocation.destroy();
            }
            inputAllocation = Allocation.createSized(renderScript,
                    Element.U8(renderScript), img.length);
            // The intrinsic is re-pointed here so it never reads the destroyed buffer.
            yuvIntrinsic.setInput(inputAllocation);
        }

        inputAllocation.copyFrom(img);

        // Sized by row stride rather than width, so padding columns are included; stride 1024 and
        // height 720 give a 1024x720 RGBA buffer.
        if (inputType == null ||
                inputType.getX() != previewFrameInfo.rowStride
                || inputType.getY() != previewFrameInfo.height) {

            inputType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                    .setX(previewFrameInfo.rowStride)
                    .setY(previewFrameInfo.height)
                    .create();

            if (outputAllocation != null) {
                outputAllocation.destroy();
                outputAllocation = null;
            }
            outputAllocation = Allocation.createTyped(renderScript, inputType,
                    Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);

            // The surface is bound only when the buffer is created, so later frames with the same
            // dimensions keep this surface.
            outputAllocation.setSurface(dstSurface);
        }

        yuvIntrinsic.forEach(outputAllocation);
        // ioSend must follow the conversion to push the filled buffer to the surface.
        outputAllocation.ioSend();

        int frameCount = -1;
        // Incremented after the send, so the first delivered frame reports 1.
        synchronized (frameCounter) {
            frameCount = frameCounter.incrementAndGet();
        }

        // The frame count is reported under key -511.
        HashMap<Short, Object> data = new HashMap<>();
        data.put((short) -511, frameCount);
        return data;
    }
}
