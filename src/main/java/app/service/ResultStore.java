/*
 * Gathers one ConnectionResult per API key and completes a task once the expected number of
 * results has arrived.
 */
package app.service;

import com.google.android.gms.common.api.internal.ApiKey;

import java.util.Map;
import java.util.Set;

public final class ResultStore {
    private com.google.android.gms.tasks.TaskCompletionSource<Map<ApiKey<?>, String>> completion;
    private androidx.collection.ArrayMap<ApiKey<?>, com.google.android.gms.common.ConnectionResult> results;
    private int pendingCount;
    private androidx.collection.ArrayMap<ApiKey<?>, String> errors;
    private boolean failed;

    public final Set<ApiKey<?>> getKeys() {
        return results.keySet();
    }

    public final void recordResult(ApiKey<?> key, com.google.android.gms.common.ConnectionResult result, String error) {
        results.put(key, result);
        errors.put(key, error);
        // The task is settled only when the count reaches exactly zero. If any result was
        // unsuccessful, it fails with an AvailabilityException over all results; otherwise it
        // succeeds with the map of error strings per key. A key recorded twice replaces its
        // entries but still counts twice.
        pendingCount--;
        if(!result.isSuccess()) {
            failed = true;
        }
        if(pendingCount == 0) {
            if(failed) {
                completion.setException(new com.google.android.gms.common.api.AvailabilityException(results));
            } else {
                completion.setResult(errors);
            }
        }
    }
}
