/*
 * Defines a two-step contract: take a captured frame with its pending capture metadata and turn it
 * into a YUV buffer, which is delivered through YuvCallback, then compress and save such a buffer.
 */
package app.bokeh;

import app.camera.process.YuvToProcess;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import com.google.common.base.Optional;

public interface ImageProcessor2 {

    interface YuvCallback {
        void onYuvReady(byte[] yuvData, YuvToProcess yuvToProcess);
    }

    void processCapture(ImageFrame imageFrame, Optional<ImageFrame> callbacks, com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> future);

    void compressAndSave(byte[] rawData, YuvToProcess yuv);
}
