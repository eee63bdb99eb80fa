/*
 * Writes a TelemetryData record into a Parcel under the service's interface token and sends it as
 * transaction 1 over the held binder.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Client side of the Play services telemetry service: log() sends one record, one way.
 */
final class TelemetryServiceProxy implements IInterface {
    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    private static final int TRANSACTION_LOG = 1;

    private final IBinder remote;

    TelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void log(TelemetryData data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(DESCRIPTOR);
            // The 1 marks a non-null Parcelable, as AIDL stubs expect before its fields.
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
            // FLAG_ONEWAY with a null reply returns without waiting for the service; finally
            // recycles the Parcel even when transact throws.
            remote.transact(TRANSACTION_LOG, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            parcel.recycle();
        }
    }
}
