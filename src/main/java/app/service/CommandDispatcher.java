/*
 * Holds LifecycleCallback objects under string tags and relays each lifecycle hook of this support
 * fragment to every one of them, calling super first and then setting lifecycleState before the
 * loop. onActivityResult is relayed without changing the state. Each callback's saved state
 * travels as its own Bundle, stored under its tag by onSaveInstanceState and read back under the
 * same tag by onCreate. Once onCreate has run, addCallback also posts a FragmentCallbackRunner to
 * the main looper; the static getters let code in this package read the state and the Bundle given
 * to onCreate.
 */
package app.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.Collections;
import java.util.Map;

/**
 * Headless support fragment that gives the registered callbacks the lifecycle of its host. The state is
 * 0 before onCreate, then 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed. A callback added
 * late gets the steps already passed replayed on the main thread.
 */
public final class CommandDispatcher extends androidx.fragment.app.Fragment implements LifecycleFragment {
    private final Map<String, LifecycleCallback> callbacks =
            Collections.synchronizedMap(new androidx.collection.ArrayMap<String, LifecycleCallback>());
    private int lifecycleState = 0;
    private Bundle savedState;

    static int getLifecycleState(CommandDispatcher fragment) {
        return fragment.lifecycleState;
    }

    static Bundle getSavedState(CommandDispatcher fragment) {
        return fragment.savedState;
    }

    @Override
    public <T extends LifecycleCallback> T getCallback(String tag, Class<T> cls) {
        // An absent tag yields null; a stored callback that is not a cls throws
        // ClassCastException.
        return cls.cast(callbacks.get(tag));
    }

    @Override
    public void addCallback(String tag, LifecycleCallback callback) {
        // Duplicates are refused before anything is stored, leaving the earlier callback in place.
        if (callbacks.containsKey(tag)) {
            throw new IllegalArgumentException("LifecycleCallback with tag " + tag + " already added to this fragment.");
        }
        callbacks.put(tag, callback);
        // Zero means onCreate has not run yet, so nothing is replayed; the callback simply
        // receives the hooks as they come.
        if (lifecycleState > 0) {
            new Handler(Looper.getMainLooper()).post(new FragmentCallbackRunner(this, callback, tag));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleState = 1;
        savedState = savedInstanceState;
        for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
            entry.getValue().onCreate(savedInstanceState != null ? savedInstanceState.getBundle(entry.getKey()) : null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleState = 2;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleState = 3;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
            // A fresh Bundle per callback keeps their keys apart; onCreate later looks it up by
            // the same tag, and gets null if none was saved.
            Bundle bundle = new Bundle();
            entry.getValue().onSaveInstanceState(bundle);
            outState.putBundle(entry.getKey(), bundle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleState = 4;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleState = 5;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onDestroy();
        }
    }
}
