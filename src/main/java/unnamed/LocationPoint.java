/*
 * A parcelable Feature that holds a planar x/y location. The no-arg constructor sets type id 20,
 * and the copy and (id, x, y) constructors chain to it. Parcel data is the Feature fields written
 * by super first, then x, then y, and the Parcel constructor reads them back in that order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationPoint extends Feature {
    /**
     * Coordinates stay NaN until set; NaN equals nothing, so matches is false for such points,
     * even against themselves.
     */
    public double x = Double.NaN, y = Double.NaN;

    public static final Parcelable.Creator<LocationPoint> CREATOR = new Parcelable.Creator<LocationPoint>() {
        @Override
        public LocationPoint createFromParcel(Parcel parcel) {
            return new LocationPoint(parcel);
        }

        @Override
        public LocationPoint[] newArray(int i) {
            return new LocationPoint[i];
        }
    };

    public LocationPoint() {
        typeId = 20; // Location point type id
    }

    @Override
    public boolean matches(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LocationPoint)) {
            return false;
        }
        LocationPoint lp1 = (LocationPoint) obj;
        // Coordinates are compared with ==, so points that differ only by rounding, such as 1.0
        // and 1.0000001, do not match.
        return lp1.id == id && lp1.typeId == typeId && lp1.x == x && lp1.y == y;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The coordinates go after the superclass fields, and the Parcel constructor must read
        // them in this same order.
        parcel.writeDouble(x);
        parcel.writeDouble(y);
    }

    public LocationPoint(LocationPoint lp) {
        // Copies only the id and coordinates; the copy gets type id 20 from the no-arg constructor
        // rather than taking lp's typeId.
        this(lp.id, lp.x, lp.y);
    }

    public LocationPoint(long id, double x, double y) {
        this();
        this.id = id;
        this.x = x;
        this.y = y;
    }

    /**
     * Does not chain to the no-arg constructor, so typeId is whatever super(parcel) sets.
     */
    public LocationPoint(Parcel parcel) {
        super(parcel);
        x = parcel.readDouble();
        y = parcel.readDouble();
    }

    public double getY() {
        return y;
    }

    public double getX() {
        return x;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "LP id:[" + id + "] x:[" + x + "] y:[" + y + "]";
    }

}
