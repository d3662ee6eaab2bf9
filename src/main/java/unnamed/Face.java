/*
 * Holds a faces row as a Feature with typeId 16: three vertices, each with latitude, longitude and
 * height. The Parcel form is Feature's part first, then vertex 1, 2 and 3, each as latitude,
 * longitude and height. matches compares all nine values with Double.compare.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A faces row: one triangle of the terrain model of an area.
 */
public class Face extends Feature {

    /**
     * NaN marks a coordinate that has not been given; the default constructor leaves all nine as
     * NaN.
     */
    public double latitude1 = Double.NaN;
    public double longitude1 = Double.NaN;
    public double height1 = Double.NaN;
    public double latitude2 = Double.NaN;
    public double longitude2 = Double.NaN;
    public double height2 = Double.NaN;
    public double latitude3 = Double.NaN;
    public double longitude3 = Double.NaN;
    public double height3 = Double.NaN;

    /**
     * Sets typeId to 16 for faces, as Entity uses 2; the other value-taking constructors all pass
     * through here.
     */
    public Face() {
        typeId = 16;
    }

    public Face(long id, double latitude1, double longitude1, double height1, double latitude2, double longitude2, double height2, double latitude3, double longitude3, double height3) {
        this();
        this.id = id;
        this.latitude1 = latitude1;
        this.longitude1 = longitude1;
        this.height1 = height1;
        this.latitude2 = latitude2;
        this.longitude2 = longitude2;
        this.height2 = height2;
        this.latitude3 = latitude3;
        this.longitude3 = longitude3;
        this.height3 = height3;
    }

    /**
     * Goes through the value constructor, so the copy gets its id and nine coordinates and has
     * typeId set back to 16.
     */
    public Face(Face other) {
        this(other.id, other.latitude1, other.longitude1, other.height1, other.latitude2, other.longitude2, other.height2, other.latitude3, other.longitude3, other.height3);
    }

    /**
     * Reads the nine doubles in exactly the order writeToParcel writes them, so any change to one
     * must be made to the other as well.
     */
    public Face(Parcel in) {
        super(in);
        latitude1 = in.readDouble();
        longitude1 = in.readDouble();
        height1 = in.readDouble();
        latitude2 = in.readDouble();
        longitude2 = in.readDouble();
        height2 = in.readDouble();
        latitude3 = in.readDouble();
        longitude3 = in.readDouble();
        height3 = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Feature's part is written first so that Face(Parcel) can read it back through super(in)
        // before the coordinates.
        super.writeToParcel(dest, flags);
        dest.writeDouble(latitude1);
        dest.writeDouble(longitude1);
        dest.writeDouble(height1);
        dest.writeDouble(latitude2);
        dest.writeDouble(longitude2);
        dest.writeDouble(height2);
        dest.writeDouble(latitude3);
        dest.writeDouble(longitude3);
        dest.writeDouble(height3);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Face> CREATOR = new Parcelable.Creator<Face>() {
        @Override
        public Face createFromParcel(Parcel in) {
            return new Face(in);
        }

        @Override
        public Face[] newArray(int size) {
            return new Face[size];
        }
    };

    @Override
    public boolean matches(Object object) {
        if (!(object instanceof Face)) {
            return false;
        }
        Face other = (Face) object;
        // Uses Double.compare rather than == so that a NaN coordinate matches NaN, which == would
        // reject, and 0.0 does not match -0.0. For example, two faces with unknown heights still
        // match.
        return other.id == id && other.typeId == typeId
                && Double.compare(other.latitude1, latitude1) == 0
                && Double.compare(other.longitude1, longitude1) == 0
                && Double.compare(other.height1, height1) == 0
                && Double.compare(other.latitude2, latitude2) == 0
                && Double.compare(other.longitude2, longitude2) == 0
                && Double.compare(other.height2, height2) == 0
                && Double.compare(other.latitude3, latitude3) == 0
                && Double.compare(other.longitude3, longitude3) == 0
                && Double.compare(other.height3, height3) == 0;
    }

    public double getLatitude1() {
        return latitude1;
    }

    public double getLongitude1() {
        return longitude1;
    }

    public double getHeight1() {
        return height1;
    }

    public double getLatitude2() {
        return latitude2;
    }

    public double getLongitude2() {
        return longitude2;
    }

    public double getHeight2() {
        return height2;
    }

    public double getLatitude3() {
        return latitude3;
    }

    public double getLongitude3() {
        return longitude3;
    }

    public double getHeight3() {
        return height3;
    }


    @Override
    public String toString() {
        return "Face id:[" + id + "]" + " latitude1:[" + latitude1 + "]" + " longitude1:[" + longitude1 + "]" + " height1:[" + height1 + "]" + " latitude2:[" + latitude2 + "]" + " longitude2:[" + longitude2 + "]" + " height2:[" + height2 + "]" + " latitude3:[" + latitude3 + "]" + " longitude3:[" + longitude3 + "]" + " height3:[" + height3 + "]";
    }
}
