/*
 * Sets up a coordinate converter for the projection named RGF93 / CC42, with every parameter fixed
 * in the constructor and nothing computed at runtime. The four capability overrides all return
 * false, so callers querying zone range, designators or split zones get a negative answer.
 */
package unnamed;

public class Rgf93CcProjection extends CoordinateConverter {

    public final Ellipsoid ellipsoid;

    public Rgf93CcProjection() {
        // Add the ellipsoid to use for calculations with the other projection parameters.
        this.ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137, 0, 298.2572221008827);
        // Reads this.ellipsoid, so the ellipsoid assignment above has to come first; the same
        // object is shared by the field and the parameters.
        this.coordinateSystem = new ProjectionParams("RGF93 / CC42",
                "3942",
                2,
                42,
                3,
                1,
                1700000,
                1200000,
                1,
                41.25,
                42.75,
                this.ellipsoid,
                CoordinateConverter.greenwich,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                43.07,
                41.31,
                -1.06,
                9.63,
                0,
                0,
                1360148.436,
                1131427.489,
                2254632.683,
                1339754.14,
                "NA",
                42,
                42);
    }

    @Override
    public boolean hasZoneRange() {
        return false;
    }

    @Override
    public boolean hasMultiLetterDesignator() {
        return false;
    }

    @Override
    public boolean hasSplitZone() {
        return false;
    }

    @Override
    public boolean hasDesignator() {
        return false;
    }

}
