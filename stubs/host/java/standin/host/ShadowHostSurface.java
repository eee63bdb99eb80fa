/*
 * Stand-in for the phone's buffer queues behind Surfaces. A Surface made from a SurfaceTexture
 * passes what a producer (the camera, a GL swap) queues on it to that texture; Robolectric's
 * native-graphics Surface keeps no such link (it gets no native object), this shadow keeps it, so
 * that the camera stand-in and ShadowHostEgl find the texture a frame goes to (textureOf).
 * Robolectric's windows have no valid surface either (the host draws them itself, see StartApp's
 * screenshot), so View.startDragAndDrop would refuse every drag: while the host holds a finger
 * down for a drag (dragging), the drag code alone finds its window's surface valid and draws its
 * drag shadow onto a bitmap, and the drag starts as on a phone. robolectric.properties lists this
 * shadow, for the host and the tests alike.
 */
package standin.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowHostSurface extends ShadowNativeSurface {
    static volatile boolean dragging;

    @RealObject private Surface surface;
    private SurfaceTexture texture;

    @Implementation
    protected void __constructor__(SurfaceTexture texture) {
        this.texture = texture;
        Shadow.invokeConstructor(Surface.class, surface, ClassParameter.from(SurfaceTexture.class, texture));
    }

    /** The SurfaceTexture that consumes what is queued on this Surface, or null. */
    public static SurfaceTexture textureOf(Surface surface) {
        Object shadow = Shadow.extract(surface);
        return shadow instanceof ShadowHostSurface ? ((ShadowHostSurface) shadow).texture : null;
    }

    @Implementation
    protected boolean isValid() {
        return reflector(SurfaceReflector.class, surface).isValid() || startingDrag();
    }

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        return startingDrag() ? shadowCanvas() : reflector(SurfaceReflector.class, surface).lockCanvas(dirty);
    }

    @Implementation
    protected Canvas lockHardwareCanvas() {
        return startingDrag() ? shadowCanvas() : reflector(SurfaceReflector.class, surface).lockHardwareCanvas();
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        if (!startingDrag()) {
            reflector(SurfaceReflector.class, surface).unlockCanvasAndPost(canvas);
        }
    }

    private static Canvas shadowCanvas() {
        return new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
    }

    private static boolean startingDrag() {
        return dragging && StackWalker.getInstance().walk(frames -> frames.anyMatch(
                f -> f.getClassName().equals("android.view.View") && f.getMethodName().contains("startDragAndDrop")));
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        boolean isValid();

        @Direct
        Canvas lockCanvas(Rect dirty);

        @Direct
        Canvas lockHardwareCanvas();

        @Direct
        void unlockCanvasAndPost(Canvas canvas);
    }
}
