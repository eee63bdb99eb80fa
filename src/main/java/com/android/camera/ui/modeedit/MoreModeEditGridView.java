/*
 * Runs the "more" grid of camera modes inside a drag-and-drop mode editor. The owner calls
 * initialize once, then drives each drag through onDragStarted, canHandleEvent, onDragMoved,
 * onDragDropped and reset. The inner ModeAdapter keeps an ordered list of mode indexes and sends a
 * RecyclerView notification for each insert, move or removal. During a drag, onDragMoved hit-tests
 * the pointer against the screen rectangles of the visible items, then reorders the dragged mode
 * or inserts it for now; a rejected move removes that item or restores the one picked up here. The
 * fields modeIndexUnderDragging, rollbackModeIndex and rollbackPosition carry this state between
 * the drag callbacks and the long-click listener that starts a drag.
 */
package com.android.camera.ui.modeedit;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.util.CameraUtil;
import util.MenuPanel;
import app.camera.util.RectUtils;

import modeedit.ModeModel;
import modeedit.RawCaptureCommand;

import logging.Log2;


import common.Releasable;

/**
 * Serves as a ModeListProvider by reporting the adapter's current order of mode indexes.
 */
public class MoreModeEditGridView extends RecyclerView implements ModeListProvider {
    private static final Log2.LogTag LOG = new Log2.LogTag("MoreEditGridView");

    /**
     * Added to every raw event y before hit testing against layoutRect and the item rectangles.
     */
    private final int statusBarHeight;
    private final int itemMargin;

    private ModeAdapter adapter;
    private GridLayoutManager layoutManager;
    private RawCaptureCommand editController;

    /**
     * Screen rectangle of this grid, refreshed on every layout pass; canHandleEvent and
     * onDragDropped test the pointer against it.
     */
    private final Rect layoutRect;
    /**
     * Set in onDragStarted and cleared in reset; canHandleEvent and onDragMoved do nothing while
     * it is false.
     */
    private final AtomicBoolean dragActive;

    /**
     * Mode shown as the dragged item in this grid, or -1; set by a long click or an insert during
     * a drag, and cleared on drop or removal.
     */
    private Integer modeIndexUnderDragging = -1;
    /**
     * Mode picked up from this grid by a long click, or -1; it and rollbackPosition let a rejected
     * or outside drop put the mode back where it was.
     */
    private Integer rollbackModeIndex = -1;
    private Integer rollbackPosition = -1;
    /**
     * Becomes true once the grid has been changed by a move, an insert or removeModeAt.
     */
    private AtomicBoolean pendingDrop = new AtomicBoolean(false);

    /**
     * True from onDragStarted until the first onDragMoved; applyDraggingState uses it to choose
     * the drag background over the hidden placeholder.
     */
    boolean firstDragLocation = false;

    /**
     * Latest drag event held back while items animate; itemAnimatorListener replays it when the
     * animations end.
     */
    private PointF lastDragPoint;
    private DragInfo lastDragData;
    /**
     * Non-null while a replay is scheduled, so only one listener is registered per run of
     * animations.
     */
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorListener;

    /**
     * Reads the status bar height and the item margin once, because the hit tests run on every
     * drag event.
     */
    public MoreModeEditGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        statusBarHeight = MenuPanel.getStatusBarHeight(context);
        itemMargin = context.getResources().getDimensionPixelSize(R.dimen.mode_eidt_grid_item_margin);
        Log2.info(LOG, "STATUS_BAR_HEIGHT = " + statusBarHeight + ", ITEM_MARGIN = " +
                itemMargin);

        layoutRect = new Rect();
        dragActive = new AtomicBoolean(false);
    }

    public ModuleMode getModuleMode() {
        return ModuleMode.MORE;
    }

    /**
     * Caches the grid's screen rectangle after each layout, so drop tests use the current
     * position.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layoutRect.set(RectUtils.getViewScreenRect(this));
        Log2.info(LOG, "onLayout: mLayoutRect = " + layoutRect);
    }

    /**
     * Returns the item's screen rectangle grown by itemMargin on every side, so the gaps between
     * cells still count as hits; with a margin of 8, an item spanning x 100..200 tests as 92..208.
     * Returns null when the position has no bound view holder.
     */
    private Rect getChildViewRectAt(int position) {
        final ModeAdapter.ModeViewHolder viewHolder = (ModeAdapter.ModeViewHolder) findViewHolderForAdapterPosition(position);
        if (viewHolder == null) {
            Log2.error(LOG, "getChildViewRectAt fail, null viewHolder for position: " + position);
            return null;
        }
        final View itemView = viewHolder.itemView;
        if (itemView == null) {
            Log2.error(LOG, "getChildViewRectAt fail, null itemView for position: " + position);
            return null;
        }
        Rect outRect = RectUtils.getViewScreenRect(itemView);
        outRect.left -= itemMargin;
        outRect.top -= itemMargin;
        outRect.right += itemMargin;
        outRect.bottom += itemMargin;
        return outRect;
    }

    /**
     * Reports whether a drag point falls inside this grid; it is always false unless a drag is
     * active.
     */
    public boolean canHandleEvent(PointF rawLocation) {
        boolean handled = false;
        boolean active;
        synchronized (dragActive) {
            active = dragActive.get();
        }
        if (active) {
            int locationX = (int) rawLocation.x;
            int locationY = (int) rawLocation.y + statusBarHeight;
            handled = layoutRect.contains(locationX, locationY);
            Log2.debug(LOG, "canHandleEvent, handled = " + handled + ", locationX = " + locationX +
                    ", locationY = " + locationY);
        }
        return handled;
    }

    /**
     * Handles one drag step and returns whether the grid took it. An accepted step moves the
     * dragged mode to the hovered cell, or inserts it when it comes from elsewhere; a rejected
     * step undoes that provisional insert or restores the mode picked up here. Events that arrive
     * while items animate or lay out are deferred and replayed later.
     */
    public boolean onDragMoved(PointF rawLocation, boolean accepted, boolean hasRollback, DragInfo dragData) {
        final boolean active;
        final boolean result;
        synchronized (dragActive) {
            active = dragActive.get();
        }
        if (active) {
            // On the first step, rebinding the dragged item switches it from the drag background
            // to the hidden placeholder, because firstDragLocation is now false.
            if (firstDragLocation) {
                firstDragLocation = false;
                Log2.debug(LOG, "onDragMoved: mModeIndexUnderDragging = " + modeIndexUnderDragging +
                        ", dragData.modeIndex = " + dragData.modeIndex);
                if (modeIndexUnderDragging != -1 && modeIndexUnderDragging == dragData.modeIndex) {
                    int position = adapter.indexOfMode(dragData.modeIndex);
                    Log2.debug(LOG, "onDragStarted: position = " + position);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
            }

            final int locationX = (int) rawLocation.x;
            final int locationY = (int) rawLocation.y + statusBarHeight;

            if (accepted) {
                boolean isAnimating = isAnimating();
                boolean isComputingLayout = isComputingLayout();
                Log2.debug(LOG, "onDragMoved, isAnimating = " + isAnimating + ", isComputingLayout = " + isComputingLayout);
                if (isAnimating || isComputingLayout) {
                    // Replay the latest drag event once the item animations have finished
                    if (itemAnimatorListener == null) {
                        itemAnimatorListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                            @Override
                            public void onAnimationsFinished() {
                                PointF lastPoint = lastDragPoint;
                                DragInfo lastData = lastDragData;
                                itemAnimatorListener = null;
                                lastDragPoint = null;
                                lastDragData = null;
                                if (lastPoint != null && lastData != null) {
                                    Log2.debug(LOG, "onAnimationsFinished, process last ignroed drag event.");
                                    onDragMoved(lastPoint, accepted, hasRollback, lastData);
                                }
                            }
                        };
                        // RecyclerView calls the listener once the running animations finish, or
                        // at once if none are running.
                        getItemAnimator().isRunning(itemAnimatorListener);
                    }
                    // Only the newest deferred event is kept; earlier ones held back in the same
                    // run are dropped.
                    lastDragPoint = rawLocation;
                    lastDragData = dragData;
                    result = true;
                    return result;
                } else {
                    itemAnimatorListener = null;
                    lastDragPoint = null;
                    lastDragData = null;
                }
                // A result of -1 means the dragged mode is not yet in this grid, so a successful
                // step inserts it instead of moving it.
                final int fromPosition = adapter.indexOfMode(dragData.modeIndex);
                Log2.debug(LOG, "fromPosition = " + fromPosition);
                if (fromPosition == -1 &&
                        adapter.getItemCount() >= Integer.MAX_VALUE) {
                    Log2.warn(LOG, "can't insert anymore, current item count = " + adapter.getItemCount());
                    return false;
                }
                int toPosition = -1;
                final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                final int max_position = adapter.getItemCount() - 1;
                Log2.debug(LOG, "firstVisibleItemPosition = " + firstVisibleItemPosition + ", lastVisibleItemPosition = " + lastVisibleItemPosition + ", max_position = " + max_position);
                // Only visible positions are checked, because getChildViewRectAt needs a bound
                // view holder for each.
                for (int position = firstVisibleItemPosition; position <= lastVisibleItemPosition;
                     ++position) {
                    final Rect outRect = getChildViewRectAt(position);
                    if (outRect != null) {
                        Log2.debug(LOG, "position = " + position + ", outRect = " + outRect);
                        if (outRect.contains(locationX, locationY)) {
                            toPosition = position;
                            break;
                        }
                        // A point right of or above the last item targets the end. With
                        // max_position 5, a mode from outside gets 6 and is appended; a mode
                        // already at position 2 gets 5, since moveItem removes it first.
                        if (position == max_position &&
                                (locationX >= outRect.right || locationY < outRect.top)) {
                            toPosition = position + ((fromPosition == -1 || position < fromPosition) ?
                                    1 : 0);
                            Log2.debug(LOG, "insert as the last item.");
                            break;
                        }
                    }
                }

                // When no cell is hit, a mode already in the grid stays where it is.
                if (toPosition == -1 && fromPosition != -1) {
                    Log2.debug(LOG, "toPosition == -1 and fromPosition != -1, set toPosition to " +
                            "fromPosition");
                    toPosition = fromPosition;
                }
                Log2.debug(LOG, "toPosition = " + toPosition);
                if (toPosition == -1) {
                    Log2.debug(LOG, "return false due to toPosition = " + toPosition);
                    result = false;
                    return result;
                }
                if (fromPosition == toPosition) {
                    Log2.debug(LOG, "return true due to fromPosition equal to toPosition");
                    result = true;
                    return result;
                }
                // The inserted mode becomes the dragged item, so a later rejection or drop can
                // remove it or clear its placeholder.
                if (fromPosition == -1) {
                    modeIndexUnderDragging = dragData.modeIndex;
                    adapter.insertItemAt(dragData.modeIndex, toPosition);
                } else {
                    adapter.moveItem(fromPosition, toPosition);
                    // rollbackPosition follows the picked-up mode, so a later restore puts it
                    // where it was last placed.
                    if (dragData.modeIndex == rollbackModeIndex) {
                        rollbackPosition = toPosition;
                    }
                }
                // Records that the grid has been edited during this drag.
                synchronized (pendingDrop) {
                    pendingDrop.set(true);
                }
                result = accepted;
            } else {
                // With no mode picked up here, or without rollback, the item inserted during this
                // drag is removed. Otherwise the picked-up mode is re-inserted at rollbackPosition
                // if it is no longer shown.
                if (rollbackModeIndex == -1 || !hasRollback) {
                    if (modeIndexUnderDragging != -1) {
                        adapter.removeModeItem(modeIndexUnderDragging);
                        modeIndexUnderDragging = -1;
                    }
                } else {
                    if (modeIndexUnderDragging == -1) {
                        modeIndexUnderDragging = rollbackModeIndex;
                        adapter.insertItemAt(modeIndexUnderDragging, rollbackPosition);
                    }
                }
                // Any deferred replay is dropped, since a rejected step supersedes it.
                itemAnimatorListener = null;
                lastDragPoint = null;
                lastDragData = null;
                result = accepted;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Finishes a drag and returns whether the drop point lies inside this grid. Inside, the
     * dragged item leaves its placeholder state. Outside, the picked-up mode is restored or
     * removed according to hasRollback.
     */
    public boolean onDragDropped(PointF rawLocation, DragInfo dragData, boolean hasRollback) {
        int locationX = (int) rawLocation.x;
        // A y of -1 is kept as -1 and not shifted by the status bar height.
        int locationY = rawLocation.y != -1.0f ? (int) rawLocation.y + statusBarHeight : -1;
        boolean handled = layoutRect.contains(locationX, locationY);
        Log2.debug(LOG, "onDragDropped, handled = " + handled + ", locationX = " + locationX +
                ", locationY = " + locationY);
        if (handled) {
            // Clearing modeIndexUnderDragging before the rebind makes applyDraggingState show the
            // item normally again.
            if (modeIndexUnderDragging != -1) {
                int position = adapter.indexOfMode(modeIndexUnderDragging);
                Log2.debug(LOG, "onDragDropped, ModeIndex under dragging = " + modeIndexUnderDragging +
                        ", position = " + position);

                modeIndexUnderDragging = -1;

                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            } else if (adapter.getItemCount() >= Integer.MAX_VALUE) {
                Log2.warn(LOG, "onDragDropped, too much items.");
                editController.showToast(R.string.mode_eidt_msg_too_much_item, 0);
            }
        } else {
            Log2.debug(LOG, "onDragDropped, mRollbackModeIndex = " + rollbackModeIndex +
                    ", ModeIndex under dragging = " + modeIndexUnderDragging + ", rollback = "+hasRollback);
            // Picked-up mode already gone from the grid: re-insert it at its last position, or
            // remove it.
            if (rollbackModeIndex != -1 &&
                    modeIndexUnderDragging == -1) {
                if (hasRollback) {
                    adapter.insertItemAt(rollbackModeIndex, rollbackPosition);
                } else {
                    adapter.removeModeItem(rollbackModeIndex);
                }
                rollbackModeIndex =  -1;
                rollbackPosition = -1;
            } else if (rollbackModeIndex != -1 &&
                    modeIndexUnderDragging != -1) {
                // Picked-up mode still shown as dragged: clear the placeholder by rebinding it, or
                // remove it without rollback.
                if (hasRollback) {
                    modeIndexUnderDragging = -1;
                    adapter.notifyItemChanged(rollbackPosition);
                } else {
                    adapter.removeModeItem(rollbackModeIndex);
                }
                rollbackModeIndex =  -1;
                rollbackPosition = -1;
            } else if (rollbackModeIndex == -1 &&
                    modeIndexUnderDragging != -1 && hasRollback) {
                // Mode inserted from elsewhere during the drag: take it out again.
                adapter.removeModeItem(modeIndexUnderDragging);
                modeIndexUnderDragging = -1;
            }
        }
        return handled;
    }

    /**
     * Marks the drag active and, if the dragged mode comes from this grid, restyles its cell at
     * once instead of waiting for a rebind.
     */
    public void onDragStarted(DragInfo dragData) {
        synchronized (dragActive) {
            dragActive.set(true);
        }
        firstDragLocation = true;
        Log2.debug(LOG, "onDragStarted: mModeIndexUnderDragging = " + modeIndexUnderDragging +
                ", dragData.modeIndex = " + dragData.modeIndex);
        // Applies only when a long click here started the drag, which set modeIndexUnderDragging
        // to the same mode.
        if (modeIndexUnderDragging != -1 && modeIndexUnderDragging == dragData.modeIndex) {
            int position = adapter.indexOfMode(dragData.modeIndex);
            Log2.debug(LOG, "onDragStarted: position = " + position);
            if (position == -1) {
                return;
            }

            ModeAdapter.ModeViewHolder viewHolder = (ModeAdapter.ModeViewHolder) findViewHolderForAdapterPosition(position);
            if (viewHolder == null) {
                Log2.error(LOG, "onDragStarted: getChildViewRectAt fail, null viewHolder for position: " + position);
                return;
            }

            adapter.applyDraggingState(viewHolder);
        }
    }

    /**
     * Ends the drag and forces a full rebind so that every cell gets its normal style. It leaves
     * modeIndexUnderDragging and pendingDrop as they are.
     */
    public void reset() {
        synchronized (dragActive) {
            dragActive.set(false);
        }

        rollbackModeIndex = -1;
        rollbackPosition = -1;
        itemAnimatorListener = null;
        lastDragPoint = null;
        lastDragData = null;
        firstDragLocation = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the adapter's list and drops the controller; the drag methods need a new initialize
     * before they are used again.
     */
    public void release() {
        if (adapter != null) {
            adapter.close();
        }
        editController = null;
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list.
     */
    @Override
    public List<Integer> getModeList() {
        return this.adapter.getModes();
    }

    /**
     * Builds a detached, pre-measured item view for the given mode.
     */
    public View getModeItemView(int modeIndex) {
        return adapter.createItemView(modeIndex);
    }

    /**
     * Removes the mode if present (unknown modes are ignored) and records the grid as edited.
     */
    public void removeModeAt(int modeIndex) {
        adapter.removeModeItem(modeIndex);
        if (!hasPendingDrop()) {
            pendingDrop.set(true);
        }
    }

    public boolean hasPendingDrop() {
        synchronized (pendingDrop) {
            return pendingDrop.get();
        }
    }


    /**
     * Must run before any drag call, since adapter and layoutManager stay null until then. It sets
     * up a three-column vertical grid with reverse layout and fills it with the controller's MORE
     * list.
     */
    public void initialize(RawCaptureCommand editController) {
        this.editController = editController;
        layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);

        List<Integer> modeIndexList = this.editController.getModeModel()
                .getModeList(ModeModel.ListType.MORE);
        adapter = new ModeAdapter();
        adapter.setModes(modeIndexList);
        setAdapter(adapter);
    }

    /**
     * Adapter over an ordered list of mode indexes; each adapter position is an index into
     * modeIndexes.
     */
    class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.ModeViewHolder> implements Releasable {
        private final List<Integer> modeIndexes = new ArrayList<Integer>();
        private final List<Integer> hiddenModeIndexes = new ArrayList<Integer>();
        private final int itemSize;

        /**
         * Caches the child views of one grid cell and the mode it is bound to, which
         * applyDraggingState compares.
         */
        class ModeViewHolder extends RecyclerView.ViewHolder {
            GridItemLayout container;
            TextView text;
            ImageView icon;
            int modeIndex = -1;

            public ModeViewHolder(View view) {
                super(view);
                container = (GridItemLayout) view.findViewById(R.id.container);
                icon = (ImageView) view.findViewById(R.id.item_icon);
                text = (TextView) view.findViewById(R.id.item_text);
            }

            /**
             * Detaches the long-click listener, which holds references to this holder and its
             * mode.
             */
            @Override
            protected void finalize() throws Throwable {
                itemView.setOnLongClickListener(null);
                super.finalize();
            }
        }

        public ModeAdapter() {
            itemSize = getContext().getResources().getDimensionPixelSize(R.dimen.mode_eidt_grid_item_size);
        }

        /**
         * Gives the dragged mode's cell the drag background on the first location event and a
         * hidden placeholder afterwards; every other cell gets the normal background with its text
         * and icon visible.
         */
        public void applyDraggingState(ModeViewHolder viewHolder) {
            Log2.debug(LOG, "applyToDraggingState: holder.mModeIndex = " + viewHolder
                    .modeIndex + ", mModeIndexUnderDragging = " + modeIndexUnderDragging + ", " +
                    "mFirstDraglocationEvent = " + firstDragLocation);
            if (viewHolder.modeIndex == modeIndexUnderDragging) {
                if (firstDragLocation) {
                    viewHolder.itemView.setBackgroundResource(R
                            .drawable.edit_mode_grid_item_drag_background);
                } else {
                    viewHolder.itemView.setBackgroundResource(R
                            .drawable.edit_mode_grid_item_hidden_background);
                    viewHolder.text.setVisibility(View.INVISIBLE);
                    viewHolder.icon.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.itemView.setBackgroundResource(R
                        .drawable.edit_mode_grid_item_background);
                viewHolder.text.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Inflates a cell outside the grid and measures and lays it out as an exact itemSize
         * square, so it can be drawn without a parent.
         */
        public View createItemView(int modeIndex) {
            String title = CameraUtil.getModeName(modeIndex, getContext());
            int iconId = CameraUtil.getModeIconId(modeIndex, getContext());
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.edit_mode_grid_item, null, false);
            itemView.setBackgroundResource(R.drawable.edit_mode_grid_item_drag_background);
            TextView textView = (TextView) itemView.findViewById(R.id.item_text);
            textView.setText(title);
            textView.measure(0, 0);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.item_icon);
            // A non-positive icon id leaves the layout's default image.
            if (iconId > 0) {
                imageView.setImageResource(iconId);
            }
            itemView.setContentDescription(title);
            itemView.measure(MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY));
            itemView.layout(0, 0, itemSize, itemSize);
            return itemView;
        }

        /**
         * The int argument is boxed, so this searches by value rather than by position; it returns
         * -1 when the mode is absent.
         */
        public int indexOfMode(int modeIndex) {
            return modeIndexes.indexOf(modeIndex);
        }

        public List<Integer> getModes() {
            return new ArrayList<>(modeIndexes);
        }


        /**
         * toPosition must lie between 0 and the current size, or ArrayList.add throws.
         */
        public void insertItemAt(int modeIndex, int toPosition) {
            Log2.info(LOG, "insertItemToPosition modeIndex:"
                    + modeIndex + " toPosition:" + toPosition);
            modeIndexes.add(toPosition, modeIndex);
            notifyItemInserted(toPosition);

        }

        /**
         * Removes first, then inserts at the target: moving 0 to 2 in [A,B,C,D] gives [B,C,A,D],
         * which matches notifyItemMoved(0, 2). It returns false and changes nothing when both
         * positions are equal.
         */
        public boolean moveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return false;
            }
            final int toModeIndex = modeIndexes.remove(fromPosition);
            Log2.info(LOG, "moveItemToPosition fromPosition:"
                    + fromPosition + " toPosition:" + toPosition);
            modeIndexes.add(toPosition, toModeIndex);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Binds title, icon and long-click drag start, then restyles the cell because it may be
         * the dragged mode's placeholder.
         */
        @Override
        public void onBindViewHolder(ModeViewHolder holder, int position) {
            Log2.debug(LOG, "onBindViewHolder: position = " + position + ", holder = " + holder
                    .modeIndex);
            final int modeIndex = modeIndexes.get(position);
            final String title = CameraUtil.getModeName(modeIndex, getContext());
            final int iconId = CameraUtil.getModeIconId(modeIndex, getContext());
            holder.modeIndex = modeIndex;
            holder.text.setText(title);
            if (iconId > 0) {
                holder.icon.setImageResource(iconId);
            }
            holder.itemView.setContentDescription(title);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Refuses to drag the last remaining mode and shows a toast.
                    if (modeIndexes.size() <= 1) {
                        editController.showToast(R.string
                                .mode_eidt_msg_too_less_more_item, 0);
                        return false;
                    }
                    Rect globalVisibleRect = new Rect();
                    v.getGlobalVisibleRect(globalVisibleRect);
                    int top = globalVisibleRect.top;
                    int left = globalVisibleRect.left;
                    // Shifts the rectangle to start at 0,0 so that only its size is passed on;
                    // (40,300,240,500) becomes (0,0,200,200).
                    globalVisibleRect.offset(left * -1, top * -1);

                    PointF downPoint = holder.container.getDownPoint();
                    editController.performHapticFeedback();
                    // Records where the mode came from, so a rejected or outside drop can restore
                    // it, and marks it as the dragged item.
                    rollbackModeIndex = modeIndex;
                    rollbackPosition = modeIndexes.indexOf(modeIndex);
                    modeIndexUnderDragging = modeIndex;
                    editController.getModeEditView()
                            .startDrag(v, new DragInfo(
                                    modeIndex, ModuleMode.MORE, globalVisibleRect, downPoint));
                    return true;
                }
            });

            applyDraggingState(holder);
        }


        @Override
        public ModeAdapter.ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.edit_mode_grid_item, parent, false);
            return new ModeViewHolder(view);
        }

        /**
         * Looks the mode up by value and ignores it when absent; remove(int) then deletes by
         * position.
         */
        public void removeModeItem(int modeIndex) {
            final int position = modeIndexes.indexOf(modeIndex);
            if (position == -1) {
                return;
            }
            Log2.info(LOG, "removeModeItemView modeIndex:" + modeIndex);
            modeIndexes.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Copies the given list, so later changes to the caller's list do not reach the grid.
         */
        public void setModes(List<Integer> modes) {
            modeIndexes.clear();
            modeIndexes.addAll(modes);
            notifyDataSetChanged();
        }

        /**
         * Empties the list without notifying the grid.
         */
        @Override
        public void close() {
            modeIndexes.clear();
        }

        @Override
        public int getItemCount() {
            return modeIndexes.size();
        }
    }
}
