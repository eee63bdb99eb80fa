/*
 * Tracks which mode item sits under the list's center while the user drags the list, and commits
 * that item as the selected mode when scrolling stops. A drag start seeds lastPosition and
 * lastMode from the current selection. Each scroll step checks whether that item still covers the
 * center; if not, it searches outward for the item that does, updates the list's focusPosition and
 * posts a FocusScrollRunnable to redraw both items. Settling after a fling keeps dragging true, so
 * focus keeps moving until the idle state, where applyMode receives the last focused mode and
 * position.
 */
package com.android.camera.ui;

import android.content.res.Configuration;
import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import app.camera.util.FirebaseUtil;

class FocusScrollListener extends RecyclerView.OnScrollListener {
    final ModeListView modeListView;
    /**
     * Position of the item last found under the center. FocusScrollRunnable reads it when it runs,
     * so it may already hold a newer value than when the runnable was posted.
     */
    int lastPosition;
    private int lastMode;

    FocusScrollListener(ModeListView modeListView) {
        this.modeListView = modeListView;
    }

    private void onFocusPositionChanged(final int previousPosition, int focusPosition) {
        if (!modeListView.dragging) {
            return;
        }
        // Skipped while layout is being computed. lastPosition stays unchanged, so the next
        // onScrolled call searches again from the old item.
        if (modeListView.isComputingLayout()) {
            Log2.warn(ModeListView.log, "onFocusPositionChanged ignore, isComputingLayout = true");
            return;
        }
        ModeListView.ModeListAdapter.ModeViewHolder item =
                (ModeListView.ModeListAdapter.ModeViewHolder)
                        modeListView.findViewHolderForAdapterPosition(focusPosition);
        if (item == null) {
            Log2.warn(ModeListView.log, "onFocusPositionChanged ignore, focusPosition: "
                    + focusPosition + " ViewHolder is null");
            return;
        }
        lastPosition = item.position;
        lastMode = item.mode;
        modeListView.focusPosition = lastPosition;
        modeListView.post(new FocusScrollRunnable(this, previousPosition));
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                if (modeListView.dragging) {
                    modeListView.dragging = false;
                    if (lastMode == modeListView.getResources().getInteger(R.integer.camera_mode_flash_shot) && modeListView.selectedMode != lastMode) {
                        FirebaseUtil.reportEntryPoint("mode_switch");
                    }
                    modeListView.applyMode(lastMode, lastPosition);
                }
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                modeListView.dragging = true;
                // Seeding from the selection means a drag that never moves the focus ends with
                // applyMode on the already selected position, which only scrolls back to it.
                lastMode = modeListView.selectedMode;
                lastPosition = modeListView.selectedPosition;
                break;
            // Settling, as after a fling, leaves dragging set, so focus tracking continues until
            // the idle state.
            default:
                break;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (modeListView.dragging) {
            Rect rect = modeListView.getChildRect(lastPosition);
            if (rect == null) {
                return;
            }
            boolean isVertical = modeListView.orientation == Configuration.ORIENTATION_LANDSCAPE;

            if (!rect.contains(modeListView.centerX, modeListView.centerY)) {
                int pos = lastPosition;
                // Forward means the old item has passed before the center, for example right edge
                // 500 with centerX 540 in a horizontal list, so the new item has a higher
                // position.
                boolean isScrollForward = !isVertical && rect.right < modeListView.centerX || isVertical && rect.bottom < modeListView.centerY;
                boolean isScrollBackward = !isVertical && rect.left > modeListView.centerX || isVertical && rect.top > modeListView.centerY;
                if (isScrollForward) {
                    pos++;
                    while (pos < modeListView.adapter.getItemCount()) {
                        rect = modeListView.getChildRect(pos);
                        // Items with no bound view give null and are stepped over. If no item
                        // covers the center, for example when the center falls in a gap, focus
                        // stays where it was.
                        if (rect != null && rect.contains(modeListView.centerX, modeListView.centerY)) {
                            onFocusPositionChanged(lastPosition, pos);
                            break;
                        }
                        pos++;
                    }
                } else if (isScrollBackward) {
                    pos--;
                    while (pos >= 0) {
                        rect = modeListView.getChildRect(pos);
                        if (rect != null && rect.contains(modeListView.centerX, modeListView.centerY)) {
                            onFocusPositionChanged(lastPosition, pos);
                            break;
                        }
                        pos--;
                    }
                }
            }
        }
    }
}
