package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a measpoint that is a part of an area. This measpoint is the child.
 */
public class AreaMeasPointLink extends AbstractEntity {

    /**
     * Instantiates a new Point area link.
     *
     * @param id   the id
     * @param parentlink  the parent
     * @param child the child
     */
    public AreaMeasPointLink(long id, ArItem parentlink, Reading child) {
        this.id = id;
        this.parentFeature = parentlink;
        this.childFeature = child;
    }

    public AreaMeasPointLink() {
    }

    /**
     * Get parent area area.
     *
     * @return the area
     */
    public ArItem getParentArea() {
        // Throws ClassCastException if parentFeature holds anything other than an Area, for example
        // after a parcel restored a different type.
        return (ArItem) parentFeature;
    }

    /**
     * The creator
     */
    public static final Parcelable.Creator<AreaMeasPointLink> CREATOR =
            new Parcelable.Creator<AreaMeasPointLink>() {
                public AreaMeasPointLink createFromParcel(Parcel in) {
                    return new AreaMeasPointLink(in);
                }

                public AreaMeasPointLink[] newArray(int size) {
                    return new AreaMeasPointLink[size];
                }
            };

    /**
     * Initialize the Parcelable's parameterised constructor and adapter
     *
     * @param in source parcel
     */
    public AreaMeasPointLink(Parcel in) {
        // All state is read by the superclass. This class adds no fields, so the parcel layout is
        // defined entirely there.
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Missing parent or child prints as null instead of throwing.
        return "id:[" + id + "] area (parent):[" + ((parentFeature != null) ? parentFeature.getId() : null)
                + "] measpoint (child):[" + ((childFeature != null) ? childFeature.getId() : null) + "]";
    }
}
