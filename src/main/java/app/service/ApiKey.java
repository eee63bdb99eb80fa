package app.service;

public final class ApiKey<O extends x5.a_2.d_2> {
    private final String contextName;
    private final x5.a_2<O> api;
    private final O options;
    /**
     * Computed once from the same three fields that equals compares, so hashCode stays consistent
     * with equals. All three fields are final.
     */
    private final int hash;

    private ApiKey(x5.a_2<O> api, O options, String contextName) {
        this.api = api;
        this.options = options;
        this.contextName = contextName;
        this.hash = z5.o_2.b(new Object[]{this.api, this.options, this.contextName});
    }

    public final String getApiName() {
        return this.api.b();
    }

    public static <O extends x5.a_2.d_2> ApiKey<O> of(x5.a_2<O> api, O options, String contextName) {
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
        // The raw instanceof check means the type parameter O plays no part in equality.
        if (!(obj instanceof ApiKey)) {
            return false;
        }
        ApiKey key = (ApiKey) obj;
        return z5.o_2.a(this.api, key.api)
                && z5.o_2.a(this.options, key.options)
                && z5.o_2.a(this.contextName, key.contextName);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
