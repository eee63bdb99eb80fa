package metadata;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

/**
 * Vendor capture request keys of the night captures, read by the camera HAL, and the vendor
 * result keys that MetadataDispatcher reads back.
 */
public final class VendorKeys {
    /** Night-mode state of an auto-night capture request. */
    public static final CaptureRequest.Key<Integer> NIGHT_MODE =
            new CaptureRequest.Key<>("com.hmdglobal.camera.night.mode", Integer.class);
    /** Request mode of a night burst request (4 for the night burst). */
    public static final CaptureRequest.Key<Integer> REQUEST_MODE =
            new CaptureRequest.Key<>("com.hmdglobal.camera.request.mode", Integer.class);

    /** 3A debug data of a result, logged when IQ debug is on. */
    public static final CaptureResult.Key<byte[]> debugInfo =
            new CaptureResult.Key<>("com.hmdglobal.camera.debug.info", byte[].class);
    public static final CaptureResult.Key<byte[]> debugExtraInfo =
            new CaptureResult.Key<>("com.hmdglobal.camera.debug.extra_info", byte[].class);
    /** Scene the AF found (for the thumbnail hint). */
    public static final CaptureResult.Key<Integer> afScene =
            new CaptureResult.Key<>("com.hmdglobal.camera.af.scene", Integer.class);
    /** 1 when the HAL asks for a flash check of this frame. */
    public static final CaptureResult.Key<Integer> flashCheckState =
            new CaptureResult.Key<>("com.hmdglobal.camera.flash.check_state", Integer.class);
    /** AE mode the HAL is running. */
    public static final CaptureResult.Key<Integer> aeMode =
            new CaptureResult.Key<>("com.hmdglobal.camera.ae.mode", Integer.class);

    /** Maker note fields of a result, written into the EXIF maker note under their field ids. */
    public static final CaptureResult.Key<Integer> afMakerNoteKey1028 =
            new CaptureResult.Key<>("com.hmdglobal.camera.makernote.af1028", Integer.class);
    public static final CaptureResult.Key<Integer> afMakerNoteKey1029 =
            new CaptureResult.Key<>("com.hmdglobal.camera.makernote.af1029", Integer.class);
    public static final CaptureResult.Key<Integer> makerNoteKey1281 =
            new CaptureResult.Key<>("com.hmdglobal.camera.makernote.1281", Integer.class);
    public static final CaptureResult.Key<Integer> makerNoteKey1282 =
            new CaptureResult.Key<>("com.hmdglobal.camera.makernote.1282", Integer.class);
    public static final CaptureResult.Key<Integer> makerNoteKey1283 =
            new CaptureResult.Key<>("com.hmdglobal.camera.makernote.1283", Integer.class);
    public static final CaptureResult.Key<Integer> makerNoteKey1284 =
            new CaptureResult.Key<>("com.hmdglobal.camera.makernote.1284", Integer.class);
    public static final CaptureResult.Key<Integer> makerNoteKey1285 =
            new CaptureResult.Key<>("com.hmdglobal.camera.makernote.1285", Integer.class);

    private VendorKeys() {
    }
}
