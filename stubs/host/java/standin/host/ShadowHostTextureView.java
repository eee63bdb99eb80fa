/*
 * Stand-in for the phone's compositor showing a TextureView: on a phone the view shows the last
 * frame queued on its SurfaceTexture, stretched over its bounds and moved by its transform
 * (setTransform), in its place among the views, and getBitmap reads that frame. Robolectric draws
 * a TextureView as nothing and its getBitmap leaves the bitmap empty. Here the view draws the
 * camera stand-in's last frame for its texture (StandInCamera.displayFrame) where a phone shows
 * it, beneath the views drawn after it, and getBitmap returns it (over the bitmap, without the
 * view's transform, as the phone's layer copy does); in the frames that HostDisplay.drawFrame draws
 * it draws none (there the compositor puts the texture's pixels). robolectric.properties lists it.
 */
package standin.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.camera.StandInCamera;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowHostTextureView extends ShadowTextureView {
    @RealObject private TextureView view;

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(TextureViewReflector.class, view).draw(canvas);
        if (!HostDisplay.framing) {
            drawFrame(canvas, view.getWidth(), view.getHeight(), true);
        }
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        if (bitmap != null && view.isAvailable()) {
            bitmap.eraseColor(0);
            drawFrame(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight(), false);
        }
        return bitmap;
    }

    /** Draws the texture's frame over width x height, through the view's transform if transformed. */
    private void drawFrame(Canvas canvas, int width, int height, boolean transformed) {
        SurfaceTexture texture = view.getSurfaceTexture();
        Bitmap frame = texture == null ? null : StandInCamera.displayFrame(texture);
        if (frame == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        canvas.save();
        canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
        canvas.concat(transformed ? view.getTransform(null) : null);
        canvas.drawBitmap(frame, null, new Rect(0, 0, view.getWidth(), view.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void draw(Canvas canvas);
    }
}
