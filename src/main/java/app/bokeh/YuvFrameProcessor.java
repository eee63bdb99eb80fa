package app.bokeh;

import android.graphics.Rect;

import app.camera.process.YuvToProcess;

/**
 * Pass Y/U/V plane data to context for processing.
 */
public interface YuvFrameProcessor extends ImageProcessor2 {

    /**
     * Consume plane data of a YUV frame.
     *
     * @param cropRect the crop region of the output image
     * @param mirrored the image was mirrored
     */
    void processYuv(byte[] yData, byte[] uvData, int yRowStride, int uvRowStride,
                    byte[] extraYData, byte[] extraUvData,
                    int extraYRowStride, int extraUvRowStride,
                    int width, int height, int rotation, Rect cropRect,
                    boolean mirrored, YuvToProcess type);
}
