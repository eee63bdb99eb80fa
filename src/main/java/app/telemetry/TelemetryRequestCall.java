/*
 * Remote call that forwards one TelemetryData request to the bound telemetry service and completes
 * the caller's task.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryRequestCall implements RemoteCall {
    public final TelemetryData telemetryRequest;

    public TelemetryRequestCall(TelemetryData request) {
        this.telemetryRequest = request;
    }

    @Override
    public final void accept(Object service, Object completionSource) throws RemoteException {
        // The framework passes the TelemetryServiceClient built for TelemetryClient's API and its
        // task source as plain Objects, hence the casts.
        BaseGmsClient clientInstance = (TelemetryServiceClient) service;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) completionSource;
        ((TelemetryServiceProxy) clientInstance.getService()).log(this.telemetryRequest);
        // Reached only after log returns; a RemoteException from log propagates and leaves the
        // task unset here.
        taskCompletionSource.setResult(null);
    }
}
