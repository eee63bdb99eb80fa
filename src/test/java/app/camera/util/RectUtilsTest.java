package app.camera.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The focus ring's rect: square on a square view, 3:4 otherwise, rounded outwards. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RectUtilsTest {

    @Test
    public void squareViewGivesSquareRectAndOtherRatiosGiveThreeByFour() {
        RectF square = new RectF();
        RectUtils.setRoundedRect(square, 1000f, 1000f, 0f, 1000f, 0.25f);
        assertEquals(new RectF(250f, 250f, 750f, 750f), square);

        RectF tall = new RectF();
        RectUtils.setRoundedRect(tall, 1000f, 1500f, 0f, 1000f, 0.25f);
        assertEquals(250f, tall.left, 0f);
        assertEquals(500f - 1000f / 3f, tall.top, 0.01f);
        assertEquals(500f + 1000f / 3f, tall.bottom, 0.01f);

        Rect rounded = new Rect();
        RectUtils.toRoundedRect(rounded, 1000f, 1500f, 0f, 1000f, 0.25f);
        assertEquals(new Rect(250, 166, 750, 834), rounded);
    }
}
