/*
 * Reads a PermissionRequest back from a safe-parcel by walking its fields between the validated
 * header and the object's end. It then builds the object through the package-private constructor.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PermissionRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        boolean visible = false;
        String label = null;
        int mode = 0;
        int level = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields are read by id up to end, unknown ids are skipped, and absent ones stay false,
        // null or 0.
        while (parcel.dataPosition() < end) {
            int field = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    visible = SafeParcelReader.readBoolean(parcel, field);
                    break;

                case 2:
                    label = SafeParcelReader.createString(parcel, field);
                    break;

                case 3:
                    mode = SafeParcelReader.readInt(parcel, field);
                    break;

                case 4:
                    level = SafeParcelReader.readInt(parcel, field);
                    break;

                default:
                    SafeParcelReader.skipUnknownField(parcel, field);
                    break;
            }
        }

        // Confirms that the read position reached end exactly before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The mode and level read from fields 3 and 4 go through the constructor's ParcelCodes
        // conversion; they are not stored as read.
        return new PermissionRequest(visible, label, mode, level);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PermissionRequest[size];
    }
}
