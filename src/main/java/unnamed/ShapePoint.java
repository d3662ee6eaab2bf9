package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of a shape in a survey tree, with its position in the shape.
 */
public class ShapePoint extends DialogAction {

    public Point2 point = null;
    public int position = -1;

    public ShapePoint() {
        super(4, true);
    }

    public ShapePoint(Point2 point, int position, boolean show) {
        this();
        this.point = point;
        this.position = position;
        this.show = show;
    }

    public ShapePoint(ShapePoint other) {
        this(other.point, other.position, other.show);
    }

    public ShapePoint(Parcel in) {
        super(in);
        point = in.readParcelable(Point2.class.getClassLoader());
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(point, flags);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<ShapePoint> CREATOR = new Parcelable.Creator<ShapePoint>() {
        @Override
        public ShapePoint createFromParcel(Parcel in) {
            return new ShapePoint(in);
        }

        @Override
        public ShapePoint[] newArray(int size) {
            return new ShapePoint[size];
        }
    };

    public Point2 getPoint() {
        return point;
    }

    public void setPoint(Point2 point) {
        this.point = point;
    }

    /**
     * The point's index in its shape, its position: the survey map keeps it with the drawn point
     * for the point editor and the move-position chooser.
     */
    public int getId() {
        return position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return point + " position:[" + position + "] show:[" + show + "]";
    }
}
