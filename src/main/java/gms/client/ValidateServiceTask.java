/*
 * Finishes connecting a client to a bound service. On success it checks the binder's interface
 * descriptor against the one the client expects, builds the service interface and moves the
 * client's state before signalling onConnected. On failure it notifies the optional failed
 * listener and then the client.
 */
package gms.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public final class ValidateServiceTask extends ClientCallbackTask {
    public final IBinder binder;
    final CameraPipeline client;

    public ValidateServiceTask(CameraPipeline client, int statusCode, IBinder binder, Bundle bundle) {
        super(client, statusCode, bundle);
        this.client = client;
        this.binder = binder;
    }

    @Override
    protected final void handleFailure(ConnectionResult connectionResult) {
        if (CameraPipeline.getFailedListener(this.client) != null) {
            CameraPipeline.getFailedListener(this.client)
                    .onConnectionFailed(connectionResult);
        }

        this.client.onConnectionFailed(connectionResult);
    }

    @Override
    protected final boolean handleSuccess() {
        String descriptor;
        try {
            IBinder binder = this.binder;
            Checks.checkNotNull(binder);
            descriptor = binder.getInterfaceDescriptor();
        } catch (RemoteException e) {
            Log.w("GmsClient", "service probably died");
            return false;
        }
        // A null descriptor also lands here, because equals returns false, and it prints as null.
        if (!this.client.getServiceDescriptor().equals(descriptor)) {
            String expected = this.client.getServiceDescriptor();
            StringBuilder message = new StringBuilder(
                    expected.length() + 34 + String.valueOf(descriptor).length());
            message.append("service descriptor mismatch: ");
            message.append(expected);
            message.append(" vs. ");
            message.append(descriptor);
            Log.w("GmsClient", message.toString());
            return false;
        }

        IInterface service = this.client.createServiceInterface(this.binder);
        // The connection completes only if the client can be moved from state 2 or from state 3 to
        // state 4 with the new interface; otherwise false is returned.
        if (service != null && (CameraPipeline.replaceState(this.client, 2, 4, service)
                || CameraPipeline.replaceState(this.client, 3, 4, service))) {
            CameraPipeline.setPendingResult(this.client, null);
            Bundle hint = this.client.getConnectionHint();
            if (CameraPipeline.getConnectionCallbacks(this.client) != null) {
                CameraPipeline.getConnectionCallbacks(this.client).onConnected(hint);
            }
            return true;
        }
        return false;
    }
}
