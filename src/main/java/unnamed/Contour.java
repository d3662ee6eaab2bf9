/*
 * A contour-line feature that adds a height to the base feature and sets type id 18; it can be
 * copied, passed through a Parcel and compared field by field with matches.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contours row: one contour line of an area at height height; its points are linepoints.
 */
public class Contour extends Feature {

    /**
     * NaN until a height is given, so an unset height can be told apart from a height of 0.
     */
    public double height = Double.NaN;

    public Contour() {
        typeId = 18;
    }

    public Contour(long id, double height) {
        this();
        this.id = id;
        this.height = height;
    }

    public Contour(Contour other) {
        // Copies only id and height; the other base fields keep the defaults of the no-argument
        // constructor.
        this(other.id, other.height);
    }

    public Contour(Parcel in) {
        super(in);
        // Read after the base fields because writeToParcel writes height after them; changing the
        // order on either side would misread the parcel.
        height = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Contour> CREATOR = new Parcelable.Creator<Contour>() {
        @Override
        public Contour createFromParcel(Parcel in) {
            return new Contour(in);
        }

        @Override
        public Contour[] newArray(int size) {
            return new Contour[size];
        }
    };

    @Override
    public boolean matches(Object object) {
        if (!(object instanceof Contour)) {
            return false;
        }
        Contour other = (Contour) object;
        return other.id == id && other.typeId == typeId
                && Double.compare(other.height, height) == 0;
    }

    public double getHeight() {
        return height;
    }


    @Override
    public String toString() {
        return "Contour id:[" + id + "]" + " height:[" + height + "]";
    }
}
