package gms.client;

import android.app.PendingIntent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;

/**
 * The answer of a connection attempt of a CameraPipeline client: deliver() runs handleSuccess for
 * status 0 and handleFailure otherwise, with the resolution the bundle carries.
 */
abstract class ClientCallbackTask {
    private final CameraPipeline client;
    private final int statusCode;
    private final Bundle bundle;

    ClientCallbackTask(CameraPipeline client, int statusCode, Bundle bundle) {
        this.client = client;
        this.statusCode = statusCode;
        this.bundle = bundle;
    }

    protected abstract void handleFailure(ConnectionResult connectionResult);

    protected abstract boolean handleSuccess();

    /** A success that cannot be used fails as an internal error (8). */
    final void deliver() {
        if (statusCode == ConnectionResult.SUCCESS) {
            if (!handleSuccess()) {
                CameraPipeline.setPendingResult(client, null);
                handleFailure(new ConnectionResult(ConnectionResult.INTERNAL_ERROR, null));
            }
            return;
        }
        CameraPipeline.setPendingResult(client, null);
        PendingIntent resolution = bundle != null
                ? (PendingIntent) bundle.getParcelable(BaseGmsClient.KEY_PENDING_INTENT) : null;
        handleFailure(new ConnectionResult(statusCode, resolution));
    }
}
