package app.features;

import com.google.android.gms.common.Feature;

/**
 * The Play services features the telemetry client asks the service for.
 */
public final class ClientFeatures {
    public static final Feature TELEMETRY_FEATURE = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] FEATURES = {TELEMETRY_FEATURE};

    private ClientFeatures() {
    }
}
