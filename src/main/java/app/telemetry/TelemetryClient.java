/*
 * Sends TelemetryData to the Play services client telemetry service through the GoogleApi
 * framework. The static API ties CLIENT_BUILDER and CLIENT_KEY together so the framework can
 * create and key a TelemetryServiceClient connection, and log wraps each request in a
 * TelemetryRequestCall that runs against that connection.
 */
package app.telemetry;

import android.content.Context;

import app.features.ClientFeatures;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {

    public static final int DEFAULT_FLAGS = 0;

    private static final Api.ClientKey<TelemetryServiceClient> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions>
            CLIENT_BUILDER = new TelemetryClientBuilder();

    private static final Api<TelemetryLoggingOptions> API = new Api<>("ClientTelemetry.API", CLIENT_BUILDER,
            CLIENT_KEY);

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData telemetryRequest) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        // The call requires the telemetry feature and does not try to resolve it automatically
        // when the connected service lacks it.
        builder.setFeatures(ClientFeatures.TELEMETRY_FEATURE);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRequestCall(telemetryRequest));
        // Returns the framework's Task for the call, which TelemetryRequestCall completes with a
        // null result.
        return doBestEffortWrite(builder.build());
    }
}
