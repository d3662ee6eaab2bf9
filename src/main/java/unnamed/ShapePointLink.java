/*
 * Links a Shape as parent to a Point2 as child at a position in that shape. Parcelling writes the
 * base fields first and then the position int, and the Parcel constructor reads them back in the
 * same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sha_poi row: a point at a position in a shape.
 */
public class ShapePointLink extends AbstractEntity {

    /**
     * -1 means the position was never set, which is what the no-argument constructor leaves.
     */
    public int position = -1;

    public ShapePointLink() {
    }

    public ShapePointLink(long id, Shape parent, Point2 child, int position) {
        // The base class stores the id, the parent and the child, and toString reads them from
        // there.
        super(id, parent, child);
        this.position = position;
    }

    public ShapePointLink(Parcel in) {
        super(in);
        // Must stay after super(in) to match the order used in writeToParcel.
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<ShapePointLink> CREATOR = new Parcelable.Creator<ShapePointLink>() {
        @Override
        public ShapePointLink createFromParcel(Parcel in) {
            return new ShapePointLink(in);
        }

        @Override
        public ShapePointLink[] newArray(int size) {
            return new ShapePointLink[size];
        }
    };

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // A missing parent or child prints as null rather than throwing.
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]" + " position:[" + position + "]";
    }
}
