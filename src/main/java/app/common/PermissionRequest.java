/*
 * Safe-parcel value with a visibility flag, a label and two int codes, mode and level. They are
 * written as fields 1 to 4, in the ids PermissionRequestCreator reads.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Class to create a permission request.
 */
public final class PermissionRequest extends AbstractSafeParcelable {

    public static final Parcelable.Creator<PermissionRequest> CREATOR = new PermissionRequestCreator();
    private final boolean visible;
    private final String label;
    private final int mode;
    private final int level;

    PermissionRequest(boolean visible, String label, int mode, int level) {
        this.visible = visible;
        this.label = label;
        // mode and level are stored as ParcelCodes.toCode(x) - 1, and the getters return
        // ParcelCodes.toCode of the stored value. writeToParcel writes the stored form, and the
        // creator feeds what it reads back through this constructor.
        this.mode = ParcelCodes.toCode(mode) - 1;
        this.level = ParcelCodes.toCode(level) - 1;
    }

    public final String getLabel() {
        return label;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getLevel() {
        return ParcelCodes.toCode(level);
    }
    public final int getMode() {
        return ParcelCodes.toCode(mode);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int begin = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, visible);
        SafeParcelWriter.writeString(parcel, 2, label, false);
        SafeParcelWriter.writeInt(parcel, 3, mode);
        SafeParcelWriter.writeInt(parcel, 4, level);
        SafeParcelWriter.finishObjectHeader(parcel, begin);
    }
}
