/*
 * Base for processors that need YUV data without row padding, offering a helper that packs strided
 * rows tightly.
 */
package app.portrait;

import app.camera.CameraActivity2;
import app.camera.process.YuvToProcess;

public abstract class StridedFrameProcessor extends ImageProcessor {

    public StridedFrameProcessor(ProcessorCallback callback, CameraActivity2 context) {
        super(callback, 1, false);
    }

    /**
     * decode data from stride to contiguous
     */
    protected byte[] removeRowPadding(byte[] data, YuvToProcess frame) {
        // Returns null when rows have no padding; callers then use the original data.
        if (frame.width == frame.rowStride) {
            return null;
        }
        // Copies height*3/2 rows of width bytes: width 4, stride 8, height 4 copies 6 rows into 24
        // bytes.
        final byte[] packedBuf = new byte[frame.width * (frame.height * 3 / 2)];
        for (int i = 0; i < frame.height * 3 / 2; i++)
            System.arraycopy(data, i * frame.rowStride, packedBuf, i * frame.width, frame.width);
        return packedBuf;
    }
}
