/*
 * Holds one GNSS fix (position, heights, accuracies, dilution of precision and time) as a Feature
 * with typeId 12, and sends it between Android components through Parcel. The Parcel constructor
 * and writeToParcel handle the superclass's fields first and then these nine values in one fixed
 * order. matches compares a reading field by field, and the getters feed the readings list and the
 * area calculation.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A GNSS reading row: measpoints of an area, lmeaspoints and lrefpoints of a leg.
 */
public class Reading extends Feature {

    /**
     * NaN marks a value the fix did not supply; the no-argument constructor leaves every double at
     * NaN and timestamp at 0.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double altitude = Double.NaN;
    public double height = Double.NaN;
    public double horizontalAccuracy = Double.NaN;
    public double verticalAccuracy = Double.NaN;
    public double hdop = Double.NaN;
    public double vdop = Double.NaN;
    public long timestamp = 0;

    public Reading() {
        typeId = 12;
    }

    public Reading(long id, double latitude, double longitude, double altitude, double height, double horizontalAccuracy, double verticalAccuracy, double hdop, double vdop, long timestamp) {
        // Calling this() sets typeId to 12 before the fields are assigned, so both constructors
        // that chain here produce typeId 12.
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
        this.timestamp = timestamp;
    }

    public Reading(Reading other) {
        // Copies id and the nine values; typeId is not copied but set to 12 again by the chained
        // constructor.
        this(other.id, other.latitude, other.longitude, other.altitude, other.height, other.horizontalAccuracy, other.verticalAccuracy, other.hdop, other.vdop, other.timestamp);
    }

    public Reading(Parcel in) {
        // The reads must stay in the same order and count as the writes in writeToParcel;
        // reordering one side shifts every later value into the wrong field.
        super(in);
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        height = in.readDouble();
        horizontalAccuracy = in.readDouble();
        verticalAccuracy = in.readDouble();
        hdop = in.readDouble();
        vdop = in.readDouble();
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first because the Parcel constructor reads its part through
        // super(in) before these fields.
        super.writeToParcel(dest, flags);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(height);
        dest.writeDouble(horizontalAccuracy);
        dest.writeDouble(verticalAccuracy);
        dest.writeDouble(hdop);
        dest.writeDouble(vdop);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Reading> CREATOR = new Parcelable.Creator<Reading>() {
        @Override
        public Reading createFromParcel(Parcel in) {
            return new Reading(in);
        }

        @Override
        public Reading[] newArray(int size) {
            return new Reading[size];
        }
    };

    @Override
    public boolean matches(Object object) {
        if (!(object instanceof Reading)) {
            return false;
        }
        Reading other = (Reading) object;
        // Double.compare is used instead of == so that two NaN fields count as equal, which ==
        // would never allow, while 0.0 and -0.0 count as different.
        return other.id == id && other.typeId == typeId
                && Double.compare(other.latitude, latitude) == 0
                && Double.compare(other.longitude, longitude) == 0
                && Double.compare(other.altitude, altitude) == 0
                && Double.compare(other.height, height) == 0
                && Double.compare(other.horizontalAccuracy, horizontalAccuracy) == 0
                && Double.compare(other.verticalAccuracy, verticalAccuracy) == 0
                && Double.compare(other.hdop, hdop) == 0
                && Double.compare(other.vdop, vdop) == 0
                && other.timestamp == timestamp;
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
     * A raw reading carries no position or height standard deviation; 0 makes the area
     * calculation weight it by its accuracies.
     */
    public double getPositionStdDev() {
        return 0;
    }

    /**
     * Zero for the same reason as the position standard deviation, so height is weighted by the
     * vertical accuracy.
     */
    public double getHeightStdDev() {
        return 0;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setHorizontalAccuracy(double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public void setVerticalAccuracy(double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    @Override
    public String toString() {
        return "Reading id:[" + id + "]" + " latitude:[" + latitude + "]" + " longitude:[" + longitude + "]" + " altitude:[" + altitude + "]" + " height:[" + height + "]" + " horizontalAccuracy:[" + horizontalAccuracy + "]" + " verticalAccuracy:[" + verticalAccuracy + "]" + " hdop:[" + hdop + "]" + " vdop:[" + vdop + "]" + " timestamp:[" + timestamp + "]";
    }
}
