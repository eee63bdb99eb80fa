package gms.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;

/**
 * A client bound to a Google Play services API: its connection state (1 disconnected, 2
 * connecting, 3 connecting to the local fallback, 4 connected), the service interface once
 * connected, and the callbacks that ValidateServiceTask and FallbackConnectTask report to.
 */
public abstract class CameraPipeline {
    private final Object lock = new Object();
    private final BaseGmsClient.BaseConnectionCallbacks connectionCallbacks;
    private final BaseGmsClient.BaseOnConnectionFailedListener failedListener;
    public final BaseGmsClient.ConnectionProgressReportCallbacks reportCallbacks;
    private int state = 1;
    private IInterface service;
    private ConnectionResult pendingResult;
    private boolean fallbackUsed;

    protected CameraPipeline(BaseGmsClient.BaseConnectionCallbacks connectionCallbacks,
            BaseGmsClient.BaseOnConnectionFailedListener failedListener,
            BaseGmsClient.ConnectionProgressReportCallbacks reportCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
        this.failedListener = failedListener;
        this.reportCallbacks = reportCallbacks;
    }

    /** The interface descriptor the service binder must report. */
    protected abstract String getServiceDescriptor();

    protected abstract IInterface createServiceInterface(IBinder binder);

    /** Extras handed to onConnected; none by default. */
    public Bundle getConnectionHint() {
        return null;
    }

    /** Whether a service implemented in this app may stand in when the remote one fails. */
    protected boolean isFallbackEnabled() {
        return false;
    }

    /** Records the failure; the task that reported it has told the listeners. */
    protected void onConnectionFailed(ConnectionResult result) {
        synchronized (lock) {
            pendingResult = result;
        }
    }

    static BaseGmsClient.BaseOnConnectionFailedListener getFailedListener(CameraPipeline client) {
        return client.failedListener;
    }

    static BaseGmsClient.BaseConnectionCallbacks getConnectionCallbacks(CameraPipeline client) {
        return client.connectionCallbacks;
    }

    /** Moves from state from to state to with the given service; false when not in state from. */
    static boolean replaceState(CameraPipeline client, int from, int to, IInterface service) {
        synchronized (client.lock) {
            if (client.state != from) {
                return false;
            }
            client.state = to;
            client.service = service;
            return true;
        }
    }

    static void setPendingResult(CameraPipeline client, ConnectionResult result) {
        synchronized (client.lock) {
            client.pendingResult = result;
        }
    }

    /** Once only, and only when the service interface is implemented in this app. */
    static boolean canUseFallback(CameraPipeline client) {
        synchronized (client.lock) {
            if (client.fallbackUsed) {
                return false;
            }
        }
        String descriptor = client.getServiceDescriptor();
        if (TextUtils.isEmpty(descriptor)) {
            return false;
        }
        try {
            Class.forName(descriptor);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Turns to the local service: from here the connection completes through ValidateServiceTask
     * from state 3, as a remote one does from state 2.
     */
    static void startFallback(CameraPipeline client, int reason) {
        Log.w("GmsClient", "connecting to the local service, reason " + reason);
        synchronized (client.lock) {
            client.fallbackUsed = true;
            client.state = 3;
            client.service = null;
        }
    }
}
