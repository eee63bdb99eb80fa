/*
 * Builds the vertical seek bar from a style alone, gives it a 48 by 400 frame and feeds it raw
 * touch events, collecting every progress value that reaches the listener. One test presses after
 * a 0 to 10 range is set and expects a single report of 5; the other presses and moves with no
 * range set and expects none.
 */
package com.android.camera.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The seek bar reads its thumb, thumb size and track by index from the layout's style; with them
 * a press maps to a step of the range and the bar draws.
 */
@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarStyleTest {

    @Test
    public void pressOnStyledBarSelectsTheStepUnderIt() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().setStyleAttribute("@style/VerticalSeek").build());
        List<Integer> reported = new ArrayList<>();
        bar.setProgressChangeListener(reported::add);
        // The range must be set before touches count; the second test shows that touches made
        // without it report nothing.
        bar.setRangeAndProgress(new Range<>(0, 10), 0);
        // Measure and layout give the bar its 400 px height, the length that the step mapping
        // divides.
        bar.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 48, 400);

        long now = SystemClock.uptimeMillis();
        // (400 - 24 px thumb) / 10 steps = 37.6 px a step, so y 190 is step 5 (4 without the thumb size).
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 24, 190, 0));
        // Drawing after the press exercises the styled thumb and track at the new progress; any
        // exception here fails the test.
        bar.draw(new Canvas(Bitmap.createBitmap(48, 400, Bitmap.Config.ARGB_8888)));

        // Exactly one report, 5. The press maps y 190 to step 5, and drawing reports nothing more.
        assertEquals(List.of(5), reported);
    }

    @Test
    public void pressBeforeTheRangeIsSetChangesNothing() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().setStyleAttribute("@style/VerticalSeek").build());
        List<Integer> reported = new ArrayList<>();
        bar.setProgressChangeListener(reported::add);
        bar.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 48, 400);

        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 24, 190, 0));
        // A move follows the press, so neither a down nor a drag may report while no range is set.
        bar.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 24, 250, 0));

        assertEquals(List.of(), reported);
    }
}
