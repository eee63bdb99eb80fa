/*
 * Connection client that binds to the Play services client telemetry service and hands back a
 * TelemetryServiceProxy for calls. The framework creates it through TelemetryClient's API, sends
 * the logging options as extra arguments of the service request, and uses the start action and
 * descriptor strings to find and identify the service.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.features.ClientFeatures;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

public final class TelemetryServiceClient extends GmsClient {
    private final TelemetryLoggingOptions options;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings,
            TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, onConnectionFailedListener);
        this.options = options;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // Sends the options given at construction along with the service request.
        return this.options.zaa(); // TelemetryLoggingOptions.toBundle() in the served library
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields no interface rather than a proxy wrapping null.
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder
                .queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // If the binder is local and already implements the proxy type it is reused; otherwise a
        // new proxy wraps the remote binder. The descriptor string here must match
        // getServiceDescriptor.
        if (localInterface instanceof TelemetryServiceProxy) {
            return (TelemetryServiceProxy) localInterface;
        }
        return new TelemetryServiceProxy(iBinder);
    }

    @Override
    public final Feature[] getApiFeatures() {
        // The same ClientFeatures class supplies the feature that TelemetryClient.log requires.
        return ClientFeatures.FEATURES;
    }
}
