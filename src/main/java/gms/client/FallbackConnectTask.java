/*
 * Handles the outcome of a connection attempt. Success is reported to the client's report
 * callbacks. Failure either starts the client's fallback or is reported and then forwarded to the
 * client.
 */
package gms.client;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public final class FallbackConnectTask extends ClientCallbackTask {
    final CameraPipeline client;

    public FallbackConnectTask(CameraPipeline client, int statusCode, Bundle bundle) {
        super(client, statusCode, null);
        this.client = client;
    }

    @Override
    protected final void handleFailure(ConnectionResult connectionResult) {
        // Fallback needs both the client's own flag and the CameraPipeline check; otherwise the
        // failure goes to both listeners.
        if (this.client.isFallbackEnabled() && CameraPipeline.canUseFallback(this.client)) {
            CameraPipeline.startFallback(this.client, 16);
        } else {
            this.client.reportCallbacks.onReportServiceBinding(connectionResult);
            this.client.onConnectionFailed(connectionResult);
        }
    }

    @Override
    protected final boolean handleSuccess() {
        this.client.reportCallbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
        return true;
    }
}
