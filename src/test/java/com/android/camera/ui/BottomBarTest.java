package com.android.camera.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A touch is on the bar where the bar is drawn, after its translation into the capture layout. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {

    @Test
    public void touchOnTheTranslatedBarIsInsideIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BottomBar bar = new BottomBar(activity, null);
        activity.setContentView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 216));
        ShadowLooper.idleMainLooper();
        // Laid out at the top, drawn lower down, as onLayout centres it in the bottom bar area.
        bar.setTranslationY(1812);

        assertTrue(bar.isPointInside(950, 1920));
        assertFalse(bar.isPointInside(950, 100));
    }
}
