package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class PermissionRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        boolean visible = false;
        String label = null;
        int mode = 0;
        int level = 0;
        int begin = ParcelReader.validateObjectHeader(parcel);
        // Here begin holds the end position from the header check. Fields are read by id up to it,
        // unknown ids are skipped, and absent ones stay false, null or 0.
        while (parcel.dataPosition() < begin) {
            int field = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(field)) {
                case 1:
                    visible = ParcelReader.readBoolean(parcel, field);
                    break;

                case 2:
                    label = ParcelReader.createString(parcel, field);
                    break;

                case 3:
                    mode = ParcelReader.readInt(parcel, field);
                    break;

                case 4:
                    level = ParcelReader.readInt(parcel, field);
                    break;

                default:
                    ParcelReader.skipUnknownField(parcel, field);
                    break;
            }
        }

        ParcelReader.ensureAtEnd(parcel, begin);
        return new PermissionRequest(visible, label, mode, level);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PermissionRequest[size];
    }
}
