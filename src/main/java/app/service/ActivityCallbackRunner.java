/*
 * Brings a late-added LifecycleCallback up to the owner's current lifecycle state by calling its
 * methods in order: onCreate once the state is above 0, then onStart, onResume, onStop and
 * onDestroy at states 2 through 5. The state is read again before each step. onCreate receives the
 * bundle saved under the callback's tag, or null when the owner has no saved state.
 */
package app.service;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 *  按宿主当前的生命周期状态依次补发回调
 */
final class ActivityCallbackRunner implements Runnable {
    final ActivityLifecycleFragment owner;
    final LifecycleCallback callback;
    final String tag;

    ActivityCallbackRunner(ActivityLifecycleFragment owner, LifecycleCallback callback, String tag) {
        this.owner = owner;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public final void run() {
        if (ActivityLifecycleFragment.getLifecycleState(this.owner) > 0) {
            callback.onCreate(ActivityLifecycleFragment.getSavedState(this.owner) != null
                    ? ActivityLifecycleFragment.getSavedState(this.owner).getBundle(tag) : null);
        }
        if (ActivityLifecycleFragment.getLifecycleState(this.owner) >= 2) {
            callback.onStart();
        }
        if (ActivityLifecycleFragment.getLifecycleState(this.owner) >= 3) {
            callback.onResume();
        }
        if (ActivityLifecycleFragment.getLifecycleState(this.owner) >= 4) {
            callback.onStop();
        }
        if (ActivityLifecycleFragment.getLifecycleState(this.owner) >= 5) {
            callback.onDestroy();
        }
    }
}
