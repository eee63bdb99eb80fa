package app.camera2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.camera.factory.OneCamCharImpl;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.DepthMode;
import app.camera2.CameraControl.LensType;
import camera.util.CameraId;
import logging.Log2;

/**
 * The cameras of the device: finds them by facing, lens or logical feature and gives the
 * CameraConfig of each, read once from its characteristics.
 */
public class CameraInfo {
    private static final Log2.LogTag TAG = new Log2.LogTag("CameraInfo");

    private final CameraManager cameraManager;
    private final Map<CameraId, CameraConfig> configs = new ConcurrentHashMap<>();

    public CameraInfo(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    private String[] getCameraIds() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            Log2.e(TAG, "Unable to read the camera list", e);
            return new String[0];
        }
    }

    public CameraConfig getCameraConfig(CameraId cameraId) throws CameraException2 {
        CameraConfig config = configs.get(cameraId);
        if (config == null) {
            try {
                config = new OneCamCharImpl(cameraManager.getCameraCharacteristics(cameraId.getIdString()));
            } catch (CameraAccessException | IllegalArgumentException e) {
                throw new CameraException2("Unable to read the characteristics of camera " + cameraId.getIdString(), e);
            }
            configs.put(cameraId, config);
        }
        return config;
    }

    private CameraConfig configOrNull(String id) {
        try {
            return getCameraConfig(CameraId.fromString(id));
        } catch (CameraException2 e) {
            Log2.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The first camera in the system's order with the given facing, or null.
     */
    public CameraId findFirstCameraFacing(CameraFacing facing) {
        for (String id : getCameraIds()) {
            CameraConfig config = configOrNull(id);
            if (config != null && config.getFacing() == facing) {
                return CameraId.fromString(id);
            }
        }
        return null;
    }

    public boolean hasCameraFacing(CameraFacing facing) {
        return findFirstCameraFacing(facing) != null;
    }

    /**
     * DEFAULT is the first back camera. Among the other back cameras, WIDE is the one with the
     * shortest focal length below the default's, TELE the longest above it, and MACRO the one that
     * focuses closest, closer than the default. Other lens types, or no such camera, give null.
     */
    public CameraId findCameraByLensType(LensType lensType) {
        CameraId mainId = findFirstCameraFacing(CameraFacing.BACK);
        if (mainId == null || lensType == LensType.DEFAULT) {
            return mainId;
        }
        CameraConfig main = configOrNull(mainId.getIdString());
        CameraId found = null;
        float best = lensType == LensType.TELE ? focalLength(main) : lensType == LensType.WIDE
                ? focalLength(main) : main.getMinimumFocusDistance();
        for (String id : getCameraIds()) {
            CameraConfig config = configOrNull(id);
            if (config == null || config.getFacing() != CameraFacing.BACK || id.equals(mainId.getIdString())) {
                continue;
            }
            float value = lensType == LensType.MACRO ? config.getMinimumFocusDistance() : focalLength(config);
            boolean better = lensType == LensType.WIDE ? value < best
                    : (lensType == LensType.TELE || lensType == LensType.MACRO) && value > best;
            if (better) {
                best = value;
                found = CameraId.fromString(id);
            }
        }
        return found;
    }

    private static float focalLength(CameraConfig config) {
        return config.getFocalLengths().isEmpty() ? 0f : config.getFocalLengths().get(0);
    }

    /**
     * The first camera whose characteristics name physical cameras for the feature, or null.
     */
    public CameraId getCameraIdFor(DepthMode mode) throws CameraException2 {
        for (String id : getCameraIds()) {
            CameraId cameraId = CameraId.fromString(id);
            if (getCameraConfig(cameraId).getPhysicalCameraIdsForFeature(mode) != null) {
                return cameraId;
            }
        }
        return null;
    }
}
