/*
 * Spreads its visible children across one row with equal gaps, and onMeasure gives each child the
 * same fixed mode-option size. The top display cutout arrives through onApplyWindowInsets. On each
 * layout, computeInsets combines it with the values from setInsets into start and end insets and a
 * MarginListener is told of them. The children are then either spread between those insets or
 * split into two groups on either side of a cutout in the middle. Cutout and inset changes request
 * a new layout, and item selections are passed on to children that are SelectionListeners.
 */
package com.android.camera.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.hmdglobal.app.camera.R;

/**
 * Lays out its visible children in a row with equal spacing. When a top display cutout
 * sits in the middle of the layout, the children are split to either side of it.
 */
public class RestrictedEqualWeightedLayout extends FrameLayout implements SelectionListener {
    /**
     * Receives the start and end insets computed on each layout pass, before any child is placed.
     */
    public interface MarginListener {
        void onMarginChanged(int start, int end);
    }

    /**
     * Top cutout bounding rect from the latest window insets; null until one arrives. Only its
     * left and right edges are compared when a new one comes in.
     */
    private Rect cutoutRect;

    /**
     * Start and end insets set through setInsets. They are used as they are unless a cutout widens
     * or replaces them.
     */
    private int rightInset;
    private int leftInset;
    private MarginListener marginListener;

    public RestrictedEqualWeightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A single child is pinned to the end, ending at insets[0] + availableWidth. Otherwise the gap
     * is (availableWidth - n*childWidth)/(n-1), so the first child starts at the start inset and
     * the last ends at the end inset. With width 1000, child width 100 and four children the gap
     * is 200, and lefts fall at 0, 300, 600 and 900 past insets[0]. Each child's own width is
     * used, and it matches across children because onMeasure gives them all the same size.
     */
    private void layoutRow(int childCount, int nonGoneChildCount, int availableWidth,
                           int availableHeight, int[] insets) {
        int nonGoneIndex = 0;
        for (int i = 0; i < childCount && nonGoneIndex != nonGoneChildCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                if (nonGoneChildCount == 1) {
                    int right = insets[0] + availableWidth;
                    int top = (availableHeight - childHeight) / 2;
                    child.layout(right - childWidth, top, right, top + childHeight);
                } else {
                    final float spaceBetween = (float) (availableWidth - (childWidth *
                            nonGoneChildCount)) / (float) (nonGoneChildCount - 1);
                    int left = (int) (insets[0] + (nonGoneIndex * (childWidth + spaceBetween)));
                    int top = (availableHeight - childHeight) / 2;
                    child.layout(left, top, left + childWidth, top + childHeight);
                    nonGoneIndex++;
                }
            }
        }
    }

    /**
     * Returns the start and end insets, adjusted for a top display cutout and,
     * when the cutout is in the middle, for the number of children.
     */
    private int[] computeInsets(int childCount) {
        // With no cutout, or one of zero width, the stored insets are used.
        if (cutoutRect == null || cutoutRect.width() == 0) {
            return new int[]{leftInset, rightInset};
        }

        // A cutout touching the left edge pushes the start inset past its right edge. One touching
        // the right edge makes the end inset at least its width.
        if (cutoutRect.left == 0) {
            return new int[]{Math.max(cutoutRect.right, leftInset), rightInset};
        } else if (cutoutRect.right == getMeasuredWidth()) {
            return new int[]{leftInset, Math.max(cutoutRect.width(), rightInset)};
        } else {
            // For a middle cutout the choice goes by the total child count, hidden children
            // included. Up to five children use both separated-margin dimensions in place of the
            // stored insets. Six keep the stored start inset, and more keep both stored insets.
            if (childCount <= 5) {
                return new int[]{
                    getResources().getDimensionPixelSize(
                            R.dimen.cinema_module_option_buttons_separated_margin_start),
                    getResources().getDimensionPixelSize(
                            R.dimen.cinema_module_option_buttons_separated_margin_end)
                };
            } else if (childCount == 6) {
                return new int[]{
                    leftInset,
                    getResources().getDimensionPixelSize(
                            R.dimen.cinema_module_option_buttons_separated_margin_end)
                };
            } else {
                return new int[]{leftInset, rightInset};
            }
        }
    }

    /**
     * True only for a non-empty cutout that touches neither edge, the case computeInsets treats as
     * a middle cutout.
     */
    private boolean hasCutout() {
        return cutoutRect != null
                && cutoutRect.width() != 0
                && (cutoutRect.left != 0
                && cutoutRect.right != getMeasuredWidth());
    }

    /**
     * Runs from onLayout and uses the measured size rather than the layout bounds.
     */
    private void layoutChildren() {
        final int childCount = getChildCount();
        // Only VISIBLE children count; INVISIBLE and GONE children are neither counted nor placed.
        int nonGoneChildCount = 0;
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i).getVisibility() == VISIBLE) {
                nonGoneChildCount++;
            }
        }

        if (nonGoneChildCount == 0) {
            return;
        }

        final int selfWidth = getMeasuredWidth();
        final int selfHeight = getMeasuredHeight();
        // Before the view has a size, nothing is placed and the listener is not called.
        if (selfWidth == 0 || selfHeight == 0) {
            return;
        }


        int[] insets = computeInsets(childCount);
        if (marginListener != null) {
            marginListener.onMarginChanged(insets[0], insets[1]);
        }
        // A lone child ignores the cutout and goes to the end edge.
        if (nonGoneChildCount == 1 || !hasCutout()) {
            int availableWidth = selfWidth - insets[0] - insets[1];
            layoutRow(childCount, nonGoneChildCount, availableWidth, selfHeight, insets);
        } else {
            layoutAroundCutout(childCount, nonGoneChildCount, selfWidth, selfHeight, insets);
        }
    }

    /**
     * The left side gets the larger half, so five children put three on the left and two on the
     * right. Each side divides its spare width by its own child count, not by count minus one, so
     * one gap lies beside the cutout. With 400 px left of the cutout, child width 100 and three
     * children, spacing is 33.3 and lefts are 0, 133 and 266 past the start inset, leaving 33.3
     * before the cutout. On the right the first gap follows the cutout edge and the last child
     * ends at the end inset.
     */
    private void layoutAroundCutout(
            int childCount, int nonGoneChildCount, int availableWidth, int availableHeight,
            int[] insets) {
        int leftMaxWidth = cutoutRect.left - insets[0];
        int rightMaxWidth = getMeasuredWidth() - cutoutRect.right - insets[1];
        int[] leftRightMaxWidth = new int[] { leftMaxWidth, rightMaxWidth };

        int leftNonGoneChildCount = (nonGoneChildCount + 1)/ 2;
        int nonGoneIndex = 0;
        for (int i = 0; i < childCount && nonGoneIndex != nonGoneChildCount; i++) {
            View child = getChildAt(i);
            // Only visible children are placed.
            if (child.getVisibility() == VISIBLE) {
                int leftRightIndex = (nonGoneIndex < leftNonGoneChildCount) ? 0 : 1;
                int needLayoutNum = (leftRightIndex == 0)
                        ? leftNonGoneChildCount
                        : nonGoneChildCount - leftNonGoneChildCount;
                int indexOfCurSide = (leftRightIndex == 0)
                        ? nonGoneIndex
                        : nonGoneIndex - leftNonGoneChildCount;
                int maxLength = leftRightMaxWidth[leftRightIndex];
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // A side with one child gets zero spacing, so it sits at that side's start: the
                // start inset on the left, the cutout's right edge on the right.
                final float spacing = (needLayoutNum == 1)
                        ? 0
                        : (float)(maxLength - (childWidth * needLayoutNum)) / (float)needLayoutNum;
                // The left side starts at the start inset, the right side after the cutout.
                final float sideStart = (leftRightIndex == 0)
                        ? insets[0]
                        : cutoutRect.right + spacing;
                final int childLeft =
                        (int)(sideStart + (indexOfCurSide * (childWidth + spacing)));
                final int childTop = (availableHeight - childHeight) / 2;
                child.layout(
                        childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                nonGoneIndex += 1;
            }
        }
    }

    /**
     * Set the left and right insets.
     */
    public void setInsets(int left, int right) {
        // A layout is requested only when a value actually changes.
        if (rightInset != right || leftInset != left) {
            rightInset = right;
            leftInset = left;
            requestLayout();
        }
    }

    @Override
    public void onItemSelected(int pos, boolean playSound) {
        // The more-settings button is skipped even when it listens for selections.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof SelectionListener && v.getId() != R.id.more_settings_button) {
                ((SelectionListener)v).onItemSelected(pos, playSound);
            }
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Only the top bounding rect is kept. A null result leaves the previous cutout in place. A
        // new rect with the same left and right edges is ignored, so no extra layout is requested.
        DisplayCutout displayCutout = insets.getDisplayCutout();
        Rect newCutoutRect = displayCutout != null
                ? displayCutout.getBoundingRectTop()
                : null;
        if (newCutoutRect != null
                && cutoutRect != newCutoutRect
                && (cutoutRect == null
                || cutoutRect.left != newCutoutRect.left
                || cutoutRect.right != newCutoutRect.right)) {
            cutoutRect = newCutoutRect;
            requestLayout();
        }
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for insets to be dispatched again, so onApplyWindowInsets gets the cutout after
        // attaching.
        requestApplyInsets();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The passed bounds are not used; layoutChildren goes by this view's measured size.
        layoutChildren();
    }

    @Override
    protected void onMeasure(int widthSpecification, int heightSpecification) {
        super.onMeasure(widthSpecification, heightSpecification);

        // Every child, hidden or not, is forced to exactly the mode option width and height, which
        // the spacing math relies on.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(
                            getResources().getDimensionPixelSize(R.dimen.mode_option_width),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            getResources().getDimensionPixelSize(R.dimen.mode_option_height),
                            MeasureSpec.EXACTLY));
        }
    }

    /**
     * The listener is called from each layout pass that places children; null stops the calls.
     */
    public void setMarginListener(MarginListener listener) {
        marginListener = listener;
    }
}
