/*
 * Rebuilds an AuthRequest from a safe-parcel. It reads the object header to learn where the object
 * ends, reads fields by id in whatever order they appear, and passes them to the AuthRequest
 * constructor.
 */
package app.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AuthRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        String accountName = null;
        boolean notifyOnChange = false;
        boolean verified = false;
        IBinder uiContext = null;
        boolean persistent = false;
        int end = SafeParcelReader.validateObjectHeader(in);
        // Each pass reads one field header. Ids 1 to 5 fill the locals and any other id is
        // skipped, so a field that never appears keeps its null or false default.
        while (in.dataPosition() < end) {
            int field = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    accountName = SafeParcelReader.createString(in, field);
                    break;

                case 2:
                    notifyOnChange = SafeParcelReader.readBoolean(in, field);
                    break;

                case 3:
                    verified = SafeParcelReader.readBoolean(in, field);
                    break;

                case 4:
                    uiContext = SafeParcelReader.readIBinder(in, field);
                    break;

                case 5:
                    persistent = SafeParcelReader.readBoolean(in, field);
                    break;

                default:
                    SafeParcelReader.skipUnknownField(in, field);
                    break;
            }
        }
        // Checks that reading stopped exactly at the object's end before the result is built.
        SafeParcelReader.ensureAtEnd(in, end);
        return new AuthRequest(accountName, notifyOnChange, verified, uiContext, persistent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthRequest[size];
    }
}
