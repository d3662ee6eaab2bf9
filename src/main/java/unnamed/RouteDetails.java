package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A route with its legs (RouteLeg nodes).
 */
public class RouteDetails extends DialogAction {

    public Route route = null;
    public ArrayList<RouteLeg> legs = new ArrayList<>();

    public RouteDetails() {
        super(9, true);
    }

    /**
     * A null list keeps the empty list; a given list is stored, not copied.
     */
    public RouteDetails(Route route, ArrayList legs, boolean show) {
        this();
        this.route = route;
        if (legs != null) {
            this.legs = legs;
        }
        this.show = show;
    }

    public RouteDetails(Parcel in) {
        super(in);
        route = in.readParcelable(Route.class.getClassLoader());
        legs = in.createTypedArrayList(RouteLeg.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(route, flags);
        dest.writeTypedList(legs);
    }

    public static final Parcelable.Creator<RouteDetails> CREATOR = new Parcelable.Creator<RouteDetails>() {
        @Override
        public RouteDetails createFromParcel(Parcel in) {
            return new RouteDetails(in);
        }

        @Override
        public RouteDetails[] newArray(int size) {
            return new RouteDetails[size];
        }
    };

    /**
     * A copy with its own leg list; the route and the legs are shared.
     */
    public RouteDetails copy() {
        return new RouteDetails(route, new ArrayList<>(legs), show);
    }

    /**
     * True when a calculation (the reference readings of the legs) is stored for the route.
     */
    public boolean isCalculated() {
        return getRefpointCount() > 0;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public ArrayList<RouteLeg> getLegs() {
        return legs;
    }

    public void setLegs(ArrayList legs) {
        this.legs = legs != null ? legs : new ArrayList<>();
    }

    public int getLegCount() {
        return legs != null ? legs.size() : 0;
    }

    /**
     * The measurement readings of all legs.
     */
    public int getMeaspointCount() {
        int count = 0;
        for (RouteLeg leg : legs) {
            count += leg.getMeasPointCount();
        }
        return count;
    }

    public int getRefpointCount() {
        int count = 0;
        for (RouteLeg leg : legs) {
            count += leg.getRefPointCount();
        }
        return count;
    }

    /**
     * The measurement readings of all legs, in leg order.
     */
    public ArrayList<Reading> getReadings() {
        ArrayList<Reading> readings = new ArrayList<>();
        for (RouteLeg leg : legs) {
            readings.addAll(leg.getMeasPoints());
        }
        return readings;
    }

    /**
     * The reference readings (the calculated points) of all legs, in leg order.
     */
    public ArrayList<Reading> getRefpoints() {
        ArrayList<Reading> refpoints = new ArrayList<>();
        for (RouteLeg leg : legs) {
            refpoints.addAll(leg.getRefPoints());
        }
        return refpoints;
    }

    @Override
    public String toString() {
        return route + " legs:[" + getLegCount() + "] measpoints:[" + getMeaspointCount() + "] refpoints:["
                + getRefpointCount() + "] show:[" + show + "]";
    }
}
