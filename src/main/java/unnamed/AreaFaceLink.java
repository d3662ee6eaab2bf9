/*
 * Links an area parent (ArItem) to a Face child and adds no fields, so its Parcel holds only the
 * base id, parent and child in base order. CREATOR rebuilds it through the Parcel constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An are_fac row: a face of the terrain model of an area.
 */
public class AreaFaceLink extends AbstractEntity {

    public AreaFaceLink() {
    }

    public AreaFaceLink(long id, ArItem parent, Face child) {
        super(id, parent, child);
    }

    public AreaFaceLink(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<AreaFaceLink> CREATOR = new Parcelable.Creator<AreaFaceLink>() {
        @Override
        public AreaFaceLink createFromParcel(Parcel in) {
            return new AreaFaceLink(in);
        }

        @Override
        public AreaFaceLink[] newArray(int size) {
            return new AreaFaceLink[size];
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
