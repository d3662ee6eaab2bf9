/*
 * Represents a surveyed point record of type 4 with its position, GNSS quality figures,
 * measurement counts, a picture path and notes, and passes it through Android parcels value by
 * value. Numeric values start as NaN until set, and matches compares doubles with Double.compare,
 * so two NaN values count as equal. A picture handed over as a Bitmap is written out by
 * BitmapUtils.saveThumbnail and only its path is kept; getPictureCopy decodes that path back into
 * a bitmap.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A points row: a surveyed point with its GNSS quality, measurement counts, picture file and notes.
 */
public class Point2 extends Feature {

    public String label = "";
    /**
     * NaN marks a value that was not measured; Double.compare in matches treats NaN as equal to
     * NaN, which == would not.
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
    public int hMeasurements = 0;
    public int vMeasurements = 0;
    /**
     * The empty string means no picture; getPictureCopy tests for it before decoding.
     */
    public String picture = "";
    public String notes = "";

    /**
     * Every constructor except the Parcel one chains here, so those points get type 4.
     */
    public Point2() {
        typeId = 4;
    }

    public Point2(long id, String label, double latitude, double longitude, double altitude, double height, double horizontalAccuracy, double verticalAccuracy, double hdop, double vdop, long timestamp, int hMeasurements, int vMeasurements, String picture, String notes) {
        this();
        this.id = id;
        this.label = label;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.height = height;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.hdop = hdop;
        this.vdop = vdop;
        this.timestamp = timestamp;
        this.hMeasurements = hMeasurements;
        this.vMeasurements = vMeasurements;
        this.picture = picture;
        this.notes = notes;
    }

    /**
     * The bitmap is saved as the point's picture file and then recycled; a null bitmap leaves no
     * picture.
     */
    public Point2(long id, String label, double latitude, double longitude, double altitude, double height, double horizontalAccuracy, double verticalAccuracy, double hdop, double vdop, long timestamp, int hMeasurements, int vMeasurements, Context context, Bitmap picture, String notes) {
        // Starts with an empty picture path, then replaces it with the saved file's path; the
        // bitmap is recycled there, so the caller cannot draw or save it afterwards.
        this(id, label, latitude, longitude, altitude, height, horizontalAccuracy, verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, "", notes);
        setPictureFromBitmap(context, picture);
    }

    public Point2(Point2 other) {
        // The copy shares the original's picture path; a separate file needs getPictureCopy
        // followed by setPictureFromBitmap on the copy.
        this(other.id, other.label, other.latitude, other.longitude, other.altitude, other.height, other.horizontalAccuracy, other.verticalAccuracy, other.hdop, other.vdop, other.timestamp, other.hMeasurements, other.vMeasurements, other.picture, other.notes);
    }

    public Point2(Parcel in) {
        // Reads id and typeId, then label through notes, in exactly the order writeToParcel writes
        // them; a new value has to be added at the same place on both sides.
        super(in);
        label = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        height = in.readDouble();
        horizontalAccuracy = in.readDouble();
        verticalAccuracy = in.readDouble();
        hdop = in.readDouble();
        vdop = in.readDouble();
        timestamp = in.readLong();
        hMeasurements = in.readInt();
        vMeasurements = in.readInt();
        picture = in.readString();
        notes = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Feature's values go first so the Parcel constructor's super call finds them at the
        // start.
        super.writeToParcel(dest, flags);
        dest.writeString(label);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(height);
        dest.writeDouble(horizontalAccuracy);
        dest.writeDouble(verticalAccuracy);
        dest.writeDouble(hdop);
        dest.writeDouble(vdop);
        dest.writeLong(timestamp);
        dest.writeInt(hMeasurements);
        dest.writeInt(vMeasurements);
        dest.writeString(picture);
        dest.writeString(notes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Point2> CREATOR = new Parcelable.Creator<Point2>() {
        @Override
        public Point2 createFromParcel(Parcel in) {
            return new Point2(in);
        }

        @Override
        public Point2[] newArray(int size) {
            return new Point2[size];
        }
    };

    @Override
    public boolean matches(Object object) {
        if (!(object instanceof Point2)) {
            return false;
        }
        Point2 other = (Point2) object;
        // Double.compare also tells 0.0 from -0.0, so those two values make points differ; strings
        // are compared with equals.
        return other.id == id && other.typeId == typeId
                && other.label.equals(label)
                && Double.compare(other.latitude, latitude) == 0
                && Double.compare(other.longitude, longitude) == 0
                && Double.compare(other.altitude, altitude) == 0
                && Double.compare(other.height, height) == 0
                && Double.compare(other.horizontalAccuracy, horizontalAccuracy) == 0
                && Double.compare(other.verticalAccuracy, verticalAccuracy) == 0
                && Double.compare(other.hdop, hdop) == 0
                && Double.compare(other.vdop, vdop) == 0
                && other.timestamp == timestamp
                && other.hMeasurements == hMeasurements
                && other.vMeasurements == vMeasurements
                && other.picture.equals(picture)
                && other.notes.equals(notes);
    }

    /**
     * Saves the bitmap as a new picture file and recycles it; null clears the picture.
     */
    public void setPictureFromBitmap(Context context, Bitmap bitmap) {
        String path = "";
        if (bitmap != null) {
            // The returned path becomes the picture, and the bitmap is recycled right after it is
            // saved.
            path = BitmapUtils.saveThumbnail(context, bitmap, 512);
            bitmap.recycle();
        }
        // A null bitmap sets the path to empty, dropping any earlier path; the earlier file itself
        // is left where it is.
        picture = path;
    }

    /**
     * Decodes the picture file, for a copy of the point to save as its own file; null when the
     * point has no picture or the file cannot be decoded.
     */
    public Bitmap getPictureCopy(Context context) {
        if (picture.equals("")) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks for 32-bit colour; decodeFile returns null when the file is missing or cannot be
        // decoded.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(picture, options);
    }

    public String getLabel() {
        return label;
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

    public long getTimestamp() {
        return timestamp;
    }

    public int getHMeasurements() {
        return hMeasurements;
    }

    public int getVMeasurements() {
        return vMeasurements;
    }

    public String getPicture() {
        return picture;
    }

    public String getNotes() {
        return notes;
    }

    public void setLabel(String label) {
        // Setters store the value as given with no checks, and none of them touch id or typeId.
        this.label = label;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPicture(String picture) {
        // Takes a path directly; unlike setPictureFromBitmap it writes no file.
        this.picture = picture;
    }

    @Override
    public String toString() {
        // The P prefix marks a point in log output; NaN values print as NaN.
        return "P id:[" + id + "]" + " label:[" + label + "]" + " latitude:[" + latitude + "]" + " longitude:[" + longitude + "]" + " altitude:[" + altitude + "]" + " height:[" + height + "]" + " horizontalAccuracy:[" + horizontalAccuracy + "]" + " verticalAccuracy:[" + verticalAccuracy + "]" + " hdop:[" + hdop + "]" + " vdop:[" + vdop + "]" + " timestamp:[" + timestamp + "]" + " hMeasurements:[" + hMeasurements + "]" + " vMeasurements:[" + vMeasurements + "]" + " picture:[" + picture + "]" + " notes:[" + notes + "]";
    }
}
