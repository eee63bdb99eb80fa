/*
 * Rebuilds a ConnectionInfo from a safe-parcel. It reads the object header to learn where the
 * object ends, then reads field headers one at a time and dispatches on the field id until that
 * end. It builds the object from whichever fields were present.
 */
package gms.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.Feature;

import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a ConnectionInfo back from the fields it wrote: 1 extras, 2 features, 3 version,
 * 4 telemetry configuration.
 */
public final class SystemProperties implements Parcelable.Creator<ConnectionInfo> {
    @Override
    public ConnectionInfo createFromParcel(Parcel parcel) {
        // Fields missing from the parcel keep these defaults: null, or 0 for the version.
        Bundle extras = null;
        Feature[] features = null;
        int version = 0;
        ConnectionTelemetryConfiguration config = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            // The header packs the field id and the field's length, and each reader below uses it
            // to know how many bytes to consume.
            int field = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    extras = SafeParcelReader.createBundle(parcel, field);
                    break;
                case 2:
                    features = SafeParcelReader.createTypedArray(parcel, field, Feature.CREATOR);
                    break;
                case 3:
                    version = SafeParcelReader.readInt(parcel, field);
                    break;
                case 4:
                    config = SafeParcelReader.createParcelable(parcel, field, ConnectionTelemetryConfiguration.CREATOR);
                    break;
                // Other ids are skipped by their recorded length instead of failing the read, so
                // extra fields do not break parsing.
                default:
                    SafeParcelReader.skipUnknownField(parcel, field);
                    break;
            }
        }
        // Throws unless reading stopped exactly at the end the object header gave.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConnectionInfo(extras, features, version, config);
    }

    @Override
    public ConnectionInfo[] newArray(int size) {
        return new ConnectionInfo[size];
    }
}
