/*
 * Root of the mode-edit screen. It sends the reset and save buttons to the controller and runs
 * dragging a mode item between the main list and the "more" grid. startDrag builds one drag shadow
 * for each of the two places the item can appear. It then installs a drag listener and starts the
 * platform drag. Location events go to both child views, and the shadow is swapped whenever the
 * hovered area changes. When the drag ends, duplicates are resolved, both views are reset, and
 * stopDrag closes the drag session, clearing dragInfo, the hover and drag modes, the shadows and
 * the listener. pause and close cancel a running drag before stopping it.
 */
package com.android.camera.ui.modeedit;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import modeedit.ModeEditView;
import modeedit.RawCaptureCommand;

import logging.Log2;


import common.Releasable;

public class ModeEditRootView extends FrameLayout
        implements ModeEditView {
    private final Log2.LogTag logger =
            new Log2.LogTag("ModeEditRootView");
    private RawCaptureCommand controller;
    private MainModeEditListView mainListView;
    private MoreModeEditGridView moreGridView;

    private DragInfo dragInfo;
    /**
     * dragMode is the area whose shadow is currently shown. hoverMode is the area under the
     * pointer, or null when the pointer is over neither.
     */
    private ModuleMode dragMode = null;
    private ModuleMode hoverMode = null;
    /**
     * dragging is true from startDrag until the first stopDrag. exited records whether the last
     * enter/exit event for this view was an exit.
     */
    private final AtomicBoolean dragging = new AtomicBoolean(false);
    private final AtomicBoolean exited = new AtomicBoolean(false);
    /**
     * Holds one shadow per ModuleMode, so a hover change can switch shadows without building new
     * ones.
     */
    private final HashMap<ModuleMode, ModeEditDragShadow> shadowBuilders = new HashMap<>();
    private Releasable dragSession;

    public ModeEditRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainListView = (MainModeEditListView) findViewById(R.id.main_mode_edit_list_view);
        moreGridView = (MoreModeEditGridView) findViewById(R.id.more_mode_edit_grid_view);
        findViewById(R.id.mode_edit_reset).setOnClickListener(v -> {
            if (controller != null) {
                controller.onResetToDefault();
            }
        });
        findViewById(R.id.mode_edit_save).setOnClickListener(v -> {
            if (controller != null) {
                controller.onSaveEdit();
            }
        });
    }

    public void setController(RawCaptureCommand controller) {
        this.controller = controller;
    }

    @Override
    public void pause() {
        Log2.d(logger,"pause");
        // The cancel must come first: it reads the dragging flag and dragInfo, and stopDrag clears
        // both.
        cancelDrag();
        stopDrag();
    }

    @Override
    public void close() {
        Log2.d(logger,"close");
        cancelDrag();
        stopDrag();
        controller = null;
    }

    @Override
    public void startDrag(final View selectedView, final DragInfo info) {
        Log2.d(logger,"startDrag, modeIndex = " + info.modeIndex + ", Module Mode = " + info.moduleMode);
        // Without a controller no mode presenter is available to find the item views, so no drag
        // starts.
        if (controller == null) {
            Log2.e(logger, "ignore startDrag, controller is not available.");
            return;
        }
        synchronized (dragging) {
            dragging.set(true);
        }
        synchronized (exited) {
            exited.set(false);
        }

        dragInfo = info;
        hoverMode = dragMode = info.moduleMode;

        final Pair<ModuleMode, View> mainViewPair =
                controller.getModePresenter().findMainItem(info.modeIndex, info.moduleMode);
        final Pair<ModuleMode, View> moreViewPair =
                controller.getModePresenter().findMoreItem(info.modeIndex, info.moduleMode);

        List<Integer> iconSizeList = new ArrayList<>();
        iconSizeList.add(mainViewPair.second.getWidth());
        iconSizeList.add(mainViewPair.second.getHeight());
        iconSizeList.add(moreViewPair.second.getWidth());
        iconSizeList.add(moreViewPair.second.getHeight());
        // The larger of the two items' dimensions becomes the common shadow size, so both shadows
        // match. Main 120x100 and more 90x90 give 120.
        int shadowIconSize = Collections.max(iconSizeList);
        iconSizeList.clear();
        PointF touchPointRatio;
        // The touch point is stored as a fraction of the item bounds. A touch at (30,40) in 60x80
        // bounds gives (0.5,0.5), so the grab spot keeps its relative place on either shadow.
        touchPointRatio = new PointF(info.touchPoint.x / info.bounds.width(),
                info.touchPoint.y / info.bounds.height());
        ModeEditDragShadow shadowBuilder = new ModeEditDragShadow(mainViewPair.second,
                shadowIconSize,
                true,
                touchPointRatio,
                new Point(),
                mainViewPair.first == ModuleMode.MAIN ? 1.2f : 1.1f);
        shadowBuilders.put(mainViewPair.first, shadowBuilder);
        // The second shadow gets the first shadow's offset, so switching shadows during the drag
        // keeps the same anchoring. The scale is 1.2 for a MAIN item and 1.1 for any other.
        shadowBuilders.put(moreViewPair.first, new ModeEditDragShadow(moreViewPair.second,
                shadowIconSize,
                false,
                touchPointRatio,
                shadowBuilder.getOffset(),
                moreViewPair.first == ModuleMode.MAIN ? 1.2f : 1.1f));

        // Set drag listener
        setOnDragListener(new OnDragListener() {
            // This flag belongs to this listener instance. It makes the first location event log
            // the hover area even when hoverMode already matches.
            boolean firstEvent = true;

            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        Log2.d(logger, "ACTION_DRAG_STARTED, modeIndex = " + info.modeIndex);
                        mainListView.onDragStarted(dragInfo);
                        moreGridView.onDragStarted(dragInfo);
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        Log2.d(logger, "ACTION_DRAG_ENTERED, modeIndex = " + info.modeIndex);
                        synchronized(exited) {
                            exited.set(false);
                        }
                        break;

                    case DragEvent.ACTION_DRAG_LOCATION:
                        PointF startOffset = new PointF(event.getX(), event.getY());

                        boolean isMain = mainListView.canHandleEvent(startOffset);
                        boolean isMore = moreGridView.canHandleEvent(startOffset);
                        // The pointer counts as outside only when neither view can handle it. Both
                        // views are still told about the move so each can update its own state.
                        boolean isOutside = (!isMain && !isMore);

                        boolean mHoverOnMain = mainListView.onDragMoved(startOffset, isMain, isOutside, dragInfo);
                        boolean mHoverOnGrid = moreGridView.onDragMoved(startOffset, isMore, isOutside, dragInfo);

                        boolean shouldUpdateDragShadow = false;

                        // If both views report a hover, the main list takes precedence over the
                        // grid.
                        if (mHoverOnMain) {
                            if (hoverMode != ModuleMode.MAIN || firstEvent) {
                                hoverMode = ModuleMode.MAIN;
                                Log2.d(logger, "ACTION_DRAG_LOCATION - Hover on Main List, modeIndex = " + info.modeIndex);
                            }
                            if (dragMode != hoverMode) {
                                dragMode = hoverMode;
                                shouldUpdateDragShadow = true;
                            }
                        } else if (mHoverOnGrid) {
                            if(hoverMode != ModuleMode.MORE || firstEvent) {
                                hoverMode = ModuleMode.MORE;
                                Log2.d(logger, "ACTION_DRAG_LOCATION - Hover on More Grid, modeIndex = " + info.modeIndex);
                            }
                            if (dragMode != hoverMode) {
                                dragMode = hoverMode;
                                shouldUpdateDragShadow = true;
                            }
                        } else {
                            if (hoverMode != null) {
                                hoverMode = null;
                                Log2.d(logger, "ACTION_DRAG_LOCATION - Hover on Nothing, modeIndex = " + info.modeIndex);
                            }

                            // Over neither area, the shadow goes back to the mode the drag started
                            // from.
                            if (dragMode != dragInfo.moduleMode) {
                                dragMode = dragInfo.moduleMode;
                                shouldUpdateDragShadow = true;
                            }
                        }

                        // The shadow is replaced only when dragMode actually changes, not on every
                        // move.
                        if (shouldUpdateDragShadow) {
                            updateDragShadow(shadowBuilders.get(dragMode));
                        }

                        if (firstEvent) {
                            Log2.d(logger, "ACTION_DRAG_LOCATION - First drag location event, modeIndex = " + info.modeIndex);
                            firstEvent = false;
                        }
                        break;

                    case DragEvent.ACTION_DROP:
                        boolean dropOnMain = mainListView.onDragDropped(
                                new PointF(event.getX(), event.getY()), dragInfo, hoverMode == null);
                        boolean dropOnMore = moreGridView.onDragDropped(
                                new PointF(event.getX(), event.getY()), dragInfo, hoverMode == null);

                        Log2.d(logger, "ACTION_DROP, " + (dropOnMain?"Drop on Main List":
                                (dropOnMore?"Drop on More Grid":"Drop on Nothing")) + ", modeIndex = " + info.modeIndex);
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        Log2.d(logger, "ACTION_DRAG_EXITED, modeIndex = " + info.modeIndex);
                        synchronized(exited) {
                            exited.set(true);
                        }
                        break;

                    case DragEvent.ACTION_DRAG_ENDED:
                        Log2.d(logger, "ACTION_DRAG_ENDED, modeIndex = " + info.modeIndex);
                        boolean wasExited;
                        synchronized (exited) {
                            wasExited = exited.getAndSet(false);
                        }
                        // A drag that left this view last gets no ACTION_DROP here, so its end
                        // position is handled as the drop instead.
                        if (wasExited) {
                            boolean onMain = mainListView.onDragDropped(
                                    new PointF(event.getX(), event.getY()), dragInfo, hoverMode == null);
                            boolean onMore = moreGridView.onDragDropped(
                                    new PointF(event.getX(), event.getY()), dragInfo, hoverMode == null);

                            Log2.d(logger, "ACTION_DRAG_ENDED, " + (onMain?"Drop on Main List":
                                    (onMore?"Drop on More Grid":"Drop on Nothing")) + ", modeIndex = " + info.modeIndex);
                        }
                        // The duplicate cleanup and the view resets run after the drop has been
                        // handled, and stopDrag comes last because the session close nulls
                        // dragInfo.
                        relocateModule(info.moduleMode, info.modeIndex);
                        mainListView.reset();
                        moreGridView.reset();

                        stopDrag();
                        break;
                }
                return true;
            }
        });

        // The session is closed by stopDrag. It drops the drag state, closes and clears every
        // shadow, and removes this listener.
        dragSession = new Releasable() {
            @Override
            public void close() {
                dragInfo = null;
                hoverMode = null;
                dragMode = null;
                if (shadowBuilders != null) {
                    for (Releasable builder : shadowBuilders.values()) {
                        builder.close();
                    }
                    shadowBuilders.clear();
                }
                setOnDragListener(null);
            }
        };

        // The platform drag starts with the shadow of the item's own area, without clip data or
        // flags.
        startDragAndDrop(null, shadowBuilders.get(mainViewPair.first), null, 0);
    }

    private void relocateModule(ModuleMode moduleMode, int modeIndex) {
        boolean containMain = mainListView.getModeList().contains(modeIndex);
        boolean containMore = moreGridView.getModeList().contains(modeIndex);

        Log2.d(logger, "containMain:" + containMain + " containMore:" + containMore + " moduleMode:" + moduleMode);
        // Only an item that ends up in both areas is changed, and it stays where the drag began. A
        // drag from MAIN keeps the main-list copy and removes the grid copy, and any other source
        // keeps the grid copy.
        if (containMain && containMore) {
            if (moduleMode == ModuleMode.MAIN) {
                moreGridView.removeModeAt(modeIndex);
            } else {
                mainListView.removeModeItem(modeIndex);
            }
        }
    }

    /**
     * Runs the same hover and shadow logic as a location event, but for a point supplied by the
     * caller. For the fallback mode it reads the field this.dragInfo, which startDrag sets and the
     * session close clears.
     */
    @Override
    public void refreshDragState(PointF point, DragInfo dragInfo) {
        boolean isMain = mainListView.canHandleEvent(point);
        boolean isMore = moreGridView.canHandleEvent(point);
        boolean isOutside = (!isMain && !isMore);

        boolean mHoverOnMain = mainListView.onDragMoved(point, isMain, isOutside, dragInfo);
        boolean mHoverOnGrid = moreGridView.onDragMoved(point, isMore, isOutside, dragInfo);

        boolean shouldUpdateDragShadow = false;
        if (mHoverOnMain) {
            if (hoverMode != ModuleMode.MAIN) {
                hoverMode = ModuleMode.MAIN;
                Log2.d(logger, "refreshDragState - Hover on Main List, modeIndex = " + dragInfo.modeIndex);
            }
            if (dragMode != hoverMode) {
                dragMode = hoverMode;
                shouldUpdateDragShadow = true;
            }
        } else if (mHoverOnGrid) {
            if(hoverMode != ModuleMode.MORE) {
                hoverMode = ModuleMode.MORE;
                Log2.d(logger, "refreshDragState - Hover on More Grid, modeIndex = " + dragInfo.modeIndex);
            }
            if (dragMode != hoverMode) {
                dragMode = hoverMode;
                shouldUpdateDragShadow = true;
            }
        } else {
            if (hoverMode != null) {
                hoverMode = null;
                Log2.d(logger, "refreshDragState - Hover on Nothing, modeIndex = " + dragInfo.modeIndex);
            }

            if (dragMode != this.dragInfo.moduleMode) {
                dragMode = this.dragInfo.moduleMode;
                shouldUpdateDragShadow = true;
            }
        }
        if (shouldUpdateDragShadow) {
            updateDragShadow(shadowBuilders.get(dragMode));
        }
    }

    private void cancelDrag() {
        boolean wasDragging;
        synchronized (dragging) {
            wasDragging = dragging.get();
        }
        // Nothing is cancelled unless a drag is active.
        if (wasDragging) {
            try {
                Log2.d(logger,"try cancelDragAndDrop E");
                cancelDragAndDrop();
                Log2.d(logger,"try cancelDragAndDrop X");
            } catch (Exception e) {
                // ignore the exception thrown on cancel
                Log2.e(logger, "try cancelDragAndDrop error: " + e);
            }

            // Both views are told the drop fell on nothing at (-1,-1), so neither keeps its drag
            // state. The dragging flag is left set for stopDrag to clear.
            mainListView.onDragDropped(new PointF(-1, -1), dragInfo, true);
            moreGridView.onDragDropped(new PointF(-1, -1), dragInfo, true);
        }
    }

    public void stopDrag() {
        final boolean dragging;
        synchronized (this.dragging) {
            // getAndSet lets only one caller close the session, even when the drag end and pause
            // or close both call stopDrag.
            dragging = this.dragging.getAndSet(false);
        }

        if (dragging) {
            Log2.d(logger,"stopDrag E");
            if (dragSession != null) {
                dragSession.close();
                dragSession = null;
            }
            Log2.d(logger,"stopDrag X");
        }
    }
}
