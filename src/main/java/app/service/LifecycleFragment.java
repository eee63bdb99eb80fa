/*
 * Host contract for lifecycle callbacks: register and look up callbacks by tag and type, start
 * activities for results, and reach the host activity.
 */
package app.service;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleFragment {

    <T extends LifecycleCallback>T getCallback(String tag, Class<T> cls);

    void addCallback(String tag, LifecycleCallback callback);

    void startActivityForResult(Intent intent, int requestCode);

    Activity getActivity();
}
