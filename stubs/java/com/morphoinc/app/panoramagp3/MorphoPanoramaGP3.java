package com.morphoinc.app.panoramagp3;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.morphoinc.core.MorphoSensorFusion;

import java.nio.ByteBuffer;

/**
 * Stand-in for the vendor's panorama stitching engine, on YUV 4:2:0 semi-planar frames (the
 * chroma bytes are kept in the order they come). Each attached frame is matched with the one
 * before by luma profiles (sums of its rows, and of its columns, over the part both frames show):
 * the shift that best lines them up is the camera's move. Frames larger than 2000 pixels are
 * taken at half size (or less). Once the frames have moved a twentieth of a frame, the move gives
 * the direction: 3 and 4 along the frame's rows (3 toward lower rows), 5 and 6 along its columns
 * (5 toward lower columns). From then on each frame is pasted at its place on a canvas long enough
 * for the goal angle (at most six frames); the output is that canvas turned clockwise by the
 * output rotation, clipped to what the frames covered. The centre that attach reports is the
 * centre of the current frame in the output, one frame length back toward the sweep's start.
 * Set-up calls succeed (0).
 */
public class MorphoPanoramaGP3 {
    public static class InitParam {
        public int direction;
        public int input_width;
        public int input_height;
        public double aovx;
        public double aovy;
        public int output_rotation;
        public int goal_angle;
        public String input_format;
        public String output_format;
    }

    private boolean attachEnabled;
    private long attachCount;
    private long startTime;

    private int width;
    private int height;
    private int scale;
    private int rotation;
    private double aovx;
    private double aovy;
    private int goalAngle;
    private int direction;
    // The last attached frame, and its place (top left) relative to the first frame.
    private byte[] last;
    private int x;
    private int y;
    private byte[] first;
    // The canvas in the frames' orientation, where the first frame sits, and the part covered.
    private byte[] canvas;
    private int canvasWidth;
    private int canvasHeight;
    private int originX;
    private int originY;
    private Rect covered;
    private int previewWidth;
    private int previewHeight;

    public MorphoPanoramaGP3(boolean dumpInputImage, String dumpDir, String dumpSuffix) {
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    public int createNativeOutputInfo() {
        return 0;
    }

    public void deleteNativeOutputInfo() {
    }

    public int initialize(InitParam param) {
        width = param.input_width;
        height = param.input_height;
        rotation = param.output_rotation;
        aovx = param.aovx;
        aovy = param.aovy;
        goalAngle = param.goal_angle;
        return 0;
    }

    public void setAttachEnabled(boolean enabled) {
        attachEnabled = enabled;
    }

    public int setInputImageFormat(String format) {
        return 0;
    }

    public int setShrinkRatio(double ratio) {
        return 0;
    }

    public int setCalcseamPixnum(int pixnum) {
        return 0;
    }

    public int setUseDeform(boolean useDeform) {
        return 0;
    }

    public int setUseLuminanceCorrection(boolean useLc) {
        return 0;
    }

    public int setSeamsearchRatio(double ratio) {
        return 0;
    }

    public int setZrotationCoeff(double coeff) {
        return 0;
    }

    public int setDrawThreshold(double threshold) {
        return 0;
    }

    public int setAovGain(double gain) {
        return 0;
    }

    public int setDistortionCorrectionParam(double k1, double k2, double k3, double k4) {
        return 0;
    }

    public int setRotationRatio(double ratio) {
        return 0;
    }

    public int setSensorUseMode(int mode) {
        return 0;
    }

    public int setProjectionMode(int mode) {
        return 0;
    }

    public int setMotionDetectionMode(int mode) {
        return 0;
    }

    public int setNoiseReductionParam(int strength) {
        return 0;
    }

    public int setUnsharpStrength(int strength) {
        return 0;
    }

    public int setInitialRotationByGravity(double x, double y, double z) {
        return 0;
    }

    public int setGyroscopeData(MorphoSensorFusion.SensorData[] data) {
        return 0;
    }

    public int start(int width, int height) {
        attachCount = 0;
        startTime = System.nanoTime();
        scale = (Math.max(width, height) + 1999) / 2000;
        this.width = width / scale & ~1;
        this.height = height / scale & ~1;
        direction = 0;
        last = null;
        x = 0;
        y = 0;
        canvas = null;
        return 0;
    }

    public int attach(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRowStride, int uRowStride, int vRowStride,
                      int yPixelStride, int uPixelStride, int vPixelStride, double[] sensorMatrix, double[] center,
                      Rect inputRect) {
        if (!attachEnabled) {
            return 0;
        }
        attachCount++;
        // The frame (every scale-th pixel) as luma then chroma rows, width bytes each.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                frame[row * width + column] = y.get(row * scale * yRowStride + column * scale);
                if (row % 2 == 0 && column % 2 == 0) {
                    int at = row / 2 * scale * uRowStride + column * scale;
                    frame[width * height + row / 2 * width + column] = u.get(at);
                    frame[width * height + row / 2 * width + column + 1] = u.get(at + 1);
                }
            }
        }
        if (last == null) {
            first = frame;
        } else {
            // Before the direction is known the move may go either way; then mostly along it. The
            // second pass sums each profile over the part that both frames show.
            int columnLimit = width / (direction == 0 || direction >= 5 ? 3 : 32);
            int rowLimit = height / (direction == 0 || direction <= 4 ? 3 : 32);
            int dx = shift(profile(last, true, 0), profile(frame, true, 0), columnLimit);
            int dy = shift(profile(last, false, 0), profile(frame, false, 0), rowLimit);
            dx = shift(profile(last, true, dy), profile(frame, true, -dy), columnLimit);
            dy = shift(profile(last, false, dx), profile(frame, false, -dx), rowLimit);
            this.x += dx;
            this.y += dy;
        }
        last = frame;
        if (direction == 0 && Math.max(Math.abs(this.x) * 20 / width, Math.abs(this.y) * 20 / height) >= 1) {
            direction = Math.abs(this.y) * width >= Math.abs(this.x) * height ? (this.y < 0 ? 3 : 4) : (this.x < 0 ? 5 : 6);
            makeCanvas();
            paste(first, 0, 0);
        }
        if (canvas != null) {
            paste(frame, this.x, this.y);
            if (center != null) {
                int step = direction == 3 || direction == 5 ? 1 : -1;
                int length = direction <= 4 ? height : width;
                double[] c = turn(originX + this.x + width / 2.0 + (direction >= 5 ? step * length : 0),
                        originY + this.y + height / 2.0 + (direction <= 4 ? step * length : 0));
                center[0] = c[0];
                center[1] = c[1];
            }
        }
        return 0;
    }

    /**
     * Luma sums of a frame's columns (or rows) over its rows (columns) [max(0, skip), n + min(0, skip)):
     * with skip the other frame's shift across, the part that both frames show.
     */
    private int[] profile(byte[] frame, boolean columns, int skip) {
        int length = columns ? width : height;
        int across = columns ? height : width;
        int[] sums = new int[length];
        for (int i = 0; i < length; i++) {
            for (int j = Math.max(0, skip); j < across + Math.min(0, skip); j++) {
                sums[i] += frame[columns ? j * width + i : i * width + j] & 0xff;
            }
        }
        return sums;
    }

    /**
     * The shift d (within limit) that best lines up profile to with from: to[i] is from[i + d].
     * Of equally good shifts the smallest wins, so a frame without detail does not move.
     */
    private static int shift(int[] from, int[] to, int limit) {
        int best = 0;
        long bestError = Long.MAX_VALUE;
        for (int step = 0; step <= 2 * limit; step++) {
            int d = step % 2 == 0 ? step / 2 : -(step + 1) / 2;
            long error = 0;
            int count = 0;
            for (int i = Math.max(0, -d); i < Math.min(to.length, from.length - d); i++) {
                error += Math.abs(to[i] - from[i + d]);
                count++;
            }
            if (count > 0 && error / count < bestError) {
                bestError = error / count;
                best = d;
            }
        }
        return best;
    }

    /** A canvas that holds the sweep to the goal angle, the first frame at the start end. */
    private void makeCanvas() {
        boolean alongRows = direction <= 4;
        // The view angle across the sweep: aovx spans the frame's width, aovy its height.
        double angle = alongRows ? aovy : aovx;
        int length = alongRows ? height : width;
        int travel = (int) Math.min(5L * length, Math.round(length * Math.max(0, goalAngle - angle) / Math.max(1, angle))) & ~1;
        canvasWidth = alongRows ? width : width + travel;
        canvasHeight = alongRows ? height + travel : height;
        originX = direction == 5 ? travel : 0;
        originY = direction == 3 ? travel : 0;
        canvas = new byte[canvasWidth * canvasHeight * 3 / 2];
        covered = null;
    }

    /** Pastes a frame whose top left is at (fx, fy) from the first frame's, within the canvas. */
    private void paste(byte[] frame, int fx, int fy) {
        int left = originX + (fx & ~1);
        int top = originY + (fy & ~1);
        Rect place = new Rect(left, top, left + width, top + height);
        if (!place.intersect(0, 0, canvasWidth, canvasHeight)) {
            return;
        }
        for (int row = place.top; row < place.bottom; row++) {
            System.arraycopy(frame, (row - top) * width + place.left - left, canvas, row * canvasWidth + place.left,
                    place.width());
            if (row % 2 == 0) {
                System.arraycopy(frame, width * height + (row - top) / 2 * width + place.left - left, canvas,
                        canvasWidth * canvasHeight + row / 2 * canvasWidth + place.left, place.width());
            }
        }
        // Along the sweep the covered part grows; across it, only what every frame holds stays.
        if (covered == null) {
            covered = new Rect(place);
        } else if (direction <= 4) {
            covered.set(Math.max(covered.left, place.left), Math.min(covered.top, place.top),
                    Math.min(covered.right, place.right), Math.max(covered.bottom, place.bottom));
        } else {
            covered.set(Math.min(covered.left, place.left), Math.max(covered.top, place.top),
                    Math.max(covered.right, place.right), Math.min(covered.bottom, place.bottom));
        }
    }

    /** A canvas point in the output, which is the canvas turned clockwise by the rotation. */
    private double[] turn(double cx, double cy) {
        switch (rotation) {
            case 90:
                return new double[] {canvasHeight - cy, cx};
            case 180:
                return new double[] {canvasWidth - cx, canvasHeight - cy};
            case 270:
                return new double[] {cy, canvasWidth - cx};
            default:
                return new double[] {cx, cy};
        }
    }

    public long getAttachCount() {
        return attachCount;
    }

    public double getAttachFps() {
        double seconds = (System.nanoTime() - startTime) / 1e9;
        return seconds > 0 ? attachCount / seconds : 0;
    }

    /** 0 until the frames have moved far enough to tell the direction. */
    public int getDirection() {
        return direction;
    }

    /** The size of the whole canvas in the output's orientation; 0x0 before the direction is known. */
    public int getOutputImageSize(int[] size) {
        boolean turned = rotation % 180 != 0;
        size[0] = canvas == null ? 0 : turned ? canvasHeight : canvasWidth;
        size[1] = canvas == null ? 0 : turned ? canvasWidth : canvasHeight;
        return 0;
    }

    public int setPreviewImage(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        return 0;
    }

    /** Draws the canvas, in the output's orientation, scaled to the preview image. */
    public int updatePreviewImage(Bitmap preview) {
        if (canvas == null || previewWidth == 0 || previewHeight == 0) {
            return 0;
        }
        int[] size = new int[2];
        getOutputImageSize(size);
        int[] pixels = new int[previewWidth * previewHeight];
        for (int py = 0; py < previewHeight; py++) {
            for (int px = 0; px < previewWidth; px++) {
                pixels[py * previewWidth + px] = argb(px * size[0] / previewWidth, py * size[1] / previewHeight);
            }
        }
        preview.setPixels(pixels, 0, previewWidth, 0, 0, Math.min(previewWidth, preview.getWidth()),
                Math.min(previewHeight, preview.getHeight()));
        return 0;
    }

    /** The canvas point under an output point, in canvas coordinates. */
    private int[] canvasPoint(int ox, int oy) {
        switch (rotation) {
            case 90:
                return new int[] {oy, canvasHeight - 1 - ox};
            case 180:
                return new int[] {canvasWidth - 1 - ox, canvasHeight - 1 - oy};
            case 270:
                return new int[] {canvasWidth - 1 - oy, ox};
            default:
                return new int[] {ox, oy};
        }
    }

    private int argb(int ox, int oy) {
        int[] p = canvasPoint(ox, oy);
        int luma = canvas[p[1] * canvasWidth + p[0]] & 0xff;
        int at = canvasWidth * canvasHeight + p[1] / 2 * canvasWidth + (p[0] & ~1);
        // NV21: V then U.
        int v = (canvas[at] & 0xff) - 128;
        int u = (canvas[at + 1] & 0xff) - 128;
        int r = clamp(luma + 1.402 * v);
        int g = clamp(luma - 0.344 * u - 0.714 * v);
        int b = clamp(luma + 1.772 * u);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    public int end(int mode, double progress) {
        return 0;
    }

    /** The covered part of the canvas, in the output's orientation (even edges); empty without a sweep. */
    public int getClippingRect(Rect rect) {
        if (canvas == null || covered == null || covered.isEmpty()) {
            rect.setEmpty();
            return 0;
        }
        double[] a = turn(covered.left, covered.top);
        double[] b = turn(covered.right, covered.bottom);
        rect.set((int) Math.min(a[0], b[0]) & ~1, (int) Math.min(a[1], b[1]) & ~1,
                (int) Math.max(a[0], b[0]) & ~1, (int) Math.max(a[1], b[1]) & ~1);
        return 0;
    }

    public int createOutputImage(Rect rect) {
        return 0;
    }

    /** The output's part in rect as YUV 4:2:0 semi-planar, rect.width() by rect.height(). */
    public int getOutputImage(byte[] output, Rect rect) {
        if (canvas == null) {
            return -1;
        }
        int w = rect.width();
        int h = rect.height();
        for (int oy = 0; oy < h; oy++) {
            for (int ox = 0; ox < w; ox++) {
                int[] p = canvasPoint(rect.left + ox, rect.top + oy);
                output[oy * w + ox] = canvas[p[1] * canvasWidth + p[0]];
                if (oy % 2 == 0 && ox % 2 == 0) {
                    int at = canvasWidth * canvasHeight + p[1] / 2 * canvasWidth + (p[0] & ~1);
                    output[w * h + oy / 2 * w + ox] = canvas[at];
                    output[w * h + oy / 2 * w + ox + 1] = canvas[at + 1];
                }
            }
        }
        return 0;
    }

    public void finish(boolean release) {
        canvas = null;
        first = null;
    }

    public void deleteObject() {
    }
}
