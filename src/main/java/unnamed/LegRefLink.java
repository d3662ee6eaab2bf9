/*
 * Links a leg to one of its reference readings as a parent and child record, with storage and
 * parceling handled by AbstractEntity. It adds only its own Parcelable creator and a toString that
 * prints ids.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A leg_ref row: a reference reading of a leg.
 */
public class LegRefLink extends AbstractEntity {

    public LegRefLink() {
    }

    public LegRefLink(long id, Leg parent, Reading child) {
        // The parent is the Leg and the child the Reading.
        super(id, parent, child);
    }

    public LegRefLink(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<LegRefLink> CREATOR = new Parcelable.Creator<LegRefLink>() {
        @Override
        public LegRefLink createFromParcel(Parcel in) {
            return new LegRefLink(in);
        }

        @Override
        public LegRefLink[] newArray(int size) {
            return new LegRefLink[size];
        }
    };

    @Override
    public String toString() {
        // A missing parent or child prints as null instead of failing.
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]";
    }
}
