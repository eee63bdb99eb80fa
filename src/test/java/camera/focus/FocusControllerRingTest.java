/*
 * Drives the focus ring from the inflated main layout through FocusController on the main looper.
 * A tap at 300,400 inside a 1080x1440 preview starts a scan. A focused result ends the scan once
 * the ring has drawn past its enter animation. A focus lock is set and is then released by
 * clearing the indicator.
 */
package camera.focus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.hmdglobal.app.camera.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.camera2.CameraControl;
import async.Scheduler;

/**
 * The focus ring of the main layout, driven by FocusController: a tap shows a scanning ring that
 * the camera's focus result ends; the lock icon's lock is released by clearing the indicator.
 */
@RunWith(RobolectricTestRunner.class)
public class FocusControllerRingTest {

    @Test
    public void tapScansUntilFocusedAndClearUnlocks() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_main, new FrameLayout(RuntimeEnvironment.getApplication()), false);
        FocusControls ring = (FocusControls) root.findViewById(R.id.focus_ring);
        ring.onPreviewRectChanged(new RectF(0, 0, 1080, 1440));
        // The two null arguments and a fresh scheduler are enough for the tap, result, lock and
        // clear steps used here.
        FocusController controller = new FocusController(ring, null, null, Scheduler.create());

        controller.showActiveFocusAt(300, 400, false);
        // The tap's work is posted to the main looper, so the looper is idled before the scanning
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isActiveScanning());
        assertFalse(controller.isFocusLocked());

        controller.onFocusStateChanged(CameraControl.AfState.ACTIVE_FOCUSED, 0L);
        // The canvas matches the preview size set above, so drawing covers the whole ring area.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888));
        // Frames past the enter animation pick up the posted result.
        for (int i = 0; i < 3; i++) {
            // Each pass advances the looper by 500 ms and then draws, for 1.5 s in total. This
            // gets the ring past its enter animation so it can pick up the focused result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ((View) ring).draw(canvas);
        }
        assertFalse(controller.isActiveScanning());

        controller.setLockFocus(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isFocusLocked());
        // Clearing the indicator is what ends the lock set above, as the next assertion checks.
        controller.clearFocusIndicator2();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isFocusLocked());
    }
}
