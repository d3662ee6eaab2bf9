/*
 * Holds one element of a stroke pattern as a type code and an optional length. The values are
 * checked when it is built, and it is written to a Parcel through l01 helpers.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable class representing one element of a stroke pattern.
 */
public class PatternItem extends s {

    /** The element type. */
    public final int type;

    /** The element length. */
    public final Float length;

    public PatternItem(int type, Float length) {
        // Type 1 accepts any length, including null. Every other type needs a non-null length of
        // at least 0, so type 0 with -1f, or with null, fails the check.
        tq0.b(
                type == 1 || (length != null && length >= 0),
                "Invalid PatternItem: type=" + type + " length=" + length);
        this.type = type;
        this.length = length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PatternItem)) {
            return false;
        }
        PatternItem that = (PatternItem) obj;
        // Equality uses only type and length, the same two fields hashCode combines, so equal
        // items always hash alike.
        return this.type == that.type && dl0.a(this.length, that.length);
    }

    @Override
    public int hashCode() {
        return dl0.b(type, length);
    }

    public static final Parcelable.Creator<PatternItem> CREATOR = new h32();

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes a header, then the type under id 2 and the length under id 3. h32 must read the
        // same ids.
        int i = l01.a(out);
        l01.k(out, 2, type);
        l01.i(out, 3, length, false);
        l01.b(out, i);
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + type + " length=" + length + "]";
    }
}
