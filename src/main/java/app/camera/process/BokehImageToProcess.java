package app.camera.process;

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
    }
}
