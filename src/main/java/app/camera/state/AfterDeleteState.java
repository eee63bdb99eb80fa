/*
 * Terminal state entered when a result is discarded. On entry it marks the activity's result as
 * cancelled and finishes the activity. It registers no event handlers and releases no holders, so
 * it only reads the context once in enter().
 */
package app.camera.state;

import android.app.Activity;

import com.google.common.base.Optional;

import app.camera.module.CameraContext;
import app.camera.statemachine.BaseState;
import app.camera.statemachine.StateContext;
import lifecycle.ComponentHolder;
import logging.Log2;

/**
 * The capture was discarded: the intent is answered as cancelled and the activity finishes.
 */
public final class AfterDeleteState extends BaseState {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("StateCancel");

    private final ComponentHolder<CameraContext> contextHolder;

    private AfterDeleteState(StateContext previousState, ComponentHolder<CameraContext> contextHolder) {
        super(previousState);
        this.contextHolder = contextHolder;
    }

    public static AfterDeleteState create(StateContext previousState,
                                          ComponentHolder<CameraContext> contextHolder) {
        return new AfterDeleteState(previousState, contextHolder);
    }

    @Override
    public Optional<StateContext> enter() {
        Log2.debug(LOG_TAG, "capture discarded, finishing");
        // The activity is reached through the context's legacy store.
        Activity activity = contextHolder.get().getLegacyStore().getActivity();
        // The result is set before finish() so the caller receives cancelled.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
        return StateContext.CONTINUE;
    }
}
