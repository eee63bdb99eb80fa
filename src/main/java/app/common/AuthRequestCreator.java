package app.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class AuthRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        String accountName = null;
        boolean sticky = false;
        boolean livePass = false;
        IBinder uiContext = null;
        boolean persistent = false;
        // Fields are read by id until the recorded end, so order does not matter and unknown ids
        // are skipped. Missing fields keep the defaults above, null or false.
        int end = ParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < end) {
            int field = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(field)) {
                case 1:
                    accountName = ParcelReader.createString(in, field);
                    break;

                case 2:
                    sticky = ParcelReader.readBoolean(in, field);
                    break;

                case 3:
                    livePass = ParcelReader.readBoolean(in, field);
                    break;

                case 4:
                    uiContext = ParcelReader.readIBinder(in, field);
                    break;

                case 5:
                    persistent = ParcelReader.readBoolean(in, field);
                    break;

                default:
                    ParcelReader.skipUnknownField(in, field);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(in, end);
        // Fields 2 and 3 become the notifyOnChange and verified constructor parameters.
        return new AuthRequest(accountName, sticky, livePass, uiContext, persistent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthRequest[size];
    }
}
