package com.arcsoft.supernight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The night engine loads its library through the loader and merges the frames it is given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArcsoftSuperNightTest {

    @Test
    public void processGivesBackTheMergedFrames() {
        assertTrue(ArcsoftSuperNight.isSupported());
        ArcsoftSuperNight engine = new ArcsoftSuperNight(2, 2, ArcsoftSuperNight.CAMERA_BACK);
        engine.addInputImage(new byte[] {10, 10, 10, 10, 100, 100}, 2, 2, 8, 0, 1.0f);
        engine.addInputImage(new byte[] {30, 30, 30, 30, 100, 100}, 2, 2, 8, 0, 1.0f);

        byte[] out = new byte[6];
        assertTrue(engine.process(out, new SNParam()));
        engine.release();

        assertArrayEquals(new byte[] {20, 20, 20, 20, 100, 100}, out);
    }
}
