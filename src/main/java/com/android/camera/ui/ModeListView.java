/*
 * A scrolling strip of camera mode names that keeps the chosen mode centered and reports choices
 * to a PanelListener; it is laid out horizontally in portrait and vertically in landscape. Taps,
 * swipes, flings and drags all end in applyMode, which commits selectedMode and selectedPosition,
 * tells the listener, and posts a centering smooth scroll plus a rebind of the old and new items.
 * During a drag, FocusScrollListener moves focusPosition, which onBindViewHolder highlights in
 * place of the selection. initialize must run before other calls use the adapter. onLayout caches
 * the screen center used by hit tests and finishes the initial centering.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.List;

import app.camera3.CameraContext;
import app.camera3.FeatureFlags;
import modeedit.ModeModel;
import common.Releasable;
import events.CameraEvents;
import logging.Log2;
import app.camera.util.CameraUtil;
import app.camera.util.FirebaseUtil;
import util.DeviceUtil;

public class ModeListView extends RecyclerView implements View.OnClickListener, View.OnTouchListener {

    static final Log2.LogTag log = new Log2.LogTag("ModeListView");
    /**
     * When this flag is on, CenterSmoothScroller falls back to the base scroll speed.
     */
    private static final boolean apAnimationDisabled =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION");
    /**
     * May be null. Every use checks for null first, and release sets it back to null.
     */
    PanelListener modeSwitchListener = null;
    int selectedMode = 0;
    /**
     * Committed selection, changed only in applyMode and initialize. A value of -1 is skipped when
     * rebinding.
     */
    int selectedPosition = 0;
    /**
     * Item under the center during a drag. Outside a drag it equals selectedPosition after
     * applyMode.
     */
    int focusPosition = 0;
    /**
     * Set and cleared by FocusScrollListener as the scroll state changes.
     */
    boolean dragging = false;
    int orientation = 0;
    /**
     * Screen coordinates of the list's center, compared against the on-screen rects from
     * getChildRect.
     */
    int centerX;
    int centerY;
    private int lastScreenConfig = 0;
    /**
     * Holds a mode id, not a position, that onLayout still has to center. A value of -1 means
     * nothing is pending.
     */
    private int scrollToModeIndex = -1;
    /**
     * The view is enabled only when both this and shutterEnabled are true.
     */
    private boolean enabled = true;
    private boolean shutterEnabled = true;
    /**
     * Guards setTouchState so the listener gets one start and one end per gesture.
     */
    private boolean touching = false;
    ModeListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private final Paint fadePaint;

    public ModeListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setOnFlingListener(new OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Snap to the focused item, or step one item in the fling direction
                // when the focus has not moved away from the selected item.
                int nextPostion;
                if (focusPosition != selectedPosition) {
                    nextPostion = focusPosition;
                } else {
                    // Portrait uses the x velocity and landscape the y velocity; zero counts as
                    // forward. For example, velocityX -500 in portrait with focus on 3 goes to 2,
                    // and the clamps keep the result within the items.
                    nextPostion = (orientation == Configuration.ORIENTATION_LANDSCAPE ? velocityY : velocityX) >= 0 ?
                            adapter.getNextPosition(focusPosition) :
                            adapter.getPreviousPosition(focusPosition);
                }
                // Returning true consumes the fling, so only this centering scroll moves the list.
                smoothScrollToPosition(nextPostion);

                return true;
            }
        });
        // Touches are not split, so a second finger cannot start a gesture on another item.
        setMotionEventSplittingEnabled(false);

        fadePaint = new Paint();
        // dispatchDraw multiplies the drawn children with this paint's gradient.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Returns the on-screen bounds of the item's text, or null when the position has no bound
     * view, as for items scrolled out of view.
     */
    Rect getChildRect(int position) {
        ModeListAdapter.ModeViewHolder viewHolder =
                (ModeListAdapter.ModeViewHolder) findViewHolderForAdapterPosition(position);
        if (viewHolder == null) {
            Log2.error(log, "getChildViewRectAt fail, null viewHolder for position: " + position);
            return null;
        }
        View view = viewHolder.textView;
        Rect rect;
        if (view != null) {
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            rect = new Rect();
            // Get the right drawing area
            view.getDrawingRect(rect);
            // getDrawingRect is in the view's own coordinates, so the rect is moved to the view's
            // screen location to compare with centerX and centerY.
            rect.offsetTo(viewLocation[0], viewLocation[1]);

            return rect;
        } else {
            // An empty rect contains no point, so callers treat the item as not at the center.
            return new Rect();
        }
    }

    /**
     * Only a change of position updates state, sends the event and notifies the listener. The same
     * position just scrolls to it again later. The posted runnables read selectedPosition when they run, so
     * two quick calls both act on the latest selection. More, picked again while one of its modes
     * is on, opens its list again.
     */
    void applyMode(int mode, final int position) {
        if (selectedPosition != position) {
            CameraEvents.sendEvent(3);

            // Kept before overwriting so the old item is passed to adapter.notifyItemChanged along
            // with the new one.
            final int previousPosition = selectedPosition;
            selectedMode = mode;
            selectedPosition = position;
            focusPosition = position;

            // Posted so the scroll and the rebinds run after the current touch or scroll callback.
            // Rebinding both items moves the activated highlight from the old item to the new one.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollToPosition(selectedPosition);
                    if (previousPosition != -1) {
                        adapter.notifyItemChanged(previousPosition);
                    }
                    if (selectedPosition != -1) {
                        adapter.notifyItemChanged(selectedPosition);
                    }
                }
            });
            if (modeSwitchListener != null) {
                // The More item goes to onHide instead of onItemChanged.
                if (mode != R.integer.camera_mode_more) {
                    modeSwitchListener.onItemChanged(mode);
                } else {
                    modeSwitchListener.onHide();
                }
            }
        } else {
            if (mode == R.integer.camera_mode_more && modeSwitchListener != null) {
                modeSwitchListener.onHide();
            }
            // Re-centers the same item, for example after a drag that ended off center.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollToPosition(selectedPosition);
                }
            });
        }
    }

    /**
     * Both the item's onTouch and the list's onTouchEvent call this for the same gesture. The
     * touching guard makes the listener see one start and one end. Actions other than DOWN, UP and
     * CANCEL change nothing.
     */
    private void setTouchState(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!touching) {
                    touching = true;
                    if (modeSwitchListener != null) {
                        modeSwitchListener.onEnabledChanged(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    if (modeSwitchListener != null) {
                        modeSwitchListener.onEnabledChanged(false);
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean isAtLastPosition() {
        // getNextPosition clamps to the last index, so it returns its input only at the end. With
        // five items and selection 4, the next position is 4.
        int pos = adapter.getNextPosition(selectedPosition);
        return pos == selectedPosition;
    }

    public void initialize(CameraContext appController) {
        Configuration config = appController.getAndroidContext().getResources().getConfiguration();
        orientation = config.orientation;
        selectedMode = appController.getCurrentMode();

        List<Integer> modes = appController.getModeRegistry().getModeList(ModeModel.ListType.MAIN);
        // More modes are registered than the main list shows, so a More entry is put first. For
        // example, 8 registered modes and 6 main ones give 7 items, with More at 0 and the modes
        // at 1 to 6.
        final boolean hasMoreEntry = modes.size() < appController.getModeRegistry().count();
        // Every hook does nothing and reports no animation, so item changes and rebinds show at
        // once.
        setItemAnimator(new ItemAnimator() {
            @Override
            public void endAnimation(RecyclerView.ViewHolder itemHolder) {

            }

            @Override
            public boolean animateDisappearance(RecyclerView.ViewHolder itemHolder, ItemHolderInfo preInfo,
                             ItemHolderInfo postInfo) {
                return false;
            }

            @Override
            public boolean animateChange(RecyclerView.ViewHolder oldHolder,
                                         RecyclerView.ViewHolder newHolder,
                                         ItemHolderInfo preInfo,
                                         ItemHolderInfo postInfo) {
                return false;
            }

            @Override
            public boolean animateAppearance(RecyclerView.ViewHolder viewHolder,
                             ItemHolderInfo preLayoutInfo,
                             ItemHolderInfo postLayoutInfo) {
                return false;
            }

            @Override
            public boolean animatePersistence(RecyclerView.ViewHolder viewHolder,
                             ItemHolderInfo preLayoutInfo,
                             ItemHolderInfo postLayoutInfo) {
                return false;
            }

            @Override
            public void endAnimations() {

            }

            @Override
            public void runPendingAnimations() {

            }

            @Override
            public boolean isRunning() {
                return false;
            }
        });

        // Initialized again when the mode lists were edited: the old decoration and listener go.
        if (getItemDecorationCount() > 0) {
            removeItemDecorationAt(0);
            clearOnScrollListeners();
        }
        // Pads only the first and last items by half the free space, so either end item can be
        // scrolled to the center.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect,
                          View view, RecyclerView recyclerView, RecyclerView.State state) {
                int pos = ModeListView.this.getChildAdapterPosition(view);
                if (pos == 0 || pos == state.getItemCount() - 1) {
                    RotatedTextView textView =
                            ((ModeListAdapter.ModeViewHolder) ModeListView.this.getChildViewHolder(view)).textView;
                    if (textView.getWidth() == 0 || textView.getHeight() == 0) {
                        // An item not yet laid out has no size, so it is measured first to get a
                        // usable measured width or height.
                        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    }

                    switch (orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            int listWidth = recyclerView.getLayoutManager() != null ?
                                    recyclerView.getLayoutManager().getWidth() :
                                    recyclerView.getWidth();
                            // For example, a 1080 px wide list and a 200 px wide label give 440 px
                            // before the first item and after the last.
                            int inset = (listWidth - textView.getMeasuredWidth()) / 2;
                            outRect.set(pos == 0 ? inset : 0, 0, pos != state.getItemCount() - 1 ? 0 : inset, 0);
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            int listHeight = recyclerView.getLayoutManager() != null ?
                                    recyclerView.getLayoutManager().getHeight() :
                                    recyclerView.getHeight();
                            int gap = (listHeight - textView.getMeasuredHeight()) / 2;
                            outRect.set(0, pos == 0 ? gap : 0, 0, pos != state.getItemCount() - 1 ? 0 : gap);
                            break;
                    }
                }
            }
        });
        addOnScrollListener(new FocusScrollListener(this));
        layoutManager = new CenterLayoutManager(getContext());
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                layoutManager.setOrientation(
                        LinearLayoutManager.HORIZONTAL);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                layoutManager.setOrientation(
                        LinearLayoutManager.VERTICAL);
                break;
        }
        // Left-to-right order is forced so higher positions lie to the right or below, which
        // FocusScrollListener's forward and backward tests rely on.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        setLayoutManager(layoutManager);
        adapter = new ModeListAdapter(getContext(), hasMoreEntry);
        adapter.setModes(modes);
        setAdapter(adapter);
        // Centering waits for onLayout, where the item's screen bounds exist.
        scrollToModeIndex = selectedMode;
        // indexOf gives -1 for a mode not in the main list, which becomes 0, the More item, when
        // hasMoreEntry is true.
        selectedPosition = adapter.getPositionOfMode(selectedMode);
        focusPosition = selectedPosition;
    }

    public boolean isAtFirstPosition() {
        // Position 0 is the More item when the list has one.
        return selectedPosition == 0;
    }

    public void selectFirstMode() {
        int position = 0;
        int mode = adapter.getModeAt(position);

        // The More item at position 0 is skipped, so the first real mode is chosen.
        if (mode == R.integer.camera_mode_more) {
            position++;
            mode = adapter.getModeAt(position);
        }

        applyMode(mode, position);
    }

    public void selectMode(int mode) {
        // Nothing happens when the mode is already selected, so the listener is not called again.
        int position = adapter.getPositionOfMode(mode);
        if (selectedPosition != position) {
            applyMode(mode, position);
        }
    }

    public void selectMoreMode() {
        // Position 0 is the More item when hasMoreEntry is true.
        applyMode(R.integer.camera_mode_more, 0);
    }

    public void onSwipe(int direction) {
        if (adapter == null) {
            return;
        }
        Log2.info(log, "onSwipeDetected:" + direction);
        int position = selectedPosition;
        int mode;
        // Direction values 1 and 2 step the list only in landscape, and 3 and 4 only in portrait.
        // Any other value leaves the position as it is.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (direction) {
                    case 1:
                        position = adapter.getNextPosition(position);
                        break;
                    case 2:
                        position = adapter.getPreviousPosition(position);
                        break;
                    default:
                        break;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                switch (direction) {
                    case 3:
                        position = adapter.getNextPosition(position);
                        break;
                    case 4:
                        position = adapter.getPreviousPosition(position);
                        break;
                    default:
                        break;
                }
                break;
        }
        // At either end the clamps return the same position, so nothing is applied.
        if (position != selectedPosition) {
            mode = adapter.getModeAt(position);
            applyMode(mode, position);

        }
    }

    public void release() {
        if (adapter != null) {
            // The adapter is kept but emptied. Afterwards its item count is 0, or 1 when a More
            // entry exists.
            adapter.close();
        }
        modeSwitchListener = null;
    }

    public void updateAppearance(int textColorId, boolean shadowEnabled) {
        if (adapter != null) {
            adapter.setShadowEnabled(shadowEnabled);
            adapter.setTextColor(textColorId);
            // Color and shadow are read in onBindViewHolder, so every item is rebound.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    // Damp the fling velocity
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // For example, a velocity of 3000 px/s becomes 200 px/s before the fling listener sees it.
        return super.fling(velocityX / 15, velocityY / 15);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // After the children draw, the whole clip area is multiplied by the gradient set in
        // onLayout, fading the labels near the left and right ends.
        canvas.drawRect(canvas.getClipBounds(), fadePaint);
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        ModeListAdapter.ModeViewHolder viewHolder = (ModeListAdapter.ModeViewHolder) getChildViewHolder(v);
        if (viewHolder != null) {
            int mode = viewHolder.mode;
            // Reported only when the tap moves the selection onto the flash shot mode.
            if (mode == getResources().getInteger(R.integer.camera_mode_flash_shot) && selectedPosition != viewHolder.position) {
                FirebaseUtil.reportEntryPoint("mode_switch");
            }
            applyMode(mode, viewHolder.position);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log2.info(log, "onConfigurationChanged, new orientation : " + newConfig.orientation);

        if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
            Log2.error(log, "onConfigurationChanged, new orientation == ORIENTATION_UNDEFINED");
            return;
        }

        int screenConfig = DeviceUtil.getScreenConfig(getContext());
        // A running smooth scroll is stopped before the axis may change.
        stopScroll();
        // The axis is rebuilt only when the orientation or screen config changed. Orientations
        // other than portrait and landscape return before invalidateItemDecorations and scrollToPosition run.
        if (orientation != newConfig.orientation || lastScreenConfig != screenConfig) {
            orientation = newConfig.orientation;
            lastScreenConfig = screenConfig;
            LinearLayoutManager newLayoutManager =
                    (LinearLayoutManager) getLayoutManager();
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    newLayoutManager.setOrientation(
                            LinearLayoutManager.HORIZONTAL);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    newLayoutManager.setOrientation(
                            LinearLayoutManager.VERTICAL);
                    break;
                default:
                    return;
            }
            // Item offsets are recomputed for the new axis, then the list jumps to the selection
            // without animation.
            invalidateItemDecorations();
            scrollToPosition(selectedPosition);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // cache the center location
        int[] location = new int[2];
        getLocationOnScreen(location);
        // For example, a list at screen x 0 that is 1080 px wide gives centerX 540.
        centerX = location[0] + (r - l) / 2;
        centerY = location[1] + (b - t) / 2;

        Log2.info(log, "onLayout: Center = " + centerX + "x" + centerY
                + ", mScrollToModeIndexWhenLayout = " + scrollToModeIndex);

        // Finishes the centering set up by initialize.
        if (scrollToModeIndex != -1) {
            int position = adapter.getPositionOfMode(scrollToModeIndex);
            Rect rect = getChildRect(position);
            // The target is not bound yet, so the list moves one full width toward it and asks for
            // another layout. This repeats until the target's rect is found.
            if (rect == null) {
                if (layoutManager != null) {
                    final int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    if (position > layoutManager.findLastVisibleItemPosition()) {
                        // Both steps scroll along x by getWidth.
                        int scrollDelta = getWidth();
                        scrollBy(scrollDelta, 0);
                    } else if (position < firstVisible) {
                        int scrollDelta = -1 * getWidth();
                        scrollBy(scrollDelta, 0);
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                        }
                    });
                } else {
                    Log2.error(log, "onLayout: fail to scroll, layout manager is not available.");
                }
            } else {
                Log2.info(log, "onLayout: scroll to mode index: " + scrollToModeIndex);
                // Scrolls by the distance from the item's center to the list's center. The pending
                // mode is cleared only after this.
                int offset = rect.centerX() - centerX;
                scrollBy(offset, 0);
                scrollToModeIndex = -1;
            }
        }

        // Rebuilt on each layout to span the current width. The stops make the fade cover the
        // outer 15% at each end.
        Shader shader = new LinearGradient(0, 0, getWidth(), 0,
                new int[]{0, 0xFFFFFFFF, 0xFFFFFFFF, 0},
                new float[]{0, 0.15f, 0.85f, 1},
                Shader.TileMode.CLAMP);
        fadePaint.setShader(shader);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        setTouchState(event);
        // Returning false lets the touch still reach onClick and the list's own touch handling.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // While disabled, events are consumed, and neither scrolling nor the touch state
            // changes.
            return true;
        }
        setTouchState(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // For example, enabled true with shutterEnabled false leaves the view disabled.
        super.setEnabled(this.enabled && shutterEnabled);
    }

    public void setEnabledByShutter(boolean shutterEnabled) {
        this.shutterEnabled = shutterEnabled;
        super.setEnabled(this.enabled && shutterEnabled);
    }

    public void setModeSwitchListener(PanelListener l) {
        modeSwitchListener = l;
    }

    /**
     * Backs the strip. Position 0 is the More item when hasMoreEntry is true, and every later
     * position maps to modes at one less; without a More entry, positions map directly.
     */
    class ModeListAdapter extends RecyclerView.Adapter<ModeListAdapter.ModeViewHolder>
            implements Releasable {
        /**
         * Pixel sizes read once from dimension resources and applied in onCreateViewHolder.
         */
        public final int textPaddingH;
        public final int textPaddingV;
        public final int textSize;
        public final int textMinWidth;
        public boolean shadowEnabled = true;
        public int textColor;
        private final List<Integer> modes = new ArrayList<>();
        private final boolean hasMoreEntry;

        public ModeListAdapter(Context context, boolean hasMoreEntry) {
            this.hasMoreEntry = hasMoreEntry;
            textPaddingH = context.getResources()
                    .getDimensionPixelSize(
                            R.dimen.bottom_bar_mode_list_text_padding_h);
            textPaddingV = context.getResources()
                    .getDimensionPixelSize(
                            R.dimen.bottom_bar_mode_list_text_padding_v);
            textSize = context.getResources()
                    .getDimensionPixelSize(
                            R.dimen.bottom_bar_mode_list_text_size);
            textMinWidth = context.getResources()
                    .getDimensionPixelSize(
                            R.dimen.bottom_bar_mode_list_text_min_width);
            textColor = context.getColor(R.color.mode_text_selected);
        }

        public int getModeAt(int position) {
            int value;
            if (hasMoreEntry && position == 0) {
                value = R.integer.camera_mode_more;
            } else {
                // For example, with the More entry and two modes, position 2 reads index 1.
                value = modes.get(hasMoreEntry ? position - 1 : position);
            }
            return value;
        }

        public int getPositionOfMode(int mode) {
            int position = modes.indexOf(mode);
            return hasMoreEntry ? position + 1 : position;
        }

        public int getPreviousPosition(int position) {
            // Both step functions clamp, so stepping past either end stays on the end item.
            return Math.max(0, position - 1);
        }

        public int getNextPosition(int position) {
            return Math.min(position + 1, getItemCount() - 1);
        }

        @Override
        public void onBindViewHolder(ModeViewHolder holder, int position) {
            String modeName;
            int mode;
            int type = getItemViewType(position);
            // View type 1 is the More entry.
            if (type == 1) {
                modeName =
                        getResources().getString(R.string.camera_menu_more);
                mode = R.integer.camera_mode_more;
            } else {
                mode = modes.get(hasMoreEntry ? position - 1 : position);
                modeName = CameraUtil.getModeName(mode, getContext());
            }

            holder.mode = mode;
            holder.position = position;
            holder.textView.setText(modeName);
            holder.textView.setTextColor(textColor);
            holder.textView.setShadowEnabled(shadowEnabled);
            // While dragging, the focused item is highlighted; otherwise the selected one is.
            holder.textView.setActivated(dragging
                    ? position == focusPosition : position == selectedPosition);
            holder.itemView.setContentDescription(modeName);
        }

        @Override
        public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RotatedTextView textView = new RotatedTextView(getContext());
            textView.setPadding(textPaddingH, textPaddingV, textPaddingH, textPaddingV);
            textView.setTextSize(textSize);
            textView.setMinimumWidth(textMinWidth);
            // Each item forwards clicks to onClick and touches to onTouch.
            textView.setOnClickListener(ModeListView.this);
            textView.setOnTouchListener(ModeListView.this);
            return new ModeViewHolder(textView);
        }

        public void setTextColor(int colorId) {
            textColor = colorId;
        }

        public void setModes(List<Integer> modes) {
            this.modes.clear();
            // The entries are copied into the adapter's own list, so later edits to the argument
            // list do not reach it.
            this.modes.addAll(modes);
            notifyDataSetChanged();
        }

        public void setShadowEnabled(boolean enabled) {
            this.shadowEnabled = enabled;
        }

        @Override
        public void close() {
            this.modes.clear();
        }

        @Override
        public int getItemCount() {
            int itemNum = modes.size();
            if (this.hasMoreEntry) {
                itemNum++;
            }
            return itemNum;
        }

        @Override
        public int getItemViewType(int position) {
            return (this.hasMoreEntry && position == 0) ? 1 : 0;
        }

        public class ModeViewHolder extends RecyclerView.ViewHolder {
            /**
             * Both stay -1 until the holder is first bound.
             */
            int mode = -1;
            int position = -1;
            RotatedTextView textView;

            public ModeViewHolder(View v) {
                super(v);
                textView = (RotatedTextView) v;
            }

            @Override
            protected void finalize() throws Throwable {
                textView.setOnClickListener(null);
                super.finalize();
            }
        }
    }

    public class CenterLayoutManager extends LinearLayoutManager {
        public CenterLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView,
                        RecyclerView.State state, int position) {
            // Each smooth scroll uses CenterSmoothScroller, so the target ends centered instead of
            // just visible.
            RecyclerView.SmoothScroller smoothScroller =
                    new CenterSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        class CenterSmoothScroller
                extends LinearSmoothScroller {

            public CenterSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                     int snapPreference) {
                // snapPreference is ignored. For example, a box from 0 to 1000 and a view from 100
                // to 300 give 500 minus 200, which is 300.
                final int boxCenter = boxStart + (boxEnd - boxStart) / 2;
                final int viewCenter = viewStart + (viewEnd - viewStart) / 2;
                return boxCenter - viewCenter;
            }

            /**
             * Returns 0 when there is no layout manager or canScrollHorizontally() is false. Otherwise it centers
             * using the left and right edges.
             */
            @Override
            public int calculateDxToMakeVisible(View targetView, int snapPreference) {
                final RecyclerView.LayoutManager layoutManager = getLayoutManager();
                if (layoutManager == null || !layoutManager.canScrollHorizontally()) {
                    return 0;
                } else {
                    return calculateDtToFit(targetView.getLeft(),
                            targetView.getRight(),
                            layoutManager.getPaddingLeft(),
                            layoutManager.getWidth() - layoutManager.getPaddingRight(),
                            snapPreference);
                }
            }

            @Override
            public int calculateDyToMakeVisible(View targetView, int snapPreference) {
                // Same as calculateDxToMakeVisible on the vertical axis, used when the list runs
                // vertically in landscape.
                final RecyclerView.LayoutManager layoutManager = getLayoutManager();
                if (layoutManager == null || !layoutManager.canScrollVertically()) {

                    return 0;
                } else {
                    return calculateDtToFit(targetView.getTop(),
                            targetView.getBottom(),
                            layoutManager.getPaddingTop(),
                            layoutManager.getHeight() - layoutManager.getPaddingBottom(),
                            snapPreference);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                if (apAnimationDisabled) {
                    return super.calculateSpeedPerPixel(displayMetrics);
                }
                // For example, at 480 dpi this is 0.25 ms per pixel.
                return 120f / displayMetrics.densityDpi;
            }
        }
    }
}
