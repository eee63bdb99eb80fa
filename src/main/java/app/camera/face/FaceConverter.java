package app.camera.face;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import app.camera.util.ImageSize;

import java.util.List;

/**
 * Interface for converting Camera2 Face information to {@link FaceData}
 *
 * @see Camera2FaceConverter
 */
public interface FaceConverter {
    /**
     * Converts faces to picture pixel coordinates. Camera2FaceConverter treats this as
     * convertPicture with a scale of 1.0.
     */
    List<FaceData> convert(Face[] face, ImageSize imageSize, Rect cropRect);

    /**
     * @param faces             array of Face Target from STATISTICS_FACES
     * @param imageSize         image size of the request frame
     * @param activeArraySize   Camera2 Active Array Rect for Crop Scaling (based on raw sensor)
     * @param deviceOrientation current device orientation in degrees
     * @return list of {@link FaceData}
     */
    List<FaceData> convertPreview(Face[] faces, ImageSize imageSize, Rect activeArraySize, int deviceOrientation);

    /**
     * @param faces            array of Face Target from STATISTICS_FACES
     * @param imageSize        image size of the request frame
     * @param activeArraySize  Camera2 Active Array Rect for Crop Scaling (based on raw sensor)
     * @param bSize            scale factor applied to the face bounds
     * @return list of {@link FaceData}
     */
    List<FaceData> convertPicture(Face[] faces, ImageSize imageSize, Rect activeArraySize, double bSize);
}
