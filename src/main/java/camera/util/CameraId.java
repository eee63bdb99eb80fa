package camera.util;

/**
 * Used to identify a camera given the different ID's used through both
 * the Legacy and Api2 Camera API's.
 */
public final class CameraId {
    /**
     * equals and hashCode use only this string; legacyId is derived from it.
     */
    private final String idString;
    private final Integer legacyId;

    private CameraId(String idString, Integer legacyId) {
        this.idString = idString;
        this.legacyId = legacyId;
    }

    private static String intToIdString(int cameraId) {
        return String.valueOf(cameraId);
    }

    /**
     * Non-numeric ids give null, so getLegacyId throws for them.
     */
    private static Integer parseLegacyId(String idString) {
        try {
            return Integer.parseInt(idString);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static CameraId fromString(String idString) {
        return new CameraId(idString, parseLegacyId(idString));
    }

    public static CameraId fromInt(int intCameraId) {
        return new CameraId(intToIdString(intCameraId), intCameraId);
    }

    /**
     * Returns the integer id used by the legacy APIs.
     */
    public int getLegacyId() {
        if (legacyId == null) {
            throw new UnsupportedOperationException("Attempted to access a camera id that is not supported on legacy camera API's: " + idString);
        }
        return legacyId;
    }

    /**
     * Returns the string id used by the camera2 APIs.
     */
    public String getIdString() {
        return idString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof CameraId)) return false;

        CameraId camera_id = (CameraId) o;

        // Comparison is by string, so fromString("01") has legacy id 1 yet is not equal to
        // fromInt(1).
        return idString.equals(camera_id.idString);
    }

    @Override
    public int hashCode() {
        return idString.hashCode();
    }

    @Override
    public String toString() {
        return "CameraId{" + "Api2='" + idString + '\'' + ",Api1:" + legacyId + '}';
    }
}
