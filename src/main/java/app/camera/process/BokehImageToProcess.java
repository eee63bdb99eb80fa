package app.camera.process;

import android.graphics.Rect;

import com.arcsoft.common.BeautyParam;

/**
 * A portrait capture for the bokeh XMP stage: the blurred (bokeh) NV21 image, the clean image it
 * was made from, and the size of the depth map the algorithm gave with it (0x0 when it gave none).
 * Geometry, rotation and capture metadata come from the {@link YuvToProcess} of the frame.
 */
public class BokehImageToProcess extends ImageTask {
    public final byte[] cleanYuv;
    public final byte[] bokehYuv;
    public final int width;
    public final int height;
    public final int rowStride;
    public final int depthWidth;
    public final int depthHeight;
    /** The depth map, one byte a sample (depthWidth x depthHeight), or null when there is none. */
    public final byte[] depthData;
    /** Orientation of the depth map; 0 when the algorithm gives none. */
    public int depthOrientation;
    /** The blur level the user picked, from the strength the algorithm was given for it. */
    public final int blurLevel;
    /** True for a back-camera portrait with depth, false for a front capture. */
    public final boolean portrait;
    /** The algorithm's focus value, written to the XMP as the focal distance; 0 when it gives none. */
    public float focusDistance;
    /** Depth of field around the focus, written to the XMP; 0 when the algorithm gives none. */
    public float focusDepth;
    /** The face the portrait is centred on, or null; written to the XMP as the crop. */
    public Rect faceRect;
    /** Whether the bokeh JPEG is turned by jpegRotation before it is saved. */
    public boolean rotate;
    public int jpegRotation;
    /** Rotation, in degrees, applied to the depth map geometry in the XMP. */
    public int depthRotation;

    /**
     * Takes the processor's results in the order the bokeh savers pass them; the image size is the
     * frame's.
     */
    public BokehImageToProcess(byte[] cleanYuv, byte[] bokehYuv, int depthWidth, int depthHeight,
            byte[] depthData, byte[] depthExtra, int beautyLevel, int blurStrength,
            int originalBlurStrength, int spotType, int sceneMode, boolean portrait,
            YuvToProcess yuvToProcess) {
        super(bokehYuv, yuvToProcess);
        this.cleanYuv = cleanYuv;
        this.bokehYuv = bokehYuv;
        this.width = yuvToProcess.width;
        this.height = yuvToProcess.height;
        this.rowStride = yuvToProcess.rowStride;
        this.depthWidth = depthWidth;
        this.depthHeight = depthHeight;
        this.depthData = depthData;
        this.blurLevel = originalBlurStrength / BeautyParam.BLUR_LEVEL_FACTOR;
        this.portrait = portrait;
    }
}
