package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * A named, versioned feature.
 */
public class Feature extends AbstractSafeParcelable {

    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();

    /**
     * The name of this feature.
     */
    private final String name;
    /**
     * This feature's legacy integer version, which is `-1` if the feature was created
     * without one.
     */
    @Deprecated
    private final int legacyVersion;
    /**
     * This feature's version number.
     */
    private final long version;

    /**
     * Passing -1 as version makes getVersion() fall back to oldVersion.
     */
    public Feature(String name, int oldVersion, long version) {
        this.name = name;
        this.legacyVersion = oldVersion;
        this.version = version;
    }

    /**
     * legacyVersion is -1 here, so the version is always reported exactly as given.
     */
    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
        this.legacyVersion = -1;
    }

    /**
     * Returns true if another object contains the same data.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof Feature) {
            Feature otherKey = (Feature) o;
            // Compares the name (two nulls count as equal) and the effective version, so
            // Feature("a", 3, -1L) equals Feature("a", 3L). The raw legacyVersion is not compared.
            return (getName() != null && getName().equals(otherKey.getName()) || getName() == null && otherKey.getName() == null) && getVersion() == otherKey.getVersion();
        }
        return false;
    }

    /**
     * Returns a hash code computed from the data
     */
    @Override
    public final int hashCode() {
        // Hashes the same name and effective version that equals() compares, keeping the two
        // consistent.
        return Objects.hashCode(getName(), getVersion());
    }

    /**
     * Returns the name of this feature.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns this feature's version number, falling back to the legacy version when none was set.
     */
    public long getVersion() {
        // For example, Feature("x", 2, -1L) reports 2 and Feature("x", 2, 5L) reports 5.
        return version == -1L ? legacyVersion : version;
    }

    /**
     * Returns a string representation of the feature's name and version number.
     *
     * @see Object#toString()
     */
    @Override
    public final String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("name", getName());
        helper.add("version", getVersion());
        return helper.toString();
    }

    /**
     * Serializes this feature to a parcel.
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int begin = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, getName(), false);
        // Field 2 keeps the raw legacy value, while field 3 already holds the effective version
        // with the fallback applied.
        SafeParcelWriter.writeInt(dest, 2, legacyVersion);
        SafeParcelWriter.writeLong(dest, 3, getVersion());
        SafeParcelWriter.finishObjectHeader(dest, begin);
    }
}
