/*
 * Turns Camera2 face results into FaceData in one of two coordinate spaces. Both paths replace the
 * active array with CameraUtil.cropToAspectRatio of it when its aspect ratio differs from the
 * output. They then drop, and log, faces scoring under the threshold or not fully inside that
 * crop. convertPreview maps kept bounds into a -1000..1000 square, flips y for front cameras and
 * rotates by the sensor-to-device angle. convertPicture can scale each box about its centre and
 * maps it to output pixels, and convert is convertPicture with no scaling.
 */
package app.camera.face;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.params.Face;

import geometry.Size2;
import logging.Log2;
import app.camera.defaults.SizeUtils;
import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts Camera2 face detection results to {@link FaceData}.
 * <p/>
 * Preview face bounds are mapped onto a normalized rect from (-1000, -1000) to (1000, 1000).
 * <p/>
 * <b>Note</b>:
 * <li>Preview face bounds of the front camera are flipped</li>
 *
 * @see android.hardware.camera2.params.Face
 * @see android.hardware.camera2.CaptureResult#STATISTICS_FACES
 */
public class Camera2FaceConverter implements FaceConverter {
    private static final Log2.LogTag log = new Log2.LogTag("Camera2FaceConverter");
    /**
     * Preview output space, 2000 units each way and centred on 0. It is used both for the mapping
     * and for clamping.
     */
    private static final Rect normalizedBounds = new Rect(-1000, -1000, 1000, 1000);
    /**
     * Fixed at 50. Camera2 face scores run from 1 to 100, so faces below the midpoint are dropped.
     */
    private final int scoreThreshold;
    private final CameraControl.CameraFacing facing;
    private final int sensorOrientation;

    /**
     * Facing and sensor orientation are read once here, so later config changes are not seen.
     */
    public Camera2FaceConverter(CameraConfig config) {
        this.facing = config.getFacing();
        this.sensorOrientation = config.getSensorOrientation();
        this.scoreThreshold = 50;
    }

    /**
     * Picture conversion with a ratio of 1.0, which skips the bounds scaling step.
     */
    @Override
    public List<FaceData> convert(Face[] faces, ImageSize imageSize, Rect activeArray) {
        return convertPicture(faces, imageSize, activeArray, 1.0f);
    }

    @Override
    public List<FaceData> convertPreview(Face[] faces, ImageSize outputSize, Rect activeArraySize, int deviceOrientation) {
        // Null faces give an empty list rather than null, so callers can iterate directly.
        if (faces == null) {
            return new ArrayList<FaceData>();
        }
        // activeArray crop need to be the same aspectRatio with outputSize
        Size2 outputSizeF = new Size2(activeArraySize.width(), activeArraySize.height());
        Size2 imageSizeF = new Size2(outputSize.getRawWidth(), outputSize.getRawHeight());
        Rect outCropRect = activeArraySize;
        // Crops only when the aspect ratios differ. For example, a 4:3 active array with a 16:9
        // output is replaced by cropToAspectRatio's result for 16:9, and all later math is
        // relative to that region.
        if (!SizeUtils.isSameAspectRatio(outputSizeF, imageSizeF)) {
            outCropRect = CameraUtil.cropToAspectRatio(
                    activeArraySize, outputSizeF.aspectRatio(), imageSizeF.aspectRatio());
        }
        List<FaceData> results = new ArrayList<>();
        for (int i = 0; i < faces.length; i++) {
            // ignore faces with score smaller than threshold
            if (faces[i].getScore() < scoreThreshold) {
                Log2.error(log, "face score lower than desired { Face Score = " + faces[i].getScore()
                        + ", FACE_SCORE_THRESHOLD = " + scoreThreshold);
                continue;
            }
            // ignore faces out of crop region
            Rect faceBounds = faces[i].getBounds();
            // Faces even partly outside the crop are skipped, not clipped.
            if (!outCropRect.contains(faceBounds)) {
                Log2.error(log, "faceBounds out of Crop Region { faceBounds = " + faceBounds.toShortString()
                        + ", Crop Region = " + outCropRect.toShortString() + " }");
                continue;
            }
            // transform Camera2 coordinate to preview coordinate (0 - 1)
            double left = (double) (faceBounds.left - outCropRect.left) / outCropRect.width();
            double top = (double) (faceBounds.top - outCropRect.top) / outCropRect.height();
            double right = (double) (faceBounds.right - outCropRect.left) / outCropRect.width();
            double bottom = (double) (faceBounds.bottom - outCropRect.top) / outCropRect.height();

            // map to normalized bounds
            int normalizedLeft = Math.max(normalizedBounds.left, Math.min(normalizedBounds.right,
                    (int) (left * normalizedBounds.width()) - normalizedBounds.width() / 2));
            int normalizedTop = Math.max(normalizedBounds.top, Math.min(normalizedBounds.bottom,
                    (int) (top * normalizedBounds.height()) - normalizedBounds.height() / 2));
            int normalizedRight = Math.max(normalizedBounds.left, Math.min(normalizedBounds.right,
                    (int) (right * normalizedBounds.width()) - normalizedBounds.width() / 2));
            int normalizedBottom = Math.max(normalizedBounds.top, Math.min(normalizedBounds.bottom,
                    (int) (bottom * normalizedBounds.height()) - normalizedBounds.height() / 2));

            // Each edge became value * 2000 - 1000, clamped to ±1000. A crop 4000 wide with a face
            // left edge at 1000 gives 0.25, so normalizedLeft is 500 - 1000 = -500.
            RectF transformedFaceBounds = new RectF(
                    normalizedLeft, normalizedTop, normalizedRight, normalizedBottom);

            /** mirror preview if front camera */
            if (facing == CameraControl.CameraFacing.FRONT) {
                // Scaling by (1, -1) negates y, and mapRect reorders the edges. So top -500 and
                // bottom -100 become top 100 and bottom 500.
                Matrix flip = new Matrix();
                flip.setScale(1, -1);
                flip.mapRect(transformedFaceBounds);
            }

            /** rotate face bounds to match with current display orientation */
            int rotation = (360 - (deviceOrientation - sensorOrientation + 360)) % 360;
            // Rotation is sensor minus device orientation, wrapped. Device 0 with sensor 90 gives
            // 90. Device 90 with sensor 90 gives 0 and skips this step. Device 270 with sensor 90
            // gives -180, because Java's % keeps the sign.
            if (rotation != 0) {
                // map on normalized rect
                Matrix rotateMatrix = new Matrix();
                rotateMatrix.setRotate(rotation, 0.5f, 0.5f);
                rotateMatrix.mapRect(transformedFaceBounds);
            }
            // PREVIEW marks these bounds as normalized units. Score, id and landmark points are
            // copied from the face unchanged.
            results.add(new FaceData(FaceData.Usage.PREVIEW, CameraUtil.toRect(transformedFaceBounds),
                    faces[i].getScore(), faces[i].getId(), faces[i].getLeftEyePosition(),
                    faces[i].getRightEyePosition(), faces[i].getMouthPosition()));
        }
        return results;
    }

    @Override
    public List<FaceData> convertPicture(Face[] faces, ImageSize outputSize, Rect activeArray, double bSize) {
        // Null faces again give an empty list.
        if (faces == null) {
            return new ArrayList<FaceData>();
        }
        Size2 activeArraySize = new Size2(activeArray.width(), activeArray.height());
        Size2 outSize = new Size2(outputSize.getRawWidth(), outputSize.getRawHeight());

        Rect outCropRect = activeArray;
        if (!SizeUtils.isSameAspectRatio(activeArraySize, outSize)) {
            outCropRect = CameraUtil.cropToAspectRatio(
                    activeArray, activeArraySize.aspectRatio(), outSize.aspectRatio());
        }

        List<FaceData> results = new ArrayList<>();
        for (int i = 0; i < faces.length; i++) {
            // ignore faces with score smaller than threshold
            if (faces[i].getScore() < scoreThreshold) {
                Log2.error(log, "face score lower than desired { Face Score = " + faces[i].getScore()
                        + ", FACE_SCORE_THRESHOLD = " + scoreThreshold);
                continue;
            }
            // ignore faces out of crop region
            Rect faceBounds = faces[i].getBounds();
            if (!outCropRect.contains(faceBounds)) {
                Log2.error(log, "faceBounds out of Crop Region { faceBounds = " + faceBounds.toShortString()
                        + ", Crop Region = " + outCropRect.toShortString() + " }");
                continue;
            }
            // scale the face bounding box around its center by the provided ratio, clamped to the crop region
            if (bSize != 1.0) {
                Log2.debug(log, "scale faceBounds by ratio : " + bSize);
                // Scales about the centre and clamps to the crop. Width 100 centred at 500 with
                // bSize 1.5 gives nWidth 150, left 425 and right 575. A ratio below 1 shrinks the
                // box instead.
                int nWidth = (int) (faceBounds.width() * bSize);
                int nHeight = (int) (faceBounds.height() * bSize);
                Rect nFaceBounds = new Rect();
                nFaceBounds.left = Math.max(faceBounds.centerX() - nWidth / 2, outCropRect.left);
                nFaceBounds.right = Math.min(faceBounds.centerX() + nWidth / 2, outCropRect.right);
                nFaceBounds.top = Math.max(faceBounds.centerY() - nHeight / 2, outCropRect.top);
                nFaceBounds.bottom = Math.min(faceBounds.centerY() + nHeight / 2, outCropRect.bottom);
                Log2.debug(log, "scale faceBounds from " + faceBounds.toShortString()
                        + " to " + nFaceBounds.toShortString());
                faceBounds = nFaceBounds;
            }
            // transform Camera2 coordinate to relative coordinate (0 - 1)
            double left = (double) (faceBounds.left - outCropRect.left) / outCropRect.width();
            double top = (double) (faceBounds.top - outCropRect.top) / outCropRect.height();
            double right = (double) (faceBounds.right - outCropRect.left) / outCropRect.width();
            double bottom = (double) (faceBounds.bottom - outCropRect.top) / outCropRect.height();
            // Relative edges are multiplied by the raw output size and truncated. With a crop 4000
            // wide starting at 0 and raw width 1000, a face left edge of 1000 becomes 250.
            Rect transformedFaceBounds = new Rect(
                    (int) (outputSize.getRawWidth() * left),
                    (int) (outputSize.getRawHeight() * top),
                    (int) (outputSize.getRawWidth() * right),
                    (int) (outputSize.getRawHeight() * bottom)
            );
            // PICTURE marks these bounds as output pixels.
            results.add(new FaceData(FaceData.Usage.PICTURE, transformedFaceBounds, faces[i].getScore(), faces[i].getId(),
                    faces[i].getLeftEyePosition(), faces[i].getRightEyePosition(), faces[i].getMouthPosition()));
        }
        return results;
    }
}
