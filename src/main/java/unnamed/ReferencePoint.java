/*
 * Holds one reference point as eight double columns (position, altitude, height, two accuracies,
 * hdop and vdop), all NaN until set, plus the Feature id and a fixed typeId. Points are built
 * field by field, copied from another point, or restored from a Parcel, and writeToParcel and the
 * Parcel constructor must keep the same order so a parcelled point comes back unchanged. For
 * calculated points the hdop and vdop columns also carry the position and height standard
 * deviations, written by setStatistics and read back by the StdDev getters. matches compares every
 * column, and getDistance turns the coordinates into a flat metric distance.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A refpoints row: a reference point of an area (a reading without timestamp).
 */
public class ReferencePoint extends Feature {

    /**
     * NaN marks a column with no value; the coordinate, distance and comparison code below all
     * receive NaN as it is.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double altitude = Double.NaN;
    public double height = Double.NaN;
    public double horizontalAccuracy = Double.NaN;
    public double verticalAccuracy = Double.NaN;
    public double hdop = Double.NaN;
    public double vdop = Double.NaN;

    public ReferencePoint() {
        // The other constructors reach this through this(), so they all set this typeId; the
        // Parcel constructor does not, and its typeId is whatever super(in) leaves.
        typeId = 14;
    }

    public ReferencePoint(long id, double latitude, double longitude, double altitude, double height, double horizontalAccuracy, double verticalAccuracy, double hdop, double vdop) {
        // Runs first so typeId is set before the columns are filled.
        this();
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.height = height;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.hdop = hdop;
        this.vdop = vdop;
    }

    public ReferencePoint(ReferencePoint other) {
        // Copies id and the eight columns; typeId is not copied but set again by this().
        this(other.id, other.latitude, other.longitude, other.altitude, other.height, other.horizontalAccuracy, other.verticalAccuracy, other.hdop, other.vdop);
    }

    public ReferencePoint(Parcel in) {
        // The Feature part is read first, then the eight doubles in exactly the order
        // writeToParcel writes them; changing either order alone shifts every later value.
        super(in);
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        height = in.readDouble();
        horizontalAccuracy = in.readDouble();
        verticalAccuracy = in.readDouble();
        hdop = in.readDouble();
        vdop = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(height);
        dest.writeDouble(horizontalAccuracy);
        dest.writeDouble(verticalAccuracy);
        dest.writeDouble(hdop);
        dest.writeDouble(vdop);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReferencePoint> CREATOR = new Parcelable.Creator<ReferencePoint>() {
        @Override
        public ReferencePoint createFromParcel(Parcel in) {
            return new ReferencePoint(in);
        }

        @Override
        public ReferencePoint[] newArray(int size) {
            return new ReferencePoint[size];
        }
    };

    @Override
    public boolean matches(Object object) {
        // Any other Feature subclass, or null, never matches.
        if (!(object instanceof ReferencePoint)) {
            return false;
        }
        ReferencePoint other = (ReferencePoint) object;
        // Double.compare treats two NaN values as equal, so two points with the same unset columns
        // match, while 0.0 and -0.0 count as different.
        return other.id == id && other.typeId == typeId
                && Double.compare(other.latitude, latitude) == 0
                && Double.compare(other.longitude, longitude) == 0
                && Double.compare(other.altitude, altitude) == 0
                && Double.compare(other.height, height) == 0
                && Double.compare(other.horizontalAccuracy, horizontalAccuracy) == 0
                && Double.compare(other.verticalAccuracy, verticalAccuracy) == 0
                && Double.compare(other.hdop, hdop) == 0
                && Double.compare(other.vdop, vdop) == 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getHeight() {
        return height;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public double getHdop() {
        return hdop;
    }

    public double getVdop() {
        return vdop;
    }

    /**
     * A calculated reference point keeps its position and height standard deviations in the
     * hdop and vdop columns of the refpoints table.
     */
    public double getPositionStdDev() {
        return hdop;
    }

    public double getHeightStdDev() {
        return vdop;
    }

    /**
     * Stores the weighted mean and the combined accuracies of merged readings.
     */
    public void setStatistics(double latitude, double longitude, double altitude, double height, double horizontalAccuracy, double verticalAccuracy, double positionStdDev, double heightStdDev) {
        // After this call getHdop returns positionStdDev and getVdop returns heightStdDev, the
        // same values the StdDev getters give.
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.height = height;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.hdop = positionStdDev;
        this.vdop = heightStdDev;
    }

    /**
     * Distance in local metres from latitude 0, longitude 0, with the scale factors of the area
     * calculation (110574 m per degree of latitude, 111320·cos(lat) m per degree of longitude).
     */
    public double getDistance() {
        // Example: latitude 60, longitude 1 gives north 6634440 and east 111320·0.5 = 55660, so
        // the result is about 6634673 m; a NaN coordinate makes the result NaN.
        double north = latitude * 110574;
        double east = longitude * 111320 * Math.cos(Math.toRadians(latitude));
        return Math.sqrt(north * north + east * east);
    }

    @Override
    public String toString() {
        return "ReferencePoint id:[" + id + "]" + " latitude:[" + latitude + "]" + " longitude:[" + longitude + "]" + " altitude:[" + altitude + "]" + " height:[" + height + "]" + " horizontalAccuracy:[" + horizontalAccuracy + "]" + " verticalAccuracy:[" + verticalAccuracy + "]" + " hdop:[" + hdop + "]" + " vdop:[" + vdop + "]";
    }
}
