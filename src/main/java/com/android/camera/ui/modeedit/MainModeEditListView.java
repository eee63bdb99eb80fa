/*
 * Shows the MAIN list of camera mode indices as a horizontal RecyclerView and lets the user
 * rearrange it by drag and drop. Modes dragged in from elsewhere can be inserted, and variable
 * modes in this list can be long-pressed to start a drag. The drag source calls onDragStarted,
 * then onDragMoved repeatedly, then onDragDropped, and reset ends the session. onDragMoved works
 * out a target slot from the visible item rects and inserts or moves the entry in ModeAdapter.
 * When a scroll or an item animation is in progress, the latest drag event is stored in
 * lastDragPoint/lastDragData and replayed once it settles.
 */
package com.android.camera.ui.modeedit;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hmdglobal.app.camera.R;

import common.Releasable;
import modeedit.RawCaptureCommand;
import logging.Log2;
import app.camera.util.CameraUtil;
import util.MenuPanel;
import modeedit.ModeModel;
import app.camera.util.RectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * getModeList hands the provider a copy of the adapter's current order, so callers see the
 * arrangement as it was when they asked.
 */
public class MainModeEditListView extends RecyclerView implements ModeListProvider {
    private static final Log2.LogTag logger = new Log2.LogTag("MainEditListView");

    /**
     * Drag points arrive without the status bar offset, so this value is added to their y before
     * any comparison with the screen-space rects below.
     */
    private final int statusBarHeight;
    private final int itemMarginHorizontal;
    /**
     * Width of the strip at each side of the list where a dragged item starts auto-scrolling
     * toward that side.
     */
    private final int draggingEdgeHorizontal;

    /**
     * Screen rect of the whole list, refreshed on every onLayout; every "is the drag inside this
     * list" test is made against it.
     */
    private final Rect layoutRect;
    /**
     * Set by onDragStarted and cleared by reset; while false, canHandleEvent and onDragMoved
     * reject every event.
     */
    private final AtomicBoolean canHandleEvent;
    /**
     * Becomes true after any successful insert, move or removeModeItem, and is never set back to
     * false within this class.
     */
    private final AtomicBoolean modeChanged;
    /**
     * True from the start of an edge auto-scroll until its closeable runs or the scroll is
     * stopped; it keeps a second smoothScrollBy from starting while one is running.
     */
    private final AtomicBoolean autoScrolling;

    private RawCaptureCommand modeEditController;
    private ModeAdapter modeAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Mode index of the entry that currently stands in the adapter for the dragged item, or -1
     * when the dragged mode has no slot in this list.
     */
    private Integer modeIndexUnderDragging = -1;
    /**
     * Set by a long-press in this list: the dragged mode and the adapter position it came from,
     * used to put it back when the drag is rolled back. Both are -1 when the drag started
     * elsewhere.
     */
    private Integer rollbackModeIndex = -1;
    private Integer rollbackPosition = -1;
    private DragInfo lastDragData;
    /**
     * Most recent drag event that was held back because of a scroll or item animation; only this
     * latest one is replayed and earlier ones are dropped.
     */
    private PointF lastDragPoint;
    /**
     * True between onDragStarted and the first onDragMoved; applyDraggingState reads it to choose
     * between the lifted drag look and the hidden placeholder look.
     */
    boolean firstDragLocationEvent = false;

    /**
     * Mode to center on during layout; init sets it to the photo mode, and onLayout clears it to
     * -1 once the centering is done.
     */
    private int scrollToModeIndexWhenLayout = -1;
    /**
     * Callback for the end of an edge auto-scroll; the scroll listener added in init runs it when
     * the list goes idle.
     */
    private Releasable scrollCloseable = null;
    /**
     * Non-null while a replay is waiting for item animations to finish, so that only one listener
     * is registered per wait.
     */
    private ItemAnimator.ItemAnimatorFinishedListener animationFinishedListener;

    /**
     * Reads the pixel sizes once from resources; all three flags start false, so no drag event is
     * accepted until onDragStarted.
     */
    public MainModeEditListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        statusBarHeight = MenuPanel.getStatusBarHeight(context);
        itemMarginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.mode_eidt_list_item_margin_horizontal);
        draggingEdgeHorizontal = context.getResources().getDimensionPixelSize(R.dimen.mode_eidt_dragding_edge_horizontal);
        Log2.i(logger, "STATUS_BAR_HEIGHT = " + statusBarHeight
                + ", ITEM_MARGIN_HORIZONTAL = " + itemMarginHorizontal
                + ", DRAGGING_EDGE_HORIZONTAL = " + draggingEdgeHorizontal);

        layoutRect = new Rect();
        canHandleEvent = new AtomicBoolean(false);
        modeChanged = new AtomicBoolean(false);
        autoScrolling = new AtomicBoolean(false);
    }

    /**
     * Must run before the list is used, because every drag method dereferences modeAdapter and
     * layoutManager, which are created here.
     */
    public void init(RawCaptureCommand controller) {
        Log2.i(logger, "init E");
        modeEditController = controller;

        final List<Integer> modeList = modeEditController.getModeModel()
                .getModeList(ModeModel.ListType.MAIN);
        // An empty or missing MAIN list is treated as fatal, so the adapter never starts with zero
        // entries.
        if (modeList == null || modeList.size() == 0) {
            Log2.e(logger, "mode list is not available");
            throw new RuntimeException("mode list is not available");
        }
        // When a smooth scroll settles, the pending closeable replays the drag point that was held
        // back during an edge auto-scroll.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log2.d(logger, "onScrollStateChanged = " + newState);
                if(newState == SCROLL_STATE_IDLE && scrollCloseable != null) {
                    scrollCloseable.close();
                }
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(layoutManager);

        modeAdapter = new ModeAdapter(getContext());
        modeAdapter.setModes(modeList);
        setAdapter(modeAdapter);
        // Asks the first layout pass to center the photo mode in the list.
        scrollToModeIndexWhenLayout = getContext().getResources().getInteger(R.integer.camera_mode_photo);
        Log2.i(logger, "init X");
    }

    /**
     * Reports whether the user has changed the list since the view was created.
     */
    public boolean isModeChanged() {
        synchronized (modeChanged) {
            return modeChanged.get();
        }
    }

    /**
     * Accepts a point only while a drag is active and the point, shifted down by the status bar
     * height, lies within layoutRect. For example, with a 60 px status bar, a point (300, 500) is
     * tested as (300, 560).
     */
    public boolean canHandleEvent(PointF point) {
        boolean handled;
        synchronized (canHandleEvent) {
            handled = canHandleEvent.get();
        }
        int locationX = -1, locationY = -1;
        if (handled) {
            locationX = (int) point.x;
            locationY = (int) point.y + statusBarHeight;
            handled = layoutRect.contains(locationX, locationY);
            Log2.d(logger, "canHandleEvent, handled = " + handled + ", locationX = " + locationX + ", locationY = " + locationY);
        }
        return handled;
    }

    /**
     * Turns on event handling and marks the next move as the first. If the drag began by
     * long-pressing an item of this list, the long-press has already set modeIndexUnderDragging,
     * so that item's holder is restyled in place with the lifted drag background.
     */
    public void onDragStarted(DragInfo dragData) {
        synchronized (canHandleEvent) {
            canHandleEvent.set(true);
        }
        firstDragLocationEvent = true;

        Log2.d(logger, "onDragStarted: mModeIndexUnderDragging = " + modeIndexUnderDragging
                + ", dragData.modeIndex = " + dragData.modeIndex);
        if (modeIndexUnderDragging != -1 && modeIndexUnderDragging == dragData.modeIndex) {
            int position = modeAdapter.indexOfMode(modeIndexUnderDragging);
            Log2.d(logger, "onDragStarted: position = " + position);
            if (position == -1) {
                return ;
            }
            ModeAdapter.ModeViewHolder viewHolder = (ModeAdapter.ModeViewHolder) findViewHolderForAdapterPosition(position);
            if (viewHolder == null) {
                Log2.e(logger, "onDragStarted: getChildViewRectAt fail, null viewHolder for position: " + position);
                return ;
            }
            // Restyles the holder directly instead of calling notifyItemChanged, so the visible
            // view changes at once without waiting for a rebind.
            modeAdapter.applyDraggingState(viewHolder);
        }
    }

    /**
     * Finishes a drag and returns whether the drop landed inside this list. Inside, the
     * placeholder becomes a normal item. Outside, the list is either restored to its pre-drag
     * state or the dragged entry is dropped, depending on rollback and on where the drag started.
     */
    public boolean onDragDropped(PointF point, DragInfo dragData, boolean rollback) {
        int locationX = (int) point.x;
        // A y of -1 is passed through unchanged rather than shifted by the status bar height.
        int locationY = point.y != -1 ? (int) point.y + statusBarHeight : -1;
        boolean handled =layoutRect.contains(locationX, locationY);

        Log2.d(logger, "onDragDropped, handled = " + handled + ", locationX = " + locationX + ", locationY = " + locationY);
        if (handled) {
            // Clearing modeIndexUnderDragging before notifyItemChanged lets the rebind draw the
            // item with visible text and its normal background.
            if (modeIndexUnderDragging != -1) {
                int position = modeAdapter.indexOfMode(modeIndexUnderDragging);
                Log2.d(logger, "onDragDropped, ModeIndex under dragging = " + modeIndexUnderDragging +
                        ", position = " + position);
                modeIndexUnderDragging = -1;
                if (position != -1) {
                    modeAdapter.notifyItemChanged(position);
                }
            } else {
                // Drop with no slot in the list: at 7 or more entries onDragMoved refused to
                // insert, so the user is told why.
                if (modeAdapter.getItemCount() >= 7) {
                    Log2.w(logger, "onDragDropped, too much items.");
                    modeEditController.showToast(R.string.mode_eidt_msg_too_much_item,
                            Toast.LENGTH_SHORT);
                }
            }
        } else {
            Log2.d(logger, "onDragDropped, mRollbackModeIndex = " + rollbackModeIndex
                    + ", ModeIndex under dragging = " + modeIndexUnderDragging + ", rollback = " + rollback);
            // The drag started in this list. Either the item had already been pulled out when the
            // pointer left, or it still has a placeholder.
            if (rollbackModeIndex != -1) {
                // The entry is no longer in the list: rollback reinserts it at its recorded
                // position, otherwise removeModeItemView finds nothing and returns false.
                if (modeIndexUnderDragging == -1) {
                    if (rollback) {
                        modeAdapter.insertItemToPosition(rollbackModeIndex, rollbackPosition);
                    } else {
                        modeAdapter.removeModeItemView(rollbackModeIndex);
                    }
                } else {
                    // The placeholder is still there: rollback just rebinds it as a normal item,
                    // while a non-rollback drop removes it from this list.
                    if (rollback) {
                        modeIndexUnderDragging = -1;
                        modeAdapter.notifyItemChanged(rollbackPosition);
                    } else {
                        modeAdapter.removeModeItemView(rollbackModeIndex);
                    }
                }
            } else {
                // The drag came from elsewhere: on rollback, any entry that was provisionally
                // inserted for it is taken back out.
                if (modeIndexUnderDragging != -1 && rollback) {
                    modeAdapter.removeModeItemView(modeIndexUnderDragging);
                    modeIndexUnderDragging = -1;
                }
                // The rollback fields are already -1 on this path, so there is nothing to clear.
                return handled;
            }
            rollbackModeIndex = -1;
            rollbackPosition = -1;
        }
        return handled;
    }

    /**
     * Handles one drag step and returns whether the dragged mode has, or keeps, a slot in this
     * list. insideLayout and canRollback come from the caller; the point is used only for hit
     * tests against item rects. Inside the list it finds a target position and inserts or moves
     * the entry. Outside, it either restores the entry taken from this list or removes a
     * provisional one.
     */
    public boolean onDragMoved(PointF point, boolean insideLayout, boolean canRollback, DragInfo dragData) {
        boolean handled;
        synchronized (canHandleEvent) {
            handled = canHandleEvent.get();
        }
        if (!handled) {
            return false;
        }
        // From here on, handled simply mirrors whether the caller reported the point as inside the
        // list.
        handled = insideLayout;

        // Refresh the dragged item once on the first move after the drag started.
        if (firstDragLocationEvent) {
            // The flag is cleared before notifyItemChanged so that the rebind's applyDraggingState
            // switches the dragged item from the lifted look to the hidden placeholder.
            firstDragLocationEvent = false;
            Log2.d(logger, "onDragMoved: mModeIndexUnderDragging = " + modeIndexUnderDragging
                    + ", dragData.modeIndex = " + dragData.modeIndex);
            if (modeIndexUnderDragging != -1 && modeIndexUnderDragging == dragData.modeIndex) {
                int position = modeAdapter.indexOfMode(modeIndexUnderDragging);
                Log2.d(logger, "onDragStarted: position = " + position);
                if (position != -1) {
                    modeAdapter.notifyItemChanged(position);
                }
            }
        }

        int locationX = (int) point.x;
        int locationY = (int) point.y + statusBarHeight;
        boolean result = false;
        if (insideLayout) {
            boolean isAnimating = isAnimating();
            boolean isComputingLayout = isComputingLayout();
            Log2.d(logger, "onDragMoved, isAnimating = " + isAnimating + ", isComputingLayout = " + isComputingLayout);
            // Moving items while the adapter is animating or laying out is deferred: the newest
            // event is stored and the listener replays it afterwards.
            if(isAnimating || isComputingLayout) {
                if (animationFinishedListener == null) {
                    animationFinishedListener = new ItemAnimator.ItemAnimatorFinishedListener() {
                        @Override
                        public void onAnimationsFinished() {
                            PointF ignoreDropPoint = lastDragPoint;
                            DragInfo ignoreDragData = lastDragData;
                            animationFinishedListener = null;
                            lastDragPoint = null;
                            lastDragData = null;
                            if (ignoreDropPoint == null || ignoreDragData == null) {
                                return ;
                            }
                            Log2.d(logger, "onAnimationsFinished, process last ignroed drag event.");
                            onDragMoved(ignoreDropPoint, insideLayout, canRollback, ignoreDragData);
                        }
                    };
                    // ItemAnimator.isRunning with a listener calls it when no animations remain,
                    // so the replay runs as soon as the current animations end. The replay reuses
                    // the insideLayout and canRollback values captured when this listener was
                    // created.
                    getItemAnimator().isRunning(animationFinishedListener);
                }
                lastDragPoint = point;
                lastDragData = dragData;
                return handled;
            } else {
                animationFinishedListener = null;
                lastDragPoint = null;
                lastDragData = null;
            }

            // A fromPosition of -1 means the dragged mode is not yet in this list and would need
            // an insert rather than a move.
            int fromPosition = modeAdapter.indexOfMode(dragData.modeIndex);
            Log2.d(logger, "fromPosition = " + fromPosition);
            if (fromPosition == -1) {
                // Inserts are capped at 7 entries, while moves within the list are always allowed.
                if (modeAdapter.getItemCount() >= 7) {
                    Log2.w(logger, "can't insert anymore, current item count = " + modeAdapter.getItemCount());
                    return false;
                }
            }

            int scrollOffsetX = 0;
            // Near the left edge the offset is minus the current scroll offset, which scrolls back
            // to the start. Near the right edge it is the scroll range minus the current offset.
            // Each side applies only when the list can still scroll that way.
            if (locationX >= layoutRect.left && locationX < (layoutRect.left + draggingEdgeHorizontal)
                    && canScrollHorizontally(-1)) {
                scrollOffsetX = -1 * computeHorizontalScrollOffset();
            } else if (locationX <= layoutRect.right && locationX > (layoutRect.right - draggingEdgeHorizontal)
                    && canScrollHorizontally(1)) {
                scrollOffsetX = computeHorizontalScrollRange()
                        - computeHorizontalScrollOffset();
            }
            boolean isAutoScrollStarted;
            synchronized (autoScrolling) {
                isAutoScrollStarted = autoScrolling.get();
            }
            Log2.d(logger, "isAutoScrollStarted = " + isAutoScrollStarted + ", scrollOffsetX = " + scrollOffsetX);
            if (scrollOffsetX != 0) {
                lastDragPoint = point;
                lastDragData = dragData;
                if (!isAutoScrollStarted) {
                    synchronized (autoScrolling) {
                        autoScrolling.set(true);
                    }
                    // The scroll duration grows with the distance, at 3000 ms per list width. For
                    // example, a 540 px offset in a 1080 px wide list gives 1500 ms.
                    int duration = (int) ((float) Math.abs(scrollOffsetX)
                            / layoutRect.width() * 3000);
                    // Runs when the scroll goes idle: it re-allows auto-scroll and sends the last
                    // stored point back through the edit view's refreshDragState, so the drop
                    // target is recomputed at the new scroll position.
                    scrollCloseable = new Releasable() {
                        @Override
                        public void close() {
                            Log2.d(logger, "Scroll Closable runing E");
                            synchronized (autoScrolling) {
                                autoScrolling.set(false);
                            }
                            PointF ignoreDropPoint = lastDragPoint;
                            DragInfo ignoreDragData = lastDragData;
                            scrollCloseable = null;
                            lastDragPoint = null;
                            lastDragData = null;
                            if (ignoreDropPoint != null && ignoreDragData != null) {
                                Log2.d(logger, "onScrollClosable, process last ignroed drag event.");
                                modeEditController.getModeEditView().refreshDragState(ignoreDropPoint, ignoreDragData);
                            }
                            Log2.d(logger, "Scroll Closable runing X");
                        }
                    };
                    smoothScrollBy(scrollOffsetX, 0,
                            new LinearInterpolator(), duration);
                }
                Log2.d(logger, "return due to scroll horizontal: scrollOffsetX = " + scrollOffsetX);
                // While scrolling, no slot is computed; the result only reports whether the
                // dragged mode is already in the list.
                if (fromPosition != -1) {
                    result = true;
                }
                return result;
            } else {
                if (isAutoScrollStarted) {
                    synchronized (autoScrolling) {
                        autoScrolling.set(false);
                    }
                    // scrollCloseable is cleared before stopScroll, because stopping puts the list
                    // into the idle state and the listener from init would otherwise replay a
                    // stored point.
                    scrollCloseable = null;
                    lastDragPoint = null;
                    lastDragData = null;
                    stopScroll();
                }
            }

            // The target slot is searched only among the visible items, since only they have
            // holders that give a screen rect.
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            int max_position = modeAdapter.getItemCount()-1;
            Log2.d(logger, "firstVisibleItemPosition = " + firstVisibleItemPosition + ", lastVisibleItemPosition = " + lastVisibleItemPosition + ", max_position = " + max_position);
            int firstInsertItemViewWidth = 0, lastInsertItemViewWidth = 0;
            int toPosition = -1;
            for(int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; position++) {
                // Items without a holder yield null and are skipped, so a partly laid out range
                // can leave toPosition at -1.
                Rect outRect = getChildViewRectAt(position);
                if (outRect == null) {
                    continue;
                }
                Log2.d(logger, "position = " + position + ", outRect = " + outRect);
                // The widths of the first and last visible items are kept to size the nudge scroll
                // after an insert or move at the edges.
                if (position == firstVisibleItemPosition) {
                    firstInsertItemViewWidth = outRect.width();
                } else if (position == lastVisibleItemPosition) {
                    lastInsertItemViewWidth = outRect.width();
                }
                // Rects are widened by itemMarginHorizontal, so a point in the gap between two
                // items hits one of them.
                if (outRect.contains(locationX, locationY)) {
                    boolean isConstantMode = modeAdapter.isConstantMode(position);
                    Log2.d(logger, "position = " + position + ", fromPosition = " + fromPosition
                            + ", isConstantMode = " + isConstantMode);
                    // Photo and video are the constant modes. A new item lands beside one of them
                    // only on a side whose neighbour is variable, or at either end of the list;
                    // when both neighbours are constant the hover gives no slot.
                    if (isConstantMode) {
                        if (position == fromPosition) {
                            toPosition = fromPosition;
                        } else if (fromPosition == -1) {
                            if (position == 0) {
                                toPosition = position;
                            } else if (position == max_position) {
                                toPosition = position + 1;
                            } else if (!modeAdapter.isConstantMode(position - 1)) {
                                toPosition = position;
                            } else if (!modeAdapter.isConstantMode(position + 1)) {
                                toPosition = position + 1;
                            } else {
                                toPosition = -1;
                            }
                        } else if (fromPosition < position) {
                            if (position == max_position) {
                                toPosition = position;
                            } else if (!modeAdapter.isConstantMode(position - 1)) {
                                toPosition = position - 1;
                            } else if (!modeAdapter.isConstantMode(position + 1)) {
                                toPosition = position;
                            } else {
                                toPosition = fromPosition;
                            }
                        } else {
                            // Dragging leftward onto a constant item: take its slot at the list
                            // start or after a variable neighbour, go past it if its right
                            // neighbour is variable, and otherwise stay put.
                            if (position == 0 || !modeAdapter.isConstantMode(position - 1)) {
                                toPosition = position;
                            } else if (!modeAdapter.isConstantMode(position + 1)) {
                                toPosition = position + 1;
                            } else {
                                toPosition = fromPosition;
                            }
                        }
                    } else {
                        // Variable item: the half under the point decides the side. For a new
                        // item, the left half inserts before it and the right half after it.
                        if (position == fromPosition) {
                            toPosition = fromPosition;
                        } else if (fromPosition == -1) {
                            if (locationX <= outRect.centerX()) {
                                toPosition = position;
                            } else {
                                toPosition = position + 1;
                            }
                        } else if (fromPosition < position) {
                            // Moving rightward: the item is passed only once the point crosses its
                            // center. For example, dragging from position 1 onto the left half of
                            // item 3 gives position 2.
                            if (locationX > outRect.centerX()) {
                                toPosition = position;
                            } else {
                                toPosition = position - 1;
                            }
                        } else {
                            // Moving leftward: the left half takes the item's slot and the right
                            // half the slot after it.
                            if (locationX <= outRect.centerX()) {
                                toPosition = position;
                            } else {
                                toPosition = position + 1;
                            }
                        }
                    }
                    break;
                }
                // A point in the row but to the left of the first visible item targets its slot,
                // unless it and the item before it are both constant.
                if (position == firstVisibleItemPosition && locationY >= outRect.top && locationY < outRect.bottom
                        && locationX < outRect.left) {
                    boolean canInsert = true;
                    if (modeAdapter.isConstantMode(position) && modeAdapter.isConstantMode(position - 1)) {
                        Log2.d(logger, "can not insert to the left of firstVisibleItemPosition.");
                        canInsert = false;
                    }
                    if (canInsert) {
                        toPosition = position;
                        // If the dragged item sits immediately left of the first visible one, it
                        // keeps its place instead of being moved onto its own neighbour's slot.
                        if (fromPosition != -1 && toPosition == fromPosition + 1) {
                            toPosition = fromPosition;
                        }
                        Log2.d(logger, "insert to the left of firstVisibleItemPosition");
                    } else {
                        toPosition = -1;
                    }
                    break;
                }
                // A point to the right of the last visible item: a new item goes after it, the
                // item's left neighbour keeps its own slot, and any other dragged item takes the
                // item's slot. No slot is given when it and the next item are both constant.
                if (position == lastVisibleItemPosition && locationY >= outRect.top && locationY < outRect.bottom
                        && locationX >= outRect.right) {
                    boolean canInsert = true;
                    if (modeAdapter.isConstantMode(position) && modeAdapter.isConstantMode(position + 1)) {
                        Log2.d(logger, "can not insert to the right of lastVisibleItemPosition.");
                        canInsert = false;
                    }
                    if (canInsert) {
                        if (fromPosition == -1) {
                            toPosition = position + 1;
                        } else if (position == fromPosition - 1) {
                            toPosition = fromPosition;
                        } else {
                            toPosition = position;
                        }
                        Log2.d(logger, "insert to the right of lastVisibleItemPosition");
                    }
                }
            }
            // An item already in the list that found no valid slot stays where it is instead of
            // failing the move.
            if (toPosition == -1 && fromPosition != -1) {
                Log2.d(logger, "toPosition == -1 and fromPosition != -1, set toPosition to fromPosition");
                toPosition = fromPosition;
            }
            Log2.d(logger, "toPosition = " + toPosition);
            if (toPosition == -1) {
                Log2.d(logger, "return false due to toPosition = " + toPosition);
                return false;
            } else if (fromPosition == toPosition) {
                Log2.d(logger, "return true due to fromPosition equal to toPosition");
                return true;
            } else if (fromPosition == -1) {
                // The mode is marked as under dragging before the insert, so the bind triggered by
                // the insert draws it as the hidden placeholder.
                modeIndexUnderDragging = dragData.modeIndex;
                modeAdapter.insertItemToPosition(dragData.modeIndex, toPosition);
                Log2.d(logger, "insertItemToPosition: modeIndex = " + dragData.modeIndex
                        + ", toPosition = " + toPosition);
            } else {
                modeAdapter.moveItemToPosition(fromPosition, toPosition);
                Log2.d(logger, "moveItemToPosition: fromPosition = " + fromPosition
                        + ", toPosition = " + toPosition);
                // When the moved entry is the one picked up from this list, its rollback position
                // follows it, so a later rollback restores the latest placement.
                if (dragData.modeIndex == rollbackModeIndex) {
                    rollbackPosition = toPosition;
                }
            }
            // Targets at either end jump straight there. Other targets at the visible edges are
            // nudged by 75% of the edge item's width; for example, a 200 px first item gives a 150
            // px scroll left.
            if (toPosition == 0
                    || toPosition == (modeAdapter.getItemCount() - 1)) {
                scrollToPosition(toPosition);
            } else if (toPosition == firstVisibleItemPosition
                    && toPosition != fromPosition - 1) {
                int offset = (int) (-1.0 * firstInsertItemViewWidth * 0.75f);
                smoothScrollBy(offset, 0);
            } else if (toPosition == lastVisibleItemPosition + 1) {
                int offset = (int) (lastInsertItemViewWidth * 0.75f);
                smoothScrollBy(offset, 0);
            }
            // Any successful insert or move marks the list as edited.
            synchronized (modeChanged) {
                modeChanged.set(true);
            }
            result = handled;
        } else {
            // getAndSet both reads and clears the flag, so only one caller goes on to stop the
            // scroll.
            boolean isAutoScrollStarted;
            synchronized (autoScrolling) {
                isAutoScrollStarted = autoScrolling.getAndSet(false);
            }
            if (isAutoScrollStarted) {
                scrollCloseable = null;
                lastDragPoint = null;
                lastDragData = null;
                stopScroll();
            }

            // The item picked up from this list is put back at its recorded slot when the pointer
            // leaves and rollback is allowed. handled is false here, so the result is false as
            // well.
            if (rollbackModeIndex != -1 && canRollback) {
                result = handled;
                if (modeIndexUnderDragging == -1) {
                    modeIndexUnderDragging = rollbackModeIndex;
                    modeAdapter.insertItemToPosition(rollbackModeIndex, rollbackPosition);
                }
            } else {
                // Otherwise, any provisional entry for the dragged mode is removed, along with any
                // replay still waiting.
                if (modeIndexUnderDragging != -1) {
                    modeAdapter.removeModeItemView(modeIndexUnderDragging);
                    modeIndexUnderDragging = -1;
                }
                animationFinishedListener = null;
                lastDragPoint = null;
                lastDragData = null;
            }
        }

        return result;
    }

    /**
     * Ends a drag session: new events are rejected first, then any auto-scroll is stopped and all
     * rollback and replay state is dropped. Finally every item is rebound.
     */
    public void reset() {
        // Stop drag behavior immediate
        synchronized (canHandleEvent) {
            canHandleEvent.set(false);
        }

        boolean isAutoScrollStarted;
        synchronized (autoScrolling) {
            isAutoScrollStarted = autoScrolling.getAndSet(false);
        }
        if (isAutoScrollStarted) {
            scrollCloseable = null;
            lastDragPoint = null;
            lastDragData = null;
            stopScroll();
        }

        rollbackModeIndex = -1;
        rollbackPosition = -1;
        animationFinishedListener = null;
        lastDragPoint = null;
        lastDragData = null;
        firstDragLocationEvent = false;

        // The full rebind restyles every holder through applyDraggingState.
        modeAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the adapter's list and drops the controller; drag handlers and the long-press
     * listeners dereference modeEditController afterwards.
     */
    public void release() {
        if (modeAdapter != null) {
            modeAdapter.close();
        }
        modeEditController = null;
    }

    /**
     * Removes the given mode if present and marks the list as edited even when the mode was
     * absent.
     */
    public void removeModeItem(int modeIndex) {
        modeAdapter.removeModeItemView(modeIndex);
        if (!isModeChanged()) {
            modeChanged.set(true);
        }
    }

    /**
     * Builds a new detached item view for the mode, styled with the drag background; it is not one
     * of the list's laid-out children.
     */
    public View getChildViewAt(int modeIndex) {
        return modeAdapter.createItemView(modeIndex);
    }

    /**
     * Returns the on-screen rect of the item at an adapter position, widened by the item margin on
     * both sides, or null when that position has no holder.
     */
    private Rect getChildViewRectAt(int position) {
        ModeAdapter.ModeViewHolder viewHolder = (ModeAdapter.ModeViewHolder) findViewHolderForAdapterPosition(position);
        if (viewHolder == null) {
            Log2.e(logger, "getChildViewRectAt fail, null viewHolder for position: " + position);
            return null;
        }
        View child = viewHolder.itemView;
        if (child == null) {
            Log2.e(logger, "getChildViewRectAt fail, null itemView for position: " + position);
            return null;
        }
        Rect outRect = RectUtils.getViewScreenRect(child);
        outRect.left -= itemMarginHorizontal;
        outRect.right += itemMarginHorizontal;
        return outRect;
    }

    /**
     * Identifies this list as the MAIN one; the same value is put into DragInfo when a drag starts
     * here.
     */
    public ModuleMode getModuleMode() {
        return ModuleMode.MAIN;
    }

    @Override
    public List<Integer> getModeList() {
        return modeAdapter.getModeList();
    }

    /**
     * Refreshes layoutRect on every pass, then centers the mode requested by init.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layoutRect.set(RectUtils.getViewScreenRect(this));
        Log2.i(logger, "onLayout: mLayoutRect = " + layoutRect
                + ", mScrollToModeIndexWhenLayout = "
                + scrollToModeIndexWhenLayout);

        // If the target item has no holder yet, the list jumps a full width toward it and posts
        // another layout pass to look again. Once the item is found, the list scrolls so its
        // center lines up with the list's center, and the request is cleared.
        if (scrollToModeIndexWhenLayout != -1) {
            int position = modeAdapter.indexOfMode(scrollToModeIndexWhenLayout);
            Rect outRect = getChildViewRectAt(position);
            if (outRect == null) {
                if (layoutManager != null) {
                    int firstPosition = layoutManager.findFirstVisibleItemPosition();
                    if (position > layoutManager.findLastVisibleItemPosition()) {
                        scrollBy(layoutRect.width(), 0);
                    } else if (position < firstPosition) {
                        scrollBy(-1 * layoutRect.width(), 0);
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                        }
                    });
                } else {
                    Log2.e(logger, "onLayout: fail to scroll, layout manager is not available.");
                }
            } else {
                Log2.i(logger, "onLayout: scroll to mode index: " + scrollToModeIndexWhenLayout);
                // For example, an item centered at x=900 in a list centered at x=540 gives
                // scrollBy(360, 0).
                scrollBy(outRect.centerX() - layoutRect.centerX(), 0);
                scrollToModeIndexWhenLayout = -1;
            }
        }
    }

    /**
     * Holds the mode indices in display order; list position equals adapter position, and every
     * change is followed by the matching notify call.
     */
    class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.ModeViewHolder> implements Releasable {
        private final List<Integer> modeIndices;
        private final int itemHeight;
        /**
         * Photo and video are the fixed modes: they can't be long-pressed into a drag and are
         * drawn with the constant-item colors.
         */
        private final int videoModeIndex;
        private final int photoModeIndex;

        public ModeAdapter(Context context) {
            modeIndices = new ArrayList<Integer>();
            photoModeIndex = context.getResources().getInteger(R.integer.camera_mode_photo);
            videoModeIndex = context.getResources().getInteger(R.integer.camera_mode_video);
            itemHeight = MainModeEditListView.this.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.mode_eidt_list_item_height);
        }

        public void setModes(List<Integer> modes) {
            modeIndices.clear();
            modeIndices.addAll(modes);
            notifyDataSetChanged();
        }

        /**
         * Returns a copy, so callers can't change the adapter's order behind its notify calls.
         */
        public List<Integer> getModeList() {
            return new ArrayList<Integer>(modeIndices);
        }

        public int indexOfMode(int modeIndex) {
            return modeIndices.indexOf(modeIndex);
        }

        /**
         * Removes by mode index, not by position, and returns false without notifying when the
         * mode is absent.
         */
        public boolean removeModeItemView(int modeIndex) {
            int remove_pos = modeIndices.indexOf(modeIndex);
            if (remove_pos != -1) {
                Log2.i(logger, "removeModeItemView modeIndex:" + modeIndex);
                modeIndices.remove(remove_pos);
                notifyItemRemoved(remove_pos);
                return true;
            }
            return false;
        }

        /**
         * fromPosition is an int, so remove takes the index form and returns the entry at that
         * index. Re-adding at toPosition after the removal gives the same final order that
         * notifyItemMoved describes.
         */
        public void moveItemToPosition(int fromPosition, int toPosition) {
            if (fromPosition==toPosition) return;

            Log2.i(logger, "moveItemToPosition fromPosition:" + fromPosition + " toPosition:" + toPosition);
            int curModeIndex = modeIndices.remove(fromPosition);
            modeIndices.add(toPosition,curModeIndex);
            notifyItemMoved(fromPosition,toPosition);
        }

        /**
         * position must be between 0 and the current size; the list's add throws for anything
         * outside that range.
         */
        public void insertItemToPosition(int modeIndex,int position) {
            Log2.i(logger, "insertItemToPosition modeIndex:" + modeIndex + " toPosition:" + position);
            modeIndices.add(position,modeIndex);
            notifyItemInserted(position);
        }

        /**
         * True when the position holds photo or video. Because indexOf returns -1 for a missing
         * mode, a position of -1 counts as constant whenever either mode is absent.
         */
        public boolean isConstantMode(int position) {
            List list = new ArrayList<Integer>();
            list.add(modeIndices.indexOf(photoModeIndex));
            list.add(modeIndices.indexOf(videoModeIndex));
            return list.contains(position);
        }

        @Override
        public @NonNull
        ModeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same layout, which matches getItemViewType returning 0.
            View view = LayoutInflater.from(MainModeEditListView.this.getContext()).inflate(R.layout.edit_mode_list_item, parent, false);
            return new ModeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ModeViewHolder holder, final int position) {
            Log2.d(logger, "onBindViewHolder: position = " + position + ", holder = " + holder.modeIndex);
            final int modeIndex = modeIndices.get(position);
            String modeDescription = CameraUtil.getModeDescription(modeIndex,
                    MainModeEditListView.this.getContext());
            holder.modeIndex = modeIndex;
            holder.itemText.setText(modeDescription);

            // Only variable modes get a listener that starts a drag; photo and video get one that
            // just shows a toast.
            boolean variable = modeIndex != photoModeIndex && modeIndex != videoModeIndex;
            holder.itemView.setContentDescription(modeDescription);

            if (variable) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The last remaining entry can't be dragged out, which keeps at least one
                        // mode in the MAIN list.
                        if (modeIndices.size() <= 1) {
                            modeEditController.showToast(R.string.mode_eidt_msg_too_less_main_item, 0);
                            return false;
                        }
                        // Moving the visible rect to 0,0 leaves only the width and height of the
                        // visible part, which DragInfo carries with the touch-down point.
                        Rect curRect = new Rect();
                        view.getGlobalVisibleRect(curRect);
                        // Move the rect to the view's local coordinates
                        curRect.offset(-(curRect.left), -(curRect.top));

                        PointF downPoint = holder.itemLayout.getDownPoint();
                        modeEditController.performHapticFeedback();

                        // The rollback slot and the under-drag mark are recorded before startDrag,
                        // so onDragStarted sees this item as already in the list.
                        rollbackModeIndex = modeIndex;
                        rollbackPosition = ModeAdapter.this.modeIndices.indexOf(modeIndex);
                        modeIndexUnderDragging = modeIndex;

                        modeEditController.getModeEditView().startDrag(view,
                                new DragInfo(modeIndex, ModuleMode.MAIN, curRect, downPoint));

                        return true;
                    }
                });
            } else {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        modeEditController.showToast(R.string.mode_eidt_msg_not_moveable_mode, 0);
                        return true;
                    }
                });
            }
            applyDraggingState(holder);
            return ;
        }

        /**
         * Picks the look from two things: constant or variable mode, and the drag state. The
         * dragged item shows the lifted drag background until the first move, then a hidden
         * background with invisible text. Every other item gets its text made visible again,
         * because holders are reused.
         */
        public void applyDraggingState(ModeViewHolder holder) {
            final int modeIndex = holder.modeIndex;
            int textColorResourceId,background;
            Log2.d(logger, "applyToDraggingState: holder.mModeIndex = "
                    + holder.modeIndex + ", mModeIndexUnderDragging = " + modeIndexUnderDragging
                    + ", mFirstDraglocationEvent = " + firstDragLocationEvent);
            boolean variable = modeIndex != photoModeIndex && modeIndex != videoModeIndex;
            if(!variable) {
                textColorResourceId = R.color.mode_eidt_list_contant_item_text_color;
                background = R.drawable.edit_mode_list_contant_item_background;
            } else {
                textColorResourceId = R.color.mode_eidt_list_variable_item_text_color;
                background = R.drawable.edit_mode_list_item_background;
            }
            // The dragged item is matched by mode index, so whichever position it has moved to is
            // styled the same way.
            if (modeIndex == modeIndexUnderDragging) {
                if(firstDragLocationEvent){
                    background = R.drawable.edit_mode_list_item_drag_background;
                }else{
                    holder.itemText.setVisibility(View.INVISIBLE);
                    background = R.drawable.edit_mode_list_item_hidden_background;
                }
            } else {
                holder.itemText.setVisibility(View.VISIBLE);
            }
            holder.itemText.setTextColor(getContext().getColor(textColorResourceId));
            holder.itemView.setBackgroundResource(background);
            return ;
        }

        /**
         * Builds a free-standing view that is measured and laid out by hand, since it is never
         * attached to the list.
         */
        public View createItemView(int modeIndex) {
            String modeDescription = CameraUtil.getModeDescription(modeIndex,
                    MainModeEditListView.this.getContext());
            View child = LayoutInflater.from(MainModeEditListView.this.getContext())
                    .inflate(R.layout.edit_mode_list_item, null, false);
            child.setBackgroundResource(R.drawable.edit_mode_list_item_drag_background);

            TextView itemText= (TextView) child.findViewById(R.id.item_text);
            itemText.setText(modeDescription);
            itemText.setTextColor(getContext().getColor(R.color.mode_eidt_list_variable_item_text_color));
            // A MeasureSpec of 0 is UNSPECIFIED, so the text measures at its natural size.
            itemText.measure(0, 0);
            child.setContentDescription(modeDescription);
            // Width is left unspecified so the view wraps its text, while height is fixed at
            // itemHeight; layout then uses exactly those sizes.
            child.measure(0, MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            child.layout(0, 0, child.getMeasuredWidth(), itemHeight);
            return child;
        }

        @Override
        public int getItemCount() {
            return modeIndices.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Empties the list without a notify call.
         */
        @Override
        public void close() {
            modeIndices.clear();
        }

        /**
         * Caches the row's views and the mode index last bound to it, which applyDraggingState
         * reads.
         */
        public class ModeViewHolder extends ViewHolder {
            int modeIndex = -1;
            TextView itemText;
            View containerView;
            ListItemLayout itemLayout;

            public ModeViewHolder(@NonNull View itemView) {
                super(itemView);
                // itemLayout and containerView refer to the same container view; itemLayout
                // supplies the touch-down point that a long-press puts into DragInfo.
                itemLayout = itemView.findViewById(R.id.container);
                itemText = (TextView) itemView.findViewById(R.id.item_text);
                containerView = itemView.findViewById(R.id.container);
            }

            /**
             * Clears the long-click listener when the holder is finalized.
             */
            @Override
            protected void finalize() throws Throwable {
                itemView.setOnLongClickListener(null);
                super.finalize();
            }
        }
    }
}
