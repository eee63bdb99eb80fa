/*
 * Rebuilds a Feature from a SafeParcel object. It reads the object's end position, then reads
 * field headers in a loop and dispatches on each field id. Unknown ids are skipped, so a parcel
 * with extra fields still reads. ensureAtEnd then checks that reading stopped exactly at the end.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a Feature back from the fields writeToParcel wrote: 1 name, 2 legacy version, 3 version.
 */
public final class FeatureCreator implements Parcelable.Creator<Feature> {
    @Override
    public Feature createFromParcel(Parcel parcel) {
        // These defaults stay when a field is absent: a null name, legacy version 0 and version
        // -1.
        String name = null;
        int legacyVersion = 0;
        long version = -1L;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int field = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    name = SafeParcelReader.createString(parcel, field);
                    break;
                case 2:
                    legacyVersion = SafeParcelReader.readInt(parcel, field);
                    break;
                case 3:
                    version = SafeParcelReader.readLong(parcel, field);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, field);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Feature(name, legacyVersion, version);
    }

    @Override
    public Feature[] newArray(int size) {
        return new Feature[size];
    }
}
