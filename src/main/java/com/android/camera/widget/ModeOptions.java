package com.android.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.camera.ui.RadioOptions;
import com.hmdglobal.app.camera.R;

/**
 * The mode option buttons of the top bar. The buttons inflated into it form the main bar; an
 * expand bar in the same place lists the states of one button to pick from. One bar shows at a
 * time.
 */
public class ModeOptions extends FrameLayout {
    private LinearLayout mainBar;
    private RadioOptions modeOptionsExpand;

    public ModeOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The inflated buttons move into the main bar, centred in it, each icon with room around
        // it to be touched; lookups by id still find them here.
        mainBar = new LinearLayout(getContext());
        mainBar.setOrientation(LinearLayout.HORIZONTAL);
        mainBar.setGravity(Gravity.CENTER);
        int room = getResources().getDimensionPixelSize(R.dimen.mode_options_margin_h);
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            child.setPadding(room, room, room, room);
            mainBar.addView(child);
        }
        addView(mainBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        modeOptionsExpand = new RadioOptions(getContext());
        modeOptionsExpand.setVisibility(View.GONE);
        addView(modeOptionsExpand, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public RadioOptions getModeOptionsExpand() {
        return modeOptionsExpand;
    }

    /**
     * Shows bar 0, the main buttons, or bar 1, the expand bar, and hides the other.
     */
    public void setMainBar(int bar) {
        mainBar.setVisibility(bar == 0 ? View.VISIBLE : View.GONE);
        modeOptionsExpand.setVisibility(bar == 1 ? View.VISIBLE : View.GONE);
    }
}
