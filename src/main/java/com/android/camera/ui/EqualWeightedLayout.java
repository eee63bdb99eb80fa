/*
 * ConstraintLayout that lines its children up in one chain, horizontal in portrait and vertical in
 * landscape. Each child gets the same weight and a zero size along the chain, so the weights split
 * the space. The chain is rebuilt from the configuration orientation after inflation and on each
 * configuration change. The layout's own margins inside a FrameLayout parent move to the sides
 * that cross the chain, and subclasses may change the chain style and margin.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.hmdglobal.app.camera.R;


import logging.Log2;

import java.util.ArrayList;
import java.util.List;

import com.google.common.primitives.Ints;

public class EqualWeightedLayout extends ConstraintLayout {
    private final static Log2.LogTag log = new Log2.LogTag("EWLayout");
    private final float weight;
    private final int margin;

    public EqualWeightedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualWeightedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getMargin is overridable and runs during construction, so a subclass override sees its
        // own fields before they are initialized.
        this.margin = getMargin();

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.EqualWeightedLayout, defStyle, 0);
        // Index 0 of the styleable array, defaulting to 0 when the attribute is absent.
        weight = a.getFloat(0, 0);
        a.recycle();
    }

    protected int getChainStyle() {
        // ConstraintSet.CHAIN_SPREAD_INSIDE: the end children touch the parent edges and free
        // space goes between children.
        return 1;
    }

    protected int getMargin() {
        return getResources().getDimensionPixelSize(R.dimen.mode_options_margin_h);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        applyOrientation(getContext().getResources().getConfiguration().orientation);
    }

    protected void applyOrientation(int orientation) {
        boolean isPortrait = Configuration.ORIENTATION_PORTRAIT == orientation;

        int lastIndex = this.getChildCount() - 1;
        // With fewer than two children the current constraints are left untouched.
        if (lastIndex < 1) {
            return;  // needs at least two children
        }

        List<Integer> viewIds = new ArrayList<>();
        for (int i = 0; i <= lastIndex; ++i) {
            View v = getChildAt(i);
            int ViewId = v.getId();
            // ConstraintSet addresses views by id, so a single child without an id aborts the
            // whole pass.
            if (ViewId <= 0) {
                Log2.warn(log, "checkOrientation() - All children of ConstraintLayout must have ids to use ConstraintSet.");
                return;
            }
            viewIds.add(ViewId);
        }

        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lpf = (FrameLayout.LayoutParams) getLayoutParams();
            if (lpf != null) {
                // Portrait puts the margin on start and end and none on top and bottom; landscape
                // swaps them.
                if (isPortrait) {
                    ((FrameLayout.LayoutParams) lpf).setMarginStart(margin);
                    ((FrameLayout.LayoutParams) lpf).setMarginEnd(margin);
                    ((FrameLayout.LayoutParams) lpf).topMargin = 0;
                    ((FrameLayout.LayoutParams) lpf).bottomMargin = 0;
                } else {
                    ((FrameLayout.LayoutParams) lpf).setMarginStart(0);
                    ((FrameLayout.LayoutParams) lpf).setMarginEnd(0);
                    (((FrameLayout.LayoutParams) lpf)).bottomMargin = lpf.topMargin = margin;
                }
            }
        }

        ConstraintSet set = new ConstraintSet();

        // Cloning keeps the children's other existing constraints, so only the chain axis is
        // rewritten.
        set.clone(this);

        // chain constraints
        // tie each item to it's predecessor and successor
        int prevView = -1;
        // ConstraintSet side constants: LEFT and RIGHT in portrait, TOP and BOTTOM in landscape; a
        // target id of 0 is the parent.
        int firstAnchor = isPortrait ? 1 : 3;
        int secondAnchor = isPortrait ? 2 : 4;

        for (int i = 0; i <= lastIndex; ++i) {
            int id = viewIds.get(i);

            // chain item to the view before it
            if (prevView > 0) {
                set.connect(id, firstAnchor, prevView, secondAnchor);
                // set last view to connect to the parent itself
                if (i == lastIndex) {
                    set.connect(id, firstAnchor, 0, secondAnchor);
                }
            } else {
                // set first view to connect to the parent itself
                set.connect(id, firstAnchor, 0, secondAnchor);
            }

            if (isPortrait) {
                set.setHorizontalWeight(id, weight);
                // A size of 0 is match-constraint, which lets the chain weight set the child's
                // size along the axis.
                set.constrainWidth(id, 0);
            } else {
                set.setVerticalWeight(id, weight);
                set.constrainHeight(id, 0);
            }

            prevView = id;
        }

        int[] ids = Ints.toArray(viewIds);
        float[] weights = null;
        getChainStyle();
        int style = getChainStyle();
        if (!isPortrait) {
            // The weights array is null, so the chain call keeps the per-child weights set in the
            // loop above and only links the ids between the parent's sides.
            set.createVerticalChain(0, firstAnchor,
                    0, secondAnchor, ids, weights, style);
        } else {
            set.createHorizontalChain(0, firstAnchor,
                    0, secondAnchor, ids, weights, style);
        }
        set.applyTo(this);
    }
}
