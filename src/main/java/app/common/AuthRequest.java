/*
 * Immutable safe-parcel value that carries an account name, three boolean flags and a Context
 * across a Parcel. The Context travels as field 4: the constructor turns the incoming IBinder back
 * into a Context with ObjectWrapper.unwrap, and writeToParcel wraps it into a binder again. Field
 * ids 1 to 5 written here must match the ids AuthRequestCreator reads, or those values come back
 * as their defaults.
 */
package app.common;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class AuthRequest extends AbstractSafeParcelable {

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
     * Package-private; AuthRequestCreator calls it with the raw binder read from field 4, and the
     * cast to Context happens here, once.
     */
    AuthRequest(String accountName, boolean notifyOnChange, boolean verified, IBinder context, boolean persistent) {
        this.accountName = accountName;
        this.notifyOnChange = notifyOnChange;
        this.verified = verified;
        this.context = (Context) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(context));
        this.persistent = persistent;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int begin = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeString(out, 1, accountName, false);
        SafeParcelWriter.writeBoolean(out, 2, notifyOnChange);
        SafeParcelWriter.writeBoolean(out, 3, verified);
        SafeParcelWriter.writeIBinder(out, 4, (IBinder) ObjectWrapper.wrap(context), false);
        SafeParcelWriter.writeBoolean(out, 5, persistent);
        SafeParcelWriter.finishObjectHeader(out, begin);
    }
}
