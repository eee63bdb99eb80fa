package app.camera.process;

import android.graphics.Rect;

/**
 * A portrait capture for the bokeh XMP stage: the blurred (bokeh) NV21 image, the clean image it
 * was made from, and the size and orientation of the depth map the algorithm gave with it. Geometry, rotation and capture
 * metadata come from the {@link YuvToProcess} of the frame.
 */
public class BokehImageToProcess extends ImageTask {
    public final byte[] cleanYuv;
    public final byte[] bokehYuv;
    public final int width;
    public final int height;
    public final int rowStride;
    public final int depthWidth;
    public final int depthHeight;
    public final int depthOrientation;
    public final int blurLevel;
    /** True for a back-camera portrait with depth, false for a front capture. */
    public final boolean portrait;
    /** The algorithm's focus value, written to the XMP as the focal distance. */
    public final float focusDistance;
    /** Depth of field around the focus, written to the XMP; 0 when the algorithm gives none. */
    public float focusDepth;
    /** The face the portrait is centred on, or null; written to the XMP as the crop. */
    public Rect faceRect;
    /** Whether the bokeh JPEG is turned by jpegRotation before it is saved. */
    public boolean rotate;
    public int jpegRotation;
    /** Rotation, in degrees, applied to the depth map geometry in the XMP. */
    public int depthRotation;

    public BokehImageToProcess(byte[] cleanYuv, byte[] bokehYuv, int width, int height,
            byte[] depthData, byte[] depthExtra, int depthWidth, int depthHeight, int focusValue,
            int depthOrientation, int blurLevel, boolean portrait, YuvToProcess yuvToProcess) {
        super(bokehYuv, yuvToProcess);
        this.cleanYuv = cleanYuv;
        this.bokehYuv = bokehYuv;
        this.width = width;
        this.height = height;
        this.rowStride = yuvToProcess.rowStride;
        this.depthWidth = depthWidth;
        this.depthHeight = depthHeight;
        this.depthOrientation = depthOrientation;
        this.blurLevel = blurLevel;
        this.portrait = portrait;
        this.focusDistance = focusValue;
    }
}
