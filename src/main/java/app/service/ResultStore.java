package app.service;

import java.util.Map;
import java.util.Set;

public final class ResultStore {
    private u6.m_2<Map<ApiKey<?>, String>> completion;
    private r.a_2<ApiKey<?>, w5.b_2> results;
    private int pendingCount;
    private r.a_2<ApiKey<?>, String> errors;
    private boolean failed;

    public final Set<ApiKey<?>> getKeys() {
        return results.keySet();
    }

    /**
     * Each call counts one result down. When pendingCount reaches 0, completion gets all results
     * if any failed, otherwise the errors map. A repeated key overwrites the earlier entry but
     * still counts.
     */
    public final void recordResult(ApiKey<?> key, w5.b_2 result, String error) {
        results.put(key, result);
        errors.put(key, error);
        pendingCount--;
        if(!result.r()) {
            failed = true;
        }
        if(pendingCount == 0) {
            if(failed) {
                completion.b(new x5.c_2(results));
            } else {
                completion.c(errors);
            }
        }
    }
}
