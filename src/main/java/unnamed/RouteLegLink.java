/*
 * Links a Route as parent to a Leg as child at an ordinal position. Parcelling lets the base class
 * write and read its own fields first and then appends the position int, so both directions must
 * keep that order. getRoute and getLeg cast the base-class parent and child to their concrete
 * types.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rou_leg row: a leg at a position in a route.
 */
public class RouteLegLink extends AbstractEntity {

    /**
     * -1 marks a position that was never set, as the no-argument constructor leaves it.
     */
    public int position = -1;

    public RouteLegLink() {
    }

    public RouteLegLink(long id, Route parent, Leg child, int position) {
        super(id, parent, child);
        this.position = position;
    }

    public RouteLegLink(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel writes the position after the base fields.
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<RouteLegLink> CREATOR = new Parcelable.Creator<RouteLegLink>() {
        @Override
        public RouteLegLink createFromParcel(Parcel in) {
            return new RouteLegLink(in);
        }

        @Override
        public RouteLegLink[] newArray(int size) {
            return new RouteLegLink[size];
        }
    };

    public Route getRoute() {
        // A parent that is not a Route makes this cast throw ClassCastException.
        return (Route) parentFeature;
    }

    public Leg getLeg() {
        return (Leg) childFeature;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // A missing parent or child prints as null instead of failing on getId().
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]" + " position:[" + position + "]";
    }
}
