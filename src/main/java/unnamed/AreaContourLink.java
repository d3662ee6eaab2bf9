/*
 * Links an area parent (ArItem) to a Contour child and adds no fields, so its Parcel holds only
 * the base id, parent and child in base order. CREATOR rebuilds it through the Parcel constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An are_con row: a contour of an area.
 */
public class AreaContourLink extends AbstractEntity {

    public AreaContourLink() {
    }

    public AreaContourLink(long id, ArItem parent, Contour child) {
        super(id, parent, child);
    }

    public AreaContourLink(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<AreaContourLink> CREATOR = new Parcelable.Creator<AreaContourLink>() {
        @Override
        public AreaContourLink createFromParcel(Parcel in) {
            return new AreaContourLink(in);
        }

        @Override
        public AreaContourLink[] newArray(int size) {
            return new AreaContourLink[size];
        }
    };

    @Override
    public String toString() {
        // A missing parent or child prints as null instead of throwing; the bracketed ids are
        // those of the linked records.
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]";
    }
}
