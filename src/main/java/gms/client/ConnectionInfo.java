package gms.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.Feature;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class ConnectionInfo extends ParcelableBase {

    public static final Parcelable.Creator<ConnectionInfo> CREATOR = new SystemProperties();

    Bundle extras;

    Feature[] features;

    int version;

    ConnectionConfig connectionResult;

    public ConnectionInfo() {
    }

    ConnectionInfo(Bundle bundle, Feature[] features, int version, ConnectionConfig config) {
        this.extras = bundle;
        this.features = features;
        this.version = version;
        this.connectionResult = config;
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        // The size returned here must be passed to finishObjectHeader to close the object.
        int size = ParcelWriter.beginObjectHeader(destination);
        // Ids 1 to 4 define the parcel layout; the reading side must use the same ids for each
        // field.
        ParcelWriter.writeBundle(destination, 1, this.extras,
                false);
        ParcelWriter.writeTypedArray(destination, 2, this.features,
                flags, false);
        ParcelWriter.writeInt(destination, 3, this.version);
        ParcelWriter.writeParcelable(destination, 4, this.connectionResult,
                flags, false);
        ParcelWriter.finishObjectHeader(destination, size);
    }
}
