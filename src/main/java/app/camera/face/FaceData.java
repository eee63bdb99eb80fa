/*
 * Holds one detected face in final fields, as built by Camera2FaceConverter. usage tells which
 * space bounds are in: PREVIEW for the -1000..1000 square, PICTURE for output pixels. Eye and
 * mouth points are stored as given and may be null when the device reports no landmarks.
 */
package app.camera.face;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Holds a face detection result.
 * <p/>
 * {@link Camera2FaceConverter} does the conversion from Camera2
 * {@link android.hardware.camera2.params.Face} to <code>FaceData</code>
 */
public class FaceData {

    /**
     * Tags the coordinate space of bounds, each with a fixed int code.
     */
    public enum Usage {
        PREVIEW(0),
        PICTURE(1);

        private final int value;

        Usage(int value) {
            this.value = value;
        }
    }

    public final Usage usage;
    public final Rect bounds;
    public final int score;
    /**
     * face unique ID from CaptureResult.STATISTICS_FACES
     */
    public final int id;
    /** left eye position */
    public final Point leftEye;
    /** right eye position */
    public final Point rightEye;
    /** mouth position */
    public final Point mouth;

    public FaceData(Usage usage, Rect bounds, int score, int id,
                    Point leftEye, Point rightEye, Point mouth) {
        this.usage = usage;
        this.bounds = bounds;
        this.score = score;
        this.id = id;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.mouth = mouth;
    }

    /**
     * Landmark points print as null when absent. bounds must be non-null, because toShortString is
     * called on it.
     */
    @Override
    public String toString() {
        return "FaceData { "
                + "usage: " + usage
                + ", bounds: " + bounds.toShortString()
                + ", score: " + score
                + ", id: " + id
                + ", leftEye: " + (leftEye != null ? leftEye.toString() : "null")
                + ", rightEye: " + (rightEye != null ? rightEye.toString() : "null")
                + ", mouth: " + (mouth != null ? mouth.toString() : "null")
                + " }";
    }
}
