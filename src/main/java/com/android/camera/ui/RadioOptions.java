package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.android.camera.ColorBallHelper;

/**
 * The expand bar of the mode options: one image per state of the button that opened it, one of
 * them selected. A click on an option hands the option view, tagged with its state index, to the
 * option click listener.
 */
public class RadioOptions extends LinearLayout implements SelectionListener {

    public interface OnOptionClickListener {
        void onOptionClick(View view);
    }

    private OnOptionClickListener optionClickListener;
    private int modeIndex = -1;
    private boolean videoMode;
    private int orientation;

    public RadioOptions(Context context) {
        this(context, null);
    }

    public RadioOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        optionClickListener = listener;
    }

    /**
     * Rebuilds the options. optionIds, when given, replaces imageIds as the option images;
     * descriptionIds may be null. The option at state is selected.
     */
    public void setOptions(int[] imageIds, int[] optionIds, int[] descriptionIds, int state) {
        removeAllViews();
        int[] images = optionIds != null ? optionIds : imageIds;
        for (int i = 0; i < images.length; i++) {
            RotateImageView option = new RotateImageView(getContext());
            option.setImageResource(images[i]);
            if (descriptionIds != null && descriptionIds[i] != 0) {
                option.setContentDescription(getResources().getString(descriptionIds[i]));
            }
            option.setTag(i);
            option.setOnClickListener(view -> {
                if (optionClickListener != null) {
                    optionClickListener.onOptionClick(view);
                }
            });
            option.setOrientation(orientation, false);
            ColorBallHelper.updateColor(option, modeIndex, videoMode);
            addView(option, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setSelectedIndex(state, false);
    }

    /**
     * Marks the option at index as selected and every other one as not.
     */
    public void setSelectedIndex(int index, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * Restyles the options for the mode, as the main bar's buttons are.
     */
    public void updateModeState(int modeIndex, boolean videoMode) {
        this.modeIndex = modeIndex;
        this.videoMode = videoMode;
        for (int i = 0; i < getChildCount(); i++) {
            ColorBallHelper.updateColor((RotateImageView) getChildAt(i), modeIndex, videoMode);
        }
    }

    @Override
    public void onItemSelected(int orientation, boolean withAnimation) {
        this.orientation = orientation;
        for (int i = 0; i < getChildCount(); i++) {
            ((RotateImageView) getChildAt(i)).setOrientation(orientation, withAnimation);
        }
    }
}
