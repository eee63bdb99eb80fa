package com.android.camera.ui.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A tap-focus ring enters, scans while its focus is pending, holds once focused and fades out
 * when cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManualFocusRingTest {

    @Test
    public void ringFollowsTheFocusScan() {
        ManualFocusRing ring = new ManualFocusRing(RuntimeEnvironment.getApplication(), () -> { },
                new Paint(), 100f, () -> 0L);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        ring.setBounds(new RectF(0, 0, 1000, 1000));
        ring.setCenter(500, 500);

        ring.startFocus(1000, 50f, 100f);
        ring.draw(1000, 1000, canvas);
        assertEquals(FocusIndicator.State.STATE_ENTER, ring.state);
        // Past the enter delay and the scale animation, with the focus result still pending.
        ring.draw(3000, 3000, canvas);
        ring.draw(3001, 3001, canvas);
        assertEquals(FocusIndicator.State.STATE_ACTIVE_SCANNING, ring.state);

        ring.postFocusResult(FocusIndicator.FocusResult.STATE_FOCUSED);
        ring.draw(3100, 3100, canvas);
        assertEquals(FocusIndicator.State.STATE_ACTIVE_FOCUSED, ring.state);

        ring.cancelFocus(3200);
        assertTrue(!ring.isVisible());
    }
}
