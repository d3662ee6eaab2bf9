/*
 * Links an area parent (ArItem) to a ReferencePoint child and adds no fields, so its Parcel holds
 * only the base id, parent and child in base order. CREATOR rebuilds it through the Parcel
 * constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An are_ref row: a reference point of an area.
 */
public class AreaReferenceLink extends AbstractEntity {

    public AreaReferenceLink() {
    }

    public AreaReferenceLink(long id, ArItem parent, ReferencePoint child) {
        super(id, parent, child);
    }

    public AreaReferenceLink(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<AreaReferenceLink> CREATOR = new Parcelable.Creator<AreaReferenceLink>() {
        @Override
        public AreaReferenceLink createFromParcel(Parcel in) {
            return new AreaReferenceLink(in);
        }

        @Override
        public AreaReferenceLink[] newArray(int size) {
            return new AreaReferenceLink[size];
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
