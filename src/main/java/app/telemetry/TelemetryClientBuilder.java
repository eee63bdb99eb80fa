/*
 * Turns the connection arguments of the Api framework into a TelemetryServiceClient, the client
 * typed with TelemetryLoggingOptions.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Makes the service client when the telemetry API connects.
 */
final class TelemetryClientBuilder extends Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions> {
    @Override
    public TelemetryServiceClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
            TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener onConnectionFailedListener) {
        // Every argument is passed through unchanged, so the looper, client settings, options and
        // both listeners given here are the ones the client gets; each call makes a new client.
        return new TelemetryServiceClient(context, looper, clientSettings, options, connectionCallbacks,
                onConnectionFailedListener);
    }
}
