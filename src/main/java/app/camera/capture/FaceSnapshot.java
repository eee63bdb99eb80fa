/*
 * Holds the bounds and score of one Camera2 face, built through of(), for the face lists that
 * PhotoCaptureState passes to capture reports.
 */
package app.camera.capture;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

public class FaceSnapshot {
    private final Rect bounds;
    private final int score;

    public FaceSnapshot(Rect bounds, int score) {
        this.bounds = bounds;
        this.score = score;
    }

    public static FaceSnapshot of(Face face) {
        return new FaceSnapshot(face.getBounds(), face.getScore());
    }
}
