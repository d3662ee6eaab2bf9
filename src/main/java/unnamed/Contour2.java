package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A contour of an area with its linepoints (ContourPoint nodes).
 */
public class Contour2 extends DialogAction {

    public Contour contour = null;
    public ArrayList<ContourPoint> points = new ArrayList<>();

    public Contour2() {
        super(6, true);
    }

    /**
     * A null list keeps the empty list; a given list is stored, not copied.
     */
    public Contour2(Contour contour, ArrayList points, boolean show) {
        this();
        this.contour = contour;
        if (points != null) {
            this.points = points;
        }
        this.show = show;
    }

    /**
     * The contour and its linepoints are copied, so the copy can be stored as new records.
     */
    public Contour2(Contour2 other) {
        this();
        contour = other.contour != null ? new Contour(other.contour) : null;
        for (ContourPoint point : other.points) {
            points.add(new ContourPoint(point));
        }
        show = other.show;
    }

    public Contour2(Parcel in) {
        super(in);
        contour = in.readParcelable(Contour.class.getClassLoader());
        points = in.createTypedArrayList(ContourPoint.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(contour, flags);
        dest.writeTypedList(points);
    }

    public static final Parcelable.Creator<Contour2> CREATOR = new Parcelable.Creator<Contour2>() {
        @Override
        public Contour2 createFromParcel(Parcel in) {
            return new Contour2(in);
        }

        @Override
        public Contour2[] newArray(int size) {
            return new Contour2[size];
        }
    };

    public Contour getContour() {
        return contour;
    }

    public ArrayList<ContourPoint> getPoints() {
        return points;
    }

    public int getPointCount() {
        return points != null ? points.size() : 0;
    }

    @Override
    public String toString() {
        return contour + " points:[" + getPointCount() + "] show:[" + show + "]";
    }
}
