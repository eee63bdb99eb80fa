/*
 * Turns the toggle button into a launcher for a shared expand bar of options. A touch down loads
 * this button's images, option ids, descriptions and current state into the ModeOptions expand bar
 * and registers the button as its listener. The click that follows switches ModeOptions to bar 1
 * and preselects the remembered index. Picking an option sets that state and returns to bar 0.
 * When clicks are not enabled, the click goes to buttonClickListener instead. setModeOptions must
 * be called before any touch or click, since these handlers use modeOptions without a null check.
 */
package com.android.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.ui.RadioOptions;
import com.android.camera.widget.ModeOptions;

public class ExpandMultiToggleImageButton extends MultiToggleImageButton implements RadioOptions.OnOptionClickListener {
    private ModeOptions modeOptions;
    /**
     * Mirrors the last state passed to changeState, so the bar opens with the current option
     * selected.
     */
    private int selectedIndex = 0;
    private int[] optionIds = null;

    public ExpandMultiToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean handleTouch(View view, MotionEvent event) {
        // On ACTION_DOWN the expand bar is filled with this button's images and current state
        // before the click opens it. Returning false lets the click still be delivered.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            RadioOptions expandBar = this.modeOptions.getModeOptionsExpand();
            expandBar.setOnOptionClickListener(this);
            expandBar.setOptions(getImageIds(), this.optionIds, getContentDescriptionIds(), getState());
            expandBar.setTag(getId());
        }
        return false;
    }

    @Override
    public void onOptionClick(View view) {
        // Each option view's tag is expected to hold its state index as an Integer. A tag of any
        // other type would fail this cast.
        int state = ((Integer) view.getTag()).intValue();
        setState(state);
        this.modeOptions.setMainBar(0);
    }

    @Override
    protected void initView() {
        setOnTouchListener((view, event) -> handleTouch(view, event));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ExpandMultiToggleImageButton.this.isClickEnabled()) {
                    ExpandMultiToggleImageButton.this.modeOptions.setMainBar(1);
                    RadioOptions optionBar = ExpandMultiToggleImageButton.this.modeOptions.getModeOptionsExpand();
                    if (optionBar != null) {
                        optionBar.setSelectedIndex(ExpandMultiToggleImageButton.this.selectedIndex, false);
                    }
                } else if (ExpandMultiToggleImageButton.this.buttonClickListener != null) {
                    ExpandMultiToggleImageButton.this.buttonClickListener.onButtonClick();
                }
            }
        });
    }

    @Override
    public void onImageIdsSet(int[] optionImageIds) {
        // Kept until the next touch down, when it is handed to the expand bar as its option ids.
        this.optionIds = optionImageIds;
    }

    @Override
    public void changeState(int newState, boolean showAnimation) {
        super.changeState(newState, showAnimation);
        this.selectedIndex = newState;
    }

    public void setModeOptions(ModeOptions modeOptions) {
        this.modeOptions = modeOptions;
    }
}
