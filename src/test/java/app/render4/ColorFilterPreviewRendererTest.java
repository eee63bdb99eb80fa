package app.render4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import app.camera.defaults.SettingsStore;
import app.camera3.CameraContext;

/**
 * The cinema preview renders camera frames through the GL filter engine into the threaded preview
 * renderer, which draws them to the display; the filter follows the cinema settings, also when
 * they change while previewing. (GL calls do nothing under Robolectric, so what is drawn is not
 * seen; the frames go through every stage.)
 */
@RunWith(RobolectricTestRunner.class)
public class ColorFilterPreviewRendererTest {

    @Test
    public void framesAreDrawnWithTheFilterOfTheSettings() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final SettingsStore store = new SettingsStore(app);
        CameraContext context = (CameraContext) Proxy.newProxyInstance(
                CameraContext.class.getClassLoader(), new Class<?>[] {CameraContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAndroidContext":
                        case "getContext":
                        case "getAppContext":
                            return app;
                        case "getSettingsStore":
                        case "getSettings":
                        case "getSettingsManager":
                            return store;
                        default:
                            return null;
                    }
                });

        ColorFilterPreviewRenderer renderer = new ColorFilterPreviewRenderer(context, 64, 48, 90, true);
        Surface cameraSurface = renderer.createSurface(64, 48);
        assertNotNull(cameraSurface);
        assertEquals("CINEMA_TYPE", renderer.getFilterType());

        renderer.setSurface(new Surface(new SurfaceTexture(0)), 90);
        renderer.startPreview();
        renderer.onFrameAvailable(null);
        store.set("default_scope", "pref_cinema_h_log", true);
        assertEquals("CINEMA_LOG_TYPE", renderer.getFilterType());
        renderer.onFrameAvailable(null);
        renderer.close();
    }
}
