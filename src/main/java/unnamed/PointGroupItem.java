package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class definition of a generic point group object.
 */
public class PointGroupItem extends DialogAction {

     /**
      * Position and container default to -1 until the full constructor or a setter assigns them.
      */
     public Shape shape = null;
     public ArrayList<ShapePoint> points = new ArrayList<>();

    /**
     * The position of the group item.
     */
     public int position = -1;

    /**
     * The container of the group item.
     */
     public int container = -1;

    /**
     * The default constructor.
     */
    public PointGroupItem() {
        // Every instance passes these fixed values to the superclass. The full constructor chains
        // here and then overwrites show.
        super(3, true);
    }

    /**
     * Constructor.
     *
     * @param shape     the shape of the group item.
     * @param points    the list of points
     * @param position  the position of the group item
     * @param container the container of the group item
     * @param show      the boolean flag that determines whether to show the checkbox
     */
    public PointGroupItem(Shape shape, ArrayList<ShapePoint> points, int position,
                          int container, boolean show) {
        this();
        this.shape = shape;
        // A null argument keeps the empty list, so points is non-null after this constructor.
        // setPoints and the parcel constructor can still leave it null, hence the check in
        // getNumPoints.
        if (points != null) {
            this.points = points;
        }
        this.position = position;
        this.container = container;
        this.show = show;
    }

    /**
     * Get the number of items in this group item.
     *
     * @return the number of items
     */
    public int getNumPoints() {
        return points != null ? points.size() : 0;
    }

    public Shape getShape() {
        return shape;
    }

    public int getPosition() {
        return position;
    }

    public int getContainer() {
        return container;
    }

    public ArrayList<ShapePoint> getPoints() {
        return points;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setContainer(int container) {
        this.container = container;
    }

    public void setPoints(ArrayList<ShapePoint> points) {
        this.points = points;
    }

    @Override
    public String toString() {
        // shape defaults to null; String.valueOf prints "null" in that case.
        return String.valueOf(shape) + " type:[" + BitmapUtils.getObjectTypeName(getType())
                + "] numPoints:[" + getNumPoints() + "] position:[" + position
                + "] container:[" + container + "] show:[" + (show ? "true" : "false") + "]";
    }

    // -- PARCELABLE IMPLEMENTATION

    /**
     * The creator
     */
    public static final Parcelable.Creator<PointGroupItem> CREATOR =
            new Parcelable.Creator<PointGroupItem>() {
                public PointGroupItem createFromParcel(Parcel in) {
                    return new PointGroupItem(in);
                }

                public PointGroupItem[] newArray(int size) {
                    return new PointGroupItem[size];
                }
            };

    /**
     * Initialize the Parcelable's parameterised constructor and adapter
     *
     * @param in source parcel
     */
    public PointGroupItem(Parcel in) {
        // Read order must match writeToParcel exactly: superclass data, shape, points, position,
        // container.
        super(in);
        shape = in.readParcelable(Shape.class.getClassLoader());
        // Returns null when a null list was written, so points may be null after unparcelling.
        points = in.createTypedArrayList(ShapePoint.CREATOR);
        position = in.readInt();
        container = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this sequence in step with the parcel constructor; any reordering corrupts existing
        // parcels.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(shape, flags);
        dest.writeTypedList(points);
        dest.writeInt(position);
        dest.writeInt(container);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
