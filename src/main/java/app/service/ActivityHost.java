/*
 * Wraps a non-null Activity and exposes it as a plain Activity or, when it is one, as an androidx
 * FragmentActivity; the Preconditions check throws on null.
 */
package app.service;

import android.app.Activity;

public class ActivityHost {
    private final Object host;

    public ActivityHost(Activity activity) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(activity, "Activity must not be null");
        this.host = activity;
    }

    public final Activity getActivity() {
        return (Activity) this.host;
    }

    /**
     * Throws ClassCastException unless isSupportFragment returns true, so check that first.
     */
    public final androidx.fragment.app.FragmentActivity getSupportFragment() {
        return (androidx.fragment.app.FragmentActivity) this.host;
    }

    public final boolean isActivity() {
        return this.host instanceof Activity;
    }

    public final boolean isSupportFragment() {
        return this.host instanceof androidx.fragment.app.FragmentActivity;
    }
}
