package com.android.camera.ui;

/**
 * Runs after the focus moved during a drag. It passes the old and new focus positions to
 * adapter.notifyItemChanged, then calls onOrientationChanged with the new mode id. The new position is read from
 * the listener when this runs, not when it was posted.
 */
class FocusScrollRunnable implements Runnable {

    final int previousPosition;
    final FocusScrollListener listener;

    FocusScrollRunnable(FocusScrollListener focusScrollListener, int prevPosition) {
        this.listener = focusScrollListener;
        previousPosition = prevPosition;
    }

    @Override
    public void run() {
        if (listener.modeListView.adapter != null) {
            if (previousPosition != -1) {
                listener.modeListView.adapter
                        .notifyItemChanged(previousPosition);
            }
            if (listener.lastPosition != -1) {
                listener.modeListView.adapter
                        .notifyItemChanged(listener.lastPosition);
            }
            if (listener.modeListView.modeSwitchListener != null) {
                listener.modeListView.modeSwitchListener.
                        onOrientationChanged(
                                listener.
                                        modeListView.adapter.getModeAt(listener.lastPosition));
            }
        }
    }
}
