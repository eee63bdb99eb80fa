package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stands in for Firebase Analytics, which no registry serves. Events are not sent anywhere: while
 * collection is enabled each logged event is written to the log under the tag "FA".
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, "event " + name + " " + params);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
