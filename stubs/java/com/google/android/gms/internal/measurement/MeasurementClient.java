package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the in-process client of Google's app measurement service (Firebase Analytics),
 * which no registry serves. Nothing leaves the process: events go to the registered listeners,
 * with the default parameters added, while measurement is enabled, and user properties are kept
 * in memory.
 */
public class MeasurementClient {
    /** The number of user properties an app may set. */
    private static final int MAX_USER_PROPERTIES = 25;

    public interface OnEventListener {
        void onEvent(String origin, String name, Bundle params, long timestampMillis);
    }

    private final List<OnEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private final Map<String, List<Bundle>> conditionalProperties = new HashMap<>();
    private volatile Bundle defaultParams = new Bundle();
    private volatile boolean enabled = true;

    public void logEvent(String origin, String name, Bundle params) {
        if (!enabled) {
            return;
        }
        Bundle all = new Bundle(defaultParams);
        if (params != null) {
            all.putAll(params);
        }
        long now = System.currentTimeMillis();
        for (OnEventListener listener : listeners) {
            listener.onEvent(origin, name, all, now);
        }
    }

    public synchronized List<Bundle> getConditionalUserProperties(String name, String origin) {
        List<Bundle> found = conditionalProperties.get(name);
        return found == null ? new ArrayList<>() : new ArrayList<>(found);
    }

    public int getMaxUserProperties(String origin) {
        return MAX_USER_PROPERTIES;
    }

    /** Properties whose names start with prefix; a null prefix gives all of them. */
    public synchronized Map<String, Object> getUserProperties(String origin, String prefix, boolean includeInternal) {
        Map<String, Object> found = new HashMap<>();
        for (Map.Entry<String, Object> e : userProperties.entrySet()) {
            if (prefix == null || e.getKey().startsWith(prefix)) {
                found.put(e.getKey(), e.getValue());
            }
        }
        return found;
    }

    public synchronized void setConditionalUserProperty(String name, String origin, Bundle property) {
        List<Bundle> list = conditionalProperties.get(name);
        if (list == null) {
            list = new ArrayList<>();
            conditionalProperties.put(name, list);
        }
        list.add(property);
        userProperties.put(name, property);
    }

    public void registerOnMeasurementEventListener(OnEventListener listener) {
        listeners.add(listener);
    }

    public void setDefaultEventParameters(Bundle params) {
        defaultParams = params == null ? new Bundle() : new Bundle(params);
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
