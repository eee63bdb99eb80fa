package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

/**
 * Class to create a permission request.
 */
public final class PermissionRequest extends ParcelableBase {

    public static final Parcelable.Creator<PermissionRequest> CREATOR = new PermissionRequestCreator();
    private final boolean visible;
    private final String label;
    private final int mode;
    private final int level;

    PermissionRequest(boolean visible, String label, int mode, int level) {
        this.visible = visible;
        this.label = label;
        // Stores toCode(value) - 1, while the getters return toCode of the stored value.
        // writeToParcel writes the stored values, and the creator passes them back through this
        // constructor.
        this.mode = ScMfBokehCaptureCommand.toCode(mode) - 1;
        this.level = GeoLocation.toCode(level) - 1;
    }

    public final String getLabel() {
        return label;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getLevel() {
        return GeoLocation.toCode(level);
    }
    public final int getMode() {
        return ScMfBokehCaptureCommand.toCode(mode);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int begin = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeBoolean(parcel, 1, visible);
        ParcelWriter.writeString(parcel, 2, label, false);
        ParcelWriter.writeInt(parcel, 3, mode);
        ParcelWriter.writeInt(parcel, 4, level);
        ParcelWriter.finishObjectHeader(parcel, begin);
    }
}
