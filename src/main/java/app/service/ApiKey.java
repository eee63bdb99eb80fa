/*
 * Map key naming an API together with its options and a context name. Two keys are equal when all
 * three parts are equal under null-tolerant comparison. The hash of the same three parts is
 * computed once in the constructor and agrees with equals, because all three fields are final.
 */
package app.service;

public final class ApiKey<O extends com.google.android.gms.common.api.Api.ApiOptions> {
    private final String contextName;
    private final com.google.android.gms.common.api.Api<O> api;
    private final O options;
    private final int hash;

    private ApiKey(com.google.android.gms.common.api.Api<O> api, O options, String contextName) {
        this.api = api;
        this.options = options;
        this.contextName = contextName;
        this.hash = com.google.android.gms.common.internal.Objects.hashCode(new Object[]{this.api, this.options, this.contextName});
    }

    public final String getApiName() {
        return this.api.zad(); // Api.getName() in the served library
    }

    /**
     * Each call builds a new instance, so compare keys with equals, not ==.
     */
    public static <O extends com.google.android.gms.common.api.Api.ApiOptions> ApiKey<O> of(com.google.android.gms.common.api.Api<O> api, O options, String contextName) {
        return new ApiKey<O>(api, options, contextName);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ApiKey)) {
            return false;
        }
        ApiKey key = (ApiKey) obj;
        return com.google.android.gms.common.internal.Objects.equal(this.api, key.api)
                && com.google.android.gms.common.internal.Objects.equal(this.options, key.options)
                && com.google.android.gms.common.internal.Objects.equal(this.contextName, key.contextName);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
