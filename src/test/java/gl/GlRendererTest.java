package gl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.filter.FilterPreset;
import callback.PreviewListener;

/**
 * The filter engine hands out the texture the camera draws into, and a frame arriving on it is
 * drawn to the preview surface, reported with the preview rate, and written to the recorder's surface.
 */
@RunWith(RobolectricTestRunner.class)
public class GlRendererTest {

    @Test
    public void frameOnTextureIsDrawnToDisplay() throws Exception {
        final AtomicReference<SurfaceTexture> texture = new AtomicReference<>();
        final CountDownLatch created = new CountDownLatch(1);
        final CountDownLatch drawn = new CountDownLatch(1);
        final CountDownLatch measured = new CountDownLatch(1);
        final CountDownLatch saved = new CountDownLatch(1);
        GlRenderer renderer = new GlRenderer();
        renderer.setContext(RuntimeEnvironment.getApplication());
        renderer.setFilter(FilterPreset.CINE709_STD);
        renderer.setSize(64, 48);
        renderer.setListener(new PreviewListener() {
            @Override
            public void onSurfaceTextureCreated(SurfaceTexture t) {
                texture.set(t);
                created.countDown();
            }

            @Override
            public void onPreviewFps(float fps) {
                measured.countDown();
            }

            @Override
            public void onPreviewFrame(long timestamp) {
                drawn.countDown();
            }

            @Override
            public void onSaveFrame(long timestamp) {
                saved.countDown();
            }
        });
        renderer.prepare();
        renderer.start();
        assertTrue(created.await(5, TimeUnit.SECONDS));
        assertNotNull(renderer.getSurfaceTexture());

        renderer.setOutputSurface(new Surface(new SurfaceTexture(0)), 64, 48);
        renderer.setDisplaySurface(new Surface(new SurfaceTexture(0)), 64, 48, FilterPreset.LOG_FORMAT, 90);
        renderer.drawFrame();
        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        assertTrue(measured.await(1, TimeUnit.SECONDS));
        assertTrue(saved.await(1, TimeUnit.SECONDS));
        renderer.release();
    }
}
