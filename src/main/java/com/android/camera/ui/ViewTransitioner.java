package com.android.camera.ui;

import android.view.View;

/**
 * Collects views to fade out, fade in or hide in one UI transition, each with an optional action
 * to run when its part of the transition ends.
 */
public interface ViewTransitioner {
    void fadeIn(View byView, Runnable endAction);

    void fadeInAll(View[] byView, Runnable endAction);

    void fadeOut(View fromView, Runnable endAction);

    void fadeOutAll(View[] fromView, Runnable endAction);

    void hide(View byView, Runnable endAction);

    void addPendingAction(Runnable action);
}
