/*
 * A row or column of item views that shows only the selected item while collapsed. Tapping that
 * item spreads all items out, and tapping one while fully spread selects it and folds the row
 * back. setItems builds one child per SwitchItem, tags each child with its item, and makes this
 * class its click listener. onClick starts a ValueAnimator whose per-frame value is stored in
 * animatedFraction and triggers a relayout. layoutChildren turns that fraction into offsets along
 * the axis set by gravity, while measurement always reserves the fully spread size.
 */
package com.android.camera.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.android.camera.ui.SelectionListener;
import com.hmdglobal.app.camera.R;

import java.util.List;

@SuppressWarnings("unused")
public abstract class ExpandableSwitch extends FrameLayout implements SelectionListener,
        View.OnClickListener, ValueAnimator.AnimatorUpdateListener {
    /**
     * Layout axis and direction, from styled attribute index 1. TOP and BOTTOM stack vertically,
     * RIGHT and BOTTOM spread from the far end, and any other value behaves as LEFT.
     */
    protected final int gravity;
    /**
     * Length in ms of both the expand and collapse animations, from attribute index 0, default
     * 250.
     */
    protected final int duration;
    /**
     * Each child is laid out as a ballSize square with padding on both sides, so one slot measures
     * ballSize + 2 * padding.
     */
    protected final int ballSize;
    protected final int padding;
    protected OnSelectionChangeListener selectionListener;
    protected OnExpandListener expandListener;
    protected List<SwitchItem> items;
    /**
     * Index into items of the item shown while collapsed; setItems and onClick change it through
     * setSelectedIndex, which subclasses can override.
     */
    protected int selectedIndex = 0;
    /**
     * Latest expand or collapse animator; collapse() cancels it if it is running before starting
     * another.
     */
    private ValueAnimator animator;
    /**
     * 0 means fully collapsed and 1 fully spread; onClick reacts only at exactly these two values,
     * so taps during an animation are dropped.
     */
    private float animatedFraction = 0f;

    public ExpandableSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ExpandableSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Each getter reads a position within the ExpandableSwitch styleable and falls back to the
        // default given beside it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableSwitch);
        gravity = typedArray.getInt(1, Gravity.LEFT);
        duration = typedArray.getInt(0, 250);
        ballSize = typedArray.getDimensionPixelSize(3, getResources().getDimensionPixelSize(R.dimen.expandable_switch_size));
        padding = typedArray.getDimensionPixelSize(2, 0);
        typedArray.recycle();
    }

    /**
     * Clicks are handled per child in onClick, so a listener set on the switch itself is dropped.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // disable default onClick listener
    }

    public void setSwitchExpandListener(OnExpandListener listener) {
        this.expandListener = listener;
    }

    /**
     * Starts from the current fraction rather than 1, so a collapse that cuts into an expansion
     * continues from where the items are.
     */
    private void animateCollapse() {
        animator = ValueAnimator.ofFloat(animatedFraction, 0)
                .setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator(1.0f));
        animator.addUpdateListener(this);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls this after a cancel. It reads selectedIndex only now, so a
                // choice onClick makes after starting the collapse is the item left visible.
                for (int i = 0; i < getChildCount(); i++) {
                    boolean visible = i == selectedIndex;
                    View child = getChildAt(i);
                    child.setVisibility(visible ? VISIBLE : GONE);
                    child.setSelected(visible);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Always starts at 0, the only state onClick expands from.
     */
    private void animateExpand() {
        animator = ValueAnimator.ofFloat(0, 1)
                .setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator(1.0f));
        animator.addUpdateListener(this);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Every child must be VISIBLE before the first frame, because layoutChildren skips
                // any child that is not.
                for (int i = 0; i < getChildCount(); i++)
                    getChildAt(i).setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Cancelling a running animation also runs its end callback before the new collapse begins
     * from the current fraction.
     */
    public void collapse() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animateCollapse();
    }

    /**
     * Rebuilds every child and resets to collapsed without animating. If selectedIndex matches no
     * position, every child starts GONE.
     */
    public void setItems(List<SwitchItem> items, int selectedIndex) {
        this.items = items;
        setSelectedIndex(selectedIndex);
        removeAllViews();
        animatedFraction = 0;
        // With one item or none the children are disabled; disabled views deliver no clicks, so
        // such a switch never expands.
        boolean enable = this.items.size() > 1;
        for (int i = 0; i < this.items.size(); i++) {
            boolean selected = i == this.selectedIndex;
            SwitchItem item = items.get(i);
            View view = item.createView();
            // The tag links the view back to its item; onClick uses it to find the tapped index.
            view.setTag(item);
            view.setSelected(selected);
            view.setEnabled(enable);
            view.setVisibility(selected ? VISIBLE : GONE);
            view.setOnClickListener(this);
            // Only positive ids are applied; otherwise the view keeps whatever id createView gave
            // it.
            if (item.getId() > 0) {
                view.setId(item.getId());
            }
            addView(view);
        }
    }

    protected void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Forwards to each child that implements SelectionListener; other children are skipped.
     */
    @Override
    public void onItemSelected(int position, boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof SelectionListener) {
                ((SelectionListener) view).onItemSelected(position, enabled);
            }
        }
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(l, t, r, b);
    }

    // Children spread out along the gravity axis as the expand animation progresses.
    private void layoutChildren(int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Slot distance scaled by the fraction: with ballSize 40, padding 4 and fraction 0.5,
            // child 2 moves 2 * 48 * 0.5 = 48 px. At fraction 0 every visible child sits on the
            // same spot.
            final int offset = (int) (i * (ballSize + padding * 2) * animatedFraction);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            int childLeft, childTop;
            switch (gravity) {
                case Gravity.RIGHT:
                    // RIGHT and BOTTOM start at the last slot and subtract the offset, so items
                    // spread left or up. With 3 items and 48 px slots, child 0 stays at 96 + 4 =
                    // 100, while child 2 at fraction 1 reaches 4.
                    childLeft = (ballSize + padding * 2) * (count - 1) + padding - offset;
                    childTop = padding;
                    break;
                case Gravity.TOP:
                    childLeft = padding;
                    childTop = offset + padding;
                    break;
                case Gravity.BOTTOM:
                    childLeft = padding;
                    childTop = (ballSize + padding * 2) * (count - 1) + padding - offset;
                    break;
                default:
                    // LEFT and any unlisted gravity spread rightward from the first slot.
                    childLeft = offset + padding;
                    childTop = padding;
                    break;
            }
            // Positions come from padding and slot sizes alone, relative to this view's own
            // origin.
            child.layout(childLeft, childTop, childLeft + ballSize, childTop + ballSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The requested size is the fully spread size even while collapsed, so the switch keeps
        // its expanded footprint within the parent's limits.
        Size size = getSizeByDefault();
        int width = measureDimension(size.getWidth(), widthMeasureSpec);
        int height = measureDimension(size.getHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureDimension(int defaultSize, int measureSpec) {
        int size;
        int mode = MeasureSpec.getMode(measureSpec);
        int measuredSize = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                // Parent has imposed an exact size on us
                size = measuredSize;
                break;

            case MeasureSpec.AT_MOST:
                // Child can be as large as it wants up to the specified size.
                size = Math.min(defaultSize, measuredSize);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                // Parent has not imposed any constraint on the child.
                // The child can be whatever size it wants.
                size = defaultSize;
        }
        return size;
    }

    private Size getSizeByDefault() {
        // Length along the axis is n slots and the cross size one slot. Three items with ballSize
        // 40 and padding 4 give 144 by 48 for horizontal gravities and 48 by 144 for TOP or
        // BOTTOM; no items gives length 0.
        final int size = items != null ? items.size() : 0;
        final int width = ballSize + padding * 2;
        final int height = ballSize * size + padding * 2 * size;
        return gravity == Gravity.BOTTOM || gravity == Gravity.TOP
                ? new Size(width, height)
                : new Size(height, width);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame stores the value and requests layout so onLayout repositions the children;
        // measurement ignores the fraction.
        animatedFraction = (float) animation.getAnimatedValue();
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        // Checks the switch itself, not the tapped child.
        if (!isEnabled()) return;
        final Object tag = v.getTag();
        if (tag instanceof SwitchItem) {
            if (animatedFraction == 0) {
                // When fully collapsed only the selected child is visible, so this tap is on it;
                // the expand listener is told before the animation starts.
                if (expandListener != null) expandListener.onExpand();
                animateExpand();
            } else if (animatedFraction == 1) {
                // Collapse starts before selectedIndex changes, which works because the end
                // callback reads the index later. indexOf matches by equals and returns the first
                // match.
                animateCollapse();
                if (items.indexOf(tag) != selectedIndex) {
                    setSelectedIndex(items.indexOf(tag));
                    if (selectionListener != null) {
                        selectionListener.onItemSelected((SwitchItem) tag);
                    }
                }
            }
        }
    }

    /**
     * Called only when a fully spread switch is tapped on an item other than the current one,
     * after selectedIndex is updated.
     */
    public interface OnSelectionChangeListener {
        void onItemSelected(SwitchItem item);
    }

    /**
     * Called when a tap on a fully collapsed switch starts expansion.
     */
    public interface OnExpandListener {
        void onExpand();
    }

    /**
     * One entry of the switch: setItems calls createView once per item on every rebuild and uses a
     * positive getId as the view id.
     */
    @SuppressWarnings("unused")
    public static abstract class SwitchItem {
        public abstract View createView();

        public abstract String getLabel();

        public abstract int getId();
    }
}
