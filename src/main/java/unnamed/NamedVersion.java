package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable value that pairs a name with a version, where a stored version of -1 falls back to
 * defaultVersion. Equality, hashing, toString and parcel writing all read the version through
 * getVersion. Two instances match when their names are equal or both null and their effective
 * versions agree. The parcel holds the name as field 1, defaultVersion as field 2 and the
 * effective version as field 3.
 */
public class NamedVersion extends AbstractSafeParcelable {

    public static final Parcelable.Creator<NamedVersion> CREATOR = new SafeParcelCreator();

    public final String name;
    public final int defaultVersion;
    public final long version;

    public NamedVersion(String name, int defaultVersion, long version) {
        this.name = name;
        this.defaultVersion = defaultVersion;
        this.version = version;
    }

    public NamedVersion(String name, long version) {
        this.name = name;
        this.version = version;
        // If version is also -1 here, getVersion yields -1.
        this.defaultVersion = -1;
    }

    public String getName() {
        return name;
    }

    public long getVersion() {
        // For example, version -1 with defaultVersion 7 gives 7, while version 12 gives 12
        // whatever the default is.
        return version == -1L ? defaultVersion : version;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof NamedVersion) {
            NamedVersion feature = (NamedVersion) object;

            // Raw defaultVersion is not compared, so ("n", 5, -1) equals ("n", 0, 5) because both
            // have effective version 5.
            return (getName() != null && getName().equals(feature.getName()) ||
                    getName() == null && feature.getName() == null) &&
                    getVersion() == feature.getVersion();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ObjectHelpers.hash(getName(), getVersion());
    }

    @Override
    public final String toString() {
        ObjectHelpers.ToStringHelper helper = ObjectHelpers.toStringHelper(this);
        helper.add("name", getName());
        helper.add("version", getVersion());

        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObject(dest);
        ParcelWriter.writeString(dest, 1, getName(), false);
        ParcelWriter.writeInt(dest, 2, defaultVersion);
        // Field 3 carries the effective version, so an instance with version -1 and default 7
        // writes 7 here.
        ParcelWriter.writeLong(dest, 3, getVersion());
        ParcelWriter.finishObject(dest, start);
    }
}
