/*
 * A measurement row linking a leg to a reading by id, parent and child; the parcel constructor and
 * writeToParcel both defer to the base class, which must read fields in the same order it writes
 * them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A leg_meas row: a measurement reading of a leg.
 */
public class Bounds extends AbstractEntity {

    public Bounds() {
    }

    public Bounds(long id, Leg parent, Reading child) {
        super(id, parent, child);
    }

    public Bounds(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<Bounds> CREATOR = new Parcelable.Creator<Bounds>() {
        @Override
        public Bounds createFromParcel(Parcel in) {
            return new Bounds(in);
        }

        @Override
        public Bounds[] newArray(int size) {
            return new Bounds[size];
        }
    };

    @Override
    public String toString() {
        // A missing parent or child prints as null instead of an id, so the string can be built
        // before both links are set.
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]";
    }
}
