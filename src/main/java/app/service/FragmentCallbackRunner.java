package app.service;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 *  按宿主当前的生命周期状态依次补发回调
 */
final class FragmentCallbackRunner implements Runnable {
    final CommandDispatcher owner;
    final LifecycleCallback callback;
    final String tag;

    FragmentCallbackRunner(CommandDispatcher owner, LifecycleCallback callback, String tag) {
        this.owner = owner;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public final void run() {
        // Same replay as for an activity. Steps run in order for each state reached, the state is
        // re-read at every step, and onCreate gets the saved bundle under tag, or null.
        if (CommandDispatcher.getLifecycleState(this.owner) > 0) {
            callback.onCreate(CommandDispatcher.getSavedState(this.owner) != null
                    ? CommandDispatcher.getSavedState(this.owner).getBundle(tag) : null);
        }
        if (CommandDispatcher.getLifecycleState(this.owner) >= 2) {
            callback.onStart();
        }
        if (CommandDispatcher.getLifecycleState(this.owner) >= 3) {
            callback.onResume();
        }
        if (CommandDispatcher.getLifecycleState(this.owner) >= 4) {
            callback.onStop();
        }
        if (CommandDispatcher.getLifecycleState(this.owner) >= 5) {
            callback.onDestroy();
        }
    }
}
