/*
 * Declares the typed capture request keys, with vendor names, that callers put into the preview
 * request through CaptureRequest.Builder.set. The generic type of each key fixes what a caller
 * must pass: a boxed Integer or Boolean, or an array of boxed Float or Integer.
 */
package vendortags;

import android.hardware.camera2.CaptureRequest;

/**
 * Vendor capture request keys of the preview request: portrait blur, beauty and raw HDR controls
 * that the camera HAL reads.
 */
public final class Utils {
    /**
     * Integer setting that sits beside the raw HDR support flag among the characteristics keys.
     */
    public static final CaptureRequest.Key<Integer> RAW_HDR_SETTING =
            new CaptureRequest.Key<>("com.hmdglobal.camera.rawhdr.setting", Integer.class);
    /**
     * Typed as Float[], so callers must pass an array of boxed floats; a primitive float[] does
     * not match the key's type.
     */
    public static final CaptureRequest.Key<Float[]> BEAUTY_PREVIEW =
            new CaptureRequest.Key<>("com.hmdglobal.camera.beauty.preview", Float[].class);
    /**
     * Typed as Integer[], which means boxed ints rather than an int[].
     */
    public static final CaptureRequest.Key<Integer[]> BEAUTY_PARAMS =
            new CaptureRequest.Key<>("com.hmdglobal.camera.beauty.params", Integer[].class);
    /**
     * A Boolean, so it is set true or false.
     */
    public static final CaptureRequest.Key<Boolean> DISABLE_EXTENDED_SCENE =
            new CaptureRequest.Key<>("com.hmdglobal.camera.extendedscene.disable", Boolean.class);
    /**
     * The three portrait keys take a single Integer each.
     */
    public static final CaptureRequest.Key<Integer> PORTRAIT_SPOT_PARAM =
            new CaptureRequest.Key<>("com.hmdglobal.camera.portrait.spot_param", Integer.class);
    public static final CaptureRequest.Key<Integer> PORTRAIT_LEVEL =
            new CaptureRequest.Key<>("com.hmdglobal.camera.portrait.level", Integer.class);
    public static final CaptureRequest.Key<Integer> PORTRAIT_LIGHT =
            new CaptureRequest.Key<>("com.hmdglobal.camera.portrait.light", Integer.class);

    /**
     * A private constructor keeps this a holder of constants only.
     */
    private Utils() {
    }
}
