/*
 * Pairs a Leg with two lists of Reading objects, the measurement readings and the reference
 * readings, and a show flag inherited from DialogAction. The setters and the list constructor turn
 * null lists into empty ones, and the count methods treat null as zero. The copy constructor gives
 * the copy its own lists while sharing the Leg and the Reading objects. The Parcel constructor and
 * writeToParcel write and read the DialogAction part, the leg and both lists in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A leg of a route with its measurement readings and reference readings.
 */
public class RouteLeg extends DialogAction {

    public Leg leg = null;
    public ArrayList<Reading> measPoints = new ArrayList<>();
    public ArrayList<Reading> refPoints = new ArrayList<>();

    public RouteLeg() {
        super(8, true);
    }

    /**
     * Null lists keep the empty lists; given lists are stored, not copied.
     */
    public RouteLeg(Leg leg, ArrayList measPoints, ArrayList refPoints, boolean show) {
        this();
        // Only non-null lists replace the empty lists made by the field initialisers.
        this.leg = leg;
        if (measPoints != null) {
            this.measPoints = measPoints;
        }
        if (refPoints != null) {
            this.refPoints = refPoints;
        }
        // Assigned after this(), so the given value replaces whatever the no-argument constructor
        // left.
        this.show = show;
    }

    public RouteLeg(RouteLeg other) {
        // New ArrayLists so adding to or removing from the copy's lists does not change this leg's
        // lists; the readings inside are the same objects.
        this(other.leg,
                other.measPoints != null ? new ArrayList<Reading>(other.measPoints) : null,
                other.refPoints != null ? new ArrayList<Reading>(other.refPoints) : null,
                other.show);
    }

    public RouteLeg(Parcel in) {
        // Read order matches writeToParcel; a null list written by writeTypedList comes back as
        // null, which the count methods allow.
        super(in);
        leg = in.readParcelable(Leg.class.getClassLoader());
        measPoints = in.createTypedArrayList(Reading.CREATOR);
        refPoints = in.createTypedArrayList(Reading.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(leg, flags);
        dest.writeTypedList(measPoints);
        dest.writeTypedList(refPoints);
    }

    public static final Parcelable.Creator<RouteLeg> CREATOR = new Parcelable.Creator<RouteLeg>() {
        @Override
        public RouteLeg createFromParcel(Parcel in) {
            return new RouteLeg(in);
        }

        @Override
        public RouteLeg[] newArray(int size) {
            return new RouteLeg[size];
        }
    };

    public Leg getLeg() {
        return leg;
    }

    public void setLeg(Leg leg) {
        this.leg = leg;
    }

    /**
     * Returns the stored list itself, so changes through it change this leg.
     */
    public ArrayList<Reading> getMeasPoints() {
        return measPoints;
    }

    public ArrayList<Reading> getRefPoints() {
        return refPoints;
    }

    public void setMeasPoints(ArrayList measPoints) {
        // Takes a raw ArrayList without checking its element type.
        this.measPoints = measPoints != null ? measPoints : new ArrayList<>();
    }

    public void setRefPoints(ArrayList refPoints) {
        this.refPoints = refPoints != null ? refPoints : new ArrayList<>();
    }

    public int getMeasPointCount() {
        return measPoints != null ? measPoints.size() : 0;
    }

    public int getRefPointCount() {
        return refPoints != null ? refPoints.size() : 0;
    }

    @Override
    public String toString() {
        return leg + " measpoints:[" + getMeasPointCount() + "] refpoints:[" + getRefPointCount() + "] show:[" + show + "]";
    }
}
