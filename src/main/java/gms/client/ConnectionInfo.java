/*
 * Parcelable carrier of a Bundle, a Feature array, a version number and a
 * ConnectionTelemetryConfiguration, written in SafeParcel format under field ids 1 to 4.
 */
package gms.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.Feature;

import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ConnectionInfo extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ConnectionInfo> CREATOR = new SystemProperties();

    Bundle extras;

    Feature[] features;

    int version;

    ConnectionTelemetryConfiguration connectionResult;

    public ConnectionInfo() {
    }

    /**
     * Stores the given references without copying them.
     */
    ConnectionInfo(Bundle bundle, Feature[] features, int version, ConnectionTelemetryConfiguration config) {
        this.extras = bundle;
        this.features = features;
        this.version = version;
        this.connectionResult = config;
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        // The header start position returned here must be passed to finishObjectHeader after the
        // last field, so that the object length can be filled in.
        int size = SafeParcelWriter.beginObjectHeader(destination);
        // Passing false for the null flag skips a null field instead of writing an explicit null.
        SafeParcelWriter.writeBundle(destination, 1, this.extras,
                false);
        SafeParcelWriter.writeTypedArray(destination, 2, this.features,
                flags, false);
        SafeParcelWriter.writeInt(destination, 3, this.version);
        SafeParcelWriter.writeParcelable(destination, 4, this.connectionResult,
                flags, false);
        SafeParcelWriter.finishObjectHeader(destination, size);
    }
}
