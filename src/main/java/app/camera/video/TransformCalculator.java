/*
 * Builds a Matrix that maps a preview view of the source size onto a camera frame: the view rect
 * is first mapped onto the camera rect centered on the view, then rotated about the view center,
 * scaled uniformly and shifted. The natural orientation and the rotation state read from the
 * DialogManager decide where width and height are swapped.
 */
package app.camera.video;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import app.camera.util.ImageSize;

import app.camera3.DialogManager;

import logging.Log2;

public class TransformCalculator {
    private final static Log2.LogTag LOG = new Log2.LogTag("PviewTransfmCal");

    private final DialogManager dialogManager;

    public TransformCalculator(DialogManager dialogManager) {
        this.dialogManager = dialogManager;
    }

    public Matrix computeMatrix(ImageSize source, ImageSize sensorSize) {
        RectF viewRect = new RectF(0, 0, source.getRawWidth(), source.getRawHeight());
        PointF viewCenter = new PointF(viewRect.centerX(), viewRect.centerY());

        Log2.debug(LOG, "DeviceNaturalOrientation: " + this.dialogManager.getNaturalOrientation());
        ImageSize camSize = sensorSize;
        // With a 1920x1080 sensor size and a portrait natural orientation, camSize becomes
        // 1080x1920.
        if (this.dialogManager.getNaturalOrientation() == DialogManager.Orientation.PORTRAIT) {
            // Swap to the portrait aspect ratio.
            camSize = new ImageSize(sensorSize.getRawHeight(), sensorSize.getRawWidth());
        }

        Matrix matrix = new Matrix();
        RectF camRect = new RectF(0, 0, camSize.getRawWidth(), camSize.getRawHeight());

        // Move camera's center to view's center.
        PointF camCenter = new PointF(camRect.centerX(), camRect.centerY());

        RectF centeredCamRect = new RectF(camRect);
        centeredCamRect.offset(viewCenter.x - camCenter.x, viewCenter.y - camCenter.y);
        // FILL stretches each axis on its own, so this step alone can change the aspect ratio; the
        // post calls below are applied after it, in order.
        matrix.setRectToRect(viewRect, centeredCamRect, Matrix.ScaleToFit.FILL);

        int rotateDegree = this.dialogManager.getRotation().getDegrees();

        Log2.debug(LOG, "rotateDegree: " + rotateDegree);
        matrix.postRotate(rotateDegree, viewCenter.x, viewCenter.y);

        ImageSize orientedSize = sensorSize;
        // This swap depends on isRotated alone and is separate from the natural-orientation swap
        // above, so the two sizes can differ.
        if (this.dialogManager.isRotated()) { // Re-orient the current preview size.
            orientedSize = new ImageSize(sensorSize.getRawHeight(), sensorSize.getRawWidth());
        }

        float cx = source.getRawWidth() / (float) orientedSize.getRawWidth();
        float cy = source.getRawHeight() / (float) orientedSize.getRawHeight();
        // The smaller ratio keeps the whole oriented size within the source: a 1080x2400 source
        // with a 1080x1920 oriented size gives cx 1, cy 1.25, radio 1.
        float radio = Math.min(cx, cy);

        matrix.postScale(radio, radio, viewCenter.x, viewCenter.y);

        RectF scaledRect = new RectF(0, 0, orientedSize.getRawWidth() * radio, orientedSize.getRawHeight() * radio);
        // Shift by the offset between the scaled rect center and the view center.
        PointF scaledRectCenter = new PointF(scaledRect.centerX(), scaledRect.centerY());
        // In that example the scaled rect center is (540, 960) and the view center is (540, 1200),
        // so the matrix is shifted by (0, -240).
        matrix.postTranslate(scaledRectCenter.x - viewCenter.x, scaledRectCenter.y - viewCenter.y);

        return matrix;
    }

}
