/*
 * Implements a pull-down drawer whose header (child 0), content (child 1) and footer (child 2)
 * slide vertically together under a ViewDragHelper. A drag on the header or the content moves the
 * other two by the same amount, while the header's inner view moves the opposite way. Each move
 * also recomputes how much of every AnimateLayout option lies past the drawer edge. Release,
 * open() and close() settle the content view between 0 and drawerRange, and computeScroll drives
 * those animations frame by frame. Drag states and settle results go out through TopPanelCallback,
 * and onLayout places the children for the open or closed state, with a separate arrangement in
 * cinema mode.
 */
package com.android.camera.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.customview.widget.ViewDragHelper;

import com.android.camera.ui.moresettings.AnimateLayout;
import com.hmdglobal.app.camera.R;

import androidx.core.view.ViewCompat;
import logging.Log2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TopPanel extends FrameLayout{
    private static final Log2.LogTag log = new Log2.LogTag("TopPanel");
    private View contentView;
    private View footerView;
    private View headerView;
    private View innerView;
    private TopPanelCallback callback;
    private int mOrientation;
    private int swipePadding;
    /**
     * Travel distance of the drawer, taken from the content view's measured height in
     * onSizeChanged. It bounds both drag clamps and sets the open resting positions.
     */
    private int drawerRange = 0;
    /**
     * Inner view height recorded when an opening slide starts. If the height differs once dragging
     * goes idle, the panel is opened again.
     */
    private int lastSwipeRange = 0;
    private int bottomRadius = 0;
    /**
     * Last ViewDragHelper state: 0 idle, 1 dragging, 2 settling.
     */
    private int state = 0;
    /**
     * Vertical offset from setPanelY. updateLayoutOffset uses it as the horizontal reference for
     * the 90 and 270 rotations.
     */
    private int yOffset;
    private boolean open = false;
    private RecyclerView recyclerView;
    private boolean cinemaMode = false;
    private AnimateLayout settingsIcon;
    private boolean swipeEnable = false;
    /**
     * Set by onSizeChanged and unlockSwipe, cleared by lockSwipe, and reported through
     * isSizeChanged.
     */
    public boolean sizeChanged = true;
    private ViewDragHelper dragHelper;
    /**
     * Direct children of the inner layout, collected in onFinishInflate. The AnimateLayout ones
     * among them get drag progress and selection updates.
     */
    private final List<View> childViews = new ArrayList<>();

    /**
     * onSettleState receives 0 after a release that opens the panel, and 8 after a release that
     * closes it or after a reset. onPanelStateChanged receives the drag state with an open flag;
     * forceAnimation is true only on idle and on reset.
     */
    public interface TopPanelCallback {
        void onSettleState(int type);
        void onPanelStateChanged(int state, boolean open, boolean forceAnimation);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        private DragCallback() {
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only these two views can be captured. The footer and the inner view are moved
            // indirectly in onViewPositionChanged.
            return child == headerView || child == contentView;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // While the user is actively dragging (state 1) and the step exceeds 2 px, this
            // reports state 1 with the opposite of the current open flag, which is the state the
            // drag heads toward.
            if (dragHelper != null && callback != null && Math.abs(dy) > 2 && dragHelper.getViewDragState() == 1) {
                callback.onPanelStateChanged(1, !open, false);
            }
            updateSettingsPosition();
            // The helper moves only the captured view, so the partner is shifted by the same dy
            // here. The inner view sits inside the header, so offsetting it by -dy cancels the
            // header's move and leaves it in place on screen.
            if(changedView == contentView) {
                changedView = headerView;
                changedView.offsetTopAndBottom(dy);
            } else if(changedView == headerView){
                changedView = contentView;
                changedView.offsetTopAndBottom(dy);
            }
            if (footerView != null) {
                footerView.offsetTopAndBottom(dy);
            }
            if (innerView != null) {
                innerView.offsetTopAndBottom(-dy);
            }
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int activeState) {
            state = activeState;
            // Keeps ancestor views from taking over the touch stream while the drawer handles it.
            requestDisallowInterceptTouchEvent(true);
            if (callback != null) {
                // On idle, the state is reported with forceAnimation true. If the panel is open
                // but the inner view's height has changed since open() started its slide, the
                // panel is opened again.
                if (activeState != 0) {
                    if (activeState == 2) {
                        callback.onPanelStateChanged(activeState, open, false);
                    }
                } else {
                    callback.onPanelStateChanged(activeState, open, true);
                    if (!open ||
                            lastSwipeRange == innerView.getHeight()) {
                        return;
                    }
                    Log2.log(log, "mLastSwipeRange != getHeight");
                    open();
                }
            }
        }

        @Override
        public int getViewHorizontalDragRange(View topHeader) {
            // A non-zero range lets ViewDragHelper capture the child. In cinema mode the panel's
            // own size replaces the child's.
            return cinemaMode ? getMeasuredWidth() : topHeader.getMeasuredWidth();
        }

        @Override
        public int getViewVerticalDragRange(View topHeader) {
            return cinemaMode ? getMeasuredHeight() : topHeader.getMeasuredHeight();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Content top is kept in [0, drawerRange] and header top in [-drawerRange, 0]. For
            // example, with drawerRange 600, a content drag to 700 stops at 600 and a header drag
            // to -650 stops at -600.
            requestDisallowInterceptTouchEvent(true);
            if (child == contentView) {
                if (top < 0) {
                    return 0;
                }
                if (top > drawerRange) {
                    return drawerRange;
                }
                return top;
            } else if (child != headerView) {
                return top;
            } else {
                if (top > 0) {
                    return 0;
                }
                if (top < -drawerRange) {
                    return -drawerRange;
                }
                return top;
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            requestDisallowInterceptTouchEvent(true);
            // Below two thirds of the range the panel closes regardless of velocity. With
            // drawerRange 600, a release at top 350 closes; a release at 450 opens unless it is
            // flung upward with yvel at or below -1000.
            if (contentView.getTop() < drawerRange * 0.6666667f) {
                close();
                if (callback == null) {
                    return;
                }
                callback.onSettleState(8);
                return;
            }
            if (yvel > -1000.0f) {
                open();
                if (callback != null) {
                    callback.onSettleState(0);
                    return;
                }
                return;
            }
            close();
            if (callback == null) {
                return;
            }
            callback.onSettleState(8);
        }
    }

    public TopPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Sensitivity 1.0 keeps the helper's standard touch slop.
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        loadDimensions(context);
    }

    /**
     * Makes the panel visible and starts settling the content view to drawerRange; the frames then
     * run through computeScroll. The settings icon animation is given the estimate from
     * getSettleDuration.
     */
    public void open() {
        if(dragHelper == null){
            return;
        }
        Log2.log(log, "TopPanel open drawerRange = " + drawerRange);
        open = true;
        showViews();
        // smoothSlideViewTo returns false when no movement is needed. In that case lastSwipeRange
        // keeps its previous value.
        if (dragHelper.smoothSlideViewTo(contentView, 0, drawerRange)) {
            lastSwipeRange = innerView.getHeight();
            ViewCompat.postInvalidateOnAnimation(this);
        }

        if (settingsIcon != null) {
            settingsIcon.scheduleAnimation(getSettleDuration(), open);
        }
    }

    /**
     * Unless forced, this does nothing while the helper is idle. Otherwise it replaces the drag
     * helper, so computeScroll no longer continues any old settle. It then reports idle and
     * closed, hides the settings icon and requests a layout, which places the children in their
     * closed positions.
     */
    public void reset(boolean forceCallback) {
        Log2.log(log, "TopPanel reset forced = " + forceCallback + ", mState = " + state);
        if (!forceCallback) {
            if (state == 0) {
                return;
            }
        }
        open = false;
        dragHelper = null;
        state = 0;
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        if (callback != null) {
            callback.onPanelStateChanged(state, false, true);
            callback.onSettleState(8);
        }
        if (settingsIcon != null) {
            settingsIcon.resetAndHide();
        }
        requestLayout();
    }

    /**
     * Settles the content view back to top 0. The icon animation is scheduled with a zero
     * duration.
     */
    public void close() {
        if(dragHelper == null){
            return;
        }
        Log2.log(log, "TopPanel close");
        open = false;
        if (dragHelper.smoothSlideViewTo(contentView, 0, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        if (settingsIcon != null) {
            settingsIcon.scheduleAnimation(0, open);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = getChildAt(0);
        innerView = ((RelativeLayout) headerView).getChildAt(0);
        if(innerView instanceof RelativeLayout){
            RelativeLayout svl = (RelativeLayout) innerView;
            RelativeLayout vl = (RelativeLayout) svl.getChildAt(0);
            childViews.clear();
            for (int i = 0; i < vl.getChildCount(); i++) {
                View childView = vl.getChildAt(i);
                childViews.add(childView);
            }
            for (int i = 0; i < svl.getChildCount(); i++) {
                View recycleView = svl.getChildAt(i);
                if(recycleView instanceof RecyclerView) {
                    recyclerView = (RecyclerView) recycleView;
                }
            }
        } else if(innerView instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) innerView;
            childViews.clear();
            for (int i = 0; i < ll.getChildCount(); i++) {
                View childView = ll.getChildAt(i);
                childViews.add(childView);
                if(childView instanceof RecyclerView) {
                    recyclerView = (RecyclerView) childView;
                }
            }
        }
        contentView = getChildAt(1);
        footerView = getChildAt(2);
    }

    @Override
    public void computeScroll() {
        if(dragHelper == null){
            return;
        }
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if(dragHelper == null){
                return false;
            }
            return dragHelper.shouldInterceptTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        try { 
            // Events reach the helper only while the panel is open. When the panel is closed, the
            // touch is not consumed.
            if(dragHelper == null || !open){
                return false;
            }
            dragHelper.processTouchEvent(event);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void loadDimensions(Context context) {
        swipePadding = context.getResources().getDimensionPixelSize(
                R.dimen.more_settings_swipe_padding);
        bottomRadius = context.getResources().getDimensionPixelSize(
                R.dimen.more_settings_bottom_radius);
    }

    // Works out how far the panel edge at sy covers the layout for the given rotation.
    private void updateLayoutOffset(
            AnimateLayout animateLayout, float sy, int rotation) {
        // lOffset is the length of the layout still lying beyond the drawer edge along the rotated
        // axis, clamped between 0 and the layout's height or width.
        int[] pos = new int[2];
        animateLayout.getLocationOnScreen(pos);
        float lOffset = 0;
        // sx is the horizontal reference for the sideways rotations: yOffset plus half the swipe
        // padding.
        float sx = yOffset + swipePadding / 2f;
        if (rotation == 0) {
            // For rotation 0 the edge is sy - bottomRadius. With a layout top of 100, height 80,
            // bottomRadius 20 and sy 150, the edge at 130 falls inside, so lOffset = 80 + 100 -
            // 150 + 20 = 50, the part below the edge.
            if (sy - bottomRadius < pos[1]) {
                lOffset = animateLayout.getHeight();
            } else if (sy - bottomRadius > pos[1] + animateLayout.getHeight()) {
                lOffset = 0;
            } else {
                lOffset = Math.max(0, (animateLayout.getHeight() +
                        pos[1] - sy + bottomRadius));
            }
        } else if (rotation == 180) {
            // For rotation 180 the edge is sy plus half the swipe padding, checked against the
            // same vertical span.
            if (sy + swipePadding / 2f < pos[1]) {
                lOffset = animateLayout.getHeight();
            } else if (sy + swipePadding / 2f > pos[1] + animateLayout.getHeight()) {
                lOffset = 0;
            } else {
                lOffset = Math.max(0, (animateLayout.getHeight() +
                        pos[1] - (sy + swipePadding / 2f)));
            }
        } else if (rotation == 270) {
            // For rotation 270, sy is compared with the layout's horizontal span shifted by sx,
            // and the result is capped at the layout width.
            if (sy < sx) {
                lOffset = animateLayout.getWidth();
            } else if (sy > animateLayout.getWidth() + sx + animateLayout.getX()) {
                lOffset = 0;
            } else {
                lOffset = Math.min(animateLayout.getWidth(), (sx +
                        animateLayout.getWidth() + animateLayout.getX() - sy));
            }
        } else if (rotation == 90) {
            // For rotation 90 the edge is mirrored across the panel width. With width 1000, sx 50
            // and sy 300, cx = 750, so a layout at x 700 with width 100 gets lOffset 50.
            float cx = Math.max(0, (getWidth() + sx - sy));
            if (cx < animateLayout.getX()) {
                lOffset = 0;
            } else if (cx > animateLayout.getX() + animateLayout.getWidth()) {
                lOffset = animateLayout.getWidth();
            } else {
                lOffset = Math.max(0, (cx - animateLayout.getX()));
            }
        }
        // Rotations other than 0, 90, 180 and 270 reach this call with lOffset 0.
        animateLayout.applyDragProgress(lOffset, rotation, cinemaMode);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log2.log(log, "onLayout changed = " + changed + " (" + l + ", " + t +
                ", " + r + ", " + b + "), isCinemaMode = " + cinemaMode);
        // Positions come from the open flag alone, so every layout pass replaces the drag offsets
        // with the resting positions.
        if (cinemaMode) {
            // In cinema mode the header keeps its measured size. Open, it spans 0 to height -
            // bottomRadius with the footer strip below it; closed, it sits just above the top
            // edge. The content view collapses to zero size in both cases.
            if (open) {
                headerView.layout(0, 0, headerView.getMeasuredWidth(),
                        headerView.getMeasuredHeight() - bottomRadius);
                contentView.layout(0, headerView.getMeasuredHeight(), 0,
                        headerView.getMeasuredHeight());
            } else {
                headerView.layout(0, -headerView.getMeasuredHeight(),
                        headerView.getMeasuredWidth(), 0);
                contentView.layout(0, 0, 0, 0);
            }
            if (!open && innerView != null && headerView != null) {
                // When closed, the inner view is pushed down by the header's height, cancelling
                // the header's offset in the same way as the drag's -dy shifts.
                innerView.offsetTopAndBottom(headerView.getMeasuredHeight());
            }
            if (headerView != null) {
                if (open) {
                    footerView.layout(0, headerView.getMeasuredHeight() - bottomRadius,
                            headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
                } else {
                    footerView.layout(0, -headerView.getMeasuredHeight(),
                            headerView.getMeasuredWidth(), 0);
                }
            }
        } else {
            // Example with drawerRange 600 and bottomRadius 24: open puts the header at 0..576,
            // the footer at 576..600 and a zero-height content view at 600. Closed puts the header
            // at -600..-24, with the footer and content at 0.
            Rect drawerContentRect = getContentRect(open);
            contentView.layout(drawerContentRect.left, drawerContentRect.top,
                    drawerContentRect.right, drawerContentRect.bottom);
            Rect drawerHeaderRect = getHeaderRect(open);
            headerView.layout(drawerHeaderRect.left, drawerHeaderRect.top,
                    drawerHeaderRect.right, drawerHeaderRect.bottom - bottomRadius);
            if (!open && innerView != null && headerView != null) {
                // When closed, the inner view is shifted down by the header's measured height less
                // bottomRadius, cancelling the header's upward placement.
                innerView.offsetTopAndBottom(headerView.getMeasuredHeight() - bottomRadius);
            }
            if (open) {
                footerView.layout(drawerHeaderRect.left,
                        drawerHeaderRect.bottom - bottomRadius, drawerHeaderRect.right,
                        drawerHeaderRect.bottom);
            } else {
                footerView.layout(drawerHeaderRect.left, 0, drawerHeaderRect.right, 0);
            }
        }
    }

    /**
     * Passes the content view's current screen top to every AnimateLayout in the option list and
     * among the RecyclerView's laid-out children, using the rotation set by setOrientation.
     */
    private void updateSettingsPosition() {
        int[] pos = new int[2];
        contentView.getLocationOnScreen(pos);
        for (View view : childViews) {
            if(view instanceof AnimateLayout) {
                updateLayoutOffset((AnimateLayout) view, pos[1], mOrientation);
            }
        }

        if(recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View view = recyclerView.getChildAt(i);
                if(view instanceof  AnimateLayout) {
                    updateLayoutOffset((AnimateLayout) view, pos[1], mOrientation);
                }
            }
        }
    }

    private Rect getHeaderRect(Boolean open) {
        // Closed places the header a full drawerRange above the panel; open covers 0..drawerRange.
        // The horizontal bounds follow the padding.
        int top = open ? 0 : -drawerRange;
        int bottom = open ? drawerRange : 0;
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        return new Rect(left, top, right, bottom);
    }

    private Rect getContentRect(Boolean open) {
        // The content rect always has zero height; only its top changes, marking the drawer edge.
        int top = open ? drawerRange : 0;
        int bottom = open ? drawerRange : 0;
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        return new Rect(left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log2.log(log,"TopPanel onSizeChanged");
        // drawerRange follows the content view's measured height, so the clamps and resting
        // positions change after each resize.
        drawerRange = contentView.getMeasuredHeight();
        sizeChanged = true;
    }

    public void setPanelY(int y, boolean topBarMode) {
        // In top-bar mode the panel stays at y 0 and only the inner view moves to y. Otherwise the
        // whole panel moves and the inner view returns to 0.
        yOffset = y;
        setY(topBarMode ? 0 : y);
        if(innerView != null){
            innerView.setY(topBarMode ? y : 0);
        }
    }

    public boolean getOpen() {
        return open;
    }

    public boolean getSwipeEnable() {
        return swipeEnable;
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
    }

    public void unlockSwipe() {
        Log2.log(log,"TopPanel unlockSwipe");
        sizeChanged = true;
    }

    public void lockSwipe() {
        Log2.log(log,"TopPanel lockSwipe");
        sizeChanged = false;
    }

    public void resetPanel() {
        Log2.log(log,"TopPanel resetTopPanel");
        // hide() closes on the current helper, and reset(true) then replaces that helper. close()
        // is called again so the settle starts on the new one.
        hide();
        reset(true);
        close();
    }

    public void hide() {
        Log2.log(log,"TopPanel hideViewInProcess");
        setVisibility(View.INVISIBLE);
        if (settingsIcon != null) {
            settingsIcon.setVisibility(View.INVISIBLE);
        }
        close();
    }

    public void showViews() {
        Log2.log(log,"TopPanel viewReady");
        setVisibility(View.VISIBLE);
        if (settingsIcon != null) {
            settingsIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setCallback(TopPanelCallback callback) {
        this.callback = callback;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setSettingsIcon(AnimateLayout animateLayout) {
        settingsIcon = animateLayout;
    }

    public void updateChildStates(int iconColor) {
        // Passes the current open flag and the icon color to every AnimateLayout in the option
        // list and among the RecyclerView's laid-out children.
        for (View view : childViews) {
            if(view instanceof  AnimateLayout) {
                ((AnimateLayout) view).animateSelection(open, iconColor, cinemaMode);
            }
        }
        if(recyclerView != null){
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View view = recyclerView.getChildAt(i);
                if(view instanceof  AnimateLayout) {
                    ((AnimateLayout) view).animateSelection(open, iconColor, cinemaMode);
                }
            }
        }
    }

    // Asks the drag helper for its settle duration via reflection, 600 when unavailable.
    public int getSettleDuration() {
        // The panel itself is passed with dy equal to its height and zero velocity, which
        // estimates a full-height settle without a fling. A zero height or a non-positive result
        // keeps 600.
        int settleDuration = 600;
        try {
            int searchPanelHeight = getHeight();
            if (dragHelper != null && searchPanelHeight != 0) {
                Method computeSettleDuration = dragHelper.getClass().getDeclaredMethod(
                        "computeSettleDuration", View.class, int.class,
                        int.class, int.class, int.class);
                computeSettleDuration.setAccessible(true);
                Object result = computeSettleDuration.invoke(
                        dragHelper, TopPanel.this, 0, searchPanelHeight, 0, 0);
                if (result != null) {
                    int duration = ((Integer)result).intValue();
                    if (duration > 0) {
                        settleDuration = duration;
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return settleDuration;
    }

    public boolean isSizeChanged() {
        Log2.log(log,"TopPanel isSizeChanged = " + sizeChanged);
        return sizeChanged;
    }

    public void setCinemaMode() {
        // Only turns cinema mode on; nothing in this class turns it off.
        cinemaMode = true;
    }
}
