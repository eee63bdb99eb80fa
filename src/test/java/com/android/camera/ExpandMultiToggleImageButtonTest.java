/*
 * Checks the expand bar of a flash button built in code, not inflated. A tap hides the button's
 * parent and shows the expand bar with four entries. Picking the entry at index 2 sets the button
 * to state 2 and swaps the two bars back.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.ui.RadioOptions;
import com.android.camera.widget.ModeOptions;
import com.hmdglobal.app.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpandMultiToggleImageButtonTest {

    @Test
    public void pickingAStateFromTheExpandBarSetsItAndRestoresTheMainBar() {
        Application app = RuntimeEnvironment.getApplication();
        ModeOptions modeOptions = new ModeOptions(app, null);
        ExpandMultiToggleImageButton flash = new ExpandMultiToggleImageButton(app, null);
        flash.loadImageIds(R.array.camera_flashmode_icons, null);
        modeOptions.addView(flash);
        // Views created in code are never inflated, so onFinishInflate is called by hand. It runs
        // after the button is added and before setModeOptions and getModeOptionsExpand read the
        // options.
        modeOptions.onFinishInflate();
        flash.setModeOptions(modeOptions);
        RadioOptions expandBar = modeOptions.getModeOptionsExpand();
        View mainBar = (View) flash.getParent();

        long now = SystemClock.uptimeMillis();
        flash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        flash.performClick();
        assertEquals(4, expandBar.getChildCount());
        assertEquals(View.VISIBLE, expandBar.getVisibility());
        assertEquals(View.GONE, mainBar.getVisibility());

        // The expand bar's entries follow the states in order, so the child at index 2 gives state
        // 2.
        expandBar.getChildAt(2).performClick();
        assertEquals(2, flash.getState());
        assertEquals(View.GONE, expandBar.getVisibility());
        assertEquals(View.VISIBLE, mainBar.getVisibility());
    }
}
