package app.common;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;
import wrapper.BinderWrapper;
import wrapper.WrappedObject;

public final class AuthRequest extends ParcelableBase {

    /**
     * A {@link Parcelable.Creator} for {@link AuthRequest}.
     */
    public static final Parcelable.Creator<AuthRequest> CREATOR = new AuthRequestCreator();

    private final String accountName;
    private final boolean notifyOnChange;
    private final boolean verified;
    private final Context context;
    private final boolean persistent;

    /**
     * The binder is unwrapped back to a Context here, and writeToParcel wraps it again as field 4.
     */
    AuthRequest(String accountName, boolean notifyOnChange, boolean verified, IBinder context, boolean persistent) {
        this.accountName = accountName;
        this.notifyOnChange = notifyOnChange;
        this.verified = verified;
        this.context = (Context) BinderWrapper.unwrap(WrappedObject.Stub.asInterface(context));
        this.persistent = persistent;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids 1 to 5 must match the cases in AuthRequestCreator. The header brackets the
        // fields so the reader can find the object's end.
        int begin = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeString(out, 1, accountName, false);
        ParcelWriter.writeBoolean(out, 2, notifyOnChange);
        ParcelWriter.writeBoolean(out, 3, verified);
        ParcelWriter.writeIBinder(out, 4, (IBinder) BinderWrapper.wrap(context), false);
        ParcelWriter.writeBoolean(out, 5, persistent);
        ParcelWriter.finishObjectHeader(out, begin);
    }
}
