/*
 * A linepoint of a contour, built through the base constructor with 7 and true, holding a
 * LocationPoint, its index along the contour and the inherited show flag; copies are deep, and it
 * travels through a Parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A linepoint of a contour, with its position along the contour.
 */
public class ContourPoint extends DialogAction {

    public LocationPoint linepoint = null;
    /**
     * -1 until a position is given.
     */
    public int position = -1;

    public ContourPoint() {
        super(7, true);
    }

    public ContourPoint(LocationPoint linepoint, int position, boolean show) {
        this();
        this.linepoint = linepoint;
        this.position = position;
        this.show = show;
    }

    /**
     * The linepoint is copied, so the copy can be stored as a new record.
     */
    public ContourPoint(ContourPoint other) {
        // Copies the LocationPoint instead of sharing it, so changing the copy leaves the original
        // alone; a null linepoint stays null.
        this(other.linepoint != null ? new LocationPoint(other.linepoint) : null, other.position, other.show);
    }

    public ContourPoint(Parcel in) {
        super(in);
        // Must follow the write order of writeToParcel: base fields, then linepoint, then
        // position.
        linepoint = in.readParcelable(LocationPoint.class.getClassLoader());
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable also records the class name, which is why the reading side passes
        // LocationPoint's class loader.
        dest.writeParcelable(linepoint, flags);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<ContourPoint> CREATOR = new Parcelable.Creator<ContourPoint>() {
        @Override
        public ContourPoint createFromParcel(Parcel in) {
            return new ContourPoint(in);
        }

        @Override
        public ContourPoint[] newArray(int size) {
            return new ContourPoint[size];
        }
    };

    public LocationPoint getLinepoint() {
        return linepoint;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return linepoint + " position:[" + position + "] show:[" + show + "]";
    }
}
