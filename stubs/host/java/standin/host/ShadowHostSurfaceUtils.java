/*
 * Stand-in for the phone's buffer queue answers that camera2 reads from a Surface
 * (android.hardware.camera2.utils.SurfaceUtils, native on the phone): a Surface made from a
 * SurfaceTexture (ShadowHostSurface) is of the implementation-defined format that a preview
 * OutputConfiguration for SurfaceTexture.class expects, so such a Surface can be added to it and
 * the camera streams at the configured preview size. Robolectric answers 0 for every Surface.
 * robolectric.properties lists this shadow.
 */
package standin.host;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.hardware.camera2.utils.SurfaceUtils", isInAndroidSdk = false)
public class ShadowHostSurfaceUtils {
    /** HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, the format of a SurfaceTexture's buffers. */
    private static final int IMPLEMENTATION_DEFINED = 0x22;

    @Implementation
    protected static int nativeDetectSurfaceType(Surface surface) {
        return ShadowHostSurface.textureOf(surface) != null ? IMPLEMENTATION_DEFINED : 0;
    }
}
