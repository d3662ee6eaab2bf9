/*
 * Defines one fixed conic projection setup named "RGF93 / CC43" with code "3943". The constructor
 * builds the datum Ellipsoid once, keeps it in datum and passes it into the ProjectionParams it
 * assigns to the inherited coordinateSystem. Each of the four flag overrides returns false.
 */
package unnamed;

public class ProjectionSetup extends CoordinateConverter {

    public final Ellipsoid datum;

    public ProjectionSetup() {

        // The same Ellipsoid instance is shared by the field and the projection parameters.
        datum = new Ellipsoid("GRS 80", "7019", 6378137.0, 0, 298.2572221008827);

        coordinateSystem = new ProjectionParams(
                "RGF93 / CC43",
                "3943",
                2,
                43, 3,   // latitude and longitude(degrees) of origin.
                1,      // double scaleFactor
                1700000, 2200000,   // double falseEasting, falseNorthing
                1,
                42.25, 43.75,
                datum,
                CoordinateConverter.greenwich,
                0, 0,
                0, 0,
                0, 0,
                0,
                44, 42.33, -1.79, 7.65, 0, 0,   // areaNorthBound, areaSouthBound, areaWestBound, areaEastBound
                1305422.558, 2136828.868,       // LowerEasting, LowerNorthing
                2083056.865, 2322049.109,       // HigherEasting, HigherNorthing
                "NA",
                43, 43);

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
