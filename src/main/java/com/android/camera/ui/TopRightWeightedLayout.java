/*
 * Switches a LinearLayout between a horizontal row in portrait and a vertical column in landscape,
 * both at inflation and on each configuration change. On a switch it remaps each child's gravity
 * and padding to the new axis, reverses the child order and requests a layout. When the
 * orientation already matches, nothing changes.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TopRightWeightedLayout extends LinearLayout{
    public TopRightWeightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateOrientation(int orientation) {
        boolean portrait;
        boolean isHorizontal;
        isHorizontal = getOrientation() == LinearLayout.HORIZONTAL;
        portrait = Configuration.ORIENTATION_PORTRAIT == orientation;

        if (portrait && !isHorizontal) {
            updateChildGravity(LinearLayout.HORIZONTAL);
            setOrientation(LinearLayout.HORIZONTAL);
        } else if (!portrait && isHorizontal) {
            updateChildGravity(LinearLayout.VERTICAL);
            setOrientation(LinearLayout.VERTICAL);
        } else {
            // Returning here keeps the reversal from running when no switch happens. Since each
            // switch reverses the order, switching back restores the original order.
            return;
        }
        reorderChildrenToFront();
        requestLayout();
    }

    private void updateChildGravity(int orientation){
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int gravity = params.gravity;
            // Going vertical, LEFT becomes BOTTOM, RIGHT becomes TOP and centre-vertical becomes
            // centre-horizontal; going horizontal does the reverse. A gravity that fully matches
            // CENTER keeps its centring.
            if (orientation == LinearLayout.VERTICAL) {
                if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                    gravity &= ~Gravity.LEFT;
                    gravity |= Gravity.BOTTOM;
                }
            } else {
                if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    gravity &= ~Gravity.BOTTOM;
                    gravity |= Gravity.LEFT;
                }
            }
            if (orientation == LinearLayout.VERTICAL) {
                if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                    gravity &= ~Gravity.RIGHT;
                    gravity |= Gravity.TOP;
                }
            } else {
                if ((gravity & Gravity.TOP) == Gravity.TOP) {
                    gravity &= ~Gravity.TOP;
                    gravity |= Gravity.RIGHT;
                }
            }

            if (((gravity & Gravity.CENTER) == Gravity.CENTER)) {
                // already centered, do nothing
            } else {
                if (orientation == LinearLayout.VERTICAL) {
                    if ((gravity & Gravity.CENTER_VERTICAL) != 0) {
                        gravity &= ~Gravity.CENTER_VERTICAL;
                        gravity |= Gravity.CENTER_HORIZONTAL;
                    }
                } else {
                    if ((gravity & Gravity.CENTER_HORIZONTAL) != 0) {
                        gravity &= ~Gravity.CENTER_HORIZONTAL;
                        gravity |= Gravity.CENTER_VERTICAL;
                    }
                }
            }
            params.gravity = gravity;
            int left = child.getPaddingLeft();
            int top = child.getPaddingTop();
            int right = child.getPaddingRight();
            // Reverses the padding order: left 1, top 2, right 3, bottom 4 becomes left 4, top 3,
            // right 2, bottom 1.
            child.setPadding(child.getPaddingBottom(), right, top, left);
        }
    }

    private void reorderChildrenToFront() {
        List<View> childList = new ArrayList<View>();
        // bringChildToFront moves a child to the end, so bringing the children forward last to
        // first reverses them: A, B, C becomes C, B, A.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            childList.add(getChildAt(i));
        }
        for (View v : childList) {
            bringChildToFront(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateOrientation(config.orientation);
    }

    @Override
    public void onFinishInflate() {
        // Applies the configuration orientation that is in effect when the layout is inflated.
        updateOrientation(getContext().getResources().getConfiguration().orientation);
    }
}
